/*
 * Draws a history of amplitude readings as columns of dots, newest on the right, with dots from
 * the threshold level upward shown in red. initialize converts the fixed sizes to pixels using the
 * screen density and works out how many dots fit in a column. setAmplitudes replaces the list and
 * threshold and triggers a redraw, and onDraw scales each value with toPointCount. The view always
 * measures itself at its fixed scaled size, whatever the layout asks for.
 */
package ua.com.brinolix.meriradionanny;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ua.com.brinolix.meriradionanny.free.R;

public class AmplitudeView extends View {

    ArrayList<Integer> amplitudes = new ArrayList<>();
    int threshold = 50;
    Paint paint = new Paint();
    Context context;
    int lineColor = 0;
    float strokeWidth = 3;
    float lineSpacing = 3;
    float pointSpacing = 1;
    float maxPoints = 10;
    float maxLines = 20;
    float padding = 3;
    float density = 1;
    float width = 200;
    float height = 100;

    public AmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    // Scales an amplitude value to the number of points drawn in one column
    int toPointCount(int amplitude) {
        // Maps 0..91 onto 0..maxPoints with two floors. For example, with maxPoints 25, amplitude
        // 50 gives floor(54.9)=54, then floor(54*25/100)=13 dots.
        return (int) Math.floor((int) Math.floor(amplitude * 100 / 91d) * maxPoints / 100f);
    }

    void initialize() {
        density = this.context.getResources().getDisplayMetrics().density;
        width *= density;
        height *= density;
        strokeWidth *= density;
        pointSpacing *= density;
        lineSpacing *= density;
        // The ratio does not depend on density: at density 1 this is round(100/4)=25 dots per
        // column, and maxLines below is round(200/6)=33.
        maxPoints = Math.round(height / (strokeWidth + pointSpacing));
        maxLines = Math.round(width / (strokeWidth + lineSpacing));
        padding = strokeWidth / 2;
        System.out.println("density = " + density + "; maxPoints = " + maxPoints + "; maxLines = " + maxLines + "; padding = " + padding);
        TypedArray ta = getContext().obtainStyledAttributes(new int[] {R.attr.colorAccent});
        lineColor = ta.getColor(0, ContextCompat.getColor(getContext(), R.color.colorAccent));
        ta.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);

    }

    public void setAmplitudes(ArrayList<Integer> amplitudes, int threshold) {
        this.amplitudes = amplitudes;
        this.threshold = threshold;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int length = this.amplitudes.size();
        // Newest amplitude is drawn at the right edge, older ones move to the left
        for (int i = 0; i < length; i++) {
            float x = width - (strokeWidth * i + lineSpacing * i);
            int pointCount = toPointCount(this.amplitudes.get(length - 1 - i));
            int thresholdPoints = toPointCount(threshold);
            for (int j = 0; j < pointCount; j++) {
                // Points above the threshold are drawn in red
                if ((pointCount >= thresholdPoints) && (pointCount - (j + 1) <= pointCount - thresholdPoints)){
                    paint.setColor(Color.parseColor("#ff0000"));
                } else {
                    paint.setColor(lineColor);
                }
                float y = height - j * (pointSpacing + strokeWidth);
                // Each dot is shifted by half the scaled stroke width so its stroke stays inside
                // the view; y steps upward from the bottom edge.
                canvas.drawPoint(x - padding, y - padding, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) Math.ceil(width), (int) Math.ceil(height));
    }
}

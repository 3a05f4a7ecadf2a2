package ua.com.brinolix.meriradionanny;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ua.com.brinolix.meriradionanny.free.R;

/**
 * Shows one setup page per layout id. Only pages 1 and 2 wire a button to the listener.
 */
public class SetupPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    Context context;
    int[] layoutIds;
    LayoutInflater inflater;
    SetupListener listener;
    public SetupPagerAdapter(Context context, int[] layoutIds, SetupListener listener) {
        super();
        this.layoutIds = layoutIds;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Removes the same view that g added, since g returns the page view itself.
        container.removeView((View) object);
    }

    @Override
    public int d() {
        return layoutIds.length;
    }

    @Override
    public int e(Object object) {
        return super.e(object);
    }

    @Override
    public Object g(ViewGroup container, int position) {
        // Inflated without attaching, so the view is added exactly once and then returned as the
        // page object.
        View view = inflater.inflate(layoutIds[position], container, false);
        container.addView(view);

        // The layout at index 1 must contain btnGoToAppSetup and the one at index 2 must contain
        // btnDNDSetup, or setting the listener throws a NullPointerException.
        switch (position){
            case 0:
                break;
            case 1:
                Button btnSetupApp = view.findViewById(R.id.btnGoToAppSetup);
                btnSetupApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null listener the button does nothing.
                        if (listener != null) listener.onAppSetupRequested();
                    }
                });
                break;
            case 2:
                Button btnDnD = view.findViewById(R.id.btnDNDSetup);
                btnDnD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onDndSetupRequested();
                    }
                });
                break;
        }

        return view;
    }

    @Override
    public boolean h(View view, Object object) {
        // This works because g returns the view itself as the page object.
        return view == object;
    }

    interface SetupListener {
        void onAppSetupRequested();
        void onDndSetupRequested();
    }
}

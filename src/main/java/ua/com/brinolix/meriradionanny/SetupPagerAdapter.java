/*
 * Supplies a ViewPager with setup pages, inflating one page per entry of a caller-given array of
 * layout IDs. The pages at positions 1 and 2 have buttons that forward clicks to a SetupListener,
 * which does the requested setup work. Each page object is the inflated view itself, and
 * destroyItem and isViewFromObject depend on that.
 */
package ua.com.brinolix.meriradionanny;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ua.com.brinolix.meriradionanny.free.R;

public class SetupPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    Context context;
    /**
     * Page order follows this array, and getCount returns its length.
     */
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
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, since instantiateItem returns the page
        // view itself.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without attaching and then added by hand, so the container holds it
        // only after addView.
        View view = inflater.inflate(layoutIds[position], container, false);
        container.addView(view);

        // The layout at position 1 must contain btnGoToAppSetup and the one at position 2 must
        // contain btnDNDSetup, or findViewById returns null and setOnClickListener fails. Pages at
        // other positions get no buttons wired.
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
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the view itself as the page object.
        return view == object;
    }

    /**
     * Each method matches one page's button: onAppSetupRequested for position 1 and
     * onDndSetupRequested for position 2.
     */
    interface SetupListener {
        void onAppSetupRequested();
        void onDndSetupRequested();
    }
}

/*
 * Supplies filter pages for a ViewPager and a tab icon for each page. Map mode has two pages,
 * cuisine then price. Otherwise there are three pages: county, cuisine and price. The fragments
 * are built once in the constructor and getItem returns them by position.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.RestaurantDatabase.FilterState;
import com.ixnovik.app.fragments.FilterCategoryFragment;

public class FilterPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private boolean isMap;
    private Fragment [] fragments;
    private Context context;

    public FilterPagerAdapter(FragmentManager fm, Context context, boolean isMap) {
        super(fm);

        this.context = context;
        this.isMap = isMap;

        // The array size matches getCount, so getItem can index it directly.
        this.fragments = new Fragment[isMap ? 2 : 3];
        // The first two pages get a broadcast action that depends on the mode. The third page,
        // price outside map mode, is created without one.
        String action = isMap ? "filter_map_changed" : "filter_changed";
        this.fragments[0] = FilterCategoryFragment.newInstanceWithBroadcast(isMap ? FilterState.FilterType.Cuisine : FilterState.FilterType.County, action);
        this.fragments[1] = FilterCategoryFragment.newInstanceWithBroadcast(isMap ? FilterState.FilterType.Price : FilterState.FilterType.Cuisine, action);

        if (!isMap) {
            this.fragments[2] = FilterCategoryFragment.newInstance(FilterState.FilterType.Price);
        }
    }

    @Override
    public int getCount() {
        return isMap ? 2 : 3;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    public View createTabView(int position) {
        LayoutInflater lf = LayoutInflater.from(context);
        // With a null parent, the root layout parameters from the XML are not applied.
        View container = lf.inflate(R.layout.filter_tab_layout, null);

        ImageView iv = (ImageView)container.findViewById(R.id.filter_tab_icon);
        ImageView circle = (ImageView)container.findViewById(R.id.filter_tab_icon_circle);

        Drawable drawable = null;

        // The circle badge is hidden on every tab.
        circle.setVisibility(View.GONE);

        switch (position) {
            case 0:
                drawable = ContextCompat.getDrawable(context, isMap ? R.drawable.discover_icon_restaurant : R.drawable.drawer_icon_map);
                // Only the first tab's icon is tinted with the enabled colour. The icons follow
                // the page order: the restaurant icon for cuisine, the money icon for price and
                // the map icon for county. Any position outside 0-2 leaves the drawable null.
                iv.setColorFilter(context.getResources().getColor(R.color.alamesa_enabled));
                break;

            case 1:
                drawable = ContextCompat.getDrawable(context, isMap ? R.drawable.filter_money_icon : R.drawable.discover_icon_restaurant);
                break;

            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.filter_money_icon);
                break;
        }

        iv.setImageDrawable(drawable);

        return container;
    }
}

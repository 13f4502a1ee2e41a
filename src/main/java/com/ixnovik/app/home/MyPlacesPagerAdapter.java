/*
 * Supplies three tabs that each show a MyPlacesFragment, told by its "type" argument which list to
 * show: favorites, visited or to-visit, in that order. The fragments are made once in the
 * constructor and returned by position, and the tab titles come from upper-cased string resources.
 */
package com.ixnovik.app.home;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixnovik.app.R;
import com.ixnovik.app.fragments.MyPlacesFragment;

public class MyPlacesPagerAdapter extends FragmentPagerAdapter
{
    Context context;
    private Fragment[] fragments;

    public MyPlacesPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        this.context = context;
        fragments = new Fragment[3];

        int index = 0;

        Bundle args = new Bundle();
        // Each fragment gets its own fresh Bundle, so no two fragments share an arguments object.
        args.putString("type", MyPlacesFragment.MyPlacesType.Favorites.name());
        fragments[index] = new MyPlacesFragment();
        // The post-increment applies the arguments to the fragment just made, then moves index to
        // the next slot.
        fragments[index++].setArguments(args);

        args = new Bundle();
        args.putString("type", MyPlacesFragment.MyPlacesType.Visited.name());
        fragments[index] = new MyPlacesFragment();
        fragments[index++].setArguments(args);

        args = new Bundle();
        args.putString("type", MyPlacesFragment.MyPlacesType.Wish.name());
        fragments[index] = new MyPlacesFragment();
        fragments[index++].setArguments(args);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return context.getString(R.string.my_places_favorites_tab).toUpperCase();
            case 1:
                return context.getString(R.string.my_places_visited_tab).toUpperCase();
            case 2:
                return context.getString(R.string.my_places_tovisit_tab).toUpperCase();
        }
        // Positions outside 0 to 2 get no title.
        return null;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments[position];
    }

    @Override
    public int getCount()
    {
        return 3;
    }
}

/*
 * Supplies a three-page tab pager. The constructor builds one discover, one places and one offers
 * fragment up front, and getItem hands back those same instances by position. getPageTitle gives
 * each tab its upper-cased string resource. The offers page is told through its "type" argument to
 * run in home mode.
 */
package com.ixnovik.app.home;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixnovik.app.R;
import com.ixnovik.app.fragments.DiscoverFragment;
import com.ixnovik.app.fragments.HomePlacesFragment;
import com.ixnovik.app.fragments.OffersFragment;

public class HomePagerAdapter extends FragmentPagerAdapter
{
    /**
     * Used only to read the tab title strings.
     */
    Activity  activity;
    private Fragment[] fragments;

    public HomePagerAdapter(FragmentManager fm, Activity activity)
    {
        super(fm);
        this.activity = activity;
        fragments = new Fragment[3];
        int index = 0;
        fragments[index++] = new DiscoverFragment();
        fragments[index++] = new HomePlacesFragment();
        fragments[index++] = new OffersFragment();

        Bundle args = new Bundle();
        args.putString("type", OffersFragment.OffersType.Home.name());
        // index is 3 after the three assignments, so index-1 targets the offers fragment in slot
        // 2.
        fragments[index-1].setArguments(args);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return activity.getString(R.string.home_discover).toUpperCase();
            case 1:
                return activity.getString(R.string.home_places).toUpperCase();
            case 2:
                return activity.getString(R.string.home_offers).toUpperCase();
        }
        // Positions other than 0 to 2 get no title.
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

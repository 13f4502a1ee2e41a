/*
 * Renders one page of a filter picker for a single category (cuisine, county or price), with an
 * "All" row above the option list. loadOptions builds the lookup table and ordered ids, and the
 * adapter receives them once in onCreate and again in updateReceiver. Taps toggle options through
 * the adapter, and the "All" text colour is then recomputed from the shared static
 * RestaurantDatabase.filters. The receivers are registered in onCreate and removed in onDestroy.
 * Instances must come from newInstance or newInstanceWithBroadcast, because onCreate reads the
 * category and broadcast action from the arguments those methods set.
 */
package com.ixnovik.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.RestaurantDatabase.FilterState.FilterType;
import com.ixnovik.app.home.FilterCategoryAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FilterCategoryFragment extends Fragment {

    /**
     * Parsed from the "ARG_PAGE" argument in onCreate; it decides which table loadOptions uses.
     */
    private FilterType category;
    /**
     * Action string handed to the adapter; "filter_changed" unless a caller supplies another.
     */
    private String broadcastAction;

    FilterCategoryAdapter adapter;
    /**
     * Assigned in onCreateView and null before then, a case updateAllColor tolerates.
     */
    View allView;

    private void onItemPicked(AdapterView<?> parent, View view, int position, long id) {

        // After the toggle, "All" is shown enabled only when no filter remains for this category.
        adapter.toggleItem(position, view);
        updateAllColor(!RestaurantDatabase.filters.hasFilter(category), allView);
    }

    private void onAllClicked(View v) {

        // True when the category currently has a filter. In that case the tap calls selectAll and
        // paints "All" enabled; otherwise it calls deselectAll and paints it disabled.
        Boolean isAll = RestaurantDatabase.filters.hasFilter(category);

        if (isAll)
            adapter.selectAll();
        else
            adapter.deselectAll();

        updateAllColor(isAll, allView);
    }

    public static FilterCategoryFragment newInstance(FilterType type) {

        // Uses "filter_changed", the action HomePlacesFragment's loader also reloads on.
        return newInstanceWithBroadcast(type, "filter_changed");
    }

    public static FilterCategoryFragment newInstanceWithBroadcast(FilterType type, String broadcast) {

        Bundle args = new Bundle();
        // onCreate restores the category with FilterType.valueOf, so this string must parse back
        // to the same constant.
        args.putString("ARG_PAGE", type.toString());
        args.putString("ARG_BROADCAST", broadcast);

        FilterCategoryFragment fragment = new FilterCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateAllColor(boolean isAll, View allView) {

        // Receivers can fire before onCreateView has set allView, so a missing view is simply
        // skipped.
        if (allView == null)
            return;

        TextView textView = allView.findViewById(R.id.filter_category_all_text);
        // Enabled colour when isAll, disabled colour otherwise.
        if (textView != null)
            textView.setTextColor(getResources().getColor(isAll ? R.color.alamesa_enabled : R.color.alamesa_disabled));
    }

    // Returns the lookup table for the category and the ids to list, in display order
    private Object[] loadOptions() {
        // Both stay null for any category other than the three handled, so the result then holds
        // two nulls.
        HashMap lookup = null;
        Integer[] ids = null;

        if (category == FilterType.Cuisine) {
            lookup = LookupTables.cuisines;

            ArrayList<Integer> cuisineIds = RestaurantDatabase.getCuisineIdsForState(AppPreferences.getState());
            Integer[] sortedIds = new Integer[cuisineIds.size()];
            for (int i = 0; i < cuisineIds.size(); i++)
                sortedIds[i] = cuisineIds.get(i);
            // Orders the state's cuisine ids by display name; for example, ids 4 "Thai" and 9
            // "Italian" come out as 9, 4.
            Arrays.sort(sortedIds, (o1, o2) -> LookupTables.cuisines.get(o1).compareTo(LookupTables.cuisines.get(o2)));

            ids = sortedIds;
        } else if (category == FilterType.County) {
            lookup = LookupTables.counties;

            ArrayList<Integer> countyIds = RestaurantDatabase.getCountyIdsForState(AppPreferences.getState());
            Integer[] sortedIds = new Integer[countyIds.size()];
            for (int i = 0; i < countyIds.size(); i++)
                sortedIds[i] = countyIds.get(i);
            // Same ordering for counties, using the county names for the selected state.
            Arrays.sort(sortedIds, (o1, o2) -> LookupTables.counties.get(o1).compareTo(LookupTables.counties.get(o2)));

            ids = sortedIds;
        } else if (category == FilterType.Price) {
            lookup = LookupTables.priceRanks;

            // Price ids keep the HashMap's key iteration order, which is not sorted.
            Object[] objIds = lookup.keySet().toArray();
            ids = new Integer[objIds.length];
            for (int i = 0; i < objIds.length; i++)
                ids[i] = (Integer)objIds[i];
        }

        // An untyped pair; callers cast element 0 to HashMap and element 1 to Integer[].
        return new Object[] {lookup, ids};
    }

    /**
     * On "filters_cleared" it paints "All" enabled and redraws the rows so their selection marks
     * refresh.
     */
    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateAllColor(true, allView);
            adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Rebuilt because a language or state change alters the names and the set of ids
            // shown.
            Object[] options = loadOptions();
            adapter.updateData((HashMap)options[0], (Integer[])options[1]);

            // The colour is reset only when the category has no filter left; otherwise it is left
            // as it is.
            if (RestaurantDatabase.filters.countOf(category) == 0)
                updateAllColor(true, allView);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must hold the keys written by newInstanceWithBroadcast, or this line fails.
        category = FilterType.valueOf(getArguments().getString("ARG_PAGE"));
        broadcastAction = getArguments().getString("ARG_BROADCAST");

        Object[] options = loadOptions();
        adapter = new FilterCategoryAdapter(getContext(), (HashMap)options[0], (Integer[])options[1], category, broadcastAction);

        // updateReceiver is registered for three actions; the single unregister call in onDestroy
        // removes it for all of them.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("lang_changed"));
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("state_changed"));
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("db_changed"));
        broadcastManager.registerReceiver(clearReceiver, new IntentFilter("filters_cleared"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.filter_category_enum_fragment, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.filter_category_listview);
        listView.setAdapter(adapter);

        allView = rootView.findViewById(R.id.filter_category_all);

        listView.setOnItemClickListener((parent, view, position, id) -> onItemPicked(parent, view, position, id));
        allView.setOnClickListener(v -> onAllClicked(v));

        // Sets the initial "All" colour from the current filter state, since no tap has happened
        // yet.
        updateAllColor(!RestaurantDatabase.filters.hasFilter(category), allView);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Pairs with the registrations in onCreate so the receivers do not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearReceiver);

        super.onDestroy();
    }
}

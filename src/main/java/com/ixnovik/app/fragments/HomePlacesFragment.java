/*
 * Lists restaurant search results from RestaurantDatabase.searchRestaurants in a vertical list. An
 * ObservingCursorLoader reruns the search on language, state, database, filter and "oof_changed"
 * broadcasts. onLoadFinished swaps the cursor into the adapter and, when there are no rows, shows
 * an empty state whose text and button depend on whether any filter is active. The empty-state
 * button opens the filter drawer through the host HomeActivity, which is captured in onCreateView
 * only when the host is of that type.
 */
package com.ixnovik.app.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.custom.ObservingCursorLoader;
import com.ixnovik.app.custom.SpacingItemDecoration;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.PlacesAdapter;
import com.ixnovik.app.util.AppUtils;

import net.sqlcipher.Cursor;

public class HomePlacesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    PlacesAdapter adapter;
    /**
     * Null when the host is not a HomeActivity; the click handler checks for this.
     */
    HomeActivity homeActivity;
    View emptyButton;
    View rootView;

    public HomePlacesFragment() {

    }

    private void onEmptyButtonClicked(View v) {

        // The button is made visible only when filters are active, so a tap acts only in that
        // case.
        if (emptyButton.getVisibility() == View.VISIBLE) {
            if (homeActivity != null)
                homeActivity.drawer.openFilterDrawer();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is cast to HomeActivity here, so this fragment needs that host when it
        // is created.
        adapter = new PlacesAdapter(getContext(), null, (HomeActivity) getActivity(), null);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        ObservingCursorLoader loader = new ObservingCursorLoader(getContext()) {
            @Override
            public Cursor query() {
                // Each reload reruns the full search; the active filters come from
                // RestaurantDatabase itself, not from this fragment.
                return RestaurantDatabase.searchRestaurants();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("lang_changed");
        filter.addAction("state_changed");
        filter.addAction("db_changed");
        // "filter_changed" is the default action FilterCategoryFragment hands its adapter, so
        // filter edits reload this list.
        filter.addAction("filter_changed");
        filter.addAction("oof_changed");
        loader.setContentFilter(filter);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        View emptyState = rootView.findViewById(R.id.home_places_emptyState);

        // With no rows, the message depends on filters. With any filter active, it suggests
        // changing filters and shows the drawer button. With none, it hides the button and raises
        // the keyboard.
        if (data.getCount() == 0) {
            TextView emptyText = ((TextView)rootView.findViewById(R.id.home_places_emptyState_text));

            if (RestaurantDatabase.filters.hasAnyFilter()) {
                emptyText.setText(R.string.home_places_emptyS_filter_text);
                emptyButton.setVisibility(View.VISIBLE);
            } else {
                emptyText.setText(R.string.home_places_emptyS_no_filter_text);
                emptyButton.setVisibility(View.GONE);
                homeActivity.setKeyboardVisible(true);
            }

            emptyState.setVisibility(View.VISIBLE);
        } else
            emptyState.setVisibility(View.GONE);

        // The loading indicator is hidden after every load, whether or not it returned rows.
        rootView.findViewById(R.id.home_places_loading).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.home_places_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.places_listView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // 1 dp item spacing, converted to pixels.
        recyclerView.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(1, getContext())));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        FragmentActivity activity = getActivity();
        // Captured only for a HomeActivity host and left null otherwise.
        if (activity instanceof HomeActivity)
            homeActivity = (HomeActivity)activity;

        emptyButton = rootView.findViewById(R.id.home_places_emptyState_button);
        emptyButton.setOnClickListener(v -> onEmptyButtonClicked(v));

        return rootView;
    }
}

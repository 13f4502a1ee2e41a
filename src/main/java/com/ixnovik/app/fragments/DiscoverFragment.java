/*
 * Shows discover content in a two-column grid backed by a DatabaseCursorLoader that yields a
 * cursor paired with a campaign list. The adapter is built in onCreate with no data and the loader
 * is started there too. onCreateView attaches the adapter to the grid, and onLoadFinished hands
 * each result to the adapter and hides the loading indicator. The loader listens for
 * "lang_changed", "db_changed" and "state_changed" broadcasts, so the grid refreshes whenever
 * language, database content or the selected state changes.
 */
package com.ixnovik.app.fragments;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.custom.DatabaseCursorLoader;
import com.ixnovik.app.custom.SpacingItemDecoration;
import com.ixnovik.app.database.Campaign;
import com.ixnovik.app.home.DiscoverAdapter;
import com.ixnovik.app.util.AppUtils;

import java.util.List;

import net.sqlcipher.Cursor;

public class DiscoverFragment extends Fragment implements LoaderManager.LoaderCallbacks<Pair<Cursor,List<Campaign>>> {

    View rootView;
    DiscoverAdapter adapter;

    public DiscoverFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with null data and is filled only when the loader delivers. Creating
        // it here rather than in onCreateView means it already exists when the RecyclerView is
        // attached.
        adapter = new DiscoverAdapter(getContext(), null);
        // Loader id 0 with this fragment as callbacks; onCreateLoader below supplies the loader on
        // first use.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Pair<Cursor, List<Campaign>>> onCreateLoader(int id, Bundle args) {

        DatabaseCursorLoader loader = new DatabaseCursorLoader(getContext());

        // Each action added here makes the loader reload, so the grid follows language, database
        // and state changes without extra code in this fragment.
        IntentFilter filter = new IntentFilter();
        filter.addAction("lang_changed");
        filter.addAction("db_changed");
        filter.addAction("state_changed");
        loader.setIntentFilter(filter);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Pair<Cursor, List<Campaign>>> loader, Pair<Cursor, List<Campaign>> data) {
        adapter.setData(data);
        // This dereferences rootView, which is assigned in onCreateView, so it relies on the view
        // existing by the time a load finishes.
        rootView.findViewById(R.id.discover_loading).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Pair<Cursor, List<Campaign>>> loader) {
        // Passing null drops the adapter's reference to the old cursor and list when the loader is
        // reset.
        adapter.setData(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.home_discover_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.discover_recycler);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // Campaign items take the full row width, everything else one column
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The null check makes every item one column wide if the adapter is missing.
                return (adapter != null && adapter.getItemViewType(position) == R.integer.campaign_type) ? 2 : 1;
            }
        });

        // 3 dp of item spacing, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new SpacingItemDecoration(AppUtils.dpToPx(3, getContext())));

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        return rootView;
    }
}

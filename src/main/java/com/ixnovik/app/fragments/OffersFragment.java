/*
 * Lists offers in a vertical list, in one of three modes given by the "type" argument. Home shows
 * all offers with addresses. Restaturant and Preview show one restaurant's offers, using the
 * "restaurantId" argument. Preview also shows a tappable info card for that restaurant which opens
 * RestaurantActivity. The ObservingCursorLoader reruns its query on language, database and state
 * broadcasts and swaps each result into the adapter.
 */
package com.ixnovik.app.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.RestaurantActivity;
import com.ixnovik.app.custom.ObservingCursorLoader;
import com.ixnovik.app.database.LookupTables;
import com.ixnovik.app.database.Restaurant;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.OffersAdapter;

import net.sqlcipher.Cursor;

public class OffersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public enum OffersType {
        /**
         * Constant names must match the "type" argument, which onCreate parses with valueOf.
         */
        Home, Restaturant, Preview
    }

    OffersAdapter adapter;
    OffersType type;
    /**
     * -1 in Home mode, where no single restaurant applies.
     */
    int restaurantId;
    boolean isPreview;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = OffersType.valueOf(getArguments().getString("type"));
        // The id argument is read only for the two modes that show a single restaurant.
        restaurantId = (type == OffersType.Restaturant || type == OffersType.Preview) ? getArguments().getInt("restaurantId") : -1;
        isPreview = type == OffersType.Preview;

        adapter = new OffersAdapter(getContext(), null, type);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        ObservingCursorLoader loader = new ObservingCursorLoader(getContext()) {
            @Override
            public Cursor query() {
                // The query is chosen per mode at each reload; Restaturant and Preview run the
                // same per-restaurant query.
                switch (type) {
                    case Home:
                        return RestaurantDatabase.getOffersWithAddress();
                    case Restaturant: return RestaurantDatabase.getRestaurantOffers(restaurantId);
                    case Preview: return RestaurantDatabase.getRestaurantOffers(restaurantId);
                    default: return null;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("lang_changed");
        filter.addAction("db_changed");
        filter.addAction("state_changed");
        loader.setContentFilter(filter);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private void openRestaurant(View v) {

        Intent intent = new Intent(v.getContext(), RestaurantActivity.class);
        // Opens the same restaurant whose offers are listed here.
        intent.putExtra("restaurantId", restaurantId);
        startActivity(intent);
    }

    private void showRestaurantCard(View rootView) {

        View view = rootView.findViewById(R.id.offer_restaurant_info_card);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(v -> openRestaurant(v));

        // Details and logo are fetched directly while the view is being created, not through the
        // loader.
        Restaurant restaurant = RestaurantDatabase.getRestaurantDetails(restaurantId);
        Bitmap logo = RestaurantDatabase.getProfileBitmap(restaurantId);

        ((TextView)view.findViewById(R.id.offer_restaurant_name)).setText(restaurant.name);
        ((TextView)view.findViewById(R.id.offer_restaurant_cuisine)).setText(LookupTables.cuisines.get(restaurant.cuisineId));
        ((TextView)view.findViewById(R.id.offer_restaurant_address)).setText(restaurant.address);

        ImageView logoView = ((ImageView) view.findViewById(R.id.offer_restaurant_logo));
        // Falls back to the default profile image when no logo bitmap is stored.
        if (logo != null)
            logoView.setImageBitmap(logo);
        else
            logoView.setImageResource(R.drawable.default_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home_offers_fragment, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.offers_listView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The info card appears only in Preview mode and is hidden in the other two modes.
        if (isPreview)
            showRestaurantCard(rootView);
        else
            rootView.findViewById(R.id.offer_restaurant_info_card).setVisibility(View.GONE);

        return rootView;
    }
}

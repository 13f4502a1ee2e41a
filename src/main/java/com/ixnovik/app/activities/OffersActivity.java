/*
 * Shows a restaurant's offers by hosting an OffersFragment, and logs a "show_offers" analytics
 * event. The restaurant id and offer type come from the intent extras and are passed on as
 * fragment arguments. When the extras carry no type, Home is used.
 */
package com.ixnovik.app.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.fragments.OffersFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OffersActivity extends AlamesaActivity {

    int restaurantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics client is created only if it is not already set, and logging is skipped if
        // it is still null.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        setupLayout(false, false, R.layout.offers_activity, -1);

        restaurantId = getIntent().getExtras().getInt("restaurantId");
        Bundle bundle = new Bundle();
        bundle.putInt("restaurant_id", restaurantId);
        bundle.putString("action", "show_offers");
        if (analytics != null) {
            analytics.logEvent("restaurant", bundle);
        }
        // Home is the default, used when the intent has no extras.
        OffersFragment.OffersType type = OffersFragment.OffersType.Home;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // valueOf throws if "type" is missing or names no OffersType constant.
            type = OffersFragment.OffersType.valueOf(extras.getString("type"));
        }

        toolbar.hideAllButtons();

        toolbar.showView(toolbar.backNavIcon);
        toolbar.setBackListener();

        toolbar.title.setText(R.string.offers_toolbar_title);
        toolbar.showView(toolbar.title);

        Bundle arguments = new Bundle();
        // The enum is passed by name so the fragment can rebuild it with valueOf.
        arguments.putString("type", type.name());
        arguments.putInt("restaurantId", restaurantId);
        Fragment fragment = new OffersFragment();

        fragment.setArguments(arguments);

        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        // add runs on every onCreate, so each new activity instance adds its own fragment to the
        // container.
        fragTransaction.add(R.id.offers_offer_fragment, fragment);
        fragTransaction.commit();
    }

}

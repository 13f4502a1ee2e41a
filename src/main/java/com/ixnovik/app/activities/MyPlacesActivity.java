/*
 * Shows the user's places as three swipeable pages with tabs for favorites, visited and to-visit,
 * and relabels them when the language changes. onCreate sets up the toolbar, gives the pager its
 * adapter, binds the tabs to the pager and registers a local receiver for the "lang_changed"
 * action. The receiver rewrites the toolbar title and the three tab labels and then re-localizes
 * the rest of the screen. onDestroy unregisters the receiver so no broadcast reaches a destroyed
 * activity.
 */
package com.ixnovik.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.custom.FontTabLayout;
import com.ixnovik.app.database.PreferencesStore;
import com.ixnovik.app.home.MyPlacesPagerAdapter;
import com.ixnovik.app.util.AppUtils;

public class MyPlacesActivity extends AlamesaActivity {

    FontTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(true, false, R.layout.my_places_activity, 2);
        // The instance is not kept, so only whatever its constructor does for the places store has
        // an effect here.
        new PreferencesStore(this, getString(R.string.alamesa_places));

        toolbar.hideAllButtons();
        toolbar.title.setText(R.string.my_places_toolbar_title);
        toolbar.showView(toolbar.title);

        toolbar.showView(toolbar.drawerNavIcon);

        ViewPager viewPager = findViewById(R.id.my_places_viewpager);

        MyPlacesPagerAdapter pagerAdapter = new MyPlacesPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);


        tabLayout = findViewById(R.id.my_places_sliding_tabs);
        // Tabs take their titles from the adapter at first; the receiver later overwrites tabs 0
        // to 2, so the adapter must supply at least three pages.
        tabLayout.setupWithViewPager(viewPager);

        // Registration comes last so that toolbar and tabLayout are already set when the receiver
        // first touches them.
        LocalBroadcastManager.getInstance(this).registerReceiver(languageChangeReceiver, new IntentFilter("lang_changed"));
    }

    BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            toolbar.title.setText(R.string.my_places_toolbar_title);

            // Titles are upper-cased to match the tabs' style; this must be redone whenever the
            // text is replaced.
            tabLayout.setTabText(0, getString(R.string.my_places_favorites_tab).toUpperCase());
            tabLayout.setTabText(1, getString(R.string.my_places_visited_tab).toUpperCase());
            tabLayout.setTabText(2, getString(R.string.my_places_tovisit_tab).toUpperCase());

            // Runs after the explicit label updates and walks the whole content view for every
            // other view that needs new text.
            AppUtils.localizeViews(findViewById(android.R.id.content), context);
        }
    };
    @Override
    protected void onDestroy() {

        // Unregistering before super.onDestroy pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangeReceiver);

        super.onDestroy();
    }
}

/*
 * Shows one restaurant's menu. It reads the restaurant id from the launch extras, logs a show_menu
 * analytics event, sets a back-only toolbar, fills an expandable list from the database's menu
 * entries and shows the menu description below it when there is one.
 */
package com.ixnovik.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.MenuExpandableAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.List;

public class MenuActivity extends AlamesaActivity {
	int restaurantId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(analytics == null)
			analytics = FirebaseAnalytics.getInstance(this);

		setupLayout(false, false, R.layout.menu_activity, -1);

		Bundle bundle = getIntent().getExtras();
		// The extras must be present; a missing restaurantId key reads as 0.
		restaurantId = bundle.getInt("restaurantId");

		Bundle analyticsBundle = new Bundle();
		analyticsBundle.putInt("restaurant_id", restaurantId);
		analyticsBundle.putString("action", "show_menu");
		if(analytics != null)
			analytics.logEvent("restaurant", analyticsBundle);

		// Setup toolbar
		toolbar.hideAllButtons();
		toolbar.showView(toolbar.backNavIcon);
		toolbar.setBackListener();
		toolbar.title.setText(R.string.menu_toolbar_title);
		toolbar.showView(toolbar.title);

		// Setup list
		ExpandableListView listView = findViewById(R.id.menu_expandable_listview);

		// The LinkedHashMap keeps its groups in insertion order for the adapter.
		LinkedHashMap<String, List<String[]>> entries = RestaurantDatabase.getMenuEntries(restaurantId);
		MenuExpandableAdapter menuAdapter = new MenuExpandableAdapter(this, entries);
		listView.setAdapter(menuAdapter);
		// Only the first group starts opened.
		listView.expandGroup(0);

		// Setup description
		String description = RestaurantDatabase.getMenuDescription(restaurantId);
		TextView tv = findViewById(R.id.restaurant_menu_description_textview);
		// A null or empty description hides the view; any other gets a leading asterisk.
		if(description == null || description.isEmpty())
			tv.setVisibility(View.GONE);
		else
			tv.setText("* " + description);
	}
}

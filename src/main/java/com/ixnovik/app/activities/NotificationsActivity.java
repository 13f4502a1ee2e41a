/*
 * Lists notification entries read from a database cursor and opens a restaurant screen when an
 * entry is tapped. onCreate opens the cursor, keeps it in a field and builds a NotificationAdapter
 * over it. onDestroy closes that cursor.
 */
package com.ixnovik.app.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.abstracts.AlamesaActivity;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.home.NotificationAdapter;

public class NotificationsActivity extends AlamesaActivity {

    Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(false, false, R.layout.notifications_activity,-1);

        toolbar.hideAllButtons();
        toolbar.title.setText(R.string.notifications_toobar_title);
        toolbar.showView(toolbar.backNavIcon);
        toolbar.setBackListener();
        toolbar.showView(toolbar.title);


        // Kept in a field because the activity owns this cursor and must close it in onDestroy.
        cursor = RestaurantDatabase.getSampleComments();

        ListView listView = findViewById(R.id.notification_listview);

        NotificationAdapter adapter = new NotificationAdapter(
                this, R.layout.notifications_listview_items, cursor, 0);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onNotificationClick(adapter, parent, view, position, id));
    }

    private void onNotificationClick(NotificationAdapter adapter,
                                     AdapterView parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to the tapped row, so its columns can be read
        // directly.
        Cursor cursor = (Cursor) adapter.getItem(position);
        int index = cursor.getColumnIndex("restaurant_id");
        int restaurantId = cursor.getInt(index);
        // A negative restaurant_id marks an entry with no restaurant, so a row holding -1 does
        // nothing when tapped.
        if (restaurantId >= 0) {
            Intent restaurantIntent = new Intent(getBaseContext(), RestaurantActivity.class);
            restaurantIntent.putExtra("restaurantId", restaurantId);
            startActivity(restaurantIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing after super.onDestroy runs once the list no longer needs the data.
        cursor.close();
    }

}

/*
 * Opens the notifications list from an intent of its own, over the sample database, and checks its
 * rows and where a row click leads.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications list (J20): nothing in the app starts it, its intent does. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void itsIntentOpensTheListAndARowOpensItsRestaurant() {
        openSampleDatabase();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class);
        // A non-null match shows that the intent resolves to a declared activity, so it can be
        // started from outside the app.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();

        ListView rows = list.findViewById(R.id.notification_listview);
        // The sample data yields 11 rows, the first under the "today" header.
        assertEquals(11, rows.getAdapter().getCount());
        assertEquals(list.getString(R.string.notification_today),
                ((TextView) rows.getChildAt(0).findViewById(R.id.notification_item_header_text)).getText().toString());

        // a row of the app itself (restaurant -1) opens nothing; a restaurant's row opens it
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertNull(shadowOf(list).getNextStartedActivity());
        // Row 0 belongs to a restaurant, so clicking it opens that restaurant's screen.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent restaurant = shadowOf(list).getNextStartedActivity();
        assertEquals(RestaurantActivity.class.getName(), restaurant.getComponent().getClassName());
        // 100 is the restaurant ID of the first row in the sample data.
        assertEquals(100, restaurant.getIntExtra("restaurantId", -1));
    }
}

/*
 * Checks two things the screens share through AlamesaActivity, using screens built on the sample
 * database. On MyPlacesActivity, the toolbar icon opens the drawer, and item 0 closes it, starts
 * Home and finishes the screen. On OffersActivity, a shake shows a tip popup, and back hides that
 * popup without closing the screen. drawFrames and idling the main looper let animations and
 * posted work finish before each check.
 */
package com.ixnovik.app.activities.abstracts;

import static com.ixnovik.app.ViewsTestSupport.drawFrames;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.activities.MyPlacesActivity;
import com.ixnovik.app.activities.OffersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.SampleDatabase;

/** What every screen gets from AlamesaActivity: the drawer, the tip popup and back. */
@RunWith(RobolectricTestRunner.class)
public class AlamesaActivityTest {

    @Test
    public void theDrawerOpensFromTheToolbarAndGoesToTheChosenScreen() {
        // Every screen reads the open restaurant database, so it is opened before any activity is
        // built.
        openSampleDatabase();
        MyPlacesActivity activity = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();

        activity.toolbar.drawerNavIcon.performClick();
        // The drawer opens with an animation, so frames are drawn before its state is read.
        drawFrames(activity);
        assertTrue(activity.drawer.drawerLayout.isDrawerOpen(Gravity.START));

        // item 0, "Find", leads Home once the drawer has closed; My places is replaced
        ListView items = activity.findViewById(R.id.drawer_main_listview);
        // Position 0 with id 0, with the first child view as the clicked row.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Lets the close animation and the navigation that waits for it run before the checks.
        drawFrames(activity);

        assertFalse(activity.drawer.drawerLayout.isDrawerOpen(Gravity.START));
        // getNextStartedActivity takes the intent off the queue, so a second call would not see it
        // again.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aShakeShowsATipThatBackHides() {
        openSampleDatabase();
        // a screen without drawers
        OffersActivity activity = Robolectric.buildActivity(OffersActivity.class, new Intent()
                .putExtra("restaurantId", SampleDatabase.ESQUINA).putExtra("type", "Restaturant")).setup().get();

        // Calls the shake handler directly, standing in for a real shake event.
        activity.hearShake();
        // Runs the work that the shake posted, so the popup is showing before its visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View popup = activity.findViewById(R.id.alamesa_popup_layout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        String tip = ((TextView) activity.findViewById(R.id.alamesa_popup_text)).getText().toString();
        // the database's tips, in the app's language
        assertTrue(tip, Arrays.asList("Pida la especialidad de la casa.", "Lleve efectivo.",
                "Ask for the house special.", "Bring cash.").contains(tip));

        // While the popup is showing, back closes only the popup, which is why the activity is not
        // finishing afterwards.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(activity.isFinishing());
    }
}

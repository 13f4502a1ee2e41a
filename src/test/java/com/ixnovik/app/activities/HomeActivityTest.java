/*
 * Drives the home screen under Robolectric over the sample database: the state picker opened from
 * the toolbar title, the toolbar search, and what back does. startHome opens the database before
 * building the activity, then moves the pager to index 1, where the places list sits. places waits
 * until both the adapter's item count and the list's laid-out child count equal the number of
 * names given, then checks that each name is shown. The chosen state and the search terms are read
 * back from AppPreferences and RestaurantDatabase.filters, which the screen changes as it is used.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.findText;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SampleDatabase;

/** Home as a screen (J8): the state picker, the search, leaving. Its tabs' lists are views' tests. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static HomeActivity startHome() {
        openSampleDatabase();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(1, false);
        return home;
    }

    private static RecyclerView places(HomeActivity home, String... names) {
        RecyclerView list = home.findViewById(R.id.places_listView);
        // Waiting on the child count as well as the adapter count keeps findText from searching
        // before the rows are laid out; a list with one row too many or too few does not satisfy
        // the wait.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == names.length
                && list.getChildCount() == names.length);
        for (String name : names) assertNotNull(name, findText(list, name));
        return list;
    }

    @Test
    public void pickingAStateChangesTheTitleTheTabsAndThePlaces() {
        HomeActivity home = startHome();
        assertEquals("La Habana", home.toolbar.title.getText().toString());
        places(home, "La Esquina Azul", "Trattoria Roma");

        home.toolbar.title.performClick();
        ListView states = home.findViewById(R.id.home_states_listview);
        // The state list has slid into place once its translation reaches 0; the sample database
        // has two states, so there are two rows.
        waitFor(() -> states.getTranslationY() == 0 && states.getChildCount() == 2);
        // one row per state with its places in service, by name
        assertNotNull(findText(states.getChildAt(0), "La Habana"));
        assertNotNull(findText(states.getChildAt(0), "2 " + home.getString(R.string.home_statelist_places)));
        // Clicking position 1 picks the second row, Matanzas, which is then saved as the current
        // state and shown as the toolbar title.
        states.performItemClick(states.getChildAt(1), 1, 1);

        assertEquals(SampleDatabase.MATANZAS, AppPreferences.getState());
        assertEquals("Matanzas", home.toolbar.title.getText().toString());
        // After a pick the list slides back up out of view, so its translation turns negative.
        waitFor(() -> states.getTranslationY() < 0);
        // Matanzas has no offer today: its tab is hidden
        ViewGroup strip = (ViewGroup) home.<ViewGroup>findViewById(R.id.sliding_tabs).getChildAt(0);
        // Child 2 of the tab strip is the third tab.
        assertEquals(View.GONE, strip.getChildAt(2).getVisibility());
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(1, false);
        // Matanzas has a single place in service, El Faro.
        places(home, "El Faro");
    }

    @Test
    public void aSearchShowsTheMatchingPlacesAndLeavingItClearsIt() {
        HomeActivity home = startHome();
        places(home, "La Esquina Azul", "Trattoria Roma");

        home.toolbar.searchButton.performClick();
        assertEquals(View.VISIBLE, home.toolbar.searchText.getVisibility());
        home.toolbar.searchText.setText("roma");
        places(home, "Trattoria Roma");
        assertNull(findText(home.findViewById(R.id.places_listView), "La Esquina Azul"));

        home.toolbar.backNavIcon.performClick();
        assertEquals(View.GONE, home.toolbar.searchText.getVisibility());
        places(home, "La Esquina Azul", "Trattoria Roma");
        assertNull(RestaurantDatabase.filters.getSearchTerms());
    }

    @Test
    public void backStepsToTheFirstTabThenAsksBeforeLeaving() {
        HomeActivity home = startHome();
        ViewPager pager = home.findViewById(R.id.home_viewpager);

        // From index 1 the first back only returns to tab 0; only the second back opens the exit
        // dialog.
        home.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work runs through the main looper, so the looper is idled before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutCampaignsOrPromotionsBackFromPlacesAsksBeforeLeaving() {
        // Each lambda runs SQL on the sample database before the screen opens, here leaving no
        // campaigns and no promoted restaurants.
        openSampleDatabase(db -> db.execSQL("DELETE FROM app_campaigns"), db -> db.execSQL("DELETE FROM restaurants_promoted"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // Without startHome the pager already stands at index 1 on its own, so the screen opens on
        // the places tab.
        assertEquals(1, pager.getCurrentItem());

        // the Discover tab is hidden: back does not go there
        home.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

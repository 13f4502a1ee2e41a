/*
 * Drives the favourites tab of MyPlacesActivity against the sample database. Favourites are stored
 * as an int list in a PreferencesStore, and the screen reads them when it starts. Each swipe and
 * delete removes one entry from both the list and the stored ids. The tutorial view appears only
 * once the list is empty.
 */
package com.ixnovik.app.fragments;

import static com.ixnovik.app.ViewsTestSupport.findText;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.swipeLeft;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.MyPlacesActivity;
import com.ixnovik.app.custom.TapSwipeLayout;
import com.ixnovik.app.database.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.SampleDatabase;

@RunWith(RobolectricTestRunner.class)
public class MyPlacesFragmentTest {

    @Test
    public void showsTheSavedFavouritesAndASwipeDeletesOne() {
        openSampleDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // Opens the same store and key the screen reads, so the test can seed favourites and check
        // them after deletes.
        PreferencesStore lists = new PreferencesStore(app, app.getString(R.string.alamesa_places));
        String favourites = app.getString(R.string.alamesa_places_favorite);
        lists.putIntList(favourites, new ArrayList<>(List.of(SampleDatabase.ROMA, SampleDatabase.FARO)));

        MyPlacesActivity activity = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        // the first tab is Favorites
        RecyclerView list = activity.findViewById(R.id.my_places_recycler);
        // Waits for both the adapter count and the laid-out children, because rows are looked up
        // by their text.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertNotNull(findText(list, "El Faro"));
        View tutorial = activity.findViewById(R.id.my_places_tutorial);
        // A non-empty list hides the tutorial.
        assertEquals(View.GONE, tutorial.getVisibility());

        // findText returns the text view. Walking up its parents reaches the swipeable row that
        // owns the buttons.
        View row = findText(list, "Trattoria Roma");
        while (!(row instanceof TapSwipeLayout)) row = (View) row.getParent();
        // In this list the call button is hidden, unlike the home places list.
        assertEquals(View.GONE, row.findViewById(R.id.places_call_button).getVisibility());
        swipeLeft(row);
        row.findViewById(R.id.places_delete_button).performClick();

        // Deleting ROMA removes it from the adapter and leaves only FARO in the stored list.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of(SampleDatabase.FARO), lists.getIntList(favourites));
        assertNotNull(findText(list, "El Faro"));

        // Waiting for a single child makes sure the removed row's view is gone before FARO's row
        // is looked up again.
        waitFor(() -> list.getChildCount() == 1);
        View last = findText(list, "El Faro");
        while (!(last instanceof TapSwipeLayout)) last = (View) last.getParent();
        swipeLeft(last);
        last.findViewById(R.id.places_delete_button).performClick();

        // an empty list shows the tutorial
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
    }
}

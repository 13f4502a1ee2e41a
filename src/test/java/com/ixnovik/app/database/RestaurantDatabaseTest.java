/*
 * Tests opening, verifying, querying and searching the restaurant database. A successful
 * openAndVerify makes the file active, stores its path and version in AppPreferences, and sends
 * one local "db_changed" broadcast. A refused file leaves the previous database active. The query
 * tests check how details are built from several tables, including when optional tables are
 * missing. The search test shows how free-text terms, filters and the out-of-service preference
 * narrow the results.
 */
package com.ixnovik.app.database;

import static android.os.Looper.getMainLooper;
import static com.ixnovik.app.ViewsTestSupport.freshProcess;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.reloadPreferences;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.database.RestaurantDatabase.FilterState.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SampleDatabase;

import static standin.SampleDatabase.*;

@RunWith(RobolectricTestRunner.class)
public class RestaurantDatabaseTest {

    @Test
    public void openedFileBecomesActiveAndItsDetailsReadRight() throws Exception {
        // Starts from a clean process so no earlier database is active and the open is observed
        // from scratch.
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setLanguage("es");
        List<String> received = new ArrayList<>();
        // The receiver collects every "db_changed" action, so the test can prove that exactly one
        // broadcast follows the open.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("db_changed"));
        File file = SampleDatabase.build(new File(app.getFilesDir(), "alamesa.db"));

        // The last argument is true in every call in this file.
        assertTrue(RestaurantDatabase.openAndVerify(app, file.getPath(), true));
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is checked.
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("db_changed"), received);
        assertEquals(file.getPath(), AppPreferences.getDbPath());
        assertEquals(VERSION, (int) RestaurantDatabase.currentVersionDate());
        assertFalse(AppPreferences.isDbUpdateNeeded());
        // The details are the first query after the open.
        Restaurant r = RestaurantDatabase.getRestaurantDetails(ESQUINA);
        assertTrue(r.hasDetails);
        assertEquals("La Esquina Azul", r.name);
        assertEquals("Calle 23 No. 101, Vedado", r.address);
        assertEquals("Cubana, Mariscos", r.cuisine);
        assertArrayEquals(new String[]{"7 8301234", "7 8305678"}, r.phones);
        // openNow is a Boolean with three states. TRUE and FALSE come from the schedule, and null
        // means unknown.
        assertEquals(Boolean.TRUE, r.openNow);
        assertEquals(1, r.offersCount);
        assertEquals(2, r.commentsCount);
        assertEquals(2, r.ratingCount);
        assertEquals(4, r.foodRating);
        assertTrue(r.hasLocation && r.promoted && !r.hidden);
        reloadPreferences(); // a new process reads the schedule flag back
        assertTrue(AppPreferences.hasSchedule());
    }

    @Test
    public void detailsTellOpenClosedUnknownAndOutOfService() throws Exception {
        openSampleDatabase("es");

        // ROMA is closed now and has no location.
        assertEquals(Boolean.FALSE, RestaurantDatabase.getRestaurantDetails(ROMA).openNow);
        assertFalse(RestaurantDatabase.getRestaurantDetails(ROMA).hasLocation);
        // FARO has no usable schedule, so its open state is null rather than false.
        assertNull(RestaurantDatabase.getRestaurantDetails(FARO).openNow);
        // An out-of-service place is marked hidden, carries its reason and has no phones. An
        // unknown id such as 99 still returns an object, but with hasDetails false.
        Restaurant closed = RestaurantDatabase.getRestaurantDetails(CERRADO);
        assertTrue(closed.hidden);
        assertEquals("Cerrado", closed.oofReason);
        assertNull(closed.phones);
        assertFalse(RestaurantDatabase.getRestaurantDetails(99).hasDetails);
    }

    @Test
    public void detailsReadOnADatabaseWithoutScheduleAndPromotedTables() throws Exception {
        // Removing the schedule and promoted tables must not break the details query. It falls
        // back to unknown open state and not promoted.
        openSampleDatabase("es", db -> db.execSQL("DROP TABLE horarios"),
                db -> db.execSQL("DROP TABLE restaurants_promoted"));

        Restaurant r = RestaurantDatabase.getRestaurantDetails(ESQUINA);
        assertTrue(r.hasDetails);
        assertEquals(2, r.commentsCount);
        assertNull(r.openNow);
        assertFalse(r.promoted);
    }

    @Test
    public void searchTermsAndFiltersReturnJustTheMatchingPlaces() throws Exception {
        openSampleDatabase("es");
        AppPreferences.setState(HAVANA);
        RestaurantDatabase.FilterState filters = RestaurantDatabase.filters;

        // Search terms are matched case-insensitively against name and cuisine, and against other
        // text: "menú" matches both places.
        filters.setSearchTerms(new String[]{"roma"});
        assertEquals(Arrays.asList(ROMA), searchIds());
        filters.setSearchTerms(new String[]{"mariscos"});
        assertEquals(Arrays.asList(ESQUINA), searchIds());
        filters.setSearchTerms(new String[]{"menú"});
        // Setting the terms to null turns free-text search off before the filters are tried.
        assertEquals(Arrays.asList(ESQUINA, ROMA), searchIds());
        filters.setSearchTerms(null);

        // Each filter type is tried on its own, with clearAll between them, so every result
        // reflects one filter only.
        filters.addId(FilterType.County, VEDADO, "filter_changed");
        assertEquals(Arrays.asList(ESQUINA), searchIds());
        filters.clearAll("filter_changed");
        filters.addId(FilterType.Cuisine, SEAFOOD, "filter_changed");
        assertEquals(Arrays.asList(ESQUINA), searchIds());
        filters.clearAll("filter_changed");
        filters.addId(FilterType.Price, CHEAP, "filter_changed");
        assertEquals(Arrays.asList(ROMA), searchIds());
        assertTrue(filters.hasFilter(FilterType.Price));
        // With the out-of-service preference on, CERRADO joins the cheap results. It is switched
        // back off so later searches are unaffected.
        AppPreferences.setOutOfService(true);
        assertEquals(Arrays.asList(ROMA, CERRADO), searchIds());
        AppPreferences.setOutOfService(false);
    }

    @Test
    public void filesThatAreNoRestaurantDatabaseAreRefusedAndTheActiveOneStays() throws Exception {
        File active = openSampleDatabase("es");
        Application app = RuntimeEnvironment.getApplication();
        File junk = new File(app.getFilesDir(), "junk.db");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a database at all, just some text".getBytes());
        }
        File noExtras = SampleDatabase.buildComments(new File(app.getFilesDir(), "comments.db"));

        // A path with no file is refused.
        assertFalse(RestaurantDatabase.openAndVerify(app, new File(app.getFilesDir(), "missing.db").getPath(), true));
        // A file that is not SQLite is refused. Its contents are then wiped, and the app is
        // restarted at the splash screen.
        assertFalse(RestaurantDatabase.openAndVerify(app, junk.getPath(), true));
        // A corrupt file is deleted and the app starts again from the splash screen.
        assertFalse(new String(Files.readAllBytes(junk.toPath())).contains("not a database"));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A valid SQLite file that lacks the restaurant tables, here a comments-only file, is also
        // refused.
        assertFalse(RestaurantDatabase.openAndVerify(app, noExtras.getPath(), true));
        // inspectDatabase reports a file's validity and version without activating it, so the
        // active path and version checked below stay the same.
        RestaurantDatabase.OpenResult inspected = RestaurantDatabase.inspectDatabase(app,
                SampleDatabase.build(new File(app.getFilesDir(), "other.db"), 20240701).getPath(), true);
        assertTrue(inspected.ok && inspected.checked);
        assertEquals(20240701, inspected.version);

        assertEquals(active.getPath(), AppPreferences.getDbPath());
        assertEquals(VERSION, (int) RestaurantDatabase.currentVersionDate());
    }

    /**
     * Runs the current search with the filters and preferences set above.
     */
    private static List<Integer> searchIds() {
        return ids(RestaurantDatabase.searchRestaurants());
    }

    /**
     * Collects every _id and closes the cursor. The ids are sorted so the assertions do not depend
     * on the query's row order.
     */
    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
        cursor.close();
        Collections.sort(ids);
        return ids;
    }
}

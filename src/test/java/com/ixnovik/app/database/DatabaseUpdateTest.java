/*
 * Tests the two ways outside files change the active restaurant database: applying an update file
 * of SQL patches, and importing comments from another file. The shared progress list records every
 * value the update reports through the listener. The tests use it to check batching and to trigger
 * a cancellation. Each test first opens the sample database in Spanish, then builds its input file
 * in the same folder.
 */
package com.ixnovik.app.database;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovik.app.util.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SampleDatabase;

import static standin.SampleDatabase.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {

    /**
     * A fresh list exists for each test method, because JUnit makes a new instance per test.
     * Values from one test therefore never reach another.
     */
    private final List<Float> progress = new ArrayList<>();
    private final ProgressListener listener = new ProgressListener() {
        @Override
        public boolean isFinished() {
            // Never cancels, so the update runs through all its batches.
            return false;
        }

        @Override
        public void onProgress(float value) {
            progress.add(value);
        }
    };

    @Test
    public void patchFileUpdatesTheActiveDatabaseAndRenamesItByVersion() throws Exception {
        File active = openSampleDatabase("es");
        // 150 patches take two batches of 100; the version patch comes last.
        String[] patches = new String[150];
        Arrays.fill(patches, "UPDATE tips SET content = content");
        // The first patch is the only one that visibly changes data. The other 148 are no-op
        // updates that only make up the count.
        patches[0] = "UPDATE restaurants SET name = 'Trattoria Roma Nueva' WHERE id = " + ROMA;
        patches[149] = SampleDatabase.versionPatch(20240701);
        File update = SampleDatabase.buildUpdate(new File(active.getParent(), "update.db"), patches);

        // Returns true only when every patch applied and the database was switched. The switched
        // file is named after the version set by the last patch.
        assertTrue(RestaurantDatabase.replaceDatabaseFile(RuntimeEnvironment.getApplication(), update.getPath(), listener));

        // The update file is consumed: it no longer exists after a successful apply.
        assertFalse(update.exists());
        assertEquals(new File(active.getParent(), "guide-20240701.db").getPath(), AppPreferences.getDbPath());
        assertEquals(20240701, (int) RestaurantDatabase.currentVersionDate());
        assertEquals("Trattoria Roma Nueva", RestaurantDatabase.getRestaurantName(ROMA));
        // Progress is reported once per batch as a percentage. 100 of 150 patches gives 200/3, and
        // 150 of 150 gives 100, so exactly two values appear.
        assertEquals(Arrays.asList(200f / 3, 100f), progress);
    }

    @Test
    public void updateCancelledAsItsLastBatchEndsAnswersFalseAndLeavesTheDatabase() throws Exception {
        File active = openSampleDatabase("es");
        File update = SampleDatabase.buildUpdate(new File(active.getParent(), "update.db"),
                "UPDATE restaurants SET name = 'Trattoria Roma Nueva' WHERE id = " + ROMA,
                SampleDatabase.versionPatch(20240701));
        ProgressListener cancelledAtTheEnd = new ProgressListener() {
            @Override
            public boolean isFinished() {
                // Reports cancellation only once the final progress of 100 has been recorded. This
                // checks that a cancel seen at the very end still makes the whole update fail.
                return progress.contains(100f);
            }

            @Override
            public void onProgress(float value) {
                progress.add(value);
            }
        };

        assertFalse(RestaurantDatabase.replaceDatabaseFile(RuntimeEnvironment.getApplication(), update.getPath(),
                cancelledAtTheEnd));

        // After the cancel, the stored path, version and restaurant name are all unchanged, so no
        // patch from the update survived.
        assertEquals(active.getPath(), AppPreferences.getDbPath());
        assertEquals(VERSION, (int) RestaurantDatabase.currentVersionDate());
        assertEquals("Trattoria Roma", RestaurantDatabase.getRestaurantName(ROMA));
    }

    @Test
    public void failedCommentsImportAnswersFalseAndTheNextOneStillWorks() throws Exception {
        File active = openSampleDatabase("es");
        File broken = SampleDatabase.buildComments(new File(active.getParent(), "broken.db"));
        // The second comments file is damaged by dropping its comment table, so the import must
        // fail partway.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                broken.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE comment");
        db.close();
        File good = SampleDatabase.buildComments(new File(active.getParent(), "good.db"));

        // The failed import leaves the comments already present, two for ESQUINA, in place. The
        // good file then imports one comment for ROMA, showing that the failure did not leave the
        // database unusable.
        assertFalse(RestaurantDatabase.importFromFile(broken.getPath()));
        assertEquals(2, RestaurantDatabase.getCommentsForRestaurant(ESQUINA).getCount());
        assertTrue(RestaurantDatabase.importFromFile(good.getPath()));
        assertEquals(1, RestaurantDatabase.getCommentsForRestaurant(ROMA).getCount());

        // Once the helper is closed, even the valid file is refused.
        RestaurantDatabase.closeHelper();
        assertFalse(RestaurantDatabase.importFromFile(good.getPath()));
    }
}

/*
 * Runs SplashActivity in Robolectric and checks where the splash screen leads for each state of
 * the restaurant database: a stored one, none with a picked file, none with a download, a file
 * opened from another app, a pending comments database, a Cuban SIM and refused storage. setUp
 * brings up the AppStart host, and tearDown stops its server after every test. Each test writes
 * preferences or files and calls freshProcess before building the activity. It then waits in
 * leave() until an activity start is queued, and checks that intent, the stored path and the
 * database's version date.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixnovik.app.AppStart;
import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.SampleDatabase;

/** How the splash screen finds the restaurant database and where it leads (J2). */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host and its own
     * server.
     */
    private final AppStart host = new AppStart();

    @Before
    public void setUp() throws Exception {
        // serve() and host() run before any preference is written, because the lines below already
        // read host.app.
        host.serve();
        host.host();
        // the comments were checked today, so no comments update starts along the way
        host.app.getSharedPreferences(host.app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE).edit()
                .putLong(host.app.getString(R.string.alamesa_preferences_db_comments_last_checked),
                        AppUtils.formatDateAsInt(null)).commit();
    }

    /**
     * Runs after every test, even one that failed, so the next test does not meet a running
     * server.
     */
    @After
    public void tearDown() {
        host.server.stop();
    }

    /** A sample database with the given version_date, stored as the app's database. */
    private File storedDatabase(int version) throws Exception {
        // The file name carries the version, so version 20240701 gives alamesa-20240701.db in the
        // app's files folder.
        File db = SampleDatabase.build(new File(host.app.getFilesDir(), "alamesa-" + version + ".db"), version);
        // commit() writes the path before freshProcess runs, so the splash built next finds this
        // file through the path preference.
        host.app.getSharedPreferences(host.app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE).edit()
                .putString(host.app.getString(R.string.alamesa_preferences_db_path), db.getPath()).commit();
        // Runs only after the path is stored, so the next splash starts from that preference.
        freshProcess();
        return db;
    }

    private Intent leave(SplashActivity splash) throws InterruptedException {
        // peekNextStartedActivity leaves the queued intent in place, and host.run returns that
        // intent once the condition holds.
        return host.run("the splash screen leads on", () -> shadowOf(host.app).peekNextStartedActivity() != null);
    }

    @Test
    public void theStoredDatabaseOpensAndLeadsHome() throws Exception {
        File db = storedDatabase(SampleDatabase.VERSION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Home is reached straight from a stored, readable database, and the splash finishes
        // itself.
        assertEquals(HomeActivity.class.getName(), leave(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The path is the one written by storedDatabase; opening the file does not move or copy
        // it.
        assertEquals(db.getPath(), AppPreferences.getDbPath());
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());
        // the database is not expired, so the update check is asked for
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> "check_update_broadcast".equals(i.getAction())));
    }

    @Test
    public void withoutADatabaseThePickedFileLeadsHome() throws Exception {
        // No database path is stored, so the splash has nothing to open and has to offer search
        // and download.
        freshProcess();
        // The file sits at the root of external storage, so the chooser opened by the search
        // button lists it.
        File picked = SampleDatabase.build(new File(Environment.getExternalStorageDirectory(), "guia.db"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View search = splash.findViewById(R.id.splash_search_button);
        // The buttons become visible only after the splash has found no database, so the test
        // waits rather than checking at once.
        host.run("the search and download are offered", () -> search.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_download_button).getVisibility());
        assertEquals(splash.getString(R.string.splash_search_db_message),
                ((android.widget.TextView) splash.findViewById(R.id.splash_text_help)).getText().toString());

        search.performClick();
        // The search button opens a file chooser dialog, taken here as the latest dialog shown.
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The chooser also lists entries such as "..", so the row is found by name; without a
        // guia.db row the loop would run past the end and throw.
        int row = 0;
        while (!"guia.db".equals(((com.ixnovik.app.custom.FileListAdapter.FileEntry) files.getAdapter().getItem(row)).name))
            row++;
        // Position and id are both the row index, which is what the chooser reads to pick the
        // file.
        files.performItemClick(null, row, row);

        assertEquals(HomeActivity.class.getName(), leave(splash).getComponent().getClassName());
        assertEquals(picked.getPath(), AppPreferences.getDbPath());
    }

    @Test
    public void theDownloadButtonFetchesTheDatabaseAndLeadsHome() throws Exception {
        freshProcess();
        // As in the search test, no path is stored, so the download button is offered.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View download = splash.findViewById(R.id.splash_download_button);
        host.run("the download is offered", () -> download.getVisibility() == View.VISIBLE);

        download.performClick();

        assertEquals(HomeActivity.class.getName(), leave(splash).getComponent().getClassName());
        assertNull("Home opens once", host.run("the update has ended", host::updateEnded));
        // The downloaded file gets the same alamesa-<version>.db name that storedDatabase uses.
        assertEquals("alamesa-" + SampleDatabase.VERSION + ".db", new File(AppPreferences.getDbPath()).getName());
        // Restaurant details for ESQUINA can be read, so the downloaded file is the open database.
        assertTrue(RestaurantDatabase.getRestaurantDetails(SampleDatabase.ESQUINA).hasDetails);
    }

    @Test
    public void aNewerDatabaseOpenedFromAnotherAppReplacesTheStoredOne() throws Exception {
        storedDatabase(SampleDatabase.VERSION);
        // Built in the cache folder with version 20240701, away from the stored file, so the
        // assertions can tell the two apart.
        File newer = SampleDatabase.build(new File(host.app.getCacheDir(), "shared.db"), 20240701);
        // A VIEW intent with a file URI is how another app hands the database to the splash.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + newer.getPath()));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();

        assertEquals(HomeActivity.class.getName(), leave(splash).getComponent().getClassName());
        assertEquals(newer.getPath(), AppPreferences.getDbPath());
        assertEquals(20240701, (int) RestaurantDatabase.currentVersionDate());
        // A toast tells the user that the new database was loaded.
        assertEquals(splash.getString(R.string.new_database_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedCommentsDatabaseIsAppliedBeforeGoingOn() throws Exception {
        storedDatabase(SampleDatabase.VERSION);
        File comments = SampleDatabase.buildComments(new File(host.app.getFilesDir(), "comments_saved.db"));
        // Records a downloaded comments database as pending: its version date 20240610 and the
        // path of its file.
        host.app.getSharedPreferences(host.app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE).edit()
                .putLong(host.app.getString(R.string.alamesa_preferences_db_comments_version_date_download), 20240610L)
                .putString(host.app.getString(R.string.alamesa_preferences_db_comments_version_date_download_path), comments.getPath())
                .commit();
        freshProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        leave(splash);
        // The pending comments version becomes the current update info, and the file is deleted
        // once it has been applied.
        assertEquals(20240610L, AppPreferences.getDbUpdateInfo().versionDate);
        assertFalse(comments.exists());
        // ROMA's one comment comes from the comments file, which shows it was merged into the
        // restaurant database.
        assertEquals(1, RestaurantDatabase.getCommentsForRestaurant(SampleDatabase.ROMA).getCount());
    }

    @Test
    public void theFirstRunOnACubanSimAsksAboutNotifications() throws Exception {
        storedDatabase(SampleDatabase.VERSION);
        // With a database stored and a "cu" SIM country, the splash leads to the question screen
        // instead of Home.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimCountryIso("cu");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(SplashQuestionActivity.class.getName(), leave(splash).getComponent().getClassName());
    }

    @Test
    public void refusingStorageClosesTheSplash() throws Exception {
        freshProcess();
        // Storage write permission is denied, and no database is stored.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 12 is the request code that the splash uses for its storage permission request.
        assertEquals(12, shadowOf(splash).getLastRequestedPermission().requestCode);

        // Hands the denial straight back, as the system would after the user refuses.
        splash.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // On refusal the splash closes and shows the storage_access_error toast.
        assertTrue(splash.isFinishing());
        assertEquals(splash.getString(R.string.storage_access_error), ShadowToast.getTextOfLatestToast());
    }
}

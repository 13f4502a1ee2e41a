/*
 * Robolectric tests of UpdateService's database and comments update jobs, started from
 * SettingsActivity's buttons, from a permission result, or by intents built with
 * UpdateTestSupport.command. Each test gets a fresh UpdateTestSupport, which serves the update
 * files, makes the sample database the active one and plays Android's part in starting and
 * destroying the service. Its runUntil idles the main looper until a condition holds, so the
 * asserts run only after the job reaches the stated point. The checks cover the active database's
 * version and path, the files left in its folder, the screen's views, toasts and notifications by
 * id.
 */
package com.ixnovik.app.utils.updater;

import static com.ixnovik.app.utils.updater.UpdateTestSupport.NEW;
import static com.ixnovik.app.utils.updater.UpdateTestSupport.command;
import static com.ixnovik.app.utils.updater.UpdateTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.SettingsActivity;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.DbVersionInfo;
import com.ixnovik.app.database.RestaurantDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SampleDatabase;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private UpdateTestSupport support;
    /**
     * Filled by listener() and never read; it only keeps the listeners reachable for the whole
     * test.
     */
    private final List<UpdateListener> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new support for each test, because its constructor resets the statics, starts a server
        // and rebuilds the sample database.
        support = new UpdateTestSupport();
    }

    @After
    public void tearDown() {
        // Stops the server started by the support; it runs after a failed test too.
        support.close();
    }

    @Test
    public void updateStartedFromSettingsShowsItsProgressThereAndActivatesTheNewDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        // The server offers NEW, and the app is told such a version exists; this known newer
        // version is what switches the screen to the "old" status and the update button.
        AppPreferences.setDbLastKnown((long) NEW);
        // Wi-Fi and mobile connected, mobile active: a Wi-Fi update waits for Wi-Fi.
        support.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView title = settings.findViewById(R.id.settings_updating_progress_message);
        // A newer database is known: the screen says so and offers the update instead of the check.
        assertEquals(support.app.getString(R.string.app_settings_update_status_old),
                ((TextView) settings.findViewById(R.id.settings_update_message)).getText().toString());
        // With an update offered, the check button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_update_check).getVisibility());

        settings.findViewById(R.id.settings_update_button).performClick();
        // Mobile is active, so the download does not proceed; the card stays at the pending
        // message and 0%.
        support.runUntil("the screen shows the pending download",
                () -> support.app.getString(R.string.splash_download_pending).equals(title.getText().toString()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_updating_card).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_cancell_update_button).getVisibility());
        assertEquals("0%", ((TextView) settings.findViewById(R.id.settings_progress_text)).getText().toString());
        String[] phases = support.app.getResources().getStringArray(R.array.update_phases);
        // The notification with id 158 shows the fourth entry of update_phases followed by the
        // percent.
        assertEquals(phases[3] + " 0%", text(support.notification(158)));

        // Making Wi-Fi active lets the waiting download go on; runUntil then drives the job to its
        // end.
        support.activeNetwork(ConnectivityManager.TYPE_WIFI);
        support.runUntil("the update ended", () -> support.finished(false));

        assertEquals(NEW, (int) RestaurantDatabase.currentVersionDate());
        // A full download is saved as alamesa-NEW.db, the same naming the support uses for the
        // sample database.
        assertEquals("alamesa-" + NEW + ".db", new File(AppPreferences.getDbPath()).getName());
        assertFalse(AppPreferences.isDbUpdateNeeded());
        // While the database was replaced, Settings gave way to the splash screen.
        assertTrue(settings.isFinishing());
        // Settings finished itself and started SplashActivity.
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Notification 158 is gone once the job has ended.
        assertNull(support.notification(158));
    }

    @Test
    public void noUpdateStartsWhenNoUpdateServerAnswers() throws Exception {
        // An update address whose host can't be looked up: no resolver puts a label of 64
        // characters in a query, so the lookup fails at once, on any machine, and nothing is asked
        // of a name server (the app's placeholder addresses would be).
        support.app.getSharedPreferences(support.app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE)
                .edit().putString("update_url", "http://" + "x".repeat(64) + ".invalid/u2/database.txt").commit();
        AppPreferences.setDbLastKnown((long) NEW);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_update_button).performClick();
        // No job starts, so the toast from the connection check is the only sign that the click
        // was handled.
        support.runUntil("the connection check ended", () -> ShadowToast.getLatestToast() != null);
        assertEquals(support.app.getString(R.string.ask_mobile_data_with_wifi), ShadowToast.getTextOfLatestToast());
        // started(false) stays false because no service instance ever held a database job.
        assertFalse(support.started(false));
        assertEquals(View.GONE, settings.findViewById(R.id.settings_updating_card).getVisibility());
    }

    @Test
    public void eachNotificationActionCancelsItsOwnUpdate() throws Exception {
        support.updates.publishDatabase(NEW);
        // Wi-Fi updates wait while mobile is the active network.
        support.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        // The third argument picks the kind of job: true for comments, false for the database.
        // Both commands reach the same service instance.
        support.app.startService(command(support.app, "START_UPDATE", true, false));
        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("both downloads wait", () -> support.job(false) != null && support.job(true) != null
                && support.job(false).tracker.phase == 2 && support.job(true).tracker.phase == 2);
        // Both jobs share notification 158. The asserts pin action 0 to cancelling comments and
        // action 1 to cancelling the database update.
        Notification.Action[] actions = support.notification(158).actions;
        assertEquals(support.app.getString(R.string.cancel_comments_update), actions[0].title.toString());
        assertEquals(support.app.getString(R.string.cancel_update), actions[1].title.toString());

        actions[1].actionIntent.send();
        support.runUntil("the database update ended", () -> support.finished(false));
        // The comments job is still held after the database job ended, so each action cancelled
        // only its own job.
        assertNotNull(support.job(true));
        actions[0].actionIntent.send();
        support.runUntil("the comments update ended", () -> support.finished(true));

        assertNull(support.notification(158));
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());
        // The cancelled download leaves no recorded path, and the folder holds only the sample
        // database file.
        assertEquals("", AppPreferences.getDbUpdateInfo().downloadPath);
        assertEquals(Arrays.asList(support.database.getName()), Arrays.asList(support.database.getParentFile().list()));
    }

    @Test
    public void cancelOnTheScreenStopsTheUpdate() throws Exception {
        support.updates.publishDatabase(NEW);
        AppPreferences.setDbLastKnown((long) NEW);
        support.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_update_button).performClick();
        support.runUntil("the download waits", () -> support.job(false) != null && support.job(false).tracker.phase == 2);

        // The cancel button on the screen stops the job in place of a notification action.
        settings.findViewById(R.id.settings_cancell_update_button).performClick();
        support.runUntil("the update ended", () -> support.finished(false));

        assertEquals(View.GONE, settings.findViewById(R.id.settings_updating_card).getVisibility());
        // The screen goes back to offering the update.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_update_button).getVisibility());
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());
        assertEquals(Arrays.asList(support.database.getName()), Arrays.asList(support.database.getParentFile().list()));
        assertNull(support.notification(158));
    }

    @Test
    public void commentsUpdateDownloadsTheCommentsAndTheNextStartImportsThem() throws Exception {
        // Granting WAKE_LOCK for a comments update (request 21) starts that update only.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Called directly, as the system would after the permission request; code 21 selects the
        // comments update.
        settings.onRequestPermissionsResult(21, new String[]{Manifest.permission.WAKE_LOCK},
                new int[]{PackageManager.PERMISSION_GRANTED});
        support.runUntil("the comments update ended", () -> support.finished(true));
        assertFalse(support.started(false));
        DbVersionInfo info = AppPreferences.getDbUpdateInfo();
        // The downloaded comments are kept as comments_saved.db beside the active database and
        // recorded as a pending download.
        File saved = new File(support.database.getParentFile(), "comments_saved.db");
        assertEquals(saved.getPath(), info.downloadPath);
        assertTrue(saved.exists() && info.hasPendingDownload());
        long version = info.versionDateDownload;
        // Nothing is imported yet: ROMA has no comments until the next start.
        assertEquals(0, RestaurantDatabase.getCommentsForRestaurant(SampleDatabase.ROMA).getCount());

        // The next start imports it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        support.runUntil("the comments were imported", () -> AppPreferences.getDbUpdateInfo().versionDate == version);
        assertEquals(1, RestaurantDatabase.getCommentsForRestaurant(SampleDatabase.ROMA).getCount());
        // The saved file is deleted once its comments are imported.
        assertFalse(saved.exists());
    }

    @Test
    public void patchOnTheServerIsAppliedToTheActiveDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        // A patch from the sample version to NEW is offered next to the full database.
        support.updates.publishPatch(SampleDatabase.VERSION, NEW);

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the update ended", () -> support.finished(false));

        assertEquals(NEW, (int) RestaurantDatabase.currentVersionDate());
        // The patched file is renamed by replaceDatabaseFile; a full download would be alamesa-NEW.db.
        assertEquals("guide-" + NEW + ".db", new File(AppPreferences.getDbPath()).getName());
        // The old file is gone, and only the patched one remains.
        assertEquals(Arrays.asList("guide-" + NEW + ".db"), Arrays.asList(support.database.getParentFile().list()));
        assertNull(support.notification(158));
        // Neither notification 158 nor notification 157 is left after success.
        assertNull(support.notification(157));
    }

    @Test
    public void aListenerThatLeavesOnSuccessLetsTheNextOneHearIt() throws Exception {
        support.updates.publishDatabase(NEW);
        // support.service() is the same instance that runUntil later creates and starts, so
        // listeners added to this binder hear the job it runs.
        UpdateService.UpdateBinder binder = (UpdateService.UpdateBinder) support.service()
                .onBind(new Intent().putExtra("comments", false));
        List<String> heard = new ArrayList<>();
        // Listener a removes itself inside onSuccess. The expected order a, b shows that b is
        // still told even though the list changed during the notification.
        binder.addListener("a", listener(() -> {
            heard.add("a");
            binder.removeListener("a");
        }));
        binder.addListener("b", listener(() -> heard.add("b")));

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the update ended", () -> support.finished(false));
        assertEquals(Arrays.asList("a", "b"), heard);
    }

    /** A screen's listener (held weakly by the binder, so kept here) that hears of the success. */
    private UpdateListener listener(Runnable onSuccess) {
        BaseUpdater<Context> listener = new BaseUpdater<Context>(null) {
            @Override
            public void onSuccess(UpdateFile updateFile) {
                onSuccess.run();
            }

            @Override
            public void onError(int errorType, UpdateFile updateFile) {
            }

            @Override
            public boolean enterExclusiveArea(Object sender, UpdateFile updateFile) {
                return false;
            }
        };
        listeners.add(listener);
        return listener;
    }

    @Test
    public void aPatchThatFailsIsNotTriedAgain() throws Exception {
        support.updates.publishDatabase(NEW);
        // The patch's SQL names a table that does not exist, so applying it fails.
        support.updates.publishPatch(SampleDatabase.VERSION, NEW, "UPDATE no_such_table SET val = 1");

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the patch failed", () -> support.finished(false));
        // The failure shows failed_update in notification 157, and notification 156 shows
        // notification_content.
        assertEquals(support.app.getString(R.string.failed_update), text(support.notification(157)));
        assertEquals(support.app.getString(R.string.notification_content), text(support.notification(156)));
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());

        // The second run ends with an alamesa- file, a full download, so the failed patch was not
        // used again.
        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the second update ended", () -> support.finished(false));
        assertEquals(NEW, (int) RestaurantDatabase.currentVersionDate());
        assertEquals("alamesa-" + NEW + ".db", new File(AppPreferences.getDbPath()).getName());
    }

    @Test
    public void wrongMd5EndsInTheErrorNotificationAndKeepsTheOldDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        // The server serves a checksum that does not match the file it sends.
        support.updates.serveWrongMd5(true);

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the update ended", () -> support.finished(false));

        assertNotNull(support.notification(157));
        assertEquals(support.app.getString(R.string.error_downloading_update), text(support.notification(157)));
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());
        // The active path is unchanged, the folder holds only the sample file, and the old
        // database still answers queries.
        assertEquals(support.database.getPath(), AppPreferences.getDbPath());
        assertEquals(Arrays.asList(support.database.getName()), Arrays.asList(support.database.getParentFile().list()));
        assertTrue(RestaurantDatabase.getRestaurantDetails(SampleDatabase.ESQUINA).hasDetails);
    }
}

/*
 * Robolectric tests of SettingsActivity: each test loads the sample database, starts the screen
 * with start, clicks its cards, buttons and dialogs, and checks the labels, stored preferences,
 * toasts and started intents. pick opens the database file dialog and clicks the rows with a given
 * name. freshAnalytics and collectionEnabled let the usage statistics test watch Firebase
 * Analytics from a clean start. The sharing test reuses RestaurantActivityTest's openSample and
 * started helpers.
 */
package com.ixnovik.app.activities;

import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.reloadPreferences;
import static com.ixnovik.app.ViewsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnovik.app.AlaMesaApplication;
import com.ixnovik.app.R;
import com.ixnovik.app.custom.FileListAdapter;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.SampleDatabase;

/** The settings screen (J21). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * setup creates, starts and resumes the screen.
     */
    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks every row whose file name matches; if none matches, nothing is clicked and the dialog
     * stays open.
     */
    private static void pick(SettingsActivity settings, String name) {
        settings.findViewById(R.id.settings_change_db_button).performClick();
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int row = 0; row < files.getAdapter().getCount(); row++)
            if (name.equals(((FileListAdapter.FileEntry) files.getAdapter().getItem(row)).name))
                files.performItemClick(null, row, row);
        // Lets the load started by the click finish and update the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheDatabaseVersionAndLoadsANewerOrAConfirmedOlderFile() {
        openSampleDatabase();
        File storage = Environment.getExternalStorageDirectory();
        // Two copies of the sample database, one with a higher version number and one with a
        // lower, in external storage where the dialog lists files.
        File newer = SampleDatabase.build(new File(storage, "nueva.db"), 20240701);
        SampleDatabase.build(new File(storage, "vieja.db"), 20240501);
        SettingsActivity settings = start();
        String db = settings.getString(R.string.config_db);
        assertEquals(db + " v" + SampleDatabase.VERSION, text(settings, R.id.settings_database_textview));
        assertEquals(settings.getString(R.string.app_settings_update_status_new), text(settings, R.id.settings_update_message));

        // A newer file loads at once, with a toast, and the screen shows its version and path.
        pick(settings, "nueva.db");
        assertEquals(settings.getString(R.string.new_database_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(db + " v20240701", text(settings, R.id.settings_database_textview));
        assertEquals(newer.getPath(), text(settings, R.id.settings_db_path_textview));

        // an older file is loaded only once the user confirms
        pick(settings, "vieja.db");
        // Until the user confirms, the database keeps the version loaded before.
        assertEquals(20240701, (int) RestaurantDatabase.currentVersionDate());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the user's confirmation.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(db + " v20240501", text(settings, R.id.settings_database_textview));
    }

    @Test
    public void switchingTheLanguageRelabelsThisScreenAndTheNextOnes() {
        openSampleDatabase();
        SettingsActivity settings = start();
        // Switches to whichever language is not active, so the test holds from either starting
        // language.
        boolean spanish = AppPreferences.getLanguage().equals("es");
        settings.findViewById(spanish ? R.id.settings_english_button : R.id.settings_spanish_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String title = spanish ? "Settings" : "Ajustes";
        String load = spanish ? "Load database" : "Cargar base de datos";
        assertEquals(spanish ? "en" : "es", AppPreferences.getLanguage());
        assertEquals(title, settings.toolbar.title.getText().toString());
        assertEquals(load, text(settings, R.id.settings_change_db_button));
        // A screen built after the switch also shows the new language, so the choice outlives this
        // screen.
        NotificationsActivity next = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertEquals(spanish ? "Notifications" : "Notificaciones", next.toolbar.title.getText().toString());
    }

    private static int placesInHavana() {
        // Reads the count from the first row of the states cursor.
        Cursor states = RestaurantDatabase.getStatesWithCounts();
        states.moveToFirst();
        int count = states.getInt(states.getColumnIndex("count"));
        states.close();
        return count;
    }

    @Test
    public void outOfServicePlacesShowOnceTheSwitchIsOn() {
        openSampleDatabase();
        SettingsActivity settings = start();
        // The sample has one out-of-service place, so the count rises from 2 to 3 once the switch
        // is on.
        assertEquals(2, placesInHavana());

        settings.findViewById(R.id.settings_oos_card).performClick();

        assertTrue(AppPreferences.isOutOfService());
        assertEquals(3, placesInHavana());
    }

    @Test
    public void onACubanSimTheNotificationsSwitchOpensTheSetup() {
        openSampleDatabase();
        // A SIM from Cuba makes the notifications card show.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("cu");
        SettingsActivity settings = start();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_notifications_card).getVisibility());

        settings.findViewById(R.id.settings_notifications_switch).performClick();
        // The switch starts the setup for a result rather than turning notifications on itself.
        Intent setup = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(NotificationSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("Configuration", setup.getStringExtra("type"));

        // Only the setup's RESULT_OK turns notifications on and shows the update layout.
        shadowOf(settings).receiveResult(setup, Activity.RESULT_OK, null);
        assertTrue(AppPreferences.isNotifications());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_update_notif_layout).getVisibility());
    }

    /**
     * The served Firebase Analytics keeps its instance, and the measurement behind it, in statics
     * that outlive a Robolectric test's Application: drops them, so that it starts on this test's
     * app, as in a new process.
     */
    private static void freshAnalytics() throws ReflectiveOperationException {
        // Each named class is looked up by name, and any static field whose type is that class
        // itself is taken as its kept instance and set to null.
        for (String name : new String[]{FirebaseAnalytics.class.getName(),
                "com.google.android.gms.internal.measurement.zzef", "com.google.android.gms.measurement.internal.zzgd"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        }
    }

    /** What the served Firebase Analytics stored of its collection switch. */
    private static boolean collectionEnabled(Application app) {
        // With nothing stored the default is true, so an absent value counts as collecting.
        return app.getSharedPreferences("com.google.android.gms.measurement.prefs", 0).getBoolean("measurement_enabled", true);
    }

    @Test
    public void theUsageStatisticsSwitchTurnsTheCollectionOffAndOnAndTheStartKeepsIt() throws Exception {
        openSampleDatabase();
        freshAnalytics();
        AlaMesaApplication app = (AlaMesaApplication) RuntimeEnvironment.getApplication();
        SettingsActivity settings = start();

        // The first click turns tracking off; the analytics switch is stored asynchronously, so
        // the test waits for it.
        settings.findViewById(R.id.settings_tracking_card).performClick();
        assertFalse(AppPreferences.isTracking());
        waitFor(() -> !collectionEnabled(app));
        settings.findViewById(R.id.settings_tracking_card).performClick();
        waitFor(() -> collectionEnabled(app));

        // The app starts again with the switch stored off
        app.getSharedPreferences(app.getString(R.string.alamesa_preferences), 0).edit()
                .putBoolean(app.getString(R.string.alamesa_preferences_tracking), false).commit();
        // Analytics is dropped and the preferences reloaded before onCreate runs again, so the
        // start reads the stored off value as a new process would.
        freshAnalytics();
        reloadPreferences();
        app.onCreate();
        waitFor(() -> !collectionEnabled(app));
    }

    @Test
    public void sharingTheDatabaseGivesTheOtherAppALinkItMayRead() throws Exception {
        // openSample also clears FileProvider's cached roots, so the shared link resolves under
        // this test's folders.
        Application app = RestaurantActivityTest.openSample();
        File db = SampleDatabase.build(new File(Environment.getExternalStorageDirectory(), "alamesa-1.db"));
        // Makes the new file the active database, the one the share button sends.
        assertTrue(RestaurantDatabase.openAndVerify(app, db.getPath(), true));
        SettingsActivity settings = start();

        settings.findViewById(R.id.settings_share_db_button).performClick();
        Intent share = RestaurantActivityTest.started(app);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        // The read grant lets the receiving app open the link.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // what the other app learns of the file through the app's provider
        try (Cursor file = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("alamesa-1.db", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(db.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}

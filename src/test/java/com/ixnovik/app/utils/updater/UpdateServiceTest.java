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

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.SettingsActivity;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import standin.SampleDatabase;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private UpdateTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new UpdateTestSupport();
    }

    @After
    public void tearDown() {
        support.close();
    }

    @Test
    public void updateStartedFromSettingsShowsItsProgressThereAndActivatesTheNewDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        AppPreferences.setDbLastKnown((long) NEW);
        // Wi-Fi and mobile connected, mobile active: a Wi-Fi update waits for Wi-Fi.
        support.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView title = settings.findViewById(R.id.settings_updating_progress_message);

        settings.findViewById(R.id.settings_update_button).performClick();
        support.runUntil("the screen shows the pending download",
                () -> support.app.getString(R.string.splash_download_pending).equals(title.getText().toString()));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_updating_card).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_cancell_update_button).getVisibility());
        assertEquals("0%", ((TextView) settings.findViewById(R.id.settings_progress_text)).getText().toString());
        String[] phases = support.app.getResources().getStringArray(R.array.update_phases);
        assertEquals(phases[3] + " 0%", text(support.notification(158)));

        support.activeNetwork(ConnectivityManager.TYPE_WIFI);
        support.runUntil("the update ended", () -> support.finished(false));

        assertEquals(NEW, (int) RestaurantDatabase.currentVersionDate());
        assertEquals("alamesa-" + NEW + ".db", new File(AppPreferences.getDbPath()).getName());
        assertFalse(AppPreferences.isDbUpdateNeeded());
        // While the database was replaced, Settings gave way to the splash screen.
        assertTrue(settings.isFinishing());
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(support.notification(158));
    }

    @Test
    public void patchOnTheServerIsAppliedToTheActiveDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        support.updates.publishPatch(SampleDatabase.VERSION, NEW);

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the update ended", () -> support.finished(false));

        assertEquals(NEW, (int) RestaurantDatabase.currentVersionDate());
        // The patched file is renamed by replaceDatabaseFile; a full download would be alamesa-NEW.db.
        assertEquals("guide-" + NEW + ".db", new File(AppPreferences.getDbPath()).getName());
        assertEquals(Arrays.asList("guide-" + NEW + ".db"), Arrays.asList(support.database.getParentFile().list()));
        assertNull(support.notification(158));
        assertNull(support.notification(157));
    }

    @Test
    public void wrongMd5EndsInTheErrorNotificationAndKeepsTheOldDatabase() throws Exception {
        support.updates.publishDatabase(NEW);
        support.updates.serveWrongMd5(true);

        support.app.startService(command(support.app, "START_UPDATE", false, false));
        support.runUntil("the update ended", () -> support.finished(false));

        assertNotNull(support.notification(157));
        assertEquals(support.app.getString(R.string.error_downloading_update), text(support.notification(157)));
        assertEquals(SampleDatabase.VERSION, (int) RestaurantDatabase.currentVersionDate());
        assertEquals(support.database.getPath(), AppPreferences.getDbPath());
        assertEquals(Arrays.asList(support.database.getName()), Arrays.asList(support.database.getParentFile().list()));
        assertTrue(RestaurantDatabase.getRestaurantDetails(SampleDatabase.ESQUINA).hasDetails);
    }
}

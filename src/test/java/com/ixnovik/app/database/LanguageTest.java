/*
 * Tests locale handling and the decision to ask for a database update. Switching language changes
 * both app strings read through ContextLocalizer or straight from the application and the lookup
 * tables and tips read from the database. The choice is also persisted. The update check compares
 * the installed version with the last version known from the server, and with an expiry value,
 * against the platform clock.
 */
package com.ixnovik.app.database;

import static android.os.Looper.getMainLooper;
import static com.ixnovik.app.ViewsTestSupport.openSampleDatabase;
import static com.ixnovik.app.ViewsTestSupport.reloadPreferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.ixnovik.app.R;
import com.ixnovik.app.util.ContextLocalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static standin.SampleDatabase.*;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void switchingToEnglishAndBackChangesWhatScreensRead() throws Exception {
        openSampleDatabase("es");
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Cerrado", ContextLocalizer.localize(app).getString(R.string.closed));
        assertEquals("Cubana", LookupTables.cuisines.get(CUBAN));

        AppPreferences.setLanguage("en");
        // Idling the main looper lets any work posted by the language switch finish before strings
        // are read.
        shadowOf(getMainLooper()).idle();

        assertEquals("Closed", ContextLocalizer.localize(app).getString(R.string.closed));
        // The application's own resources follow the switch, not only the localized wrapper.
        assertEquals("Closed", app.getString(R.string.closed));
        assertEquals("Cuban", LookupTables.cuisines.get(CUBAN));
        // Database content changes language too: the first tip is read in English.
        assertEquals("Ask for the house special.", RestaurantDatabase.getCurrentTipItems()[0]);
        reloadPreferences(); // the stored language is read back
        assertEquals("en", AppPreferences.getLanguage());

        AppPreferences.setLanguage("es");
        shadowOf(getMainLooper()).idle();
        assertEquals("Cerrado", ContextLocalizer.localize(app).getString(R.string.closed));
        assertEquals("Cubana", LookupTables.cuisines.get(CUBAN));
    }

    @Test
    public void expiredDatabaseOrNewerServerVersionAsksForAnUpdate() throws Exception {
        openSampleDatabase("es");
        // The check reads today from the platform clock, which Robolectric keeps apart.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Robolectric's SystemClock is set to real time so the expiry check sees today. A freshly
        // opened sample database then needs no update.
        assertFalse(AppPreferences.isDbUpdateNeeded());

        // A server version newer than the installed one (VERSION + 100) is enough to ask for an
        // update on its own.
        AppPreferences.setDbLastKnown((long) VERSION + 100);
        assertTrue(AppPreferences.isDbUpdateNeeded());
        AppPreferences.setDbLastKnown((long) VERSION);
        // With the server version back to the installed one, an expiry earlier than today still
        // makes the check answer true.
        AppPreferences.setDbExpire(20200101);
        assertTrue(AppPreferences.isDbUpdateNeeded());
    }
}

package com.ixnovik.app.database;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import standin.SampleDatabase;

/**
 * Test setup: AppPreferences keeps its settings in statics that outlive one Robolectric test, so
 * each test reloads them from its own Application before opening a database of its own.
 */
final class FreshDatabase {

    static Application preferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field initialized = AppPreferences.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        AppPreferences.initialize(app);
        return app;
    }

    /** Reloads the settings, then builds the sample database and makes it the active one. */
    static File sample(String language) throws Exception {
        Application app = preferences();
        AppPreferences.setLanguage(language);
        File file = SampleDatabase.build(new File(app.getFilesDir(), "alamesa-" + SampleDatabase.VERSION + ".db"));
        assertTrue(RestaurantDatabase.openAndVerify(app, file.getPath(), true));
        return file;
    }

    private FreshDatabase() {
    }
}

package com.ixnovik.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.database.UserCommentsDB;
import com.ixnovik.app.utils.updater.UpdateActivityTracker;
import com.ixnovik.app.utils.updater.UpdateService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.SampleDatabase;

/** Shared steps of the tests: a fresh process, the sample database, waiting for loaders, a swipe. */
public final class ViewsTestSupport {

    /**
     * AppPreferences keeps its settings in statics that outlive one Robolectric test: reads them
     * again from this test's Application, as a new process does.
     */
    public static void reloadPreferences() {
        try {
            Field initialized = AppPreferences.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppPreferences.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Statics as a fresh process has them (they outlive a Robolectric test): no broadcast receivers
     * of an earlier test's screens, no comments database of an earlier test's app, the settings
     * read again, and UpdateService's flags and the cached connection check cleared.
     */
    public static void freshProcess() {
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        UserCommentsDB.getInstance(RuntimeEnvironment.getApplication()).close();
        reloadPreferences();
        // The update addresses, unless a test's stand-in server set them, point at this machine
        // where nothing listens: a database load starts an update check, and no test reaches out.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences(app.getString(R.string.alamesa_preferences), 0);
        if (!settings.contains("update_url"))
            settings.edit().putString("update_url", nowhere()).putString("comments_update_url", nowhere()).commit();
        UpdateService.isRunning = false;
        UpdateService.activeCount = 0;
        UpdateService.criticalUpdate = false;
        UpdateActivityTracker.networkMonitor.onConnectivityChanged();
    }

    /** An address on this machine where nothing listens. */
    public static String nowhere() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/update.txt";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts from a fresh process (see freshProcess), builds the sample database, applies the given
     * changes to it and makes it the app's database, in the stored language. Also tells Robolectric
     * that UpdateService isn't running, so the screens' binds (flags 0) get no answer, as on Android.
     */
    @SafeVarargs
    public static File openSampleDatabase(Consumer<SQLiteDatabase>... changes) {
        return openSampleDatabase(null, changes);
    }

    /** As openSampleDatabase(changes), with the given language stored before the database opens. */
    @SafeVarargs
    public static File openSampleDatabase(String language, Consumer<SQLiteDatabase>... changes) {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        if (language != null) AppPreferences.setLanguage(language);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, UpdateService.class));
        File file = SampleDatabase.build(new File(app.getFilesDir(), "alamesa-views.db"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (Consumer<SQLiteDatabase> change : changes) change.accept(db);
        db.close();
        assertTrue(RestaurantDatabase.openAndVerify(app, file.getPath(), true));
        return file;
    }

    /**
     * Runs the main looper until the condition holds: loaders, Picasso and the accounts' calls work
     * on other threads and post to it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Draws the screen frame by frame for half a second, as the display does: drawers and other
     * animations that move on each drawn frame settle.
     */
    public static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(bitmap));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text is the given one, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags a finger across the view from right to left, as a user swipes a row. */
    public static void swipeLeft(View view) {
        float y = view.getHeight() / 2f, x = view.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewsTestSupport() {
    }
}

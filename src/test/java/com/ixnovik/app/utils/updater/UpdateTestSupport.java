package com.ixnovik.app.utils.updater;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ixnovik.app.R;
import com.ixnovik.app.ViewsTestSupport;
import com.ixnovik.app.database.RestaurantDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.SampleDatabase;
import standin.StandInServer;
import standin.UpdateFiles;

/**
 * Test setup of the update jobs: the stand-in update server with the settings pointing at it, the
 * sample database (SampleDatabase.VERSION) as the active one, Wi-Fi as the active network, and the
 * part of Android that starts, binds and stops UpdateService.
 */
public final class UpdateTestSupport {
    public static final int NEW = 20240701;

    public final Application app = RuntimeEnvironment.getApplication();
    public final StandInServer server;
    public final UpdateFiles updates;
    public final File database;
    private ServiceController<UpdateService> controller;
    private boolean created;
    /** The last job of each kind that a service started: [database, comments]. */
    private final UpdateJob[] jobs = new UpdateJob[2];

    public UpdateTestSupport() throws Exception {
        // Statics outlive a Robolectric test: the settings cache, the service's flags and the
        // cached connection check.
        ViewsTestSupport.freshProcess();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        // The device's download provider, which UpdateChecker.isDownloadManagerEnabled asks about.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);

        server = StandInServer.start();
        updates = UpdateFiles.install(server, new File(app.getCacheDir(), "server"));
        app.getSharedPreferences(app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE).edit()
                .putString("update_url", updates.databaseInfoUrl())
                .putString("comments_update_url", updates.commentsInfoUrl())
                .commit();
        File dir = new File(app.getFilesDir(), "guide");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        database = SampleDatabase.build(new File(dir, "alamesa-" + SampleDatabase.VERSION + ".db"));
        assertTrue(RestaurantDatabase.openAndVerify(app, database.getPath(), true));
        newService();
    }

    /**
     * The next service instance: screens bind to it (flags 0) as to the service once it runs.
     */
    private void newService() {
        controller = Robolectric.buildService(UpdateService.class);
        created = false;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                controller.get().onBind(new Intent().putExtra("comments", false)));
    }

    public UpdateService service() {
        return controller.get();
    }

    /** Both networks connected; the active one is Wi-Fi (unmetered) or mobile (metered). */
    public void activeNetwork(int type) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : mobile);
    }

    /** The intent a screen or a notification action sends to the service. */
    public static Intent command(Context context, String action, boolean comments, boolean useMobile) {
        return new Intent(context, UpdateService.class).setAction(action)
                .putExtra("comments", comments).putExtra("use_mobile", useMobile);
    }

    /**
     * Runs the main looper and plays Android's part for UpdateService until the condition holds:
     * started intents reach the service (created on the first one), and a service that stopped
     * itself is destroyed.
     */
    public void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists the screens' bindService calls here too; they carry no action.
                if (!UpdateService.class.getName().equals(started.getComponent().getClassName())
                        || started.getAction() == null)
                    continue;
                if (!created) {
                    controller.create();
                    created = true;
                }
                controller.withIntent(started).startCommand(0, 1);
                for (int kind = 0; kind < 2; kind++) {
                    UpdateJob job = binder(kind == 1).job;
                    if (job != null)
                        jobs[kind] = job;
                }
            }
            if (created && shadowOf(controller.get()).isStoppedBySelf()
                    && binder(false).job == null && binder(true).job == null) {
                controller.destroy();
                newService();
            }
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out waiting until " + what);
    }

    /** A service started a job of this kind. */
    public boolean started(boolean comments) {
        return jobs[comments ? 1 : 0] != null;
    }

    /** The last job of this kind ran to its end. */
    public boolean finished(boolean comments) {
        UpdateJob job = jobs[comments ? 1 : 0];
        return job != null && job.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** The job of this kind that the current service holds, null when it has none. */
    public UpdateJob job(boolean comments) {
        return binder(comments).job;
    }

    private UpdateService.UpdateBinder binder(boolean comments) {
        try {
            Field field = UpdateService.class.getDeclaredField(comments ? "commentsBinder" : "dbBinder");
            field.setAccessible(true);
            return (UpdateService.UpdateBinder) field.get(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public void close() {
        server.stop();
    }
}

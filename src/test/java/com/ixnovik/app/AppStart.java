package com.ixnovik.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixnovik.app.activities.HomeActivity;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.utils.updater.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.CommentsApi;
import standin.ParseApi;
import standin.StandInServer;
import standin.UpdateFiles;

/**
 * The README's start, not a test of the suite (its name keeps it out of `mvn -B test`):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Runs the app in Robolectric as a new user meets it: the stand-in server on this machine with the
 * settings pointing at it, SplashActivity with no restaurant database, the user's tap on its
 * download button, then Home. It prints what each screen shows. It plays only the host's part:
 * the user's grant of storage, a Wi-Fi network, the device's download provider, starting the
 * activities and the service that the app asks for. The screens' tests use the same parts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public final Application app = RuntimeEnvironment.getApplication();
    public StandInServer server;
    public UpdateFiles updates;
    public ParseApi parse;
    public CommentsApi comments;
    private ServiceController<UpdateService> service;
    private boolean created;

    @Test
    public void start() throws Exception {
        serve();
        System.out.println("Stand-in server: " + server.url());
        host();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View download = splash.findViewById(R.id.splash_download_button);
        run("the splash screen is ready", () -> download.getVisibility() == View.VISIBLE);
        print("Splash", splash);

        download.performClick();
        Intent next = run("the app leaves the splash screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView places = home.findViewById(R.id.places_listView);
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(1, false);
        run("Home lists its places", () -> places.getAdapter() != null && places.getChildCount() > 0);
        print("Home", home);
        server.stop();
    }

    /** The stand-in server with every part installed, and the app's settings pointing at it. */
    public void serve() throws IOException {
        server = StandInServer.start();
        updates = UpdateFiles.install(server, new File(app.getCacheDir(), "server"));
        parse = ParseApi.install(server, "my_app_id");
        comments = CommentsApi.install(server, parse);
        app.getSharedPreferences(app.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE).edit()
                .putString("update_url", updates.databaseInfoUrl())
                .putString("comments_update_url", updates.commentsInfoUrl())
                .putString("parse_server", server.url() + "/parse")
                .putString("parse_rest_server", server.url() + "/parse")
                .putString("comments_server", server.url())
                .commit();
        com.parse.ParseReset.destroy();
        ((AlaMesaApplication) app).initParse();
    }

    /** The device: storage granted, Wi-Fi up, the download provider, and UpdateService to bind. */
    public void host() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        service = Robolectric.buildService(UpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.get().onBind(new Intent()));
    }

    /**
     * Runs the main looper until the condition holds, starting UpdateService for the app as the
     * system does. Returns the next activity that the app started (or null).
     */
    public Intent run(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // bindService intents are listed too; they carry no action
                if (!UpdateService.class.getName().equals(started.getComponent().getClassName())
                        || started.getAction() == null) continue;
                if (!created) service.create();
                created = true;
                service.withIntent(started).startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** UpdateService ran and has stopped itself: the update that it ran is over. */
    public boolean updateEnded() {
        return created && shadowOf(service.get()).isStoppedBySelf();
    }

    /** Prints the texts that the screen shows, top to bottom. */
    public static void print(String screen, Activity activity) {
        System.out.println("---- " + screen + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "  " : indent);
    }
}

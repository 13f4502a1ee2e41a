/*
 * Configures the app process at startup. attachBaseContext loads preferences, swaps in a context
 * localized to the stored language and initializes crash reporting before onCreate runs. onCreate
 * sets a default font, loads global preferences and sets analytics collection from them. It then
 * installs a shared Picasso instance, registers a receiver for connectivity and update-check
 * broadcasts, and starts Parse and its Facebook helper. onConfigurationChanged puts the stored
 * language back when the system configuration switches to a different one.
 */
package com.ixnovik.app;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnovik.app.custom.DatabaseImageHandler;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.update.NetworkUpdateReceiver;
import com.ixnovik.app.util.ContextLocalizer;
import com.ixnovik.app.util.AppUtils;
import com.parse.Parse;
import com.parse.facebook.ParseFacebookUtils;
import com.squareup.picasso.Picasso;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraMailSender;
import org.acra.data.StringFormat;

/**
 * Crash reports contain version code, Android version, phone model, stack trace and custom data as
 * key-value text; the user is asked via a dialog, and the report is sent by mail in the message
 * body rather than as a file.
 */
@AcraCore(
        buildConfigClass = AppBuildConfig.class,
        reportFormat = StringFormat.KEY_VALUE_LIST,
        reportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
                ReportField.CUSTOM_DATA

        }
)
@AcraDialog(
        resIcon = R.drawable.icono,
        resText = R.string.crash_dialog_text
)
@AcraMailSender(
        mailTo = "reports@mail.example",
        reportAsFile = false

)
public class AlaMesaApplication extends Application {


    /**
     * The Parse server address is read from the "parse_server" preference, defaulting to the
     * address given here.
     */
    public void initParse() {
        Parse.Configuration.Builder parseConfigBuilder = new Parse.Configuration.Builder(this);
        parseConfigBuilder.applicationId("my_app_id");
        parseConfigBuilder.clientKey("my_mobile_app_key");
        // The server comes from AppPreferences, so changing that preference redirects Parse on the
        // next initialization.
        parseConfigBuilder.server(AppPreferences.getServerSetting(this, "parse_server", "https://parse.server.example/parse"));
        Parse.initialize(parseConfigBuilder.build());
    }

    private void initParseFacebook() {
        ParseFacebookUtils.initialize(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context newBase;
        // Preferences are loaded twice: once from the raw context before localizing and again from
        // the localized context after it is attached.
        AppPreferences.loadPreferences(base);

        //context with prefered locale
        newBase = ContextLocalizer.localize(base);
        super.attachBaseContext(newBase);

        //read newBase configuration values
        AppPreferences.loadPreferences(newBase);

        // Initialize ACRA
        ACRA.init(this);
    }

    /*
        Detects changes in Configuration objects and reapplies the stored language
        when the new configuration uses a different one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // From API 24 the locale is read through getLocaleApi24, and below that through
        // getLocaleLegacy.
        boolean supportsSymbolicLanguage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        String newLang = supportsSymbolicLanguage ?
                AppPreferences.getLocaleApi24(newConfig).getLanguage()
                : AppPreferences.getLocaleLegacy(newConfig).getLanguage();
        String oldLang = AppPreferences.getLanguage();

        super.onConfigurationChanged(newConfig);

        // If the system changed the language, the stored language is applied again, so the app
        // keeps its chosen language.
        if (!newLang.equals(oldLang))
            AppPreferences.applyLocale(oldLang);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A VmPolicy built with no detections replaces any current policy, so no VM violations are
        // detected.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Calligraphy
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // global language initialization
        AppPreferences.initialize(getApplicationContext());
        // AppPreferences.initialize runs first, so isTracking reads the loaded setting.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(AppPreferences.isTracking());

        // Picasso singleton with the custom image handler; load failures are printed
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new DatabaseImageHandler());
        // Each failed image load prints its exception's stack trace.
        builder.listener((picasso, uri, exception) -> exception.printStackTrace());
        Picasso built = builder.build();
        // An IllegalStateException from setSingletonInstance is swallowed, so the receiver and
        // Parse are still set up.
        try {
            // Picasso throws IllegalStateException if a singleton was already set, for example
            // when something called Picasso.get before this.
            Picasso.setSingletonInstance(built);
        } catch (IllegalStateException ignored) {
        }

        //BroadCastReceiver. Listens to connectivity changes and update check broadcasts
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver also reacts to the app-defined action check_update_broadcast, in addition
        // to connectivity changes.
        filter.addAction("check_update_broadcast");
        registerReceiver(new NetworkUpdateReceiver(), filter);

        initParse();

        // Facebook initialization runs only when AppUtils.runIfSdkAbove allows it for this SDK
        // level; Parse itself is always initialized just before.
        AppUtils.runIfSdkAbove(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1, () -> initParseFacebook());
    }

}

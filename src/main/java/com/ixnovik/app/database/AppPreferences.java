/*
 * Caches app settings in static fields that are loaded once from a PreferencesStore. Each setter
 * updates its field and persists the value, and the notifications, out-of-service, state and
 * language setters also send a local broadcast that listeners can react to. Setters need
 * loadPreferences to have set the context and store, and the broadcasting ones also need
 * initialize for the broadcast manager. Getters return only the cached values and never re-read
 * the store. The class also applies the chosen UI language to the app resources and derives from
 * today's date whether a database update is pending or needed.
 */
package com.ixnovik.app.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnovik.app.R;
import com.ixnovik.app.util.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;

public class AppPreferences {
    public static boolean mapLibraryInitialized;
    /**
     * dbUpdateInfo is public and is read directly by isDbUpdatePending; assigning it without
     * setDbUpdateInfo does not persist it.
     */
    public static DbVersionInfo dbUpdateInfo;
    private static Context appContext;
    private static PreferencesStore prefsStore;
    private static LocalBroadcastManager localBroadcast;
    /**
     * Cached copies of stored values; each is filled by loadPreferences and changed only through
     * its setter.
     */
    private static boolean firstTime;
    private static boolean notifications;
    private static boolean tracking;
    private static boolean initialized;
    private static String storageDir;
    private static String dbPath;
    private static String dbFailedIncrementalUpdate;
    private static String language;
    private static String accountName;
    private static long updateDownloadTime;
    private static long updateCommentsDownloadTime;
    private static int state;
    private static Integer dbVersion;
    private static Integer dbVersionDate;
    private static Integer dbExpire;
    private static Long dbLastKnown;
    private static int sdkMapVersion;
    /**
     * Never exposed directly; getNotificationStates hands out copies of this list.
     */
    private static ArrayList<Integer> notificationStates;
    private static boolean outOfService;
    private static boolean debugMode;
    private static boolean hasSchedule;

    public static void initialize(Context context) {
        // Loading goes through the application context, so the cached appContext does not hold an
        // activity; the broadcast manager is then created from that cached context.
        loadPreferences(context.getApplicationContext());
        localBroadcast = LocalBroadcastManager.getInstance(appContext);
        // Once this flag is set, later initialize or loadPreferences calls skip reloading and keep
        // the first values.
        initialized = true;
    }

    public static void loadPreferences(Context context) {
        if (!initialized) {
            // appContext is set first because the stringGetter lambda and applyLocale below read
            // it.
            appContext = context;
            prefsStore = new PreferencesStore(context, context.getString(R.string.alamesa_preferences));
            // stringGetter turns a resource id into its key and reads that string from the store.
            AppUtils.Mapper<Integer, String> stringGetter = id -> prefsStore.getString(appContext.getString(id));

            debugMode = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_debugmode), false);
            // With no stored language, the device locale's language code, lowercased, is used; it
            // is not written back until setLanguage is called.
            language = prefsStore.getStringOrDefault(context.getString(R.string.alamesa_preferences_lang),
                    Locale.getDefault().getLanguage().toLowerCase());

            // Applied while loading, so the resources resolve in the stored language from the
            // start.
            applyLocale(language);

            outOfService = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_oos), false);
            // When never stored, firstTime and tracking default to true, and notifications and
            // out-of-service default to false.
            firstTime = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_firsttime), true);
            notifications = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_notifications),
                    false);
            tracking = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_tracking), true);

            notificationStates = prefsStore.getIntList(context.getString(R.string.alamesa_preferences_notification_states));
            // An unset state reads as 1, and unset download times read as -1.
            state = prefsStore.getInt(context.getString(R.string.alamesa_preferences_state), 1);

            updateDownloadTime = prefsStore.getLong(context.getString(R.string.alamesa_preferences_update_download), -1);
            updateCommentsDownloadTime = prefsStore.getLong(context.getString(R.string.alamesa_preferences_update_comments_download), -1);

            // storageDir is always rebuilt from the external storage root and is never read from
            // the store.
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tablefinder/";
            dbPath = stringGetter.apply(R.string.alamesa_preferences_db_path);
            // An unset database version reads as -1; version date, expiry and last known read as
            // 0, which makes isDbUpdateNeeded true for any parsed date.
            dbVersion = prefsStore.getInt(context.getString(R.string.alamesa_preferences_db_version), -1);
            dbVersionDate = prefsStore.getInt(context.getString(R.string.alamesa_preferences_db_version_date), 0);
            dbExpire = prefsStore.getInt(context.getString(R.string.alamesa_preferences_db_expire), 0);
            dbLastKnown = prefsStore.getLong(context.getString(R.string.alamesa_preferences_db_last_known), 0L);
            dbFailedIncrementalUpdate = stringGetter.apply(R.string.db_failed_inc_upd);

            hasSchedule = prefsStore.getBoolean(context.getString(R.string.alamesa_preferences_db_has_schedule), false);

            dbUpdateInfo = DbVersionInfo.load(prefsStore, context);
            accountName = stringGetter.apply(R.string.alamesa_preferences_account_name);
            String accountAvatar = stringGetter.apply(R.string.alamesa_preferences_account_avatar);
            sdkMapVersion = prefsStore.getInt(context.getString(R.string.alamesa_preferences_sdk_map_version), 0);
        }
    }

    public static boolean isNotifications() {
        return notifications;
    }

    /**
     * The value is stored before "notif_changed" is broadcast, so listeners that read it see the
     * new setting.
     */
    public static void setNotifications(boolean notifications) {
        AppPreferences.notifications = notifications;
        prefsStore.putBoolean(appContext.getString(R.string.alamesa_preferences_notifications), notifications);
        localBroadcast.sendBroadcast(new Intent("notif_changed"));
    }

    public static String getStorageDir() {
        return storageDir;
    }

    public static String getDbPath() {
        return dbPath;
    }

    public static void setDbPath(String dbPath) {
        AppPreferences.dbPath = dbPath;
        prefsStore.putString(appContext.getString(R.string.alamesa_preferences_db_path), dbPath);
    }

    public static void setDbVersionDate(Integer dbVersionDate) {
        AppPreferences.dbVersionDate = dbVersionDate;
        prefsStore.putInt(appContext.getString(R.string.alamesa_preferences_db_version_date), dbVersionDate);
    }

    public static String getDbFailedIncrementalUpdate() {
        return dbFailedIncrementalUpdate;
    }

    public static void setDbFailedIncrementalUpdate(String dbFailedIncrementalUpdate) {
        AppPreferences.dbFailedIncrementalUpdate = dbFailedIncrementalUpdate;
        prefsStore.putString(appContext.getString(R.string.db_failed_inc_upd), dbFailedIncrementalUpdate);
    }

    public static long getUpdateCommentsDownloadTime() {
        return updateCommentsDownloadTime;
    }

    public static void setUpdateCommentsDownloadTime(long updateCommentsDownloadTime) {
        AppPreferences.updateCommentsDownloadTime = updateCommentsDownloadTime;
        prefsStore.putLong(appContext.getString(R.string.alamesa_preferences_update_comments_download), updateCommentsDownloadTime);
    }

    public static long getUpdateDownloadTime() {
        return updateDownloadTime;
    }

    public static void setUpdateDownloadTime(long updateDownloadTime) {
        AppPreferences.updateDownloadTime = updateDownloadTime;
        prefsStore.putLong(appContext.getString(R.string.alamesa_preferences_update_download), updateDownloadTime);
    }

    public static Integer getDbExpire() {
        return dbExpire;
    }

    public static void setDbExpire(Integer dbExpire) {
        AppPreferences.dbExpire = dbExpire;
        prefsStore.putInt(appContext.getString(R.string.alamesa_preferences_db_expire), dbExpire);
    }

    public static Long getDbLastKnown() {
        return dbLastKnown;
    }

    public static void setDbLastKnown(Long dbLastKnown) {
        AppPreferences.dbLastKnown = dbLastKnown;
        prefsStore.putLong(appContext.getString(R.string.alamesa_preferences_db_last_known), dbLastKnown);
    }

    /**
     * A server address setting (parse_server, parse_rest_server, comments_server, update_url,
     * comments_update_url), read as stored, or the given default when none is.
     */
    public static String getServerSetting(Context context, String key, String defaultValue) {
        // Reads the platform SharedPreferences file named by R.string.alamesa_preferences, the
        // same name given to PreferencesStore, straight from the passed context. So it works
        // before initialize and bypasses the cached fields.
        return context.getSharedPreferences(context.getString(R.string.alamesa_preferences), Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static String getAccountName() {
        return accountName;
    }

    public static void setAccountName(String accountName) {
        AppPreferences.accountName = accountName;
        prefsStore.putString(appContext.getString(R.string.alamesa_preferences_account_name), accountName);
    }

    /**
     * The avatar is only written; no field caches it.
     */
    public static void setAccountAvatar(String avatar) {
        prefsStore.putString(appContext.getString(R.string.alamesa_preferences_account_avatar), avatar);
    }

    public static int getSdkMapVersion() {
        return sdkMapVersion;
    }

    public static void setSdkMapVersion(int sdkMapVersion) {
        AppPreferences.sdkMapVersion = sdkMapVersion;
        prefsStore.putInt(appContext.getString(R.string.alamesa_preferences_sdk_map_version), sdkMapVersion);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isOutOfService() {
        return outOfService;
    }

    public static void setOutOfService(boolean outOfService) {
        AppPreferences.outOfService = outOfService;
        prefsStore.putBoolean(appContext.getString(R.string.alamesa_preferences_oos), outOfService);
        localBroadcast.sendBroadcast(new Intent("oof_changed"));
    }

    public static void setState(int state) {
        AppPreferences.state = state;
        prefsStore.putInt(appContext.getString(R.string.alamesa_preferences_state), state);
        localBroadcast.sendBroadcast(new Intent("state_changed"));
    }

    public static boolean isTracking() {
        return tracking;
    }

    public static void setTracking(boolean tracking) {
        AppPreferences.tracking = tracking;
        prefsStore.putBoolean(appContext.getString(R.string.alamesa_preferences_tracking), tracking);
        // Besides persisting the value, this turns Firebase Analytics collection on or off to
        // match it.
        FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(tracking);
    }

    public static DbVersionInfo getDbUpdateInfo() {
        return dbUpdateInfo;
    }

    public static void setDbUpdateInfo(DbVersionInfo dbUpdateInfo) {
        // DbVersionInfo.save writes with the same store and context that DbVersionInfo.load reads
        // from.
        AppPreferences.dbUpdateInfo = dbUpdateInfo;
        // save db version info
        DbVersionInfo.save(dbUpdateInfo, prefsStore, appContext);
    }

    public static boolean hasSchedule() {
        return hasSchedule;
    }

    public static void setHasSchedule(boolean hasSchedule) {
        AppPreferences.hasSchedule = hasSchedule;
        prefsStore.putBoolean(appContext.getString(R.string.alamesa_preferences_db_has_schedule), hasSchedule);
    }

    public static Integer getDbVersionDate() {
        return dbVersionDate;
    }

    public static void setDbVersion(Integer dbVersion) {
        AppPreferences.dbVersion = dbVersion;
        prefsStore.putInt(appContext.getString(R.string.alamesa_preferences_db_version), dbVersion);
    }

    public static ArrayList<Integer> getNotificationStates() {
        // A copy is returned so callers cannot change the cached list; the unchecked cast holds
        // because the field is an ArrayList.
        return (ArrayList<Integer>) notificationStates.clone();
    }

    public static void setNotificationStates(ArrayList<Integer> notificationStates) {
        // The list passed in is itself kept as the cache.
        AppPreferences.notificationStates = notificationStates;
        prefsStore.putIntList(appContext.getString(R.string.alamesa_preferences_notification_states), notificationStates);
    }

    public static boolean isFirstTime() {
        return firstTime;
    }

    public static void setFirstTime(boolean firstTime) {
        AppPreferences.firstTime = firstTime;
        prefsStore.putBoolean(appContext.getString(R.string.alamesa_preferences_firsttime), firstTime);
    }

    public static void resetDbUpdateTime() {
        // -1 is the same value loadPreferences gives a download time that was never stored.
        setUpdateDownloadTime(-1);
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        // check if changed.
        if (!language.equals(AppPreferences.language)) {
            AppPreferences.language = language;
            prefsStore.putString(appContext.getString(R.string.alamesa_preferences_lang), language);
            applyLocale(language);
            localBroadcast.sendBroadcast(new Intent("lang_changed"));
        }
    }

    public static void applyLocale(String language) {
        // Changes the configuration of the resources held by appContext, so strings read through
        // it follow the new language.
        Resources resources = appContext.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        Locale newLocale = new Locale(language);
        // From API 24 the locale goes through setLocale, which also sets the locale list; below
        // that the deprecated locale field is assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setLocaleApi24(conf, newLocale);
        } else {
            setLocaleLegacy(conf, newLocale);
        }
        resources.updateConfiguration(conf, dm);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration conf, Locale newLocale) {
        conf.setLocale(newLocale);
    }

    public static void setLocaleLegacy(Configuration conf, Locale newLocale) {
        conf.locale = newLocale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getLocaleApi24(Configuration conf) {
        // Returns the first, highest-priority locale in the configuration's list.
        return conf.getLocales().get(0);
    }

    public static Locale getLocaleLegacy(Configuration conf) {
        return conf.locale;
    }

    public static int getState() {
        return state;
    }

    public static boolean isCubanSim() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Compares the SIM's ISO country code, which TelephonyManager reports in lowercase, with
        // "cu".
        String countryCode = tm.getSimCountryIso();
        return countryCode.equals("cu");
    }

    public static boolean isDbUpdatePending() {
        // An update is pending only when today's date number is past both the pending version's
        // date and the last check, and no download is already pending; the same day does not count
        // as past.
        long pendingUpdateDateInt = AppPreferences.dbUpdateInfo.versionDate;
        long todayInt = AppUtils.formatDateAsInt(null);

        return todayInt > pendingUpdateDateInt
                && todayInt > AppPreferences.dbUpdateInfo.lastChecked
                && !AppPreferences.dbUpdateInfo.hasPendingDownload();
    }

    public static boolean isDbUpdateNeeded() {
        // Both values are unboxed here, so they must be non-null, as loadPreferences leaves them.
        int mandatoryDbUpdateItoday = getDbExpire();
        long lastKnownLong = getDbLastKnown();

        // today's date as yyyyMMdd
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        // Time counts months from 0, hence month + 1; %02d pads month and day to two digits, so
        // the digits form a yyyyMMdd number that grows with the date.
        String todayStr = String.format(Locale.US, "%d%02d%02d", today.year, today.month + 1, today.monthDay);

        int todayInt = 0;
        try {
            todayInt = Integer.parseInt(todayStr);
        }
        catch (NumberFormatException e) {
            // A parse failure marks the string as "-1", which the return treats as no update
            // needed.
            todayStr = "-1";
        }
        // Otherwise an update is needed when today is past the mandatory expiry date number, or
        // when the installed version date is older than the last known one. With the default
        // expiry of 0, any parsed date makes this true.
        return (!todayStr.equals("-1")) &&
                (todayInt > mandatoryDbUpdateItoday || getDbVersionDate().intValue() < lastKnownLong);
    }

}

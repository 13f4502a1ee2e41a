/*
 * Starts a background update check when a connectivity broadcast arrives and the active network is
 * WiFi or mobile, unless the preferences already mark a database update as needed. The check runs
 * in an AsyncTask that looks up update info from the URLs in the configured array. When a newer
 * version exists, the task stores that version as the last known one. The task's boolean result is
 * not read anywhere in this class.
 */
package com.ixnovik.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.utils.updater.UpdateChecker;
import com.ixnovik.app.utils.updater.UpdateFile;

/**
 * Class that handles background check for new updates when the device connects to a WiFi or
 * mobile network.
 */
public class NetworkUpdateReceiver extends BroadcastReceiver {

    public static void startUpdateCheck(Context context) {
        new UpdateCheckTask(UpdateChecker.getUpdateUrls(context, R.array.alamesa_update_url))
                .execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences are initialized first because isDbUpdateNeeded is read from them below.
        AppPreferences.initialize(context);
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null info means there is no active network. Other network types are skipped, and no
        // check starts while an update is already marked as needed.
        if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_MOBILE)
                && !AppPreferences.isDbUpdateNeeded()) {
            startUpdateCheck(context);
        }
    }

    static class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final String[] urls;

        UpdateCheckTask(String... urls) {
            this.urls = urls;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            UpdateFile update = UpdateChecker.findUpdateInfo(urls);
            if (update != null && update.isUpdateAvailable()) {
                // Only the version number is recorded; this task downloads nothing.
                AppPreferences.setDbLastKnown(update.version);
                return true;
            }
            return false;
        }
    }
}

/*
 * Reacts to connectivity broadcasts for a TrackerActivity that it holds only through a weak
 * reference, so the receiver does not keep a finished activity alive. Each broadcast, or a direct
 * call to checkConnectivity, reads the active network. With no network or on Wi-Fi it notifies
 * UpdateActivityTracker's network monitor. On Wi-Fi or mobile it installs a loader on a cache
 * shared by all receivers, calls get(), then clears the loader. The loader starts a comment
 * database update only while AppPreferences reports one as pending.
 */
package com.ixnovik.app.activities.abstracts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.ExpiringCache;
import com.ixnovik.app.utils.updater.UpdateActivityTracker;

import java.lang.ref.WeakReference;

class NetworkChangeReceiver extends BroadcastReceiver {

    WeakReference<TrackerActivity> activityRef;

    private static ExpiringCache<Void> updateTask = new ExpiringCache<>(null);

    NetworkChangeReceiver(TrackerActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null once the activity has been garbage-collected; the broadcast is then ignored.
        TrackerActivity activity = activityRef.get();
        if (activity != null) {
            checkConnectivity(activity);
        }
    }

    static void checkConnectivity(TrackerActivity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing can be checked, so neither the monitor nor the
        // update runs.
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            UpdateActivityTracker.networkMonitor.onConnectivityChanged();
            return;
        }
        // Network types other than Wi-Fi and mobile leave the switch with no action.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                UpdateActivityTracker.networkMonitor.onConnectivityChanged();
                // falls through: Wi-Fi also runs the pending update check
            case ConnectivityManager.TYPE_MOBILE:
                updateTask.setLoader(() -> {
                    if (AppPreferences.isDbUpdatePending()) {
                        UpdateActivityTracker.startUpdate(activity, true, false, false, R.array.alamesa_comments_update_url, null, null, null);
                    }
                    return null;
                });
                updateTask.get();
                updateTask.setLoader(null);
        }
    }
}

/*
 * Ties each screen to the update tracker and to connectivity changes. onResume registers the
 * connectivity receiver on the application context, attaches the activity to updateManager and
 * posts a progress notification when a database update is pending. onPause releases both, so
 * registration follows the visible period of the screen. Permission results 21 and 22 start an
 * update with their own URL array, and the UpdateSession methods default to returning no views.
 */
package com.ixnovik.app.activities.abstracts;

import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.utils.updater.UpdateActivityTracker;
import com.ixnovik.app.utils.updater.UpdateNotifications;
import com.ixnovik.app.utils.updater.UpdateSession;
import com.ixnovik.app.utils.updater.UpdateViews;

public abstract class TrackerActivity extends AppCompatActivity implements UpdateSession {
    protected UpdateActivityTracker<TrackerActivity> updateManager =
            new UpdateActivityTracker<>(this);
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver(this);

    /**
     * onPause has already unregistered the receiver, and unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so failures here are
     * swallowed.
     */
    @Override protected void onDestroy() {
        try {
            updateManager.release();
            getApplication().unregisterReceiver(connectivityReceiver);
        } catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override protected void onPause() {
        // Undoes what onResume set up, keeping receiver registration paired with each resume.
        updateManager.release();
        getApplication().unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    // start the pending update once the permission is granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 21:
                // Only the first grant result is checked. Request 21 starts with the comments URL
                // array and no tracker, while request 22 passes the update URL array together with
                // updateManager.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    UpdateActivityTracker.startUpdate(this, true, false, false,
                            R.array.alamesa_comments_update_url, null, null, null);
                break;
            case 22:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    UpdateActivityTracker.startUpdate(this, false, true, false,
                            R.array.alamesa_update_url, updateManager, null, null);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        getApplication().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateManager.attachActivity(this, false);
        if(AppPreferences.isDbUpdateNeeded())
            UpdateNotifications.postProgressNotificationAsync(TrackerActivity.this);
    }

    /**
     * The default session has no views to show, so bindViews and unbindViews do nothing.
     */
    @Override
    public UpdateViews getViews(){
        return null;
    }

    @Override
    public void bindViews() {

    }

    @Override public void unbindViews() {

    }
}

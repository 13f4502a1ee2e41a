/*
 * Makes sure the restaurant database is open before any screen is created: preferences are
 * initialised, the database is opened from the stored path if it is not ready, and the process
 * exits after a toast when that fails. After that it takes the Firebase Analytics instance.
 */
package com.ixnovik.app.activities.abstracts;

import android.os.Bundle;
import android.widget.Toast;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class DBActivity extends TrackerActivity {
    protected FirebaseAnalytics analytics;

    @Override protected void onCreate(Bundle savedInstanceState) {
        AppPreferences.initialize(this);

        // openAndVerify is called only when isReady is false, and the exit happens before
        // super.onCreate runs.
        if(!RestaurantDatabase.isReady() && !RestaurantDatabase.openAndVerify(this, AppPreferences.getDbPath(), false) ){
            Toast.makeText(this, R.string.unable_to_reload_db, Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    public FirebaseAnalytics getAnalytics(){
        return analytics;
    }
}

package com.ixnovik.app.utils.updater;

import android.app.Activity;

import com.ixnovik.app.util.AppUtils;

/**
 * Updater bound to an activity that can run actions on its UI thread.
 */
public abstract class ActivityUpdater<T extends Activity> extends BaseUpdater<T> {

    /**
     * The lock is held only while the action is posted, not while it runs. The action gets the
     * activity that was current when it was posted.
     */
    protected final void runOnActivity(AppUtils.Consumer<T> action, String actionName) {
        runWithContext(activity -> activity.runOnUiThread(() -> action.accept(activity)), "runOnUiThread: " + actionName);
    }

    protected ActivityUpdater(T activity) {
        super(activity);
    }
}

/*
 * Connects an activity that implements UpdateSession to the update service and mirrors the
 * service's phase, progress and error callbacks onto that activity's views and toasts. startUpdate
 * checks the connection on a worker thread through a shared ExpiringCache. It then starts the
 * service on the UI thread and, when a tracker is given, binds it; the connection registers the
 * tracker on the binder under the activity's canonical name. bindRequested is set before binding
 * and cleared before unbinding, so a connection that arrives after release is ignored.
 * cancelUpdate unbinds, resets the views through phase 0 and sends a cancel action to the service.
 */
package com.ixnovik.app.utils.updater;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.util.ExpiringCache;
import com.ixnovik.app.util.NetworkUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateActivityTracker<A extends Activity & UpdateSession> extends ActivityUpdater<A> {

    private final ServiceConnection connection = new ServiceConnection() {

        // Attaches the activity, then calls notifyCurrentState on the binder. The views are
        // rebound only when a job is still unfinished and has an update file, so a reopened screen
        // shows the running update.
        private void onActivityConnected(Activity activity) {
            attach((A) activity);
            attached = true;
            updateBinder.notifyCurrentState();
            UpdateJob job = updateBinder.job;
            if (job != null && !job.tracker.finished && job.updateFile != null) {
                ((UpdateSession) activity).bindViews();
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that completes after unbindService cleared the flag is dropped, so a
            // released tracker is never added as a listener.
            if (!bindRequested.get())
                return;
            updateBinder = (UpdateService.UpdateBinder) service;
            updateBinder.addListener(activityName, UpdateActivityTracker.this);

            runWithContext(this::onActivityConnected, "tracker_connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binder is dropped first, then the views are unbound and the activity is
            // detached.
            updateBinder = null;
            runWithContext(activity -> ((UpdateSession) activity).unbindViews(), "tracker_disconnected");
            attach(null);
        }
    };
    /**
     * Set when the service connection attaches the activity, and cleared by the next onEnterPhase
     * that carries a file.
     */
    protected boolean attached = false;
    private final String activityName;
    private UpdateService.UpdateBinder updateBinder;
    /**
     * Atomic, so the check in onServiceConnected sees the latest set or clear made by bindService
     * and unbindService.
     */
    private AtomicBoolean bindRequested = new AtomicBoolean();

    public UpdateActivityTracker(final A activity) {
        super(activity);

        // The canonical name is the key given to addListener and removeListener, so trackers for
        // activities of the same class use the same key.
        activityName = activity.getClass().getCanonicalName();
    }

    /**
     * Codes 1, 4, 5, 6, 7 and 8 each show a long toast with their own string. Code 2 sets the
     * title to the continue text and code 3 to the pending text. Code 9 sets the title from
     * update_phases. Any other code does nothing.
     */
    private void showPhaseMessage(int state, Activity activity) {
        Integer resId = null;
        switch (state) {
            case 7:
                resId = R.string.not_valid_database;
                break;
            case 6:
                resId = R.string.failed_update;
                break;
            case 4:
                resId = R.string.error_downloading_update;
                break;
            case 8:
                resId = R.string.splash_connection_failed;
                break;
            case 1:
                resId = R.string.download_manager_disable_not_running;
                break;
            case 5:
                resId = R.string.update_db_zip_failed;
                break;
            case 2:
            case 3: {
                UpdateViews views = ((UpdateSession) activity).getViews();
                if (views != null){
                    views.titleText.setText(state == 2 ? R.string.splash_download_continue  : R.string.splash_download_pending);
                }
                break;
            }
            case 9: {
                UpdateViews views = ((UpdateSession) activity).getViews();
                if (views != null){
                    views.titleText.setText(activity.getResources().getStringArray(R.array.update_phases)[phase + 1]);
                }
            }
                break;
        }
        if (resId != null)
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
    }

    private void unbindActivity(Activity activity) {
        try {
            // Unbinding a connection that is not bound throws, so a repeated release ends here
            // without effect.
            activity.unbindService(connection);
        } catch (Exception e){
        }
    }

    /**
     * Phase 2 shows the size of the download, and phase 3 that of the unzipped file. Otherwise the
     * size stays -1 and only the percent is shown. For example, 45.5 of 10485760 bytes gives
     * "45.50% <of> 10.0MB".
     */
    private void updateProgressText(UpdateFile info, Activity activity) {
        UpdateSession updateSession = (UpdateSession) activity;
        UpdateViews views = updateSession.getViews();
        // Without views, nothing is updated and bindViews is not called either.
        if (views == null)
            return;
        updateSession.bindViews();
        views.progressBar.setProgress((int) progress);
        long bytesSize = -1;

        if (phase == 2) {
            if (info != null) {
                bytesSize = info.compressedSize == null ? -1 : info.compressedSize;
            }
        } else if (phase == 3) {
            if (info != null) {
                bytesSize = info.uncompressedSize == null ? -1 : info.uncompressedSize;
            }
        }

        if (bytesSize > 0) {
            views.percentText.setText(
                    String.format(Locale.US,
                            "%.2f%% %s %.1fMB",
                            progress,
                            activity.getString(R.string.of),
                            bytesSize / (float)(1024 * 1024)));
        } else {
            views.percentText.setText(String.format(Locale.US, "%.2f%%", progress));
        }
    }

    /**
     * Clears the flag first so that a pending onServiceConnected returns early. It removes the
     * listener while the binder is still held, then unbinds through the context and forgets the
     * binder.
     */
    private void unbindService() {
        bindRequested.set(false);
        if(updateBinder != null) {
            updateBinder.removeListener(activityName);
        }
        runWithContext(this::unbindActivity, "tracker_unbind");
        updateBinder = null;
    }

    /**
     * When a binder is already held, only the flag is set and no second bind is made.
     */
    private void bindService(boolean updateComments) {
        bindRequested.set(true);
        if (updateBinder != null)
            return;

        callWithContext(activity -> bindUpdateService(updateComments, activity), "tracker_bind");
    }

    /**
     * On API 23 and up, if WAKE_LOCK is not granted, it requests the permission with request code
     * 21 for a comment update or 22 otherwise, and starts no service in that call. If the
     * permission is granted, it sends START_UPDATE with the three flags, as a foreground service
     * on API 26 and up.
     */
    private static <A extends Activity> void startUpdateService(A activity, boolean useMobile, boolean updateComment, boolean critical) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WAKE_LOCK);
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WAKE_LOCK},
                    updateComment ? 21 : 22);
        } else {
            Intent intent = new Intent(activity, UpdateService.class);
            intent.putExtra("comments", updateComment);
            intent.putExtra("use_mobile", useMobile);
            intent.putExtra("critical", critical);
            intent.setAction("START_UPDATE");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                activity.startForegroundService(intent);
            else
                activity.startService(intent);
        }
    }

    private Boolean bindUpdateService(boolean updateComments, Activity activity) {
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("comments", updateComments);
        // With flags 0 the bind does not create the service; the connection only comes once the
        // service is running.
        boolean bound = activity.bindService(intent, connection, 0);
        if (!bound)
            activity.unbindService(connection);
        return bound;
    }

    /**
     * Shared by all trackers, it holds the last connection check so that a later start can reuse
     * it. It is invalidated by a connectivity change or by any start that is not for comments.
     */
    public static ExpiringCache<Boolean> pendingResult = new ExpiringCache<>(null);

    public static <A extends Activity> void startUpdate(
            final A activity,
            final boolean updateComment,
            final boolean useMobile,
            final boolean critical,
            final int resId,
            final UpdateActivityTracker updateTracker,
            final Runnable cancel,
            final Runnable closeDialog) {
        // The loader is set here on the caller's thread and removed on the worker after one get,
        // so any load uses this call's activity, URLs and useMobile.
        pendingResult.setLoader(() -> NetworkUtils.checkConnectionState(
                activity,
                NetworkUtils.getConnectionType(activity),
                UpdateChecker.getUpdateUrls(activity, resId),
                useMobile,
                activity::runOnUiThread));

        new Thread(() -> {
            // A start that is not for comments always runs a fresh check; a comment start may
            // reuse the cached result.
            if (!updateComment)
                pendingResult.invalidate();

            // Blocks the worker thread, not the UI, while the check runs. A non-null result is
            // passed on as useMobile, and null takes the cancel path.
            final Boolean canUpdate = pendingResult.get();
            pendingResult.setLoader(null);

            // With a tracker, the service is started and the activity bound; without one, the
            // service is only started. closeDialog runs on both this path and the cancel path.
            if (canUpdate != null) {
                activity.runOnUiThread(() -> {
                    if (updateTracker != null)
                        updateTracker.startUpdateAndAttach(activity, canUpdate, updateComment, critical);
                    else
                        UpdateActivityTracker.startUpdateService(activity, canUpdate, updateComment,critical);
                    if (closeDialog != null)
                        closeDialog.run();
                });
            } else {
                activity.runOnUiThread(() -> {
                    if (cancel != null)
                        cancel.run();
                    if (closeDialog != null)
                        closeDialog.run();
                });
            }
        }, "temporal_for_blocking_ui_dialog").start();
    }

    /**
     * Told of connectivity changes (NetworkChangeReceiver): the cached connection check is read
     * again on the next start.
     */
    public static final NetworkMonitor networkMonitor = new NetworkMonitor();

    public static class NetworkMonitor {
        public void onConnectivityChanged() {
            pendingResult.invalidate();
        }
    }

    /**
     * Only detaches the activity; the service binding stays until release.
     */
    public void onDestroy() {
        attach(null);
    }

    public void attachActivity(final A activity, boolean updateComments) {
        attach(activity);
        bindService(updateComments);
    }

    public void release() {
        unbindService();
    }

    /**
     * The service is started before the bind, since a bind with flags 0 does not create it.
     */
    public void startUpdateAndAttach(A activity, boolean useMobile, boolean updateComment, boolean critical) {
        UpdateActivityTracker.startUpdateService(activity, useMobile, updateComment, critical);
        attachActivity(activity, updateComment);
    }

    @Override
    public void onError(int error, UpdateFile info) {
        runOnActivity(activity -> showPhaseMessage(error, activity), "tracker_showError(int)");
    }

    /**
     * Moves the user to SplashActivity with a cleared task unless the user is already there, then
     * wakes the threads waiting on lock. The notifyAll is inside the posted runnable, so waiters
     * are released only once it has run. The method always returns false.
     */
    @Override
    public boolean enterExclusiveArea(final Object lock, final UpdateFile info) {
        runOnActivity(activity -> {
            synchronized (lock) {
                if (!(activity instanceof SplashActivity)) {
                    Intent intent = new Intent(activity, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // forComments may be null; Boolean.TRUE.equals reads null as false.
                    intent.putExtra("comments", Boolean.TRUE.equals(info.forComments));
                    activity.startActivity(intent);
                    activity.finish();
                }
                lock.notifyAll();
            }
        }, "tacker_enterExclusiveArea");
        return false;
    }

    @Override
    public void onEnterPhase(final int phase, final UpdateFile info) {
        super.onEnterPhase(phase, info);

        // Any phase reported with a file clears the attached flag that the connection set.
        if (attached && info != null)
            attached = false;

        runOnActivity(activity -> {
            // update_phases is read at index phase + 1, so phase 0 reads element 1.
            String phaseText = activity.getResources().getStringArray(R.array.update_phases)[phase + 1];
            // Phase 0 unbinds the views and returns before the title and progress are reset.
            if (phase == 0) {
                ((UpdateSession) activity).unbindViews();
                return;
            }
            // Phases 1 and 2 rebind the views; phases 3 to 5 hide the screen's cancel button.
            if (phase == 1 || phase == 2) {
                ((UpdateSession) activity).bindViews();
            } else if (phase == 3 ||
                    phase == 4 ||
                    phase == 5) {
                UpdateViews views = ((UpdateSession) activity).getViews();
                if (views != null)
                    views.cancelButton.setVisibility(View.GONE);
            }

            // Every phase other than 0 resets the title, the bar and the percent text to zero
            // before any progress arrives.
            UpdateViews views = ((UpdateSession) activity).getViews();
            if (views != null){
                views.titleText.setText(phaseText);
                views.progressBar.setProgress(0);
                views.percentText.setText("0%");
            }
        }, "tracker_enterPhase");
    }

    @Override
    public void onSuccess(UpdateFile info) { }


    @Override
    public void onProgress(float progress, UpdateFile info) {
        // updateProgressText then reads the inherited progress and phase fields.
        super.onProgress(progress, info);
        runOnActivity(activity -> updateProgressText(info, activity), "tracker_updatePhase");
    }

    /**
     * Unbinds and removes the listener first, then clears the views through phase 0 with no file,
     * then sends CANCEL_UPDATE with the comments flag via startService.
     */
    public void cancelUpdate(boolean updateComments) {
        unbindService();
        onEnterPhase(0, null);
        runWithContext(activity -> {
            Intent intent = new Intent(activity, UpdateService.class);
            intent.setAction("CANCEL_UPDATE");
            intent.putExtra("comments", updateComments);
            activity.startService(intent);
        }, "tracker_cancel");
    }
}

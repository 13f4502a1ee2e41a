/*
 * Runs database updates and comments updates as a foreground Android service. Each kind has its
 * own UpdateBinder, which holds the running job and the listeners bound to it. onStartCommand
 * creates and starts a job on START_UPDATE unless that kind is already running, and cancels on
 * CANCEL_UPDATE. The nested UpdateTask receives tracker callbacks, relays them to its binder's
 * listeners, refreshes the notification and installs the downloaded file. The service lock guards
 * the binder jobs, and when a cancel leaves neither binder with a job the service drops its
 * notification and stops itself.
 */
package com.ixnovik.app.utils.updater;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.DbVersionInfo;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.util.AppUtils;
import com.ixnovik.app.util.NetworkUtils;
import com.ixnovik.app.util.ProgressListener;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class UpdateService extends Service {
    /**
     * Set in onCreate and cleared at the very end of onDestroy; static, so it is shared across the
     * process.
     */
    public static boolean isRunning = false;
    /**
     * Incremented under the service lock each time an exclusive-entry request finds listeners
     * registered; onDestroy resets it to 0.
     */
    public static int activeCount = 0;

    private final Object lock = new Object();
    /**
     * The flag passed here is what every UpdateTask callback uses to pick between this binder and
     * the comments one.
     */
    private UpdateBinder dbBinder = new UpdateBinder(false);
    private UpdateBinder commentsBinder = new UpdateBinder(true);

    /**
     * Set from the critical extra of a database START_UPDATE and cleared after a database install
     * attempt or when the service is destroyed.
     */
    public static boolean criticalUpdate = false;

    /**
     * Handed to clients by onBind; each binder owns at most one job at a time plus a registry of
     * tagged listeners.
     */
    public class UpdateBinder extends Binder
    {
        public final boolean comments;
        ListenerRegistry listeners = new WeakListenerMap();
        /**
         * Non-null while an update of this kind runs; assigned under the service lock and set back
         * to null by cancelUpdate.
         */
        UpdateJob job;

        public UpdateBinder(boolean comments) {
            this.comments = comments;
        }

        public void addListener(String tag, UpdateListener listener) {
            listeners.put(tag, listener);
        }
        public void removeListener(String tag)
        {
            listeners.remove(tag);
        }
        /**
         * Replays the tracker's current phase and progress so that a listener which just joined
         * sees where the job stands; does nothing while the job, its info or its tracker is still
         * missing.
         */
        public void notifyCurrentState() {
            if(job == null)
                return;

            UpdateFile updateFile = job.updateFile;
            if(updateFile == null)
                return;

            BaseUpdater<?> tracker = job.tracker;
            if(tracker == null)
                return;

            listeners.onEnterPhase(tracker.phase, updateFile);
            listeners.onProgress(tracker.progress, updateFile);
        }
    }

    /**
     * Tracker for one update run; it is static, so it reaches the service only through the weakly
     * held context and does nothing once the service is gone.
     */
    private static class UpdateTask extends AbstractUpdateTracker<UpdateService>
    {
        final boolean comments;

        private UpdateTask(UpdateService service, boolean isComments, String ...uris)
        {
            super(service, uris);
            this.comments = isComments;
        }


        @Override
        protected boolean isUpdateRequired() {
            // A gone service or a disabled download provider both give false.
            return Boolean.TRUE.equals(callWithContext(UpdateChecker::isDownloadManagerEnabled, "isDownloadManagerEnable"));
        }

        @Override
        public void onSuccess(UpdateFile updateFile) {
            // Only when a database patch was downloaded is its local file deleted here; comments
            // files and full database files are left in place.
            if(!Boolean.TRUE.equals(updateFile.downloaded) || comments) {
            } else {
                new File(updateFile.localPath).delete();
            }
            runWithContext((s-> notifySuccess(updateFile, s)),"succes(" + (comments ? "comments" : "db") + ")");
        }
        private void notifySuccess(UpdateFile updateFile, UpdateService service)
        {
            // The comments flag picks the binder whose listeners hear the success.
            UpdateBinder binder = comments ? service.commentsBinder : service.dbBinder;
            binder.listeners.onSuccess(updateFile);
        }

        private void showError(int errorType, UpdateFile updateFile, UpdateService service)
        {
            ListenerRegistry registry = comments ? service.commentsBinder.listeners : service.dbBinder.listeners;
            // With no listener registered, the error is shown as a notification instead, so the
            // user still sees it when no screen is listening.
            if(registry.length() > 0) {
                registry.onError(errorType, updateFile);
            }
            else
                UpdateNotifications.showErrorNotification(service, errorType);
        }

        @Override
        public void onError(int errorType, UpdateFile updateFile) {
            // For error types 5 and 6 the local path is stored as a failed incremental update,
            // which transformInfo checks so that the same patch is not fetched again.
            if(errorType == 6 || errorType == 5) {
                AppPreferences.setDbFailedIncrementalUpdate(updateFile.localPath);
            }
            runWithContext((s -> showError(errorType, updateFile, s)), "showError(int)");
        }


        private void updateNotification() {
            runWithContext((s -> UpdateNotifications.refreshForegroundNotification(s)), "updateNotification");
        }
        private void notifyProgress(UpdateFile updateFile, UpdateService service) {
            UpdateBinder b = comments ? service.commentsBinder : service.dbBinder;
            // Listeners receive the clamped progress field, not the raw percent passed to
            // onProgress.
            b.listeners.onProgress(progress, updateFile);
        }
        private void notifyEnterPhase(int phase, UpdateFile updateFile, UpdateService service) {
            UpdateBinder b = comments ? service.commentsBinder : service.dbBinder;
            b.listeners.onEnterPhase(phase, updateFile);
        }
        /**
         * Runs cancelUpdate for this task's kind under the service lock; this can stop the whole
         * service.
         */
        private void passivate(UpdateService service) {
            synchronized (service.lock) { service.cancelUpdate(comments);}
        }
        private Boolean tryEnterExclusive(Object sender, UpdateFile updateFile, UpdateService service)
        {
            boolean entered;
            ListenerRegistry listeners = (comments ? service.commentsBinder : service.dbBinder).listeners;
            // Entry is granted exactly when the registry holds at least one entry; the registry's
            // own return value is ignored.
            if(entered = listeners.length() > 0) {
                synchronized (service.lock) { activeCount++; }
                listeners.enterExclusiveArea(sender, updateFile);
            }
            return entered;
        }
        @Override
        public boolean enterExclusiveArea(Object sender, UpdateFile updateFile) {
            // A gone service gives false.
            return Boolean.TRUE.equals(callWithContext((s-> tryEnterExclusive(sender, updateFile, s)), "enterExclusiveArea"));
        }

        @Override
        public void onEnterPhase(int newPhase, UpdateFile updateFile) {
            // The base stores the phase and resets progress before listeners hear of the change,
            // so notifyCurrentState replays the new phase.
            super.onEnterPhase(newPhase, updateFile);
            runWithContext((s -> notifyEnterPhase(newPhase, updateFile, s)), "service_enterPhase_Proxy");
            // On phase 0 this task's job is cancelled and dropped from its binder. If the other
            // binder has no job either, the service stops. The refresh, which clears 156 and 157,
            // is left out there so the notifications of an update that just failed stay.
            if(newPhase != 0)
                updateNotification();
            else {
                // Cancels this kind's job first, then onUpdateStarted clears its stored download
                // time.
                runWithContext((s -> passivate(s)), "service_enterPhase_Passive" );
                onUpdateStarted();
            }
        }
        @Override
        public void onProgress(float percent, UpdateFile updateFile) {
            super.onProgress(percent, updateFile);
            // The notification is refreshed before listeners are told; both see the value clamped
            // by the base.
            updateNotification();
            runWithContext((s -> notifyProgress(updateFile, s)), "service_updatePhase");
        }


        @Override
        protected void onUpdateStarted() {
            if(comments)
                AppPreferences.setUpdateCommentsDownloadTime(0L);
            else
                AppPreferences.resetDbUpdateTime();
        }

        /**
         * Installs a finished download. For comments, the file is renamed to comments_saved.db
         * beside it, and its path and version are recorded as pending. For the database, a
         * downloaded patch replaces the database file, while a full file is inspected, renamed to
         * alamesa-<version>.db and opened for verification. Failures are reported through onError
         * as type 6 or 7.
         */
        private Boolean customUpdate(UpdateFile updateFile, ProgressListener listener, UpdateService service) {
            boolean success = true;
            if(comments)
            {
                // Returns false before any file is moved when the binder's job reports that it was
                // cancelled.
                if(service.commentsBinder.job.wasCancelled())
                    return false;
                DbVersionInfo versionInfo = AppPreferences.getDbUpdateInfo();
                versionInfo.versionDateDownload = updateFile.version;
                File update = new File(updateFile.localPath);
                String path = update.getParentFile().getAbsolutePath() + "/comments_saved.db";
                File downloaded = new File(path);
                // Any earlier saved file is removed first so the rename can take its name.
                downloaded.delete();
                update.renameTo(downloaded);
                versionInfo.downloadPath = downloaded.getAbsolutePath();
                AppPreferences.setDbUpdateInfo(versionInfo);
            } else {
                // downloaded is true only when transformInfo found a reachable patch for this
                // version step.
                if(updateFile.downloaded)
                {
                    // The tracker's progress listener is passed on so the replacement can report
                    // its own progress.
                    success = RestaurantDatabase.replaceDatabaseFile(service, updateFile.localPath, listener);
                    if(!success)
                    {
                        onError(6, updateFile);
                        UpdateNotifications.postProgressNotification(service);
                    }
                }
                else {
                    File file = new File(updateFile.localPath);
                    RestaurantDatabase.OpenResult verification = RestaurantDatabase.inspectDatabase(service, file.getPath(), true);
                    if(verification.ok && verification.checked) {
                        // Example: version 42 renames the file to alamesa-42.db in the same
                        // folder.
                        File dbFile = new File(file.getParent() + String.format(Locale.US, "/alamesa-%d.db", updateFile.version));
                        dbFile.delete();
                        file.renameTo(dbFile);
                        success = RestaurantDatabase.openAndVerify(service, dbFile.getAbsolutePath(), true);
                        if(!success) {
                            onError(7, updateFile);
                        } else {
                            // A successful full install clears the record of a failed patch, so
                            // patches are tried again on the next run.
                            AppPreferences.setDbFailedIncrementalUpdate("");
                        }
                    } else {
                        onError(7, updateFile);
                        success = false;
                    }
                }
                if(success)
                    cancelNotificationsAsync();
            }
            // Every database install attempt, successful or not, ends the critical state.
            if(!comments)
                criticalUpdate = false;
            return success;
        }

        @Override
        protected boolean handleUpdate(UpdateFile updateFile, ProgressListener listener) {
            // A gone service counts as a failed install.
            return Boolean.TRUE.equals(callWithContext((s-> customUpdate(updateFile, listener, s)), "service_customUpdate"));
        }


        /**
         * For the database, tries to replace the full-file offer with an incremental patch from
         * the local version to the offered one. For comments, declines any offer that is not newer
         * than the imported comments by returning null.
         */
        @Override
        protected UpdateFile transformInfo(UpdateFile updateFile) {
            if(!comments)
            {
                int localVersion = AppPreferences.getDbVersionDate();
                // Example: local version 100 and offered version 105 give "100-105", so the patch
                // requested is /u2/update-100-105.zip on the info's scheme and authority.
                String nextVersionPatch = String.format(Locale.US, "%d-%d", localVersion, updateFile.version);
                updateFile.downloaded = false;
                String failed = AppPreferences.getDbFailedIncrementalUpdate();
                // an incremental patch that already failed is not tried again
                if(!failed.endsWith(nextVersionPatch+".zip") && !failed.endsWith(nextVersionPatch+".db")) {
                    // The patch lies on the info's server, under its scheme and port.
                    String host = updateFile.uri.getEncodedAuthority();
                    URI patch;
                    Uri patchUri;
                    try {
                        patch = new URI(String.format(Locale.US, "%s://%s/u2/update-%s.zip", updateFile.uri.getScheme(), host, nextVersionPatch));
                        patchUri = Uri.parse(patch.toString());
                    } catch (URISyntaxException ex) {
                        // When the patch address cannot be built, or its check times out below,
                        // the full-file offer is returned as it stands, without the steps at the
                        // end.
                        return updateFile;
                    }

                    try {
                        updateFile.downloaded = NetworkUtils.checkUrlReachable(patchUri.toString());
                    } catch (TimeoutException e) {
                        return updateFile;
                    }

                    if (updateFile.downloaded) {
                        updateFile.url = patchUri.toString();
                        updateFile.uri = patchUri;
                        // localPath becomes only the last path segment, e.g. update-100-105.zip.
                        updateFile.localPath = patchUri.getLastPathSegment();
                        // zipped is cleared so that updateZipFlag derives it again, and the
                        // patch's .zip url makes it true.
                        updateFile.zipped = null;
                        updateFile.updateZipFlag();
                    }
                }
            } else {
                DbVersionInfo versionInfo = AppPreferences.getDbUpdateInfo();
                if(versionInfo.versionDate >= updateFile.version)
                {
                    // The check is recorded in the stored info before the offer is declined.
                    versionInfo.lastChecked = AppUtils.formatDateAsInt(null);
                    AppPreferences.setDbUpdateInfo(versionInfo);
                    return null;
                }
            }
            updateFile.forComments = comments;
            super.transformInfo(updateFile);
            return updateFile;
        }
    }

    @Override
    public void onCreate() {
        //Initialize the running notification
        UpdateNotifications.startForegroundUpdate(this);
        isRunning = true;
        super.onCreate();
    }

    /**
     * Marks this kind's job cancelled and detaches it from its binder; the service stops itself
     * only when the other binder has no job either. Both callers hold the service lock.
     */
    private void cancelUpdate(boolean comments) {
        if(comments) {
            UpdateJob currentJob = commentsBinder.job;
            if(currentJob != null) {
                currentJob.cancelled = true;
                commentsBinder.job = null;
            }
            if(dbBinder.job == null) {
                UpdateNotifications.cancelForegroundNotification(this);
                stopSelf();
            }
        }
        else {
            UpdateJob currentJob = dbBinder.job;
            if(currentJob != null) {
                currentJob.cancelled = true;
                dbBinder.job = null;
            }
            if(commentsBinder.job == null) {
                UpdateNotifications.cancelForegroundNotification(this);
                stopSelf();
            }
        }
    }
    @Override
    public void onDestroy() {
        // Every job still attached is flagged cancelled, and any positive stored value is passed
        // to the download manager as a download id to remove, with failures there ignored.
        UpdateNotifications.cancelForegroundNotification(this);
        if(commentsBinder.job != null) {
            commentsBinder.job.cancelled = true;
        }
        if(dbBinder.job != null) {
            dbBinder.job.cancelled = true;
        }

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        try {
            if (AppPreferences.getUpdateDownloadTime() > 0)
                manager.remove(AppPreferences.getUpdateDownloadTime());
        } catch (Exception ignored){}

        try {
            if(AppPreferences.getUpdateCommentsDownloadTime() > 0)
                manager.remove(AppPreferences.getUpdateCommentsDownloadTime());
        } catch (Exception ignored) {}
        activeCount = 0;
        criticalUpdate = false;
        super.onDestroy();
        // isRunning stays true until the platform teardown in super.onDestroy has finished.
        isRunning = false;
    }

    String[] getDbUrls() {
        return UpdateChecker.getUpdateUrls(this, R.array.alamesa_update_url);
    }

    String[] getCommentsUrls() {
        return UpdateChecker.getUpdateUrls(this, R.array.alamesa_comments_update_url);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing.
        if(intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        boolean comments = intent.getBooleanExtra("comments", false);
        boolean start = true;
        synchronized (lock) {
            switch (action) {
                case "START_UPDATE": {
                    boolean mobile = intent.getBooleanExtra("use_mobile", false);
                    if (comments) {
                        // A second START_UPDATE for a kind that is already running starts nothing
                        // new, and the existing job keeps going.
                        if (commentsBinder.job == null)
                            commentsBinder.job = new UpdateJob(new UpdateTask(this, true, getCommentsUrls()), mobile);
                        else
                            start = false;
                    } else {
                        // The critical flag is taken from every database START_UPDATE, even one
                        // that finds a job already running.
                        criticalUpdate = intent.getBooleanExtra("critical", false);
                        if (dbBinder.job == null)
                            dbBinder.job = new UpdateJob(new UpdateTask(this, false, getDbUrls()), mobile);
                        else
                            start = false;
                    }
                    break;
                }
                case "CANCEL_UPDATE":
                    if(intent.getBooleanExtra("cancel_both", false))
                    {
                        cancelUpdate(true);
                        cancelUpdate(false);
                    } else {
                        cancelUpdate(comments);
                    }
                    start = false;
                    break;
                default:
                    start = false;
            }
        }
        // The job is started outside the lock on the shared thread pool, so the two kinds can run
        // side by side.
        if(start)
        {
            if(comments) {
                if(commentsBinder.job != null)
                    commentsBinder.job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if(dbBinder.job != null)
                dbBinder.job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients pick a binder with the same comments extra that the start intents use.
        return intent.getBooleanExtra("comments", false) ? commentsBinder : dbBinder;
    }

    /** for the user interface that might display the progress */
    public static class UpdateStatus {
        /**
         * -1 means no job of either kind is running.
         */
        public int progress = -1, phase = -1;
        public String message;
        public boolean finalizing;
        public PendingIntent commentsCancelIntent;
        public PendingIntent dbCancelIntent;
    }

    /**
     * Builds the status under the lock; when both jobs run, the database values overwrite the
     * comments ones, so phase and progress then describe the database job.
     */
    UpdateStatus getStatus() {
        UpdateStatus status = new UpdateStatus();
        synchronized (lock) {
            if(commentsBinder.job != null) {
                Intent cancelUpdate = new Intent(this, UpdateService.class);
                cancelUpdate.setAction("CANCEL_UPDATE");
                cancelUpdate.putExtra("comments", true);
                status.commentsCancelIntent = PendingIntent.getService(this, 1231, cancelUpdate, PendingIntent.FLAG_IMMUTABLE);
                status.progress = (int)commentsBinder.job.tracker.progress;
                status.phase = commentsBinder.job.tracker.phase;
            }

            if(dbBinder.job != null) {
                Intent cancelUpdate = new Intent(this, UpdateService.class);
                cancelUpdate.setAction("CANCEL_UPDATE");
                cancelUpdate.putExtra("comments", false);
                // Its own request code: PendingIntents that differ only in extras are the same one.
                status.dbCancelIntent = PendingIntent.getService(this, 1232, cancelUpdate, PendingIntent.FLAG_IMMUTABLE);
                status.phase = dbBinder.job.tracker.phase;
                if(status.phase == 5)
                    status.finalizing = true;
                status.progress = (int)dbBinder.job.tracker.progress;
            }

            // Phase n reads entry n+1 of update_phases, and from phase 2 on a percentage is
            // appended; e.g. phase 3 at 40 gives entry 4 followed by " 40%".
            if(status.phase>=0 && status.phase<=5) {
                String[] phases = getResources().getStringArray(R.array.update_phases);
                status.message = phases[status.phase+1] + ((status.phase >= 2) ? String.format(" %s%%", status.progress) : "");
            }
        }
        return status;
    }


}

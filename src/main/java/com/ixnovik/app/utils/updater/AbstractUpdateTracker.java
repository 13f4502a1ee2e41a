/*
 * Base for update trackers: it holds the tag list and a download manager built from the context,
 * and subclasses supply the update steps through the abstract hooks. Clearing the progress
 * notification runs at once when runWithContext can reach a context. Otherwise a volatile flag
 * records the request, and onReset carries it out after the superclass reset. The download
 * directory it finds is wrapped in a fixed-path storage root for the download manager.
 */
package com.ixnovik.app.utils.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.ProgressListener;
import com.novoda.downloadmanager.DownloadBatchStatus;
import com.novoda.downloadmanager.DownloadManager;
import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.NotificationCustomizer;
import com.novoda.downloadmanager.StorageRoot;

import java.io.File;

public abstract class AbstractUpdateTracker<T extends Context> extends BaseUpdater<T> {

    protected String[] tags;

    protected final DownloadManager downloadManager;

    /**
     * Set by cancelNotificationsAsync when no context could be reached, and cleared by
     * clearNotifications. It is volatile so that a value written on one thread is seen by the
     * thread that later runs onReset.
     */
    private volatile boolean cancelNotificationsPending;

    protected AbstractUpdateTracker(T context, String... tags) {
        super(context);
        this.tags = tags;
        // With the base createDownloadManager, a null context leaves this final field null for the
        // tracker's whole life.
        downloadManager = createDownloadManager(context);
        getConnectivityManager(context);
        getNotificationManager(context);
    }

    /**
     * Cancels only the progress notification; the foreground and warning notifications are left as
     * they are.
     */
    private void clearNotifications(T ctx) {
        UpdateNotifications.cancelProgressNotification(ctx);
        cancelNotificationsPending = false;
    }

    @Override
    protected void onReset(T ctx) {
        // The superclass reset runs first, then any cancel that cancelNotificationsAsync deferred.
        super.onReset(ctx);
        if (cancelNotificationsPending)
            clearNotifications(ctx);
    }

    // Without a context the cancel is deferred until the next reset
    final void cancelNotificationsAsync() {
        if(!runWithContext(this::clearNotificationsFor, "canceling_notifications"))
            cancelNotificationsPending = true;
    }

    private void clearNotificationsFor(Context ctx) {
        clearNotifications((T) ctx);
    }

    /**
     * Prefers the folder that holds the database file. If that folder is missing, it falls back to
     * the storage directory and creates it. When mkdirs fails it returns null, so callers must
     * check for null before handing the result on.
     */
    public StorageRoot createDownloadDirectory() {
        File file = new File(AppPreferences.getDbPath());
        file = file.getParentFile();
        if (file == null || !file.exists()) {
            file = new File(AppPreferences.getStorageDir());

            if (!file.exists()) {
                if (!file.mkdirs())
                    return null;
            }
        }

        return new FilePathProvider(file.getAbsolutePath());
    }

    protected ConnectivityManager getConnectivityManager(Context context) {
        if (context != null) {
            return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return null;
    }

    final DownloadManager getDownloadManager() {
        return downloadManager;
    }

    protected abstract void onUpdateStarted();

    protected UpdateFile transformInfo(UpdateFile update) {
        return update;
    }

    protected abstract boolean isUpdateRequired();

    protected abstract boolean handleUpdate(UpdateFile update, ProgressListener progressListener);

    /**
     * Builds the manager on the main-thread looper and sets the library's notification to
     * HIDDEN_NOTIFICATION, so the library shows none of its own. That is why
     * customNotificationFrom can return null.
     */
    protected DownloadManager createDownloadManager(Context ctx) {
        if (ctx != null) {
            DownloadManagerBuilder builder = DownloadManagerBuilder.newInstance(ctx, new Handler(Looper.getMainLooper()), R.drawable.icono);
            builder.withNotification(new NotificationCustomizer<DownloadBatchStatus>() {
                @Override
                public NotificationDisplayState notificationDisplayState(DownloadBatchStatus download) {
                    return NotificationDisplayState.HIDDEN_NOTIFICATION;
                }

                @Override
                public Notification customNotificationFrom(NotificationCompat.Builder builder, DownloadBatchStatus download) {
                    return null;
                }
            });
            return builder.build();
        }
        return null;
    }

    final String[] getTags() {
        return tags;
    }

    protected NotificationManager getNotificationManager(Context context) {
        if (context != null) {
            return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return null;
    }

    /**
     * StorageRoot with a fixed path, always the absolute path chosen by createDownloadDirectory.
     */
    private static class FilePathProvider implements StorageRoot {
        final String path;

        @Override
        public String path() {
            return path;
        }

        private FilePathProvider(String p) {
            path = p;
        }
    }
}

/*
 * Posts and cancels the updater's notifications on one channel: a foreground notification built
 * from the service status, a general progress notice and error notices. startForegroundUpdate and
 * refreshForegroundNotification both build from UpdateService.getStatus and add a cancel action
 * for each update that can still be cancelled. When neither update can be cancelled, the
 * foreground start falls back to a bare base notification and the refresh posts nothing. Each post
 * creates the channel first on API 26 and up, guarded by a static flag. Error codes map to the
 * same strings that the activity tracker shows as toasts.
 */
package com.ixnovik.app.utils.updater;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixnovik.app.R;
import com.ixnovik.app.activities.SettingsActivity;
import com.ixnovik.app.activities.SplashActivity;
import com.ixnovik.app.util.ExpiringCache;

public class UpdateNotifications {

    /**
     * Serves only as the loader runner for postProgressNotificationAsync; its Void value is always
     * null.
     */
    private static ExpiringCache<Void> notificationTask = new ExpiringCache<>(null);

    /**
     * Set after the first creation, so later posts skip createNotificationChannel.
     */
    private static boolean channelCreated = false;

    // Notification ids: 156 progress, 157 errors, 158 foreground service
    static void cancelForegroundNotification(Context context) {
        cancelNotification(context, 158);
    }

    public static void cancelProgressNotification(Context context) {
        cancelNotification(context, 156);
    }

    public static void cancelWarningNotification(Context context) {
        cancelNotification(context, 157);
    }

    private static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        manager.cancel(id);
    }

    /**
     * Settings for postNotification: openSettings picks SettingsActivity over SplashActivity as
     * the tap target.
     */
    static class NotificationSpec {
        boolean openSettings;
        int titleRes;
        int contentRes;
        int notificationId;
    }

    /**
     * Cancels the progress notice and any earlier foreground state before the new start.
     * startForeground needs a notification, so a status with nothing to cancel still gets the bare
     * base one.
     */
    static void startForegroundUpdate(UpdateService service) {
        cancelProgressNotification(service);
        createChannelOnce(service);
        service.stopForeground(true);

        Notification notification = buildProgressNotification(service);
        if (notification == null) {
            notification = createBaseBuilder(service).build();
        }
        service.startForeground(158, notification);
    }

    private static void createChannelOnce(Context ctx) {
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(ctx);
            channelCreated = true;
        }
    }

    private static NotificationCompat.Builder createBaseBuilder(UpdateService service) {
        // Below API 21 the app icon is used in place of the notif drawable.
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notif : R.drawable.icono;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "alamesa_notification_channel");
        builder.setSmallIcon(icon);
        // Ongoing, so the user cannot swipe it away while it shows.
        builder.setOngoing(true);
        builder.setContentTitle(service.getString(R.string.notification_title));
        builder.setOnlyAlertOnce(true);
        return builder;
    }

    /**
     * Also clears the progress and error notices. Unlike startForegroundUpdate, it posts nothing
     * when nothing can be cancelled, so the last foreground notification stays as it was.
     */
    static void refreshForegroundNotification(UpdateService service) {
        createChannelOnce(service);
        NotificationManager mgr = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        mgr.cancel(156);
        mgr.cancel(157);

        Notification n = buildProgressNotification(service);
        if (n == null) {
            return;
        }

        mgr.notify(158, n);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel("alamesa_notification_channel", name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * The tap opens SplashActivity in phase 5 or for a critical update, and SettingsActivity
     * otherwise. Dismissing the notification sends CANCEL_UPDATE with cancel_both. It returns null
     * when neither update has a cancel intent.
     */
    private static Notification buildProgressNotification(UpdateService service) {
        NotificationCompat.Builder builder = createBaseBuilder(service);

        UpdateService.UpdateStatus status = service.getStatus();

        Intent cancelIntent = new Intent(service, UpdateService.class);
        cancelIntent.setAction("CANCEL_UPDATE");
        cancelIntent.putExtra("cancel_both", true);
        // Its own request code, apart from the two of UpdateService.getStatus.
        PendingIntent cancelUpdateIntent = PendingIntent.getService(service, 1233, cancelIntent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingIntent = PendingIntent.getActivity(service,
                1231,
                new Intent(service, status.phase == 5 || UpdateService.criticalUpdate ? SplashActivity.class : SettingsActivity.class),
                PendingIntent.FLAG_IMMUTABLE);

        builder.setContentText(status.message);
        // For example, progress 130 draws 100, and -1 draws 0 with an indeterminate bar.
        builder.setProgress(100, Math.max(Math.min(status.progress, 100), 0), status.progress < 0);

        builder.setOnlyAlertOnce(true);

        // While finalizing, the notification has no tap action and dismissing it sends no cancel.
        if (!status.finalizing) {
            builder.setContentIntent(pendingIntent);
            builder.setDeleteIntent(cancelUpdateIntent);
        }

        // Nothing left to cancel: no progress notification
        if (status.dbCancelIntent == null && status.commentsCancelIntent == null) {
            return null;
        }

        if (status.commentsCancelIntent != null)
            builder.addAction(R.drawable.ic_clear_black_24dp, service.getString(R.string.cancel_comments_update), status.commentsCancelIntent);

        if (status.dbCancelIntent != null)
            builder.addAction(R.drawable.ic_clear_black_24dp, service.getString(R.string.cancel_update), status.dbCancelIntent);

        return builder.build();
    }

    static void postProgressNotification(Context ctx) {

        NotificationSpec s = new NotificationSpec();
        s.titleRes = R.string.notification_title;
        s.contentRes = R.string.notification_content;
        s.openSettings = true;
        s.notificationId = 156;

        showNotification(ctx, s);
    }

    private static void showNotification(Context ctx, NotificationSpec s) {
        createChannelOnce(ctx);
        postNotification(ctx, s);
    }

    /**
     * The loader is installed, read once through get and then removed, so the post happens only
     * when get calls the loader.
     */
    public static void postProgressNotificationAsync(Context ctx) {
        notificationTask.setLoader(() -> {
            postProgressNotification(ctx);
            return null;
        });
        notificationTask.get();
        notificationTask.setLoader(null);
    }

    private static void postNotification(Context ctx, NotificationSpec s) {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "alamesa_notification_channel");
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notif : R.drawable.icono;

        builder.setContentTitle(ctx.getString(s.titleRes));
        builder.setContentText(ctx.getString(s.contentRes));
        builder.setAutoCancel(true);
        builder.setSmallIcon(icon);

        Intent intent = new Intent();
        intent.setClass(ctx.getApplicationContext(),
                s.openSettings ? SettingsActivity.class : SplashActivity.class);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP clears any
        // activities above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(s.notificationId, builder.build());
    }

    /**
     * Codes other than 1, 4, 5, 6, 7 and 8 post nothing. A tap on an error notice opens
     * SplashActivity.
     */
    static void showErrorNotification(Context ctx, int error) {
        NotificationSpec s = new NotificationSpec();
        s.openSettings = false;

        switch (error) {
            case 7:
                s.contentRes = R.string.not_valid_database;
                break;
            case 6:
                s.contentRes = R.string.failed_update;
                break;
            case 4:
                s.contentRes = R.string.error_downloading_update;
                break;
            case 8:
                s.contentRes = R.string.splash_connection_failed;
                break;
            case 1:
                s.contentRes = R.string.download_manager_disable_not_running;
                break;
            case 5:
                s.contentRes = R.string.update_db_zip_failed;
                break;
            default:
                return;
        }
        s.titleRes = R.string.notification_title;
        s.notificationId = 157;

        showNotification(ctx, s);
    }
}

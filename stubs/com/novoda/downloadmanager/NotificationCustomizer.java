/*
 * Stand-in for the novoda download manager (stubs/, see README). Decides whether and how a batch's
 * status is shown as a notification.
 */
package com.novoda.downloadmanager;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

public interface NotificationCustomizer<T> {

    NotificationDisplayState notificationDisplayState(T payload);

    Notification customNotificationFrom(NotificationCompat.Builder builder, T payload);

    enum NotificationDisplayState {
        HIDDEN_NOTIFICATION
    }
}

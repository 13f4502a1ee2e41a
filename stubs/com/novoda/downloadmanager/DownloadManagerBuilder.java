/*
 * Stand-in for the novoda download manager (stubs/, see README). Builds the manager: callbacks run on
 * the given handler, notifications use the given icon and customizer.
 */
package com.novoda.downloadmanager;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.DrawableRes;

public final class DownloadManagerBuilder {
    private final Context context;
    private final Handler callbackHandler;
    private final int notificationIcon;
    private NotificationCustomizer<DownloadBatchStatus> customizer;

    private DownloadManagerBuilder(Context context, Handler callbackHandler, int notificationIcon) {
        this.context = context.getApplicationContext();
        this.callbackHandler = callbackHandler;
        this.notificationIcon = notificationIcon;
    }

    public static DownloadManagerBuilder newInstance(Context context, Handler callbackHandler,
                                                     @DrawableRes int notificationIcon) {
        return new DownloadManagerBuilder(context, callbackHandler, notificationIcon);
    }

    public DownloadManagerBuilder withNotification(NotificationCustomizer<DownloadBatchStatus> customizer) {
        this.customizer = customizer;
        return this;
    }

    public DownloadManager build() {
        return new LiteDownloadManager(context, callbackHandler, notificationIcon, customizer);
    }
}

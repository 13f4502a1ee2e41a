/*
 * Stand-in for the novoda download manager (stubs/, see README). Builds the manager: callbacks run on
 * the given handler. The app's customizer hides every download's notification, so the icon and the
 * customizer are taken and no notification is built.
 */
package com.novoda.downloadmanager;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.DrawableRes;

public final class DownloadManagerBuilder {
    private final Context context;
    private final Handler callbackHandler;

    private DownloadManagerBuilder(Context context, Handler callbackHandler) {
        this.context = context.getApplicationContext();
        this.callbackHandler = callbackHandler;
    }

    public static DownloadManagerBuilder newInstance(Context context, Handler callbackHandler,
                                                     @DrawableRes int notificationIcon) {
        return new DownloadManagerBuilder(context, callbackHandler);
    }

    public DownloadManagerBuilder withNotification(NotificationCustomizer<DownloadBatchStatus> customizer) {
        return this;
    }

    public DownloadManager build() {
        return new LiteDownloadManager(context, callbackHandler);
    }
}

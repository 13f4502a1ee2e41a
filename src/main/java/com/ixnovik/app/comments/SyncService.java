/*
 * Bound service that gives the system the sync adapter's binder. onCreate first calls
 * NetworkUtils.installSecurityProvider, then creates the adapter once per process under a lock.
 * Android calls onCreate before onBind, so the static adapter is set by the time onBind runs.
 */
package com.ixnovik.app.comments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixnovik.app.util.NetworkUtils;

public class SyncService extends Service {
    private static final Object syncLock = new Object();
    private static CommentsSyncAdapter syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.installSecurityProvider(this);
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new CommentsSyncAdapter(this, true);
            }
        }
    }
}

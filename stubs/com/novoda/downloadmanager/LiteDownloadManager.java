/*
 * Stand-in for the novoda download manager (stubs/, see README): the manager itself. Each batch runs
 * on its own thread and downloads its files through OkHttp, waiting while the active network is not
 * of the allowed type. Every change of status goes to the callbacks on the callback handler. The app
 * hides every download's notification (HIDDEN_NOTIFICATION), so this manager posts none.
 */
package com.novoda.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class LiteDownloadManager implements DownloadManager {
    private static final long NETWORK_RETRY_MS = 1000;

    private final Context context;
    private final Handler callbackHandler;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "download-manager");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Batches live only in this map, so they last as long as this manager object; the novoda
     * library also records batches in its own persistent storage.
     */
    private final Map<DownloadBatchId, RunningBatch> batches = new ConcurrentHashMap<>();
    private final List<DownloadBatchStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile ConnectionType allowedConnectionType = ConnectionType.ALL;

    LiteDownloadManager(Context context, Handler callbackHandler) {
        this.context = context;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void download(Batch batch) {
        RunningBatch running = new RunningBatch(batch);
        if (batches.putIfAbsent(batch.downloadBatchId, running) == null)
            executor.execute(running::run);
    }

    @Override
    public void delete(DownloadBatchId downloadBatchId) {
        RunningBatch running = batches.get(downloadBatchId);
        if (running == null)
            return;
        synchronized (running) {
            running.deleteRequested = true;
            // A batch that no longer runs is removed here; a running one removes itself.
            if (running.finished)
                running.removeFiles();
        }
    }

    @Override
    public void addDownloadBatchCallback(DownloadBatchStatusCallback downloadBatchCallback) {
        callbacks.add(downloadBatchCallback);
    }

    @Override
    public void removeDownloadBatchCallback(DownloadBatchStatusCallback downloadBatchCallback) {
        callbacks.remove(downloadBatchCallback);
    }

    @Override
    public void updateAllowedConnectionType(ConnectionType allowedConnectionType) {
        if (allowedConnectionType == null)
            throw new IllegalArgumentException("Allowed connection type cannot be null");
        this.allowedConnectionType = allowedConnectionType;
    }

    private boolean isConnectionAllowed() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        return allowedConnectionType == ConnectionType.ALL || !manager.isActiveNetworkMetered();
    }

    private void publish(Snapshot status) {
        callbackHandler.post(() -> {
            for (DownloadBatchStatusCallback callback : callbacks)
                callback.onUpdate(status);
        });
    }

    private final class RunningBatch {
        private final Batch batch;
        private long downloaded;
        private long total;
        boolean deleteRequested;
        boolean finished;

        RunningBatch(Batch batch) {
            this.batch = batch;
        }

        void run() {
            DownloadBatchStatus.Status end;
            try {
                publish(DownloadBatchStatus.Status.QUEUED);
                end = waitForNetwork() && downloadFiles()
                        ? DownloadBatchStatus.Status.DOWNLOADED : DownloadBatchStatus.Status.DELETED;
            } catch (IOException e) {
                end = DownloadBatchStatus.Status.ERROR;
            }
            synchronized (this) {
                finished = true;
                if (deleteRequested) {
                    removeFiles();
                    return;
                }
            }
            publish(end);
        }

        /** False when the batch was deleted while waiting. */
        private boolean waitForNetwork() {
            boolean waiting = false;
            while (!isConnectionAllowed()) {
                if (isDeleteRequested())
                    return false;
                if (!waiting) {
                    waiting = true;
                    publish(DownloadBatchStatus.Status.WAITING_FOR_NETWORK);
                }
                try {
                    Thread.sleep(NETWORK_RETRY_MS);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }

        /** False when the batch was deleted on the way; an HTTP or I/O failure throws. */
        private boolean downloadFiles() throws IOException {
            for (int i = 0; i < batch.files.size(); i++) {
                File file = batch.files.get(i);
                Request request = new Request.Builder().url(batch.addresses.get(i)).build();
                try (Response response = client.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null)
                        throw new IOException("HTTP " + response.code() + " for " + request.url());
                    total = body.contentLength();
                    downloaded = 0;
                    publish(DownloadBatchStatus.Status.DOWNLOADING);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists() && !dir.mkdirs())
                        throw new IOException("Cannot create " + dir);
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[16384];
                        int lastPercent = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            if (isDeleteRequested())
                                return false;
                            out.write(buffer, 0, n);
                            downloaded += n;
                            if (percentage() != lastPercent) {
                                lastPercent = percentage();
                                publish(DownloadBatchStatus.Status.DOWNLOADING);
                            }
                        }
                    }
                }
            }
            return true;
        }

        private synchronized boolean isDeleteRequested() {
            return deleteRequested;
        }

        void removeFiles() {
            for (File file : batch.files)
                file.delete();
            batches.remove(batch.downloadBatchId);
            publish(DownloadBatchStatus.Status.DELETED);
        }

        private int percentage() {
            return total > 0 ? (int) (downloaded * 100 / total) : 0;
        }

        private void publish(DownloadBatchStatus.Status status) {
            LiteDownloadManager.this.publish(new Snapshot(batch.downloadBatchId, status, percentage()));
        }
    }

    /** One status as it was when it was published. */
    private static final class Snapshot implements DownloadBatchStatus {
        final DownloadBatchId id;
        final Status status;
        final int percentage;

        Snapshot(DownloadBatchId id, Status status, int percentage) {
            this.id = id;
            this.status = status;
            this.percentage = percentage;
        }

        @Override
        public int percentageDownloaded() {
            return percentage;
        }

        @Override
        public DownloadBatchId getDownloadBatchId() {
            return id;
        }

        @Override
        public Status status() {
            return status;
        }
    }
}

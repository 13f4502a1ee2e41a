package com.ixnovik.app.utils.updater;

import android.os.AsyncTask;

import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.CrashReporter;
import com.ixnovik.app.util.ProgressListener;
import com.novoda.downloadmanager.Batch;
import com.novoda.downloadmanager.ConnectionType;
import com.novoda.downloadmanager.DownloadBatchId;
import com.novoda.downloadmanager.DownloadBatchIdCreator;
import com.novoda.downloadmanager.DownloadBatchStatus;
import com.novoda.downloadmanager.DownloadBatchStatusCallback;
import com.novoda.downloadmanager.DownloadManager;
import com.novoda.downloadmanager.StorageRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One update run by UpdateService, of the restaurant database or of the comments database, driven
 * through its tracker. Phases: 1 finding the update info, 2 downloading, 3 checking and unzipping,
 * 4 waiting for the screens to leave the database (database only), 5 applying; it always ends with
 * phase 0. Errors: 1 download provider disabled, 2/3 download continues/pending, 4 download failed
 * or md5/size wrong, 5 unzip failed, 8 no update info; handleUpdate reports 6 and 7 itself.
 */
class UpdateJob extends AsyncTask<Void, Void, Boolean> {
    /**
     * The screens may be gone without telling, so the wait for them has a limit.
     */
    private static final long EXCLUSIVE_WAIT_MS = 10000;
    private static final long DOWNLOAD_POLL_MS = 200;

    final AbstractUpdateTracker<?> tracker;
    final boolean useMobile;
    volatile UpdateFile updateFile;
    volatile boolean cancelled;

    private final Object exclusiveLock = new Object();
    private final Object downloadLock = new Object();
    private DownloadBatchStatus lastStatus;

    UpdateJob(AbstractUpdateTracker<?> tracker, boolean useMobile) {
        this.tracker = tracker;
        this.useMobile = useMobile;
    }

    /**
     * True while a cancel is in force: the job was cancelled and must not apply its file.
     */
    boolean wasCancelled() {
        return cancelled;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        UpdateFile info = null;
        int error = 0;
        try {
            if (!tracker.isUpdateRequired()) {
                error = 1;
                return false;
            }
            tracker.onEnterPhase(1, null);
            info = UpdateChecker.findUpdateInfo(tracker.getTags());
            if (info == null || !info.isValid()) {
                error = 8;
                return false;
            }
            info = tracker.transformInfo(info);
            // Nothing newer: transformInfo gives null for comments; a database that is not newer
            // is left as it is.
            if (info == null)
                return false;
            updateFile = info;
            if (!info.isUpdateAvailable() || cancelled)
                return false;
            CrashReporter.reportLastUpdate(useMobile, info);

            tracker.onEnterPhase(2, info);
            String path = download(info);
            if (cancelled)
                return false;
            if (path == null) {
                error = 4;
                return false;
            }
            info.addFile(path);

            tracker.onEnterPhase(3, info);
            error = checkAndUnzip(info);
            if (error != 0 || cancelled)
                return false;

            if (!Boolean.TRUE.equals(info.forComments)) {
                tracker.onEnterPhase(4, info);
                synchronized (exclusiveLock) {
                    if (tracker.enterExclusiveArea(exclusiveLock, info))
                        exclusiveLock.wait(EXCLUSIVE_WAIT_MS);
                }
            }
            if (cancelled)
                return false;

            tracker.onEnterPhase(5, info);
            final UpdateFile applied = info;
            boolean success = tracker.handleUpdate(info, new ProgressListener() {
                @Override
                public boolean isFinished() {
                    return cancelled;
                }

                @Override
                public void onProgress(float progress) {
                    tracker.onProgress(progress, applied);
                }
            });
            if (success)
                tracker.onSuccess(info);
            return success;
        } catch (InterruptedException e) {
            return false;
        } finally {
            if (error != 0)
                tracker.onError(error, info);
            // Files that were not moved into place (the download, the zip) are removed.
            if (info != null)
                info.deleteFiles();
            tracker.finished = true;
            tracker.onEnterPhase(0, info);
        }
    }

    /**
     * Downloads the info's file into the download directory. Returns its path, or null when the
     * download failed or was cancelled.
     */
    private String download(UpdateFile info) throws InterruptedException {
        DownloadManager manager = tracker.getDownloadManager();
        StorageRoot root = tracker.createDownloadDirectory();
        if (manager == null || root == null)
            return null;

        long time = System.currentTimeMillis();
        if (Boolean.TRUE.equals(info.forComments))
            AppPreferences.setUpdateCommentsDownloadTime(time);
        else
            AppPreferences.setUpdateDownloadTime(time);
        final DownloadBatchId id = DownloadBatchIdCreator.createSanitizedFrom(
                (Boolean.TRUE.equals(info.forComments) ? "comments-" : "database-") + time);
        // Its own name, so it never meets the file it replaces.
        String fileName = "download-" + info.uri.getLastPathSegment();

        DownloadBatchStatusCallback callback = status -> {
            if (!id.equals(status.getDownloadBatchId()))
                return;
            synchronized (downloadLock) {
                lastStatus = status;
                downloadLock.notifyAll();
            }
        };
        manager.updateAllowedConnectionType(useMobile ? ConnectionType.ALL : ConnectionType.UNMETERED);
        manager.addDownloadBatchCallback(callback);
        try {
            manager.download(Batch.with(root, id, fileName)
                    .downloadFrom(info.uri.toString())
                    .saveTo("", fileName)
                    .apply()
                    .build());
            boolean waiting = false;
            while (true) {
                DownloadBatchStatus status;
                synchronized (downloadLock) {
                    if (lastStatus == null)
                        downloadLock.wait(DOWNLOAD_POLL_MS);
                    status = lastStatus;
                    lastStatus = null;
                }
                if (cancelled) {
                    manager.delete(id);
                    return null;
                }
                if (status == null)
                    continue;
                switch (status.status()) {
                    case WAITING_FOR_NETWORK:
                        if (!waiting)
                            tracker.onError(3, info);
                        waiting = true;
                        break;
                    case DOWNLOADING:
                        if (waiting)
                            tracker.onError(2, info);
                        waiting = false;
                        tracker.onProgress(status.percentageDownloaded(), info);
                        break;
                    case DOWNLOADED:
                        return new File(root.path(), fileName).getAbsolutePath();
                    case ERROR:
                        manager.delete(id);
                        return null;
                    case DELETED:
                        return null;
                    default:
                        break;
                }
            }
        } finally {
            manager.removeDownloadBatchCallback(callback);
        }
    }

    /**
     * Checks the download against the info's md5 and compressedSize, then unzips it when zipped
     * and checks the result against uncompressedSize. A patch found by transformInfo is not
     * described by the info's md5 and sizes, so only the full file is checked. Returns the error,
     * 0 when all is well.
     */
    private int checkAndUnzip(UpdateFile info) {
        boolean patch = Boolean.TRUE.equals(info.downloaded) && !Boolean.TRUE.equals(info.forComments);
        File download = new File(info.localPath);
        String md5 = md5Of(download);
        if (md5 == null)
            return 4;
        CrashReporter.reportLastUpdateMd5(md5, info);
        if (!patch && info.md5 != null && !info.md5.equalsIgnoreCase(md5))
            return 4;
        if (!patch && info.compressedSize != null && download.length() != info.compressedSize)
            return 4;
        if (!Boolean.TRUE.equals(info.zipped))
            return 0;

        String path = download.getPath();
        if (path.endsWith(".zip"))
            path = path.substring(0, path.length() - 4);
        if (!path.endsWith(".db"))
            path += ".db";
        File unzipped = new File(path);
        if (!unzip(download, unzipped, info))
            return 5;
        info.addFile(unzipped.getPath());
        if (!patch && info.uncompressedSize != null && unzipped.length() != info.uncompressedSize)
            return 5;
        return 0;
    }

    private static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; )
                digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Writes the first file of the zip to target, reporting the progress against its size.
     */
    private boolean unzip(File zip, File target, UpdateFile info) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            do {
                entry = in.getNextEntry();
            } while (entry != null && entry.isDirectory());
            if (entry == null)
                return false;
            long size = entry.getSize() > 0 ? entry.getSize()
                    : info.uncompressedSize != null ? info.uncompressedSize : -1;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                long written = 0;
                int percent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled)
                        return false;
                    out.write(buffer, 0, n);
                    written += n;
                    if (size > 0 && (int) (written * 100 / size) != percent) {
                        percent = (int) (written * 100 / size);
                        tracker.onProgress(percent, info);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

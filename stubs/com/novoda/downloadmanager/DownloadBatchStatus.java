/*
 * Stand-in for the novoda download manager (stubs/, see README). What a batch's callbacks report.
 */
package com.novoda.downloadmanager;

public interface DownloadBatchStatus {

    enum Status {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        ERROR,
        DELETING,
        DELETED,
        DOWNLOADED,
        WAITING_FOR_NETWORK,
        UNKNOWN
    }

    int percentageDownloaded();

    long bytesDownloaded();

    long bytesTotalSize();

    DownloadBatchId getDownloadBatchId();

    Status status();
}

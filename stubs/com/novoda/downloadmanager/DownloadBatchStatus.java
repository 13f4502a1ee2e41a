/*
 * Stand-in for the novoda download manager (stubs/, see README). What a batch's callbacks report.
 */
package com.novoda.downloadmanager;

public interface DownloadBatchStatus {

    enum Status {
        QUEUED,
        DOWNLOADING,
        ERROR,
        DELETED,
        DOWNLOADED,
        WAITING_FOR_NETWORK
    }

    int percentageDownloaded();

    DownloadBatchId getDownloadBatchId();

    Status status();
}

/*
 * Stand-in for the novoda download manager (stubs/, see README). The manager that
 * DownloadManagerBuilder builds: downloads batches of files and reports their status.
 */
package com.novoda.downloadmanager;

public interface DownloadManager {

    /** Starts the batch unless a batch with its id is already known. */
    void download(Batch batch);

    /** Stops the batch and removes its files. */
    void delete(DownloadBatchId downloadBatchId);

    void addDownloadBatchCallback(DownloadBatchStatusCallback downloadBatchCallback);

    void removeDownloadBatchCallback(DownloadBatchStatusCallback downloadBatchCallback);

    /** Downloads wait (WAITING_FOR_NETWORK) while the active network is not of this type. */
    void updateAllowedConnectionType(ConnectionType allowedConnectionType);
}

/*
 * Stand-in for the novoda download manager (stubs/, see README). Called on the manager's callback
 * handler on each change of any batch.
 */
package com.novoda.downloadmanager;

public interface DownloadBatchStatusCallback {

    void onUpdate(DownloadBatchStatus downloadBatchStatus);
}

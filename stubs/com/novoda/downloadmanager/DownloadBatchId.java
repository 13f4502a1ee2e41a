/*
 * Stand-in for the novoda download manager (stubs/, see README). Names one batch of downloads.
 */
package com.novoda.downloadmanager;

public final class DownloadBatchId {
    private final String rawId;

    DownloadBatchId(String rawId) {
        this.rawId = rawId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadBatchId && ((DownloadBatchId) o).rawId.equals(rawId);
    }

    @Override
    public int hashCode() {
        return rawId.hashCode();
    }
}

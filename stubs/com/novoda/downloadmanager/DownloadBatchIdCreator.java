/*
 * Stand-in for the novoda download manager (stubs/, see README). Makes batch ids from text.
 */
package com.novoda.downloadmanager;

public final class DownloadBatchIdCreator {

    private DownloadBatchIdCreator() {
    }

    /** Keeps letters, digits, '-' and '_', so the id can also name a folder. */
    public static DownloadBatchId createSanitizedFrom(String rawId) {
        return new DownloadBatchId(rawId.replaceAll("[^A-Za-z0-9_-]", "_"));
    }
}

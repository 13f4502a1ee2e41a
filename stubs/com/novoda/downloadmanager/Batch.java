/*
 * Stand-in for the novoda download manager (stubs/, see README). A batch: files to download, each
 * from a network address to a path under the batch's storage root.
 */
package com.novoda.downloadmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Batch {
    final StorageRoot storageRoot;
    final DownloadBatchId downloadBatchId;
    final List<String> addresses = new ArrayList<>();
    final List<File> files = new ArrayList<>();

    private Batch(StorageRoot storageRoot, DownloadBatchId downloadBatchId) {
        this.storageRoot = storageRoot;
        this.downloadBatchId = downloadBatchId;
    }

    /** The title names the batch in notifications, which the app hides. */
    public static BatchBuilder with(StorageRoot storageRoot, DownloadBatchId downloadBatchId, String title) {
        return new BatchBuilder(new Batch(storageRoot, downloadBatchId));
    }

    public static final class BatchBuilder {
        private final Batch batch;

        private BatchBuilder(Batch batch) {
            this.batch = batch;
        }

        public BatchFileBuilder downloadFrom(String networkAddress) {
            return new BatchFileBuilder(this, networkAddress);
        }

        public Batch build() {
            return batch;
        }
    }

    public static final class BatchFileBuilder {
        private final BatchBuilder parent;
        private final String address;
        private String path = "";
        private String fileName;

        private BatchFileBuilder(BatchBuilder parent, String address) {
            this.parent = parent;
            this.address = address;
            this.fileName = address.substring(address.lastIndexOf('/') + 1);
        }

        /** path is relative to the storage root ("" for the root itself). */
        public BatchFileBuilder saveTo(String path, String fileName) {
            this.path = path;
            this.fileName = fileName;
            return this;
        }

        public BatchBuilder apply() {
            File dir = new File(parent.batch.storageRoot.path(), path);
            parent.batch.addresses.add(address);
            parent.batch.files.add(new File(dir, fileName));
            return parent;
        }
    }
}

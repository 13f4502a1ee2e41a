/*
 * Progress callback: receives float progress and reports whether the work is finished.
 */
package com.ixnovik.app.util;

public interface ProgressListener {

    boolean isFinished();

    void onProgress(float progress);
}

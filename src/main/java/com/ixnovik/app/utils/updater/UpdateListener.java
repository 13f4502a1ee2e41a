/*
 * Callbacks sent during an update run: phase changes, progress, exclusive-area requests, and the
 * final success or error.
 */
package com.ixnovik.app.utils.updater;

public interface UpdateListener {
    void onSuccess(UpdateFile updateFile);
    void onError(int errorType, UpdateFile updateFile);
    boolean enterExclusiveArea(Object sender, UpdateFile updateFile);
    void onEnterPhase(int newPhase, UpdateFile updateFile);
    void onProgress(float progress, UpdateFile updateFile);
}

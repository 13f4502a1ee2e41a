/*
 * Registry that holds each listener through a weak reference under a tag and forwards every
 * UpdateListener call to the listeners still reachable. A put with a tag already in use replaces
 * the earlier listener. put, remove and all forwarding run under one lock.
 */
package com.ixnovik.app.utils.updater;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class WeakListenerMap implements ListenerRegistry {
    private final Object lock = new Object();
    /**
     * When a listener is collected its entry stays in the map; forwarding skips it, but length
     * still counts it.
     */
    private final HashMap<String, WeakReference<UpdateListener>> listeners = new HashMap<>();

    @Override
    public void onSuccess(UpdateFile updateFile) {
        synchronized (lock) {
            // Callbacks run while the registry lock is held, so a listener that puts or removes
            // from another thread waits until the loop ends. The loop runs over a copy, so one
            // that does so from a callback on this thread changes the map but not the loop.
            for(Map.Entry<String, WeakReference<UpdateListener>> reference : new HashMap<>(listeners).entrySet()) {
                UpdateListener listener = reference.getValue().get();
                if(listener != null)
                    listener.onSuccess(updateFile);
            }
        }
    }

    @Override
    public void put(String tag, UpdateListener listener) {
        synchronized (lock) {
            // Only a weak reference is kept, so the caller must keep the listener reachable for it
            // to keep getting callbacks.
            listeners.put(tag, new WeakReference<>(listener));
        }
    }

    @Override
    public void onError(int errorCode, UpdateFile updateFile) {
        synchronized (lock) {
            for(Map.Entry<String, WeakReference<UpdateListener>> reference : new HashMap<>(listeners).entrySet()) {
                UpdateListener listener = reference.getValue().get();
                if(listener != null)
                    listener.onError(errorCode, updateFile);
            }
        }
    }

    @Override
    public boolean enterExclusiveArea(Object sender, UpdateFile updateFile) {
        synchronized (lock) {
            for(Map.Entry<String, WeakReference<UpdateListener>> reference : new HashMap<>(listeners).entrySet()) {
                UpdateListener listener = reference.getValue().get();
                if(listener != null)
                    listener.enterExclusiveArea(sender, updateFile);
            }
        }
        // Always false, whatever the listeners return; UpdateService decides entry from length
        // instead.
        return false;
    }

    @Override
    public void remove(String tag) {
        synchronized (lock) {
            listeners.remove(tag);
        }
    }

    @Override
    public void onEnterPhase(int newPhase, UpdateFile updateFile) {
        synchronized (lock) {
            for(Map.Entry<String, WeakReference<UpdateListener>> reference : new HashMap<>(listeners).entrySet()) {
                UpdateListener listener = reference.getValue().get();
                if(listener != null)
                    listener.onEnterPhase(newPhase, updateFile);
            }
        }
    }

    @Override
    public void onProgress(float progress, UpdateFile updateFile) {
        synchronized (lock) {
            for(Map.Entry<String, WeakReference<UpdateListener>> reference : new HashMap<>(listeners).entrySet()) {
                UpdateListener listener = reference.getValue().get();
                if(listener != null)
                    listener.onProgress(progress, updateFile);
            }
        }
    }

    @Override
    public int length() {
        // Counts every entry, including those whose listener has been collected.
        return listeners.size();
    }
}

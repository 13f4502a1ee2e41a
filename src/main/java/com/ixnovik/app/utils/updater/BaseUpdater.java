/*
 * Base for update listeners that remember the last phase and progress they saw and run work
 * against a context held only through a weak reference. attach swaps in a new context under the
 * lock and then calls onReset. runWithContext and callWithContext run an action under that same
 * lock, and only while the context is still reachable. Because of this, awaitIdle returns once any
 * such action in progress has finished. Subclasses supply the success and error callbacks.
 */
package com.ixnovik.app.utils.updater;

import android.content.Context;
import android.util.Log;

import com.ixnovik.app.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Listener that keeps the current phase and progress and runs actions
 * against a weakly referenced context.
 */
public abstract class BaseUpdater<T extends Context> implements UpdateListener {

    /**
     * Last phase passed to onEnterPhase; UpdateService reads this and progress directly to replay
     * state to new listeners and to build its status.
     */
    protected int phase = 0;
    /**
     * Percentage kept within 0..100 by onProgress and reset to 0 on every phase change.
     */
    protected float progress = 0;
    protected boolean finished;

    private final Object lock = new Object();

    private WeakReference<T> contextRef;


    protected BaseUpdater(T context) {
        contextRef = new WeakReference<>(context);
    }

    protected void onReset(T context){}
    public final void attach(T context) {
        Log.e("Updates", "Attach");
        synchronized (lock) {
            this.contextRef = new WeakReference<>(context);
        }
        onReset(context);
    }
    /**
     * The empty block only takes and releases the lock, so this blocks until a running attach,
     * runWithContext or callWithContext on another thread lets go of it.
     */
    public final void awaitIdle() {
        synchronized (lock) {
        }
    }

    /**
     * Returns null both when the context is gone and when the action returns null; callers here
     * wrap the result in Boolean.TRUE.equals, so either case counts as false.
     */
    protected final <F> F callWithContext(AppUtils.Mapper<T, F> action, String actionName) {
        synchronized (lock) {
            if(contextRef == null) {
                return null;
            }
            T context = contextRef.get();
            if(context != null)
                return action.apply(context);
            else
                return null;
        }
    }
    protected final boolean runWithContext(AppUtils.Consumer<T> action, String actionName) {
        synchronized (lock) {
            if(contextRef == null) {
                return false;
            }
            T context = contextRef.get();
            if(context != null) {
                action.accept(context);
                return true;
            } else
                return false;
        }
    }

    @Override
    public void onEnterPhase(int newPhase, UpdateFile updateFile) {
        phase = newPhase;
        progress = 0;
    }
    @Override
    public void onProgress(float progress, UpdateFile updateFile) {
        if(Float.isNaN(progress) || Float.isInfinite(progress))
            progress = 0;
        // Example: 150 becomes 100 and -3 becomes 0, while NaN or infinity were already turned
        // into 0 above.
        this.progress = Math.max(0, Math.min(progress, 100));
    }

    @Override
    public abstract void onSuccess(UpdateFile updateFile);

    @Override
    public abstract void onError(int errorType, UpdateFile updateFile);

}

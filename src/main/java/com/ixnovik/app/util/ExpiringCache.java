/*
 * Loads a value lazily through a Producer and keeps it for one hour, reloading on the first get
 * after it expires or after invalidate. The loader is held only through a SoftReference: once it
 * is collected, get returns null until setLoader supplies another.
 */
package com.ixnovik.app.util;

import java.lang.ref.SoftReference;

public class ExpiringCache<T> {
    private SoftReference<AppUtils.Producer<T>> loader;
    private long loadedAt;
    private static final long CACHE_INVALIDATE_MS = 3600 * 1000L;

    private T value;

    public ExpiringCache(AppUtils.Producer<T> loader) {
        this.loader = new SoftReference<>(loader);
        loadedAt = -1;
    }

    public T get() {
        long now = System.currentTimeMillis();
        if (loadedAt < 0 || (now - loadedAt) > CACHE_INVALIDATE_MS) {
            AppUtils.Producer<T> p = loader.get();
            if (p == null)
                return null;
            value = p.run();
            loadedAt = now;
        }
        return value;
    }

    public void invalidate() {
        loadedAt = -1;
    }

    public void setLoader(AppUtils.Producer<T> loader) {
        this.loader = new SoftReference<>(loader);
    }
}

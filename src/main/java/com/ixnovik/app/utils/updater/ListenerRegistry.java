/*
 * Update listener that forwards callbacks to listeners stored under string keys.
 */
package com.ixnovik.app.utils.updater;

public interface ListenerRegistry extends UpdateListener
{
    void put(String key, UpdateListener listener);
    void remove(String key);
    int length();
}

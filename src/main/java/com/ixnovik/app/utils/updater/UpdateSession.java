/*
 * Gives access to a session's views and binds or unbinds them.
 */
package com.ixnovik.app.utils.updater;

public interface UpdateSession {
    UpdateViews getViews();
    void bindViews();
    void unbindViews();
}

/*
 * Loads a SQLCipher cursor off the main thread through the subclass's query(), keeps the latest
 * cursor, and closes any cursor it replaces or can no longer deliver. Starting redelivers the
 * cached cursor and reloads when there is none or the content changed. Stopping cancels a running
 * load, and resetting also closes the cursor. If setContentFilter was called before starting,
 * matching local broadcasts mark the content as changed, which reloads it while the loader is
 * started.
 */
package com.ixnovik.app.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.sqlcipher.Cursor;

public abstract class ObservingCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Holds the cursor last handed to deliverResult; the loader owns it and closes it when it is
     * replaced or on reset.
     */
    Cursor cursor = null;
    BroadcastReceiver contentReceiver;
    IntentFilter contentFilter;

    public ObservingCursorLoader(Context context) {
        super(context);
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        // After a reset no one will read the cursor, so it is closed instead of kept.
        if (isReset()) {
            closeCursor(newCursor);
            return;
        }

        Cursor oldCursor = cursor;
        cursor = newCursor;

        if (isStarted())
            super.deliverResult(newCursor);

        // The old cursor is closed only after the new one was delivered, and not when
        // onStartLoading redelivers the same object.
        if (oldCursor != null && oldCursor != newCursor)
            closeCursor(oldCursor);
    }

    public abstract Cursor query();

    @Override
    public Cursor loadInBackground() {
        Cursor newCursor = query();

        // forces the query to run on the background thread
        if (newCursor != null)
            newCursor.getCount();

        return newCursor;
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        // A cursor loaded after cancellation is never delivered, so it is closed here.
        closeCursor(cursor);
    }

    public void setContentFilter(IntentFilter filter) {
        contentFilter = filter;
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        closeCursor(cursor);
        cursor = null;

        if (contentFilter != null) {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(contentReceiver);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }

        if (contentFilter != null) {
            // The receiver of an earlier start is dropped first, so one receiver stays registered.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contentReceiver);
            contentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };

            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(contentReceiver, contentFilter);
        }

        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}

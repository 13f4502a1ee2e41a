package com.ixnovik.app.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.util.Pair;
import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnovik.app.database.Campaign;
import com.ixnovik.app.database.RestaurantDatabase;

import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Background loader for promoted restaurants and campaigns. It reloads when a broadcast matching
 * the intent filter arrives.
 */
public class DatabaseCursorLoader extends AsyncTaskLoader<Pair<Cursor,List<Campaign>>> {
    BroadcastReceiver contentReceiver;
    IntentFilter intentFilter;
    Pair<Cursor,List<Campaign>> lastResult = null;

    public DatabaseCursorLoader(Context context) {
        super(context);
    }

    /**
     * Frees a result that is no longer delivered by closing and clearing what it holds. Null is
     * ignored.
     */
    private void releaseResources(Pair<Cursor,List<Campaign>> data) {
        if (data != null) {
            if (data.first != null && !data.first.isClosed()) {
                data.first.close();
            }
            if (data.second != null) {
                data.second.clear();
            }
        }
    }

    @Override
    public void deliverResult(Pair<Cursor,List<Campaign>> data) {
        if (isReset()) {
            // An asynchronous query came in while the loader is stopped. We don't need the result.
            releaseResources(data);
            return;
        }

        // lastResult is kept so onStartLoading can redeliver it without a new query.
        Pair<Cursor,List<Campaign>> oldResult = lastResult;
        lastResult = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(data);
        }

        // Now that the new result is delivered the old one is no longer in use.
        if (oldResult != null && oldResult != data) {
            // The identity check keeps the result just delivered from being freed when
            // onStartLoading passes the same object back in.
            releaseResources(oldResult);
        }
    }

    @Override
    public Pair<Cursor,List<Campaign>> loadInBackground() {
        Cursor cursor = RestaurantDatabase.getPromotedRestaurants();
        List<Campaign> campaigns = RestaurantDatabase.getCampaigns();
        if (cursor != null) {
            // Fill the cursor while still on the background thread
            cursor.getCount();
        }

        return Pair.create(cursor, campaigns);
    }

    @Override
    public void onCanceled(Pair<Cursor,List<Campaign>> data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    public void setIntentFilter(IntentFilter intentFilter) {
        this.intentFilter = intentFilter;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Reset drops the cached result, so the next start forces a fresh load.
        releaseResources(lastResult);
        lastResult = null;

        // if we've got a receiver, unregister it for now
        if (intentFilter != null) {
            // The receiver is only registered when a filter is set, so unregistering follows the
            // same condition.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contentReceiver);
        }
    }

    @Override
    protected void onStartLoading() {
        if (lastResult != null) {
            deliverResult(lastResult);
        }

        if (intentFilter != null) {
            // A matching broadcast marks the content as changed, which reloads while started and
            // is picked up by takeContentChanged on the next start. The receiver of an earlier
            // start is dropped first, so one receiver stays registered.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contentReceiver);
            contentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(contentReceiver, intentFilter);
        }

        // Reload when content changed while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || lastResult==null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}

/*
 * Serves Picasso requests whose URI scheme is "alm" by reading image bytes from RestaurantDatabase
 * instead of the network. The URI host picks the source table and the first path segment gives an
 * id; any other host reads a gallery blob, where the first segment is a row position and the
 * second a restaurant id. The bytes are wrapped in an okio Buffer and reported to Picasso as
 * loaded from disk.
 */
package com.ixnovik.app.custom;

import android.database.Cursor;
import android.util.SparseArray;

import com.ixnovik.app.database.RestaurantDatabase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.lang.ref.WeakReference;
import java.util.List;

import okio.Buffer;

public class DatabaseImageHandler extends RequestHandler {
    /**
     * Keyed by restaurant id, shared by every instance and guarded by synchronizing on the array
     * itself.
     */
    public static final SparseArray<WeakReference<Cursor>> cursorCache = new SparseArray<>();

    public DatabaseImageHandler() {
        super();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "alm".equals(data.uri.getScheme());
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) {
        byte[] data;
        String host = request.uri.getHost();
        List<String> path = request.uri.getPathSegments();
        // A URI with no path segments or a non-numeric first segment throws here, so the load
        // fails.
        int id = Integer.parseInt(path.get(0));

        switch (host) {
            case "restaurant":
                data = RestaurantDatabase.getProfileImage(id);
                break;
            case "promoted":
                data = RestaurantDatabase.getPromotedImage(id);
                break;
            case "campaign":
                data = RestaurantDatabase.getCampaignImage(id);
                break;
            default:
                int restaurantId = Integer.parseInt(path.get(1));
                // Gallery cursors are cached per restaurant behind weak references. Repeated loads
                // reuse one cursor until it is collected, and then a fresh query replaces it.
                // Picasso loads on several threads, so the cache and a cursor's position serve one
                // load at a time.
                synchronized (cursorCache) {
                    WeakReference<Cursor> reference = cursorCache.get(restaurantId);
                    Cursor cursor;
                    if (reference==null || (cursor = reference.get())==null) {
                        cursor = RestaurantDatabase.getGalleryItems(restaurantId);
                        cursorCache.put(restaurantId, new WeakReference<>(cursor));
                    }
                    cursor.moveToPosition(id);
                    // Column 1 of the gallery row holds the image bytes.
                    data = cursor.getBlob(1);
                }
        }

        Buffer source = new Buffer();
        source.write(data);


        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}

package com.ixnovik.app.update;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixnovik.app.util.AppUtils;

import java.util.Arrays;

/**
 * Observes changes on a set of keys. Runs the fallback when the "result" query parameter of the
 * URI is false, and the callback when the URI fragment equals the expected one.
 */
@SuppressWarnings("WeakerAccess")
public class PathChangeObserver extends ContentObserver {

    private final String expectedFragment;
    private final AppUtils.Consumer<String> callback;
    private final String[] paths;
    private final Runnable fallback;

    /**
     * Creates a new {@code ContentObserver}.
     *
     * @param paths            Keys this object will observe. The URI path with every {@code '/'}
     *                         removed must be one of them.
     * @param expectedFragment The fragment that triggers the callback.
     * @param callback         The method to execute if {@code expectedFragment} is passed on the
     *                         URI.
     * @param fallback         The {@link Runnable} to execute in case the result parameter in the
     *                         URI is {@code false}. May be {@code null}.
     */
    public PathChangeObserver(String[] paths, String expectedFragment,
                              AppUtils.Consumer<String> callback, Runnable fallback,
                              Handler mainHandler) {
        super(mainHandler);
        this.expectedFragment = expectedFragment;
        this.callback = callback;
        this.paths = paths;
        this.fallback = fallback;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // A URI with no path is ignored before any key or parameter is read. The key is the path
        // with its slashes removed, so "/up/date" becomes "update".
        String rawPath = uri.getPath();
        if (rawPath == null) return;

        /* Gets rid of the '/' characters to build the key */
        rawPath = rawPath.replace("/", "");

        /* If this is not the key that was modified, don't bother */
        if(!Arrays.asList(paths).contains(rawPath)) return;

        String fragment = uri.getFragment();
        // A missing or false "result" counts as failure. The fallback then runs for any observed
        // key, whatever the fragment.
        if (!uri.getBooleanQueryParameter("result", false)) {
            if(fallback != null) fallback.run();
            return;
        }

        // Reached only when result is true. An empty or absent fragment is logged, and neither the
        // callback nor the fallback runs.
        if (TextUtils.isEmpty(fragment)) {
            Log.e("Observer", "null segment");
            return;
        }

        /* Ignore fragments not related to this observer */
        if (!fragment.equals(expectedFragment)) return;

        // The received fragment equals expectedFragment here, so passing either gives the same
        // value.
        callback.accept(expectedFragment);
    }
}

/*
 * Map SDK stand-in (stubs/, see README): a plain stand-in for the map SDK and its renderer, which
 * can't be had here. It holds the annotations, centre and zoom it is given and calls the app's
 * listeners as the SDK would; it draws nothing real.
 *
 * It carries no developer key: initializeSKMaps answers with SKDeveloperKeyException, as the SDK
 * does without one, so the map screen shows its "API_KEY not set" error. No key exists anywhere.
 * Only a test's own call may put it into its initialized state: the package-private
 * setInitializedForTests(boolean), reachable only from a class of this package in the test
 * sources, lets a test reach the map screen's own code behind that gate.
 */
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    /** Asks the SDK to update its map resources to this version on the next initialization. */
    public boolean updateToLatestSDKVersion;

    private volatile boolean initialized;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    /**
     * Without a developer key the SDK refuses to start: the listener is never called.
     */
    public void initializeSKMaps(Context context, SKMapsInitializationListener listener, SKMapsInitSettings settings) {
        throw new SKDeveloperKeyException("API_KEY not set");
    }

    /** Test-only (see the top of this file). */
    static void setInitializedForTests(boolean value) {
        INSTANCE.initialized = value;
    }
}

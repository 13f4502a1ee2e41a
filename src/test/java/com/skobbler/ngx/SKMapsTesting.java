package com.skobbler.ngx;

/**
 * The test's own call that opens the map SDK stand-in's key gate (see stubs/com/skobbler/ngx/SKMaps):
 * the SDK counts as initialized, so the map screen's own code behind the gate runs. No key is made.
 */
public final class SKMapsTesting {
    public static void initialize() {
        SKMaps.setInitializedForTests(true);
    }

    /** Back to the SDK as shipped: not initialized, without a key. */
    public static void reset() {
        SKMaps.setInitializedForTests(false);
    }
}

package com.parse;

/** Lets tests re-initialize Parse through the app's own init path (Parse.destroy is package-private). */
public final class ParseReset {

    public static void destroy() {
        try {
            Parse.destroy();
        } catch (NullPointerException noNotifier) {
            // Without the ACCESS_NETWORK_STATE grant (Robolectric grants none) the command cache
            // starts with no connectivity notifier, and destroy stops at removing its listener.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }

    private ParseReset() {
    }
}

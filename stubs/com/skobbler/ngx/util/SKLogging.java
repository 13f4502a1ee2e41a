/*
 * Map SDK stand-in (stubs/, see README; SKMaps.java says what it does): the SDK's log, written to
 * the Android log.
 */
package com.skobbler.ngx.util;

import android.util.Log;

public class SKLogging {
    public static void writeLog(String tag, String message, int level) {
        Log.d(tag, message);
    }
}

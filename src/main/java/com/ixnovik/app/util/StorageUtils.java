/*
 * Chooses an app storage directory with enough free space, measures the free bytes on a file
 * system, and shows a blocking dialog when the API key is missing. getStoragePath relies on
 * getAvailableBytes, which returns 0 for a path it cannot examine, so such a path never counts as
 * having room.
 */
package com.ixnovik.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ixnovik.app.R;
import com.skobbler.ngx.util.SKLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtils {

    /**
     * Uses the internal files dir when the data partition has at least 50 MB (52428800 bytes).
     * Only when it does not is the external files dir checked for the same amount. Otherwise it
     * falls back to internal, then external, whatever their free space, and returns null only when
     * the context is null or neither dir exists.
     */
    public static String getStoragePath(Context context) {
        // 50 MB needed on a storage.
        if (getAvailableBytes(Environment.getDataDirectory().getPath()) >= 52428800L) {
            if (context != null && context.getFilesDir() != null) {
                return context.getFilesDir().getPath();
            }
        } else if (context != null &&
            context.getExternalFilesDir(null) != null &&
            getAvailableBytes(context.getExternalFilesDir(null).toString())
                >= 52428800L) {
            return context.getExternalFilesDir(null).toString();
        }
        SKLogging.writeLog(
            "SKMaps", "There is not enough memory on any storage, but return internal memory",
            0);
        if (context != null && context.getFilesDir() != null) {
            return context.getFilesDir().getPath();
        } else if (context != null && context.getExternalFilesDir(null) != null) {
            return context.getExternalFilesDir(null).toString();
        }
        return null;
    }

    /// Returns the number of free bytes on the file system containing the file path given.
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public static long getAvailableBytes(String path) {

        // getAvailableBytes is looked up by reflection so the code also runs where that method is
        // missing. The fallback multiplies the deprecated block count by the block size, casting
        // to long first so a large product does not overflow int.
        Method getAvailableMemorySize = null;

        StatFs statFs = null;

        try {
            statFs = new StatFs(path);
        } catch (IllegalArgumentException e) {
            SKLogging.writeLog("SplashActivity",
                "Exception when creating StatF ; message = " + e, 0);
        }

        if (statFs != null) {
            try {
                getAvailableMemorySize = statFs.getClass().getMethod("getAvailableBytes");
            } catch (NoSuchMethodException exception) {
                SKLogging.writeLog("SKMaps",
                    "Exception at getAvailableMemorySize method = " + exception.getMessage(),
                    0);
            }
        } else {
            // A path StatFs cannot read counts as zero free bytes.
            return 0;
        }

        if (getAvailableMemorySize != null) {
            SKLogging.writeLog("SKMaps", "Using new API for getAvailableMemorySize method !!!",
                0);

            try {
                return (Long) getAvailableMemorySize.invoke(statFs);
            } catch (IllegalAccessException | InvocationTargetException e) {
                return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
            }
        }

        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    /**
     * The dialog cannot be dismissed, and its only button kills the app's own process.
     */
    public static void showApiKeyError(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error");
        builder.setMessage("API_KEY not set");
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.ok_label),
            (di, i) -> android.os.Process.killProcess(android.os.Process.myPid()));
        builder.show();
    }
}

/*
 * Attaches database and update diagnostics to ACRA crash reports as custom key/value data, and
 * sends handled exceptions. ACRA keeps custom data and includes it in later reports, so values set
 * by reportDatabaseState, reportLastUpdate and the others describe the state at the time of
 * whatever report is sent next. Database and comments updates use separate keys, so neither
 * overwrites the other.
 */
package com.ixnovik.app.util;

import android.util.Log;

import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.database.RestaurantDatabase;
import com.ixnovik.app.utils.updater.UpdateFile;

import java.util.Date;

import org.acra.ACRA;

/**
 * Helper class to collect data on crash reports, related to the database.
 */
public class CrashReporter {

    public static void reportException(Throwable t) {
        // The false argument sends the report without ending the app.
        ACRA.getErrorReporter().handleException(t, false);
    }

    public static void reportCorruption() {
        // The flag is set before sending so this report carries it, and it stays set for any later
        // report.
        ACRA.getErrorReporter().putCustomData("CORRUPTION", "true");
        // A private exception type lets corruption reports be told apart by their exception class.
        ACRA.getErrorReporter().handleException(new CorruptionException());
    }

    public static void recordTimestamp(String key) {
        // Stores the current time as text under the caller's key and overwrites any earlier value
        // for that key.
        ACRA.getErrorReporter().putCustomData(key, new java.util.Date().toString());
    }

    public static void reportDatabaseState(RestaurantDatabase.OpenResult openResult) {
        // A failed open leaves any earlier version and path values in place.
        if(!openResult.ok) return;
        ACRA.getErrorReporter().putCustomData("DB version", String.valueOf(openResult.version));
        ACRA.getErrorReporter().putCustomData("DB path", openResult.path);
    }

    public static void reportIntegrity(String result) {
        // Keeps at most 30 characters: a 45-character result becomes its first 30 plus " ...",
        // while 30 or fewer pass unchanged.
        String msg = (result.length() > 30 ? result.substring(0, 30) + " ..." : result);
        ACRA.getErrorReporter().putCustomData("INTEGRITY", msg);
    }

    public static void reportLastUpdateMd5(String md5, UpdateFile update) {
        // Comments-database updates get a "(comments)" suffix, so their md5 does not overwrite the
        // main database's entry.
        String key = "LastUpdate_md5" + (update.forComments ? "(comments)" : "");

        ACRA.getErrorReporter().putCustomData(key, md5);
        Log.d(key, md5);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public static void reportLastUpdate(boolean mobile, UpdateFile update) {
        String[] keys = {
            "LastUpdate_db_running_version", "LastUpdate_version", "LastUpdate_incremental",
            "LastUpdate_url", "LastUpdate_date", "LastUpdate_mobile",
        };

        // Both branches store the same six values; only the key suffix differs.
        if (update.forComments) {
            ACRA.getErrorReporter()
                .putCustomData(keys[0] + "(comments)", AppPreferences.getDbVersionDate().toString());
            ACRA.getErrorReporter().putCustomData(keys[1] + "(comments)", update.version.toString());
            ACRA.getErrorReporter().putCustomData(keys[2] + "(comments)", update.downloaded.toString());
            ACRA.getErrorReporter().putCustomData(keys[3] + "(comments)", update.uri.toString());
            recordTimestamp(keys[4] + "(comments)");
            ACRA.getErrorReporter().putCustomData(keys[5] + "(comments)", String.valueOf(mobile));
        } else {
            ACRA.getErrorReporter().putCustomData(keys[0], AppPreferences.getDbVersionDate().toString());
            ACRA.getErrorReporter().putCustomData(keys[1], update.version.toString());
            ACRA.getErrorReporter().putCustomData(keys[2], update.downloaded.toString());
            ACRA.getErrorReporter().putCustomData(keys[3], update.uri.toString());
            recordTimestamp(keys[4]);
            ACRA.getErrorReporter().putCustomData(keys[5], String.valueOf(mobile));
        }
    }

    private static class CorruptionException extends RuntimeException {

    }
}

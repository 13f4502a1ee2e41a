/*
 * Holds the database's current version date, a downloaded copy's version date and file path, and
 * the last check time, persisted in preferences with -1 and empty-path defaults. The usual order
 * is load, hasPendingDownload, applyDownload, then save, since applyDownload changes only the
 * fields.
 */
package com.ixnovik.app.database;

import android.content.Context;

import com.ixnovik.app.R;

import java.io.File;

public class DbVersionInfo {
    public long versionDate;
    public long versionDateDownload;
    public long lastChecked;
    public String downloadPath;

    public static DbVersionInfo load(PreferencesStore prefs, Context context) {
        DbVersionInfo info = new DbVersionInfo();
        info.versionDate = prefs.getLong(
                context.getString(R.string.alamesa_preferences_db_comments_version_date), -1);
        info.versionDateDownload = prefs.getLong(
                context.getString(R.string.alamesa_preferences_db_comments_version_date_download), -1);
        info.downloadPath = prefs.getStringOrDefault(
                context.getString(R.string.alamesa_preferences_db_comments_version_date_download_path), "");
        info.lastChecked = prefs.getLong(
                context.getString(R.string.alamesa_preferences_db_comments_last_checked), -1);
        return info;
    }

    public static void save(DbVersionInfo info, PreferencesStore prefs, Context context) {
        prefs.putLong(context.getString(R.string.alamesa_preferences_db_comments_version_date), info.versionDate);
        prefs.putLong(context.getString(R.string.alamesa_preferences_db_comments_version_date_download), info.versionDateDownload);
        prefs.putLong(context.getString(R.string.alamesa_preferences_db_comments_last_checked), info.lastChecked);

        // A path is kept only if it is non-empty, present on disk and names a .db file; otherwise
        // an empty path is stored, which hasPendingDownload reads as no download.
        boolean validPath = !info.downloadPath.equals("")
                && new File(info.downloadPath).exists()
                && new File(info.downloadPath).getName().endsWith(".db");

        prefs.putString(
                context.getString(R.string.alamesa_preferences_db_comments_version_date_download_path),
                validPath ? info.downloadPath : "");
    }

    public boolean applyDownload(Context context) {
        boolean success = RestaurantDatabase.importFromFile(downloadPath);
        // The file is deleted and the download fields cleared whether or not the import succeeded,
        // so a failed import must be downloaded again.
        new File(downloadPath).delete();
        downloadPath = "";

        if (success)
            versionDate = versionDateDownload;

        versionDateDownload = -1;
        return success;
    }

    public boolean hasPendingDownload() {
        // Also false when the downloaded version date equals the current one.
        return !downloadPath.equals("") && versionDateDownload != versionDate;
    }
}

/*
 * Finds update information and reads the settings around it. findUpdateInfo tries each reachable
 * address in order and parses the first text it can fetch into an UpdateFile. getUpdateUrls picks
 * the addresses to try. isDownloadManagerEnabled checks whether the system download provider is
 * switched on.
 */
package com.ixnovik.app.utils.updater;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixnovik.app.R;
import com.ixnovik.app.database.AppPreferences;
import com.ixnovik.app.util.NetworkUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class UpdateChecker {

    public static UpdateFile findUpdateInfo(String[] uris)
    {
        // Returns null at once when no address answers, before any HTTP client is built.
        ArrayList<String> available = NetworkUtils.filterReachable(uris);
        if(available.size() == 0)
            return null;

        OkHttpClient httpClient = NetworkUtils.createHttpClient();

        for(String url : available)
        {
            // An address whose fetch gives null is skipped; the first text fetched wins, whatever
            // it parses to.
            String info = NetworkUtils.fetchString(httpClient, url, null);
            if(info == null)
                continue;
            UpdateFile updateFile = new UpdateFile();
            updateFile.setVersionInfo(info);
            return updateFile;
        }
        return null;
    }

    /**
     * The addresses of an update address array, or those of the setting that replaces it
     * (update_url, comments_update_url: addresses separated by spaces) when one is stored.
     */
    public static String[] getUpdateUrls(Context context, int arrayResId) {
        // Only the comments array maps to comments_update_url; any other resource id reads
        // update_url.
        String key = arrayResId == R.array.alamesa_comments_update_url ? "comments_update_url" : "update_url";
        String urls = AppPreferences.getServerSetting(context, key, null);
        // Trimming first keeps a leading space from producing an empty first address; a stored " a
        // b " yields the two addresses a and b.
        return urls != null ? urls.trim().split("\\s+") : context.getResources().getStringArray(arrayResId);
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        int mode = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        // The default state counts as enabled; every disabled state gives false.
        return mode == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || mode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}

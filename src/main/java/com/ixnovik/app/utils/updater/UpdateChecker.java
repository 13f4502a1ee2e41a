package com.ixnovik.app.utils.updater;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixnovik.app.util.NetworkUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

/**
 * Finds update descriptions by fetching from the first reachable URLs.
 */
public class UpdateChecker {

    /**
     * Returns the first reachable URL whose body can be fetched, parsed into an UpdateFile.
     * Returns null if none is reachable or every fetch fails.
     */
    public static UpdateFile findUpdateInfo(String[] uris)
    {
        ArrayList<String> available = NetworkUtils.filterReachable(uris);
        if(available.size() == 0)
            return null;

        OkHttpClient httpClient = NetworkUtils.createHttpClient();

        for(String url : available)
        {
            String info = NetworkUtils.fetchString(httpClient, url, null);
            if(info == null)
                continue;
            UpdateFile updateFile = new UpdateFile();
            updateFile.setVersionInfo(info);
            return updateFile;
        }
        return null;
    }

    public static boolean isDownloadManagerEnabled(Context context) {
        int mode = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        // The default state counts as enabled, so only an explicit disable returns false.
        return mode == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || mode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}

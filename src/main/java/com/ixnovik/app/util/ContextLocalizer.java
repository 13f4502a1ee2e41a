package com.ixnovik.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.ixnovik.app.database.AppPreferences;

import java.util.Locale;

/**
 * Gives a context whose resources use the stored language (AppPreferences.getLanguage), so each
 * screen and the Application read their strings in it. The device language is used while no
 * language has been loaded yet.
 */
public class ContextLocalizer {

    public static Context localize(Context base) {
        String language = AppPreferences.getLanguage();
        Locale locale = TextUtils.isEmpty(language) ? Locale.getDefault() : new Locale(language);
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        conf.setLocale(locale);
        return base.createConfigurationContext(conf);
    }
}

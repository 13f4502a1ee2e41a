/*
 * Wraps one private SharedPreferences file, null-checking keys and string values before writes and
 * storing integer lists as a single joined string. Writes go through apply, so the in-memory value
 * changes at once while the disk write happens in the background.
 */
package com.ixnovik.app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesStore {
    private static final String SPLITTER = "\u201a\u2017\u201a";

    private SharedPreferences preferences;

    public PreferencesStore(Context context, String name) {
        preferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
    }

    public void requireKey(String key) {
        // getClass throws NullPointerException for a null key, before any edit starts.
        key.getClass();
    }

    public void requireValue(String value) {
        value.getClass();
    }

    public boolean getBoolean(String key, Boolean default_value) {
        return preferences.getBoolean(key, default_value);
    }

    public int getInt(String key, int default_value) {
        return preferences.getInt(key, default_value);
    }

    public ArrayList<Integer> getIntList(String key) {
        String savedString = preferences.getString(key, "");
        // A missing key gives an empty string, which splits into no items and so an empty list;
        // any item that is not an integer makes parseInt throw.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(TextUtils.split(savedString, SPLITTER)));
        ArrayList<Integer> result = new ArrayList<>();
        for (String item : items)
            result.add(Integer.parseInt(item));
        return result;
    }

    public long getLong(String key, long default_value) {
        return preferences.getLong(key, default_value);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getStringOrDefault(String key, String default_value) {
        return preferences.getString(key, default_value);
    }

    public void putBoolean(String key, boolean value) {
        requireKey(key);
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        requireKey(key);
        preferences.edit().putInt(key, value).apply();
    }

    public void putIntList(String key, ArrayList<Integer> items) {
        requireKey(key);
        Integer[] itemsArray = items.toArray(new Integer[items.size()]);
        // For example, [3, 7] is stored as 3 and 7 joined by SPLITTER; an empty list is stored as
        // an empty string.
        preferences.edit().putString(key, TextUtils.join(SPLITTER, itemsArray)).apply();
    }

    public void putLong(String key, long value) {
        requireKey(key);
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        requireKey(key);
        requireValue(value);
        preferences.edit().putString(key, value).apply();
    }

    public void removeInt(String key, Integer value) {
        requireKey(key);
        ArrayList<Integer> items = getIntList(key);
        // indexOf returns an int, so this removes by position, dropping the first match; a value
        // not in the list gives -1 and throws IndexOutOfBoundsException.
        items.remove(items.indexOf(value));
        putIntList(key, items);
    }
}

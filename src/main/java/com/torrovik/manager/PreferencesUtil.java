/*
 * Static wrappers that fetch the default SharedPreferences for the application context on every
 * call and read or write one typed value by key.
 */
package com.torrovik.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences.
 */
public class PreferencesUtil {
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
    }

    /**
     * The default comes back when the key is absent; a key stored with another type throws
     * ClassCastException.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}

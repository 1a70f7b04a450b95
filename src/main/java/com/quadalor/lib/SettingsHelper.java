/*
 * Reads and writes single boolean flags in the context's default shared preferences. A key that
 * was never written reads as the default the caller passes.
 */
package com.quadalor.lib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags kept in the app's default shared preferences, the same file MyApplication reads.
 */
public class SettingsHelper {
    public static boolean getBoolean(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // commit writes synchronously, so a screen opened next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }
}

/*
 * Static getter and setter pairs over the default shared preferences, one pair per settings
 * option, each keyed by one constant. Every setter commits synchronously, so a read straight
 * afterwards sees the new value. Unset values fall back per option: save-original and square photo
 * read resource defaults, movie reads false, resolution reads 0 and frames reads 2.
 */
package com.zentenia.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrivio.face.aging.R;

/**
 * The settings panel's values, kept in the default shared preferences so they survive a restart.
 */
public class AppSettings {
    /**
     * These strings are the stored keys. Renaming one leaves the old value unread, so users'
     * settings fall back to the defaults.
     */
    private static final String RESOLUTION = "settings_resolution";
    private static final String SAVE_ORIGINAL = "settings_save_original";
    private static final String DO_SQUARE_PHOTO = "settings_do_square_photo";
    private static final String DO_GENERATE_MOVIE = "settings_do_generate_movie";
    private static final String FRAMES_NUMBER = "settings_frames_number";

    /**
     * The preferences are looked up on every call; no instance is cached here.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setResolution(Context context, int resolution) {
        prefs(context).edit().putInt(RESOLUTION, resolution).commit();
    }

    /** 0 until the panel is first closed, which reads as not HD. */
    public static int getResolution(Context context) {
        return prefs(context).getInt(RESOLUTION, 0);
    }

    public static void setSaveOriginal(Context context, boolean value) {
        prefs(context).edit().putBoolean(SAVE_ORIGINAL, value).commit();
    }

    public static boolean isSaveOriginal(Context context) {
        // Until the user sets the option, the build's boolean resource decides its value.
        return prefs(context).getBoolean(SAVE_ORIGINAL,
                context.getResources().getBoolean(R.bool.settings_save_original_default));
    }

    public static void setDoSquarePhoto(Context context, boolean value) {
        prefs(context).edit().putBoolean(DO_SQUARE_PHOTO, value).commit();
    }

    public static boolean isDoSquarePhoto(Context context) {
        return prefs(context).getBoolean(DO_SQUARE_PHOTO,
                context.getResources().getBoolean(R.bool.settings_do_square_photo_default));
    }

    public static void setDoGenerateMovie(Context context, boolean value) {
        prefs(context).edit().putBoolean(DO_GENERATE_MOVIE, value).commit();
    }

    public static boolean isDoGenerateMovie(Context context) {
        return prefs(context).getBoolean(DO_GENERATE_MOVIE, false);
    }

    /**
     * The value is stored as given, with no range check.
     */
    public static void setFramesNumber(Context context, int frames) {
        prefs(context).edit().putInt(FRAMES_NUMBER, frames).commit();
    }

    /** Defaults to 2, the panel's minimum (its slider's progress 0). */
    public static int getFramesNumber(Context context) {
        return prefs(context).getInt(FRAMES_NUMBER, 2);
    }
}

/*
 * Static setters and getters for the app's private preferences file, one pair per value type. Each
 * call opens the file by name through the Context it is given, so any Context of the app reads the
 * same values.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one preferences file
 */
public class SharedPreferencesUtils {
    /**
     * Every value shares this file; renaming it leaves earlier settings behind in the old file.
     */
    private static final String FILE_NAME = "calnorex_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background and returns at once, and the in-memory copy is
        // updated first, so a get right after already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // Missing keys read as false, the same as a stored false; use contains to tell them apart.
        // Reading a key stored as another type throws ClassCastException.
        return prefs(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        // Unlike the other getters, the caller chooses the default here.
        return prefs(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A missing key reads as 0L, the same as a stored zero.
        return prefs(context).getLong(key, 0L);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string, not null.
        return prefs(context).getString(key, "");
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }
}

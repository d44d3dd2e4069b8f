package com.zaldelia.sp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用默认SharedPreferences的读写，值类型为boolean、String、int、long、float
 */
public final class SharePref {

    private SharePref() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Stores the value under its own type; other objects are stored as their string form, and
     * null removes the key.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /**
     * Reads the key with the type of the default value, which is returned when the key is absent.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return prefs.getFloat(key, (Float) defaultValue);
        }
        return prefs.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /**
     * The same file as PreferenceManager.getDefaultSharedPreferences.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

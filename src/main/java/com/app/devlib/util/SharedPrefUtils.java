/*
 * Reads and writes string, boolean, int and long values in one private SharedPreferences file.
 * Every method reopens that file through prefs, so all callers share the same keys. The save
 * methods commit asynchronously, and reads in the same process see the new value at once.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置读写（同一个 SharedPreferences 文件）
 */
public class SharedPrefUtils {
    /**
     * File name shared by all reads and writes; changing it makes previously saved values
     * unreachable.
     */
    private static final String NAME = "ralpad_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveData(Context context, String key, String value) {
        // apply() updates memory right away and writes to disk in the background, so no result
        // reports a failed write.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String obtainData(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean obtainBooleanData(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveIntData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveLongData(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long obtainLongData(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }
}

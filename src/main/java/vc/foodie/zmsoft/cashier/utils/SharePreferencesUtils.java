/*
 * Reads and writes the app's private cashier_config preferences through static helpers that each
 * fetch the file from the application instance. Writes use apply, so later reads see them at once
 * while the disk write happens in the background.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.content.Context;
import android.content.SharedPreferences;

import vc.foodie.zmsoft.cashier.DemoApplication;

/**
 * 本地配置存储（SharedPreferences）
 */
public class SharePreferencesUtils {
    private static final String SP_NAME = "cashier_config";   //配置文件名

    /**
     * Instance accessor for code that needs the SharedPreferences object itself; it is the same
     * file the static helpers use.
     */
    public SharedPreferences getSharedPreferences() {
        return getSp();
    }

    /**
     * Looked up on every call, so DemoApplication.getInstance() must already be set; Android
     * caches the SharedPreferences object per name.
     */
    private static SharedPreferences getSp() {
        return DemoApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        // A key that was never saved reads as false.
        return getSp().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getSp().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getSp().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getSp().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getSp().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getSp().edit().putLong(key, value).apply();
    }

    /**
     * @return 没有保存时返回null
     */
    public static String getString(String key) {
        return getSp().getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return getSp().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    public static void removeItem(String key) {
        // Removing a missing key does nothing; getString(key) then returns null again.
        getSp().edit().remove(key).apply();
    }
}

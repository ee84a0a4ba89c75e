package com.jalravia.security.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalravia.security.RealmConfig;

/**
 * Single access point to the app's SharedPreferences. The preferences are looked up from
 * RealmConfig.getApp() on every call, so no context has to be passed in and a new Application
 * instance is always the one used. Missing values read as "" for strings, false for booleans and 0
 * for numbers. Writes use apply(): the in-memory value is visible to the next read at once, on
 * any thread.
 */
public class SpUtil {

    private static final String SP_NAME = "jalravia_security";

    private static final SpUtil instance = new SpUtil();

    private SpUtil() {
    }

    public static SpUtil getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        return RealmConfig.getApp().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sp().getString(key, "");
    }

    public boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return sp().getInt(key, 0);
    }

    public long getLong(String key) {
        return sp().getLong(key, 0);
    }

    public void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        sp().edit().remove(key).apply();
    }
}

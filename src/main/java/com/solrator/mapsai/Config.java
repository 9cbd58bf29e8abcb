package com.solrator.mapsai;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: string values kept in one private SharedPreferences file.
 * A key never set reads as "".
 */
public class Config {
    private static final String PREFS_NAME = "config";
    private final SharedPreferences preferences;

    public Config(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers can use equals on the result directly, since a key never set yields "" rather than
     * null.
     */
    public String readConfigValue(String key) {
        return preferences.getString(key, "");
    }

    public void changeConfigValue(String key, String value) {
        // commit, so a value written just before the process ends is kept
        preferences.edit().putString(key, value).commit();
    }
}

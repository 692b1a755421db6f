/*
 * Wraps the app's default SharedPreferences in one shared instance for storing, reading, checking
 * and removing values. getInstance must be called first, because it sets the static preferences
 * handle that every other method uses.
 */
package com.dalvovio.oneworld.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtil {

    private static PreferencesUtil preferencesUtil;

    private static SharedPreferences preference;

    public static PreferencesUtil getInstance(Context context) {
        if(preferencesUtil == null) preferencesUtil = new PreferencesUtil();
        // The handle is re-read on every call, so it follows whichever context was passed most
        // recently.
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preferencesUtil;
    }

    public void setPreference(String key , Object value) {
        // Blank or null keys and null values are ignored without any error.
        if (key == null || key.trim().equals("")) {
            return;
        }else if (value == null) {
            return;
        }

        if ( value instanceof Integer) {
            preference.edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Boolean ) {
            preference.edit().putBoolean(key, (Boolean) value).commit();
        } else {
            preference.edit().putString(key, (String) value).commit();
        }
    }

    /**
     * The second argument is the default returned when the key is absent.
     */
    public boolean getPreference(String key , boolean value) {
        return preference.getBoolean(key, value);
    }

    public String getPreference(String key , String value) {
        return preference.getString(key, value);
    }

    public boolean isPreference(String key){
        return preference.contains(key);
    }

    public void removePreference(String key) {
        preference.edit().remove(key).commit();
    }
}

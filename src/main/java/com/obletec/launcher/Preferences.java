/*
 * Typed getters and setters over one private SharedPreferences file named after the package with
 * an "_preferences" suffix. Each put writes with apply, which updates the in-memory values at once
 * and saves to disk in the background, so a read straight after a put sees the new value.
 */
package com.obletec.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class Preferences {
    SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns a copy: the set SharedPreferences hands out must not be changed in place.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Set<String> value = sharedPreferences.getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public void putStringSet(String key, Set<String> value) {
        // Stores a copy, so later changes to the caller's set do not change what was saved.
        sharedPreferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}

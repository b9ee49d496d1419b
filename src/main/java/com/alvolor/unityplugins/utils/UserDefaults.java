package com.alvolor.unityplugins.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class UserDefaults {

    private static SharedPreferences PREFERENCES;

    /**
     * The first call wins, and later prefName values are ignored.
     */
    public static void init(Context context, String prefName) {
        if (PREFERENCES == null) {
            PREFERENCES = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
    }

    public static void setBoolean(String key, boolean value) {

        // Every accessor is a silent no-op, or returns its default, until init has run.
        if (PREFERENCES == null) {
            return;
        }

        PREFERENCES.edit().putBoolean(key, value).apply();
    }


    public static boolean getBoolean(String key, boolean defaultValue) {

        if (PREFERENCES == null) {
            return defaultValue;
        }

        return PREFERENCES.getBoolean(key, defaultValue);
    }


    public static void addToStringSet(String key, String value, int maxSize) {

        if (PREFERENCES == null) {
            return;
        }

        if (key == null) {
            return;
        }

        if (value == null) {
            return;
        }

        Set<String> stringSet = getStringSet(key);
        if (stringSet == null) {
            return;
        }

        // A full set takes no more values, so it never holds more than maxSize. Adding a value
        // already present to a set that is not full rewrites an unchanged set.
        if (stringSet.size() >= maxSize) {
            return;
        }

        // The set returned by SharedPreferences must not be modified in place.
        stringSet = new HashSet<String>(stringSet);
        stringSet.add(value);

        PREFERENCES.edit().putStringSet(key, stringSet).apply();
    }

    public static Set<String> getStringSet(String key) {

        if (PREFERENCES == null) {
            return null;
        }

        // Never null once initialised. A missing key gives an empty set.
        return PREFERENCES.getStringSet(key, new HashSet<String>());
    }


    public static void remove(String key) {

        if (PREFERENCES == null) {
            return;
        }

        PREFERENCES.edit().remove(key).apply();
    }

}

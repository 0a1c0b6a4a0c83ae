package com.crypho.plugins;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for cordova-plugin-secure-storage's com.crypho.plugins.SharedPreferencesHandler, written
 * from its caller QuickActionsIntentService (no published version has public store/fetch): the
 * encrypted values of one secure storage, kept in the SharedPreferences file of that name.
 */
public class SharedPreferencesHandler {
    private final SharedPreferences prefs;

    public SharedPreferencesHandler(String prefsName, Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void store(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String fetch(String key) {
        return prefs.getString(key, null);
    }
}

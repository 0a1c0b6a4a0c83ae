/*
 * Handles three Cordova actions from JavaScript: it opens the system Wi-Fi settings screen, clears
 * the app's user data, and returns a token. Any other action is passed on to the base class.
 */
package com.sap.byd.cod.systemplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SystemPlugin extends CordovaPlugin {

    protected Context getContext() {
        return cordova.getActivity();
    }

    /**
     * Generated once when the class loads, so every instance and every getToken call in one
     * process gets the same value, and a new process gets a new one.
     */
    public static final String GUT = UUID.randomUUID().toString();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showWIFISettings")) {
            Intent localIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(localIntent);
            callbackContext.success();
            return true;
        }

        if (action.equals("clearAppData")) {
            // clearApplicationUserData returns a boolean, so JavaScript receives the string "true"
            // or "false".
            callbackContext.success(String.valueOf(((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData()));
            return true;
        }

        if (action.equals("getToken")) {
            callbackContext.success(GUT);
            return true;
        }

        // Unmatched actions go to the base class, whose return value tells Cordova whether the
        // action was handled.
        return super.execute(action, args, callbackContext);
    }
}

/*
 * Returns selected managed configuration values, set by a device administrator through Android's
 * RestrictionsManager, to JavaScript through a single "get" action. execute reads the restrictions
 * Bundle via getAppRestrictions and copies six known keys into a JSON object, leaving out any that
 * are absent. Other actions are answered with an error callback.
 */
package com.sap.byd.cod.managedappconfiguration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagedAppConfigurationPlugin extends CordovaPlugin {
    private static final String TAG = ManagedAppConfigurationPlugin.class.getName();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // An empty or null action is rejected before any lookup, with an error callback and a
        // false result.
        if(TextUtils.isEmpty(action)) {
            callbackContext.error("Action cannot be empty");
            return false;
        }
        if(action.equals("get")) {
            Context ctx = cordova.getActivity();
            Bundle configs = getAppRestrictions(ctx);

            JSONObject jsonObj = new JSONObject();

            // Each key is copied only when present, so an unconfigured app receives an empty
            // object; flags are read with getBoolean and text with getString.
            if(configs.containsKey("classicSSO")) {
                jsonObj.put("classicSSO", configs.getBoolean("classicSSO"));
            }
            if(configs.containsKey("disablecertificatepinning")) {
                jsonObj.put("disablecertificatepinning", configs.getBoolean("disablecertificatepinning"));
            }
            if(configs.containsKey("systemurl")) {
                jsonObj.put("systemurl", configs.getString("systemurl"));
            }
            if(configs.containsKey("username")) {
                jsonObj.put("username", configs.getString("username"));
            }
            if(configs.containsKey("rememberpassword")) {
                jsonObj.put("rememberpassword", configs.getBoolean("rememberpassword"));
            }
            if(configs.containsKey("devicegroupidentifier")) {
                jsonObj.put("devicegroupidentifier", configs.getString("devicegroupidentifier"));
            }
            callbackContext.success(jsonObj);
            return true;
        }

        // Any action other than "get" ends here, with the action name echoed in the error message.
        callbackContext.error("Invalid action " + action);
        return false;
    }

    /**
     * Static, so it can be called without a plugin instance; the context must be able to supply
     * the restrictions system service.
     */
    public static Bundle getAppRestrictions(Context context) {
        RestrictionsManager restrictionsManager =
            (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Get any app restrictions or managed configuration settings
        // configured by the managed configuration app or an EMM
        // and pushed down to the app to be used at runtime.
        Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        return appRestrictions;
    }

}

/*
 * Cordova plugin that reads, sets and expires WebView cookies for a URL through the shared Android
 * CookieManager. execute picks one of three handlers by action name, ignoring case, and each
 * handler takes the URL as its first argument. Cookies pass to and from JavaScript as a JSON array
 * of single-key objects, each mapping a name to a value. Each handler answers through the callback
 * context and returns whether the call was handled.
 */
package com.sap.byd.cod.securecookiejar;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.sap.cloud4custex.logger.ExLOG;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureCookieJar extends CordovaPlugin {

    private final static String URL_PARAM_MISSING_ERROR="URL parameter is missing";
    private final static String INCOMPLETE_ARGUMENTS_ERROR="Incomplete arguments.";

    private final static String KEY_VAL_DELIMITER = "=";
    private final static String COOKIE_DELIMETER = ";";

    /**
     * Both an empty action and an unknown action send an error and return false, which Cordova
     * treats as an unhandled action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if(TextUtils.isEmpty(action))
        {
            callbackContext.error("Action cannot be null");
            return false;
        }

        boolean handled = true;
        if (action.equalsIgnoreCase("getCookies")) {
            handled = getCookies(args, callbackContext);
        } else if(action.equalsIgnoreCase("setCookies")){
            handled = setCookies(args, callbackContext);
        } else if(action.equalsIgnoreCase("deleteCookies")){
            handled = deleteCookies(args, callbackContext);
        }  else {
            handled = false;
            callbackContext.error("Invalid action");
        }
        return handled;
    }

    /**
     * Expects args [url]. Success is reported even when the URL has no cookies.
     */
    private boolean deleteCookies(JSONArray args, CallbackContext callbackContext) {

        if(args.length() == 0){
            callbackContext.error(URL_PARAM_MISSING_ERROR);
            return false;
        }

        try {
            String url = args.getString(0);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            if (!TextUtils.isEmpty(cookies)) {
                // each cookie of the url expires: its name with an empty value and Max-Age=0
                for (String keyValPair : cookies.split(COOKIE_DELIMETER)) {
                    // Example: the header "a=1; b=2" splits into "a=1" and " b=2"; trimming and
                    // splitting at the first '=' gives the names a and b, so a is written as "a=;
                    // Max-Age=0".
                    String key = keyValPair.trim().split(KEY_VAL_DELIMITER, 2)[0];
                    cookieManager.setCookie(url, key + KEY_VAL_DELIMITER + COOKIE_DELIMETER + " Max-Age=0");
                }
            }
            callbackContext.success("deleted");
        } catch (JSONException e) {
            ExLOG.e("SecureCookieJar:deleteCookies", "Unable to delete cookie "+e);
            return false;
        }
        return true;
    }

    /**
     * Expects args [url, [{name: value, ...}, ...]]. Values are written verbatim after '=', so any
     * attributes must already be in the value string.
     */
    private boolean setCookies(JSONArray args, CallbackContext callbackContext) {
        if(args.length() < 2){
            callbackContext.error(INCOMPLETE_ARGUMENTS_ERROR);
            return false;
        }

        try {
            String url = args.getString(0);
            JSONArray cookieJSONArray = args.getJSONArray(1);

            CookieManager cookieManager = CookieManager.getInstance();

            // each key of each object is a cookie of its own
            for (int i = 0; i < cookieJSONArray.length(); i++) {
                JSONObject jsonObject = cookieJSONArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Example: {"sid":"x1","lang":"en"} makes two calls, setCookie(url, "sid=x1")
                    // and setCookie(url, "lang=en").
                    cookieManager.setCookie(url, key + KEY_VAL_DELIMITER + jsonObject.getString(key));
                }
            }
            callbackContext.success("set");

        } catch (JSONException e) {
            ExLOG.e("SecureCookieJar:setCookies", "Unable to set cookie "+e);
            return false;
        }
        return true;
    }

    /**
     * Retrieves cookies from Android WebView's cookie manager.
     * <p>
     * The cookies are returned in JSON token format.
     *
     * @return true if successful.
     */
    private boolean getCookies(JSONArray args, CallbackContext callbackContext) {

        if(args.length() == 0){
            callbackContext.error(URL_PARAM_MISSING_ERROR);
            return false;
        }

        try {
            String url = args.getString(0);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);
            if(TextUtils.isEmpty(cookies))
            {
                // The generic catch below turns this into an error callback carrying this message.
                throw new IllegalArgumentException("No cookies were present in the cookie jar");
            }
            callbackContext.success(toJSONArray(cookies));
            return true;
        } catch (JSONException e) {
            ExLOG.e("SecureCookieJar:getCookies", "Unable to get cookie from json "+e);
        }
        catch (Exception e){
            ExLOG.e("SecureCookieJar:getCookies", "Unable to parse cookies "+ e);
            callbackContext.error(e.getMessage());
        }
        return false;
    }

    /**
     * Splits only at the first '=', so "a=1; b=x=y" becomes [{"a":"1"},{"b":"x=y"}]; a pair
     * without '=' throws ArrayIndexOutOfBoundsException, which getCookies reports through its
     * generic catch.
     */
    private JSONArray toJSONArray(String cookies) throws JSONException {
        String[] split = cookies.split(COOKIE_DELIMETER);
        JSONArray retJSONArray = new JSONArray();
        for(String keyValPair : split)
        {
            JSONObject jo = new JSONObject();
            // Reassigning split does not disturb the loop, because the enhanced for read the
            // original array once.
            split = keyValPair.trim().split(KEY_VAL_DELIMITER, 2);
            jo.put(split[0], split[1]);
            retJSONArray.put(jo);
        }
        return retJSONArray;
    }
}

/*
 * Cordova plugin that handles three JavaScript actions. It reports the display name of the store
 * that installed the app, opens the app's store listing, and copies a bundled PDF asset to
 * app-specific external storage so it can open it through a content URI. Each handled action
 * answers through the CallbackContext. Store names come from string resources looked up by name in
 * the host app's package at runtime.
 */
package com.sap.byd.cod.appdistributionplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppDistributionPlugin extends CordovaPlugin {

    private static final String GOOGLE_PLAYSTORE_URI = "https://play.google.com/store/apps/details?id=";

    private static final String GOOGLE_PLAYSTORE_ID = "com.android.vending";

    private static final String AMAZON_STORE_ID = "com.amazon.venezia";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws  JSONException{
        // Action names must match exactly; returning true tells Cordova the action was handled,
        // and the final false reports any other action as not found.
        if (action.equals("getStoreName"))
        {
            getStoreName(callbackContext);
            return true;
        }
        else if( action.equals("showAppInStore"))
        {
            showAppInStore(callbackContext);
            return true;
        }
        else if(action.equals("openEulaFile")){
            try{
                // Asset data is packed inside the APK, so it is first copied to a real file that a
                // FileProvider can expose; a file left by an earlier call is overwritten.
                InputStream inputStream = cordova.getActivity().getAssets().open("Eula.pdf");
                File file = new File(cordova.getActivity().getExternalFilesDir(null), "Eula.pdf");
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 at the end of the stream, so a 2500-byte asset is written as
                // chunks of 1024, 1024 and 452 bytes.
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // The authority must match a FileProvider declared by the host app as its package
                // name plus ".fileprovider", or getUriForFile throws IllegalArgumentException.
                Uri exposedUri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".fileprovider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(exposedUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Without this grant, the viewer app could not read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // When no installed activity handles PDFs, the generic type plus a chooser lets
                // the user pick any app.
                if (cordova.getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    cordova.getActivity().startActivity(intent);
                } else {
                    intent.setDataAndType(exposedUri, "application/octet-stream");
                    cordova.getActivity().startActivity(Intent.createChooser(intent, "Open with"));
                }
                callbackContext.success();
            } catch(IOException e){
                e.printStackTrace();
                callbackContext.error("Error opening EULA file");
                return false;
            }
            return true;
        }
        return false;
    }

    private void showAppInStore(CallbackContext callbackContext)
    {
        // take context of the activity
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The host package name fills the id query parameter, so package "com.example.app" yields
        // the listing URL ending in "?id=com.example.app".
        intent.setData(Uri.parse(GOOGLE_PLAYSTORE_URI + activity.getPackageName()));
        activity.startActivity(intent);
        callbackContext.success();
    }

    private void getStoreName(CallbackContext callbackContext)
    {
        Activity activity = cordova.getActivity();

        // get installer package to get store name
        String appStoreId = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        String packageName = cordova.getActivity().getPackageName();
        String appStoreName;

        String defaultStoreId = GOOGLE_PLAYSTORE_ID;

        // A null or empty installer, as for an app not installed by a store, is treated as the
        // default store.
        if (TextUtils.isEmpty(appStoreId))
        {
            appStoreId = defaultStoreId;
        }

        // get string resource id for each store type configured
        if (GOOGLE_PLAYSTORE_ID.equals(appStoreId))
        {
            // getIdentifier returns 0 when the host app defines no string with this name, and
            // getString(0) then throws Resources.NotFoundException.
            appStoreName = activity.getString(activity.getResources().getIdentifier("google_playstore_name", "string", packageName));;
        }
        else if (AMAZON_STORE_ID.equals(appStoreId))
        {
            appStoreName = activity.getString(activity.getResources().getIdentifier("amazon_appstore_name", "string", packageName));;
        }
        else
        {
            // Any other installer package gets the generic store name.
            appStoreName = activity.getString(activity.getResources().getIdentifier("default_appstore_name", "string", packageName));;
        }

        callbackContext.success(appStoreName);
    }
}

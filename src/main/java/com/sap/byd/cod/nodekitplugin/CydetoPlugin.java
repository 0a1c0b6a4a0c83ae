/*
 * Registers a broadcast receiver when the plugin starts and removes it on destroy. A "start" call
 * parses options from JavaScript, keeps its callback and asks the hosting activity to start
 * Cydeto. When either registered broadcast arrives, brainDidLoad sends an OK result to the kept
 * callback. That callback field is the only state shared between start and the receiver.
 */
package com.sap.byd.cod.nodekitplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.sap.cloud4custex.Aurora;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.nkapp.braincontext.IBrainContext;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts Cydeto from JavaScript and resolves the stored callback once a broadcast reports that
 * the brain has loaded.
 */
public class CydetoPlugin extends CordovaPlugin implements IBrainContext {

    /**
     * The receiver does not check the intent action, so a BrainDidLoad and a RestartApp broadcast
     * both go through brainDidLoad.
     */
    private BroadcastReceiver brainLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            brainDidLoad();
        }
    };

    private CallbackContext callbackContext;

    @Override
	protected void pluginInitialize() {
        IntentFilter filter = new IntentFilter("com.sap.cloud4custex.BrainDidLoad");
        filter.addAction("com.sap.cloud4custex.RestartApp");
        // From API 33 (TIRAMISU) a receiver registered at runtime must state whether it is
        // exported; RECEIVER_EXPORTED lets broadcasts from other apps reach it, and older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(brainLoadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(brainLoadReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        cordova.getActivity().unregisterReceiver(brainLoadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if(TextUtils.isEmpty(action)) {
            callbackContext.error("Action cannot be empty");
            return false;
        }
        if(action.equals("start")) {
            return start(args, callbackContext);
        }
        // Unknown actions return false without calling the callback, which Cordova reports as an
        // invalid action.
        return false;
    }

    // Expects args[0] to hold an "options" object whose entries are passed to startCydeto.
    private boolean start(JSONArray args, final CallbackContext callbackContext) {
        // Stored before parsing so that a later broadcast answers this call; a second start
        // replaces the earlier callback.
        this.callbackContext = callbackContext;
        HashMap<String,Object> options = new HashMap<String,Object>();

        try {
            JSONObject params = args.getJSONObject(0);
            JSONObject joptions = params.getJSONObject("options");

            Iterator<String> iter = joptions.keys();
            while(iter.hasNext()) {
                String key = iter.next();
                Object value = joptions.get(key);
                options.put(key, value);
            }
        }
        catch(JSONException e) {
            ExLOG.e("CydetoPlugin:start", "Unable to parse arguments "+e);
        }
        
        // The cast requires the hosting activity to be an Aurora, otherwise it throws
        // ClassCastException.
        Aurora aurora = ((Aurora)cordova.getActivity());
        aurora.startCydeto(options);
        return true;
    }

    @Override
    public void brainDidLoad() {
        // Null until start has run, so a broadcast received earlier sends nothing.
        if (this.callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void restartApp() {
        // no-op
    }
}

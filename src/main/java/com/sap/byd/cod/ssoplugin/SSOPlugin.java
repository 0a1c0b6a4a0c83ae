/*
 * Opens a sign-on URL for JavaScript and reports the outcome through one stored CallbackContext.
 * execute hands the work to Cordova's thread pool, where openBrowser either reuses a bound
 * custom-tabs client or binds one and launches the tab once connected; if binding fails, it falls
 * back to a plain VIEW intent. The answer comes back as a new intent whose authority, or whose
 * redirectURL's authority, is "sso": a "ret" parameter succeeds with the token and sets
 * receivedSSOToken. Hidden tabs, cancelled activity results and the optional waitForCancellation
 * timer report {"isCancelled":true} after a delay unless the callback has already finished.
 */
package com.sap.byd.cod.ssoplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.sap.cloud4custex.logger.ExLOG;

import java.net.URI;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSOPlugin extends CordovaPlugin {

    /**
     * Package whose custom-tabs service is bound; if it cannot be bound, openBrowser falls back to
     * a VIEW intent.
     */
    public static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private static final int OPEN_CUSTOM_TAB_REQUEST = 1;
    /**
     * Request code for the fallback VIEW intent, which is started through cordova so its result
     * reaches this plugin's onActivityResult.
     */
    private static final int OPEN_DEFAULT = 153;
    /**
     * Cached after the first successful connection, so later openBrowser calls launch the tab
     * straight away instead of binding again.
     */
    private CustomTabsClient customTabsClient;
    private CustomTabsServiceConnection connection;
    /**
     * Callback of the most recent openBrowser call, read later by the timers, onActivityResult,
     * the session callback and onNewIntent; a new call replaces it.
     */
    private CallbackContext callbackContext;
    private static final String SSO_AUTHORITY = "sso";
    /**
     * Volatile because it is written on the pool and main threads and read on Timer threads; it
     * lets a token that arrives in time suppress the delayed cancel error.
     */
    private volatile boolean receivedSSOToken;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {

        final CordovaInterface cordova = this.cordova;
        final CordovaPlugin instance = this;
        // The match ignores case, so "OpenBrowser" also works; true is returned before the work
        // runs, and the result comes later through the callback.
        if (action.equalsIgnoreCase("openBrowser")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    openBrowser(args, callbackContext, cordova, instance);
                }
            });
            return true;
        }
        return false;
    }

    private void openBrowser(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova,
            CordovaPlugin instance) {

        final CallbackContext finalCallback = this.callbackContext = callbackContext;
        // Reset on each call so a token from an earlier sign-on cannot suppress this call's cancel
        // error.
        receivedSSOToken = false;
        final Uri finalUrl;
        boolean waitForCancellation = false;
        try {
            // args[0] is the URL and must be present; args[1] is optional and defaults to false
            // when missing or not a boolean.
            finalUrl = Uri.parse(args.getString(0));
            waitForCancellation = args.optBoolean(1, false);
        } catch (JSONException e) {
            ExLOG.e("SSOPlugin:openBrowser:JSONException " + e, "Unable to parse url parameter from json");
            finalCallback.error("Unable to parse url parameter from json");
            return;
        }

        // On the first call the launch is deferred to onCustomTabsServiceConnected, so the tab
        // opens asynchronously after binding.
        if (customTabsClient == null) {
            connection = new CustomTabsServiceConnection() {

                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {

                    customTabsClient = client;
                    customTabsClient.warmup(0);

                    launchTab(finalUrl);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ExLOG.d("SSOPlugin:onServiceDisconnected ", "Service Disconnected");
                }
            };
            if (CustomTabsClient.bindCustomTabsService(cordova.getActivity(), CUSTOM_TAB_PACKAGE_NAME, connection)) {
                // connected
            } else {
                ExLOG.d("SSOPlugin:openBrowser ",
                        "Unable to bind to chrome custom tabs service. Firing Intent.VIEW");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(finalUrl);
                // Tags the intent with this app's package so the browser can associate the page
                // with the caller.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.getActivity().getPackageName());
                cordova.startActivityForResult(instance, intent, OPEN_DEFAULT);
            }
        } else {
            launchTab(finalUrl);
        }

        // Runs whichever way the URL was opened: after 5000 ms the callback is failed if still
        // open, and a logoff intent is fired.
        if (waitForCancellation) {
            waitAndCancel();
        }
    }

    private void launchTab(Uri finalUrl) {
        // A fresh session per launch, whose callback turns TAB_HIDDEN into a delayed cancel
        // report.
        CustomTabsSession session = getSession(customTabsClient);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(session)
                .setStartAnimations(this.cordova.getActivity(), android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                .build();

        // replace all flags of the custom tabs intent with single top
        Intent intent = customTabsIntent.intent;
        intent.setData(finalUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started with startActivity rather than for a result, so closing the tab is noticed
        // through the session callback, not onActivityResult.
        this.cordova.getActivity().startActivity(intent);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Both request codes are handled alike: only RESULT_CANCELED schedules the delayed error,
        // and other result codes are ignored.
        switch (requestCode) {
            case OPEN_CUSTOM_TAB_REQUEST:
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (callbackContext != null) {
                        waitAndSendError();
                    }
                }
                break;
            case OPEN_DEFAULT: {
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (callbackContext != null) {
                        waitAndSendError();
                    }
                }
            }
        }

    }

    /**
     * Reports a cancellation after a delay unless an SSO token has been received meanwhile.
     */
    private void waitAndSendError() {
        // A new Timer for each call; the 3000 ms delay lets onNewIntent set receivedSSOToken
        // first, in which case nothing is sent.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                // isFinished stops a second result after success or an earlier error has already
                // completed the callback.
                if (!receivedSSOToken && !callbackContext.isFinished()) {
                    try {
                        JSONObject jsonError = new JSONObject();
                        jsonError.put("isCancelled", true);
                        callbackContext.error(jsonError);
                    } catch (JSONException e) {
                        ExLOG.e("SSOPlugin:waitAndSendError:JSONException " + e, e.getMessage());
                    }
                }
            }
        }, 3000);
    }

    /**
     * Unlike waitAndSendError, this ignores receivedSSOToken, and after 5000 ms it always fires
     * the logoff URI, whether or not an error was sent.
     */
    private void waitAndCancel() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!callbackContext.isFinished()) {
                    try {
                        JSONObject jsonError = new JSONObject();
                        jsonError.put("isCancelled", true);
                        callbackContext.error(jsonError);
                    } catch (JSONException e) {
                        ExLOG.e("SSOPlugin:waitAndCancel:JSONException " + e, e.getMessage());
                    }

                }
                // fire a logoff intent back into the app
                Intent intent = new Intent();
                // This URI has authority "sso", so handleAuthority accepts it; onNewIntent then
                // reads key "logoff" with value "true".
                intent.setData(Uri.parse("c4cex://sso?logoff=true"));
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                cordova.getActivity().startActivity(intent);

            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    private void unbindService() {
        if (connection != null) {
            try {
                // Any exception from unbinding, for example when the connection was never bound,
                // is ignored.
                cordova.getActivity().unbindService(connection);
            } catch (Exception e) {

            }
        }
    }

    private CustomTabsSession getSession(CustomTabsClient mCustomTabsClient) {
        return mCustomTabsClient.newSession(new CustomTabsCallback() {

            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // The delay plus receivedSSOToken keep a tab that hides because sign-on completed
                // from being reported as cancelled.
                if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {

                    if (callbackContext != null) {
                        waitAndSendError();
                    }
                }
                super.onNavigationEvent(navigationEvent, extras);
            }
        });

    }

    @Override
    public void onNewIntent(Intent intent) {

        // Intents without the sso authority are ignored entirely: no callback, and the service
        // stays bound.
        if (!handleAuthority(intent)) {
            return;
        }

        Uri intentData = intent.getData();
        if (callbackContext != null && intentData != null) {
            Set<String> parameters = intentData.getQueryParameterNames();
            if (parameters != null && parameters.iterator().hasNext()) {
                String key = parameters.iterator().next();
                String data = intentData.getQueryParameter(key);
                if (key.equals("ret")) {
                    // Set before success so a pending waitAndSendError task, once it runs, sees
                    // the token and stays silent.
                    receivedSSOToken = true;
                    this.callbackContext.success(data);
                } else if (key.equals("logoff") || key.equals("propagateLogoff")) {
                    this.callbackContext.success(data);
                } else {
                    ExLOG.e("SSOPlugin:onNewIntent ", "Invalid command");
                }

            }
        } else {
            if (callbackContext == null) {
                ExLOG.e("SSOPlugin:onNewIntent ", "Invalid callback context");
            }
            if (intent.getData() == null) {
                ExLOG.e("SSOPlugin:onNewIntent ", "No intent data found. Please check the uri");
            }
        }
        // Unbinds after any sso intent, whether or not a result was delivered.
        unbindService();
        super.onNewIntent(intent);
    }

    /**
     * This will make sure that this called with the authority 'SSOPlugin.SSO_AUTHORITY'.
     */
    private boolean handleAuthority(Intent intent) {
        // Accepts the intent when its data's authority is "sso", or when its redirectURL parameter
        // parses to a URI with that authority; null data, a missing parameter, a parse failure or
        // a null authority all give false.
        Uri intentData = intent.getData();
        Set<String> parameters;
        boolean checkAuthority = false;
        if (intentData != null) {
            checkAuthority = SSO_AUTHORITY.equals(intentData.getAuthority());
            if (!checkAuthority) {
                parameters = intentData.getQueryParameterNames();
                if (parameters != null && parameters.contains("redirectURL")) {
                    try {
                        // getAuthority may return null for URIs without an authority; the
                        // resulting exception is caught below and treated as not matching.
                        checkAuthority = URI.create(intentData.getQueryParameter("redirectURL")).getAuthority()
                                .equals(SSO_AUTHORITY);
                    } catch (Exception e) {
                        ExLOG.e(
                                "SSOPlugin:handleAuthority ",
                                "Unable to construct uri from "
                                        + intentData.getQueryParameter("redirectURL"));
                        checkAuthority = false;
                    }
                }
            }
        }

        return checkAuthority;
    }
}

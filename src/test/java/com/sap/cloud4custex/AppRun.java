package com.sap.cloud4custex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the app's Cordova activity and reaches plugins the way script's exec does,
 * through the activity's PluginManager; answers are read as the JS that would be sent back.
 */
public final class AppRun {
    private static int nextId;
    /** answers popped while waiting for another callback, kept for a later awaitAnswer */
    private static final StringBuilder unclaimed = new StringBuilder();

    private AppRun() {
    }

    public static CordovaActivity launch() {
        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        unclaimed.setLength(0);
        activity.loadUrl("file:///android_asset/www/index.html");
        return activity;
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        return ReflectionHelpers.getField(activity, "appView");
    }

    private static NativeToJsMessageQueue queue(CordovaActivity activity) {
        return ReflectionHelpers.getField(webView(activity), "nativeToJsMessageQueue");
    }

    /** Calls the plugin's action and waits (up to 10 s) for its first answer, as JS. */
    public static String exec(CordovaActivity activity, String service, String action, String rawArgs) {
        return awaitAnswer(activity, send(activity, service, action, rawArgs));
    }

    /** Calls the plugin's action without waiting; returns the callback id for awaitAnswer. */
    public static String send(CordovaActivity activity, String service, String action, String rawArgs) {
        String callbackId = service + (++nextId);
        // what cordova.js does once loaded: picks a native-to-JS bridge mode (0 leaves answers queued)
        queue(activity).setBridgeMode(0);
        webView(activity).getPluginManager().exec(service, action, callbackId, rawArgs);
        return callbackId;
    }

    /** Waits for the next answer to the callback id, e.g. a later result of a kept callback. */
    public static String awaitAnswer(CordovaActivity activity, String callbackId) {
        NativeToJsMessageQueue queue = queue(activity);
        long end = System.currentTimeMillis() + 10000;
        StringBuilder seen = unclaimed;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = queue.popAndEncodeAsJs();
            if (js != null) {
                seen.append(js);
            }
            int at = seen.indexOf("callbackFromNative('" + callbackId + "'");
            if (at >= 0) {
                int stop = seen.indexOf("callbackFromNative('", at + 20);
                String answer = seen.substring(at, stop < 0 ? seen.length() : stop);
                seen.delete(at, at + answer.length());
                return answer;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no answer for " + callbackId + " in: " + seen);
    }
}

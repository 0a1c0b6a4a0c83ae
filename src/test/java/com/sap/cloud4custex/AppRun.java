package com.sap.cloud4custex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts Aurora as the launcher does and reaches plugins the way script's exec does,
 * through the activity's PluginManager; answers are read as the JS that would be sent back.
 * close() ends the app (its server on 9043 among it).
 */
public final class AppRun {
    private static int nextId;
    private static ActivityController<Aurora> running;
    private static ServiceController<NKService> service;
    private static Thread.UncaughtExceptionHandler handler;
    /** answers popped while waiting for another callback, kept for a later awaitAnswer */
    private static final StringBuilder unclaimed = new StringBuilder();

    private AppRun() {
    }

    /**
     * Starts Aurora from the launcher intent as the device does: no managed configuration (an
     * empty Bundle), its AndroidKeyStore provider, and the app's real NKService behind its bind.
     */
    public static ActivityController<Aurora> start() {
        return start(aurora -> { });
    }

    /** start(), with the device's part between Aurora's creation and its start. */
    public static ActivityController<Aurora> start(Consumer<Aurora> created) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RestrictionsManager restrictions = app.getSystemService(RestrictionsManager.class);
        if (restrictions.getApplicationRestrictions() == null) {
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        }
        AndroidKeyStoreProvider.install();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only a crash disconnects
        handler = Thread.getDefaultUncaughtExceptionHandler();
        service = Robolectric.buildService(NKService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NKService.class),
                service.get().onBind(new Intent(app, NKService.class)));
        running = Robolectric.buildActivity(Aurora.class, launcher).create();
        created.accept(running.get());
        running.start().postCreate(null).resume().visible().topActivityResumed(true);
        return running;
    }

    /** start(), then waits (up to 20 s) until the start page is loaded; the user declines the permissions asked. */
    public static Aurora launch() {
        start();
        unclaimed.setLength(0);
        await("start page loaded", 20, () -> ReflectionHelpers.getField(webView(running.get()), "loadedUrl") != null);
        // the user declines what the app asked at start (C4CExtAppLog's permissions)
        Intent asked;
        while ((asked = shadowOf(running.get()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
                answerPermissionRequest(running.get(), asked, PackageManager.PERMISSION_DENIED);
            }
        }
        return running.get();
    }

    /** Idles the main looper until done, failing after the given seconds. */
    public static void await(String what, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Answers the permission request the activity started, as the system's permission screen
     * does: every permission with the result (granted ones are granted to the app).
     */
    public static void answerPermissionRequest(Activity activity, Intent asked, int result) {
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The app's NKService, as the running Aurora binds it. */
    public static NKService service() {
        return service.get();
    }

    /** Ends the app: Aurora (its server on 9043) and NKService (9044). */
    public static void close() {
        if (running != null) {
            running.pause().stop().destroy();
            running = null;
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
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

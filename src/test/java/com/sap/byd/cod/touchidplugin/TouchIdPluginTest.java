/*
 * Checks the fingerprint plugin against Robolectric's shadowed FingerprintManager, KeyguardManager
 * and service manager. Setup grants USE_FINGERPRINT before launch. isAvailable follows hardware
 * detection and didFingerprintDatabaseChange follows enrollment. verifyFingerprint opens the
 * device-credential screen and answers according to its result.
 */
package com.sap.byd.cod.touchidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidkeystore.AndroidKeyStoreProvider;

import com.sap.cloud4custex.AppRun;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class TouchIdPluginTest {
    private CordovaActivity activity;

    @Before
    public void setUp() {
        // the device: the install-time grant of the declared permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        activity = AppRun.launch();
    }

    private ShadowFingerprintManager fingerprints() {
        // Returns the shadow of the launched activity's fingerprint service, so tests can set
        // hardware detection and enrollment.
        return Shadow.extract(activity.getSystemService(FingerprintManager.class));
    }

    private String exec(String action, String rawArgs) {
        return AppRun.exec(activity, "TouchIdPlugin", action, rawArgs);
    }

    @After
    public void closeApp() {
        AppRun.close();
    }

    @Test
    public void availableOrNot() {
        fingerprints().setIsHardwareDetected(true);
        assertTrue(exec("isAvailable", "[]").contains("',true,1,[{\"result\":true}]"));
        fingerprints().setIsHardwareDetected(false);
        // With no hardware the answer is status 9, carrying result false and error 0.
        assertTrue(exec("isAvailable", "[]").contains("',false,9,[{\"result\":false,\"error\":0}]"));
    }

    @Test
    public void enrolledOrNot() {
        fingerprints().setHasEnrolledFingerprints(true);
        assertTrue(exec("didFingerprintDatabaseChange", "[]").contains("',true,1,[{\"result\":true}]"));
        fingerprints().setHasEnrolledFingerprints(false);
        // Here the answer follows enrollment: enrolled answers true, and no enrolled fingerprints
        // answers error 1.
        assertTrue(exec("didFingerprintDatabaseChange", "[]").contains("',false,9,[{\"result\":false,\"error\":1}]"));
    }

    @Test
    public void noFingerprintServiceIsNoReader() {
        // With the service unavailable, both actions answer the same as having no reader, with
        // error 0.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        String noReader = "',false,9,[{\"result\":false,\"error\":0}]";
        assertTrue(exec("isAvailable", "[]").contains(noReader));
        assertTrue(exec("didFingerprintDatabaseChange", "[]").contains(noReader));
    }

    private String verify(int confirmResult) {
        String id = AppRun.send(activity, "TouchIdPlugin", "verifyFingerprint", "[\"Sign in\"]");
        // The plugin starts the credential screen for a result, and its title comes from the
        // action's argument.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, screen.intent.getAction());
        assertEquals("Sign in", screen.intent.getStringExtra(KeyguardManager.EXTRA_TITLE));
        if (confirmResult == Activity.RESULT_OK) {
            // On OK the provider is marked as confirmed before the result arrives, so key use that
            // follows the screen can go ahead.
            AndroidKeyStoreProvider.userConfirmed();
        }
        // Delivers the screen's result to the plugin's pending request, then waits for the
        // callback's answer.
        shadowOf(activity).receiveResult(screen.intent, confirmResult, null);
        return AppRun.awaitAnswer(activity, id);
    }

    @Test
    public void verifyAsksForTheDeviceCredential() {
        // With both the keyguard and the device secure, the credential screen can be shown.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(verify(Activity.RESULT_OK).contains("',true,1,[\"OK\"]"));
        // ErrorAuthenticationCancel
        assertTrue(verify(Activity.RESULT_CANCELED).contains("',false,9,[5]"));
        // a locked SIM keeps the keyguard secure without a screen lock: no credential screen, an error answers
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        String id = AppRun.send(activity, "TouchIdPlugin", "verifyFingerprint", "[\"Sign in\"]");
        // Error 6 comes in an object that has further fields after it.
        assertTrue(AppRun.awaitAnswer(activity, id).contains("',false,9,[{\"result\":false,\"error\":6,"));
    }
}

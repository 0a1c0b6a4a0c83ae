package com.sap.byd.cod.touchidplugin;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.v4.app.ActivityCompat;

import com.sap.cloud4custex.logger.ExLOG;

import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides access to fingerprint.
 */
public class TouchIdPlugin extends CordovaPlugin {

    // Operation errors
    enum ErrorType {
        /**
         * Callers receive the ordinal of these values, so reordering or inserting entries changes
         * the codes JavaScript sees.
         */
        ErrorNotReader, // Reader is not available
        ErrorNotFinger, // Fingerprint is not registered
        ErrorNotValid, // Fingerprint is not valid
        ErrorNotPermission, // No permission to access fingerprint
        ErrorPermissionDenied, // Permission denied by user
        ErrorAuthenticationCancel, // User cancel the verify operation
        ErrorException, // Exception
        ErrorCount
    }

    // Permission
    private String[] touchIdPermissions = {Manifest.permission.USE_FINGERPRINT};
    // Permission Request Code
    private static final int TOUCH_ID_INIT_PERMISSION_REQUEST_CODE = 4000;
    /**
     * Each deferred action has its own request code; onRequestPermissionResult treats every code
     * except the init one as "rerun the saved action".
     */
    private static final int TOUCH_ID_AVAILABLE_PERMISSION_REQUEST_CODE = 4001;
    private static final int TOUCH_ID_CHANGE_PERMISSION_REQUEST_CODE = 4002;
    private static final int TOUCH_ID_VERIFY1_PERMISSION_REQUEST_CODE = 4003;
    private static final int TOUCH_ID_VERIFY2_PERMISSION_REQUEST_CODE = 4004;
    private static final int TOUCH_ID_VERIFY3_PERMISSION_REQUEST_CODE = 4005;

    /**
     * The action, args and callback are saved before a permission request so they can be replayed
     * once the result comes back; a newer request overwrites an older one.
     */
    private String action;
    private CordovaArgs args;
    private CallbackContext callbackContext;

    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher cipher;
    private static final String KEY_NAME = "fingerprintauth"; // for key generation
    /**
     * The message encrypted to check that the key can be used
     */
    private static final String SECRET_MESSAGE = "Very secret message";
    /**
     * Always null; no code here reads it.
     */
    private static final byte[] SECRET_BYTE_ARRAY = null;
    /**
     * Must match the request code checked in onActivityResult, or the credential screen result is
     * ignored.
     */
    private static final Integer REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;
    private SharedPreferences mSharedPreferences;
    // Internal options
    class VerifyFingerprintOptions {
        String title;
        String message;
        String fallbackMessage;
        int authenticationValidityDuration;
    }
    // Internal options
    class VerifyFingerprintWithCustomFallbackOptions {
        String message;
        String fallbackMessage;
    }

    /**
     * Overriden Function
     * @method pluginInitialize
     */
    @Override
    public void pluginInitialize() {
        // Permission check for fingerprint access
        if (PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
            // The services are obtained only when permission is already granted; otherwise
            // initialize runs later from onRequestPermissionResult.
            initialize();
        } else {
            PermissionHelper.requestPermissions(this, TOUCH_ID_INIT_PERMISSION_REQUEST_CODE, touchIdPermissions);
        }
    }

    /**
     * Overriden Function
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // The execute replay or initialize runs once for every granted entry, so with several
        // permissions in the array it could run more than once.
        boolean permissionFlag = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                if(requestCode != TOUCH_ID_INIT_PERMISSION_REQUEST_CODE) {
                    execute(this.action, this.args, this.callbackContext);
                } else{
                    initialize();
                }
                permissionFlag = true;
            }
        }

        if (!permissionFlag){
            // A denial at startup reports nothing, because no JavaScript callback is waiting yet.
            if(requestCode == TOUCH_ID_INIT_PERMISSION_REQUEST_CODE)
                return;
            this.callbackContext.error(ErrorType.ErrorPermissionDenied.ordinal());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the credential confirmation result is handled; other request codes are ignored.
        if(requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // Challenge completed, proceed with using cipher
            if (resultCode == Activity.RESULT_OK) {
                callbackContext.success();
            } else {
                // The user canceled or didn't complete the lock screen
                // operation. Go to error/cancellation flow.
                callbackContext.error(ErrorType.ErrorAuthenticationCancel.ordinal());
            }
        }
    }
    /**
     * Execute action from JavaScript.
     *
     * @param action          The action to run.
     * @param args            The action arguments.
     * @param callbackContext Used when calling back into JavaScript with
     *                        response.
     * @return True if action is handled else false.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        // Each branch checks permission first; if it is missing, the call is saved and replayed
        // after the user answers the permission prompt.
        if (action != null && action.equals("isAvailable")) {
            if (PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                isAvailable(args, callbackContext);
            }else{
                this.callbackContext = callbackContext;
                this.action = action;
                this.args = args;
                PermissionHelper.requestPermissions(this, TOUCH_ID_AVAILABLE_PERMISSION_REQUEST_CODE, touchIdPermissions);
                // An error is sent at once while the permission prompt is still open, so a later
                // replay may use a callback that has already been answered.
                callbackContext.error(ErrorType.ErrorNotPermission.ordinal());
            }
            return true;

        } else if (action != null && action.equals("didFingerprintDatabaseChange")) {
            if (PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                didFingerprintDatabaseChange(args, callbackContext);
            } else{
                this.callbackContext = callbackContext;
                this.action = action;
                this.args = args;
                PermissionHelper.requestPermissions(this, TOUCH_ID_CHANGE_PERMISSION_REQUEST_CODE, touchIdPermissions);
            }
            return true;

        } else if (action != null && action.equals("verifyFingerprint")) {
            if(PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                verifyFingerprint(args, callbackContext);
            } else{
                this.callbackContext = callbackContext;
                this.action = action;
                this.args = args;
                PermissionHelper.requestPermissions(this, TOUCH_ID_VERIFY1_PERMISSION_REQUEST_CODE, touchIdPermissions);
            }
            return true;
        } else if (action != null && action.equals("verifyFingerprintWithCustomPasswordFallback")) {
            if(PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                verifyFingerprintWithCustomPasswordFallback(args, callbackContext);
            }else{
                this.callbackContext = callbackContext;
                this.action = action;
                this.args = args;
                PermissionHelper.requestPermissions(this, TOUCH_ID_VERIFY2_PERMISSION_REQUEST_CODE, touchIdPermissions);
            }
            return true;
        } else if (action != null && action.equals("verifyFingerprintWithCustomPasswordFallbackAndEnterPasswordLabel")) {
            if(PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                // Only this branch returns the helper's result, which is always false, so Cordova
                // reports the action as unhandled.
                return verifyFingerprintWithCustomPasswordFallbackAndEnterPasswordLabel(args, callbackContext);
            }else{
                this.callbackContext = callbackContext;
                this.action = action;
                this.args = args;
                PermissionHelper.requestPermissions(this, TOUCH_ID_VERIFY3_PERMISSION_REQUEST_CODE, touchIdPermissions);
            }
            return true;
        } else {
            // Invalid action
            ExLOG.i(
                    "TouchIDPlugin:execute ",
                    ".execute: Invalid action : " + action);
            // Returning false makes Cordova report the action as invalid to JavaScript.
            return false;
        }
    }

    /**
     * Initialize plugin.
     * <p>
     * {@link #fingerprintManager}.
     */
    void initialize() {
        // Obtain the fingerprint and keyguard services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FingerprintManager exists only from API 23, so on older devices both managers stay
            // null and each check reports "no reader".
            this.fingerprintManager = cordova.getActivity().getSystemService(FingerprintManager.class);
            this.keyguardManager = (KeyguardManager) cordova.getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        }
    }

    /**
     * <h1>isAvailable</h1>
     * <p>Reports whether fingerprint hardware is available.
     * <p>This feature requires Android SDK version 23 (Android 6.0, Marshmallow).
     * </p>
     *
     * @param args            Not used.
     * @param callbackContext Used when calling back into JavaScript with
     *                        response.
     * @return
     */
    boolean isAvailable(CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        // Result
        boolean result = false;

        if (this.fingerprintManager != null) {
            // If the version or permission check fails here, no callback is ever sent and
            // JavaScript waits with no answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                // This repeats the PermissionHelper check through the support library; with both
                // checks in agreement this branch is not reached.
                if (ActivityCompat
                        .checkSelfPermission(this.cordova.getActivity(), Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {
                    //if permission is rejected
                    JSONObject json = new JSONObject();
                    json.put("result",result);
                    json.put("error",ErrorType.ErrorNotPermission.ordinal());
                    callbackContext.error(json);

                } else if (this.fingerprintManager.isHardwareDetected()) {
                    //if permission is granted
                    JSONObject json = new JSONObject();
                    result=true;
                   json.put("result",result);
                    callbackContext.success(json);
                } else {
                    // Callback when no reader
                    JSONObject json = new JSONObject();
                    result=false;
                    json.put("result",result);
                    json.put("error",ErrorType.ErrorNotReader.ordinal());
                    callbackContext.error(json);

                }
            }

        } else {
            // Callback when no reader
            JSONObject json = new JSONObject();
            json.put("result",result);
            json.put("error",ErrorType.ErrorNotReader.ordinal());
            callbackContext.error(json);
        }
        return result;
    }

    /**
     * <h1>didFingerprintDatabaseChange</h1>
     * <p>Reports whether fingerprints are enrolled.
     * <p>This feature requires Android SDK version 23 (Android 6.0, Marshmallow).
     * </p>
     *
     * @param args            Not used.
     * @param callbackContext Used when calling back into JavaScript with
     *                        response.
     * @return
     */
    boolean didFingerprintDatabaseChange(CordovaArgs args,
                                         CallbackContext callbackContext)
            throws JSONException {
        // Result
        boolean result = false;

        if (this.fingerprintManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.hasPermission(this, touchIdPermissions[0])) {
                if (ActivityCompat
                        .checkSelfPermission(this.cordova.getActivity(), Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {
                    //if permission is rejected
                    JSONObject json = new JSONObject();
                    json.put("result",result);
                    json.put("error",ErrorType.ErrorNotPermission.ordinal());
                    callbackContext.error(json);

                } else if (this.fingerprintManager.hasEnrolledFingerprints()) {
                    //if permission is granted
                    JSONObject json = new JSONObject();
                    result=true;
                    json.put("result",result);
                    callbackContext.success(json);
                } else {
                    // Callback when no fingerprint is enrolled
                    JSONObject json = new JSONObject();
                    result=false;
                    json.put("result",result);
                    json.put("error",ErrorType.ErrorNotFinger.ordinal());
                    callbackContext.error(json);

                }
            }

        } else {
            // Callback when no reader
            JSONObject json = new JSONObject();
            json.put("result",result);
            json.put("error",ErrorType.ErrorNotReader.ordinal());
            callbackContext.error(json);
        }
        return result;
    }

    /**
     * <h1>verifyFingerprint</h1>
     * <p>Verifies the user with the device credentials.
     * <p>This feature requires Android SDK version 23 (Android 6.0, Marshmallow).
     * </p>
     *
     * @param args            The first argument is the title of the
     *                        confirmation screen.
     * @param callbackContext Used when calling back into JavaScript with
     *                        response.
     * @return
     */
    void verifyFingerprint(CordovaArgs args, CallbackContext callbackContext)
            throws JSONException{

        try {
            // Report an error if the keyguard manager is not available
            if (null == this.keyguardManager)
            {
                callbackContext.error(ErrorType.ErrorNotFinger.ordinal());
                return;
            }

            // Report an error if no secure lock screen is set up
            if (null != this.keyguardManager && !this.keyguardManager.isKeyguardSecure())
            {
                callbackContext.error(ErrorType.ErrorNotFinger.ordinal());
                return;
            }

            // get authentication options
            VerifyFingerprintOptions options = new VerifyFingerprintOptions();
            // The title from argument 0 is the only option read; message and validity duration
            // keep their defaults, null and 0.
            if (!args.isNull(0))
                options.title = args.getString(0);

            // Saved so a permission replay can rerun this action with the same arguments and
            // callback.
            this.action = "verifyFingerprint";
            this.args = args;
            this.callbackContext = callbackContext;

            // Create Key
            createKey(options);
            // On false, tryEncrypt has opened the credential screen; onActivityResult then
            // completes the callback. Any other failure is thrown and answered below.
            boolean val = tryEncrypt(options);


            if (val) {
                JSONObject json = new JSONObject();
                val=true;
                json.put("result",val);
                callbackContext.success(json);

            }

        }
        catch (Exception e) {
            JSONObject json = new JSONObject();
            json.put("result",false);
            json.put("error",ErrorType.ErrorException.ordinal());
            json.put("message",e.getMessage());
            callbackContext.error(json);
        }


    }

    /**
     * Not called in this class. If the SDK is below N, builder stays null and no key is generated.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // The AndroidKeyStore is loaded with a null parameter; mKeyStore must already be set,
            // or this throws and is wrapped in a RuntimeException.
            mKeyStore.load(null);
            KeyGenParameterSpec.Builder builder = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder = new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(
                        invalidatedByBiometricEnrollment);
                mKeyGenerator.init(builder.build());
            }

            if (null != builder) mKeyGenerator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated.
     */

    private void createKey(VerifyFingerprintOptions options) {
        try {
            // Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeyStore")
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");

            // Load the key store
            mKeyStore.load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Before M nothing is generated, and tryEncrypt later finds no key and fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A new key under the same alias is generated on every verify call and replaces
                // the previous key.
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate to use the key
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds((options != null && options.authenticationValidityDuration > 0) ? options.authenticationValidityDuration : 0)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                mKeyGenerator.init(builder.build());
                mKeyGenerator.generateKey();
            }
        } catch (Exception e) {
            // Failures to create the key are ignored
            boolean isNoSuchAlgorithm = e instanceof NoSuchAlgorithmException;
        }
    }

    /**
     * Not called in this class. It returns false only when the key was permanently invalidated;
     * any other failure is thrown.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey)mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            if (e instanceof KeyPermanentlyInvalidatedException) {
                return false;
            }

            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private boolean tryEncrypt(VerifyFingerprintOptions options) {
        try {
            // This shadows the class constant with the same value; both must stay the same or the
            // lookup finds no key.
            final String KEY_NAME = "fingerprintauth";
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            Key key = mKeyStore.getKey(KEY_NAME, null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Encrypting a fixed message is only a probe: it succeeds only while the user's
            // authentication is still valid, and the ciphertext is discarded.
            cipher.doFinal(SECRET_MESSAGE.getBytes());
            return true;

        } catch (Exception e) {
            // Ask for the device credentials when the user is not authenticated
            if ((e instanceof UserNotAuthenticatedException) || (e.getCause() != null && e.getCause().getMessage().contains("not authenticated"))) {
                if (showAuthenticationScreen(options)) {
                    return false;
                }
            } else {
                boolean isInvalidKeyException = e instanceof KeyPermanentlyInvalidatedException;
            }
            // no credential screen to answer: the caller reports the failure
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns whether the screen was started; the result arrives in onActivityResult under
     * REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS.
     */
    private boolean showAuthenticationScreen(VerifyFingerprintOptions options ) {
        // Create the Confirm Credentials screen. You can customize the title and description. Or
        // we will provide a generic one for you if you leave it null
        Intent intent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String title = (options != null && options.title != null) ? options.title : null;
            String message = (options != null && options.message != null) ? options.message : null;
            // Null title and message make the system use its default text. The intent is null when
            // no secure lock screen is set, and then nothing is launched.
            intent = keyguardManager.createConfirmDeviceCredentialIntent(title, message);
        }

        if (intent != null) {
            // This registers the plugin so Cordova sends the activity result back to it.
            this.cordova.setActivityResultCallback(this);
            this.cordova.getActivity().startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            return true;
        } else {
            return false;
        }
    }

    /**
     * <h1>verifyFingerprintWithCustomPasswordFallback</h1>
     * <p>Not supported; always returns false.
     * </p>
     *
     * @param args            Not used.
     * @param callbackContext Not used.
     * @return
     */
    boolean verifyFingerprintWithCustomPasswordFallback(CordovaArgs args,
                                                        CallbackContext callbackContext)
            throws JSONException {
        // Result
        boolean result = false;

        // No callback is sent, so the JavaScript caller gets no answer for this action.
        return result;
    }

    /**
     * <h1>verifyFingerprintWithCustomPasswordFallbackAndEnterPasswordLabel</h1>
     * <p>Not supported; always returns false.
     * </p>
     *
     * @param args            Not used.
     * @param callbackContext Not used.
     * @return
     */
    boolean verifyFingerprintWithCustomPasswordFallbackAndEnterPasswordLabel(
            CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // Result
        boolean result = false;

        return result;
    }


}

package com.crypho.plugins;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for cordova-plugin-secure-storage's com.crypho.plugins.AES, written from its caller
 * QuickActionsIntentService: AES-GCM with the associated data. encrypt makes a new key and gives it
 * as it is, as the secure storage's AES does: the caller wraps it with {@link RSA#encrypt} before it
 * stores the result and opens it with {@link RSA#decrypt}; values are Base64.
 */
public class AES {
    public static JSONObject encrypt(byte[] msg, byte[] adata) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        byte[] key = generator.generateKey().getEncoded();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        JSONObject value = new JSONObject()
                .put("ct", base64(cipher(Cipher.ENCRYPT_MODE, key, iv, adata).doFinal(msg)))
                .put("iv", base64(iv))
                .put("adata", base64(adata));
        return new JSONObject().put("key", base64(key)).put("value", value);
    }

    public static byte[] decrypt(byte[] ct, byte[] key, byte[] iv, byte[] adata) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, iv, adata).doFinal(ct);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv, byte[] adata) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(adata);
        return cipher;
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

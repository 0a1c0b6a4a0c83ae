package com.crypho.plugins;

import android.app.ActivityThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for cordova-plugin-secure-storage's com.crypho.plugins.RSA, written from its caller
 * QuickActionsIntentService. Android's keystore is absent on this host, so each alias's RSA key pair
 * is made on first use and kept in a JDK PKCS12 key store under the app's files folder.
 */
public class RSA {
    private static final String STORE_FILE = "crypho_rsa.p12";
    private static final char[] STORE_PASSWORD = "crypho".toCharArray();
    public static byte[] encrypt(byte[] buf, String alias) throws Exception {
        return run(Cipher.ENCRYPT_MODE, entry(alias).getCertificate().getPublicKey(), buf);
    }

    public static byte[] decrypt(byte[] buf, String alias) throws Exception {
        return run(Cipher.DECRYPT_MODE, entry(alias).getPrivateKey(), buf);
    }

    private static byte[] run(int mode, Key key, byte[] buf) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(buf);
    }

    private static synchronized KeyStore.PrivateKeyEntry entry(String alias) throws Exception {
        File file = new File(ActivityThread.currentApplication().getFilesDir(), STORE_FILE);
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
        } else {
            store.load(null, null);
        }
        if (!store.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=crypho");
            long now = System.currentTimeMillis();
            Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now), new Date(now + 100L * 365 * 86400000), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            store.setKeyEntry(alias, pair.getPrivate(), STORE_PASSWORD, new Certificate[]{cert});
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, STORE_PASSWORD);
            }
        }
        return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(STORE_PASSWORD));
    }
}

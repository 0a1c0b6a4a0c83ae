/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider (Android's keystore service), which
 * Robolectric does not offer. AES keys made by KeyGenerator.getInstance("AES", "AndroidKeyStore") from a
 * KeyGenParameterSpec live in memory under their alias (KeyStore "AndroidKeyStore"); their material never
 * leaves the provider. Cipher "AES/CBC/PKCS7Padding" uses them within the spec's purposes, block modes and
 * paddings, and refuses with UserNotAuthenticatedException a key that needs user authentication while the
 * user has not confirmed the device credential within the key's validity (validity <= 0: every use needs
 * an authentication this stand-in cannot give). The host registers it as the device would (install());
 * the device's confirm-credential screen reports a confirmation through userConfirmed().
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map, shared by every Store and gone when the JVM ends, while
     * the device keeps keystore keys across app restarts.
     */
    private static final Map<String, StoredKey> KEYS = new ConcurrentHashMap<>();
    private static volatile long confirmedAt;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", StoredKey.class.getName());
    }

    /** Registers the provider first in line, as the device's keystore is. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
    }

    /** The user confirmed the device credential now. */
    public static void userConfirmed() {
        confirmedAt = System.currentTimeMillis();
    }

    /** A key of the store: usable only through this provider. */
    public static final class StoredKey implements SecretKey {
        private final byte[] material;
        private final KeyGenParameterSpec spec;

        StoredKey(byte[] material, KeyGenParameterSpec spec) {
            this.material = material;
            this.spec = spec;
        }

        @Override
        public String getAlgorithm() {
            return KeyProperties.KEY_ALGORITHM_AES;
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // The key size is not checked, so any value that is not positive gives 128 bits and
            // other sizes are used as given, while the device accepts only AES sizes of 128, 192
            // or 256 bits.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            new SecureRandom().nextBytes(material);
            StoredKey key = new StoredKey(material, spec);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives null even for an alias that exists, while the device reports when the entry
            // was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Any key import is refused, including through setEntry, whose default routes here,
            // while the device can import a secret key with KeyProtection.
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("No certificates in this stand-in");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore is not stored to a stream");
        }
    }

    /** AES/CBC/PKCS7Padding on a store key; the JDK's PKCS5Padding is PKCS#7 for 16-byte blocks. */
    public static final class AesCbc extends CipherSpi {
        private final Cipher aes;

        public AesCbc() throws NoSuchAlgorithmException, NoSuchPaddingException {
            aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }

        private static Key material(int opmode, Key key) throws InvalidKeyException {
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeyException("Not an AndroidKeyStore key");
            }
            KeyGenParameterSpec spec = ((StoredKey) key).spec;
            int purpose = opmode == Cipher.ENCRYPT_MODE ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT;
            if ((spec.getPurposes() & purpose) == 0
                    || !Arrays.asList(spec.getBlockModes()).contains(KeyProperties.BLOCK_MODE_CBC)
                    || !Arrays.asList(spec.getEncryptionPaddings()).contains(KeyProperties.ENCRYPTION_PADDING_PKCS7)) {
                throw new InvalidKeyException("Key not authorized for this purpose, block mode or padding");
            }
            if (spec.isUserAuthenticationRequired() && !(System.currentTimeMillis() - confirmedAt
                    < spec.getUserAuthenticationValidityDurationSeconds() * 1000L)) {
                throw new UserNotAuthenticatedException();
            }
            return new SecretKeySpec(((StoredKey) key).material, KeyProperties.KEY_ALGORITHM_AES);
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            aes.init(opmode, material(opmode, key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // A caller-supplied IV is passed straight to the JDK cipher for encryption as well,
            // while the device refuses one by default, because randomized encryption is required
            // unless the spec turns it off.
            aes.init(opmode, material(opmode, key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            aes.init(opmode, material(opmode, key), params, random);
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!KeyProperties.BLOCK_MODE_CBC.equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!KeyProperties.ENCRYPTION_PADDING_PKCS7.equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return aes.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return aes.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return aes.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return aes.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return aes.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return aes.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return aes.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return aes.doFinal(input, offset, len, output, outputOffset);
        }
    }
}

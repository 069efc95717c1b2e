/*
 * Keeps string values in app-private shared preferences, encrypted with AES-GCM under a 256-bit
 * key held in the Android Keystore. Each write encrypts with an IV the cipher picks and stores the
 * IV and the ciphertext together as one string. Each read splits that string apart, decrypts it
 * and returns the text. The key is looked up under a fixed alias on every operation and generated
 * on first use, so prepare, putString and getString need no call order. prepare lets a caller
 * check up front that the keystore works.
 */
package mx.com.midabex.posmovil;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStore {
    /**
     * Key names under which the app keeps its values. Any other non-blank key is handled the same
     * way.
     */
    public static final String KEY_BASE_URL = "base_url";
    public static final String KEY_CREDENTIAL = "credential";
    public static final String KEY_TENANT_SLUG = "tenant_slug";
    public static final String KEY_BUSINESS_NAME = "business_name";
    public static final String KEY_MOBILE_UNIT_ID = "mobile_unit_id";
    public static final String KEY_MOBILE_UNIT_UUID = "mobile_unit_uuid";

    private static final String PREFS_NAME = "pos_movil_secure_store_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "pos_movil_aes_key_v1";

    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Encrypts and then decrypts a fixed text with the keystore key and throws if it does not come
     * back intact. The key is created here if it is absent.
     */
    public void prepare() throws Exception {
        SecretKey key = getOrCreateKey();

        byte[] plain = "pos-movil-keystore-check".getBytes(StandardCharsets.UTF_8);

        Cipher encryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = encryptCipher.doFinal(plain);
        // The cipher chooses the IV during init. It has to be read back here because decryption
        // needs the same IV.
        byte[] iv = encryptCipher.getIV();

        Cipher decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM authentication tag length in bits, the same as the default tag the
        // encrypt side produced.
        decryptCipher.init(
            Cipher.DECRYPT_MODE,
            key,
            new GCMParameterSpec(128, iv)
        );

        byte[] decrypted = decryptCipher.doFinal(encrypted);

        String result = new String(decrypted, StandardCharsets.UTF_8);

        if (!"pos-movil-keystore-check".equals(result)) {
            throw new IllegalStateException("KEYSTORE_SELF_TEST_FAILED");
        }
    }

    /**
     * Reports only whether an entry exists under the key; it does not decrypt anything.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void putString(String key, String value) throws Exception {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("SECURE_STORE_KEY_REQUIRED");
        }

        // A null value is stored as the encryption of an empty string, so getString later returns
        // "" rather than null.
        String plainValue = value == null ? "" : value;

        SecretKey secretKey = getOrCreateKey();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] encrypted = cipher.doFinal(
            plainValue.getBytes(StandardCharsets.UTF_8)
        );

        byte[] iv = cipher.getIV();

        // Stored as base64(iv) + "." + base64(ciphertext)
        String stored = Base64.encodeToString(iv, Base64.NO_WRAP)
            + "."
            + Base64.encodeToString(encrypted, Base64.NO_WRAP);

        // commit writes synchronously and reports whether it succeeded, so a failed write can
        // become an exception; apply would report nothing.
        boolean saved = prefs.edit()
            .putString(key, stored)
            .commit();

        if (!saved) {
            throw new IllegalStateException("SECURE_STORE_WRITE_FAILED");
        }
    }

    public String getString(String key) throws Exception {
        String stored = prefs.getString(key, null);

        // Returns null when nothing, or only blank text, is stored under the key.
        if (stored == null || stored.trim().isEmpty()) {
            return null;
        }

        int separator = stored.indexOf('.');

        // The first dot must split the text into two non-empty parts, so ".abc" and "abc." are
        // both rejected.
        if (separator <= 0 || separator >= stored.length() - 1) {
            throw new IllegalStateException("SECURE_STORE_FORMAT_INVALID");
        }

        byte[] iv = Base64.decode(
            stored.substring(0, separator),
            Base64.NO_WRAP
        );

        byte[] encrypted = Base64.decode(
            stored.substring(separator + 1),
            Base64.NO_WRAP
        );

        SecretKey secretKey = getOrCreateKey();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey,
            new GCMParameterSpec(128, iv)
        );

        // doFinal checks the GCM tag, so altered data, or data encrypted under another key, throws
        // instead of returning text.
        byte[] plain = cipher.doFinal(encrypted);

        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Opens the Android Keystore and returns the secret key stored under the alias, generating it
     * on first use. If the alias holds something other than a secret key, the method throws rather
     * than replacing it.
     */
    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new IllegalStateException("KEYSTORE_ENTRY_INVALID");
            }

            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        // The new key is created inside the keystore and limited to encrypting and decrypting with
        // GCM and no padding, which is the mode every cipher above uses.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        );

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

        keyGenerator.init(spec);

        return keyGenerator.generateKey();
    }
}

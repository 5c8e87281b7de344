/*
 * Stores one session token with its expiry as an AES-GCM envelope in private SharedPreferences.
 * The key is made once in AndroidKeyStore, and fixed associated data is bound in. Every read and
 * write runs under the static LOCK. A random session_generation changes on each successful save
 * and each clear. saveSession writes only for the generation the caller last saw, and
 * resetIfGeneration clears only that generation, so a stale caller cannot overwrite a newer
 * session. A stored session that is unreadable, expired or malformed is cleared on load and
 * returned as an empty session.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the session token AES-GCM encrypted under a key held in AndroidKeyStore. */
public final class SessionStore {

    /**
     * Under another alias a new key would be made, existing ciphertext would fail to decrypt, and
     * loadSession would clear it.
     */
    private static final String KEY_ALIAS = "otvet_est_native_session_v1";

    /**
     * Static, so separate SessionStore instances still serialise on one monitor; it is reentrant,
     * which lets saveSession and memberId call loadSession and clearSession while holding it.
     */
    public static final Object LOCK = new Object();

    /**
     * Bound into every encryption as associated data; a ciphertext made with different AAD fails
     * the GCM tag check on load.
     */
    public static final byte[] SESSION_AAD = "ru.calvinor.app/session/v1".getBytes(StandardCharsets.UTF_8);

    public final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("native_session", Context.MODE_PRIVATE);
    }

    public Session loadSession() {
        synchronized (LOCK) {
            // Before any save or clear has happened, the generation reads as initial.
            String generation = prefs.getString("session_generation", "initial");
            String envelope = prefs.getString("session_ciphertext", null);
            // With no stored envelope the result is an empty token with expiry 0.
            if (envelope == null) return new Session(0L, "", generation);
            try {
                JSONObject value = new JSONObject(envelope);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length matches what encryption produced, and the IV is the one
                // stored beside the data.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(128, Base64.decode(value.getString("iv"), Base64.NO_WRAP))
                );
                cipher.updateAAD(SESSION_AAD);
                byte[] plaintext = cipher.doFinal(Base64.decode(value.getString("data"), Base64.NO_WRAP));
                JSONObject session = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
                String token = session.getString("token");
                long expiresAt = session.getLong("expiresAt");
                // The token must be exactly 64 lowercase hex characters; an uppercase letter or a
                // length of 63 fails, just as an expiry at or before now does.
                if (!token.matches("[a-f0-9]{64}") || expiresAt <= System.currentTimeMillis()) {
                    clearSession();
                    // The generation is read again because clearSession just replaced it;
                    // returning the old one would make the caller's next save be refused.
                    return new Session(0L, "", prefs.getString("session_generation", "initial"));
                }
                return new Session(expiresAt, token, generation);
            } catch (Exception ignored) {
                // Any stored session that cannot be read back is discarded.
                clearSession();
                return new Session(0L, "", prefs.getString("session_generation", "initial"));
            }
        }
    }

    public boolean saveSession(long expiresAt, String expectedGeneration, String token)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
        BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            // Only the generation the caller last saw may be replaced.
            String generation = prefs.getString("session_generation", "initial");
            // A mismatch returns false without writing anything.
            if (!generation.equals(expectedGeneration)) return false;
            // An invalid or already expired token is handled like a clear, and true is still
            // returned.
            if (!token.matches("[a-f0-9]{64}") || expiresAt <= System.currentTimeMillis()) {
                clearSession();
                return true;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied: the key requires randomized encryption, so the provider makes a
            // fresh IV, read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(SESSION_AAD);
            JSONObject payload = new JSONObject()
                .put("token", token)
                .put("expiresAt", expiresAt);
            JSONObject envelope = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            SharedPreferences.Editor editor = prefs.edit()
                .putString("session_ciphertext", envelope.toString())
                .putString("session_generation", UUID.randomUUID().toString());
            // This runs before commit, so loadSession still sees the previous ciphertext;
            // member_id is dropped only when the token changes, and re-saving the same token with
            // a new expiry keeps it.
            if (!loadSession().token.equals(token)) editor.remove("member_id");
            // commit writes synchronously and reports success, and a false result becomes an
            // IOException.
            if (!editor.commit()) throw new IOException("Session could not be saved");
            return true;
        }
    }

    public void clearSession() {
        synchronized (LOCK) {
            // Rotating the generation makes any later save based on an older generation return
            // false.
            prefs.edit().remove("session_ciphertext").remove("member_id")
                .putString("session_generation", UUID.randomUUID().toString()).commit();
        }
    }

    public void resetIfGeneration(String generation) {
        synchronized (LOCK) {
            String currentGeneration = prefs.getString("session_generation", "initial");
            // Clears only if nothing has been saved or cleared since the caller read this
            // generation.
            if (currentGeneration.equals(generation)) clearSession();
        }
    }

    public String memberId() {
        synchronized (LOCK) {
            Session session = loadSession();
            // member_id is returned only while loadSession gives a session whose isValid holds;
            // otherwise the result is empty.
            return session.isValid() ? prefs.getString("member_id", "") : "";
        }
    }

    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        keyStore.load(null);
        // Reuses the existing key so envelopes saved earlier stay decryptable.
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the AES/GCM/NoPadding transformation used in save and load.
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}

/*
 * Loads the player's EC key pair from SharedPreferences, or creates and saves one on first use,
 * and keeps the private key for sign. publicKey is the text other code publishes, and
 * signedPayload builds the text to sign from a profile's fields.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/** The player's EC P-256 identity, made once and kept in storage beside the peers' pinned keys ("pk:" + id). */
public final class KeyStore {
    public final SharedPreferences storage;
    /** X.509, Base64 NO_WRAP. */
    public final String publicKey;
    private final PrivateKey privateKey;

    public KeyStore(SharedPreferences storage) {
        this.storage = storage;
        // Locking on the class stops two constructions from both finding no key and writing
        // different pairs.
        synchronized (KeyStore.class) {
            String pub = storage.getString("id_public", null), priv = storage.getString("id_private", null);
            try {
                // If either half is missing, a fresh pair replaces both, so the player's public
                // key changes.
                if (pub == null || priv == null) {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                    g.initialize(new ECGenParameterSpec("secp256r1"));
                    KeyPair k = g.generateKeyPair();
                    pub = Base64.encodeToString(k.getPublic().getEncoded(), Base64.NO_WRAP);
                    priv = Base64.encodeToString(k.getPrivate().getEncoded(), Base64.NO_WRAP);
                    // commit writes synchronously, so the pair is stored before it is decoded and
                    // used below.
                    storage.edit().putString("id_public", pub).putString("id_private", priv).commit();
                }
                // The stored private key is PKCS#8 bytes; any generation, decoding or provider
                // failure makes construction throw IllegalStateException.
                privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            publicKey = pub;
        }
    }

    /** SHA256withECDSA, Base64 NO_WRAP; null on failure. */
    public String sign(String text) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(privateKey);
            // Each call gets its own Signature, so calls share no signing state; the text is
            // signed as UTF-8 bytes.
            s.update(text.getBytes(Encodings.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Each field as length:text ("-" for null) after a '|', so no two field lists give the same text. */
    public static String signedPayload(String playerId, String name, int rating, String avatar, String cover, String exchangeKey) {
        // Example: playerId "ab", name null and rating 1200 give "hello|2:ab|-|4:1200|", followed
        // by the avatar, cover and exchange key in the same form.
        StringBuilder sb = new StringBuilder("hello");
        for (String f : new String[] {playerId, name, String.valueOf(rating), avatar, cover, exchangeKey}) {
            sb.append('|').append(f == null ? "-" : f.length() + ":" + f);
        }
        return sb.toString();
    }
}

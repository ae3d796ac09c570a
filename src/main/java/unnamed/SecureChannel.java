/*
 * Derives an encryption key and a MAC key, each the 32-byte HMAC-SHA256 of its label under the
 * shared secret. sign uses the MAC key. The sequence counters are public and are changed only by
 * callers.
 */
package unnamed;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/** The keys of one session, both derived from the ECDH secret with HMAC-SHA256 under distinct labels, and the envelope counters. */
public final class SecureChannel {
    public int lastSentSeq, lastReceivedSeq;
    /** Holds the 32-byte AES key. */
    public final ObservableState encryptionKey;
    private final byte[] macKey;

    public SecureChannel(byte[] sharedKey) {
        encryptionKey = new ObservableState(hmac(sharedKey, "chess/encrypt"));
        macKey = hmac(sharedKey, "chess/mac");
    }

    public String sign(String text) {
        // Returns the Base64 HMAC of the UTF-8 text, or null if the HMAC fails.
        byte[] mac = hmac(macKey, text);
        return mac == null ? null : Base64.encodeToString(mac, Base64.NO_WRAP);
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(text.getBytes(Encodings.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}

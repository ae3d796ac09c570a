/*
 * Serialized as a JSON "signed" object with sequence, ciphertext and tag. Messages.parse reads
 * them back, with an absent sequence as 0 and absent text as null.
 */
package unnamed;

/** The envelope of every message after the hello: ciphertext is Base64 of nonce and AES-GCM output, tag the MAC of "sequence|ciphertext". */
public final class SignedMessage extends GameMessage {
    public final int sequence;
    public final String ciphertext, tag;

    public SignedMessage(int sequence, String ciphertext, String tag) {
        this.sequence = sequence;
        this.ciphertext = ciphertext;
        this.tag = tag;
    }

    public String serialize() {
        return json("signed", "sequence", sequence, "ciphertext", ciphertext, "tag", tag);
    }
}

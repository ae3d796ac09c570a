/*
 * Carries a player's identity and game setup in the first message on a connection: id, name,
 * rating, avatar, cover, public key, signature, exchange key, protocol version and time control.
 * serialize writes every field into a JSON "hello" object. Messages.parse reads the same keys
 * back, turning absent strings into null and absent numbers into 0.
 */
package unnamed;

/** Sent in plain on connecting. initialSeconds and incrementSeconds are the host's time control, 0 from the joiner. */
public final class HelloMessage extends GameMessage {
    public final String playerId, name, avatar, cover, publicKey, signature, exchangeKey;
    public final int rating, protocolVersion, initialSeconds, incrementSeconds;

    public HelloMessage(String playerId, String name, int rating, String avatar, String cover, String publicKey, String signature,
                        String exchangeKey, int protocolVersion, int initialSeconds, int incrementSeconds) {
        this.playerId = playerId;
        this.name = name;
        this.rating = rating;
        this.avatar = avatar;
        this.cover = cover;
        this.publicKey = publicKey;
        this.signature = signature;
        this.exchangeKey = exchangeKey;
        this.protocolVersion = protocolVersion;
        this.initialSeconds = initialSeconds;
        this.incrementSeconds = incrementSeconds;
    }

    /**
     * These keys must match the ones Messages.parse reads for "hello", or the field arrives as
     * null or 0.
     */
    public String serialize() {
        return json("hello", "playerId", playerId, "name", name, "rating", rating, "avatar", avatar, "cover", cover, "publicKey", publicKey,
                "signature", signature, "exchangeKey", exchangeKey, "protocolVersion", protocolVersion, "initialSeconds", initialSeconds,
                "incrementSeconds", incrementSeconds);
    }
}

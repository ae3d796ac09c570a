/*
 * Serializes to a JSON object whose only field is the type "ack".
 */
package unnamed;

/** The heartbeat. */
public final class AckMessage extends GameMessage {
    public String serialize() {
        return json("ack");
    }
}

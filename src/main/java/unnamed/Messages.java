/*
 * Turns one line of JSON into the GameMessage named by its "type" field. Missing strings become
 * null through str, missing numbers become 0 and missing booleans false, and sessionId defaults to
 * the empty string. "signed" and "ack" carry no session id; any other type throws.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class Messages {
    /** Throws IllegalArgumentException for text that is no JSON object, UnknownMessageException for an unknown type. */
    public static GameMessage parse(String text) {
        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String sid = o.optString("sessionId");
        switch (o.optString("type")) {
            case "move": return new MoveMessage(str(o, "uci"), o.optLong("remainingMillis"), sid, o.optInt("moveNumber"));
            // A missing or JSON-null response stays null, which keeps it apart from an explicit
            // true or false.
            case "draw": return new DrawMessage(o.isNull("response") ? null : o.optBoolean("response"), sid);
            case "resign": return new ResignMessage(o.optBoolean("whiteWins"), sid);
            case "chat": return new ChatMessage(str(o, "text"), str(o, "attachment"), sid);
            case "hello": return new HelloMessage(str(o, "playerId"), str(o, "name"), o.optInt("rating"), str(o, "avatar"), str(o, "cover"),
                    str(o, "publicKey"), str(o, "signature"), str(o, "exchangeKey"), o.optInt("protocolVersion"), o.optInt("initialSeconds"),
                    o.optInt("incrementSeconds"));
            case "sync": return new SyncMessage(sid);
            case "action": return new ActionMessage(o.optString("action"), o.optString("gameId"), sid);
            case "signed": return new SignedMessage(o.optInt("sequence"), str(o, "ciphertext"), str(o, "tag"));
            case "info": return new PendingOpponentInfoMessage(str(o, "avatar"), str(o, "cover"), sid, 0);
            case "ack": return new AckMessage();
            default: throw new UnknownMessageException();
        }
    }

    /**
     * isNull is true both for an absent key and for an explicit null, so both read as null instead
     * of the empty string that optString would return.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }
}

/*
 * Subclasses pass their fields to json as key, value pairs after the type name.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** One message of the network protocol: a JSON object whose "type" names the class. */
public abstract class GameMessage {
    public abstract String serialize();

    static String json(String type, Object... keyValues) {
        try {
            JSONObject o = new JSONObject().put("type", type);
            // A null value is stored as JSONObject.NULL, so the key still appears, as null. An odd
            // number of arguments throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            // JSON errors, such as a non-finite number, become an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}

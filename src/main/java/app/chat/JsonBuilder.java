package app.chat;

import org.json.JSONObject;

/** UiUtils.jsonOf under the name the room and password requests use. */
public abstract class JsonBuilder {
    public static JSONObject of(Object... keysAndValues) {
        return UiUtils.jsonOf(keysAndValues);
    }
}

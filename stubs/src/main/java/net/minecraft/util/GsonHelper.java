/* Stand-in for Minecraft (net.minecraft.util), which cannot be had here: typed reads from JSON through gson. */
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public class GsonHelper {
    public static JsonObject m_13859_(Reader reader) {
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object");
        return e.getAsJsonObject();
    }

    public static JsonObject m_13930_(JsonObject o, String key) {
        // A missing key throws the same "Expected" message as a value of the wrong type, unlike
        // Minecraft, which reports the key as missing.
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject");
        return e.getAsJsonObject();
    }

    public static JsonArray m_13933_(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray");
        return e.getAsJsonArray();
    }

    public static float m_13915_(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a Float");
        return e.getAsFloat();
    }
}

/*
 * Holds two maps from translation key to text. One is the server's, read lazily from a
 * pretty-printed JSON object file and rewritten on every put. The other is a client snapshot,
 * replaced as a whole from JSON in the format toJson produces. Both paths filter through
 * editableKey and keep only primitive values, so neither can carry other keys. server and put are
 * synchronized, the server map is concurrent, and the client reference is volatile, so readers on
 * other threads see a complete map.
 */
package com.cysator.utilities;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

/** The server's own text for its race forms: {@code config/cysator/form_text.json}, a flat map of translation key
    to text. Only form-related keys are editable. The file is read once, lazily; the client keeps a separate snapshot
    received as JSON. */
public final class FormText {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, String> SERVER = new ConcurrentHashMap<>();
    /** The snapshot last accepted on the client. */
    private static volatile Map<String, String> client = Map.of();
    /**
     * Set before the read is attempted, so a failed read is not retried.
     */
    private static boolean loaded;
    /** Set when the file exists but could not be read, so it is never overwritten with a partial map. */
    private static boolean readFailed;

    private FormText() {}

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("cysator/form_text.json");
    }

    /** Only race names and descriptions, race form and group keys, and skill names and descriptions of dragonminez
        may be edited. */
    public static boolean editableKey(String key) {
        // The whole key must fit one pattern. Example: "race.dragonminez.saiyan.form.ssj.desc"
        // matches the second alternative, but "race.dragonminez.Saiyan" fails because segments
        // allow only lower-case letters, digits and underscores. Keys longer than 160 characters
        // are refused before any regex work.
        return key != null && key.length() <= 160 && key.matches(
                "race\\.dragonminez\\.[a-z0-9_]+(\\.desc)?"
                        + "|race\\.dragonminez\\.[a-z0-9_]+\\.(form|group)\\.[a-z0-9_]+(\\.[a-z0-9_]+)?"
                        + "|skill\\.dragonminez\\.[a-z0-9_]+(\\.desc)?");
    }

    /** The server's text, lazily read from disk once. */
    public static synchronized Map<String, String> server() {
        if (!loaded) {
            loaded = true;
            Path f = file();
            if (Files.exists(f)) {
                try {
                    JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                    o.entrySet().forEach(e -> {
                        if (editableKey(e.getKey()) && e.getValue().isJsonPrimitive())
                            SERVER.put(e.getKey(), e.getValue().getAsString());
                    });
                } catch (IOException | RuntimeException e) {
                    readFailed = true;
                    CysaTor.LOGGER.error("[FormEditor] Could not read {}: {}", f, e.toString());
                }
            }
        }
        return SERVER;
    }

    /** Set or clear one entry and save. Null or blank text clears it. */
    public static synchronized void put(String key, String text) {
        if (!editableKey(key)) return;
        Map<String, String> s = server();
        // Whitespace-only text counts as clearing, and stored text is stripped, so "  Super  "
        // becomes "Super".
        if (text == null || text.isBlank()) s.remove(key);
        else s.put(key, text.strip());
        // Every accepted call rewrites the whole file, even when it removes a key that was not
        // present.
        save();
    }

    private static void save() {
        Path f = file();
        if (readFailed) {
            CysaTor.LOGGER.error("[FormEditor] Not writing {}: it could not be read", f);
            return;
        }
        try {
            Files.createDirectories(f.getParent());
            // The TreeMap copy sorts keys so the file has a stable order. A trailing line
            // separator ends it.
            Files.writeString(f, GSON.toJson(new TreeMap<>(SERVER)) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CysaTor.LOGGER.error("[FormEditor] Could not write {}: {}", f, e.toString());
        }
    }

    /** The server's text as JSON, sorted like the file. */
    public static String toJson() {
        return GSON.toJson(new TreeMap<>(server()));
    }

    // ---------------------------------------------------------------- client snapshot ----------------------------

    /** Store a snapshot received from the server, keeping only editable keys with primitive values. */
    public static void acceptOnClient(String json) {
        // The snapshot is built in a fresh map and published only after the whole parse succeeds,
        // so readers never see a half-filled one.
        Map<String, String> next = new ConcurrentHashMap<>();
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            o.entrySet().forEach(e -> { if (editableKey(e.getKey()) && e.getValue().isJsonPrimitive()) next.put(e.getKey(), e.getValue().getAsString()); });
        } catch (RuntimeException ignored) {
            // a malformed snapshot leaves the previous one in place
            return;
        }
        client = next;
    }

    /** The server's text for that key from the client snapshot, else {@code null}. */
    public static String clientText(String key) {
        Map<String, String> snap = client;
        // An empty snapshot and an unknown key both give null.
        return snap.isEmpty() ? null : snap.get(key);
    }
}

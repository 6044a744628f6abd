/*
 * Holds the operator's Kai tunables as integers in a static map, loaded lazily from a JSON file
 * and clamped to bounds set per key, along with a set of closed creation ids. Every reader goes
 * through ensure, so the first get, closed or set triggers reload. set and close validate, change
 * memory, then rewrite the whole file through save. All methods that touch the shared map and set
 * lock the class, so a reload cannot interleave with a read. Flags are held as 0 or 1 and become
 * booleans only in the written JSON.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The operator's Kai settings. The file lives at
 * {@code config/cysator/kai.json}; each value is clamped to its spec's
 * bounds, and a list of closed creations is kept beside them.
 */
public final class KaiOptions {

    /**
     * These strings are both map keys and JSON property names, so a renamed key makes reload
     * ignore the old entry and use the default.
     */
    public static final String ENERGY_CAP = "energyCapBonus";
    public static final String REGEN = "regenPercent";
    public static final String COST = "costPercent";
    public static final String COOLDOWN = "cooldownPercent";
    public static final String MENTORS = "mentors";
    public static final String BALANCE = "balance";
    public static final String LEAVE_HOURS = "leaveHours";
    public static final String LINK_HOURS = "linkBreakHours";
    public static final String RITUAL_MINUTES = "potentialMinutes";
    public static final String BLESS_MINUTES = "blessingMinutes";
    public static final String REQUESTS = "dailyRequests";
    public static final String TP_PERCENT = "requestTpPercent";
    public static final String WORKS = "designedWorlds";

    /** One tunable with hard bounds; flags are stored as booleans. */
    public record Spec(String key, int min, int max, int def, int step, boolean flag) {}

    /**
     * Defaults go into the map without clamping, so each def must lie within its inclusive min and
     * max.
     */
    public static final List<Spec> SPECS = List.of(
            new Spec(ENERGY_CAP, 0, 200, 0, 10, false),
            new Spec(REGEN, 25, 400, 100, 25, false),
            new Spec(COST, 25, 300, 100, 25, false),
            new Spec(COOLDOWN, 25, 400, 100, 25, false),
            new Spec(MENTORS, 0, 1, 1, 1, true),
            new Spec(BALANCE, 0, 1, 1, 1, true),
            new Spec(LEAVE_HOURS, 0, 168, 24, 6, false),
            new Spec(LINK_HOURS, 0, 168, 12, 6, false),
            new Spec(RITUAL_MINUTES, 1, 60, 6, 1, false),
            new Spec(BLESS_MINUTES, 1, 30, 5, 1, false),
            new Spec(REQUESTS, 0, 1, 1, 1, true),
            new Spec(TP_PERCENT, 0, 300, 100, 25, false),
            new Spec(WORKS, 0, 1, 1, 1, true));

    /**
     * Disabling HTML escaping writes characters such as < and = literally rather than as unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .disableHtmlEscaping().create();
    private static final Map<String, Integer> VALUES = new LinkedHashMap<>();
    private static final Set<String> CLOSED = new LinkedHashSet<>();
    /**
     * While false, the next ensure reloads; useFile and forgetForTest reset it.
     */
    private static boolean loaded;
    private static Path override;

    private KaiOptions() {}

    /** The file: the override set by {@link #useFile}, else the config directory's kai.json. */
    public static Path file() {
        Path o = override;
        return o != null ? o
                : FMLPaths.CONFIGDIR.get().resolve("cysator").resolve("kai.json");
    }

    /** Tests only: point the store at a scratch file before loading it. */
    public static synchronized void useFile(Path scratch) {
        override = scratch;
        // Clearing loaded makes the next read load from the new path.
        loaded = false;
    }

    private static Spec spec(String key) {
        for (Spec s : SPECS) if (s.key().equals(key)) return s;
        return null;
    }

    private static synchronized void ensure() { if (!loaded) reload(); }

    /** Loads the file over the defaults; false when it cannot be read. */
    public static synchronized boolean reload() {
        // Clearing and then refilling with defaults means a key that is missing or malformed in
        // the file gets its default, not a value from an earlier load.
        VALUES.clear();
        CLOSED.clear();
        // Set before reading, so a failed parse leaves the defaults in place and ensure does not
        // retry on every call.
        loaded = true;
        for (Spec s : SPECS) VALUES.put(s.key(), s.def());
        Path file = file();
        // A missing file is a success and leaves every key at its default.
        if (!Files.isRegularFile(file)) return true; // defaults on an absent file
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return false;
            JsonObject obj = root.getAsJsonObject();
            for (Spec s : SPECS) {
                // Objects, arrays and nulls are skipped and keep the default.
                if (!obj.has(s.key()) || !obj.get(s.key()).isJsonPrimitive()) continue;
                JsonElement el = obj.get(s.key());
                int v;
                // Booleans become 1 or 0 for any key, so true for costPercent is clamped up from 1
                // to 25.
                if (el.getAsJsonPrimitive().isBoolean()) v = el.getAsBoolean() ? 1 : 0;
                else if (el.getAsJsonPrimitive().isNumber()) v = el.getAsInt();
                else continue;
                // Out-of-range numbers are clamped rather than rejected, so a costPercent of 500
                // is stored as 300.
                VALUES.put(s.key(), Math.max(s.min(), Math.min(s.max(), v)));
            }
            if (obj.has("creationBlacklist") && obj.get("creationBlacklist").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("creationBlacklist")) {
                    // Unknown creation ids are dropped without a warning, and duplicates collapse
                    // in the set.
                    if (e.isJsonPrimitive() && KaiCreations.known(e.getAsString()))
                        CLOSED.add(e.getAsString());
                }
            }
            return true;
        } catch (IOException | RuntimeException ex) {
            CysaTor.LOGGER.warn(
                    "[Kai] config/cysator/kai.json could not be read ({}): the defaults stand.",
                    ex.toString());
            return false;
        }
    }

    /** Writes a temporary file, then moves it over the real one. */
    public static synchronized boolean save() {
        // Loading first keeps save from writing an empty map over the existing file.
        ensure();
        JsonObject out = new JsonObject();
        for (Spec s : SPECS) {
            // Flags are written as true or false and the rest as numbers; reload accepts either
            // form for every key.
            if (s.flag()) out.addProperty(s.key(), VALUES.get(s.key()) != 0);
            else out.addProperty(s.key(), VALUES.get(s.key()));
        }
        JsonArray black = new JsonArray();
        for (String id : CLOSED) black.add(id);
        out.add("creationBlacklist", black);
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it over kai.json leaves the previous
            // file intact if the write fails.
            Path tmp = file.resolveSibling("kai.json.tmp");
            Files.writeString(tmp, GSON.toJson(out), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            CysaTor.LOGGER.error("[Kai] config/cysator/kai.json could not be written.", ex);
            return false;
        }
    }

    // ── Reading values ───────────────────────────────────────────────────

    public static synchronized int get(String key) {
        ensure();
        Integer v = VALUES.get(key);
        Spec s = spec(key);
        // After reload the map holds every spec key, so these fallbacks only matter for keys
        // outside SPECS, which read as 0.
        return v != null ? v : s != null ? s.def() : 0;
    }

    /** True when a flag setting is on. */
    public static boolean flag(String key) { return get(key) != 0; }

    /** Cost after the operator's percentage: a positive base never drops to zero. */
    public static int cost(int base) {
        if (base <= 0) return 0;
        // The percentage is rounded with a floor of 1: base 3 at 25% gives 0.75, which becomes 1,
        // and base 10 at 25% gives 2.5, which rounds to 3.
        return Math.max(1, (int) Math.round(base * get(COST) / 100.0));
    }

    public static int cooldown(int seconds) {
        if (seconds <= 0) return 0;
        // Follows the same rule as cost, so 60 seconds at 400% becomes 240 and any positive input
        // stays at least 1.
        return Math.max(1, (int) Math.round(seconds * get(COOLDOWN) / 100.0));
    }

    public static synchronized boolean closed(String creation) {
        ensure();
        return CLOSED.contains(creation);
    }

    public static synchronized List<String> closedList() {
        ensure();
        return new ArrayList<>(CLOSED);
    }

    // ── Console ──────────────────────────────────────────────────────────

    /** Validates and stores; null on success, otherwise an i18n error key. */
    public static synchronized String set(String key, int v) {
        ensure();
        Spec s = spec(key);
        if (s == null) return "kai.cysator.admin.err.unknown";
        // Unlike reload, which clamps, the console rejects values outside the inclusive bounds.
        if (v < s.min() || v > s.max()) return "kai.cysator.admin.err.range";
        VALUES.put(key, v);
        // The new value stays in memory even when the write fails, so it applies until the next
        // reload.
        return save() ? null : "kai.cysator.admin.err.write";
    }

    /** Closes or reopens a creation; null on success, otherwise an i18n error key. */
    public static synchronized String close(String creation, boolean closed) {
        ensure();
        if (!KaiCreations.known(creation)) return "kai.cysator.admin.err.unknown";
        // Closing an already closed id or reopening an open one changes nothing but still rewrites
        // the file.
        if (closed) CLOSED.add(creation);
        else CLOSED.remove(creation);
        return save() ? null : "kai.cysator.admin.err.write";
    }

    /** Tests only: forget what is cached so the next read reloads the file. */
    public static synchronized void forgetForTest() { loaded = false; }
}

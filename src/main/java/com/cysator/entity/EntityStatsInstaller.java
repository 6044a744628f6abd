/*
 * Seeds DragonMineZ's entities.json with default health, melee damage and ki damage for this mod's
 * saga enemies. install() reads the whole file as a JSON tree and finds or creates the
 * defaultEntityStats object. It then adds a "cysator:"-prefixed entry for each VALUES id that has
 * no entry yet, and writes the tree back only when something was added.
 */
package com.cysator.entity;

import com.cysator.CysaTor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Adds default stats for our own saga enemies to DragonMineZ's
 * {@code entities.json} ("defaultEntityStats").
 *
 * The file is created by DragonMineZ itself. If it does not exist yet, nothing
 * is written and the values are added on a later start. Entries that are
 * already in the file are left as they are.
 */
public final class EntityStatsInstaller {
    /**
     * Pretty printing means a rewrite reformats the whole file, not only the entries added by
     * install().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Health, melee damage and ki damage per entity id. */
    private static final Map<String, double[]> VALUES = new LinkedHashMap<>();
    static {
        // Each array is read by position in install(): index 0 is health, 1 is melee damage and 2
        // is ki damage, so a new row needs exactly that order.
        VALUES.put("saga_hit",   new double[]{260_000, 11_200, 10_400});
        VALUES.put("saga_jiren", new double[]{420_000, 17_500, 16_200});
    }

    private EntityStatsInstaller() {}

    /**
     * Adds every value that is still missing in the file. Never touches a
     * value that is already there.
     */
    public static void install() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("entities.json");
        try {
            if (!Files.isRegularFile(file)) {
                // DMZ creates the file on its own start; it is not written here.
                CysaTor.LOGGER.warn("[Enemies] entities.json is still missing - DMZ creates it on the first start. It will apply next time.");
                return;
            }
            // If the file is not a JSON object, or defaultEntityStats is present but not an
            // object, this throws and ends in the catch below with nothing written.
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject entries = root.getAsJsonObject("defaultEntityStats");
            if (entries == null) {
                // Section missing: create it.
                entries = new JsonObject();
                root.add("defaultEntityStats", entries);
            }
            int added = 0;
            for (Map.Entry<String, double[]> e : VALUES.entrySet()) {
                // For example saga_hit is looked up as "cysator:saga_hit". A key that is already
                // present is skipped even if its numbers differ from VALUES, so edited values
                // survive every restart.
                String key = "cysator:" + e.getKey();
                if (entries.has(key)) continue;
                double[] v = e.getValue();
                JsonObject stats = new JsonObject();
                stats.addProperty("health", v[0]);
                stats.addProperty("meleeDamage", v[1]);
                stats.addProperty("kiDamage", v[2]);
                entries.add(key, stats);
                added++;
            }
            if (added == 0) return; // nothing missing - the file stays untouched
            // Replaces the file with the whole modified tree, numbers written as doubles.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            CysaTor.LOGGER.info("[Enemies] {} values added to entities.json. Applies from the next start - DMZ reads the configs before we do.", added);
        } catch (Exception ex) {
            // Every exception from reading, parsing or writing is only logged, so install() never
            // passes one on to its caller.
            CysaTor.LOGGER.error("[Enemies] entities.json is not writable: {}", ex.toString());
        }
    }
}

/*
 * Removes a prerequisite from another chain from the entry form of each listed form chain, once
 * per file. migrate() visits the JSON file of every LINES entry under the given races folder and
 * picks the form with the lowest unlockOnSkillLevel. If that form's formRequisite names a form of
 * another group, it clears the requisite, sets unlockOnMastery to 0 and rewrites the file. A
 * marker file next to each JSON records that it was checked, whether or not anything changed.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Die erste Form einer Formenkette verlangt keine Mastery aus einer anderen
 * Kette: eine gekaufte Kette ist sofort nutzbar.
 */
public final class FirstFormFree {

    /** Die Formenketten als Rasse/Datei unter dem races-Ordner. */
    private static final String[] LINES = {
            "alien/cosmosforms",
            "angel/godforms",
            "bioandroid/biogodforms",
            "bioandroid/cellmax",
            "bioandroid/coreforms",
            "bioandroid/geneticforms",
            "demon/abyssforms",
            "demon/infernalforms",
            "frostdemon/emperorforms",
            "frostdemon/glacierforms",
            "human/fistforms",
            "human/sageforms",
            "majin/chaosforms",
            "majin/miraforms",
            "namekian/divineforms",
            "namekian/dragonforms",
            "namekian/elderforms",
            "saiyan/ultraforms",
            "sphinxian/crownforms",
            "sphinxian/predatorforms",
            "taimujin/chronoforms",
            "taimujin/eonforms",
            "taimujin/godforms"
    };

    private FirstFormFree() {}

    /**
     * Einmal je Datei (Markerdatei {@code .cysator_free}): die Form mit der
     * niedrigsten Freischaltstufe verliert eine Voraussetzung aus einer
     * anderen Kette samt der verlangten Mastery.
     */
    public static void migrate(Path races) {
        for (String line : LINES) {
            // Each entry must hold exactly one slash; e.g. "bioandroid/cellmax" gives
            // races/bioandroid/forms/cellmax.json and the marker cellmax.cysator_free beside it.
            String[] parts = line.split("/");
            Path file = races.resolve(parts[0]).resolve("forms").resolve(parts[1] + ".json");
            Path stamp = file.resolveSibling(parts[1] + ".cysator_free");
            // A missing file is skipped without a marker, so it is checked on a later call once it
            // exists; an existing marker skips the file for good.
            if (!Files.isRegularFile(file) || Files.exists(stamp)) continue;
            try {
                JsonObject root = JsonParser
                        .parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (root.has("forms") && root.get("forms").isJsonObject()) {
                    JsonObject forms = root.getAsJsonObject("forms");
                    String firstKey = null;
                    int firstLevel = Integer.MAX_VALUE;
                    for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
                        if (!e.getValue().isJsonObject()) continue;
                        JsonElement la = e.getValue().getAsJsonObject().get("unlockOnSkillLevel");
                        // A missing or non-primitive level counts as 0. A non-numeric text throws,
                        // and the catch below turns that into a warning with no marker.
                        int at = la != null && la.isJsonPrimitive() ? la.getAsInt() : 0;
                        // Strict less-than keeps the first form met among equal levels, in the
                        // file's key order; with levels 0, 2, 0 the first 0 wins.
                        if (at < firstLevel) {
                            firstLevel = at;
                            firstKey = e.getKey();
                        }
                    }
                    if (firstKey != null) {
                        JsonObject first = forms.getAsJsonObject(firstKey);
                        JsonElement req = first.get("formRequisite");
                        String text = req != null && req.isJsonPrimitive()
                                ? req.getAsString().trim() : "";
                        // Nur eine Voraussetzung aus einer anderen Kette wird entfernt.
                        if (!text.isEmpty() && crossLine(text, parts[1])) {
                            first.addProperty("formRequisite", "");
                            first.addProperty("unlockOnMastery", 0.0D);
                            // The whole tree is rewritten pretty-printed, with a trailing line
                            // separator.
                            Files.writeString(file,
                                    new GsonBuilder().setPrettyPrinting().create().toJson(root)
                                            + System.lineSeparator(),
                                    StandardCharsets.UTF_8);
                            CysaTor.LOGGER.info("[Forms] {}: the first form {} no longer asks mastery of {} (a bought line is there at once).",
                                    line, firstKey, text);
                        }
                    }
                }
                // Marker setzen, damit die Datei nur einmal geprüft wird.
                Files.writeString(stamp, "1", StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException unreadable) {
                // A failure leaves no marker, so the file is tried again on the next call.
                CysaTor.LOGGER.warn("[Forms] {} could not be looked at for the first form: {}", file, unreadable.toString());
            }
        }
    }

    /** Zeigt das formRequisite auf eine ANDERE Kette als die eigene? */
    private static boolean crossLine(String requisite, String group) {
        // Splits a comma list of group.form ids. For the cellmax file,
        // "bioevolution.corruptedgiant" gives the group bioevolution, which differs from cellmax,
        // so the result is true.
        for (String part : requisite.split(",")) {
            String id = part.trim();
            int dot = id.indexOf('.');
            if (dot <= 0) continue; // Formname ohne Gruppe: zählt nicht
            String refGroup = id.substring(0, dot).toLowerCase(Locale.ROOT);
            // The comparison ignores case, and one foreign group anywhere in the list is enough
            // for true.
            if (!refGroup.equals(group.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}

/*
 * Rewrites the multiplier fields of form files under the dragonminez config root to match a
 * bundled balance profile, but only for forms whose numbers equal some shipped profile. apply
 * loads the target profile and every profile in PROFILES from the classpath through profile. For
 * each target entry it then reads the named file, lets decide classify the form on disk, and
 * writes the target's fields back when the form is known untouched. A file is rewritten once per
 * updated form. A target profile missing from the jar makes the whole run a no-op.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves the form multipliers on disk to a balance profile.
 *
 * <p>A form's numbers are compared with every profile the pack knows. Only a form that still
 * carries one of them is taken as untouched - exactly that form moves to the new profile's
 * numbers. A form matching none of them was edited; it stays untouched with a line in the log.
 */
public final class FormProfileMigration {

    /** The multiplier fields that make up a balance profile. */
    public static final String[] FIELDS = {"strMultiplier", "skpMultiplier", "pwrMultiplier",
            "defMultiplier", "energyDrain", "maxStatsMultiplier"};

    /** The profiles the pack ships; a form matching one of them counts as untouched. */
    public static final String[] PROFILES = {"classic", "sparking"};

    private static final String RESOURCE_ROOT = "cysator/formprofile/";
    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /**
     * Absolute tolerance for comparing multipliers: 1.5 and 1.5000004 count as equal, while 1.5
     * and 1.501 do not.
     */
    private static final double TOLERANCE = 1.0e-6;

    /** Counts of forms set, already matching and left alone, with the names of those left alone. */
    public record Result(int updated, int already, int edited, java.util.List<String> editedNames) {}

    private FormProfileMigration() {}

    public enum Decision { MISSING, KNOWN_UNTOUCHED, ALREADY_TARGET, EDITED }

    /**
     * Decides whether a form may be counted as untouched.
     *
     * @param form      the form as found on disk (only its numbers count, the requisites are never read)
     * @param target    the same form in the profile to move to
     * @param known     the same form in every profile the pack ships
     */
    public static Decision decide(JsonObject form, JsonObject target, java.util.List<JsonObject> known) {
        if (form == null) {
            return Decision.MISSING;
        }
        // Checked before the known profiles, so a form already at the target counts as already
        // there, even when the target is itself one of the shipped profiles.
        if (sameNumbers(form, target)) {
            return Decision.ALREADY_TARGET;
        }
        for (JsonObject profile : known) {
            if (sameNumbers(form, profile)) {
                return Decision.KNOWN_UNTOUCHED;
            }
        }
        return Decision.EDITED;
    }

    /** A profile lacking a field must not match anything - the number is unknown, not zero. */
    static boolean sameNumbers(JsonObject form, JsonObject reference) {
        for (String field : FIELDS) {
            com.google.gson.JsonElement a = form.get(field);
            com.google.gson.JsonElement b = reference.get(field);
            // Every field in FIELDS must be present and primitive on both sides. A single missing
            // field makes the whole form a mismatch, so it is treated as edited rather than
            // overwritten.
            if (a == null || b == null || !a.isJsonPrimitive() || !b.isJsonPrimitive()) {
                return false;
            }
            if (Math.abs(a.getAsDouble() - b.getAsDouble()) > TOLERANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves {@code profileName} onto the files under {@code dmzRoot}. Only forms whose numbers
     * match a shipped profile are rewritten.
     */
    public static Result apply(Path dmzRoot, ClassLoader loader, String profileName) throws IOException {
        Map<String, JsonObject> target = profile(loader, profileName);
        if (target == null) {
            CysaTor.LOGGER.warn("[Forms] profile {} is not in this jar - nothing migrated.", profileName);
            return new Result(0, 0, 0, java.util.List.of());
        }
        // A shipped profile absent from the jar is left out of the comparison. Forms that match
        // only that profile then count as edited.
        java.util.List<Map<String, JsonObject>> known = new java.util.ArrayList<>();
        for (String each : PROFILES) {
            Map<String, JsonObject> profile = profile(loader, each);
            if (profile != null) {
                known.add(profile);
            }
        }

        int updated = 0;
        int already = 0;
        java.util.List<String> edited = new java.util.ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : target.entrySet()) {
            String key = entry.getKey();
            // Profile keys are group.form. The group is the part before the first dot, the form
            // name inside the file is the part after it, and keys without a dot are skipped.
            int dot = key.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String branch = key.substring(0, dot);
            // Groups NoeaCompat reports are skipped
            if (NoeaCompat.skip(branch)) {
                continue;
            }
            // _datei in the target entry names the form file relative to dmzRoot. Entries without
            // it are skipped.
            com.google.gson.JsonElement fileName = entry.getValue().get("_datei");
            if (fileName == null) {
                continue;
            }
            Path file = dmzRoot.resolve(fileName.getAsString());
            if (!Files.exists(file)) {
                continue; // missing files are not created
            }
            JsonObject root;
            try {
                // The file is read again for every entry, so entries sharing a file see each
                // other's earlier writes instead of overwriting them.
                root = com.google.gson.JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException broken) {
                // A parse failure is reported and only that entry is skipped. IOExceptions from
                // reading or writing still end the run.
                SparkingFormInstaller.unreadable("[Forms] {} is not readable - left alone: {}", file,
                        broken.toString());
                continue;
            }
            // A missing forms object or a missing form yields null, which decide reports as
            // MISSING, and the entry is passed over.
            JsonObject forms = root.has("forms") && root.get("forms").isJsonObject()
                    ? root.getAsJsonObject("forms") : null;
            JsonObject onDisk = forms != null && forms.has(key.substring(dot + 1))
                    ? forms.getAsJsonObject(key.substring(dot + 1)) : null;

            // Only profiles that actually define this key are compared, so a profile without the
            // form cannot make it look untouched.
            java.util.List<JsonObject> insideProfiles = new java.util.ArrayList<>();
            for (Map<String, JsonObject> profile : known) {
                JsonObject other = profile.get(key);
                if (other != null) {
                    insideProfiles.add(other);
                }
            }
            Decision decision = decide(onDisk, entry.getValue(), insideProfiles);
            if (decision == Decision.MISSING) {
                continue;
            }
            if (decision == Decision.ALREADY_TARGET) {
                already++;
                continue;
            }
            if (decision == Decision.EDITED) {
                edited.add(key);
                continue;
            }
            // Only the fields the target defines are copied, and any other fields of the form stay
            // as they were. onDisk lives inside root, so writing root saves the change.
            for (String field : FIELDS) {
                com.google.gson.JsonElement value = entry.getValue().get(field);
                if (value != null) {
                    onDisk.add(field, value);
                }
            }
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            updated++;
        }
        // Nothing is logged when every form was missing or already at the target.
        if (updated > 0 || !edited.isEmpty()) {
            CysaTor.LOGGER.info("[Forms] balance profile {}: {} forms set, {} already there, {} edited by hand and left alone{}",
                    profileName, updated, already, edited.size(),
                    edited.isEmpty() ? "." : ": " + String.join(", ", edited));
        }
        return new Result(updated, already, edited.size(), edited);
    }

    /** Keeps the profile's key order (LinkedHashMap). */
    static Map<String, JsonObject> profile(ClassLoader loader, String name) throws IOException {
        // A missing resource returns null instead of throwing. Malformed JSON propagates as an
        // exception from the parser.
        try (InputStream in = loader.getResourceAsStream(RESOURCE_ROOT + name + ".json")) {
            if (in == null) {
                return null;
            }
            JsonObject root = com.google.gson.JsonParser
                    .parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (Map.Entry<String, com.google.gson.JsonElement> entry : root.entrySet()) {
                // Top-level values that are not objects are dropped.
                if (entry.getValue().isJsonObject()) {
                    out.put(entry.getKey(), entry.getValue().getAsJsonObject());
                }
            }
            return out;
        }
    }
}

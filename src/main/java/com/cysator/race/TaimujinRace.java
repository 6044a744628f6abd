/*
 * Installs a custom race into the DragonMineZ config folder from files bundled in the jar, and
 * moves existing characters of that race onto its current default colours. installMissing copies
 * character.json and each form group file only when absent. It then derives stats.json from the
 * installed human stats with a raised SKP scaling, and runs upgradeCharacter and upgradeForms so
 * older files gain missing values without losing the player's edits. Separately, a player tick
 * handler rewrites old default colours on a live character once and marks the player's persistent
 * data so the rewrite never repeats. The static attempted flag limits installation to one run per
 * class load.
 */
package com.cysator.race;

import com.cysator.CysaTor;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Keeps the Taimu-jin race in the player's DragonMineZ install. The race files are
 * bundled in the mod's jar, and this copies any part that is missing into
 * {@code config/dragonminez/races/} without overwriting files that already exist.
 *
 * <p>Existing files are upgraded in place by adding missing values only, and existing
 * characters of the race are migrated once to the new default colours.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TaimujinRace {

    private TaimujinRace() {
    }

    /**
     * Compared case-insensitively against the character's race name and used as the folder name
     * both under races and in the jar resource paths, so changing it moves all of them together.
     */
    public static final String RACE = "taimujin";

    /** Multiplier applied to the SKP scaling copied from the human stats. */
    private static final double SKP_BONUS = 1.10;

    /**
     * Each entry names both a bundled forms/<group>.json resource and the file that installMissing
     * writes and upgradeForms patches.
     */
    public static final String[] FORM_GROUPS = {"taimujinforms", "godforms"};

    /**
     * Key in the player's persistent data; once it is true, upgradeOldCharacters skips that player
     * for good, so a colour he later sets back to an old default is kept.
     */
    private static final String LAYERED_FLAG = "cysator.taimujinLayered";

    /**
     * Set before any work is done, so a failed or partial install is not retried until the class
     * is loaded again.
     */
    private static boolean attempted;

    /** Whether the player's character is a Taimu-jin. */
    public static boolean is(Player player) {
        // A player without the stats capability counts as not being of this race.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> RACE.equalsIgnoreCase(stats.getCharacter().getRaceName())).orElse(false);
    }

    /** Moves existing Taimu-jin characters off the old default colours, once per player. */
    @SubscribeEvent
    public static void upgradeOldCharacters(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server-side players is handled, so client-side copies are never
        // changed here.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs the check only when f_19797_ % 40 equals 20, so one player is looked at once in
        // every 40 values of that counter rather than on each call.
        if (player.f_19797_ % 40 != 20) return;
        // Kept under the persisted sub-tag so the flag survives death and respawn.
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (persisted.m_128471_(LAYERED_FLAG)) return;
        if (player.getPersistentData().m_128471_(LAYERED_FLAG)) {
            persisted.m_128379_(LAYERED_FLAG, true);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
            return;
        }

        // A player of another race returns early without the flag being set, so he keeps being
        // checked and is migrated if he later becomes this race.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            if (!RACE.equalsIgnoreCase(character.getRaceName())) return;

            // Only colours still at the old defaults are replaced.
            if ("#FFFFFF".equalsIgnoreCase(character.getBodyColor())) character.setBodyColor("#CC97FB");
            // Each eye is checked on its own, so a player who changed one eye keeps that colour
            // while the other is still moved.
            if ("#F2F2F2".equalsIgnoreCase(character.getEye1Color())) character.setEye1Color("#EF2936");
            if ("#F2F2F2".equalsIgnoreCase(character.getEye2Color())) character.setEye2Color("#EF2936");

            // The flag is only set inside the capability branch, so a player whose capability is
            // absent is checked again on a later pass.
            persisted.m_128379_(LAYERED_FLAG, true);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
            // Pushes the changed colours to the client right away; without it the client would
            // keep showing the old ones.
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
    }

    /** Write whatever the player doesn't already have. Runs only once. */
    public static synchronized void installMissing() {
        // Together with synchronized, this makes concurrent callers wait, and every caller after
        // the first returns at once.
        if (attempted) return;
        attempted = true;

        Path races = FMLPaths.CONFIGDIR.get().resolve("dragonminez/races");
        Path root = races.resolve(RACE);
        try {
            Path character = root.resolve("character.json");
            // An existing character.json is never replaced here; only upgradeCharacter later adds
            // missing values to it.
            if (!Files.exists(character)) {
                Files.createDirectories(root);
                try (InputStream in = TaimujinRace.class.getResourceAsStream("/cysator/races/" + RACE + "/character.json")) {
                    // A missing bundled character.json ends the whole run, so stats and forms are
                    // not installed either.
                    if (in == null) {
                        CysaTor.LOGGER.error("[Taimu-jin] character.json is missing from the jar - race not installed");
                        return;
                    }
                    Files.write(character, in.readAllBytes());
                }
                CysaTor.LOGGER.info("[Taimu-jin] Installed the race at {}", root);
            }

            // Derived from the installed human stats, so it can only be written here.
            Path stats = root.resolve("stats.json");
            Path humanStats = races.resolve("human/stats.json");
            // If the human stats are not installed yet, nothing is written, and because attempted
            // is already set, stats.json stays absent until the class is loaded again.
            if (!Files.exists(stats) && Files.exists(humanStats)) {
                // A root that is not a JSON object makes getAsJsonObject throw; the exception is
                // caught below and logged.
                JsonObject json = JsonParser.parseString(Files.readString(humanStats, StandardCharsets.UTF_8)).getAsJsonObject();
                sharpenTechnique(json);
                Files.writeString(stats, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n", StandardCharsets.UTF_8);
            }

            for (String group : FORM_GROUPS) {
                Path forms = root.resolve("forms").resolve(group + ".json");
                // Existing form files are skipped here and only patched by upgradeForms below.
                if (Files.exists(forms)) continue;
                Files.createDirectories(forms.getParent());
                try (InputStream in = TaimujinRace.class.getResourceAsStream("/cysator/races/" + RACE + "/forms/" + group + ".json")) {
                    // Unlike character.json, a group missing from the jar is skipped without
                    // logging and the loop goes on.
                    if (in != null) {
                        Files.write(forms, in.readAllBytes());
                        CysaTor.LOGGER.info("[Taimu-jin] Installed the {} forms", group);
                    }
                }
            }

            // Also brings an existing install's older character.json and forms files forward.
            upgradeCharacter(character);
            // Runs after the copies, so a file just written from the jar is compared with itself
            // and normally left unchanged.
            for (String group : FORM_GROUPS) upgradeForms(root.resolve("forms").resolve(group + ".json"), group);
        } catch (IOException | RuntimeException failure) {
            // RuntimeException is caught as well, so malformed JSON or an unexpected value type is
            // logged instead of reaching the caller; any step after the failing one is skipped.
            CysaTor.LOGGER.error("[Taimu-jin] Could not install the race", failure);
        }
    }

    /**
     * Returns null when the resource is absent; both upgrade methods treat that as nothing to do.
     */
    private static JsonObject bundled(String path) throws IOException {
        try (InputStream in = TaimujinRace.class.getResourceAsStream("/cysator/races/" + RACE + "/" + path)) {
            return in == null ? null
                    : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Replaces the whole file with pretty-printed JSON, so any formatting the player used is lost.
     */
    private static void write(Path file, JsonObject json) throws IOException {
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Bring an older character.json forward: the layered flag, the head bones, the
     * default body / eye colours and the form skill costs. Missing values are added;
     * values the player has changed are left alone, and nothing is removed.
     */
    private static void upgradeCharacter(Path character) throws IOException {
        JsonObject bundled = bundled("character.json");
        if (!Files.exists(character) || bundled == null) return;

        JsonObject saved = JsonParser.parseString(Files.readString(character, StandardCharsets.UTF_8)).getAsJsonObject();
        boolean changed = false;
        // isLayered is only turned on when the key is present and false and customModel equals
        // RACE; a file without the key is not given one.
        if (saved.has("isLayered") && !saved.get("isLayered").getAsBoolean() && RACE.equals(string(saved, "customModel"))) {
            saved.addProperty("isLayered", true);
            changed = true;
        }
        // An absent or empty array is replaced by a deep copy of the bundled one, so the saved and
        // bundled trees never share nodes; a non-empty array is kept as the player's.
        if (!saved.has("headBones") || saved.getAsJsonArray("headBones").isEmpty()) {
            saved.add("headBones", bundled.get("headBones").deepCopy());
            changed = true;
        }

        // Colours still at the old defaults take the bundled values.
        String[][] oldDefaults = {
                {"defaultBodyColor", "#FFFFFF"},
                {"defaultEye1Color", "#F2F2F2"},
                {"defaultEye2Color", "#F2F2F2"},
        };
        for (String[] old : oldDefaults) {
            // string returns "" for a missing key, so a missing colour never matches an old
            // default and is not added.
            if (old[1].equalsIgnoreCase(string(saved, old[0]))) {
                saved.add(old[0], bundled.get(old[0]).deepCopy());
                changed = true;
            }
        }

        // Add any bundled form skill cost the saved file lacks.
        if (!saved.has("formSkillsCosts") || !saved.get("formSkillsCosts").isJsonObject()) {
            // A value that is not an object is replaced by an empty one, which discards it before
            // the bundled costs fill it in.
            saved.add("formSkillsCosts", new JsonObject());
        }
        JsonObject costs = saved.getAsJsonObject("formSkillsCosts");
        for (Map.Entry<String, JsonElement> entry : bundled.getAsJsonObject("formSkillsCosts").entrySet()) {
            // Existing keys keep their values: saved {"a":5} with bundled {"a":3,"b":4} becomes
            // {"a":5,"b":4}.
            if (!costs.has(entry.getKey())) {
                costs.add(entry.getKey(), entry.getValue().deepCopy());
                changed = true;
            }
        }

        // The file is only rewritten when something was added, so an up-to-date file keeps its
        // timestamp and formatting.
        if (changed) {
            write(character, saved);
            CysaTor.LOGGER.info("[Taimu-jin] Updated {}", character);
        }
    }

    /**
     * Bring an older forms file forward: for every form present in both files, the
     * bundled eye and body colours fill in fields that are missing or blank. Nothing
     * is removed.
     */
    private static void upgradeForms(Path file, String group) throws IOException {
        JsonObject bundled = bundled("forms/" + group + ".json");
        if (!Files.exists(file) || bundled == null) return;

        JsonObject saved = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject savedForms = saved.getAsJsonObject("forms");
        // A saved file without a forms object is left untouched.
        if (savedForms == null) return;

        boolean changed = false;
        for (Map.Entry<String, JsonElement> form : bundled.getAsJsonObject("forms").entrySet()) {
            // Forms only in the bundled file are not added, and forms only in the saved file are
            // not touched.
            JsonObject mine = savedForms.has(form.getKey()) ? savedForms.getAsJsonObject(form.getKey()) : null;
            if (mine == null) continue;
            for (String field : new String[]{"eye1Color", "eye2Color", "bodyColor1"}) {
                String wanted = string(form.getValue().getAsJsonObject(), field);
                // A field counts as blank when it is absent, not a primitive, or an empty string;
                // a bundled value that is itself blank is never copied.
                if (!wanted.isEmpty() && string(mine, field).isEmpty()) {
                    mine.addProperty(field, wanted);
                    changed = true;
                }
            }
        }
        if (changed) {
            write(file, saved);
            CysaTor.LOGGER.info("[Taimu-jin] Added the form colours to {}", file);
        }
    }

    private static String string(JsonObject json, String key) {
        // Returns "" for a missing key or for an object, array or JSON null; a number or boolean
        // comes back in its string form.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    /**
     * Raise every class's SKP scaling by {@link #SKP_BONUS}, rounded to three decimals.
     * All other scaling values are left as they are.
     */
    private static void sharpenTechnique(JsonObject stats) {
        // Without a classes object the stats are written exactly as copied from the human file.
        if (!stats.has("classes") || !stats.get("classes").isJsonObject()) return;
        for (Map.Entry<String, JsonElement> entry : stats.getAsJsonObject("classes").entrySet()) {
            if (!entry.getValue().isJsonObject() || !entry.getValue().getAsJsonObject().has("statScaling")) continue;
            JsonObject scaling = entry.getValue().getAsJsonObject().getAsJsonObject("statScaling");
            if (!scaling.has("SKP_scaling")) continue;
            double value = scaling.get("SKP_scaling").getAsDouble() * SKP_BONUS;
            // Rounding keeps three decimals: 1.25 * 1.10 = 1.375 stays 1.375, while 0.333 * 1.10 =
            // 0.3663 becomes 366 / 1000 = 0.366.
            scaling.addProperty("SKP_scaling", Math.round(value * 1000.0) / 1000.0);
        }
    }
}

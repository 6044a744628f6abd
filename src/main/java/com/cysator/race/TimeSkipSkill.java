/*
 * Supplies the Taimu-jin time skills: Time Skip's values come from a tier read off the player's
 * active form, and Time Perception's level picks a perception floor. formTier ranks the form, and
 * tier uses that rank as one index into four parallel arrays. register makes sure both skills have
 * the expected cost lists, first in the loaded skill config and then in skills.json on disk. Each
 * of those two steps catches its own failure. A player tick handler keeps every Taimu-jin player's
 * Time Skip at level 1 and syncs stats only when it changes that level.
 */
package com.cysator.race;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Taimu-jin time skills: Time Skip, whose strength tier comes from the active form, and
 *  Time Perception, a five-level skill that sets a perception floor. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TimeSkipSkill {
    public static final String SKILL = "timeskip";
    public static final String PERCEPTION = "timeperception";
    /** Time Skip has a single, free level. */
    static final List<Integer> COSTS = List.of(0);

    /** Time Perception's five level costs. */
    static final List<Integer> PERCEPTION_COSTS =
            List.of(150_000, 300_000, 600_000, 1_200_000, 2_500_000);
    /**
     * Indexed by Time Perception level after perceptionFloor clamps it; entry 0 covers players
     * without the skill, so six entries serve five levels.
     */
    private static final float[] PERCEPTION_FLOOR = {0f, 0.25f, 0.35f, 0.45f, 0.60f, 0.75f};

    private TimeSkipSkill() {}

    /** Time Skip values for one form tier. */
    public record Tier(int tier, int durationTicks, double radius, int cooldownTicks, float kiCost) {}

    // Indexed by form tier (0 = no active form).
    private static final int[] DURATION_TICKS      = {30, 40, 50, 60, 70, 80, 95, 110};
    /**
     * All four tier arrays hold eight entries for tiers 0 to 7, and formTier never returns a value
     * outside that range, so tier can index them directly; a new tier means extending all four.
     * Higher tiers last longer, reach farther, cool down faster and cost less Ki.
     */
    private static final double[] RADIUS           = {12, 14, 16, 18, 20, 22, 25, 28};
    private static final int[] COOLDOWN_TICKS      = {300, 280, 260, 240, 220, 200, 180, 160};
    private static final float[] KI_COST           = {0.15f, 0.14f, 0.13f, 0.12f, 0.11f, 0.10f, 0.09f, 0.08f};

    /** Tier 0 without a form; eon forms give 1-5, chrono forms 6-7, any other form is ranked by
     *  its strength multiplier. */
    static int formTier(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        if (character == null || !character.hasActiveForm()) return 0;
        String group = character.getActiveFormGroup();
        FormConfig.FormData form = character.getActiveFormData();
        // The unlock skill level of the form drives the eon and chrono ranks, defaulting to 1 when
        // the form or its value is missing.
        int level = form != null && form.getUnlockOnSkillLevel() != null
                ? form.getUnlockOnSkillLevel().intValue() : 1;
        // Eon forms clamp the level to 1..5, so level 7 gives tier 5 and level 0 gives tier 1.
        if ("eonforms".equals(group)) return Math.max(1, Math.min(5, level));
        // Chrono forms map level 1 (or lower) to tier 6 and level 2 or more to tier 7.
        if ("chronoforms".equals(group)) return Math.max(6, Math.min(7, 5 + level));
        double multiplier = form != null && form.getStrMultiplier() != null
                ? form.getStrMultiplier().doubleValue() : 1.0;
        // Any active form ranks at least tier 1. Example: multiplier 3.0 gives log2 of 1.585,
        // times 2 is 3.17, so tier 3; multiplier 1.1 gives 0.275, which rounds to 0 and is raised
        // to 1.
        if (multiplier <= 1.0) return 1;
        // two tiers per doubling of the strength multiplier
        return Math.max(1, Math.min(7, (int) Math.round(Math.log(multiplier) / Math.log(2.0) * 2.0)));
    }

    /**
     * Needs non-null data, since formTier reads its character. Tier 0 yields 30 ticks, radius 12,
     * cooldown 300 and Ki cost 0.15.
     */
    public static Tier tier(StatsData data) {
        int t = formTier(data);
        return new Tier(t, DURATION_TICKS[t], RADIUS[t], COOLDOWN_TICKS[t], KI_COST[t]);
    }

    /** True once Time Perception has at least one level. */
    public static boolean perceives(StatsData data) {
        // Null data counts as not perceiving.
        return data != null && data.getSkills().getSkillLevel(PERCEPTION) >= 1;
    }

    /** The perception floor for the current Time Perception level; 0 without the skill. */
    public static float perceptionFloor(StatsData data) {
        if (data == null) return 0f;
        // Levels above 5 use the top floor and negative levels use 0; level 3 gives 0.45.
        int lvl = Math.max(0, Math.min(PERCEPTION_FLOOR.length - 1, data.getSkills().getSkillLevel(PERCEPTION)));
        return PERCEPTION_FLOOR[lvl];
    }

    /** Ensures both skill entries exist with the expected level counts, in the loaded skill list
     *  and in the config's skills.json. */
    public static void register() {
        // Loaded skill list.
        try {
            // Replaces the Time Skip entry unless it has exactly one cost, and limits it to
            // "taimujin". Replaces the Time Perception entry only when it has zero or one cost, so
            // an edited list of two or more levels is kept. Any Throwable is logged at debug level
            // so that the file step below still runs.
            var cfg = ConfigManager.getSkillsConfig();
            if (cfg != null && cfg.getSkills() != null) {
                SkillsConfig.SkillCosts srSc = cfg.getSkills().get(SKILL);
                if (srSc == null || srSc.getCosts() == null || srSc.getCosts().size() != 1) {
                    cfg.getSkills().put(SKILL, new SkillsConfig.SkillCosts(
                            new ArrayList<>(COSTS), new ArrayList<>(List.of("taimujin"))));
                }
                SkillsConfig.SkillCosts perc = cfg.getSkills().get(PERCEPTION);
                if (perc == null || perc.getCosts() == null || perc.getCosts().size() <= 1) {
                    cfg.getSkills().put(PERCEPTION, new SkillsConfig.SkillCosts(
                            new ArrayList<>(PERCEPTION_COSTS), new ArrayList<>()));
                }
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[Taimu-jin] Skill list not ready yet: {}", t.toString());
        }

        // The skills.json file on disk, corrected in place.
        Path f = FMLPaths.CONFIGDIR.get().resolve("dragonminez/skills.json");
        try {
            // A missing file or a root without a "skills" object is left untouched.
            if (!Files.isRegularFile(f)) return;
            JsonObject root = JsonParser.parseString(
                    Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("skills") || !root.get("skills").isJsonObject()) return;
            JsonObject skills = root.getAsJsonObject("skills");
            boolean changed = false;
            JsonElement cur = skills.get(SKILL);
            // Applies the same rules as the in-memory step; a "costs" value that is not an array
            // throws, and the catch below then leaves the file unwritten.
            if (cur == null || !cur.isJsonObject() || !cur.getAsJsonObject().has("costs")
                    || cur.getAsJsonObject().getAsJsonArray("costs").size() != 1) {
                skills.add(SKILL, entry(COSTS, List.of("taimujin")));
                changed = true;
            }
            JsonElement perc = skills.get(PERCEPTION);
            if (perc == null || !perc.isJsonObject() || !perc.getAsJsonObject().has("costs")
                    || perc.getAsJsonObject().getAsJsonArray("costs").size() <= 1) {
                skills.add(PERCEPTION, entry(PERCEPTION_COSTS, List.of()));
                changed = true;
            }
            // Writes only when an entry was replaced. The whole parsed tree is re-serialised, so
            // other keys stay but their original formatting does not.
            if (changed) {
                Files.writeString(f, new GsonBuilder().setPrettyPrinting().create().toJson(root)
                        + System.lineSeparator(), StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[Taimu-jin] skills.json: Time Skip is one level (strength by form); Time Perception has five levels.");
            }
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[Taimu-jin] Could not update {}: {}", f, e.toString());
        }
    }

    /**
     * Builds the {"costs": [...], "allowedRaces": [...]} shape that the checks in register look
     * for.
     */
    private static JsonObject entry(List<Integer> costs, List<String> allowedRaces) {
        JsonObject sc = new JsonObject();
        JsonArray ca = new JsonArray();
        costs.forEach(ca::add);
        JsonArray ar = new JsonArray();
        allowedRaces.forEach(ar::add);
        sc.add("costs", ca);
        sc.add("allowedRaces", ar);
        return sc;
    }

    // --- Taimu-jin grant: Time Skip is always at level 1.

    @SubscribeEvent
    public static void grantToTaimujin(TickEvent.PlayerTickEvent event) {
        // Work is limited to the END phase, server players, and every 40th value of f_19797_.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (sp.f_19797_ % 40 != 0) return;
        // Sets the level only when it differs from 1, so a higher level is lowered too and no sync
        // packet is sent in the steady state. Players of other races are never touched, including
        // one who keeps the skill after leaving the race.
        StatsProvider.get(StatsCapability.INSTANCE, sp).ifPresent(data -> {
            // Every Taimu-jin player holds Time Skip at exactly level 1.
            if ("taimujin".equalsIgnoreCase(data.getCharacter().getRaceName())
                    && data.getSkills().getSkillLevel(SKILL) != 1) {
                data.getSkills().setSkillLevel(SKILL, 1);
                NetworkHandler.sendToPlayer(new StatsSyncS2C(sp), sp);
            }
        });
    }
}

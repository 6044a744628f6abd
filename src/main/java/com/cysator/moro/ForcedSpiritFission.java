/*
 * Keeps a per-player timed state for one skill. activate charges Ki and stores an end tick and a
 * ready tick in two in-memory maps keyed by player UUID. active compares the current server tick
 * with the end tick, and MoroDrain consults it on every Moro hit. A server tick handler expires
 * entries and draws sparks, while logout and server stop clear both maps. registerSkill separately
 * inserts the skill and its teacher into the loaded skills config and into skills.json.
 */
package com.cysator.moro;

import com.cysator.CysaTor;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * FORCED SPIRIT FISSION — a timed skill against Moro's drain.
 *
 * Teachable once the moro_saga quest TEACH_QUEST is completed, sold by Vegeta.
 * While it is active, a Moro's strikes no longer drain the player; the Moro takes
 * backlash damage instead (see MoroDrain).
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ForcedSpiritFission {

    /** Skill key, as stored in the skills config. */
    public static final String SKILL = "forcedspiritfission";
    public static final String SAGA = "moro_saga";
    /** The moro_saga quest that has to be completed before the skill is taught. */
    public static final int TEACH_QUEST = 17;
    /** TP price of the skill's first level. */
    static final int COST = 180000;
    /** 8 s active, 25 s until it can be used again. */
    static final int DURATION_TICKS = 160;
    /**
     * The cooldown counts from activation, so the skill is usable again 500 ticks after it starts,
     * which is 340 ticks after the 160-tick activation ends.
     */
    static final int COOLDOWN_TICKS = 500;
    /** Fraction of max Ki paid on activation. */
    static final float KI_COST = 0.1f;

    private static final String MASTER = "vegeta";
    /**
     * Both maps hold absolute server tick values and live only in memory, so neither survives a
     * restart.
     */
    private static final Map<UUID, Long> ACTIVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    private ForcedSpiritFission() {}

    /** Why the skill cannot be taught yet; null when it can. */
    public static Component whyNot(StatsData data) {
        boolean taught = data.getPlayerQuestData()
                .isQuestCompleted(PlayerQuestData.sagaQuestKey(SAGA, TEACH_QUEST));
        return taught ? null : Component.m_237115_("message.cysator.fission.locked");
    }

    public static boolean active(ServerPlayer p) {
        Long until = ACTIVE_UNTIL.get(p.m_20148_());
        // The test is strictly before the end tick: at now == until the fission is already over,
        // matching the tick handler's now >= until removal.
        return until != null && p.f_8924_.m_129921_() < until;
    }

    /** Activates the skill if it is learned, off cooldown and the Ki cost can be paid. */
    public static void activate(ServerPlayer p) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Among its early exits, a fission that is already running makes this return without a
        // message, so activating again cannot extend it.
        if (data == null || data.getSkills().getSkillLevel(SKILL) < 1 || !p.m_6084_() || active(p)) return;
        long now = p.f_8924_.m_129921_();
        long readyAt = READY_AT.getOrDefault(p.m_20148_(), 0L);
        if (now < readyAt) {
            // The remaining cooldown is shown in whole seconds rounded up: 45 ticks left gives
            // ceil(2.25) = 3.
            p.m_5661_(Component.m_237110_("message.cysator.fission.cooldown",
                    (int) Math.ceil((readyAt - now) / 20.0)), true);
            return;
        }
        // Nothing is taken when the Ki is not there.
        float cost = data.getMaxEnergy() * KI_COST;
        // Example: with 2000 max Ki the player must hold at least 200, and the message shows
        // Math.round(0.1 * 100) = 10 percent.
        if (data.getResources().getCurrentEnergy() < cost) {
            p.m_5661_(Component.m_237110_("message.cysator.fission.no_ki", Math.round(KI_COST * 100)), true);
            return;
        }
        // Energy is removed only after every check passes. Both deadlines then come from the same
        // now, and the stats sync sends the lowered Ki to the client at once.
        data.getResources().removeEnergy(cost);
        ACTIVE_UNTIL.put(p.m_20148_(), now + DURATION_TICKS);
        READY_AT.put(p.m_20148_(), now + COOLDOWN_TICKS);
        p.m_5661_(Component.m_237110_("message.cysator.fission.active", DURATION_TICKS / 20), true);
        p.m_9236_().m_5594_(null, p.m_20183_(), UltraSounds.SPIRIT_FISSION.get(), SoundSource.PLAYERS, 1.4f, 1.0f);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(p), p);
    }

    /** Ends expired fissions and draws sparks around players whose fission is active. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, and an empty map skips the loop entirely.
        if (event.phase != TickEvent.Phase.END || ACTIVE_UNTIL.isEmpty()) return;
        long now = event.getServer().m_129921_();
        Iterator<Map.Entry<UUID, Long>> it = ACTIVE_UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(entry.getKey());
            // A null player lookup by UUID drops the entry; the ended message goes only to a
            // player who is still found.
            if (p == null || now >= entry.getValue()) {
                // Removing through the iterator lets the map shrink during the loop. READY_AT is
                // left alone, so the cooldown keeps running.
                it.remove();
                if (p != null) p.m_5661_(Component.m_237115_("message.cysator.fission.ended"), true);
                continue;
            }
            // Three sparks circling the player.
            if (now % 3 == 0 && p.m_9236_() instanceof ServerLevel level) {
                double t = now * 0.35;
                for (int i = 0; i < 3; i++) {
                    double a = t + i * (Math.PI * 2 / 3);
                    // The height rises from 0.3 to 0.3 + 29/20 = 1.75 above the player's y as now
                    // % 30 runs 0..29, then drops back.
                    level.m_8767_(UltraParticles.SPARK.get(),
                            p.m_20185_() + Math.cos(a) * 0.9,
                            p.m_20186_() + 0.3 + (now % 30) / 20.0,
                            p.m_20189_() + Math.sin(a) * 0.9, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out clears the cooldown as well as any active fission, so a player who rejoins
        // can activate again immediately.
        ACTIVE_UNTIL.remove(event.getEntity().m_20148_());
        READY_AT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing here keeps tick values from one server run out of the next one started in the
        // same process.
        ACTIVE_UNTIL.clear();
        READY_AT.clear();
    }

    /**
     * Adds the skill, at COST TP and offered by Vegeta, to the loaded skills config and
     * to skills.json, leaving an existing entry untouched.
     */
    public static void registerSkill() {
        // The loaded config.
        try {
            var cfg = ConfigManager.getSkillsConfig();
            if (cfg != null && cfg.getSkills() != null) {
                // putIfAbsent keeps an entry that is already configured. The new one has a single
                // level costing COST and an empty second list, mirroring the empty allowedRaces
                // array written to the file.
                cfg.getSkills().putIfAbsent(SKILL, new SkillsConfig.SkillCosts(
                        new ArrayList<>(List.of(COST)), new ArrayList<>()));
                var offerings = cfg.getSkillOfferings();
                // Creates the master's offering list if it is absent and appends the skill at most
                // once.
                List<String> vegeta = offerings.computeIfAbsent(MASTER, m -> new ArrayList<>());
                if (!vegeta.contains(SKILL)) vegeta.add(SKILL);
            }
        } catch (Throwable t) {
            // Any failure here, such as the config not being loaded yet, is only logged at debug
            // level, and the file step below still runs.
            CysaTor.LOGGER.debug("[Fission] Skill list not ready yet: {}", t.toString());
        }

        // The file itself; written only when something was added.
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez/skills.json");
        try {
            // The file is only ever amended, never created.
            if (!Files.isRegularFile(file)) return;
            JsonObject root = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean changed = false;
            JsonObject skills = root.has("skills") && root.get("skills").isJsonObject()
                    ? root.getAsJsonObject("skills") : null;
            if (skills != null && !skills.has(SKILL)) {
                JsonObject entry = new JsonObject();
                JsonArray costs = new JsonArray();
                costs.add(COST);
                entry.add("costs", costs);
                entry.add("allowedRaces", new JsonArray());
                skills.add(SKILL, entry);
                changed = true;
            }
            JsonObject offerings = root.has("skillOfferings")
                    && root.get("skillOfferings").isJsonObject() ? root.getAsJsonObject("skillOfferings") : null;
            if (offerings != null) {
                // A missing or non-array master entry is replaced by a fresh array holding just
                // this skill.
                JsonArray vegeta = offerings.has(MASTER) && offerings.get(MASTER).isJsonArray()
                        ? offerings.getAsJsonArray(MASTER) : new JsonArray();
                boolean present = false;
                // getAsString throws on non-primitive elements. That lands in the outer catch and
                // abandons the whole file update.
                for (JsonElement e : vegeta) present |= SKILL.equals(e.getAsString());
                if (!present) {
                    vegeta.add(SKILL);
                    offerings.add(MASTER, vegeta);
                    changed = true;
                }
            }
            if (changed) {
                // Gson keeps the parsed key order, so the added entries appear at the end of their
                // sections. The output is pretty-printed and ends with a line separator.
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root)
                        + System.lineSeparator(), StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[Fission] Forced Spirit Fission added to skills.json ({} TP, sold by Vegeta).", COST);
            }
        } catch (Exception e) {
            CysaTor.LOGGER.warn("[Fission] Could not add the skill to {}: {}", file, e.toString());
        }
    }
}

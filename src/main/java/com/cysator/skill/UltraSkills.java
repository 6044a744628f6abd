/*
 * Implements two skill effects whose levels come from the stats capability and are capped at 3 by
 * level(). It also registers their purchase costs in the in-memory skills config and in the JSON
 * file on disk. Afterimage listens to the attack event at low priority and may cancel it, spending
 * stamina and moving the victim to a spot found by behind(). Battle Focus scales outgoing melee
 * damage through DamageModifyEvent, and the hurt event resets it. Per-player state lives in two
 * static maps keyed by UUID, holding the Afterimage ready tick and the focus stacks.
 */
package com.cysator.skill;

import com.cysator.CysaTor;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Two stamina-based combat skills registered as entries in the DragonMine
 * skills config (dragonminez/skills.json). Their level is read back from the
 * stats capability; level 0 means untrained, and effects scale up to level 3.
 *
 * ── 残影 (Afterimage) ────────────────────────────────────────────────────
 *   A level-scaled chance for a direct hit from a living entity to be
 *   cancelled; the player leaves a glow trail and reappears behind the
 *   attacker, facing the attacker's direction. Costs 5% max stamina per
 *   trigger and has a level-scaled cooldown.
 *
 * ── 战斗专注 (Battle Focus) ──────────────────────────────────────────────
 *   Every melee hit builds a focus stack (reset when more than 2.5s pass
 *   between hits), each stack adding 2% melee damage. Taking a hit of at
 *   least 5% max HP breaks the focus. The stack cap rises with the level.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class UltraSkills {

    public static final String AFTERIMAGE = "afterimage";
    public static final String FOCUS = "battlefocus";

    /**
     * Purchase costs, where index 0 is level 1; register() copies them into fresh ArrayLists, so
     * the config never holds these immutable lists.
     */
    static final List<Integer> AFTERIMAGE_COSTS = List.of(20000, 60000, 150000);
    static final List<Integer> FOCUS_COSTS = List.of(15000, 45000, 120000);

    /** Level 0..3 (level 0 = untrained, never triggers). */
    private static final double[] AFTERIMAGE_CHANCE = {0.0, 0.06, 0.10, 0.14};
    /**
     * Indexed by level, so entry 0 is never read, because callers return below level 1. At level
     * 2, a trigger at tick 1000 blocks the next one until tick 1140.
     */
    private static final int[] AFTERIMAGE_COOLDOWN = {0, 160, 140, 120}; // ticks
    /** Max stacks per level; each stack adds 2% melee damage. */
    private static final int[] FOCUS_MAX = {0, 5, 8, 10};
    private static final double FOCUS_PER_STACK = 0.02;
    /**
     * Compared with a strict greater-than: a hit exactly 50 ticks after the last one keeps the
     * stacks, and a hit 51 ticks after resets them.
     */
    private static final long FOCUS_WINDOW = 50L; // 2.5s in ticks

    /**
     * Tick, in the units of f_8924_.m_129921_(), before which a player's Afterimage can't trigger
     * again; a missing entry reads as 0 and never blocks.
     */
    private static final Map<UUID, Long> AFTERIMAGE_READY = new HashMap<>();
    /**
     * Mutable per-player record, created on the first focused melee hit and changed in place by
     * onMelee and onHurt.
     */
    private static final Map<UUID, Focus> FOCUS_STATE = new HashMap<>();

    private UltraSkills() {}

    private static final class Focus {
        int stacks;
        long lastHit;
    }

    // ─── Config registration ────────────────────────────────────────────

    /**
     * Adds the two skills to the DragonMine skills config in memory, and
     * writes them into dragonminez/skills.json when that file exists and
     * lacks them.
     */
    public static void register() {
        // The in-memory step swallows any Throwable, so the file step below still runs when the
        // config can't be reached.
        try {
            SkillsConfig config = ConfigManager.getSkillsConfig();
            if (config != null && config.getSkills() != null) {
                // putIfAbsent leaves any costs already configured under these keys untouched.
                config.getSkills().putIfAbsent(AFTERIMAGE,
                        new SkillsConfig.SkillCosts(new ArrayList<>(AFTERIMAGE_COSTS), new ArrayList<>()));
                config.getSkills().putIfAbsent(FOCUS,
                        new SkillsConfig.SkillCosts(new ArrayList<>(FOCUS_COSTS), new ArrayList<>()));
            }
        } catch (Throwable t) {
            CysaTor.LOGGER.debug("[Skills] Skill list not ready yet: {}", t.toString());
        }

        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez/skills.json");
        try {
            // When the file doesn't exist, none is created and the skills exist only in memory.
            if (!Files.isRegularFile(path)) return;
            JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // A file without an object-valued "skills" member is left as it is.
            if (!root.has("skills") || !root.get("skills").isJsonObject()) return;
            JsonObject skills = root.getAsJsonObject("skills");
            boolean changed = false;
            if (!skills.has(AFTERIMAGE)) {
                skills.add(AFTERIMAGE, entry(AFTERIMAGE_COSTS));
                changed = true;
            }
            if (!skills.has(FOCUS)) {
                skills.add(FOCUS, entry(FOCUS_COSTS));
                changed = true;
            }
            // The file is written only when an entry was added, so repeated calls leave an updated
            // file untouched; a write re-serialises the whole root with pretty printing, so the
            // file's previous formatting is lost.
            if (changed) {
                Files.writeString(path,
                        new GsonBuilder().setPrettyPrinting().create().toJson(root) + System.lineSeparator(),
                        StandardCharsets.UTF_8);
                CysaTor.LOGGER.info("[Skills] skills.json: Afterimage and Battle Focus are on sale.");
            }
        } catch (Exception e) {
            // Read failures, parse errors and a non-object root (getAsJsonObject throws) all end
            // up here as a warning, and nothing is rethrown.
            CysaTor.LOGGER.warn("[Skills] Could not update {}: {}", path, e.toString());
        }
    }

    /**
     * Builds {"costs": [...], "allowedRaces": []} for one skill, always with an empty allowedRaces
     * array.
     */
    private static JsonObject entry(List<Integer> costs) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        costs.forEach(a::add);
        o.add("costs", a);
        o.add("allowedRaces", new JsonArray());
        return o;
    }

    /** Current level of a skill, 0 when the player hasn't learned it. */
    public static int level(Player player, String skill) {
        // Levels above 3 are clamped so they stay inside the four-entry tables, and a player
        // without the capability reads as level 0.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(d -> Math.min(3, d.getSkills().getSkillLevel(skill)))
                .orElse(0);
    }

    // ─── 残影 Afterimage ────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        DamageSource src = event.getSource();
        if (!(src.m_7639_() instanceof LivingEntity attacker)) return;
        // Only direct hits; projectiles and other indirect damage are ignored.
        if (src.m_7640_() != attacker || attacker == victim) return;
        int level = level(victim, AFTERIMAGE);
        if (level < 1) return;

        // The cooldown is checked before the random roll, so a player on cooldown uses no draw.
        // The roll passes only when the m_188500_ draw is below the chance: at level 2, a draw of
        // 0.07 triggers and 0.12 doesn't.
        long now = victim.f_8924_.m_129921_();
        if (now < AFTERIMAGE_READY.getOrDefault(victim.m_20148_(), 0L)) return;
        if (victim.m_217043_().m_188500_() >= AFTERIMAGE_CHANCE[level]) return;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        if (stats == null) return;
        // The cost is 5% of max stamina, for example 20 stamina out of 400; with less than that,
        // the hit lands normally.
        float cost = stats.getMaxStamina() * 0.05F;
        if (stats.getResources().getCurrentStamina() < cost) return;
        // The landing spot is found before stamina and cooldown are committed, so a blocked spot
        // costs nothing and lets the hit through.
        Vec3 behind = behind(victim.m_284548_(), attacker);
        if (behind == null) return;
        stats.getResources().setCurrentStamina(stats.getResources().getCurrentStamina() - cost);
        AFTERIMAGE_READY.put(victim.m_20148_(), now + AFTERIMAGE_COOLDOWN[level]);
        // Cancelling the attack event drops the whole hit; everything after this line is the
        // visual and sound effects and the move.
        event.setCanceled(true);

        ServerLevel sl = victim.m_284548_();
        // Glow column at the old spot, the sound cue, then pop behind the attacker.
        Vec3 origin = victim.m_20182_();
        // Twelve bursts of 2 particles, stacked 0.16 apart, build a column about 1.76 blocks tall.
        for (int i = 0; i < 12; i++) {
            sl.m_8767_(new GlowParticleOptions(0xCFE8FF, 0.32F, 22),
                    origin.f_82479_, origin.f_82480_ + i * 0.16, origin.f_82481_, 2, 0.18, 0.02, 0.18, 0.0);
        }
        sl.m_5594_(null, BlockPos.m_274446_(origin), UltraSounds.AFTERIMAGE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        float attackerYaw = attacker.m_146908_();
        // Yaw is copied from the attacker while the victim's own pitch is kept, so the victim ends
        // up looking the same way the attacker does.
        victim.m_8999_(sl, behind.f_82479_, behind.f_82480_, behind.f_82481_, attackerYaw, victim.m_146909_());
        victim.m_7678_(behind.f_82479_, behind.f_82480_, behind.f_82481_, attackerYaw, victim.m_146909_()); // snap position and rotation
        victim.f_19789_ = 0.0F; // reset fall distance
        sl.m_8767_(UltraParticles.SPARK.get(), behind.f_82479_, behind.f_82480_ + 1.0, behind.f_82481_, 10, 0.2, 0.5, 0.2, 0.15);
    }

    /** A clear two-block-tall spot 2 blocks behind the attacker (slopes allowed), or null to skip. */
    private static Vec3 behind(ServerLevel level, LivingEntity attacker) {
        // A yaw-only unit vector with pitch 0, scaled by -2, points two blocks opposite the
        // attacker's facing.
        Vec3 back = Vec3.m_82498_(0, attacker.m_146908_()).m_82490_(-2.0);
        // Heights are tried from one block above the attacker down to two below, and the first fit
        // wins, so a raised step at dy = 1 beats level ground.
        for (int dy = 1; dy >= -2; dy--) {
            Vec3 at = attacker.m_20182_().m_82520_(back.f_82479_, dy, back.f_82481_);
            BlockPos feet = BlockPos.m_274446_(at);
            // A spot fits when the feet and head blocks have empty collision shapes and the block
            // underneath has a non-empty one.
            if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()) {
                // Y snaps to the feet block's floor, while x and z keep the exact offset position.
                return new Vec3(at.f_82479_, feet.m_123342_(), at.f_82481_);
            }
        }
        return null;
    }

    // ─── 战斗专注 Battle Focus ──────────────────────────────────────────

    @SubscribeEvent
    public static void onMelee(DMZEvent.DamageModifyEvent event) {
        // Other source types neither build stacks nor get the bonus.
        if (event.getSourceType() != DMZEvent.DamageSourceType.MELEE) return;
        if (!(event.getAttacker() instanceof ServerPlayer player)) return;
        int level = level(player, FOCUS);
        if (level < 1) return;

        long now = player.f_8924_.m_129921_();
        Focus focus = FOCUS_STATE.computeIfAbsent(player.m_20148_(), u -> new Focus());
        // Stacks expire lazily: no timer runs, and the gap is only checked on the next hit.
        if (now - focus.lastHit > FOCUS_WINDOW) focus.stacks = 0;
        int before = focus.stacks;
        // The new stack already counts for this hit, so the first hit at level 1 deals 1.02x, and
        // once the level-1 cap of 5 is reached each hit deals 1.10x.
        focus.stacks = Math.min(FOCUS_MAX[level], focus.stacks + 1);
        focus.lastHit = now;
        event.setAmount(event.getAmount() * (1.0 + FOCUS_PER_STACK * focus.stacks));
        // Feedback fires only when the count rose and lands on a multiple of 3 or on the cap. At
        // level 3 (cap 10) that means 3, 6, 9 and 10, with the pitch reaching 1.3 at 10, while
        // hits at the cap stay silent.
        if (focus.stacks != before && (focus.stacks % 3 == 0 || focus.stacks == FOCUS_MAX[level])) {
            player.m_284548_().m_5594_(null, player.m_20183_(), UltraSounds.BATTLE_FOCUS.get(),
                    SoundSource.PLAYERS, 0.6F, 0.9F + focus.stacks * 0.04F);
            // The second argument is the bonus percentage, so 8 stacks give round(16.0) = 16.
            player.m_5661_(Component.m_237110_("message.cysator.battlefocus.stacks",
                    focus.stacks, Math.round(FOCUS_PER_STACK * focus.stacks * 100)), true);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With m_21233_ at 20, only hits of at least 1.0 break the focus.
        if (event.getAmount() < player.m_21233_() * 0.05F) return; // not enough to break your focus
        Focus focus = FOCUS_STATE.get(player.m_20148_());
        // The message shows only when there were stacks to lose, and the record stays in the map
        // with 0 stacks and its old lastHit.
        if (focus != null && focus.stacks > 0) {
            focus.stacks = 0;
            player.m_5661_(Component.m_237115_("message.cysator.battlefocus.broken"), true);
        }
    }

    /** Current focus stacks of a player. */
    public static int focusStacks(java.util.UUID player) {
        // Returns the stored count without checking the 50-tick window, so a player idle past it
        // still reads their old stacks until the next melee hit or a heavy hit resets them.
        Focus f = FOCUS_STATE.get(player);
        return f == null ? 0 : f.stacks;
    }

    /** Test hook: wipe a player's in-memory state between cases. */
    public static void resetForTest(java.util.UUID player) {
        // Clears both maps, so the player's next hit starts from zero stacks with no cooldown.
        FOCUS_STATE.remove(player);
        AFTERIMAGE_READY.remove(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a single server in the same JVM, so they are emptied here
        // instead of carrying ready ticks and stacks into the next run.
        AFTERIMAGE_READY.clear();
        FOCUS_STATE.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the focus state is dropped on logout; the Afterimage ready tick stays, so a player
        // who logs back in before it passes is still on cooldown.
        FOCUS_STATE.remove(event.getEntity().m_20148_());
    }
}

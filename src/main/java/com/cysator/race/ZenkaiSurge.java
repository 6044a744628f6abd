/*
 * Runs the Saiyan Zenkai surge entirely on the server, with per-player State objects kept in
 * STATES by UUID. onHurt builds fury, banks the Zenkai bonus and raises a surging Saiyan's damage
 * against worthy targets. activate turns fury and Ki into a timed surge with a speed modifier and
 * sets the next cooldown. onTick runs every 20th tick to heal, end expired surges, drain idle fury
 * and push the HUD meter through send. Surge and cooldown times use the f_8924_ clock, while
 * lastCombat uses the level clock from m_46467_, and each is compared only with its own clock.
 */
package com.cysator.race;

import com.cysator.battlepower.BattlePowerApply;
import com.cysator.net.UltraNetwork;
import com.cysator.net.ZenkaiMeterS2CPacket;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Saiyan race mechanic: Zenkai surge.
 *
 *  <p>Fury builds from damage taken (double at low health) and from hits on worthy enemies, and
 *  drains while out of combat. Surviving a hit at 5% health or less banks a Zenkai bonus. With at
 *  least half fury the player can spend Ki to surge: outgoing damage and movement speed rise with
 *  the fury spent, health regenerates, and a cooldown follows the surge. The HUD is fed by
 *  {@link ZenkaiMeterS2CPacket}.</p> */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ZenkaiSurge {

    public static final String RACE = "saiyan";
    public static final float MAX_FURY = 100f;
    /**
     * The activation threshold and also the zero point of the duration formula in activate.
     */
    public static final float MIN_FURY = 50f;
    /** Cooldown after a surge ends. */
    private static final int COOLDOWN_TICKS = 1200;
    private static final float KI_COST = 0.10f;
    /** Outgoing damage bonus at full fury; the Zenkai bonus multiplies it, up to MAX_BOOST_CAP. */
    private static final double MAX_DAMAGE_BOOST = 0.35;
    private static final double MAX_SPEED_BOOST = 0.15;
    private static final double ZENKAI_FACTOR = 1.20;
    /**
     * Equals 0.35 times 1.20, so the cap is reached only at full fury with the Zenkai bonus.
     */
    private static final double MAX_BOOST_CAP = 0.42;
    /** Minimum share of the Saiyan's own true value a target needs to count as worthy. */
    private static final double WORTHY_SHARE = 0.25;
    private static final float HIT_FURY = 2f;
    /**
     * Measured on the level clock; once this much time has passed since lastCombat, onTick drains
     * fury by 1 per pass.
     */
    private static final long COMBAT_WINDOW = 200;
    /**
     * A fixed id lets endSurge remove the modifier and keeps a new surge from stacking a second
     * one.
     */
    private static final UUID SPEED_ID = UUID.fromString("5d0a1d4e-3b7a-4a55-9c1e-7a6f2c5e9b11");

    /**
     * Filled lazily by state() and emptied only on logout; death keeps the entry.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private ZenkaiSurge() {}

    /**
     * False when the player has no stats capability.
     */
    public static boolean is(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> RACE.equalsIgnoreCase(data.getCharacter().getRaceName())).orElse(false);
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), id -> new State());
    }

    private static boolean surging(State s, long now) {
        // A surgeEnd of -1 means no surge. After expiry the old value stays until onTick calls
        // endSurge, and this test is already false during that gap.
        return s.surgeEnd > now;
    }

    /** Clears the given player's surge cooldown and forces the next meter update. */
    public static void resetCooldown(UUID owner) {
        // No effect for players without state. The -1 kind never equals a real kind, so the next
        // send goes through.
        State s = STATES.get(owner);
        if (s != null) {
            s.readyAt = 0;
            s.lastSentKind = -1;
        }
    }

    /** Sets a Saiyan's fury, clamped to 0..MAX_FURY, and syncs the meter. False for other races. */
    public static boolean setFury(ServerPlayer player, float fury) {
        if (!is(player)) return false;
        State s = state(player);
        s.fury = Math.max(0f, Math.min(MAX_FURY, fury));
        // Refreshing lastCombat keeps the set value from draining on the next tick.
        s.lastCombat = player.m_9236_().m_46467_();
        send(player, s, player.f_8924_.m_129921_(), true);
        return true;
    }

    /* ---------------- the press ---------------- */

    public static void activate(ServerPlayer player) {
        // Checks run in order: alive and not spectating, an active surge (ignored silently),
        // cooldown, fury, stats, then Ki. Energy is removed only after every check has passed.
        if (!is(player) || !player.m_6084_() || player.m_5833_()) return;
        State s = state(player);
        long now = player.f_8924_.m_129921_();
        if (surging(s, now)) return;
        if (now < s.readyAt) {
            // Rounds partial seconds up: 21 ticks left shows 2 s.
            int sec = (int) Math.ceil((s.readyAt - now) / 20.0);
            player.m_5661_(Component.m_237110_("message.cysator.zenkai.cooldown", sec), true);
            return;
        }
        if (s.fury < MIN_FURY) {
            player.m_5661_(Component.m_237115_("message.cysator.zenkai.not_enough"), true);
            return;
        }
        StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (sd == null || !sd.getStatus().isAlive()) return;
        float cost = sd.getMaxEnergy() * KI_COST;
        if (sd.getResources().getCurrentEnergy() < cost) {
            player.m_5661_(Component.m_237110_("message.cysator.zenkai.no_ki",
                    Math.round(KI_COST * 100f)), true);
            return;
        }
        sd.getResources().removeEnergy(cost);

        // 5 s at half fury, up to 12 s at full fury.
        double frac = (s.fury - MIN_FURY) / (MAX_FURY - MIN_FURY);
        // Fury 75 gives frac 0.5 and 5 + 3.5 = 8.5, which rounds to 9 s, or 180 ticks; fury 50
        // gives 5 s and fury 100 gives 12 s.
        int seconds = (int) Math.round(5.0 + 7.0 * frac);
        boolean zenkai = s.zenkai;
        double power = s.fury / MAX_FURY;
        // Fury 75 gives a boost of 0.2625 without the Zenkai bonus and 0.315 with it; speed is
        // 0.1125.
        s.boost = Math.min(MAX_BOOST_CAP, MAX_DAMAGE_BOOST * power * (zenkai ? ZENKAI_FACTOR : 1.0));
        s.speed = MAX_SPEED_BOOST * power;
        s.surgeEnd = now + seconds * 20L;
        s.readyAt = s.surgeEnd + COOLDOWN_TICKS; // the cooldown starts when the surge ends
        // Fury and zenkai are cleared only after boost, speed and duration have used them, and
        // zenkai was copied first for the message below.
        s.fury = 0f;
        s.zenkai = false;  // the Zenkai bonus is spent by this surge

        AttributeInstance spd = player.m_21051_(Attributes.f_22279_);
        if (spd != null) {
            // Removing by id first means a leftover modifier is replaced, not added alongside.
            // MULTIPLY_TOTAL scales total movement speed by 1 + speed.
            spd.m_22120_(SPEED_ID);
            spd.m_22118_(new AttributeModifier(SPEED_ID, "cysator_zenkai", s.speed,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }

        ServerLevel level = player.m_284548_();
        level.m_5594_(null, player.m_20183_(),
                UltraSounds.ZENKAI_SURGE.get(), SoundSource.PLAYERS, 1.6f, 1.0f);
        level.m_8767_(new GlowParticleOptions(0xFFD24A, 0.35f, 16),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 40, 0.5, 0.9, 0.5, 0.12);
        level.m_8767_(UltraParticles.SPARK.get(),
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 25, 0.5, 0.9, 0.5, 0.3);
        level.m_8767_(UltraParticles.SHOCKWAVE.get(),
                player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 1, 0, 0, 0, 0);

        player.m_5661_(Component.m_237110_(zenkai ? "message.cysator.zenkai.surge_zenkai"
                : "message.cysator.zenkai.surge", seconds), true);
        // Forced so that the HUD switches to the surge display at once.
        send(player, s, now, true);
    }

    private static void endSurge(ServerPlayer player, State s) {
        // Leaves readyAt alone, so the cooldown still runs. The speed field stays set, but only
        // the attribute modifier affects movement.
        s.surgeEnd = -1;
        s.boost = 0;
        AttributeInstance spd = player.m_21051_(Attributes.f_22279_);
        if (spd != null) spd.m_22120_(SPEED_ID);
    }

    /* ---------------- rules ---------------- */

    /** Worthy = their true value is positive and at least WORTHY_SHARE of the Saiyan's own true value. */
    private static boolean worthy(LivingEntity victim, ServerPlayer saiyan) {
        // The Saiyan's own value is floored at 1. Example: a value of 1000 needs a target of at
        // least 250, and a target at 0 or below never counts.
        long mine = Math.max(1L, BattlePowerApply.trueValue(saiyan));
        long theirs = BattlePowerApply.trueValue(victim);
        return theirs > 0 && theirs >= mine * WORTHY_SHARE;
    }

    /**
     * High priority changes the amount before normal-priority listeners read it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        long now = event.getEntity().m_9236_().m_46467_();

        // RULE 1 — take damage, build fury (more at low hp); surviving near death banks the Zenkai bonus.
        if (event.getEntity() instanceof ServerPlayer player && is(player)) {
            State s = state(player);
            // Share of max health taken, with max floored at 1 to avoid division by zero. Example:
            // max 100, a hit of 10 at 25 health doubles, so 0.1 × 150 × 2 = 30, under the 35 cap.
            float share = event.getAmount() / Math.max(1f, player.m_21233_());
            float low = player.m_21223_() <= player.m_21233_() * 0.30f ? 2.0f : 1.0f;
            s.fury = Math.min(MAX_FURY, s.fury + Math.min(35f, share * 150f * low));
            s.lastCombat = now;
            // Zenkai trigger: the hit leaves the player alive at 5% health or less.
            float after = player.m_21223_() - event.getAmount();
            if (after > 0f && after <= player.m_21233_() * 0.05f) {
                s.zenkai = true;
            }
        }

        // RULE 2 — during a surge, your hits on worthy enemies hit HARDER; outside one they build fury.
        if (event.getSource().m_7639_() instanceof ServerPlayer saiyan
                && saiyan != event.getEntity() && is(saiyan)) {
            // Self-inflicted damage is excluded. When one Saiyan hits another, both rules apply.
            State s = state(saiyan);
            if (worthy(event.getEntity(), saiyan)) {
                s.lastCombat = now;
                if (surging(s, saiyan.f_8924_.m_129921_())) {
                    // Boost 0.2625 turns a 10-damage hit into 12.625.
                    event.setAmount((float) (event.getAmount() * (1.0 + s.boost)));
                } else {
                    s.fury = Math.min(MAX_FURY, s.fury + HIT_FURY);
                }
            }
        }
    }

    /* ---------------- upkeep ---------------- */

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // A pass every 20th value of f_19797_ gives 2% healing per pass.
        if (player.f_19797_ % 20 != 0) return;

        State s = STATES.get(player.m_20148_());
        // Non-Saiyans without state stop here; a Saiyan gets an entry created.
        if (s == null) {
            if (!is(player)) return;
            s = state(player);
        }
        long now = player.f_8924_.m_129921_();

        if (surging(s, now)) {
            // heal 2% of max health per second while surging
            if (player.m_21223_() < player.m_21233_()) player.m_5634_(player.m_21233_() * 0.02f);
        } else if (s.surgeEnd >= 0) {
            // Runs on the first pass after expiry; surgeEnd becomes -1, so the message is shown
            // once.
            endSurge(player, s);
            player.m_5661_(Component.m_237115_("message.cysator.zenkai.over"), true);
        } else if (s.fury > 0f && player.m_9236_().m_46467_() - s.lastCombat > COMBAT_WINDOW) {
            s.fury = Math.max(0f, s.fury - 1f); // out of the fight, it bleeds
        }

        // A player whose race is no longer Saiyan keeps stale state but gets no meter updates.
        if (is(player)) send(player, s, now, false);
    }

    private static void send(ServerPlayer player, State s, long now, boolean force) {
        // Remaining ticks on the f_8924_ clock; kind 2 means surging, 1 cooling down and 0 ready.
        int surge = (int) Math.max(0, s.surgeEnd - now);
        int cool = (int) Math.max(0, s.readyAt - now);
        int kind = surge > 0 ? 2 : cool > 0 ? 1 : 0;
        // throttled — the HUD value barely needs more than whole percents
        if (!force && Math.abs(s.lastSent - s.fury) < 1f && kind == s.lastSentKind && surge <= 0) return;
        // Reached on every call during a surge. Otherwise it is reached when fury has moved by 1
        // or more or the kind has changed.
        s.lastSent = s.fury;
        s.lastSentKind = kind;
        UltraNetwork.toPlayer(player, new ZenkaiMeterS2CPacket(s.fury, surge, cool, s.zenkai));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death ends the surge and clears fury and the bonus, but the cooldown in readyAt carries
        // over to respawn.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!STATES.containsKey(player.m_20148_())) return;
        State s = STATES.get(player.m_20148_());
        endSurge(player, s);
        s.fury = 0f;
        s.zenkai = false;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dropping the entry means fury, the bonus and the cooldown are all forgotten across a
            // relog.
            State s = STATES.remove(player.m_20148_());
            if (s != null) endSurge(player, s);
        }
    }

    private static final class State {
        float fury;
        /**
         * -1 means no surge is recorded.
         */
        long surgeEnd = -1;
        long readyAt;
        /**
         * Starts far in the past so that a fresh entry counts as out of combat.
         */
        long lastCombat = -10000;
        double boost;
        double speed;
        /** Set by surviving near death; spent by the next surge. */
        boolean zenkai;
        /**
         * Start values that never match real ones, so the first send always goes out.
         */
        float lastSent = -1f;
        int lastSentKind = -1;
    }
}

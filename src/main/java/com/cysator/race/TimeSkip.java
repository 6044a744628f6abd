/*
 * Runs a field around a player that catches nearby entities and either pins them in place or slows
 * them, then restores them when the field ends. activate checks race, cooldown and ki, stores a
 * Skip under the owner's UUID and sweeps once. On each server tick, onServerTick ends expired or
 * orphaned fields, sweeps again so the field follows its owner, and holds every caught entity.
 * Three static maps share the state: ACTIVE per owner, CAUGHT_BY linking each caught entity to its
 * owner, and READY_AT holding cooldown ends. Event handlers cancel attacks by stopped entities and
 * release fields on logout and server stop.
 */
package com.cysator.race;

import com.cysator.compat.CompanionsCompat;
import com.cysator.net.TimeSkipS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Taimu-jin time skip: a field around the player that stops everything no
 * stronger than him and slows everything stronger.
 *
 * <p>A stopped mob gets {@code noAi} and {@code noGravity} so it hangs where it was
 * caught; the previous state is remembered and put back exactly when the field ends.
 * A stopped player is held in place by teleporting him back whenever he drifts.
 * Slowed things get a movement speed modifier and lose part of their momentum each
 * tick.</p>
 *
 * <p>The state lives in memory only and is released on logout and server stop.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TimeSkip {

    private TimeSkip() {
    }

    /**
     * A fixed id lets slow check whether this modifier is already present and lets unslow remove
     * exactly this modifier.
     */
    private static final UUID SLOW_ID = UUID.fromString("5d2c8a3e-41b7-4f06-9a1d-7e3b52c8f914");

    /**
     * A caught thing, where it was caught, and the share of its speed it keeps.
     *
     * <p>{@code factor <= 0} means stopped: AI and gravity are switched off and the
     * thing is held in place. Above that it is only slowed and can still act.</p>
     */
    private record Caught(Entity entity, Vec3 pos, float yRot, float xRot, boolean hadNoAi, boolean hadNoGravity,
                          float factor) {
        /**
         * factor returns either 0 or at least 0.15, so this test cleanly splits stopped from
         * slowed.
         */
        boolean stopped() {
            return factor <= 0.0F;
        }
    }

    /** One active field; its power is fixed when the ability is used. */
    private record Skip(ServerLevel level, long endTick, double radius, double power,
                        List<Caught> caught) {
    }

    /**
     * Keyed by owner UUID, so one owner has at most one field; activate refuses a second.
     */
    private static final Map<UUID, Skip> ACTIVE = new HashMap<>();

    /** Which owner's field has caught which entity. */
    private static final Map<UUID, UUID> CAUGHT_BY = new HashMap<>();

    /**
     * Value of the server counter at which the owner may use the ability again; an absent entry
     * means ready.
     */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    public static boolean frozen(Entity entity) {
        // Only stopped entities count; the record is found by identity in the owner's caught list,
        // with a linear scan.
        if (entity == null || !CAUGHT_BY.containsKey(entity.m_20148_())) return false;
        Skip skip = ACTIVE.get(CAUGHT_BY.get(entity.m_20148_()));
        if (skip == null) return false;
        // A slowed thing is not frozen: it acts, it is only late.
        for (Caught c : skip.caught()) if (c.entity() == entity) return c.stopped();
        return false;
    }

    /**
     * True for stopped and slowed entities alike; this keeps an entity from being caught twice and
     * from starting its own field.
     */
    private static boolean caught(Entity entity) {
        return entity != null && CAUGHT_BY.containsKey(entity.m_20148_());
    }

    /** A player, a fighter, or whoever loosed the projectile. */
    static double power(Entity entity) {
        // A player without the capability has power 0, so any field with positive power stops him
        // unless his perception floor raises it.
        if (entity instanceof Player player) {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(StatsData::getBattlePowerExact).orElse(0.0);
        }
        if (entity instanceof DBSagasEntity fighter) return fighter.getBattlePower();
        // The owner check keeps a projectile that owns itself from recursing forever.
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null
                && projectile.m_19749_() != entity) {
            return power(projectile.m_19749_());
        }
        return 0.0;
    }

    /**
     * How much of its own pace a thing keeps: zero (stopped) when it is no stronger
     * than the skip, otherwise {@code 1 - skip/target} kept between 0.15 and 0.85.
     */
    static float factor(double skipPower, double targetPower) {
        // Examples: skip 1000 against target 4000 keeps 1 - 0.25 = 0.75; against 1100 the raw 0.09
        // is raised to 0.15; against 100000 the raw 0.99 is capped at 0.85. A skip power of zero
        // or less also returns 0, which stops the target.
        if (skipPower <= 0.0 || targetPower <= skipPower) return 0.0F;
        return (float) Math.max(0.15, Math.min(0.85, 1.0 - skipPower / targetPower));
    }

    /** Clears the owner's cooldown. */
    public static void resetCooldown(UUID owner) {
        READY_AT.remove(owner);
    }

    public static void activate(ServerPlayer player) {
        if (!TaimujinRace.is(player) || !player.m_6084_() || player.m_5833_()) return;
        // A caught player cannot start his own field, and an owner cannot stack a second one.
        if (caught(player) || ACTIVE.containsKey(player.m_20148_())) return;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isAlive()) return;

        // The same server counter that onServerTick compares against endTick, so cooldown and
        // duration share one clock.
        long now = player.f_8924_.m_129921_();
        long readyAt = READY_AT.getOrDefault(player.m_20148_(), 0L);
        if (now < readyAt) {
            // Rounds up, so 25 remaining counts give 25 / 20 = 1.25, shown as 2 seconds.
            int seconds = (int) Math.ceil((readyAt - now) / 20.0);
            player.m_5661_(Component.m_237110_("message.cysator.time_skip.cooldown", seconds), true);
            return;
        }

        // The tier sets the ki cost, radius, duration and cooldown.
        TimeSkipSkill.Tier tier = TimeSkipSkill.tier(data);
        // The cost is a share of maximum energy: with max 1000 and kiCost 0.2 it is 200, and the
        // refusal message shows round(0.2 * 100) = 20.
        float cost = data.getMaxEnergy() * tier.kiCost();
        if (data.getResources().getCurrentEnergy() < cost) {
            player.m_5661_(Component.m_237110_("message.cysator.time_skip.no_ki",
                    Math.round(tier.kiCost() * 100)), true);
            return;
        }
        data.getResources().removeEnergy(cost);

        // The cooldown counts from activation, not from the end of the field.
        READY_AT.put(player.m_20148_(), now + tier.cooldownTicks());

        ServerLevel level = player.m_284548_();
        // Battle power is taken once here, so later changes to the owner's power do not change
        // what the field stops or slows.
        Skip skip = new Skip(level, now + tier.durationTicks(), tier.radius(), data.getBattlePowerExact(),
                new ArrayList<>());
        ACTIVE.put(player.m_20148_(), skip);

        level.m_5594_(null, player.m_20183_(), UltraSounds.TIMESKIP_START.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        level.m_8767_(UltraParticles.TIME_SHARD.get(), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                30, 0.5, 0.9, 0.5, 0.2);
        UltraNetwork.aroundPlayer(player,
                TimeSkipS2CPacket.start(player.m_19879_(), tier.radius(), tier.durationTicks(), tier.cooldownTicks()));

        // Catch what is already in range right away.
        sweep(player, skip, now);
    }

    /** Catches every catchable entity within the field's radius that isn't caught yet. */
    private static void sweep(ServerPlayer owner, Skip skip, long now) {
        // The bounding-box query covers a cube, so entities are filtered again against this
        // squared radius.
        double r2 = skip.radius() * skip.radius();
        for (Entity entity : skip.level().m_6249_(owner, owner.m_20191_().m_82400_(skip.radius()),
                TimeSkip::catchable)) {
            if (entity.m_20365_(owner)) continue;

            // The owner's mount, his companions and anything outside the radius are left alone.
            if (entity == owner.m_20202_() || entity.m_20280_(owner) > r2
                    || CompanionsCompat.isCompanionOf(entity, owner)) continue;

            float factor = factor(skip.power(), power(entity));
            if (entity instanceof Player perceiver) {
                // Players may keep a minimum speed from their own perception.
                factor = Math.max(factor, TimeSkipSkill.perceptionFloor(
                        StatsProvider.get(StatsCapability.INSTANCE, perceiver).orElse(null)));
            }

            // The flags are read before anything is changed, so release can put back exactly what
            // the entity had.
            boolean hadNoAi = entity instanceof Mob mob && mob.m_21525_();
            boolean hadNoGravity = entity.m_20068_();

            // Stopped outright: no AI, no gravity, no motion.
            if (factor <= 0.0F) {
                if (entity instanceof Mob mob) mob.m_21557_(true);
                entity.m_20242_(true);
                entity.m_20256_(Vec3.f_82478_);
            } else {
                // Slowed but still acting; players are told by how much.
                slow(entity, factor);
                if (entity instanceof ServerPlayer player) {
                    UltraNetwork.toPlayer(player, TimeSkipS2CPacket.slow(player.m_19879_(), factor,
                            (int) Math.max(1, skip.endTick() - now)));
                    player.m_5661_(Component.m_237110_("message.cysator.time_skip.slowed",
                            Math.round(factor * 100)), true);
                }
            }
            // The position and rotation recorded here are where hold pins a stopped entity every
            // tick.
            skip.caught().add(new Caught(entity, entity.m_20182_(), entity.m_146908_(), entity.m_146909_(),
                    hadNoAi, hadNoGravity, factor));
            // Once registered, catchable rejects the entity, so later sweeps skip it.
            CAUGHT_BY.put(entity.m_20148_(), owner.m_20148_());

            skip.level().m_8767_(UltraParticles.TIME_SHARD.get(), entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() / 2.0F, entity.m_20189_(),
                    6, entity.m_20205_() / 2.0F, entity.m_20206_() / 3.0F, entity.m_20205_() / 2.0F, 0.02);
        }
    }

    /** Applies the movement speed modifier for the given factor, once. */
    private static void slow(Entity entity, float factor) {
        if (!(entity instanceof LivingEntity living)) return;

        AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
        // The modifier is added at most once; MULTIPLY_TOTAL with factor - 1 scales speed by
        // factor, so 0.4 gives -0.6 and leaves 40 % of the speed.
        if (speed != null && speed.m_22111_(SLOW_ID) == null) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "cysator:time_skip", factor - 1.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void unslow(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return;

        AttributeInstance speed = living.m_21051_(Attributes.f_22279_);
        // Removes by SLOW_ID whether or not this field added the modifier.
        if (speed != null) speed.m_22120_(SLOW_ID);
    }

    private static boolean catchable(Entity entity) {
        // Dead entities, entities matching m_5833_ and entities already caught are refused before
        // anything else.
        if (!entity.m_6084_() || entity.m_5833_() || caught(entity)) return false;
        if (entity instanceof Player other) return !other.m_7500_(); // creative players are left alone
        // Besides living entities and projectiles, any class from the DragonMineZ ki entity
        // package is caught even though it may not be living.
        return entity instanceof LivingEntity || entity instanceof Projectile
                || entity.getClass().getName().startsWith("com.dragonminez.common.init.entities.ki");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();

        Iterator<Map.Entry<UUID, Skip>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Skip> entry = it.next();
            Skip skip = entry.getValue();
            // Looked up by UUID; null when the owner is no longer in the player list.
            ServerPlayer owner = server.m_6846_().m_11259_(entry.getKey());

            // A field ends on expiry, or when the owner is gone, dead or in another level; it is
            // removed through the iterator before release, which avoids a concurrent modification
            // of ACTIVE.
            if (now >= skip.endTick() || owner == null || !owner.m_6084_() || owner.m_284548_() != skip.level()) {
                it.remove();
                release(skip, owner);
                continue;
            }

            // The field follows him, catching whatever comes into range.
            sweep(owner, skip, now);

            // Keep everything caught held, with a few particles every half second.
            for (Caught c : skip.caught()) {
                hold(c);
                // now % 10 limits the particles to every 10 ticks, two for a stopped entity and
                // one for a slowed one.
                if (c.entity().m_6084_() && now % 10L == 0L) {
                    Entity e = c.entity();
                    skip.level().m_8767_(UltraParticles.TIME_SHARD.get(), e.m_20185_(),
                            e.m_20186_() + e.m_20206_() / 2.0F, e.m_20189_(),
                            c.stopped() ? 2 : 1,
                            e.m_20205_() / 2.0F, e.m_20206_() / 3.0F, e.m_20205_() / 2.0F, 0.0);
                }
            }
        }
    }

    private static void hold(Caught c) {
        Entity entity = c.entity();
        // Dead entities are skipped but stay in the list until release.
        if (!entity.m_6084_()) return;

        // Slowed things lose part of their momentum every tick.
        if (!c.stopped()) {
            // Players keep their own momentum; they are slowed only by the speed modifier and the
            // client packet.
            if (entity instanceof ServerPlayer) return; // players keep their own
            // Momentum shrinks every tick by 0.5 + 0.5 * factor: 0.575 at factor 0.15 and 0.925 at
            // 0.85, compounding while the field lasts.
            entity.m_20256_(entity.m_20184_().m_82490_(0.5 + 0.5 * c.factor()));
            if (entity instanceof Projectile) entity.f_19864_ = true;
            return;
        }

        // Stopped: pinned to where it was caught.
        entity.m_20256_(Vec3.f_82478_);
        if (entity instanceof ServerPlayer player) {
            // Only sent back once he has drifted from the spot.
            if (player.m_20182_().m_82557_(c.pos()) > 0.01) {
                player.f_8906_.m_9774_(c.pos().f_82479_, c.pos().f_82480_, c.pos().f_82481_,
                        player.m_146908_(), player.m_146909_());
            }
        } else {
            // Non-players are reset to the recorded position and rotation on every tick.
            entity.m_6034_(c.pos().f_82479_, c.pos().f_82480_, c.pos().f_82481_);
            entity.m_146922_(c.yRot());
            entity.m_146926_(c.xRot());
            entity.f_19864_ = true;
        }
    }

    private static void release(Skip skip, ServerPlayer owner) {
        // Only what the field changed is undone: stopped entities get their recorded AI and
        // gravity flags back, so flags that were already set before the catch survive.
        for (Caught c : skip.caught()) {
            CAUGHT_BY.remove(c.entity().m_20148_());
            restore(c);
            if (!c.stopped() && c.entity() instanceof ServerPlayer player) {
                // Factor 1 with duration 0 tells the client that the slow has ended.
                UltraNetwork.toPlayer(player, TimeSkipS2CPacket.slow(player.m_19879_(), 1.0F, 0));
            }
        }
        // Owner is null on logout and server stop, so then no sound or end packet is sent.
        if (owner != null) {
            skip.level().m_5594_(null, owner.m_20183_(), UltraSounds.TIMESKIP_END.get(),
                    SoundSource.PLAYERS, 1.8F, 1.0F);
            UltraNetwork.aroundPlayer(owner, TimeSkipS2CPacket.end(owner.m_19879_()));
        }
    }

    /** Undoes what the field changed on one caught entity, without telling any client. */
    private static void restore(Caught c) {
        if (c.stopped()) {
            if (c.entity() instanceof Mob mob) mob.m_21557_(c.hadNoAi());
            c.entity().m_20242_(c.hadNoGravity());
        } else {
            // A slowed thing only loses the speed modifier.
            unslow(c.entity());
        }
    }

    // ----------------------------------------------------------------------
    // Nothing frozen can attack.
    // ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Cancels when either entity the damage source reports is stopped; slowed entities still
        // attack.
        if (frozen(event.getSource().m_7639_()) || frozen(event.getSource().m_7640_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerSwing(AttackEntityEvent event) {
        // Stops a frozen player's swing before it lands.
        if (frozen(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a field the leaving player owns is released, with no owner sound or packet; if he
        // was caught, he is taken out of his captor's field and his own flags are put back.
        Skip skip = ACTIVE.remove(event.getEntity().m_20148_());
        if (skip != null) release(skip, null);
        Player leaving = event.getEntity();
        UUID captor = CAUGHT_BY.remove(leaving.m_20148_());
        Skip held = captor == null ? null : ACTIVE.get(captor);
        if (held != null) held.caught().removeIf(c -> {
            if (c.entity() != leaving) return false;
            // A player is never a Mob, so only his gravity flag or his speed is put back.
            restore(c);
            return true;
        });
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Put everything back while the levels are still to be saved.
        for (Skip skip : ACTIVE.values()) release(skip, null);
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Put everything back and forget all fields and cooldowns.
        for (Skip skip : ACTIVE.values()) release(skip, null);
        // release runs first in the loop above, so stopped mobs get their flags back before the
        // maps are cleared.
        ACTIVE.clear();
        CAUGHT_BY.clear();
        // Cooldowns are forgotten too, so after a restart every player is ready at once.
        READY_AT.clear();
    }
}

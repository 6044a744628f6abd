/*
 * Runs a race-limited signature ability: a qualifying player seals a living foe in front of them,
 * spending ki, and the seal changes the damage traded between the two until it is answered, fades
 * or is dropped. A cast goes through activate, which picks a target with pick and records a Seal
 * under the caster's UUID. Forge events then act on that shared static state: the server tick
 * draws effects and expires seals, the hurt handler counts and scales strikes, and the death,
 * logout and stop handlers drop seals. Every ending goes through end, which removes the seal,
 * starts the cooldown and lifts the slow.
 */
package com.cysator.race;

import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Riddle of the Sands</b> — Sphinxian signature.
 *
 * <p>The Sphinxian casts a glyph onto the foe in front of them. The seal
 * holds for {@code SEAL_TICKS} and resolves in <b>three</b> strikes by the
 * caster: every strike on the sealed foe is amplified, and the third adds a
 * burst, knocks the foe back and breaks the seal. Damage the sealed foe deals
 * to the caster is reduced while the seal holds.</p>
 *
 * <p>Costs ki at the moment of casting, and from then on holds the foe
 * slowed and painted with a gold ring. One active seal per caster; casting
 * again while a seal is active is refused.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SphinxRiddle {

    /**
     * Compared ignoring case against the race name in the caster's stats, so "Sphinxian" also
     * qualifies.
     */
    public static final String RACE = "sphinxian";
    /**
     * Number of caster strikes that resolve a seal; it also sets how many orbiting lights the tick
     * draws and how they are spaced.
     */
    public static final int HITS = 3;

    /**
     * Added to the server tick count at cast time to give Seal.until, which the tick handler
     * compares against.
     */
    private static final int SEAL_TICKS = 120;          // 6 seconds
    /**
     * Added in end rather than at cast, so the cooldown only begins once the seal is over.
     */
    private static final int COOLDOWN_TICKS = 500;
    private static final float KI_COST = 0.20F;         // 20% of max ki
    /**
     * Length of the look ray used by pick; blocks along it can cut it short.
     */
    private static final double REACH = 24.0;
    /**
     * Compared as LEASH * LEASH, 4096, against a squared distance, so no square root is needed
     * each tick.
     */
    private static final double LEASH = 64.0;
    private static final float TAKEN = 1.25F;           // damage multiplier on strikes against the sealed foe
    private static final float DEALT = 0.65F;           // what the sealed foe hits back with
    /**
     * Worked example for a 10 damage strike: the first two strikes deal 10 * 1.25 = 12.5, and the
     * third deals 12.5 + 10 * 0.75 = 20.
     */
    private static final float BURST = 0.75F;                    // the third strike carries the answer
    /**
     * Applied with MULTIPLY_TOTAL, so the attribute's final value is scaled by 1 - 0.35 = 0.65.
     */
    private static final double SLOW = -0.35;

    private static final int GOLD = 0xE8C25A;
    private static final int PALE = 0xFFF1C2;

    /**
     * Every seal uses this same modifier id, so a target carries at most one slow modifier however
     * many casters seal it.
     */
    private static final UUID SLOW_ID = UUID.fromString("b6b3f0a2-5f4e-4b8e-9d55-2f0c8a7d1e93");

    /**
     * Keyed by caster UUID, which is what limits each caster to one seal; several casters may
     * still seal the same target.
     */
    private static final Map<UUID, Seal> SEALS = new HashMap<>();
    /**
     * Server tick at which each caster may cast again; a missing entry reads as 0, so the caster
     * is ready.
     */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    private SphinxRiddle() {
    }

    /**
     * Reports false rather than failing when the player has no stats capability.
     */
    public static boolean is(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> RACE.equalsIgnoreCase(stats.getCharacter().getRaceName()))
                .orElse(false);
    }

    /**
     * The checks run in order (race, state, active seal, cooldown, target, stats, ki), and ki is
     * spent only after all of them pass. A refused cast therefore costs nothing and sets no
     * cooldown.
     */
    public static void activate(ServerPlayer player) {
        if (!is(player) || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        long now = player.f_8924_.m_129921_();
        // Checked before the cooldown, so a caster with a live seal gets the "active" message even
        // while READY_AT is also in the future.
        if (SEALS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.cysator.sphinx.active"), true);
            return;
        }
        long ready = READY_AT.getOrDefault(player.m_20148_(), 0L);
        if (now < ready) {
            // Ticks are turned into whole seconds rounded up: 41 ticks left gives 41 / 20.0 =
            // 2.05, shown as 3.
            int seconds = (int) Math.ceil((ready - now) / 20.0);
            player.m_5661_(Component.m_237110_("message.cysator.sphinx.cooldown", seconds), true);
            return;
        }

        LivingEntity target = pick(player);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.cysator.sphinx.no_target"), true);
            return;
        }

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isAlive()) {
            return;
        }
        // The cost scales with maximum energy: with a maximum of 500 the cast needs and removes
        // 100.
        float cost = data.getMaxEnergy() * KI_COST;
        if (data.getResources().getCurrentEnergy() < cost) {
            player.m_5661_(Component.m_237110_("message.cysator.sphinx.no_ki", Math.round(KI_COST * 100)), true);
            return;
        }
        data.getResources().removeEnergy(cost);

        // The target's dimension is stored with the seal so later handlers can look the target up
        // in the right level by UUID.
        SEALS.put(player.m_20148_(),
                new Seal(player.m_20148_(), target.m_20148_(), target.m_9236_().m_46472_(), now + SEAL_TICKS));
        slow(target, true);

        ServerLevel level = player.m_284548_();
        level.m_5594_(null, target.m_20183_(), UltraSounds.SPHINX_RIDDLE.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
        level.m_5594_(null, player.m_20183_(), UltraSounds.SPHINX_RIDDLE.get(), SoundSource.PLAYERS, 0.6F, 1.15F);

        Vec3 from = player.m_146892_();
        Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
        // Fractions 1/15 to 14/15 place 14 glyphs strictly between caster and target, leaving out
        // both end points.
        for (int i = 1; i <= 14; i++) {
            Vec3 at = from.m_165921_(to, i / 15.0);
            level.m_8767_(UltraParticles.RIDDLE_GLYPH.get(), at.f_82479_, at.f_82480_, at.f_82481_,
                    1, 0.04, 0.04, 0.04, 0.0);
        }
        ring(level, target, 18, 0);

        player.m_5661_(Component.m_237110_("message.cysator.sphinx.sealed", target.m_5446_(), HITS), true);
        if (target instanceof ServerPlayer victim) {
            victim.m_5661_(Component.m_237110_("message.cysator.sphinx.sealed_you", player.m_5446_()), true);
        }
    }

    /**
     * Tries a precise entity hit along the look ray first, with the ray stopped at the first block
     * collider. Only if that finds nothing does it fall back to a cone search.
     */
    private static LivingEntity pick(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));

        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 stop = block.m_82450_();

        // The search box covers the caster's box swept along the clipped ray and grown by one
        // block, so entities beside the ray are tested too.
        AABB sweep = player.m_20191_().m_82369_(stop.m_82546_(eye)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, stop, sweep,
                SphinxRiddle::eligible, eye.m_82557_(stop));
        if (hit != null && hit.m_82443_() instanceof LivingEntity living) {
            return living;
        }

        // Fallback: the visible entity closest to the line of sight within a narrow cone.
        LivingEntity best = null;
        // Starting threshold for the cone: an entity is kept only if its score beats this and
        // every earlier pick.
        double bestDot = 0.965;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0), SphinxRiddle::eligible)) {
            if (e == player) continue;
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye);
            // Despite its name this holds the dot product of the look vector and the normalised
            // direction to the entity's mid-height. A larger value means closer to the line of
            // sight, not nearer.
            double distance = to.m_82541_().m_82526_(look);
            if (distance > bestDot && player.m_142582_(e)) {
                bestDot = distance;
                best = e;
            }
        }
        return best;
    }

    /**
     * Used as the filter in both passes of pick, so the sweep and the cone accept exactly the same
     * entities.
     */
    private static boolean eligible(Entity entity) {
        return entity instanceof LivingEntity living && living.m_6084_()
                && !living.m_5833_() && !living.m_20147_() && living.m_6087_();
    }

    /**
     * The old modifier is always removed first, so calling with true again never stacks, and
     * calling with false only removes it.
     */
    private static void slow(LivingEntity target, boolean on) {
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        speed.m_22120_(SLOW_ID);
        if (on) {
            speed.m_22118_(new AttributeModifier(SLOW_ID, "cysator_sphinx_riddle",
                    SLOW, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Linear scan over all seals. end calls it after removing its own seal, so the target stays
     * slowed only while another caster still seals it.
     */
    private static boolean sealedByAnyone(UUID target) {
        for (Seal seal : SEALS.values()) {
            if (seal.target.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points are spread evenly round a circle sized from the target's width: 18 points gives a 20
     * degree step, and phase rotates the whole ring.
     */
    private static void ring(ServerLevel level, LivingEntity target, int points, double phase) {
        double radius = target.m_20205_() * 0.9 + 0.55;
        for (int i = 0; i < points; i++) {
            double a = phase + i * 6.2831855F / points;
            level.m_8767_(new GlowParticleOptions(GOLD, 0.22F, 14),
                    target.m_20185_() + Math.cos(a) * radius, target.m_20186_() + 0.08,
                    target.m_20189_() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * The only place seals end. answered picks the louder break effects and the "broken" message
     * instead of "faded". target may be null when the foe can't be found, and then only the
     * bookkeeping and message remain.
     */
    private static void end(MinecraftServer server, Seal seal, boolean answered, LivingEntity target) {
        // Removal must come before sealedByAnyone, or the ending seal would always count and the
        // slow would never be lifted.
        SEALS.remove(seal.caster);
        READY_AT.put(seal.caster, server.m_129921_() + (long) COOLDOWN_TICKS);
        if (target != null && !sealedByAnyone(seal.target)) {
            slow(target, false);
        }
        // May be null if the caster is offline; the cooldown above is recorded either way.
        ServerPlayer caster = server.m_6846_().m_11259_(seal.caster);

        if (target != null && target.m_9236_() instanceof ServerLevel level) {
            if (answered) {
                level.m_5594_(null, target.m_20183_(), UltraSounds.SPHINX_BREAK.get(),
                        SoundSource.PLAYERS, 1.5F, 1.0F);
                Vec3 c = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
                level.m_8767_(UltraParticles.RIDDLE_GLYPH.get(), c.f_82479_, c.f_82480_, c.f_82481_, 26, 0.25, 0.35, 0.25, 0.32);
                level.m_8767_(new GlowParticleOptions(PALE, 0.6F, 12), c.f_82479_, c.f_82480_, c.f_82481_, 14, 0.3, 0.4, 0.3, 0.08);
                level.m_8767_(UltraParticles.SHOCKWAVE.get(), target.m_20185_(), target.m_20186_() + 0.2, target.m_20189_(), 1, 0, 0, 0, 0);
            } else {
                level.m_5594_(null, target.m_20183_(), UltraSounds.SPHINX_BREAK.get(),
                        SoundSource.PLAYERS, 0.5F, 1.45F);
                level.m_8767_(UltraParticles.RIDDLE_GLYPH.get(), target.m_20185_(),
                        target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 6, 0.3, 0.3, 0.3, 0.03);
            }
        }

        if (caster != null) {
            caster.m_5661_(Component.m_237115_(answered
                    ? "message.cysator.sphinx.broken" : "message.cysator.sphinx.faded"), true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SEALS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();

        // Ended seals are collected and handled after the loop, because end removes from SEALS and
        // would break the iteration.
        List<Seal> over = new ArrayList<>();
        for (Seal seal : SEALS.values()) {
            ServerLevel level = server.m_129880_(seal.level);
            Entity found = level == null ? null : level.m_8791_(seal.target);
            ServerPlayer caster = server.m_6846_().m_11259_(seal.caster);

            // A seal ends as not answered if the target is missing or dead, the caster is offline
            // or in a different level, the two are beyond the leash, or the time is up.
            if (!(found instanceof LivingEntity target) || !target.m_6084_()
                    || caster == null || caster.m_9236_() != level
                    || caster.m_20280_(target) > LEASH * LEASH
                    || now >= seal.until) {
                over.add(seal);
                continue;
            }

            // Three small lights circling the mark. They empty out as it is answered.
            if (now % 3 == 0) {
                // One light per strike still owed: after one hit, 3 - 1 = 2 lights stay, spaced a
                // third of a turn apart.
                int left = HITS - seal.hits;
                double radius = target.m_20205_() * 0.8 + 0.5;
                for (int i = 0; i < left; i++) {
                    double a = now * 0.21 + i * 6.2831855F / HITS;
                    double y = target.m_20186_() + target.m_20206_() * 0.55 + Math.sin(now * 0.15 + i) * 0.12;
                    level.m_8767_(UltraParticles.RIDDLE_GLYPH.get(),
                            target.m_20185_() + Math.cos(a) * radius, y,
                            target.m_20189_() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
                }
            }
            // Every 10 ticks a rotating ring is drawn, its phase advancing 0.05 radians per tick.
            if (now % 10 == 0) {
                ring(level, target, 14, now * 0.05);
            }
        }

        // Each target is looked up again here, since the first loop's locals are gone and the
        // target may no longer resolve.
        for (Seal seal : over) {
            ServerLevel level = server.m_129880_(seal.level);
            Entity found = level == null ? null : level.m_8791_(seal.target);
            if (found == null) {
                found = server.m_6846_().m_11259_(seal.target);
            }
            end(server, seal, false, found instanceof LivingEntity living ? living : null);
        }
    }

    /**
     * The resolution itself. Every strike by the caster on the sealed foe is
     * amplified; the third adds a burst, knocks the foe back and breaks the
     * seal. Damage the sealed foe deals to its caster is reduced.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Returns early because both blocks below only act when some seal exists.
        if (SEALS.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        Entity source = event.getSource().m_7639_();

        // Only strikes whose source is the caster and whose victim is that caster's own target
        // count. Strikes from other entities, or on other foes, pass unchanged.
        if (source instanceof ServerPlayer caster) {
            Seal seal = SEALS.get(caster.m_20148_());
            if (seal != null && seal.target.equals(victim.m_20148_())) {
                float base = event.getAmount();
                float amount = base * TAKEN;
                // Incremented before the check, so the HITS-th counted strike is the one that gets
                // the burst.
                seal.hits++;

                // On the final strike end runs with answered true, removing the seal and starting
                // the cooldown inside this same hurt event.
                if (seal.hits >= HITS) {
                    amount += base * BURST;
                    victim.m_147240_(0.9, caster.m_20185_() - victim.m_20185_(),
                            caster.m_20189_() - victim.m_20189_());
                    victim.f_19864_ = true;
                    end(caster.f_8924_, seal, true, victim);
                } else if (victim.m_9236_() instanceof ServerLevel level) {
                    level.m_5594_(null, victim.m_20183_(), UltraSounds.SPHINX_RIDDLE.get(),
                            SoundSource.PLAYERS, 0.5F, 1.5F + seal.hits * 0.2F);
                    level.m_8767_(new GlowParticleOptions(GOLD, 0.4F, 10),
                            victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.55,
                            victim.m_20189_(), 5, 0.2, 0.25, 0.2, 0.04);
                    caster.m_5661_(Component.m_237110_("message.cysator.sphinx.hit", seal.hits, HITS), true);
                }
                event.setAmount(amount);
            }
        }

        // Runs independently of the block above: when a caster is hurt by their own sealed target,
        // the damage is scaled by DEALT, so 10 becomes 6.5.
        if (victim instanceof ServerPlayer victimPlayer && source != null) {
            Seal seal = SEALS.get(victimPlayer.m_20148_());
            if (seal != null && seal.target.equals(source.m_20148_())) {
                event.setAmount(event.getAmount() * DEALT);
            }
        }
    }

    /** A death answers the seal too — it is never left running after either party is gone. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Iterates over a copy because end removes entries. One death can end several seals, such
        // as a target sealed by more than one caster.
        MinecraftServer server = event.getEntity().m_9236_().m_7654_();
        if (SEALS.isEmpty() || server == null) {
            return;
        }
        UUID dead = event.getEntity().m_20148_();
        for (Seal seal : new ArrayList<>(SEALS.values())) {
            if (seal.caster.equals(dead) || seal.target.equals(dead)) {
                ServerLevel level = server.m_129880_(seal.level);
                Entity found = level == null ? null : level.m_8791_(seal.target);
                end(server, seal, false, found instanceof LivingEntity living ? living : null);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all seal and cooldown state so nothing carries over to the next server start in
        // the same process.
        SEALS.clear();
        READY_AT.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a logging-out caster's own seal is ended here; a target logging out is instead
        // caught by the tick handler when it can no longer be found.
        if (event.getEntity() instanceof ServerPlayer player) {
            Seal seal = SEALS.get(player.m_20148_());
            if (seal != null) {
                ServerLevel level = player.f_8924_.m_129880_(seal.level);
                Entity found = level == null ? null : level.m_8791_(seal.target);
                end(player.f_8924_, seal, false, found instanceof LivingEntity living ? living : null);
            }
        }
    }

    /** @return the UUID of the sealed target, or {@code null} if no seal is active. */
    public static UUID sealedBy(UUID caster) {
        // Returns null when the caster has no live seal.
        Seal seal = SEALS.get(caster);
        return seal == null ? null : seal.target;
    }

    /** @return ticks remaining until the signature can be cast again. */
    public static long readyIn(MinecraftServer server, UUID caster) {
        // Clamped at zero, so callers never see a negative wait once the cooldown has passed.
        return Math.max(0L, READY_AT.getOrDefault(caster, 0L) - server.m_129921_());
    }

    /**
     * With the entry gone, activate's default of 0 lets the caster cast at once.
     */
    public static void resetCooldown(UUID caster) {
        READY_AT.remove(caster);
    }

    /**
     * Identity fields are fixed at cast time; only hits changes, and only through onHurt.
     */
    private static final class Seal {
        final UUID caster;
        final UUID target;
        final ResourceKey<Level> level;
        final long until;
        /**
         * Counts the caster's strikes on the target and is read by the tick handler to decide how
         * many lights to draw.
         */
        int hits;

        Seal(UUID caster, UUID target, ResourceKey<Level> level, long until) {
            this.caster = caster;
            this.target = target;
            this.level = level;
            this.until = until;
        }
    }
}

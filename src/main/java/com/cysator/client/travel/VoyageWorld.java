/*
 * Emits client-side particles and sounds for a pod's launch and landing on each tick, and draws
 * glows, rings, beams and a ground scorch on each frame. launch and land read the act's current
 * lift or descent sample and increment act.emitted so emissions can be thinned by modulus. They
 * also advance act.cue so that each sound plays once and in order. launchLight and landLight take
 * a partial tick and share act.ringAt and act.ringY with the tick methods: the tick code times and
 * places the cloud ring when the pod crosses the cloud level, and cloudRing then draws it for 1700
 * ms.
 */
package com.cysator.client.travel;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Client-side particles, sounds and light for a pod's launch and landing, rebuilt each tick and
 * frame from its {@link VoyageAct}.
 */
@OnlyIn(Dist.CLIENT)
final class VoyageWorld {

    /**
     * One unseeded generator is shared by every call, so every jittered position, speed and chance
     * in this class differs from run to run.
     */
    private static final Random RANDOM = new Random();
    /**
     * The direction handed to ringAcross for both cloud rings drawn in cloudRing.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * The scorch lifetime in milliseconds. It matches the 7000 ms fade that landLight applies to
     * the scorch and the hot ring.
     */
    static final float SCORCH_MS = 7000.0F;
    /**
     * Measured in blocks. corner divides distance by this value, so darkness reaches zero 3.3
     * blocks from the base, and scorch rounds it up to 4 for its grid loop, which covers a 9 by 9
     * block of columns.
     */
    private static final float SCORCH_RADIUS = 3.3F;

    private VoyageWorld() {}

    /**
     * Every particle in this class goes through this call with the boolean argument fixed to true;
     * positions are world coordinates.
     */
    private static void particle(ClientLevel level, ParticleOptions type, double x, double y, double z,
                                 double vx, double vy, double vz) {
        level.m_6493_(type, true, x, y, z, vx, vy, vz);
    }

    private static void glowMote(ClientLevel level, int rgb, float size, int life,
                                 Vec3 at, double vx, double vy, double vz) {
        // Unpacks the Vec3 into separate coordinates and wraps colour, size and life in a new
        // GlowParticleOptions for each mote.
        level.m_6493_(new GlowParticleOptions(rgb, size, life), true, at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
    }

    /** The ground beneath a point as a block, so impacts throw up the terrain they struck; dirt over air. */
    private static BlockState groundOf(ClientLevel level, Vec3 base) {
        // Samples half a block below the base, so a pod resting exactly on a surface finds the
        // block it sits on rather than the air cell at its own height; for example, y 64.0 probes
        // 63.5, which is block row 63.
        BlockState under = level.m_8055_(BlockPos.m_274561_(base.f_82479_, base.f_82480_ - 0.5, base.f_82481_));
        // The fallback means BlockParticleOption always gets a real block state, even when the pod
        // is over empty space.
        return under.m_60795_() ? Blocks.f_50493_.m_49966_() : under;
    }

    /** A blown-out ring of dust, with block chips too when {@code ground} is set. */
    private static void blow(ClientLevel level, Vec3 at, int count, double speed, boolean ground) {
        // With ground false the block lookup is skipped; under stays null, and no block chips
        // spawn.
        BlockState under = ground ? groundOf(level, at) : null;
        for (int i = 0; i < count; i++) {
            // Directions are spaced evenly around the circle, with up to 0.3 rad of jitter; a
            // count of 12 places them 30 degrees apart. With a count of 0 the loop never runs, so
            // the division is never reached.
            double a = Math.PI * 2.0 * i / count + RANDOM.nextDouble() * 0.3;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            // Each puff starts 1.3 blocks out and 0.15 up, then moves outward at the given speed
            // with a small upward drift of 0.015 to 0.045.
            particle(level, UltraParticles.DUST_PUFF.get(),
                    at.f_82479_ + cx * 1.3, at.f_82480_ + 0.15, at.f_82481_ + cz * 1.3,
                    cx * speed, 0.015 + RANDOM.nextDouble() * 0.03, cz * speed);
            // A chip spawns on every third index, further out at 1.6 blocks and 1.6 times faster;
            // a count of 52 gives 18 chips (i = 0, 3, ... 51).
            if (under != null && i % 3 == 0) {
                particle(level, new BlockParticleOption(ParticleTypes.f_123794_, under),
                        at.f_82479_ + cx * 1.6, at.f_82480_ + 0.12, at.f_82481_ + cz * 1.6,
                        cx * speed * 1.6, 0.05, cz * speed * 1.6);
            }
        }
    }

    /** A ring of cloud particles bursting outward where the pod passes the cloud level. */
    private static void cloudBurst(ClientLevel level, Vec3 centre) {
        // Forty directions with 0.2 rad of jitter. Each particle starts on a radius of 2 with a
        // Gaussian height spread of 0.6 and flies outward at 0.5 to 1.2.
        for (int i = 0; i < 40; i++) {
            double a = Math.PI * 2.0 * i / 40.0 + RANDOM.nextDouble() * 0.2;
            double speed = 0.5 + RANDOM.nextDouble() * 0.7;
            particle(level, ParticleTypes.f_123796_,
                    centre.f_82479_ + Math.cos(a) * 2.0,
                    centre.f_82480_ + RANDOM.nextGaussian() * 0.6,
                    centre.f_82481_ + Math.sin(a) * 2.0,
                    Math.cos(a) * speed, RANDOM.nextGaussian() * 0.04, Math.sin(a) * speed);
        }
    }

    /** Height of the cloud ring: the cloud layer, or 80 above the base when there is none. */
    static double cloudLevel(ClientLevel level, Vec3 base, int reach) {
        // A NaN height from the level's effects is read as there being no cloud layer.
        float clouds = level.m_104583_().m_108871_();
        double wanted = Float.isNaN(clouds) ? base.f_82480_ + 80.0 : clouds;
        // Kept at least 36 above the base and no higher than 80% of the reach (40 at least).
        return Mth.m_14008_(wanted, base.f_82480_ + 36.0, base.f_82480_ + Math.max(40.0, reach * 0.8));
    }

    /**
     * Runs once per client tick while a launch plays. The cues advance 0 to 1 (seal), 1 to 2
     * (lift) and then to 3 (punch). The age and length appear to be in milliseconds, judging by
     * the 500 ms fade below.
     */
    static void launch(ClientLevel level, VoyageAct act, Entity pod, BooleanSupplier alive) {
        float t = act.age();
        // Emission goes on for up to 200 past the act's length, although the climb trail below
        // stops at the length itself.
        if (t > act.length + 200) return;
        VoyageScript.Lift lift = act.lifting();
        // Uses the live pod position when there is an entity and the stored base otherwise; at is
        // that point raised by the current rise.
        Vec3 base = pod != null ? pod.m_20182_() : act.base;
        Vec3 at = base.m_82520_(0.0, lift.rise, 0.0);
        // Counts calls, so that % 2 and % 3 below emit on every second or third tick.
        act.emitted++;
        if (act.cue == 0) {
            // Pitch is raised to 1.3 unless act.full() holds; setting cue to 1 stops this from
            // replaying on later ticks.
            CinemaSound.at(UltraSounds.TRAVEL_SEAL, base, 1.8F, act.full() ? 1.0F : 1.3F);
            act.cue = 1;
        }
        // Particles drifting off both sides of the pod's front while the seal is on.
        if (lift.seal > 0.08F && pod != null) {
            // The pod's horizontal facing, built with zero pitch from its rotation. side below is
            // that facing turned a quarter turn in the horizontal plane, as (-z, 0, x).
            Vec3 front = Vec3.m_82498_(0.0F, pod.m_146908_());
            Vec3 side = new Vec3(-front.f_82481_, 0.0, front.f_82479_);
            for (int i = 0; i < 3; i++) {
                // Picks one side at random, 0.75 to 0.9 blocks across, then raises the point by
                // 0.35 to 1.95 and places it 0.98 blocks ahead of the pod.
                double across = (RANDOM.nextBoolean() ? 1.0 : -1.0) * (0.75 + RANDOM.nextDouble() * 0.15);
                double up = 0.35 + RANDOM.nextDouble() * 1.6;
                Vec3 p = at.m_82549_(front.m_82490_(0.98)).m_82549_(side.m_82490_(across)).m_82520_(0.0, up, 0.0);
                particle(level, ParticleTypes.f_123759_, p.f_82479_, p.f_82480_, p.f_82481_,
                        front.f_82479_ * 0.05 + side.f_82479_ * across * 0.03, 0.01,
                        front.f_82481_ * 0.05 + side.f_82481_ * across * 0.03);
            }
        }
        // Before the punch: flame, sparks and smoke under the pod.
        if (lift.glow > 0.12F && lift.sincePunch < 0) {
            particle(level, UltraParticles.POD_FLAME.get(),
                    at.f_82479_ + RANDOM.nextGaussian() * 0.2, at.f_82480_ + 0.05,
                    at.f_82481_ + RANDOM.nextGaussian() * 0.2, 0.0, -0.06 - 0.2 * lift.glow, 0.0);
            // The chance of a spark is glow × 0.6, so a glow of 1 sparks on about 60% of ticks.
            if (RANDOM.nextFloat() < lift.glow * 0.6F) {
                particle(level, UltraParticles.SPARK.get(), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                        RANDOM.nextGaussian() * 0.16, 0.12, RANDOM.nextGaussian() * 0.16);
            }
            // Smoke appears every second tick on a 0.7-block circle around the ground base rather
            // than the lifted point.
            if (act.emitted % 2 == 0) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                particle(level, UltraParticles.POD_SMOKE.get(), base.f_82479_ + Math.cos(a) * 0.7,
                        base.f_82480_ + 0.15, base.f_82481_ + Math.sin(a) * 0.7,
                        Math.cos(a) * 0.1, 0.015, Math.sin(a) * 0.1);
            }
        }
        // Lift sound once the dust picks up, then dust blown off the ground while low.
        if (act.cue == 1 && lift.dust > 0.25F) {
            CinemaSound.at(UltraSounds.TRAVEL_LIFT, base, 3.2F, act.full() ? 1.0F : 1.5F);
            act.cue = 2;
        }
        if (lift.dust > 0.08F && lift.rise < 12.0F && act.emitted % 3 == 0) {
            // Both count and speed scale with dust: a dust of 0.5 gives 12 + 8 = 20 puffs at 0.48.
            // This happens only while the pod is within 12 blocks of the ground.
            blow(level, base, 12 + Math.round(16.0F * lift.dust), 0.28 + 0.4 * lift.dust, true);
        }
        // The punch: dust kicked out sideways, a shockwave, sparks from the engines.
        if (lift.sincePunch >= 0 && act.cue < 3) {
            act.cue = 3;
            CinemaSound.at(UltraSounds.TRAVEL_PUNCH, base, 5.0F, 1.0F);
            // The engine sound follows the pod until the act ends, fading over its last 500 ms.
            CinemaSound.follow(UltraSounds.POD_ENGINE, 1.15F,
                    () -> act.base.m_82520_(0.0, act.rise(), 0.0),
                    () -> alive.getAsBoolean() && act.age() < act.length,
                    () -> 3.0F * Math.max(0.0F, Math.min(1.0F, (act.length - act.age()) / 500.0F)));
            // Two rings: a fast one carrying block chips and a slower one of dust only.
            blow(level, base, 52, 0.75, true);
            blow(level, base, 30, 0.42, false);
            particle(level, UltraParticles.SHOCKWAVE.get(), base.f_82479_, base.f_82480_ + 0.2, base.f_82481_, 0.0, 0.0, 0.0);
            for (int i = 0; i < 18; i++) {
                particle(level, UltraParticles.SPARK.get(), base.f_82479_, base.f_82480_ + 0.3, base.f_82481_,
                        RANDOM.nextGaussian() * 0.3, 0.2 + RANDOM.nextDouble() * 0.3, RANDOM.nextGaussian() * 0.3);
            }
        }
        // The climb: flame and smoke trailing below the pod.
        if (lift.sincePunch >= 0 && lift.rise < 110.0F && t <= act.length) {
            for (int i = 0; i < 4; i++) {
                // Flames scatter up to min(rise, 6) below the pod, so a pod risen by 2 blocks
                // trails at most 2 blocks down.
                double down = RANDOM.nextDouble() * Math.min(lift.rise, 6.0);
                particle(level, UltraParticles.POD_FLAME.get(),
                        at.f_82479_ + RANDOM.nextGaussian() * 0.2, at.f_82480_ - 0.1 - down,
                        at.f_82481_ + RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.02, -0.5,
                        RANDOM.nextGaussian() * 0.02);
                particle(level, UltraParticles.POD_SMOKE.get(),
                        at.f_82479_ + RANDOM.nextGaussian() * 0.35, at.f_82480_ - 0.8 - down,
                        at.f_82481_ + RANDOM.nextGaussian() * 0.35, RANDOM.nextGaussian() * 0.04, -0.1,
                        RANDOM.nextGaussian() * 0.04);
            }
        }
        // The cloud ring, once a tall enough launch climbs past the cloud level.
        if (act.ringAt == 0 && act.height >= 160 && lift.sincePunch >= 0) {
            if (act.ringY == 0.0) act.ringY = cloudLevel(level, act.base, 140);
            if (base.f_82480_ + lift.rise >= act.ringY) {
                // This uses the same clock whose value launchLight passes to cloudRing as now, so
                // the ring's 1700 ms fade starts here.
                act.ringAt = Util.m_137550_();
                Vec3 centre = new Vec3(base.f_82479_, act.ringY, base.f_82481_);
                CinemaSound.at(UltraSounds.TRAVEL_RING, centre, 9.0F, 1.0F);
                cloudBurst(level, centre);
            }
        }
    }

    /**
     * Runs once per tick while a landing plays; a start of 0 means the landing has not begun. A
     * drop onto the ground from height moves the cue from 0 to 5 (entry, thrusters, strike, steam,
     * hatch); any other landing is soft and uses only cue 1.
     */
    static void land(ClientLevel level, VoyageAct act, Entity pod, BooleanSupplier alive) {
        if (act.start == 0L) return;
        VoyageScript.Descent descent = act.descending();
        Vec3 base = pod != null ? pod.m_20182_() : act.base;
        Vec3 at = base.m_82520_(0.0, descent.height, 0.0);
        act.emitted++;

        // Dropping onto the ground from height: entry, descent, strike, then cooling.
        if (act.ground && act.height > 0) {
            if (act.cue == 0) {
                act.cue = 1;
                CinemaSound.at(UltraSounds.POD_ENTRY, at, 5.0F, act.full() ? 1.0F : 1.3F);
                // The shield sound follows the pod until it strikes the ground.
                CinemaSound.follow(UltraSounds.TRAVEL_SHIELD, 1.0F,
                        () -> act.base.m_82520_(0.0, act.rise(), 0.0),
                        () -> alive.getAsBoolean() && act.struckAt == 0L,
                        () -> 4.0F * Math.min(1.0F, act.age() / 250.0F) * act.descent.heat);
            }
            // sinceStrike stays negative until touchdown, and this branch returns early, so the
            // strike and cooling code runs only after it.
            if (descent.sinceStrike < 0.0F) {
                float heat = descent.heat;
                // Entry fire, smoke and sparks around the falling pod.
                int fire = 2 + Math.round(3.0F * heat);
                for (int i = 0; i < fire; i++) {
                    particle(level, UltraParticles.ENTRY_FIRE.get(),
                            at.f_82479_ + RANDOM.nextGaussian() * 0.45,
                            at.f_82480_ + 0.3 + RANDOM.nextDouble() * 1.4,
                            at.f_82481_ + RANDOM.nextGaussian() * 0.45, 0.0, 0.12, 0.0);
                }
                particle(level, UltraParticles.POD_SMOKE.get(), at.f_82479_ + RANDOM.nextGaussian() * 0.2,
                        at.f_82480_ + 2.4, at.f_82481_ + RANDOM.nextGaussian() * 0.2, 0.0, 0.05, 0.0);
                if (RANDOM.nextInt(2) == 0) {
                    particle(level, UltraParticles.SPARK.get(), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
                            RANDOM.nextGaussian() * 0.2, 0.25, RANDOM.nextGaussian() * 0.2);
                }
                // Sonic boom and cloud ring as the pod drops through the cloud level.
                if (act.ringAt == 0 && act.height >= 70) {
                    if (act.ringY == 0.0) act.ringY = cloudLevel(level, act.base, act.height);
                    // Compares the falling point, not the base, with the ring height, so the boom
                    // fires on the first tick the pod is at or below it.
                    if (at.f_82480_ <= act.ringY) {
                        act.ringAt = Util.m_137550_();
                        Vec3 centre = new Vec3(base.f_82479_, act.ringY, base.f_82481_);
                        CinemaSound.at(UltraSounds.POD_SONIC_BOOM, centre, 8.0F, 1.0F);
                        cloudBurst(level, centre);
                    }
                }
                // This is the last 30% of the drop; for a drop of 200 it starts once the remaining
                // height is below 60.
                if (descent.height < act.height * 0.3F) {
                    if (act.cue == 1) {
                        act.cue = 2;
                        CinemaSound.at(UltraSounds.POD_THRUSTERS, base, 3.0F, 1.25F);
                    }
                    for (int i = 0; i < 3; i++) {
                        particle(level, UltraParticles.POD_FLAME.get(),
                                at.f_82479_ + RANDOM.nextGaussian() * 0.2, at.f_82480_ - 0.1,
                                at.f_82481_ + RANDOM.nextGaussian() * 0.2, 0.0, -0.55, 0.0);
                    }
                    // Puffs appear every second tick once the pod is within 7 blocks of the
                    // ground.
                    if (descent.height < 7.0F && act.emitted % 2 == 0) {
                        // Dust blown off the ground just before touchdown.
                        blow(level, base, 10, 0.35, false);
                    }
                }
                return;
            }
            // The strike: one burst of shockwave, dust, debris and sparks.
            if (act.struckAt == 0L) {
                act.struckAt = Util.m_137550_();
                act.cue = 3;
                Vec3 ground = base.m_82520_(0.0, 0.3, 0.0);
                CinemaSound.at(UltraSounds.TRAVEL_CRASH, ground, 5.0F, 1.0F);
                particle(level, UltraParticles.SHOCKWAVE.get(), ground.f_82479_, ground.f_82480_, ground.f_82481_, 0.0, 0.0, 0.0);
                blow(level, base, 64, 0.8, true);
                blow(level, base, 36, 0.45, false);
                BlockState under = groundOf(level, base);
                // Forty-six chips of the struck block start on a 1.2-block ring and are thrown up
                // at 0.45 to 1.05 and outward at 0.25 to 0.6.
                for (int i = 0; i < 46; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2.0;
                    double out = 0.25 + RANDOM.nextDouble() * 0.35;
                    particle(level, new BlockParticleOption(ParticleTypes.f_123794_, under),
                            ground.f_82479_ + Math.cos(a) * 1.2, ground.f_82480_,
                            ground.f_82481_ + Math.sin(a) * 1.2,
                            Math.cos(a) * out, 0.45 + RANDOM.nextDouble() * 0.6, Math.sin(a) * out);
                }
                for (int i = 0; i < 26; i++) {
                    particle(level, UltraParticles.SPARK.get(), ground.f_82479_, ground.f_82480_ + 0.2,
                            ground.f_82481_, RANDOM.nextGaussian() * 0.35,
                            0.2 + Math.abs(RANDOM.nextGaussian()) * 0.4, RANDOM.nextGaussian() * 0.35);
                }
                // Rising particles and glowing motes around the impact.
                for (int i = 0; i < 10; i++) {
                    particle(level, ParticleTypes.f_123777_,
                            ground.f_82479_ + RANDOM.nextGaussian() * 1.2, ground.f_82480_, ground.f_82481_ + RANDOM.nextGaussian() * 1.2,
                            RANDOM.nextGaussian() * 0.02, 0.05 + RANDOM.nextDouble() * 0.05, RANDOM.nextGaussian() * 0.02);
                }
                for (int i = 0; i < 12; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2.0;
                    // Twelve motes at random angles on a 1.8-block ring, each living 26 to 45,
                    // drifting slowly outward and upward.
                    glowMote(level, 0xFFB45A, 0.16F, 26 + RANDOM.nextInt(20),
                            ground.m_82520_(Math.cos(a) * 1.8, 0.05, Math.sin(a) * 1.8),
                            Math.cos(a) * 0.03, 0.02 + RANDOM.nextDouble() * 0.03, Math.sin(a) * 0.03);
                }
            }
            // Cooling: particles around the pod thin out over 3.6 seconds after the strike.
            float cooling = 1.0F - WormholeScript.smooth(descent.sinceStrike / 3600.0F);
            // cooling serves both as the cut-off at 0.05 and as the chance of spawning on each
            // tick.
            if (cooling > 0.05F && RANDOM.nextFloat() < cooling) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                particle(level, ParticleTypes.f_123759_, base.f_82479_ + Math.cos(a) * 0.9,
                        base.f_82480_ + 0.4 + RANDOM.nextDouble() * 1.6, base.f_82481_ + Math.sin(a) * 0.9,
                        Math.cos(a) * 0.02, 0.06, Math.sin(a) * 0.02);
                // The second particle appears on about one tick in three, 1.2 to 3 blocks out at
                // the same angle.
                if (RANDOM.nextInt(3) == 0) {
                    double r = 1.2 + RANDOM.nextDouble() * 1.8;
                    particle(level, ParticleTypes.f_123762_, base.f_82479_ + Math.cos(a) * r, base.f_82480_ + 0.1,
                            base.f_82481_ + Math.sin(a) * r, 0.0, 0.03, 0.0);
                }
            }
            // Steam sounds 350 after the strike, and the hatch follows at 1300 when act.full()
            // holds, or at 600 otherwise. The cue checks keep both sounds in order and single.
            if (act.cue == 3 && descent.sinceStrike > 350.0F) {
                act.cue = 4;
                CinemaSound.at(UltraSounds.TRAVEL_STEAM, base, 1.8F, 1.0F);
            }
            if (act.cue == 4 && descent.sinceStrike > (act.full() ? 1300.0F : 600.0F)) {
                act.cue = 5;
                CinemaSound.at(UltraSounds.POD_HATCH, base, 1.4F, 1.0F);
            }
            return;
        }

        // Otherwise a soft landing: the thrusters at the start, then smoke while still hot.
        if (act.cue == 0) {
            CinemaSound.at(UltraSounds.POD_THRUSTERS, base, 2.0F, 1.0F);
            act.cue = 1;
        }
        if (descent.heat > 0.2F && act.emitted % 2 == 0) {
            particle(level, UltraParticles.POD_SMOKE.get(), base.f_82479_ + RANDOM.nextGaussian() * 0.5,
                    base.f_82480_ + 1.6, base.f_82481_ + RANDOM.nextGaussian() * 0.5, 0.0, 0.04, 0.0);
        }
    }

    /**
     * A cubic ease-out of x clamped to [0, 1]; for example, x 0.5 gives c 0.5 and a result of 1 −
     * 0.125 = 0.875.
     */
    private static float easeOut(float x) {
        float c = 1.0F - WormholeScript.clamp(x, 0.0F, 1.0F);
        return 1.0F - c * c * c;
    }

    /** The cloud ring: an expanding ring, a smaller one below it, and a fading glow at the centre. */
    private static void cloudRing(PoseStack pose, Vec3 camera, VoyageAct act, Vec3 base, long now) {
        if (act.ringAt == 0L) return;
        // v runs from 0 to 1 over 1700 ms. At v 0.5 the radius is 3 + 62 × 0.875 = 57.25, the
        // thickness is 4.5 and the fade is 0.25.
        float v = (now - act.ringAt) / 1700.0F;
        if (v >= 1.0F) return;
        Vec3 centre = new Vec3(base.f_82479_, act.ringY, base.f_82481_);
        float radius = 3.0F + 62.0F * easeOut(v);
        float thick = 2.0F + 5.0F * v;
        float fade = (1.0F - v) * (1.0F - v);
        // The inner radius is floored at 0.1 so it never goes to zero or below.
        CinemaShaders.ringAcross(pose, camera, centre, UP, Math.max(0.1F, radius - thick), radius,
                0xFFFFFF, 0xBFE0FF, 0.95F * fade);
        CinemaShaders.ringAcross(pose, camera, centre.m_82520_(0.0, -1.5, 0.0), UP,
                Math.max(0.1F, radius * 0.6F - thick * 0.5F), radius * 0.6F, 0xFFFFFF, 0xBFE0FF, 0.5F * fade);
        // The alpha of the glow falls as (1 − v)³, faster than either ring.
        CinemaShaders.glow(pose, camera, centre, 10.0F + 20.0F * v, 0xFFFFFF, 0xBFE0FF, 0.7F * fade * (1.0F - v));
    }

    /**
     * Light on the pod itself: a breathing cabin-window glow, seen only while the pod's front
     * faces the camera, and engine rings below it.
     */
    private static void hullLight(PoseStack pose, Vec3 camera, Entity pod, Vec3 at,
                                  float cabin, float engine, int engineRgb) {
        if (pod != null && cabin > 0.02F) {
            Vec3 front = Vec3.m_82498_(0.0F, pod.m_146908_());
            // The window point sits 1.05 blocks ahead of the pod and 1.2 blocks up.
            Vec3 window = at.m_82549_(front.m_82490_(1.05)).m_82520_(0.0, 1.2, 0.0);
            Vec3 toEye = camera.m_82546_(window);
            // facing is the dot product of the front with the unit direction to the camera. The
            // squared-length guard avoids normalising a zero vector when the camera sits at the
            // window.
            double facing = toEye.m_82556_() < 1.0e-6 ? 0.0 : front.m_82526_(toEye.m_82541_());
            if (facing > 0.08) {
                // breath swings between 0.72 and 1.0, with a period of about 2.4 seconds.
                float breath = 0.86F + 0.14F * (float) Math.sin(Util.m_137550_() / 380.0);
                // seen saturates at a facing of about 0.59 or more; a facing of 0.3 gives cabin ×
                // 0.51.
                float seen = cabin * (float) Math.min(1.0, facing * 1.7);
                CinemaShaders.glow(pose, camera, window, 1.15F * breath, 0xFFE9E2, 0xFF4A3C, 0.5F * seen);
                CinemaShaders.glow(pose, camera, window, 0.45F, 0xFFFFFF, 0xFFB0A0, 0.45F * seen * breath);
            }
        }
        if (engine > 0.03F) {
            // Clamped because launchLight can pass up to 0.85 × 1.3 ≈ 1.1.
            float e = Math.min(1.0F, engine);
            CinemaShaders.ring(pose, camera, at.m_82520_(0.0, 0.07, 0.0), 0.55F, 1.0F, 0xFFFFFF, engineRgb, 0.9F * e);
            CinemaShaders.ring(pose, camera, at.m_82520_(0.0, 0.05, 0.0), 0.95F, 1.7F, engineRgb, engineRgb, 0.35F * e);
        }
    }

    /**
     * Runs once per frame and uses the interpolated pod position. The cloud ring is drawn before
     * the length check so that it finishes fading after the act ends.
     */
    static void launchLight(PoseStack pose, Vec3 camera, VoyageAct act, Entity pod, float partial) {
        long now = Util.m_137550_();
        float t = act.age();
        Vec3 base = pod != null ? pod.m_20318_(partial) : act.base;
        cloudRing(pose, camera, act, base, now);
        if (t > act.length) return;
        VoyageScript.Lift lift = act.lifting();
        Vec3 at = base.m_82520_(0.0, lift.rise, 0.0);
        float glow = Math.min(lift.glow, 1.3F);

        // The hull light stops once the pod has risen 90 blocks.
        if (lift.rise < 90.0F) hullLight(pose, camera, pod, at, 1.0F, 0.85F * glow, 0xFFA040);
        if (lift.flash > 0.01F) {
            CinemaShaders.glow(pose, camera, at.m_82520_(0.0, 1.0, 0.0), 2.5F + 9.0F * lift.flash,
                    0xFFFFFF, 0xFFD890, Math.min(1.0F, 1.4F * lift.flash));
            CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.08, 0.0), 0.4F + 5.0F * lift.flash, 1.0F + 5.6F * lift.flash,
                    0xFFFFFF, 0xFFD890, 0.8F * (1.0F - lift.flash));
        }
        // Engine glow, with a beam down to the base while the pod is still low.
        if (glow > 0.03F) {
            CinemaShaders.glow(pose, camera, at.m_82520_(0.0, 0.15, 0.0), 1.6F + 3.6F * glow,
                    0xFFF6DC, 0xFF8A2A, Math.min(1.0F, 0.2F + 0.8F * glow));
            // The beam spans the whole rise, and its alpha falls linearly to zero at a rise of 80;
            // a rise of 40 with a glow of 1 gives 0.4.
            if (lift.rise > 0.4F && lift.rise < 80.0F) {
                CinemaShaders.beam(pose, camera, base.m_82520_(0.0, 0.05, 0.0), lift.rise, 0.8F + 0.5F * glow,
                        0xFFF3D0, 0xFF8A30, 0.8F * glow * (1.0F - lift.rise / 80.0F));
            }
        }
        // Expanding dust rings on the ground.
        if (lift.dust > 0.05F && lift.rise < 16.0F) {
            for (int k = 0; k < 3; k++) {
                // Three rings staggered by a third of an 850 cycle; at t 425 their phases are 0.5,
                // 0.833 and 0.167. Each ring grows from 1.3 to 10.3 as it fades.
                float phase = (t / 850.0F + k / 3.0F) % 1.0F;
                float radius = 1.3F + 9.0F * phase;
                CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.07, 0.0), radius - 0.55F, radius,
                        0xFFFFFF, 0xD9C7A0, 0.55F * lift.dust * (1.0F - phase));
            }
        }
        // After the punch: the exhaust trail below the pod, the core glow and the kick ring.
        if (lift.sincePunch >= 0) {
            // The exhaust length is capped by the rise and grows with the time since the punch:
            // 100 after the punch allows up to 24 blocks.
            double tail = Math.min(lift.rise, 14.0 + lift.sincePunch * 0.1);
            if (tail > 0.6) {
                CinemaShaders.strip(pose, camera, List.of(
                                at, at.m_82520_(0.0, -tail * 0.5, 0.0), at.m_82520_(0.0, -tail, 0.0)),
                        1.5F, 0.1F, null, 0xFFF3D0, 0xFF8A30, 1.0F, 1.0F);
            }
            CinemaShaders.glow(pose, camera, at.m_82520_(0.0, 0.6, 0.0), 2.8F + lift.rise * 0.05F,
                    0xFFFFFF, 0xFFB060, 1.0F);
            // kick fades the ring and glow over 420 after the punch while the ring widens from 1.5
            // to 13.5.
            float kick = 1.0F - WormholeScript.smooth(lift.sincePunch / 420.0F);
            if (kick > 0.01F) {
                float radius = 1.5F + 12.0F * (1.0F - kick);
                CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.1, 0.0), Math.max(0.1F, radius - 0.9F), radius,
                        0xFFFFFF, 0xE8D2A8, kick);
                CinemaShaders.glow(pose, camera, base.m_82520_(0.0, 0.8, 0.0), 6.0F + 6.0F * (1.0F - kick),
                        0xFFFFFF, 0xFFB060, kick);
            }
        }
    }

    /**
     * Runs once per frame and mirrors the two branches of land: a drop onto the ground from
     * height, or a soft landing.
     */
    static void landLight(PoseStack pose, Vec3 camera, VoyageAct act, Entity pod,
                          float partial, ClientLevel level) {
        if (act.start == 0L) return;
        long now = Util.m_137550_();
        Vec3 base = pod != null ? pod.m_20318_(partial) : act.base;
        VoyageScript.Descent descent = act.descending();
        Vec3 at = base.m_82520_(0.0, descent.height, 0.0);

        if (act.ground && act.height > 0) {
            cloudRing(pose, camera, act, base, now);
            // Before the strike the engine fires at 0.85 only in the last 30% of the drop. After
            // the strike it cools from 0.7 over 3600, on the same curve as the cooling particles
            // in land.
            float firing = descent.sinceStrike < 0
                    ? (descent.height < act.height * 0.3F ? 0.85F : 0.0F)
                    : 0.7F * (1.0F - WormholeScript.smooth(descent.sinceStrike / 3600.0F));
            hullLight(pose, camera, pod, at, 1.0F, firing,
                    descent.sinceStrike < 0 ? 0xFFA040 : 0xFF6A28);
            if (descent.sinceStrike < 0) {
                // Entry: heat glow around the pod and a flame trail stretching up behind it.
                float heat = descent.heat;
                CinemaShaders.glow(pose, camera, at.m_82520_(0.0, 0.9, 0.0), 3.2F + 2.6F * heat,
                        0xFFEFD0, 0xFF5A18, 0.35F + 0.65F * heat);
                CinemaShaders.glow(pose, camera, at.m_82520_(0.0, -0.3, 0.0), 1.8F + 2.0F * heat,
                        0xFFFFFF, 0xFF9A40, heat);
                // The flame trail stretches upward with heat: heat 0.5 gives 8 + 19 = 27 blocks.
                double tail = 8.0 + 38.0 * heat;
                CinemaShaders.strip(pose, camera, List.of(
                                at.m_82520_(0.0, 1.4, 0.0),
                                at.m_82520_(0.0, 1.4 + tail * 0.5, 0.0),
                                at.m_82520_(0.0, 1.4 + tail, 0.0)),
                        0.5F + 1.6F * heat, 0.06F, null, 0xFFE2B0, 0xFF5A18, 0.25F + 0.75F * heat, 1.0F);
                // A ring on the ground, tightening and brightening toward touchdown.
                float u = 1.0F - WormholeScript.clamp(descent.height / Math.max(1.0F, act.height), 0.0F, 1.0F);
                float radius = 3.6F - 2.5F * u;
                CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.08, 0.0), radius - 0.4F, radius,
                        0xFFFFFF, 0xFF8A2A, 0.15F + 0.55F * u);
                return;
            }
            float s = descent.sinceStrike;
            // The impact flash and the expanding ring.
            if (s < 500) {
                // The flash reaches full size by 300 after the strike, and its alpha reaches zero
                // at 500.
                CinemaShaders.glow(pose, camera, base.m_82520_(0.0, 0.8, 0.0), 6.0F + 10.0F * Math.min(1.0F, s / 300.0F),
                        0xFFFFFF, 0xFFB060, 1.0F - s / 500.0F);
            }
            float v = s / 850.0F;
            if (v < 1.0F) {
                // The impact ring eases out to 13.5 over 850, and its alpha falls as (1 − v)².
                float radius = 1.5F + 12.0F * easeOut(v);
                CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.1, 0.0), Math.max(0.1F, radius - 0.9F), radius,
                        0xFFFFFF, 0xE8D2A8, (1.0F - v) * (1.0F - v));
            }
            // The scorch mark and a hot ring, both fading out over seven seconds.
            if (s < 7000.0F) {
                // left falls linearly from 1 to 0. The scorch stays at full strength while left is
                // at least about 0.45, while the hot ring's alpha falls as left³.
                float left = 1.0F - s / 7000.0F;
                scorch(pose, camera, level, base, left);
                CinemaShaders.ring(pose, camera, base.m_82520_(0.0, 0.06, 0.0), 1.1F, 2.9F,
                        0xFFB060, 0xFF4A12, 0.6F * left * left * left);
            }
            return;
        }
        // Soft landing: a glow on the pod while it is still hot.
        if (descent.heat > 0.02F) {
            CinemaShaders.glow(pose, camera, at.m_82520_(0.0, 1.0, 0.0), 2.0F + 4.0F * descent.heat,
                    0xFFFFFF, 0xFF8A3A, 0.9F * descent.heat);
        }
    }

    /**
     * Darkens the ground around the strike: a translucent quad on top of each nearby column,
     * fading with distance from the base and with {@code left}.
     */
    private static void scorch(PoseStack pose, Vec3 camera, ClientLevel level, Vec3 base, float left) {
        // Strength stays at 0.62 while left is at least about 0.45, then falls linearly; a left of
        // 0.2 gives 0.44 × 0.62 ≈ 0.27.
        float strength = Math.min(1.0F, left * 2.2F) * 0.62F;
        if (strength <= 0.01F) return;
        // Vertices are given relative to the camera, so only the current pose matrix is applied.
        Matrix4f m = pose.m_85850_().m_252922_();
        int cx = Mth.m_14107_(base.f_82479_);
        int cz = Mth.m_14107_(base.f_82481_);
        int reach = Mth.m_14167_(SCORCH_RADIUS);
        // Blending on and depth writes off let the dark patch tint the ground without hiding
        // translucent geometry drawn after it. The negative polygon offset pulls the quads toward
        // the camera, so they do not fight with the block tops they lie on.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1.0F, -4.0F);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        // Every quad is gathered into one buffer and submitted in a single upload after the loop.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                // The top of each column's motion-blocking heightmap gives the surface the quad
                // lies on.
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // Skips columns whose top is more than 1.6 blocks above or below the base, so
                // walls and pits beside the pad stay unmarked.
                if (Math.abs(top - base.f_82480_) > 1.6) continue;
                // A flat quad just above the top of the column.
                float y = (float) (top + 0.012 - camera.f_82480_);
                float x0 = (float) (x - camera.f_82479_);
                float z0 = (float) (z - camera.f_82481_);
                // Each corner gets its own alpha, so the darkness blends smoothly across
                // neighbouring cells instead of stepping from cell to cell.
                float a00 = corner(x, z, base, strength);
                float a10 = corner(x + 1, z, base, strength);
                float a11 = corner(x + 1, z + 1, base, strength);
                float a01 = corner(x, z + 1, base, strength);
                // Skips cells whose four corners have all faded out.
                if (a00 + a10 + a11 + a01 <= 0.004F) continue;
                // All four vertices share one dark colour and differ only in the alpha worked out
                // for each corner.
                builder.m_252986_(m, x0, y, z0).m_85950_(0.035F, 0.028F, 0.022F, a00).m_5752_();
                builder.m_252986_(m, x0, y, z0 + 1.0F).m_85950_(0.035F, 0.028F, 0.022F, a01).m_5752_();
                builder.m_252986_(m, x0 + 1.0F, y, z0 + 1.0F).m_85950_(0.035F, 0.028F, 0.022F, a11).m_5752_();
                builder.m_252986_(m, x0 + 1.0F, y, z0).m_85950_(0.035F, 0.028F, 0.022F, a10).m_5752_();
            }
        }
        BufferBuilder.RenderedBuffer mesh = builder.m_231168_();
        // Draws only when the buffer comes back non-null. The polygon offset, culling and depth
        // writes are then restored for the rendering that follows.
        if (mesh != null) BufferUploader.m_231202_(mesh);
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    /** The patch's darkness at one grid corner: full at the pad, feathered out at the scorch radius. */
    private static float corner(int x, int z, Vec3 base, float strength) {
        // d is the corner's horizontal distance from the base divided by 3.3, so 1 marks the edge.
        // k = 1 − d², and the result is strength × k²; d 0.5 gives 0.5625 × strength.
        double d = Math.sqrt((x - base.f_82479_) * (x - base.f_82479_) + (z - base.f_82481_) * (z - base.f_82481_))
                / SCORCH_RADIUS;
        if (d >= 1.0) return 0.0F;
        float k = (float) (1.0 - d * d);
        return strength * k * k;
    }
}

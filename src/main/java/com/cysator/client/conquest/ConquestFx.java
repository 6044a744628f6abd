/*
 * Turns conquest effect packets into timed client-side visuals, sounds and camera shakes.
 * `receive` handles each packet kind: it plays sounds and spawns loose particles at once, and
 * queues `Pulse` records with per-pulse delays into the shared `PULSES` list. The client tick ages
 * every pulse once per tick, runs one-shot work in `begin` when a pulse's age reaches zero, and
 * drops pulses whose age reaches their life. The world render pass, after particles, draws each
 * started pulse with shader cards, beams and strips, using its age plus the partial tick. Logging
 * out clears the list and the plant timestamp.
 */
package com.cysator.client.conquest;

import com.cysator.client.ShaderSafe;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.ui.UltraUi;
import com.cysator.client.vfx.VfxMath;
import com.cysator.client.vfx.VfxParticles;
import com.cysator.net.ConquestFxS2CPacket;
import com.cysator.net.ConquestS2CPacket;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side visual and sound effects for Conquest events, queued as timed pulses that are
 * ticked and drawn each frame.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ConquestFx {

    private ConquestFx() {}

    /**
     * Pulse kind tags used by both switches. `STRIKE`, `SKY`, `JOLT` and `BURST` act only once in
     * `begin` and have no drawing case; the others are drawn every frame in `render` while alive.
     */
    private static final int COLUMN = 1, FLASH = 2, FALL = 3, STRIKE = 4, SKY = 5, SHOCK = 6, CRACKS = 7, JOLT = 8, AURA = 9, BURST = 10;

    /**
     * Kinds for the moon sequence; the numbering continues from the set above so every kind tag
     * stays distinct in the switches.
     */
    private static final int ORB = 11, MOON = 12, BALL = 13, POOL = 14, SWELL = 15;

    /**
     * 24-bit RGB values with no alpha byte, matching how `receive` masks packet colours.
     */
    private static final int MOONLIGHT = 0xDCEBFF, GOLD = 0xFFD76A;

    /**
     * Moon sequence timing: the ball holds for `BALL_TICKS`, the orb climbs for `CLIMB_TICKS`, so
     * the moon appears at tick 34. `TURN_AT` sets the swell's life to 58 − 34 − 6 + 14 = 32 ticks,
     * so it ends at tick 72.
     */
    private static final int BALL_TICKS = 10, CLIMB_TICKS = 24, TURN_AT = 58;

    /**
     * The moon card's half-size is its reach divided by `MOON_DISC`, e.g. 8.5 / 0.24 ≈ 35.4
     * blocks.
     */
    private static final float MOON_DISC = 0.24f, MOON_RADIUS = 8.5f;

    /**
     * Shared matrix for cards whose position is already in view space; it is a mutable JOML
     * matrix, so nothing may change it.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * One generator shared by every effect and by each pulse's seed.
     */
    private static final Random R = new Random();

    /**
     * Filled by the `Shaders` registration callbacks; they stay null until registration assigns
     * them, so every draw that uses them checks first.
     */
    private static ShaderInstance shock, moon;

    /**
     * Client clock time in milliseconds of the last plant packet (kind 4); 0 means none since
     * login.
     */
    private static long plantedAt;

    /**
     * One timed effect. `age` starts at minus the delay and rises by one per unpaused tick:
     * negative means waiting and is never drawn, exactly 0 triggers `begin`, and the pulse is
     * removed once `age >= life`. `reach` and `extra` are per-kind parameters.
     */
    private static final class Pulse {
        final int kind;
        final Vec3 at;
        /** For the orb: where it travels to. */
        Vec3 to;
        final int colour;
        final int life;
        final float reach;
        /**
         * Random value in [0, 40) handed to shaders, so pulses that overlap in time do not show
         * identical noise.
         */
        final float seed = R.nextFloat() * 40f;
        int age;
        /**
         * Second per-kind parameter: flash strength for `SHOCK`, shake range for `JOLT`.
         */
        float extra;
        /**
         * Entity id of the fighter for `AURA` and `SWELL`; 0 means none found yet, and the tick
         * keeps retrying for the first 30 ticks.
         */
        int entity;
        /**
         * `CRACKS` only: one point list per spoke, built once when the pulse is queued.
         */
        List<List<Vec3>> cracks;

        Pulse(int kind, Vec3 at, int colour, int delay, int life, float reach) {
            this.kind = kind;
            this.at = at;
            this.colour = colour;
            this.life = life;
            this.reach = reach;
            // The delay is stored as a negative age, e.g. a delay of 7 gives age −7, so `begin`
            // runs on the eighth tick after queueing.
            this.age = -delay;
        }
    }

    /**
     * Insertion-ordered queue shared by `receive`, `tick` and `render`. Order matters for `FALL`,
     * which streaks toward the first `STRIKE` it finds in this list.
     */
    private static final List<Pulse> PULSES = new ArrayList<>();

    /**
     * Emits one glow particle of the given colour, size and lifetime at a point, with the given
     * velocity.
     */
    private static void glow(ClientLevel world, int colour, float size, int life, Vec3 at, double vx, double vy, double vz) {
        world.m_6493_(new GlowParticleOptions(colour, size, life), true, at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
    }

    /**
     * Samples the block half a block below the point; when `m_60795_` holds for that state, a
     * fixed block's default state is used instead, so chips always get a concrete block.
     */
    private static BlockState ground(ClientLevel world, Vec3 at) {
        BlockState state = world.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        return state.m_60795_() ? Blocks.f_50069_.m_49966_() : state;
    }

    /**
     * `flash` goes into `extra`, where `drawShock` uses it to raise brightness (factor 0.75 +
     * 0.55·flash) and whiten the core (mix 0.35 + 0.65·flash toward white).
     */
    private static void shock(Vec3 at, int colour, int delay, int life, float reach, float flash) {
        Pulse pulse = new Pulse(SHOCK, at, colour, delay, life, reach);
        pulse.extra = flash;
        PULSES.add(pulse);
    }

    /** Queue a screen shake around a point: strength in reach, range in extra. */
    private static void jolt(Vec3 at, int delay, float strength, float range) {
        // Life 1 means the pulse exists only for the tick on which `begin` fires the shake; the
        // shake lasts 260 + 520·strength ms, so a strength of 0.55 gives 546.
        Pulse pulse = new Pulse(JOLT, at, 0, delay, 1, strength);
        pulse.extra = range;
        PULSES.add(pulse);
    }

    /**
     * Precomputes jagged radial spokes so the crack pattern stays fixed for the pulse's whole
     * life. With reach 4.5 and 5 spokes, spokes sit about 72° apart, each 2.475 to 4.5 long.
     */
    private static void cracks(Vec3 at, int colour, int delay, int life, float reach, int spokes) {
        Pulse pulse = new Pulse(CRACKS, at, colour, delay, life, reach);
        pulse.cracks = new ArrayList<>();
        // A random base rotation, so repeated cracks at the same spot do not line up.
        double base = R.nextDouble() * Math.PI * 2;

        for (int s = 0; s < spokes; s++) {
            // Even spacing plus up to ±0.25 rad of jitter per spoke.
            double angle = base + Math.PI * 2 * s / spokes + (R.nextDouble() - 0.5) * 0.5;
            // Each spoke is 55% to 100% of the reach.
            double length = reach * (0.55 + R.nextDouble() * 0.45);
            List<Vec3> spoke = new ArrayList<>();
            int joints = 5;

            // Six points per spoke. The first sits 0.5 from the centre, and later joints each bend
            // the heading by up to ±0.35 rad, giving a zigzag.
            for (int j = 0; j <= joints; j++) {
                double dist = 0.5 + length * j / joints;
                angle += j == 0 ? 0 : (R.nextDouble() - 0.5) * 0.7;
                // Raised 0.07 above the point so the strip sits just over the ground.
                spoke.add(at.m_82520_(Math.cos(angle) * dist, 0.07, Math.sin(angle) * dist));
            }

            pulse.cracks.add(spoke);
        }

        PULSES.add(pulse);
    }

    /** Block chips, a ring of dust and sparks thrown up from the ground under a point. */
    private static void debris(ClientLevel world, Vec3 at, int chunks, int billows, int shards, double scale) {
        // Chips take the texture of the block under the point, using the same fallback as
        // `ground`.
        BlockState earth = ground(world, at);

        // Chips start on a 0.9-block ring and fly outward; `scale` multiplies both horizontal
        // speed and lift.
        for (int i = 0; i < chunks; i++) {
            double angle = R.nextDouble() * Math.PI * 2;
            double speed = 0.25 + R.nextDouble() * 0.35;
            double h = (0.45 + R.nextDouble() * 0.7) * scale;
            world.m_6493_(new BlockParticleOption(ParticleTypes.f_123794_, earth), true,
                    at.f_82479_ + Math.cos(angle) * 0.9, at.f_82480_ + 0.2, at.f_82481_ + Math.sin(angle) * 0.9,
                    Math.cos(angle) * speed * scale, h, Math.sin(angle) * speed * scale);
        }

        // Dust billows are spread evenly around the circle with a little jitter, so the ring has
        // no gaps.
        for (int i = 0; i < billows; i++) {
            double angle = Math.PI * 2 * i / billows + R.nextDouble() * 0.2;
            double speed = (0.3 + R.nextDouble() * 0.5) * scale;
            world.m_6493_(UltraParticles.DUST_PUFF.get(), true,
                    at.f_82479_ + Math.cos(angle) * 0.8, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(angle) * 0.8,
                    Math.cos(angle) * speed, 0.02 + R.nextDouble() * 0.04, Math.sin(angle) * speed);
        }

        // Sparks launch from 0.5 above the point; the absolute value of the Gaussian keeps their
        // vertical speed upward.
        for (int i = 0; i < shards; i++) {
            world.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                    R.nextGaussian() * 0.36 * scale, (0.25 + Math.abs(R.nextGaussian()) * 0.45) * scale, R.nextGaussian() * 0.36 * scale);
        }
    }

    /** Where the moon waits relative to a strike: high and to the side. */
    public static Vec3 moonOver(Vec3 at) {
        // A fixed world-axis offset that ignores the camera. Kind 9 uses it both for the moon
        // pulse and for the sound played at the sky point.
        return at.m_82520_(34, 52, -44);
    }

    /** Quadratic curve from the hand straight up, then over to the sky point. */
    private static Vec3 climb(Vec3 hand, Vec3 sky, float t) {
        // The control point sits straight above the hand at 62% of the height to the sky point, so
        // the path leaves the hand vertically before bending over.
        Vec3 gate = new Vec3(hand.f_82479_, hand.f_82480_ + (sky.f_82480_ - hand.f_82480_) * 0.62, hand.f_82481_);
        Vec3 climbing = hand.m_165921_(gate, t);
        Vec3 arriving = gate.m_165921_(sky, t);
        // Three linear interpolations with the same t evaluate the quadratic curve; for example, t
        // = 0.5 gives 0.25·hand + 0.5·gate + 0.25·sky.
        return climbing.m_165921_(arriving, t);
    }

    /** Rubble chips that settle on the ground, a ring of dust and a few sparks. */
    private static void rubble(ClientLevel world, Vec3 at, float reach, int chips, int cloud, int embers, int burst) {
        BlockPos below = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        // Rubble colour is a value read from the block below, masked to 24 bits and mixed with a
        // fixed tone at weight 0.45; the dust cloud mixes it again toward a lighter fixed tone.
        int grime = VfxMath.mix(world.m_8055_(below).m_284242_(world, below).f_283871_ & 0xFFFFFF, 0x2A2826, 0.45f);

        for (int i = 0; i < chips; i++) {
            double angle = R.nextDouble() * Math.PI * 2;
            double dist = reach * (0.15 + R.nextDouble() * 0.5);
            float speed = 0.1f + R.nextFloat() * 0.32f;
            // `VfxParticles.add` returns an id, which the next line needs in order to set that
            // chip's floor.
            int id = VfxParticles.add(1, at.f_82479_ + Math.cos(angle) * dist, at.f_82480_ + 0.15 + R.nextDouble() * 0.5, at.f_82481_ + Math.sin(angle) * dist,
                    (float) Math.cos(angle) * speed, 0.32f + R.nextFloat() * 0.5f, (float) Math.sin(angle) * speed, 44 + R.nextInt(40), 0.08f + R.nextFloat() * 0.16f,
                    0.06f, grime, 1f, 0.04f, 0.985f);
            // Chips settle at 0.05 above the point instead of falling through.
            VfxParticles.floor(id, at.f_82480_ + 0.05);
        }

        for (int i = 0; i < cloud; i++) {
            // Cloud puffs start on a ring at 30% of the reach and spread evenly, with up to 0.3
            // rad of jitter each.
            double angle = Math.PI * 2 * i / Math.max(1, cloud) + R.nextDouble() * 0.3;
            float speed = 0.3f + R.nextFloat() * 0.45f;
            VfxParticles.add(0, at.f_82479_ + Math.cos(angle) * reach * 0.3, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(angle) * reach * 0.3,
                    (float) Math.cos(angle) * speed, 0.015f + R.nextFloat() * 0.04f, (float) Math.sin(angle) * speed, 34 + R.nextInt(26), 0.6f,
                    2.2f + R.nextFloat() * 1.6f, VfxMath.mix(grime, 0xB8AE9C, 0.4f), 0.42f, -0.001f, 0.9f);
        }

        for (int i = 0; i < embers; i++) {
            float speed = 0.35f + R.nextFloat() * 0.6f;
            // Embers are white one time in three and otherwise take the `burst` colour.
            VfxParticles.add(2, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, (float) R.nextGaussian() * speed * 0.6f, Math.abs((float) R.nextGaussian()) * speed * 0.8f,
                    (float) R.nextGaussian() * speed * 0.6f, 10 + R.nextInt(12), 0.05f, 0.02f, R.nextInt(3) == 0 ? 0xFFFFFF : burst, 0.95f, 0.025f, 0.95f);
        }
    }

    /** Plays the Oozaru growl from the dragonminez sound registry, if it is registered. */
    private static void roar(ClientLevel world, Vec3 at) {
        // Looked up at runtime, so when no sound is registered under this id nothing is played and
        // nothing fails.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", "vegeta_oozaru_growl");
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);

        if (sound != null) {
            // Played six blocks above the point at volume 5, so it carries far.
            world.m_7785_(at.f_82479_, at.f_82480_ + 6, at.f_82481_, sound, SoundSource.HOSTILE, 5f, 0.82f, false);
        }
    }

    /** Milliseconds still to hold after a recent plant, or 0. */
    static long plateDelay() {
        long since = Util.m_137550_() - plantedAt;
        // Example: 1000 ms after a plant this returns 2600 − 1000 = 1600. From 2600 ms up to 3000
        // it returns 0, past 3000 it also returns 0, and a negative gap (clock behind `plantedAt`)
        // also gives 0.
        return plantedAt != 0 && since >= 0 && since < 3000 ? 2600 - Math.min(2600, since) : 0;
    }

    /**
     * Entry point for effect packets. Each kind combines immediate sounds and particles with
     * queued pulses whose delays line up their start ticks. Nothing happens without a loaded
     * level, and unknown kinds fall to the empty default.
     */
    public static void receive(ConquestFxS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;

        if (world == null) {
            return;
        }

        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
        // Drops any alpha byte so colours match the 24-bit constants.
        int colour = packet.colour() & 0xFFFFFF;

        switch (packet.kind()) {
            case 0 -> {
                // Data 1 selects the soil-and-glow variant; any other value gives rubble, sparks
                // and smoke.
                boolean bloom = packet.data() == 1;

                CinemaSound.at(UltraSounds.CQ_BREAK, at, 3.0f, bloom ? 0.8f : 1.0f);
                CinemaSound.at(UltraSounds.CQ_IMPACT, at, 3.4f, bloom ? 1.1f : 0.95f);
                // Flash raised 1.6 blocks so it centres above the ground rather than in it.
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.6, 0), colour, 0, 6, 6f));
                shock(at, colour, 0, 22, 12f, 0.9f);
                shock(at, colour, 4, 26, 7f, 0.2f);
                cracks(at, colour, 0, 50, 4.5f, 5);
                jolt(at, 0, 0.55f, 44f);

                if (bloom) {
                    // Soil thrown up with a soft glow instead of rubble.
                    BlockState soil = Blocks.f_152549_.m_49966_();

                    for (int i = 0; i < 50; i++) {
                        double angle = R.nextDouble() * Math.PI * 2;

                        world.m_6493_(new BlockParticleOption(ParticleTypes.f_123794_, soil), true,
                                at.f_82479_ + Math.cos(angle) * 0.8, at.f_82480_ + 0.4, at.f_82481_ + Math.sin(angle) * 0.8,
                                Math.cos(angle) * 0.3, 0.4 + R.nextDouble() * 0.5, Math.sin(angle) * 0.3);

                        // Every second soil chip also gets a glow; every fourth one is the fixed
                        // pale tint instead of the packet colour.
                        if (i % 2 == 0) {
                            glow(world, i % 4 == 0 ? 0xE4FFC2 : colour, 0.18f + R.nextFloat() * 0.14f, 16 + R.nextInt(10),
                                    at.m_82520_(0, 0.6, 0), Math.cos(angle) * 0.16, 0.12 + R.nextDouble() * 0.22, Math.sin(angle) * 0.16);
                        }
                    }

                    // Only dust billows here; the soil loop above replaces the chips.
                    debris(world, at, 0, 18, 0, 0.8);
                } else {
                    debris(world, at, 26, 22, 0, 0.9);

                    for (int i = 0; i < 46; i++) {
                        world.m_6493_(UltraParticles.SPARK.get(), true,
                                at.f_82479_, at.f_82480_ + 0.5 + R.nextDouble() * 2.6, at.f_82481_,
                                R.nextGaussian() * 0.38, 0.1 + Math.abs(R.nextGaussian()) * 0.4, R.nextGaussian() * 0.38);

                        // One shard for every third spark, giving about 16 shards per hit.
                        if (i % 3 == 0) {
                            world.m_6493_(UltraParticles.RIFT_SHARD.get(), true,
                                    at.f_82479_, at.f_82480_ + 1.0 + R.nextDouble() * 2, at.f_82481_,
                                    R.nextGaussian() * 0.3, 0.15 + R.nextDouble() * 0.3, R.nextGaussian() * 0.3);
                        }
                    }

                    for (int i = 0; i < 14; i++) {
                        world.m_6493_(UltraParticles.POD_SMOKE.get(), true,
                                at.f_82479_ + R.nextGaussian() * 0.5, at.f_82480_ + 0.6 + R.nextDouble() * 2, at.f_82481_ + R.nextGaussian() * 0.5,
                                R.nextGaussian() * 0.02, 0.05 + R.nextDouble() * 0.05, R.nextGaussian() * 0.02);
                    }
                }
            }

            case 1 -> {
                // Small hit: pitch varies by up to +0.2 so repeated hits don't sound identical.
                CinemaSound.at(UltraSounds.CQ_SHIELD_HIT, at, 1.6f, 0.92f + R.nextFloat() * 0.2f);
                PULSES.add(new Pulse(FLASH, at, colour, 0, 6, 4.6f));
                jolt(at, 0, 0.16f, 9f);

                for (int i = 0; i < 8; i++) {
                    glow(world, i % 2 == 0 ? 0xFFFFFF : colour, 0.12f, 8, at,
                            R.nextGaussian() * 0.16, R.nextGaussian() * 0.16, R.nextGaussian() * 0.16);
                }
            }

            case 2 -> {
                CinemaSound.at(UltraSounds.CQ_SHIELD_BREAK, at, 4.0f, 1.0f);
                // Flash, both shocks, burst and shake are all delayed 8 ticks so they land
                // together, with the second shock 4 ticks later.
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.4, 0), colour, 8, 6, 11f));
                shock(at, colour, 8, 30, 24f, 1.0f);
                shock(at, colour, 12, 24, 13f, 0.3f);
                // Life 1: this `BURST` exists only for `begin`'s one-time shard spray.
                PULSES.add(new Pulse(BURST, at, colour, 8, 1, 0f));
                jolt(at, 8, 0.8f, 64f);
            }

            case 3 -> {
                // This kind always uses its own red and ignores the packet colour.
                int red = 0xFF5A3D;
                CinemaSound.at(UltraSounds.CQ_SURGE, at, 3.4f, 1.0f);
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), red, 0, 6, 8f));
                // Life 30 is not over 60, so this column gets no rising glows from the tick.
                PULSES.add(new Pulse(COLUMN, at, red, 0, 30, 18f));
                shock(at, red, 0, 24, 15f, 1.0f);
                shock(at, red, 5, 30, 26f, 0.2f);
                cracks(at, red, 0, 90, 7f, 7);
                jolt(at, 0, 0.75f, 56f);
                ConquestImpact.kick(at, 0.05f, 40.0);
                debris(world, at, 30, 30, 20, 1.0);

                // A rising bloom around the base.
                for (int i = 0; i < 40; i++) {
                    double angle = R.nextDouble() * Math.PI * 2;

                    glow(world, i % 3 == 0 ? 0xFFE0D0 : red, 0.2f + R.nextFloat() * 0.2f, 14 + R.nextInt(10),
                            at.m_82520_(Math.cos(angle) * 0.8, 0.2, Math.sin(angle) * 0.8),
                            Math.cos(angle) * 0.05, 0.25 + R.nextDouble() * 0.35, Math.sin(angle) * 0.05);
                }
            }

            case 4 -> {
                boolean landing = packet.data() == 1;
                // Stamps the plant time that `plateDelay` counts from.
                plantedAt = Util.m_137550_();

                CinemaSound.at(UltraSounds.CQ_PLANT, at, 5.0f, 1.0f);
                // A streak falls from the sky and strikes the spot seven ticks later.
                PULSES.add(new Pulse(FALL, at.m_82520_(9, 80, 6), colour, 0, 7, 0f));
                // `reach` scales the strike's debris: landing gives 0.6, so `begin` spawns 28
                // chips, 36 billows and 18 shards instead of 46, 60 and 30.
                PULSES.add(new Pulse(STRIKE, at, colour, 7, 1, landing ? 0.6f : 1f));
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), colour, 7, 5, 9f));
                shock(at, colour, 7, 18, 11f, 1.0f);
                cracks(at, colour, 7, 120, 7f, 9);
                jolt(at, 7, 1.0f, 96f);
                // Life 90 is over 60, so the tick adds a rising glow every third tick: 30 glows
                // over its life.
                PULSES.add(new Pulse(COLUMN, at, colour, 7, 90, 90f));
                shock(at, colour, 10, 52, 56f, 0.8f);
                shock(at, colour, 19, 46, 38f, 0.3f);
                // The last, widest ring and the sky opening both wait longer on a landing (50 and
                // 94 instead of 42 and 44).
                shock(at, colour, landing ? 50 : 42, 72, 76f, 0.15f);
                PULSES.add(new Pulse(SKY, at, colour, landing ? 94 : 44, 1, 0f));

                if (landing) {
                    // Only landings start the scene, and they do so at receipt, not at the strike
                    // tick.
                    ConquestScene.start(at, colour);
                }
            }

            case 5 -> {
                CinemaSound.at(UltraSounds.CQ_LAND, at, 4.0f, 1.0f);
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), colour, 0, 6, 9f));
                PULSES.add(new Pulse(COLUMN, at, colour, 0, 44, 70f));
                shock(at, colour, 0, 26, 18f, 1.0f);
                shock(at, colour, 6, 34, 30f, 0.25f);
                cracks(at, colour, 0, 110, 8f, 8);
                jolt(at, 0, 0.9f, 72f);
                ConquestImpact.kick(at, 0.045f, 48.0);
                debris(world, at, 44, 40, 24, 1.15);
                // If no fighter is found now, the entity stays 0 and the tick retries.
                Pulse aura = new Pulse(AURA, at, colour, 2, 90, 1f);
                aura.entity = champion(world, at);
                PULSES.add(aura);
            }

            case 6 -> {
                // A white ring and then a coloured one 5 ticks later; no particles or columns for
                // this kind.
                shock(at, 0xFFFFFF, 0, 34, 32f, 0.6f);
                shock(at, colour, 5, 34, 22f, 0.2f);
                jolt(at, 0, 0.25f, 48f);
                CinemaSound.at(UltraSounds.EVENT_OVER, at, 2.4f, 1.15f);
            }

            case 7 -> {
                CinemaSound.at(UltraSounds.CQ_BREAK, at, 2.6f, 1.3f);
                CinemaSound.at(UltraSounds.STAFF_CHIME, at, 2.0f, 1.0f);
                shock(at, colour, 0, 26, 10f, 0.5f);
                // Life 60 does not pass the `life > 60` test, so this column gets no rising glows.
                PULSES.add(new Pulse(COLUMN, at, colour, 2, 60, 30f));
                jolt(at, 0, 0.3f, 32f);

                for (int i = 0; i < 30; i++) {
                    double angle = R.nextDouble() * Math.PI * 2;

                    world.m_6493_(UltraParticles.SPARK.get(), true,
                            at.f_82479_ + Math.cos(angle) * 0.8, at.f_82480_ + R.nextDouble() * 2.4, at.f_82481_ + Math.sin(angle) * 0.8,
                            Math.cos(angle) * 0.3, 0.15 + R.nextDouble() * 0.2, Math.sin(angle) * 0.3);

                    glow(world, i % 3 == 0 ? 0xFFFFFF : colour, 0.14f + R.nextFloat() * 0.12f, 30 + R.nextInt(20),
                            at.m_82520_(R.nextGaussian() * 0.5, 0.4 + R.nextDouble() * 1.6, R.nextGaussian() * 0.5),
                            0, 0.08 + R.nextDouble() * 0.12, 0);
                }
            }

            case 8 -> {
                CinemaSound.at(UltraSounds.CQ_FALL, at, 4.5f, 1.0f);
                // Slows and pushes things near the point out to 48 blocks, before the delayed
                // flash and shocks.
                ConquestImpact.slow(at, 48.0);
                ConquestImpact.kick(at, 0.07f, 48.0);
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), 0xFFFFFF, 0, 5, 10f));
                shock(at, 0xFFFFFF, 4, 30, 22f, 1.0f);
                shock(at, colour, 9, 44, 44f, 0.4f);
                // This column starts at 6, a tick after the shake and two before the coloured
                // shock.
                PULSES.add(new Pulse(COLUMN, at, colour, 6, 50, 60f));
                jolt(at, 5, 0.85f, 72f);
                debris(world, at, 20, 36, 30, 1.0);

                for (int i = 0; i < 60; i++) {
                    double angle = R.nextDouble() * Math.PI * 2;
                    double spread = 0.3 + R.nextDouble() * 2.6;

                    glow(world, i % 3 == 0 ? 0xFFFFFF : colour, 0.14f + R.nextFloat() * 0.2f, 30 + R.nextInt(40),
                            at.m_82520_(Math.cos(angle) * spread, 0.2 + R.nextDouble() * 1.6, Math.sin(angle) * spread),
                            0, 0.07 + R.nextDouble() * 0.16, 0);
                }
            }

            case 9 -> {
                // Data 0 runs the moon sequence: ball at ticks 0–9, orb climb 10–33, moon from 34
                // for 800 ticks, pool from 36, ring at 38, swell 40–71, cracks at 44, and
                // follow-up shakes at 48 and 58.
                if (packet.data() == 0) {
                    // The hand position: 0.55 to the side and 2.5 above the point.
                    Vec3 perch = at.m_82520_(0.55, 2.5, 0);
                    Vec3 sky = moonOver(at);
                    int burst = BALL_TICKS + CLIMB_TICKS;

                    // A ball forms in the hand, climbs to the sky, and becomes the moon.
                    CinemaSound.at(UltraSounds.CQ_SURGE, at, 3.4f, 1.35f);
                    PULSES.add(new Pulse(BALL, perch, MOONLIGHT, 0, BALL_TICKS, 0f));
                    // The orb's delay equals the ball's life, so it takes over the same tick the
                    // ball ends.
                    Pulse orb = new Pulse(ORB, perch, MOONLIGHT, BALL_TICKS, CLIMB_TICKS, 0f);
                    orb.to = sky;
                    PULSES.add(orb);

                    PULSES.add(new Pulse(MOON, sky, MOONLIGHT, burst, 800, MOON_RADIUS));
                    // The pool starts two ticks after the moon and ends on the same tick (36 + 798
                    // = 834).
                    PULSES.add(new Pulse(POOL, at, 0xA9C6FF, burst + 2, 798, 46f));
                    // Played at the sky point on receipt, not delayed to the moon's arrival.
                    CinemaSound.at(UltraSounds.CQ_SHIELD_BREAK, sky, 6f, 0.6f);
                    jolt(at, burst, 0.3f, 96f);
                    shock(at, MOONLIGHT, burst + 4, 70, 52f, 0.1f);
                    // The life comes to 32 ticks from this 40-tick start, so the swell ends at
                    // tick 72, which is `TURN_AT` + 14.
                    Pulse swell = new Pulse(SWELL, at, MOONLIGHT, burst + 6, TURN_AT - burst - 6 + 14, 0f);
                    swell.entity = champion(world, at);
                    PULSES.add(swell);
                    cracks(at, MOONLIGHT, burst + 10, 80, 5f, 6);
                    jolt(at, burst + 14, 0.2f, 40f);
                    jolt(at, burst + 24, 0.3f, 40f);
                } else {
                    // Other data values give a gold flare with rising motes instead of the moon.
                    int gold = GOLD;
                    CinemaSound.at(UltraSounds.CQ_SURGE, at, 3.4f, 1.15f);
                    PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), gold, 0, 8, 7f));
                    shock(at, gold, 0, 30, 14f, 0.8f);
                    cracks(at, gold, 4, 90, 6f, 7);
                    jolt(at, 0, 0.45f, 56f);
                    Pulse aura = new Pulse(AURA, at, gold, 0, 50, 1f);
                    aura.entity = champion(world, at);
                    PULSES.add(aura);

                    for (int i = 0; i < 40; i++) {
                        double angle = R.nextDouble() * Math.PI * 2;
                        double spread = 0.4 + R.nextDouble() * 2.4;

                        // Motes rise straight up with slight negative gravity; one in three is
                        // white.
                        VfxParticles.add(3, at.f_82479_ + Math.cos(angle) * spread, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(angle) * spread,
                                0, 0.1f + R.nextFloat() * 0.22f, 0, 24 + R.nextInt(26), 0.07f + R.nextFloat() * 0.08f, 0.02f,
                                i % 3 == 0 ? 0xFFFFFF : gold, 0.9f, -0.002f, 0.96f);
                    }
                }
            }

            case 10 -> {
                // Data 0 is the larger red variant; anything else is gold. Every size, count and
                // pitch below branches on this.
                boolean ape = packet.data() == 0;
                int rage = ape ? 0xFF5A3D : GOLD;
                CinemaSound.at(UltraSounds.CQ_LAND, at, 5.0f, ape ? 0.72f : 1.1f);
                CinemaSound.at(UltraSounds.CQ_SURGE, at, 3.6f, ape ? 0.85f : 1.25f);
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, ape ? 7 : 1.2, 0), rage, 0, 8, ape ? 26f : 9f));
                shock(at, 0xFFFFFF, 0, 30, ape ? 34f : 18f, 1.0f);
                shock(at, rage, 6, 44, ape ? 60f : 30f, 0.3f);
                cracks(at, rage, 0, ape ? 180 : 150, ape ? 18f : 8f, ape ? 13 : 8);
                jolt(at, 0, ape ? 1.0f : 0.8f, 96f);
                ConquestImpact.kick(at, ape ? 0.07f : 0.05f, 56.0);
                // Rubble radius 7 vs 3 and chip counts 80 vs 30; the chosen colour tints the
                // embers.
                rubble(world, at, ape ? 7f : 3f, ape ? 80 : 30, ape ? 46 : 26, ape ? 34 : 24, rage);

                if (ape) {
                    roar(world, at);

                    // Three follow-up shock rings and shakes.
                    for (int i = 0; i < 3; i++) {
                        shock(at, rage, 16 + i * 9, 34, 30f + i * 8f, 0.15f);
                        jolt(at, 16 + i * 9, 0.45f - i * 0.08f, 72f);
                    }
                }

                // The red aura is shorter than the gold one (130 vs 160 ticks).
                Pulse aura = new Pulse(AURA, at, rage, 2, ape ? 130 : 160, 1f);
                aura.entity = champion(world, at);
                PULSES.add(aura);
            }

            case 11 -> {
                CinemaSound.at(UltraSounds.CQ_LAND, at, 3.6f, 1.25f);
                // Mid-sized landing: each value sits between kind 3 and kind 5.
                PULSES.add(new Pulse(FLASH, at.m_82520_(0, 1.2, 0), colour, 0, 6, 7f));
                PULSES.add(new Pulse(COLUMN, at, colour, 0, 36, 26f));
                shock(at, colour, 0, 26, 15f, 0.9f);
                shock(at, colour, 7, 30, 24f, 0.2f);
                cracks(at, colour, 0, 80, 5f, 6);
                jolt(at, 0, 0.5f, 56f);
                debris(world, at, 22, 26, 14, 0.9);
                Pulse aura = new Pulse(AURA, at, colour, 2, 70, 1f);
                aura.entity = champion(world, at);
                PULSES.add(aura);
            }

            default -> {
            }
        }
    }

    /**
     * Chooses the entity for auras. It prefers the champion id from the shown HUD state when that
     * entity is loaded. Otherwise it takes the closest living entity other than the local player
     * whose `m_20238_` to the point is under 9.0. It returns 0 when none qualifies.
     */
    private static int champion(ClientLevel world, Vec3 at) {
        ConquestS2CPacket state = ConquestHud.shown();

        if (state != null && state.champion() != 0 && world.m_6815_(state.champion()) != null) {
            return state.champion();
        }

        Minecraft mc = Minecraft.m_91087_();
        Entity best = null;
        double bestDist = 9.0;

        for (Entity entity : world.m_104735_()) {
            if (entity instanceof LivingEntity && entity != mc.f_91074_) {
                double dist = entity.m_20238_(at);

                if (dist < bestDist) {
                    bestDist = dist;
                    best = entity;
                }
            }
        }

        return best == null ? 0 : best.m_19879_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the end phase, and returns at once when nothing is queued.
        if (event.phase != TickEvent.Phase.END || PULSES.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel world = mc.f_91073_;

        if (world == null) {
            // With no level, queued pulses are dropped rather than left to fire on the next world.
            PULSES.clear();
            return;
        }

        // Pausing freezes ages, so delays and lives count only unpaused ticks.
        if (mc.m_91104_()) {
            return;
        }

        for (int i = 0; i < PULSES.size(); i++) {
            Pulse pulse = PULSES.get(i);

            // Age 0 is hit exactly once, because the age is incremented right after, so `begin`
            // never repeats.
            if (pulse.age == 0) {
                begin(world, pulse);
            }

            // The fighter may not be loaded when the packet arrives, so the lookup is retried
            // during the first 30 ticks.
            if ((pulse.kind == AURA || pulse.kind == SWELL) && pulse.entity == 0 && pulse.age >= 0 && pulse.age < 30) {
                pulse.entity = champion(world, pulse.at);
            }

            // Only columns longer than 60 ticks shed rising glows, one every third tick from a
            // random point on a 0.6 ring up to 10 blocks high.
            if (pulse.age >= 0 && pulse.kind == COLUMN && pulse.life > 60 && pulse.age % 3 == 0) {
                double angle = R.nextDouble() * Math.PI * 2;

                glow(world, pulse.colour, 0.2f, 30, pulse.at.m_82520_(Math.cos(angle) * 0.6, R.nextDouble() * 10, Math.sin(angle) * 0.6),
                        0, 0.2, 0);
            }

            pulse.age++;
        }

        // Removal runs as a second pass, so the index loop above never sees the list shift. Life-1
        // pulses are removed on the same tick their `begin` ran.
        Iterator<Pulse> it = PULSES.iterator();

        while (it.hasNext()) {
            Pulse pulse = it.next();

            if (pulse.age >= pulse.life) {
                it.remove();
            }
        }
    }

    /**
     * One-time work for kinds that act at start rather than drawing over time.
     */
    private static void begin(ClientLevel world, Pulse pulse) {
        Vec3 at = pulse.at;

        switch (pulse.kind) {
            case STRIKE -> {
                // `reach` is the debris scale from the plant packet: 1 for a normal plant, 0.6 for
                // a landing.
                debris(world, at, Math.round(46 * pulse.reach), Math.round(60 * pulse.reach),
                        Math.round(30 * pulse.reach), 1.1);
                ConquestImpact.kick(at, 0.05f, 40.0);

                for (int i = 0; i < 70; i++) {
                    double angle = R.nextDouble() * Math.PI * 2;
                    double spread = 0.4 + R.nextDouble() * 3.2;

                    // Seventy glows rise from a ring of radius 0.4 to 3.6; one in four is white.
                    glow(world, i % 4 == 0 ? 0xFFFFFF : pulse.colour, 0.14f + R.nextFloat() * 0.2f, 40 + R.nextInt(50),
                            at.m_82520_(Math.cos(angle) * spread, 0.2 + R.nextDouble() * 1.2, Math.sin(angle) * spread),
                            0, 0.06 + R.nextDouble() * 0.16, 0);
                }
            }
            case SKY -> {
                ConquestWorld.open(pulse.colour);
                CinemaSound.ui(UltraSounds.CQ_AURORA, 1.0f, 0.9f);
            }
            case JOLT -> {
                // Strength drives both shake amount and duration, e.g. 1.0 gives 780 ms; `extra`
                // carries the range.
                ConquestImpact.shake(at, pulse.reach, 260 + Math.round(520 * pulse.reach), pulse.extra);
            }
            case BURST -> {
                for (int i = 0; i < 110; i++) {
                    double theta = R.nextDouble() * Math.PI * 2;
                    // Elevation is capped at 90°, so every shard goes outward and up, never down.
                    double phi = R.nextDouble() * Math.PI * 0.5;
                    double dx = Math.cos(theta) * Math.cos(phi);
                    double dy = Math.sin(phi);
                    double dz = Math.sin(theta) * Math.cos(phi);
                    // Shards start on a squat dome 2.4 wide and 2.6 tall and fly further out along
                    // the same direction.
                    Vec3 outward = at.m_82520_(dx * 2.4, 0.2 + dy * 2.6, dz * 2.4);

                    world.m_6493_(UltraParticles.RIFT_SHARD.get(), true,
                            outward.f_82479_, outward.f_82480_, outward.f_82481_, dx * (0.3 + R.nextDouble() * 0.5), dy * 0.4 + 0.05, dz * (0.3 + R.nextDouble() * 0.5));

                    if (i % 2 == 0) {
                        glow(world, i % 4 == 0 ? 0xFFFFFF : pulse.colour, 0.16f + R.nextFloat() * 0.16f, 12 + R.nextInt(12),
                                outward, dx * 0.4, dy * 0.3, dz * 0.4);
                    }
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the queue and plant time so nothing carries into the next session and
        // `plateDelay` returns 0.
        PULSES.clear();
        plantedAt = 0L;
    }

    /**
     * Draws an expanding ring on a flat card. The card's half-size stays fixed at 1.14 × reach, so
     * the ring's front as a fraction of the card rises to at most 1/1.14 ≈ 0.88. For reach 12 and
     * flash 0.9 at t = 0.5: eased ≈ 0.78, front ≈ 0.69, power ≈ 1.245 × 0.379 ≈ 0.47.
     */
    private static void drawShock(PoseStack pose, Vec3 camera, Pulse pulse, float t, float age) {
        if (shock == null) {
            return;
        }

        // An ease-out: the ring moves fast at first and slows near full reach.
        float eased = 1f - (float) Math.pow(1f - t, 2.2);
        float face = pulse.reach * 1.14f;
        float reach = pulse.reach * eased;
        float width = 0.2f + pulse.reach * 0.011f;
        float tail = 1.2f + pulse.reach * 0.2f * (1f - t);
        // Power fades as (1 − t)^1.4 and ramps up over the first 1.5 ticks, so the ring doesn't
        // pop in at full strength.
        float power = (0.75f + 0.55f * pulse.extra) * (float) Math.pow(1f - t, 1.4) * Math.min(1f, age / 1.5f);

        // Nearly invisible rings are skipped to save the draw.
        if (power <= 0.004f) {
            return;
        }

        shock.m_173356_("Front").m_5985_(reach / face);
        shock.m_173356_("Width").m_5985_(width / face);
        shock.m_173356_("Wake").m_5985_(tail / face);
        shock.m_173356_("Power").m_5985_(power);
        shock.m_173356_("Seed").m_5985_(pulse.seed);
        shock.m_173356_("Time").m_5985_(CinemaShaders.time());
        CinemaShaders.rgb(shock, "Core", UltraUi.mix(pulse.colour, 0xFFFFFF, 0.35f + 0.65f * pulse.extra));
        CinemaShaders.rgb(shock, "Tint", pulse.colour);
        // Camera-relative translation, lifted 0.09 above the point, then rotated 90° about X so
        // the card lies flat on the ground.
        Matrix4f anchor = new Matrix4f(pose.m_85850_().m_252922_())
                .translate((float) (pulse.at.f_82479_ - camera.f_82479_), (float) (pulse.at.f_82480_ + 0.09 - camera.f_82480_), (float) (pulse.at.f_82481_ - camera.f_82481_))
                .rotateX((float) (Math.PI / 2));
        CinemaShaders.card(shock, anchor, 0, 0, 0, face, CinemaShaders.Blend.ADD, true);
    }

    /** Draws a two-layer aura around a fighter: a main layer and a fainter, offset outer one. */
    private static void drawAura(PoseStack pose, Vec3 camera, Entity fighter, float partial, int colour, float power, float churn) {
        ShaderInstance shader = CinemaShaders.aura;

        if (shader == null || power <= 0.01f) {
            return;
        }

        Vec3 anchor = fighter.m_20318_(partial);
        // Taller than the body: a 1.8-high fighter gives 1.9·1.8 + 1.2 = 4.62.
        float height = fighter.m_20206_() * 1.9f + 1.2f;
        int flame = UltraUi.mix(colour, 0xFFFFFF, 0.7f);

        // Layer 0 is the main layer with cover and full power. Layer 1 has no cover, 30% power and
        // is offset 0.5. Each layer's seed comes from the entity id, so the noise stays stable
        // from frame to frame.
        for (int layer = 0; layer < 2; layer++) {
            CinemaShaders.rgb(shader, "Color", colour);
            CinemaShaders.rgb(shader, "Core", flame);
            shader.m_173356_("Cover").m_5985_(layer == 0 ? 0.3f : 0f);
            shader.m_173356_("Power").m_5985_(layer == 0 ? power : power * 0.3f);
            shader.m_173356_("Wild").m_5985_(churn);
            shader.m_173356_("Spark").m_5985_(0f);
            shader.m_173356_("Rise").m_5985_(1f);
            shader.m_173356_("Seed").m_5985_(fighter.m_19879_() * 0.37f + layer * 5.3f);
            CinemaShaders.upright(shader, pose, camera, anchor.m_82520_(0, -0.05, 0), height * 0.7f,
                    height, layer == 0 ? -0.05f : 0.5f, CinemaShaders.Blend.PREMULTIPLIED);
        }
    }

    /**
     * The parameter names don't match the uniform names: `grow` sets "Appear", `appear` sets
     * "Burst", and `fade` sets "Power". Callers must pass values in this order and must have
     * checked that `moon` is not null.
     */
    private static void setMoon(float mode, float grow, float appear, float fade, int colour, float seed) {
        moon.m_173356_("Time").m_5985_(CinemaShaders.time());
        moon.m_173356_("Mode").m_5985_(mode);
        moon.m_173356_("Appear").m_5985_(grow);
        moon.m_173356_("Burst").m_5985_(appear);
        moon.m_173356_("Power").m_5985_(fade);
        moon.m_173356_("Seed").m_5985_(seed);
        CinemaShaders.rgb(moon, "Tint", colour);
    }

    /** Moon-shader billboard placed in view space; skipped when behind the camera or too faint. */
    private static void moonCard(PoseStack pose, Vec3 camera, Vec3 at, float half, float mode, float grow, float appear, float fade, int colour, float seed, boolean lit) {
        if (moon == null || fade <= 0.004f) {
            return;
        }

        // Moves the camera-relative point into view space by hand, so the card can be drawn with
        // the identity matrix.
        var viewMatrix = pose.m_85850_().m_252922_();
        Vector3f view = viewMatrix.transformPosition(
                (float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_), (float) (at.f_82481_ - camera.f_82481_), new Vector3f());

        // A view z above −0.3 means the point is behind the camera or too close to it, so nothing
        // is drawn.
        if (view.z > -0.3f) {
            return;
        }

        setMoon(mode, grow, appear, fade, colour, seed);
        CinemaShaders.card(moon, IDENTITY, view.x, view.y, view.z, half, CinemaShaders.Blend.PREMULTIPLIED, lit);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage, and stays out when the cinema shaders aren't
        // ready or when `ConquestWorld.shaderPack()` reports true.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !CinemaShaders.ready() || ConquestWorld.shaderPack()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();

        // A lasting aura on the champion while the broadcast state flags call for it.
        ConquestS2CPacket state = ConquestHud.shown();

        // The lasting aura needs bit 8 of the flags set and bit 1 clear; its power wobbles by ±0.1
        // around 0.72 over shader time.
        if (state != null && mc.f_91073_ != null && state.champion() != 0
                && (state.flags() & 8) != 0 && (state.flags() & 1) == 0) {
            Entity fighter = mc.f_91073_.m_6815_(state.champion());

            if (fighter instanceof LivingEntity body && body.m_6084_()) {
                drawAura(pose, camera, body, partial, 0xFF5A3D, 0.72f + 0.1f * (float) Math.sin(CinemaShaders.time() * 5f), 0.85f);
            }
        }

        for (Pulse pulse : PULSES) {
            // Waiting pulses are never drawn.
            if (pulse.age < 0) {
                continue;
            }

            // The partial tick smooths motion between ticks; `t` is clamped to 1 and `fade` drops
            // as (1 − t)².
            float age = pulse.age + partial;
            float t = Math.min(1f, age / pulse.life);
            float fade = (1f - t) * (1f - t);

            switch (pulse.kind) {
                case COLUMN -> {
                    // The beam rises to full height over 6 ticks. Shimmer stays full until t =
                    // 0.6, then fades to zero. Long columns get a thinner core.
                    float rise = Math.min(1f, age / 6f);
                    float shimmer = Math.min(1f, (1f - t) * 2.5f);
                    float core = pulse.life > 60 ? 0.9f - 0.45f * t : 1.3f - 0.6f * t;

                    // An inner bright beam, then a wide faint beam 3.4 times thicker in the pulse
                    // colour.
                    CinemaShaders.beam(pose, camera, pulse.at, pulse.reach * rise, core, 0xFFFFFF, pulse.colour, 0.9f * shimmer);
                    CinemaShaders.beam(pose, camera, pulse.at, pulse.reach * rise, core * 3.4f, pulse.colour, pulse.colour, 0.13f * shimmer);
                }
                // The flash grows from 55% to 100% of its reach while its brightness falls off
                // quadratically.
                case FLASH -> CinemaShaders.glow(pose, camera, pulse.at, pulse.reach * (0.55f + 0.45f * t), 0xFFFFFF, pulse.colour, 1.25f * fade);
                case FALL -> {
                    Pulse target = null;

                    for (Pulse other : PULSES) {
                        if (other.kind == STRIKE) {
                            target = other;
                            break;
                        }
                    }

                    if (target != null) {
                        // The tip follows t², so it accelerates as it falls. The trail lags 0.22
                        // behind in the same parameter: at t = 0.5, the tip is at 0.25 and the
                        // trail at 0.03.
                        Vec3 tip = pulse.at.m_165921_(target.at, t * t);
                        Vec3 trail = pulse.at.m_165921_(target.at, Math.max(0f, t * t - 0.22f));
                        CinemaShaders.strip(pose, camera, List.of(trail, tip), 1.2f, 1f, null, 0xFFFFFF, pulse.colour, 1.8f, 1f);
                        CinemaShaders.glow(pose, camera, tip, 3.6f, 0xFFFFFF, pulse.colour, 1.1f);
                    }
                }
                case SHOCK -> drawShock(pose, camera, pulse, t, age);
                case CRACKS -> {
                    if (pulse.cracks != null) {
                        // The cracks spread over 5 ticks, stay fully bright until t = 0.375, then
                        // dim.
                        float grow = Math.min(1f, age / 5f);
                        float flare = Math.min(1f, (1f - t) * 1.6f);

                        for (List<Vec3> spoke : pulse.cracks) {
                            CinemaShaders.strip(pose, camera, spoke, 0.5f, 0.2f, new Vec3(0, 1, 0), 0xFFFFFF, pulse.colour, 0.95f * flare, grow);
                        }
                    }
                }
                case AURA -> {
                    if (mc.f_91073_ != null && pulse.entity != 0) {
                        Entity fighter = mc.f_91073_.m_6815_(pulse.entity);

                        if (fighter instanceof LivingEntity body && body.m_6084_()) {
                            float grow = Math.min(1f, age / 6f);
                            // The aura grows in over 6 ticks and releases from t ≈ 0.55 on; it is
                            // drawn only while the fighter is loaded and the `m_6084_` check
                            // holds.
                            float release = Math.min(1f, (1f - t) * 2.2f);
                            drawAura(pose, camera, body, partial, pulse.colour, grow * release * 0.85f, 0.6f);
                        }
                    }
                }
                case ORB -> {
                    // The orb climbs from the hand to the moon, trailing a strip; sized by its distance.
                    if (pulse.to != null) {
                        // The climb eases in as t^1.7, starting slowly from the hand.
                        float reach = (float) Math.pow(t, 1.7);
                        Vec3 head = climb(pulse.at, pulse.to, reach);
                        List<Vec3> wind = new ArrayList<>();
                        // The tail covers up to half the curve behind the head, sampled at 11
                        // points back along the same path.
                        float tailFrom = Math.max(0f, reach - 0.5f);

                        for (int i = 0; i <= 10; i++) {
                            wind.add(climb(pulse.at, pulse.to, (reach - (reach - tailFrom) * i / 10f)));
                        }

                        float dist = (float) Math.sqrt(head.m_82557_(camera));
                        // Width has a floor of 1.8 and grows by 0.045 per block of distance, e.g.
                        // 4.5 at 100 blocks, so the orb stays visible from afar.
                        float w = Math.max(1.8f, dist * 0.045f);
                        CinemaShaders.strip(pose, camera, wind, w * 0.34f, 0.08f, null, 0xFFFFFF, pulse.colour, 1.25f, 1f);
                        CinemaShaders.strip(pose, camera, wind, w * 0.9f, 0.2f, null, pulse.colour, 0x7FA8FF, 0.22f, 1f);
                        moonCard(pose, camera, head, w, 2f, 1f, 1f, 1.1f, pulse.colour, pulse.seed, true);
                    }
                }
                case MOON -> {
                    float grow = Math.min(1f, age / 10f);
                    // A smoothstep over the first 10 ticks; the flare builds over 28 ticks, and
                    // the moon fades only in the last 1/12 of its life (about 67 of 800 ticks).
                    float settle = grow * grow * (3f - 2f * grow);
                    float flare = Math.min(1f, age / 28f);
                    float endure = Math.min(1f, (1f - t) * 12f);
                    moonCard(pose, camera, pulse.at, pulse.reach / MOON_DISC, 0f, settle, flare, endure, pulse.colour, pulse.seed, true);
                }
                case BALL -> {
                    // The ball swells in the hand before it climbs.
                    float build = t * t * (3f - 2f * t);
                    moonCard(pose, camera, pulse.at, 0.5f + 1.3f * build, 2f, 1f, 1f, 0.35f + 0.75f * build, pulse.colour, pulse.seed, true);
                }
                case POOL -> {
                    // A flat moonlight pool on the ground under the strike.
                    float fill = Math.min(1f, age / 24f);
                    // Same end fade as the moon, so both dim over their final ticks.
                    float endure = Math.min(1f, (1f - t) * 12f);

                    if (moon != null) {
                        setMoon(1f, 1f, 1f, 0.34f * fill * endure, pulse.colour, pulse.seed);
                        Matrix4f flat = new Matrix4f(pose.m_85850_().m_252922_())
                                .translate((float) (pulse.at.f_82479_ - camera.f_82479_), (float) (pulse.at.f_82480_ + 0.11 - camera.f_82480_), (float) (pulse.at.f_82481_ - camera.f_82481_))
                                .rotateX((float) (Math.PI / 2));
                        // Mode 1, laid flat 0.11 above the ground; half-size is reach / 0.92, so
                        // 50 blocks for the reach of 46.
                        CinemaShaders.card(moon, flat, 0, 0, 0, pulse.reach / 0.92f, CinemaShaders.Blend.PREMULTIPLIED, true);
                    }
                }
                case SWELL -> {
                    // Growing light column and aura on the fighter, shifting toward red as it grows.
                    float grow = t * t;
                    Vec3 feet = pulse.at;
                    float body = 2.0f;

                    if (mc.f_91073_ != null && pulse.entity != 0) {
                        Entity fighter = mc.f_91073_.m_6815_(pulse.entity);

                        if (fighter instanceof LivingEntity living && living.m_6084_()) {
                            // It follows the fighter while it is loaded; otherwise it stays at the
                            // pulse point with a default body height of 2.
                            feet = living.m_20318_(partial);
                            body = living.m_20206_();
                        }
                    }

                    // Fades in over 5 ticks and out over the last eighth of its life.
                    float show = Math.min(1f, age / 5f) * Math.min(1f, (1f - t) * 8f);
                    CinemaShaders.beam(pose, camera, feet, 70f, 0.9f + 3.6f * grow, 0xFFFFFF, pulse.colour, 0.75f * show);
                    CinemaShaders.beam(pose, camera, feet, 70f, 3.0f + 9.0f * grow, pulse.colour, 0x7FA8FF, 0.12f * show);
                    ShaderInstance aura = CinemaShaders.aura;

                    if (aura != null) {
                        float height = body * 1.9f + 1.2f + 15f * grow;
                        // The flame colour moves from the pulse colour to the fixed red as it
                        // grows, and the aura height gains up to 15 extra blocks.
                        int flame = UltraUi.mix(pulse.colour, 0xFF5A3D, grow);
                        CinemaShaders.rgb(aura, "Color", flame);
                        CinemaShaders.rgb(aura, "Core", UltraUi.mix(flame, 0xFFFFFF, 0.75f));
                        aura.m_173356_("Cover").m_5985_(0.25f);
                        aura.m_173356_("Power").m_5985_((0.45f + 0.5f * grow) * show);
                        aura.m_173356_("Wild").m_5985_(0.5f + 0.5f * grow);
                        aura.m_173356_("Spark").m_5985_(0f);
                        aura.m_173356_("Rise").m_5985_(1f);
                        aura.m_173356_("Seed").m_5985_(pulse.seed);
                        CinemaShaders.upright(aura, pose, camera, feet.m_82520_(0, -0.05, 0), height * 0.72f, height, -0.05f, CinemaShaders.Blend.PREMULTIPLIED);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Registered on the mod bus, where shader registration takes place; the callbacks below are
     * the only code that sets `shock` and `moon`.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registerConquestFxShaders(RegisterShadersEvent event) throws IOException {
            // Both shaders use the same vertex format that the card drawing in `CinemaShaders`
            // feeds them.
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "conquest_shock"),
                    DefaultVertexFormat.f_85817_, shader -> shock = shader);
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "conquest_moon"),
                    DefaultVertexFormat.f_85817_, shader -> moon = shader);
        }
    }
}

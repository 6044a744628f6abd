/*
 * Turns each server event message into a short-lived client effect that moves through three steps:
 * receive queues it and plays its arrival sound, the END-phase client tick ages it and spawns
 * particles, and the world render draws shader glows, rings and beams from the same list. ARRIVALS
 * is the only shared state: receive adds to it, tick removes entries once they land, and the
 * level-null check and logout empty it. The kind number chooses the effect: 0 and 1 are falling
 * pods, 2 is a sprout, 4 is a departure, and every other value is a blink-in.
 */
package com.cysator.client;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.net.WorldEventFxS2CPacket;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client half of {@link WorldEventFxS2CPacket}: plays an event's arrival sound and
 * animates its particles and shader effects locally from one synced start point.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class WorldEventFx {
    /**
     * One generator shared by every effect; it sets the sound pitches, the slant of each descent
     * and all particle scatter.
     */
    private static final Random RANDOM = new Random();
    /** How high above the landing spot arrivals start their descent. */
    private static final double FALL_HEIGHT = 64.0;

    /**
     * One queued effect, where kind chooses both its particles and its render path. Age counts
     * ticks, and the effect lasts ticks ticks.
     */
    private static final class Arrival {
        final int kind;
        final Vec3 at;
        final Vec3 from;
        final int ticks;
        /**
         * Starts at 0 and is raised once per unpaused tick before that tick's particles spawn, so
         * effect code first sees age 1.
         */
        int age;

        Arrival(int kind, Vec3 at, int ticks) {
            this.kind = kind;
            this.at = at;
            // Lifetimes shorter than 4 are raised to 4, so a packet tick count of 0 or -3 still
            // plays for four ticks and the divisions by ticks never divide by zero.
            this.ticks = Math.max(4, ticks);
            // random horizontal offset so arrivals come in at a slant
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // The start point sits 18 to 34 blocks to the side, so the sky origin is never
            // directly above the landing spot.
            double slant = 18 + RANDOM.nextDouble() * 16;
            this.from = at.m_82520_(Math.cos(angle) * slant, FALL_HEIGHT, Math.sin(angle) * slant);
        }

        /** Descent position blended from the sky start point. */
        Vec3 place(float partial) {
            // Clamped at 1 so render frames that pass ticks still place the pod on the ground
            // instead of overshooting.
            float u = Math.min(1f, (age + partial) / ticks);
            // ease-in: slow drift, fast final plunge
            float fallen = u * u * (0.4f + 0.6f * u);
            // Fallen goes from 0 to 1 as u does. At age 5 of 10 with partial 0, u is 0.5 and
            // fallen is 0.25 * 0.7 = 0.175, so only about a sixth of the path is covered halfway
            // through the lifetime.
            return from.m_165921_(at, fallen);
        }
    }

    /**
     * Holds the active effects in arrival order. It is read by render every frame and changed only
     * by receive, tick and the two clear calls.
     */
    private static final List<Arrival> ARRIVALS = new ArrayList<>();

    private WorldEventFx() {
    }

    public static void receive(WorldEventFxS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the packet is dropped entirely, with no sound and no queued effect.
        if (mc.f_91073_ == null) return;
        Arrival arrival = new Arrival(packet.kind(), new Vec3(packet.x(), packet.y(), packet.z()), packet.ticks());
        ARRIVALS.add(arrival);
        // The arrival sound plays once, on receipt. A pod's landing thud is played separately from
        // pod when it lands.
        switch (packet.kind()) {
            case 0, 1 ->
                    CinemaSound.at(UltraSounds.POD_WHISTLE, arrival.at, 2.2f, 0.9f + RANDOM.nextFloat() * 0.25f);
            case 2 ->
                    CinemaSound.at(UltraSounds.SPROUT_BURST, arrival.at, 1.3f, 0.85f + RANDOM.nextFloat() * 0.3f);
            case 4 ->
                    CinemaSound.at(UltraSounds.BLINK_IN, arrival.at, 1.3f, 1.45f + RANDOM.nextFloat() * 0.2f);
            default ->
                    CinemaSound.at(UltraSounds.BLINK_IN, arrival.at, 1.2f, 0.85f + RANDOM.nextFloat() * 0.3f);
        }
    }

    /** One glow particle. */
    private static void glow(ClientLevel level, int rgb, float size, int life, Vec3 at, double vx, double vy, double vz) {
        level.m_6493_(new GlowParticleOptions(rgb, size, life), true, at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Effects run once per tick, on END only, and skip all work when nothing is queued.
        if (event.phase != TickEvent.Phase.END || ARRIVALS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Leaving the world discards all pending effects so they cannot replay in a later level.
        if (level == null) {
            ARRIVALS.clear();
            return;
        }
        // While paused, ages do not advance, so effects freeze and resume where they stopped.
        if (mc.m_91104_()) return;

        Iterator<Arrival> it = ARRIVALS.iterator();
        while (it.hasNext()) {
            Arrival arrival = it.next();
            arrival.age++;
            // For ticks 4, ages 1 to 3 spawn the in-flight particles and age 4 spawns the landing
            // burst. The entry is then removed in this same pass.
            boolean landed = arrival.age >= arrival.ticks;
            switch (arrival.kind) {
                case 0, 1 -> pod(level, arrival, landed);
                case 2 -> sprout(level, arrival, landed);
                case 4 -> leave(level, arrival);
                default -> blink(level, arrival, landed);
            }
            // Removal goes through the iterator because the list is being walked. Calling remove
            // on the list directly here would fail the loop.
            if (landed) it.remove();
        }
    }

    /** Pod arrival: fiery descent trail, then the landing impact. */
    private static void pod(ClientLevel level, Arrival arrival, boolean landed) {
        // kind 1 burns redder than kind 0
        int fire = arrival.kind == 1 ? 0xFF4A32 : 0xFFA83C;
        int core = arrival.kind == 1 ? 0xFFD0C0 : 0xFFF2CF;
        // Place(-1) gives where the pod was one tick earlier, since age is already at least 1
        // here. Their difference is the last tick's movement, which points the trail.
        Vec3 at = arrival.place(0.0f);
        Vec3 before = arrival.place(-1.0f);
        Vec3 motion = at.m_82546_(before);
        if (!landed) {
            // flame wake behind the pod, smoke puffs behind that
            for (int i = 0; i < 6; i++) {
                // The six flame particles sit at fractions 0 to 5/6 of the last tick's step behind
                // the pod. Each drifts against the direction of travel.
                Vec3 back = at.m_82546_(motion.m_82490_(i / 6.0));
                level.m_6493_(UltraParticles.ENTRY_FIRE.get(), true,
                        back.f_82479_ + RANDOM.nextGaussian() * 0.25,
                        back.f_82480_ + RANDOM.nextGaussian() * 0.25,
                        back.f_82481_ + RANDOM.nextGaussian() * 0.25,
                        -motion.f_82479_ * 0.05, -motion.f_82480_ * 0.05, -motion.f_82481_ * 0.05);
            }
            glow(level, fire, 0.9f, 8, at, 0, 0, 0);
            glow(level, core, 0.5f, 5, at, 0, 0, 0);
            level.m_6493_(UltraParticles.POD_SMOKE.get(), true, before.f_82479_, before.f_82480_, before.f_82481_,
                    RANDOM.nextGaussian() * 0.02, 0.03, RANDOM.nextGaussian() * 0.02);
            if (RANDOM.nextInt(2) == 0) {
                level.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                        RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2);
            }
            return;
        }
        // landing: shockwave, explosion, rolling dust, block debris, sparks, smoke
        Vec3 ground = arrival.at.m_82520_(0, 0.3, 0);
        CinemaSound.at(UltraSounds.POD_IMPACT, ground, 2.6f, 0.9f + RANDOM.nextFloat() * 0.2f);
        level.m_6493_(UltraParticles.SHOCKWAVE.get(), true, ground.f_82479_, ground.f_82480_, ground.f_82481_, 0, 0, 0);
        level.m_6493_(ParticleTypes.f_123812_, true, ground.f_82479_, ground.f_82480_ + 0.5, ground.f_82481_, 0, 0, 0);
        glow(level, core, 3.2f, 7, ground.m_82520_(0, 0.6, 0), 0, 0, 0);
        // The block half a block below the landing point gives the debris texture. Air falls back
        // to a fixed block's default state so the debris always has a texture.
        BlockState under = level.m_8055_(BlockPos.m_274561_(arrival.at.f_82479_, arrival.at.f_82480_ - 0.5, arrival.at.f_82481_));
        if (under.m_60795_()) under = Blocks.f_50493_.m_49966_();
        for (int i = 0; i < 40; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double speed = 0.25 + RANDOM.nextDouble() * 0.45;
            level.m_6493_(UltraParticles.DUST_PUFF.get(), true,
                    ground.f_82479_ + Math.cos(a) * 0.6, ground.f_82480_, ground.f_82481_ + Math.sin(a) * 0.6,
                    Math.cos(a) * speed, 0.02 + RANDOM.nextDouble() * 0.06, Math.sin(a) * speed);
            if (i % 2 == 0) {
                level.m_6493_(new BlockParticleOption(ParticleTypes.f_123794_, under), true,
                        ground.f_82479_ + Math.cos(a) * 0.8, ground.f_82480_ + 0.2, ground.f_82481_ + Math.sin(a) * 0.8,
                        Math.cos(a) * 0.4, 0.5 + RANDOM.nextDouble() * 0.5, Math.sin(a) * 0.4);
            }
        }
        for (int i = 0; i < 24; i++) {
            level.m_6493_(UltraParticles.SPARK.get(), true, ground.f_82479_, ground.f_82480_ + 0.4, ground.f_82481_,
                    RANDOM.nextGaussian() * 0.35, 0.2 + Math.abs(RANDOM.nextGaussian()) * 0.45,
                    RANDOM.nextGaussian() * 0.35);
        }
        for (int i = 0; i < 10; i++) {
            level.m_6493_(ParticleTypes.f_123777_, true,
                    ground.f_82479_ + RANDOM.nextGaussian() * 0.8, ground.f_82480_ + 0.3, ground.f_82481_ + RANDOM.nextGaussian() * 0.8,
                    RANDOM.nextGaussian() * 0.02, 0.05 + RANDOM.nextDouble() * 0.05, RANDOM.nextGaussian() * 0.02);
        }
    }

    /** Sprout: ground debris kicks up as it grows, then bursts at touchdown. */
    private static void sprout(ClientLevel level, Arrival arrival, boolean landed) {
        Vec3 at = arrival.at;
        BlockState under = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        if (under.m_60795_()) under = Blocks.f_50493_.m_49966_();
        float u = (float) arrival.age / arrival.ticks;
        // Debris grows as the sprout does. At age 5 of 10, u is 0.5 and count is 1 + round(2.5) =
        // 4, and landing spawns 46 at once.
        int count = landed ? 46 : 1 + Math.round(u * 5.0f);
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = RANDOM.nextDouble() * (landed ? 0.9 : 0.5);
            double lift = landed ? 0.35 + RANDOM.nextDouble() * 0.5 : 0.08 + u * 0.2;
            level.m_6493_(new BlockParticleOption(ParticleTypes.f_123794_, under), true,
                    at.f_82479_ + Math.cos(a) * r, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(a) * r,
                    Math.cos(a) * 0.12, lift, Math.sin(a) * 0.12);
        }
        if (!landed) {
            // The green glow appears only on even ages, which halves its rate during growth.
            if (arrival.age % 2 == 0) {
                glow(level, 0x9BE85A, 0.2f + u * 0.25f, 10,
                        at.m_82520_(RANDOM.nextGaussian() * 0.3, 0.15, RANDOM.nextGaussian() * 0.3), 0, 0.03, 0);
            }
            return;
        }
        glow(level, 0xC6FF8A, 1.6f, 6, at.m_82520_(0, 0.7, 0), 0, 0, 0);
        for (int i = 0; i < 16; i++) {
            level.m_6493_(ParticleTypes.f_123749_, true,
                    at.f_82479_ + RANDOM.nextGaussian() * 0.5, at.f_82480_ + 0.4 + RANDOM.nextDouble(), at.f_82481_ + RANDOM.nextGaussian() * 0.5,
                    0, 0, 0);
            glow(level, 0x7FD64A, 0.18f, 14, at.m_82520_(0, 0.5, 0), RANDOM.nextGaussian() * 0.12, 0.1 + RANDOM.nextDouble() * 0.2, RANDOM.nextGaussian() * 0.12);
        }
    }

    /** Blink-in: an imploding swirl, then the arrival flash. */
    private static void blink(ClientLevel level, Arrival arrival, boolean landed) {
        Vec3 at = arrival.at;
        float u = (float) arrival.age / arrival.ticks;
        if (!landed) {
            // radius shrinks with age so the swirl tightens before the flash
            for (int i = 0; i < 3; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                // At age 0 the radius is 1.8 and near the end it is 0.2. The inward speed scales
                // with r, so the outer motes move faster.
                double r = 1.6 * (1 - u) + 0.2;
                double y = RANDOM.nextDouble() * 2;
                glow(level, i == 0 ? 0xFFFFFF : 0x62E6FF, 0.16f, 7,
                        at.m_82520_(Math.cos(a) * r, y, Math.sin(a) * r),
                        -Math.cos(a) * r * 0.14, 0, -Math.sin(a) * r * 0.14);
            }
            return;
        }
        // flash: a column of glows, a shockwave and a spray of star motes
        for (int i = 0; i < 14; i++) {
            double y = i / 14.0 * 2.0;
            glow(level, 0xD8FAFF, 0.3f, 6, at.m_82520_(0, y, 0), RANDOM.nextGaussian() * 0.03, 0, RANDOM.nextGaussian() * 0.03);
        }
        level.m_6493_(UltraParticles.SHOCKWAVE.get(), true, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 0, 0, 0);
        for (int i = 0; i < 10; i++) {
            level.m_6493_(UltraParticles.STAR_MOTE.get(), true,
                    at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
                    RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.10, RANDOM.nextGaussian() * 0.12);
        }
    }

    /**
     * Departure: a shockwave and burst of glows on the first tick, then motes
     * rising from a radius that shrinks with age.
     */
    private static void leave(ClientLevel level, Arrival arrival) {
        Vec3 at = arrival.at;
        // Age is 1 on the first tick this runs because tick raises it before calling, so this
        // burst fires exactly once.
        if (arrival.age == 1) {
            level.m_6493_(UltraParticles.SHOCKWAVE.get(), true, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 0, 0, 0);
            for (int i = 0; i < 22; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double speed = 0.08 + RANDOM.nextDouble() * 0.14;
                glow(level, i % 3 == 0 ? 0xFFFFFF : 0xFFC27A, 0.12f + RANDOM.nextFloat() * 0.10f, 10 + RANDOM.nextInt(8),
                        at.m_82520_(0, 0.3 + RANDOM.nextDouble() * 1.6, 0),
                        Math.cos(a) * speed, 0.02 + RANDOM.nextDouble() * 0.07, Math.sin(a) * speed);
            }
        }
        // rising motes, thinning and shrinking as the event ages
        float u = (float) arrival.age / arrival.ticks;
        for (int i = 0; i < 4; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Leave ignores landed, so it also runs on the final tick. At that point u is 1, which
            // gives radius 0 and the minimum size 0.06.
            double r = 0.35 * (1 - u);
            glow(level, i == 0 ? 0xFFFFFF : 0xFFD9A0, 0.2f * (1 - u) + 0.06f, 9,
                    at.m_82520_(Math.cos(a) * r, RANDOM.nextDouble() * 1.9, Math.sin(a) * r),
                    0, 0.18 + RANDOM.nextDouble() * 0.2, 0);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawing needs the shaders ready. Otherwise the frame is skipped while the tick keeps
        // aging effects.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ARRIVALS.isEmpty() || !CinemaShaders.ready()) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        for (Arrival arrival : ARRIVALS) {
            // Only kinds 3 and 4 draw anything here. Kind 2 and kinds above 4 are particle-only,
            // and the continue keeps them off the pod path.
            if (arrival.kind > 1) {
                // kind 4 fades out over its lifetime; kind 3 brightens
                if (arrival.kind == 4) {
                    float u = Math.min(1f, (arrival.age + partial) / arrival.ticks);
                    // The squared fade drops quickly, so at u = 0.5 the beam and glow are at a
                    // quarter strength.
                    float fade = (1f - u) * (1f - u);
                    // rising beam
                    CinemaShaders.beam(pose, camera, arrival.at.m_82520_(0, u * 1.4, 0),
                            2.4f + 2.0f * u, 0.05f + 0.5f * fade, 0xFFFFFF, 0xFFC27A, 1.6f * fade);
                    // widening glow
                    CinemaShaders.glow(pose, camera, arrival.at.m_82520_(0, 1.0, 0),
                            1.2f + 2.4f * u, 0xFFFFFF, 0xFFC27A, 0.8f * fade);
                }
                if (arrival.kind == 3) {
                    float u = Math.min(1f, (arrival.age + partial) / arrival.ticks);
                    CinemaShaders.beam(pose, camera, arrival.at, 2.2f, 0.1f + 0.3f * u,
                            0xFFFFFF, 0x4FE3FF, 0.5f + 0.9f * u);
                }
                continue;
            }
            // The partial tick interpolates the pod between ticks, so the drawn glow moves
            // smoothly while particles step once per tick.
            Vec3 at = arrival.place(partial);
            int edge = arrival.kind == 1 ? 0xFF3B26 : 0xFF8A2A;
            // falling glow, with a ring at the landing spot that tightens as it nears
            float u = Math.min(1f, (arrival.age + partial) / arrival.ticks);
            CinemaShaders.glow(pose, camera, at, 2.4f + 2.6f * u, 0xFFF6DC, edge, 0.9f);
            // The ring's two radii shrink together: they are 2.6 and 3.0 at u = 0 and 0.7 and 1.1
            // at u = 1, while the ring grows more visible.
            CinemaShaders.ring(pose, camera, arrival.at.m_82520_(0, 0.08, 0),
                    2.6f - 1.9f * u, 3.0f - 1.9f * u, 0xFFFFFF, edge, 0.35f + 0.5f * u);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, arrivals from one connection would keep rendering and ticking into the
        // next session.
        ARRIVALS.clear();
    }
}

/*
 * Starts a scene's sounds on the client sound manager: one-shot sounds either at the listener or
 * at a world point, and looping sounds. Loops are `Loop` instances that the sound manager ticks.
 * Each tick re-reads the caller's `alive` and `Level` suppliers and, for followed sounds, the
 * position supplier. A loop stops once `alive` turns false, so callers keep control through their
 * own state rather than a returned handle.
 */
package com.cysator.client.cinema;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/** Plays the sounds of a scene. */
@OnlyIn(Dist.CLIENT)
public final class CinemaSound {
    private CinemaSound() {}

    /** A non-positional sound in the player's ear. */
    public static void ui(RegistryObject<SoundEvent> sound, float pitch, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        // Takes pitch before volume, the reverse of `at`, so callers must match each method's
        // parameter order.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound.get(), pitch, volume));
    }

    /** A sound at a fixed world position. */
    public static void at(RegistryObject<SoundEvent> sound, Vec3 point, float volume, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the neutral sound source, so the player's neutral volume slider also applies to
        // these sounds.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.get(), SoundSource.NEUTRAL, volume, pitch, SoundInstance.m_235150_(),
                point.f_82479_, point.f_82480_, point.f_82481_));
    }

    /** A loop in the player's ear that keeps sounding while {@code alive} holds. */
    public static void loop(RegistryObject<SoundEvent> sound, float pitch, BooleanSupplier alive, Level volume) {
        // A null position supplier marks the loop as listener-relative, without distance
        // attenuation.
        Minecraft.m_91087_().m_91106_().m_120367_(new Loop(sound.get(), pitch, alive, volume, null));
    }

    /** A loop that follows a moving point in the world while {@code alive} holds. */
    public static void follow(RegistryObject<SoundEvent> sound, float pitch, Supplier<Vec3> point, BooleanSupplier alive, Level volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(new Loop(sound.get(), pitch, alive, volume, point));
    }

    /** The volume of a loop, read on every tick. */
    @FunctionalInterface
    public interface Level {
        /**
         * Called once when the loop is built and again on every tick while it lives.
         */
        float get();
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final BooleanSupplier alive;
        private final Level level;
        private final Supplier<Vec3> where;

        /**
         * The initial volume is read from `level` here, and the start position from `where` when
         * it is given.
         */
        Loop(SoundEvent event, float pitch, BooleanSupplier alive, Level level, Supplier<Vec3> where) {
            super(event, SoundSource.NEUTRAL, SoundInstance.m_235150_());
            this.alive = alive;
            this.level = level;
            this.where = where;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119574_ = pitch;
            // volume is read every tick, so the dial moves a sound that is already sounding
            this.f_119573_ = Math.max(0.001f, level.get());
            // With no world point, `Attenuation.NONE` is set along with `f_119582_`, so the volume
            // does not fall off with distance.
            if (where == null) {
                this.f_119582_ = true;
                this.f_119580_ = SoundInstance.Attenuation.NONE;
            } else {
                // Takes the first position now, so the sound starts at the point rather than at
                // the origin before the first tick.
                Vec3 start = where.get();
                this.f_119575_ = start.f_82479_;
                this.f_119576_ = start.f_82480_;
                this.f_119577_ = start.f_82481_;
            }
        }

        @Override
        public void m_7788_() {
            // Checked before anything else each tick. Once false, the loop calls `m_119609_` and
            // skips the volume and position updates.
            if (!alive.getAsBoolean()) {
                m_119609_();
                return;
            }
            this.f_119573_ = Math.max(0.001f, level.get());
            if (where != null) {
                Vec3 at = where.get();
                this.f_119575_ = at.f_82479_;
                this.f_119576_ = at.f_82480_;
                this.f_119577_ = at.f_82481_;
            }
        }

        @Override
        public boolean m_7784_() { return true; }
    }
}

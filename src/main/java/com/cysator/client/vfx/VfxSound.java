/*
 * Plays client-side VFX sounds in two ways: play() fires a single sound at a world point through
 * the current client level, and rumble() builds a Rumble and hands it to the client's sound
 * manager. Each tick the Rumble reads a caller-supplied Source, moves with it and eases its two
 * sound parameters toward the source's loudness and height. It stops itself once the source has
 * stayed quiet for a run of ticks. Callers keep the returned Rumble to poll over().
 */
package com.cysator.client.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side sounds for the VFX: short one-shots at a world position, plus a
 * looping charge rumble that follows a source while it is loud enough.
 */
@OnlyIn(Dist.CLIENT)
public final class VfxSound {
    /**
     * Each event is built once at class load through event(), under the cysator namespace with
     * the given path.
     */
    public static final SoundEvent CHARGE_START   = event("vfx_charge_start");
    public static final SoundEvent CHARGE_LOOP    = event("vfx_charge_loop");
    public static final SoundEvent CHARGE_RELEASE = event("vfx_charge_release");
    public static final SoundEvent BLAST_WHOOSH   = event("vfx_blast_whoosh");
    public static final SoundEvent IMPACT_SMALL   = event("vfx_impact_small");
    public static final SoundEvent IMPACT_MEDIUM  = event("vfx_impact_medium");
    public static final SoundEvent IMPACT_LARGE   = event("vfx_impact_large");

    private VfxSound() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("cysator", name));
    }

    /** One-shot at a world position. Does nothing without a level or at near-zero volume. */
    public static void play(SoundEvent sound, double x, double y, double z, float volume, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The level is null when no world is loaded, for example at the title screen, and volumes
        // of 0.01 or less are dropped instead of played.
        if (level == null || volume <= 0.01F) {
            return;
        }
        level.m_7785_(x, y, z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Starts a looping charge rumble that follows the given source.
     * The source supplies position, loudness and height.
     */
    public static Rumble rumble(Source source) {
        Rumble rumble = new Rumble(source);
        Minecraft.m_91087_().m_91106_().m_120367_(rumble);
        return rumble;
    }

    public interface Source {
        double x();

        double y();

        double z();

        /** Target volume of the rumble right now. */
        float loudness();

        /** Target pitch of the rumble. */
        float height();
    }

    public static final class Rumble extends AbstractTickableSoundInstance {
        private final Source source;
        /**
         * Counts consecutive ticks whose loudness was at or below 0.01; any louder tick resets it
         * to 0.
         */
        private int silent;

        private Rumble(Source source) {
            super(CHARGE_LOOP, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.source = source;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // These are the start values that m_7788_ eases toward the source's loudness and
            // height. The position is seeded from the source so the sound begins where the source
            // is.
            this.f_119573_ = 0.05F;
            this.f_119574_ = 0.8F;
            this.f_119575_ = source.x();
            this.f_119576_ = source.y();
            this.f_119577_ = source.z();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            float loud = source.loudness();
            // With silent counting up from 0, the check below first passes on the 13th quiet tick
            // in a row. On that tick the position and parameters are not updated.
            silent = loud <= 0.01F ? silent + 1 : 0;
            if (silent > 12) {
                // Source has been silent for more than 12 ticks: stop.
                m_119609_();
                return;
            }
            this.f_119575_ = source.x();
            this.f_119576_ = source.y();
            this.f_119577_ = source.z();
            // Exponential smoothing closes 30% of the gap to loudness each tick, and 20% for
            // height. From 0.05 toward 1.0, the value becomes 0.05 + 0.95 × 0.3 = 0.335, then
            // 0.5345.
            this.f_119573_ += (loud - f_119573_) * 0.3F;
            this.f_119574_ += (source.height() - f_119574_) * 0.2F;
        }

        public boolean over() {
            return m_7801_();
        }
    }
}

/*
 * A tickable sound whose volume and pitch come from caller-supplied Dial lambdas. play() builds
 * one and passes it to the client through m_91106_().m_120367_. After that, each call to m_7788_
 * either stops the sound when alive fails or refreshes volume and pitch from the dials. The
 * constructor reads both dials once, so the sound starts at their current values.
 */
package com.cysator.client.travel;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * A looping, non-attenuated client sound whose volume and pitch follow two dials each tick.
 * While {@code alive} holds it re-reads them; once it stops holding the sound stops itself.
 */

@OnlyIn(Dist.CLIENT)
public final class TravelSound extends AbstractTickableSoundInstance {

    /** A value polled once a tick. */
    @FunctionalInterface
    public interface Dial {
        float get();
    }

    private final BooleanSupplier alive;
    private final Dial loud;
    private final Dial high;

    private TravelSound(SoundEvent sound, BooleanSupplier alive, Dial loud, Dial high) {
        super(sound, SoundSource.NEUTRAL, SoundInstance.m_235150_());
        this.alive = alive;
        this.loud = loud;
        this.high = high;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // Volume is floored at 0.001, so a dial that returns 0 or less still yields 0.001. Pitch
        // is bounded to 0.5 and 2.0 through Mth.m_14036_.
        this.f_119573_ = Math.max(0.001F, loud.get());
        this.f_119574_ = Mth.m_14036_(high.get(), 0.5F, 2.0F);
    }

    /** Start a sound that follows the dials until {@code alive} stops holding. */
    public static void play(RegistryObject<SoundEvent> sound, BooleanSupplier alive, Dial loud, Dial high) {
        Minecraft.m_91087_().m_91106_().m_120367_(new TravelSound(sound.get(), alive, loud, high));
    }

    @Override
    public void m_7788_() {
        // alive is checked first, so once it fails the dials are not read again.
        if (!this.alive.getAsBoolean()) {
            this.m_119609_();
            return;
        }
        this.f_119573_ = Math.max(0.001F, this.loud.get());
        this.f_119574_ = Mth.m_14036_(this.high.get(), 0.5F, 2.0F);
    }

    @Override
    public boolean m_7784_() {
        return true;
    }
}

/*
 * Plays a non-positional looping sound whose volume and pitch are re-read every tick from two
 * supplied dials, and which stops itself once `alive` reports false. `play` builds the instance
 * and hands it to the client's sound manager; after that, only the suppliers control it.
 */
package com.cysator.client.blackhole;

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

@OnlyIn(Dist.CLIENT)
public final class FallSound extends AbstractTickableSoundInstance {

    /**
     * A float source polled once at construction and again on every tick while the sound lives.
     */
    @FunctionalInterface
    public interface Dial {
        float get();
    }

    private final BooleanSupplier alive;
    private final Dial loud;
    private final Dial high;

    private FallSound(SoundEvent event, BooleanSupplier alive, Dial loud, Dial high) {
        super(event, SoundSource.NEUTRAL, SoundInstance.m_235150_());
        this.alive = alive;
        this.loud = loud;
        this.high = high;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        // Volume is floored at 0.001 and pitch clamped to 0.5–2.0, matching the tick; a dial
        // returning 0 or 3 yields 0.001 or 2.0.
        this.f_119573_ = Math.max(0.001f, loud.get());
        this.f_119574_ = Mth.m_14036_(high.get(), 0.5f, 2.0f);
    }

    public static void play(RegistryObject<SoundEvent> sound, BooleanSupplier alive, Dial loud, Dial high) {
        Minecraft.m_91087_().m_91106_().m_120367_(new FallSound(sound.get(), alive, loud, high));
    }

    @Override
    public void m_7788_() {
        // `alive` is checked first, so once it turns false the sound is stopped and the dials are
        // not read again.
        if (!alive.getAsBoolean()) {
            m_119609_();
            return;
        }
        this.f_119573_ = Math.max(0.001f, loud.get());
        this.f_119574_ = Mth.m_14036_(high.get(), 0.5f, 2.0f);
    }

    @Override
    public boolean m_7784_() {
        return true;
    }
}

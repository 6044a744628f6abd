/* Stand-in for Minecraft (net.minecraft.client.resources.sounds), which cannot be had here: a sound played once. */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        super(sound, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), 0, 0, 0);
        s.f_119582_ = true;
        s.f_119580_ = SoundInstance.Attenuation.NONE;
        return s;
    }

    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) { return m_119755_(sound, pitch, 0.25F); }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) { return m_119752_(sound.m_203334_(), pitch); }

    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) { return m_119752_(sound, pitch); }
}

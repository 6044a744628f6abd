/* Stand-in for Minecraft (net.minecraft.client.resources.sounds), which cannot be had here: a sound's settings. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource f_119572_;
    protected final RandomSource f_184365_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.f_119572_ = source;
        this.f_184365_ = random;
    }

    /** Host-facing: the sound event played. */
    public SoundEvent sound() { return sound; }

    /** Host-facing: the source it plays in. */
    public SoundSource source() { return f_119572_; }
}

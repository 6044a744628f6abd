/* Stand-in for Minecraft (net.minecraft.world.level.block), which cannot be had here: a block's sound set (plain). */
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);

    public final float volume;
    public final float pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }
}

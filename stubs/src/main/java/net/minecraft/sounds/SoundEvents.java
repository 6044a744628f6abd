/* Stand-in for Minecraft (net.minecraft.sounds), which cannot be had here: sounds as plain named holders (nothing is played). */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11894_ = create("sound_11894");
    public static final SoundEvent f_12198_ = create("sound_12198");
    public static final SoundEvent f_12201_ = create("sound_12201");
    public static final SoundEvent f_12275_ = create("sound_12275");
    public static final SoundEvent f_12490_ = create("sound_12490");
    public static final SoundEvent f_144206_ = create("sound_144206");
    public static final SoundEvent f_144243_ = create("sound_144243");
    public static final SoundEvent f_276532_ = create("sound_276532");

    private static SoundEvent create(String name) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", name)); }
}

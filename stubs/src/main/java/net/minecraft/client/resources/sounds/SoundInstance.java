/* Stand-in for Minecraft (net.minecraft.client.resources.sounds), which cannot be had here: a sound to play (nothing is heard). */
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    static RandomSource m_235150_() { return RandomSource.m_216327_(); }

    default boolean m_7784_() { return false; }
}

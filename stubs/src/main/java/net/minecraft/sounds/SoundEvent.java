/* Stand-in for Minecraft (net.minecraft.sounds), which cannot be had here: sounds as plain named holders (nothing is played). */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    /** A sound heard at the usual distance. */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}

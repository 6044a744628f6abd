/* Stand-in for Minecraft (net.minecraft.client.resources.sounds), which cannot be had here: a sound that is ticked. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();
    void m_7788_();
}

/* Stand-in for Minecraft (net.minecraft.client.sounds), which cannot be had here: no sound device; the sounds asked for are kept for the host. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public synchronized void m_120367_(SoundInstance sound) { playing.add(sound); }

    /** Stops the sounds of this location (all when null) in this source (any when null). */
    public synchronized void m_120386_(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> s instanceof AbstractSoundInstance a
                && (location == null || location.equals(a.sound().getLocation()))
                && (source == null || source == a.source()));
    }

    /** Host-facing (the client tick calls it): ticks the tickable sounds and lets go of those that stopped. */
    public synchronized void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) playing.remove(s);
            }
        }
    }

    /** Host-facing: the sounds started and not stopped. */
    public synchronized List<SoundInstance> playing() { return new ArrayList<>(playing); }
}

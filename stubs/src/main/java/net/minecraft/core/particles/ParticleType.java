/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final ParticleOptions.Deserializer<T> deserializer;

    protected ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.overrideLimiter = overrideLimiter;
        this.deserializer = deserializer;
    }

    public boolean overrideLimiter() { return overrideLimiter; }

    public ParticleOptions.Deserializer<T> getDeserializer() { return deserializer; }

    public abstract Codec<T> m_7652_();
}

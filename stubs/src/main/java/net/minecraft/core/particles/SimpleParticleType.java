/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.serialization.Codec;
import net.minecraft.network.FriendlyByteBuf;

/** A particle kind without options: the kind is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private static final ParticleOptions.Deserializer<SimpleParticleType> SELF = new ParticleOptions.Deserializer<>() {
        @Override public SimpleParticleType m_5739_(ParticleType<SimpleParticleType> type, StringReader reader) { return (SimpleParticleType) type; }
        @Override public SimpleParticleType m_6507_(ParticleType<SimpleParticleType> type, FriendlyByteBuf buf) { return (SimpleParticleType) type; }
    };

    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter, SELF); }

    @Override public SimpleParticleType m_6012_() { return this; }

    @Override public void m_7711_(FriendlyByteBuf buf) {}

    @Override public String m_5942_() { return "simple_particle"; }

    @Override public Codec<SimpleParticleType> m_7652_() { return null; }
}

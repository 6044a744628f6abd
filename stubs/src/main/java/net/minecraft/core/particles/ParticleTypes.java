/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public class ParticleTypes {
    /**
     * Deserializers and codecs are null here, and DUST is package-private; Minecraft's particle
     * types are public and have working codecs.
     */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false, null) {
        @Override public Codec<BlockParticleOption> m_7652_() { return null; }
    };
    static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false, null) {
        @Override public Codec<DustParticleOptions> m_7652_() { return null; }
    };
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123749_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123758_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false);
}

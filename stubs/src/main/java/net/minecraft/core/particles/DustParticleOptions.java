/* Stand-in for Minecraft (net.minecraft.core.particles), which cannot be had here: particle kinds and options as plain holders that write themselves to a buffer (nothing is drawn). */
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }

    public float getScale() { return scale; }

    @Override public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.DUST; }

    @Override public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(color.x());
        buf.writeFloat(color.y());
        buf.writeFloat(color.z());
        buf.writeFloat(scale);
    }

    @Override public String m_5942_() { return String.format(java.util.Locale.ROOT, "dust %.2f %.2f %.2f %.2f", color.x(), color.y(), color.z(), scale); }
}

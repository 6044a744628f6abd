/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: a particle drawn from a sprite sheet (not drawn). */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class TextureSheetParticle extends Particle {
    protected float f_107663_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F;
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z, dx, dy, dz);
        this.f_107663_ = 0.1F;
    }

    public float m_5902_(float partialTick) { return f_107663_; }

    public void m_108339_(SpriteSet sprites) {}

    protected void m_108335_(SpriteSet sprites) {}
}

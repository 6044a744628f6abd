/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.particles), which cannot be had here:
   a plain particle that keeps its colour and scale, and its Provider. */
package com.dragonminez.common.init.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Provider's create override forwards to createParticle, which ignores the type and sets no
 * sprite; setKiColor and setKiScale only store their values in the ki fields.
 */
public class KiTrailParticle extends TextureSheetParticle {
    protected float kiRed = 1f, kiGreen = 1f, kiBlue = 1f, kiScale = 1f;

    public KiTrailParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z, dx, dy, dz);
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }

    public void setKiColor(float r, float g, float b) { kiRed = r; kiGreen = g; kiBlue = b; }
    public void setKiScale(float scale) { kiScale = scale; }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return new KiTrailParticle(level, x, y, z, dx, dy, dz);
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return createParticle(type, level, x, y, z, dx, dy, dz);
        }
    }
}

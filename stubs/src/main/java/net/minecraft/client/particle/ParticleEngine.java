/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: makes no particles. */
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) { return null; }
}

/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: makes a particle of a kind. */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleProvider<T extends ParticleOptions> {
    Particle m_6966_(T options, ClientLevel level, double x, double y, double z, double dx, double dy, double dz);
}

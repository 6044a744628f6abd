/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: a particle's sprites (plain). */
package net.minecraft.client.particle;

public interface SpriteSet {
}

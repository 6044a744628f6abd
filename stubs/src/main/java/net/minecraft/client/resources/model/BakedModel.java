/* Stand-in for Minecraft (net.minecraft.client.resources.model), which cannot be had here: a baked model (plain). */
package net.minecraft.client.resources.model;

public interface BakedModel {
}

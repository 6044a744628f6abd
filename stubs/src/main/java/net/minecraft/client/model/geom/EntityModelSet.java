/* Stand-in for Minecraft (net.minecraft.client.model.geom), which cannot be had here: the entity models (plain). */
package net.minecraft.client.model.geom;

public class EntityModelSet {
}

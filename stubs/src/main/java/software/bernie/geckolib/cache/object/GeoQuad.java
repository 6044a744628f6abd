/* Stand-in for GeckoLib (software.bernie.geckolib.cache.object), which cannot be had here: one face of a cube: four vertices, a normal and its direction. */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

import net.minecraft.core.Direction;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {}

/* Stand-in for GeckoLib (software.bernie.geckolib.cache.object), which cannot be had here: one vertex of a quad: its position and texture coordinates. */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {}

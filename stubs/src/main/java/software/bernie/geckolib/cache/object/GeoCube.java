/* Stand-in for GeckoLib (software.bernie.geckolib.cache.object), which cannot be had here: one cube of a bone: its faces, pivot, rotation, size and inflation. */
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the sphere drawing of bodies; only the texture names are kept. */
package com.butterjaffa.noeabosses.client;

import net.minecraft.resources.ResourceLocation;

public final class DeepSpaceSphereRenderer {
    private DeepSpaceSphereRenderer() {}

    public static final class Planet {
        private Planet() {}

        /** The texture a body of this id and kind is painted with. */
        public static ResourceLocation textureFor(long id, int kind) {
            return CelestialVisual.texture(id, id, kind, (int) Math.floorMod(id, 6L));
        }
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the size of a world's built surface and the troops it is built with (none stand in here). */
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;

import net.minecraft.world.entity.EntityType;

public final class DeepSpacePlanetBuilder {
    private DeepSpacePlanetBuilder() {}

    /** Half the side of a world's built ground: a quarter of its terrain width. */
    public static int surfaceRadius(DeepSpacePlanetEntity planet) {
        return PlanetTerrainShape.width(planet != null && planet.isMoon()) / 4;
    }

    /** Noea's own troop types are not registered here, so none is given. */
    private static EntityType<?> encounterType(int faction, int index) {
        return null;
    }
}

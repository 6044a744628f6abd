/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the server's custom planet definitions (a list, empty until some are added). */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.List;

public final class V095CustomDefinitionRegistry {
    /** One custom body: where it hangs, what it is and what it is called. */
    public record PlanetDefinition(String id, long numericId, long seed, double x, double y, double z, int bodyKind,
                                   int palette, int tier, String displayName) {}

    private static volatile V095CustomDefinitionRegistry current = new V095CustomDefinitionRegistry(List.of());

    private final List<PlanetDefinition> planets;

    public V095CustomDefinitionRegistry(List<PlanetDefinition> planets) { this.planets = List.copyOf(planets); }

    public static V095CustomDefinitionRegistry current() { return current; }

    public List<PlanetDefinition> planets() { return planets; }

    /** Adds a custom planet, its numeric id made from its id. */
    public static PlanetDefinition addPlanet(String id, double x, double y, double z, int bodyKind, int palette, int tier,
                                             String displayName) {
        long numeric = V095CustomPlanetPolicy.stableId(id);
        PlanetDefinition p = new PlanetDefinition(id, numeric, PlanetTerrainShape.mix(numeric), x, y, z, bodyKind,
                palette, tier, displayName);
        List<PlanetDefinition> all = new ArrayList<>(current.planets);
        all.add(p);
        current = new V095CustomDefinitionRegistry(all);
        return p;
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the named bodies of the home system, a fixed table. */
package com.butterjaffa.noeabosses;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CanonicalSolarSystem {
    /** A named body: kind 0 planet, 1 moon, 3 ringed planet, 4 star. */
    public record Body(long id, String name, double x, double y, double z, int tier, int palette, int kind, long seed) {}

    public static final long HOME_EARTH_ID = 4990360384047042373L;
    public static final long HOME_MOON_ID = 5570758461820454209L;
    public static final long SUN_ID = stableId("Sun");
    public static final long MARS_ID = stableId("Mars");
    public static final long NAMEK_ID = stableId("Namek");
    /** Half the side of the square around the sun where no generated world is put. */
    private static final double PROTECTED_REACH = 3000.0;

    private static List<Body> BODIES;
    private static Map<Long, Body> BY_ID;

    static {
        BODIES = List.of(new Body[] {
                body("Sun", 0.0, 120.0, 0.0, 9, 0, 4),
                new Body(HOME_EARTH_ID, "Earth", 900.0, 120.0, 200.0, 5, 0, 0, HOME_EARTH_ID * 31L + 7L),
                new Body(HOME_MOON_ID, "Moon", 980.0, 130.0, 260.0, 1, 2, 1, HOME_MOON_ID * 31L + 7L),
                body("Mars", 1400.0, 110.0, -600.0, 2, 1, 0),
                body("Namek", -1200.0, 130.0, 900.0, 6, 0, 0)});
        Map<Long, Body> index = new LinkedHashMap<>();
        for (Body b : BODIES) index.put(b.id(), b);
        BY_ID = Map.copyOf(index);
    }

    private CanonicalSolarSystem() {}

    private static Body body(String name, double x, double y, double z, int tier, int palette, int kind) {
        long id = stableId(name);
        return new Body(id, name, x, y, z, tier, palette, kind, id * 31L + 7L);
    }

    /** A fixed 64-bit id for a body name (FNV-1a over the lower-case name). */
    public static long stableId(String name) {
        long h = 0xcbf29ce484222325L;
        for (byte b : name.toLowerCase(java.util.Locale.ROOT).getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return h;
    }

    public static List<Body> bodies() { return BODIES; }

    public static Body body(long id) { return BY_ID.get(id); }

    public static boolean isCanonical(long id) { return BY_ID.containsKey(id); }

    /** Canonical planets of tier 5 and up cannot be destroyed, conquered or freed. */
    public static boolean isProtectedWorld(long id) {
        Body b = BY_ID.get(id);
        return b != null && b.kind() == 0 && b.tier() >= 5;
    }

    public static boolean isInsideProtectedRegion(double x, double z) {
        return Math.abs(x) <= PROTECTED_REACH && Math.abs(z) <= PROTECTED_REACH;
    }
}

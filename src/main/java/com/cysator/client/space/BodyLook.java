/*
 * Turns a body's seed, id and palette into fixed look parameters for stars, rocky planets, moons
 * and gas giants, for a renderer to consume. Every random choice comes from mix, a
 * splitmix64-style hash of the seed xor a per-kind salt. unit turns 16-bit slices of that hash
 * into fractions, so the same inputs always give the same look. world also asks
 * PlanetTerrainShape, PlanetSurfaceStyle, ExoticWorlds and DeepSpaceEncounterService for theme,
 * seas, colours and night lights, and it special-cases home Earth, Namek and the home Moon by id.
 * Results are plain value objects; only World.airPalette is set after construction.
 */
package com.cysator.client.space;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.ExoticWorlds;
import com.butterjaffa.noeabosses.PlanetSurfaceStyle;
import com.butterjaffa.noeabosses.PlanetTerrainShape;

public final class BodyLook {
    // Ids of the home Earth and the home Moon, which keep a fixed look.
    public static final long HOME_EARTH = 4990360384047042373L;
    public static final long HOME_MOON = 5570758461820454209L;

    private BodyLook() {}

    // ── Stars ──

    public static final class Star {
        public final int kind;      // row of CLASSES, 0..5
        public final float temp;    // colour temperature in kelvin
        public final float flow;    // how fast the surface churns
        public final float contrast;// how strongly the churn shows
        public final float spots;   // how spotted the surface is
        public final float corona;  // the halo strength
        public final float fuzz;    // how much the surface streams off the edge
        public final float[] seed;  // per-star offsets, so no two suns match

        Star(int kind, float temp, float flow, float contrast, float spots, float corona, float fuzz, float[] seed) {
            this.kind = kind;
            this.temp = temp;
            this.flow = flow;
            this.contrast = contrast;
            this.spots = spots;
            this.corona = corona;
            this.fuzz = fuzz;
            this.seed = seed;
        }
    }

    // Per class: kelvin, flow, contrast, spots, corona, fuzz.
    private static final float[][] CLASSES = {
            {5800f, 2.6f, 1.00f, 0.75f, 1.0f, 0.0f}, // yellow
            {4600f, 2.2f, 1.25f, 0.90f, 0.9f, 0.0f}, // orange, heavily spotted
            {11000f, 5.0f, 0.35f, 0.00f, 0.45f, 0.0f}, // blue-white, unspotted
            {19000f, 3.4f, 0.50f, 0.15f, 1.30f, 0.0f}, // blue
            {3300f, 1.1f, 2.60f, 0.30f, 0.70f, 1.00f}, // red dwarf
            {4100f, 1.5f, 2.00f, 0.50f, 1.10f, 0.60f}, // old red
    };

    /** The look of a star from its seed and palette. */
    public static Star star(long seed, int palette) {
        // floorMod keeps negative palettes in range: palette -1 gives kind 5, and palette 7 gives
        // kind 1.
        int kind = Math.floorMod(palette, CLASSES.length);
        float[] row = CLASSES[kind];
        // The three jitters below read different 16-bit slices of this one hash (bits 0-15, 16-31
        // and 32-47), so temperature, spots and corona vary independently.
        long m = mix(seed ^ 0x53544152L); // "STAR"
        // unit is in [0, 1), so temperature is scaled by 0.94 up to just under 1.06, and a yellow
        // star lands between 5452 K and about 6148 K. Spots shift by up to ±0.15 and are clamped
        // to 0..1, and corona is scaled by 0.90 up to 1.10. Kind 2 is forced to zero spots because
        // the jitter alone could lift its 0 to 0.15.
        return new Star(kind,
                row[0] * (0.94f + 0.12f * unit(m)),
                row[1],
                row[2],
                kind == 2 ? 0f : clamp(row[3] + (unit(m >>> 16) - 0.5f) * 0.30f),
                row[4] * (0.90f + 0.20f * unit(m >>> 32)),
                row[5],
                seeds(seed));
    }

    // ── Planets and moons ──

    public static final class World {
        public final int theme;      // terrain theme 0..6; every moon is 6
        public final boolean moon;
        public final int picture;    // which painted map a home world uses (0 Earth, 1 Namek), else -1
        public final float seaLevel; // 0 on a world without seas
        public final float iceCaps;  // how far polar ice reaches, 0..1
        public final float snow;     // how much snow lies on high ground
        public final float variety;  // how much the land breaks up into different biomes
        public final float clouds;   // cloud cover, 0 for none
        public final float air;      // thickness of the atmosphere
        public final float lava;     // 1 on a molten world
        public final float dunes;    // 1 on a dune world
        public final float craters;  // crater density, moons only
        public final int lights;     // one of the LIGHTS_ values
        public final boolean painted;// true when a painted map supplies the surface
        public final int water;      // water colour
        public final int land;       // ground colour
        public final float[] seed;

        /**
         * The constructor does not set this; world assigns it only for ordinary planets, so home
         * worlds and moons keep the default 0.
         */
        public int airPalette;       // palette the atmosphere takes its colour from

        World(int theme, boolean moon, int picture, float seaLevel,
              float iceCaps, float snow, float variety,
              float clouds, float air, float lava, float dunes, float craters,
              int lights, boolean painted, int water, int land, float[] seed) {
            this.theme = theme;
            this.moon = moon;
            this.picture = picture;
            this.seaLevel = seaLevel;
            this.iceCaps = iceCaps;
            this.snow = snow;
            this.variety = variety;
            this.clouds = clouds;
            this.air = air;
            this.lava = lava;
            this.dunes = dunes;
            this.craters = craters;
            this.lights = lights;
            this.painted = painted;
            this.water = water;
            this.land = land;
            this.seed = seed;
        }
    }

    // Water colour of the home Earth.
    private static final int FALLBACK_WATER_EARTH = 0x3F76E4;

    // Ground colours by theme.
    private static final int[] GROUND = {
            0x77A84B,
            0xAB612F,
            0xAEC7E4,
            0x88827C,
            0x3C383E,
            0xCFAA75,
            0x7C7D7A,
    };

    /**
     * What a body looks like: its terrain theme, seas, ice, clouds, air and
     * colours, from its id, seed, kind and palette.
     */
    public static World world(long id, long seed, int kind, int palette) {
        // Kind 1 marks a moon. s is shared by every branch, while m only feeds the planet jitters
        // further down.
        boolean moon = kind == 1;
        float[] s = seeds(seed);
        long m = mix(seed ^ 0x574f524cL); // "WORL"

        // Earth and Namek take their surface from their painted maps.
        if (id == HOME_EARTH || id == CanonicalSolarSystem.NAMEK_ID) {
            // The id test runs before the moon test, so these two ids are always drawn as planets,
            // whatever kind is passed. They get theme 0, painted maps, no ice or clouds, full air
            // and the same sea level as ocean planets.
            boolean earth = id == HOME_EARTH;
            return new World(0, false, earth ? 0 : 1,
                    0.2027027f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f,
                    lights(seed, kind, id, palette), true,
                    earth ? FALLBACK_WATER_EARTH : 0x339966,
                    earth ? 0x89994E : 0xABD657, s);
        }

        PlanetTerrainShape.Theme type = PlanetTerrainShape.theme(id, moon, palette);
        // Clamps any theme ordinal past 6 to 6, the last GROUND entry, so GROUND[theme] never goes
        // out of range.
        int theme = Math.min(type.ordinal(), 6);

        if (moon) {
            // Every moon is bare and cratered; the home moon has fewer craters
            // and is drawn from its painted map.
            boolean home = id == HOME_MOON;
            // Moons get no sea, ice, snow, clouds, air, lava, dunes or night lights, and water
            // colour 0. Only crater density, ground colour and the painted flag tell the home moon
            // apart.
            return new World(6, true, -1,
                    0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f,
                    home ? 0.7f : 1f, 0, home, 0,
                    home ? 0x8B9297 : GROUND[6],
                    s);
        }

        // Palettes 6 and 7 and the exotic palettes are rare worlds.
        boolean rare = palette == 6 || palette == 7 || ExoticWorlds.planet(palette);

        // Seas depend on the terrain theme. Clouds depend on the surface style, and only terrain
        // palette 0 gets them.
        boolean sea = PlanetTerrainShape.ocean(type);
        boolean cloudy = PlanetSurfaceStyle.terrainPalette(palette) == 0;
        float seaLevel = sea ? 0.2027027f : 0f;

        float ice, air;
        float snow = 0f, variety = 0f;
        // Each theme sets ice and air, and only themes 0 and 3 also get snow and biome variety.
        // Jittered ice is its base ±0.15 from the low 16 bits of m; theme 0, for example, gives
        // 0.65 up to just under 0.95. Theme 2 is fully iced, and themes 4 and up have none.
        switch (theme) {
            case 0 -> {
                ice = 0.80f + (unit(m) - 0.5f) * 0.30f;
                snow = 0.80f;
                // rare worlds break up into fewer biomes
                variety = rare ? 0.25f : 1f;
                air = 1f;
            }
            case 1 -> {
                ice = 0.45f + (unit(m) - 0.5f) * 0.30f;
                air = 0.55f;
            }
            case 2 -> {
                ice = 1f;
                air = 0.6f;
            }
            case 3 -> {
                ice = 0.60f + (unit(m) - 0.5f) * 0.30f;
                snow = 0.50f;
                variety = rare ? 0.25f : 0.60f;
                air = 0.9f;
            }
            case 4 -> {
                ice = 0f;
                air = 0.7f;
            }
            default -> {
                ice = 0f;
                air = 0.85f;
            }
        }

        // Clouds use the next 16 bits of m so they do not track the ice jitter; a cloudy world
        // gets 0.38 up to just under 0.62.
        float cloud = cloudy ? 0.38f + 0.24f * unit(m >>> 16) : 0f;

        int water = PlanetSurfaceStyle.water(palette);
        // Exotic palettes take their own ground colour. Palettes 6 and 7 count as rare but keep
        // the theme's ground unless they are also exotic.
        int land = rare && ExoticWorlds.planet(palette)
                ? ExoticWorlds.color(palette)
                : GROUND[theme];

        // Theme 4 is flagged molten and theme 5 dunes. For airPalette, a common theme 1 world with
        // terrain palette 3 gets 1, while one with terrain palette 1 or 7 keeps its own palette.
        World look = new World(theme, false, -1,
                seaLevel, clamp(ice), snow, variety, cloud, air,
                theme == 4 ? 1f : 0f, // lava
                theme == 5 ? 1f : 0f, // dunes
                0f, // no craters on a planet
                lights(seed, kind, id, palette), false, water, land, s);
        // A common world whose terrain palette does not match its theme takes
        // its air colour from the theme instead.
        look.airPalette = (rare
                || Math.floorMod(PlanetSurfaceStyle.terrainPalette(palette), 6) == theme)
                ? palette : theme;
        return look;
    }

    /** Which night lights a body shows, from the faction that holds it. */
    public static int lights(long seed, int kind, long id, int palette) {
        // Only kinds 0 and 3 can show lights. Every other kind, moons included, returns
        // LIGHTS_NONE without asking for a faction.
        if (kind != 0 && kind != 3) return 0;
        int who = DeepSpaceEncounterService.factionForBody(seed, kind, id, palette);
        // Faction numbers map onto the LIGHTS_ values. Factions 1 and 4 share the warm look, and
        // any other faction gets none.
        if (who == 1 || who == 4) return 1;   // LIGHTS_WARM
        if (who == 2) return 2;               // LIGHTS_RANKS
        if (who == 3) return 3;               // LIGHTS_DYING
        return 0;
    }

    /** A light colour with its hue kept by the given amount and the rest turned to white. */
    public static float[] sunlight(int sky, float density) {
        // Unpacks the low 24 bits as RGB in 0..1; any alpha byte is ignored.
        float r = ((sky >> 16) & 255) / 255f;
        float g = ((sky >> 8) & 255) / 255f;
        float b = (sky & 255) / 255f;
        float top = Math.max(r, Math.max(g, b));
        // A black or nearly black sky has no hue to keep, so the light is plain white.
        if (top < 0.001f) return new float[]{1f, 1f, 1f};
        // Unit brightness first, so a dim colour gives the same hue as a bright one.
        float unitR = r / top, unitG = g / top, unitB = b / top;
        // Density is clamped to 0..1, then each channel is blended from white toward the unit
        // colour. Sky 0x202040 has top 0.251 and unit colour (0.5, 0.5, 1), so density 0.5 gives
        // (0.75, 0.75, 1) and density 1 gives (0.5, 0.5, 1).
        float d = Math.min(1f, Math.max(0f, density));
        return new float[]{1f - d * (1f - unitR),
                1f - d * (1f - unitG), 1f - d * (1f - unitB)};
    }

    /** Three per-body offsets in [0, 97), from successive hashes of the seed. */
    public static float[] seeds(long seed) {
        // Each hash feeds the next through a different xor salt, so the three offsets differ even
        // though they share one seed.
        long a = mix(seed);
        long b = mix(a ^ 0x9E3779B97F4A7C15L);
        long c = mix(b ^ 0xC2B2AE3D27D4EB4FL);
        return new float[]{unit(a) * 97f, unit(b) * 97f, unit(c) * 97f};
    }

    private static float unit(long m) {
        // The low 16 bits over 65536, which runs from 0 up to 65535/65536 and is never exactly 1.
        // Callers shift the hash first to pick other slices.
        return (m & 0xFFFFL) / 65536f;
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : Math.min(f, 1f);
    }

    private static long mix(long z) {
        // Adding a constant before the splitmix64 finalizer means a zero seed does not hash to
        // zero.
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // ── Gas giants ──

    public static final int LIGHTS_NONE = 0;
    public static final int LIGHTS_WARM = 1;
    public static final int LIGHTS_RANKS = 2;
    public static final int LIGHTS_DYING = 3;

    public static final class Gas {
        public final int palette;
        public final int variant;   // which of the four band paintings
        public final float storms;  // how many storms live in it: 1, 2 or 3
        public final int accent;    // the storm colour
        public final float[] seed;

        Gas(int palette, int variant, float storms, int accent, float[] seed) {
            this.palette = palette;
            this.variant = variant;
            this.storms = storms;
            this.accent = accent;
            this.seed = seed;
        }
    }

    // Storm colours by palette.
    private static final int[] STORM = {0x9E4D33, 0xB84724, 0xE6F2FF,
            0x804DB3, 0x338073, 0xCC8033};

    public static Gas gas(long seed, int palette) {
        // Palettes wrap into 0..5 and variants into 0..3, the same ranges SpaceMaps.strip indexes
        // its band strips by.
        int p = Math.floorMod(palette, 6);
        long m = mix(seed ^ 0x474153L); // "GAS"
        // The variant comes straight from the seed, not from the hash. Storms take bits 8 and up
        // of m, giving 1, 2 or 3.
        return new Gas(p,
                (int) Math.floorMod(seed, 4L),
                1 + (int) Math.floorMod(m >>> 8, 3L),
                STORM[p], seeds(seed));
    }
}

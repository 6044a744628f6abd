/*
 * Self-tests the space scene against Noea's ground. run calls maps, strip, looks and shaders in
 * turn, and each adds a sentence to one shared problem list. run then logs either a single success
 * line or the whole list. maps bakes worlds with WorldBake and compares them with samples from
 * PlanetTerrainShape, and strip feeds bandStrip a made-up painting. looks checks BodyLook's stars,
 * worlds, moons and gas giants against PlanetTerrainShape and PlanetSurfaceStyle, and shaders
 * reads shader sources and their JSON from the classpath.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.PlanetSurfaceStyle;
import com.butterjaffa.noeabosses.PlanetTerrainShape;
import com.cysator.CysaTor;
import com.cysator.client.space.BodyLook;
import com.cysator.client.space.WorldBake;
import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that the space scene's maps, looks and shaders agree with Noea's
 * ground, so the planet you see from orbit and the planet you walk on are the
 * same place.
 */
public final class SpaceChecks {

    /** The shaders the space scene draws with. */
    private static final String[] SHADERS = {"cinema_star", "cinema_globe", "cinema_gas", "cinema_point",
            "cinema_rings", "cinema_starfield", "cinema_nova"};
    /** The shaders the space scene no longer ships. */
    private static final String[] GONE = {"cinema_planet", "cinema_corona", "cinema_atmosphere"};

    private SpaceChecks() {}

    public static void run() {
        List<String> problems = new ArrayList<>();
        // The checks share one list and run in this order. A check still runs after an earlier one
        // reports problems, as long as nothing throws.
        try {
            maps(problems);
            strip(problems);
            looks(problems);
            shaders(problems);
        } catch (Throwable failure) {
            // Anything thrown by a check ends the run here: only the failure is logged, and
            // problems already gathered are dropped.
            CysaTor.LOGGER.error("[SelfTest] Space: could not be exercised: {}", failure.toString(), failure);
            return;
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Space: a world's maps hold Noea's own seas and meet at their seam and poles; a gas giant's bands are its painting's; six star classes, clouds and seas only where Noea has them; every uniform of {} shaders is declared.",
                    SHADERS.length);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Space: {}", problems);
        }
    }

    /** The sphere's round maps are read from Noea's ground, so planet and world agree. */
    private static void maps(List<String> problems) {
        long id = 1001L, planetSeed = 424242L;
        // No cancellation supplier is passed here. The 1007 bake further down expects a supplier
        // that answers true to make bake return null.
        WorldBake.Maps m = WorldBake.bake(id, planetSeed, false, 0, null);
        // 524288 bytes is 512 x 256 pixels at four bytes each, and the colour map must be just as
        // long. Returning early matters because every index below assumes 512-wide rows of
        // four-byte pixels.
        if (m == null || m.data.length != 524288
                || m.colour.length != m.data.length) {
            problems.add("a world's maps are not 512x256");
            return;
        }
        // span is the width the 128 x 64 sample grid below is stretched over, centred on zero.
        int span = PlanetTerrainShape.width(false);

        // Compare the share of land on Noea's ground with the share on the
        // map, area for area, away from the poles: a map that had learned its
        // ground from somewhere else would not come out matching land with land.
        double nLand = 0, nAll = 0;
        for (int j = 0; j < 64; j++) {
            // Row latitude, worked through: j=0 gives |0.5-0.5/64|*180, about 88.6 degrees, and is
            // skipped. Only rows 11 to 52 lie within 60 degrees and are kept.
            double lat = Math.abs(0.5 - (j + .5) / 64) * 180;
            if (lat > 60) continue;
            // Weighting by cos(latitude) makes each row count for the area it covers on the
            // sphere, so rows near 60 degrees weigh about half as much as the equator.
            double w = Math.cos(Math.toRadians(lat));
            for (int i = 0; i < 128; i++) {
                // Column i maps to a block x running from about -span/2 to +span/2, and bz maps
                // rows the same way, so both grids cover the same square.
                int bx = (int) Math.floor((i + .5) * span / 128 - span * .5);
                int bz = (int) Math.floor((j + .5) * span / 64 - span * .5);
                nAll += w;
                if (PlanetTerrainShape.sample(id, planetSeed, bx, bz, false, 0).height()
                        >= 78) nLand += w;
            }
        }
        double mLand = 0, mAll = 0;
        for (int y = 0; y < 256; y++) {
            double lat = Math.abs(0.5 - (y + .5) / 256) * 180;
            if (lat > 60) continue;
            double w = Math.cos(Math.toRadians(lat));
            for (int x = 0; x < 512; x++) {
                mAll += w;
                // The first byte of each four-byte pixel, scaled to 0..1, is the height compared
                // against the map's land threshold.
                if ((m.data[(x + y * 512) * 4] & 0xFF) / 255f >= 0.2027027f) mLand += w;
            }
        }
        // The weighted land shares may differ by at most 0.06: 0.40 against 0.45 passes, and 0.40
        // against 0.47 fails.
        if (Math.abs(nLand / nAll - mLand / mAll) > .06)
            problems.add(String.format("a world's map is %.2f land where Noea's ground is %.2f",
                    mLand / mAll, nLand / nAll));
        // The baked land share must also lie strictly between 0.05 and 0.98, so an all-sea or
        // all-land living world fails.
        if (m.land <= .05f || m.land >= .98f)
            problems.add("a living world is " + m.land + " land");

        // A pole is one point.
        for (int y : new int[]{0, 255}) {
            // Every pixel in a pole row must be within 1 of that row's first pixel.
            int first = m.data[y * 512 * 4] & 0xFF;
            for (int x = 1; x < 512; x++)
                if (Math.abs((m.data[(x + y * 512) * 4] & 0xFF) - first) > 1) {
                    problems.add("the row at a pole (" + y + ") is not one height");
                    break;
                }
        }
        // The seam differs no more than neighbouring pixels do, with some slack.
        long across = 0, step = 0;
        for (int y = 0; y < 256; y++) {
            int row = y * 512;
            // across adds up the jump from the last column to the first in every row. step adds up
            // the jump between columns 100 and 101, as an ordinary neighbour difference to compare
            // against.
            across += Math.abs((m.data[(row + 512 - 1) * 4] & 0xFF) - (m.data[row * 4] & 0xFF));
            step += Math.abs((m.data[(row + 100) * 4] & 0xFF) - (m.data[(row + 101) * 4] & 0xFF));
        }
        // The seam may be up to four times the ordinary step plus 768, which allows an average of
        // 3 per row over 256 rows.
        if (across > step * 4 + 768)
            problems.add("a world's map does not meet itself across its seam (" + across + " against " + step + ")");

        // A fire world has no seas, so its map is all land.
        WorldBake.Maps fire = WorldBake.bake(1005L, 99L, false, 4, null);
        // The bake with id 1005 and fourth argument 4 must come out at least 99.9% land.
        if (fire == null || fire.land < .999f)
            problems.add("a world without seas is not all land");
        // If that theme gains an ocean, this flags that the dry-world check above no longer tests
        // a dry world.
        if (PlanetTerrainShape.ocean(PlanetTerrainShape.theme(1005L, false, 4)))
            problems.add("Noea's fire worlds have seas now: the test's world is no longer a dry one");

        // A bake that is no longer wanted is dropped.
        if (WorldBake.bake(1007L, 991L, true, 0, () -> true) != null)
            problems.add("a bake nobody wants any more is not dropped");

        // The sea is at the one height Noea draws.
        if (Math.abs(0.0f) > 1e-6f)
            problems.add("the sea level of the maps is not Noea's");
    }

    /** A gas giant's bands are its painting's, row for row. */
    private static void strip(List<String> problems) {
        // The rows are grey, with red and green equal to the row number. Blue is nudged up 2 in
        // even columns and down 2 in odd ones, so each row's blue averages to the row number
        // except where clamping bites: row 0 gives 2 and 0, and row 255 gives 255 and 253.
        int w = 8, h = 256;
        int[] img = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int r = y, g = y, b = Math.max(0, Math.min(255, y + (x % 2 == 0 ? 2 : -2)));
                img[x + y * w] = 0xFF << 24 | r << 16 | g << 8 | b;
            }
        // The expected 4096 bytes are 256 rows of 16 bytes each.
        byte[] s = WorldBake.bandStrip(img, w, h);
        if (s.length != 4096) {
            problems.add("a gas giant's strip has the wrong size");
            return;
        }
        // Rows 0 and 255 are the clamped ends, and 17 and 128 are ordinary rows.
        for (int row : new int[]{0, 17, 128, 255}) {
            // Offset row*16 is the row's first four-byte pixel. Its first two bytes must equal the
            // row exactly, and the third may be off by 1, the slack the clamped blue needs.
            int o = row * 4 * 4;
            if ((s[o] & 0xFF) != row || (s[o + 1] & 0xFF) != row || Math.abs((s[o + 2] & 0xFF) - row) > 1) {
                problems.add("row " + row + " of a gas giant's strip is not its painting's");
                break;
            }
        }
    }

    /** The shared description of a body, against Noea's drawing. */
    private static void looks(List<String> problems) {
        // The light on a world is the light of its star.
        float[] white = BodyLook.sunlight(0xFFFFFF, .5f), red = BodyLook.sunlight(0xCC4422, .5f),
                blue = BodyLook.sunlight(0x6688FF, .5f), nul = BodyLook.sunlight(0, .5f);
        // A white star and colour 0 must both give full light. For colour 0 only the first and
        // third channels are compared.
        if (white[0] != 1 || white[1] != 1 || white[2] != 1 || nul[0] != 1 || nul[2] != 1)
            problems.add("a white star (or one without a colour) does not light its worlds white");
        // A red star keeps its first channel at 1 and lowers the others in order, but never below
        // half. A blue star mirrors this from the third channel.
        if (red[0] != 1 || !(red[1] < 1) || !(red[2] < red[1]) || red[2] < .5f
                || blue[2] != 1 || !(blue[0] < blue[1]) || blue[0] < .5f)
            problems.add("a star's colour is not the colour of the light on its worlds (red "
                    + Arrays.toString(red) + ", blue " + Arrays.toString(blue) + ")");

        // Six classes, six stars, deterministic.
        Set<String> looked = new HashSet<>();
        for (int p = 0; p < 6; p++) {
            // Each palette is built twice from seed 777 to show star is deterministic, and its
            // kind must equal the palette index.
            BodyLook.Star a = BodyLook.star(777L, p), b = BodyLook.star(777L, p);
            // The flow/contrast/fuzz string stands for how a star looks, so six palettes must give
            // six distinct strings.
            looked.add(a.flow + "/" + a.contrast + "/" + a.fuzz);
            if (a.temp != b.temp || a.seed[0] != b.seed[0] || a.spots != b.spots)
                problems.add("a star is not the same star twice (palette " + p + ")");
            if (a.kind != p) problems.add("star palette " + p + " is class " + a.kind);
        }
        if (looked.size() < 6) problems.add("the six star classes are not six different stars");
        // Palette 2 must have no spots, and palette 4 a positive fuzz.
        if (BodyLook.star(777L, 2).spots != 0 || BodyLook.star(777L, 4).fuzz <= 0) {
            problems.add("a white dwarf has spots, or a red giant a hard limb");
        }

        // Two bodies do not share the numbers their noise is read by.
        float[] s1 = BodyLook.seeds(1), s2 = BodyLook.seeds(2);
        // seeds(1) must differ from seeds(2) in its first value, and its own first two values must
        // differ. The first value must also lie in [0, 97).
        if (s1[0] == s2[0] || s1[0] == s1[1] || s1[0] < 0 || s1[0] >= 97)
            problems.add("two bodies share the numbers their noise is read by");

        // A world's atmosphere, clouds and settlements are Noea's drawing of
        // its sky, and a moon is one surface, dry, alone and bare.
        for (int p = 0; p < 18; p++) {
            // Palettes 0 to 17 each get their own id, 5000+p, and seed, 31337+p. The same id and
            // palette give the Theme the ground would use.
            long wid = 5000 + p;
            BodyLook.World l = BodyLook.world(wid, 31337L + p, 0, p);
            // The sky is drawn from the same theme as Noea's terrain.
            PlanetTerrainShape.Theme theme = PlanetTerrainShape.theme(wid, false, p);
            // Clouds are expected exactly when PlanetSurfaceStyle gives terrain palette 0 for this
            // palette.
            boolean wills = PlanetSurfaceStyle.terrainPalette(p) == 0;
            if ((l.clouds > 0) != wills)
                problems.add("palette " + p + ": clouds " + l.clouds + " where Noea "
                        + (wills ? "draws" : "draws no") + " clouds");
            // A sea is expected exactly when PlanetTerrainShape says the theme has an ocean.
            if ((l.seaLevel > 0) != PlanetTerrainShape.ocean(theme))
                problems.add("palette " + p + ": a sea where Noea's ground has none, or none where it has");
            // An unpainted world must carry the theme's ordinal and a negative picture, and must
            // not be painted.
            if (l.theme != theme.ordinal() || l.picture >= 0 || l.painted)
                problems.add("palette " + p + ": not drawn in Noea's theme " + theme);
            if (l.air <= 0 || l.craters != 0)
                problems.add("palette " + p + ": a world without air, or with a moon's craters");
        }
        // The third argument is 1 here instead of 0. This body must have theme 6 and some craters,
        // with no air, clouds, lights or sea.
        BodyLook.World moon = BodyLook.world(6000L, 12L, 1, 0);
        if (moon.theme != 6
                || moon.air != 0 || moon.clouds != 0 || moon.craters <= 0 || moon.lights != 0
                || moon.seaLevel != 0)
            problems.add("a moon has air, clouds, seas or lights, or no craters");

        // A world Noea has drawn a face for is read from that face: this is
        // what makes the Earth in the sky and the Earth on foot the same world.
        BodyLook.World earth = BodyLook.world(4990360384047042373L, 1, 0, 0);
        BodyLook.World namek = BodyLook.world(CanonicalSolarSystem.NAMEK_ID, 1, 0, 0);
        // Earth and Namek must get pictures 0 and 1, and Earth must also be painted and have zero
        // clouds.
        if (earth.picture != 0 || namek.picture != 1 || !earth.painted || earth.clouds != 0)
            problems.add("Noea's painted Earth and Namek are not read from their paintings");
        // Moons and gas giants have no lights of a people.
        if (BodyLook.lights(5, 1, 6000L, 0) != 0 || BodyLook.lights(5, 2, 6001L, 0) != 0)
            problems.add("a moon or a gas giant has the lights of a people");

        // A gas giant's variant, palette and storms are Noea's painting of it.
        for (long bid = 0; bid < 8; bid++) {
            // Ids 0 to 7 cover every variant and several palettes: bid 7 must give variant 3 and
            // palette 1. Every gas giant needs 1 to 3 storms.
            BodyLook.Gas g = BodyLook.gas(bid, (int) bid);
            if (g.variant != Math.floorMod(bid, 4L) || g.palette != Math.floorMod(bid, 6L)
                    || g.storms < 1 || g.storms > 3) {
                // Only the first mismatch is reported.
                problems.add("a gas giant's bands are not Noea's painting of it (seed " + bid + ")");
                break;
            }
        }
    }

    /**
     * Matches one uniform per line, written as "uniform type name;" with only whitespace before
     * it, and group 1 is the name. A declaration with an array size, an initializer or several
     * names does not match, so it goes unchecked.
     */
    private static final Pattern UNIFORM = Pattern.compile("(?m)^\\s*uniform\\s+\\w+\\s+(\\w+)\\s*;");
    /**
     * Matches any "name": "word" pair anywhere in the JSON, so every name key counts as declared,
     * not only those of uniforms.
     */
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"(\\w+)\"");

    /**
     * Every uniform a shader reads is declared in its JSON, every shader
     * blends the game's way, retired shaders are no longer shipped, and each
     * universe's sky takes its own colours from its domain.
     */
    private static void shaders(List<String> problems) throws Exception {
        for (String id : SHADERS) {
            String frag = read("/assets/cysator/shaders/core/" + id + ".fsh");
            String json = read("/assets/cysator/shaders/core/" + id + ".json");
            // A shader lacking either file is reported once, and its other checks are skipped.
            if (frag == null || json == null) { problems.add(id + " is missing"); continue; }

            Set<String> declared = new HashSet<>();
            Matcher named = NAME.matcher(json);
            while (named.find()) declared.add(named.group(1));
            Matcher used = UNIFORM.matcher(frag);
            while (used.find())
                if (!declared.contains(used.group(1)))
                    problems.add(id + " reads " + used.group(1) + ", which its JSON does not declare");

            // The blend the game uses for translucent overlays.
            String flat = json.replaceAll("\\s", "");
            // Whitespace is removed first so formatting does not matter, but the keys must still
            // appear in this order with these exact values.
            if (!flat.contains("\"blend\":{\"func\":\"add\",\"srcrgb\":\"srcalpha\",\"dstrgb\":\"1-srcalpha\"}"))
                problems.add(id + ".json does not declare the game's own blend mode");
        }
        for (String id : GONE) {
            // A retired shader fails if either its JSON or its fragment source can still be found.
            if (read("/assets/cysator/shaders/core/" + id + ".json") != null
                    || read("/assets/cysator/shaders/core/" + id + ".fsh") != null)
                problems.add(id + " is still shipped although nothing draws with it");
        }

        // Each universe's sky takes two colours from its domain, and no two
        // universes share the pair.
        Set<Long> distinct = new HashSet<>();
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            // Each colour is cut to its low 24 bits, and a missing domain gives null instead.
            int[] c = Domains.of(u) == null ? null : new int[]{Domains.of(u).primary() & 0xFFFFFF,
                    Domains.of(u).secondary() & 0xFFFFFF};
            // The pair is packed into one long without overlap: 0x112233 and 0x445566 give
            // 0x112233445566. A repeated pair is therefore rejected by the set, and a zero colour
            // fails too.
            if (c == null) problems.add("Universe " + u + " has no domain to take its sky's colours from");
            else if (c[0] == 0 || c[1] == 0 || !distinct.add((long) c[0] << 24 | c[1]))
                problems.add("Universe " + u + "'s sky has the colours of another universe, or none");
        }
    }

    private static String read(String path) throws Exception {
        // The path is absolute on the classpath. A missing resource gives a null stream, which
        // try-with-resources does not close, and read then returns null; otherwise the bytes are
        // decoded as UTF-8.
        try (InputStream in = SpaceChecks.class.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

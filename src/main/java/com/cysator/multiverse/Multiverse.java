/*
 * Keeps twelve universes at fixed centres and a cached planet list for each, stored as overworld
 * saved data. A position belongs to the universe with the nearest centre. planets and find survey
 * a universe lazily by scanning Noea's galaxy around its centre, while known, knownCount and
 * universeOf only read the cache plus canonical and custom bodies. It also remembers super dragon
 * ball marker positions tied to one seed and scheme, dropping them all when either changes.
 * Everything is written by the save method and read back by load, and a stored survey is never
 * repeated.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyCatalog;
import com.butterjaffa.noeabosses.V095CustomDefinitionRegistry;
import com.butterjaffa.noeabosses.V095ServerPolicySnapshot;
import com.cysator.CysaTor;
import com.cysator.divine.Sanctuaries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The twelve numbered universes.
 *
 * <p>Universe 7 is home; the other eleven sit evenly spaced on a ring around
 * it. Each universe's procedural planets are surveyed from Noea's star field
 * on first use and remembered, so later lookups are not scans.
 *
 * <p>A survey first looks within {@value #FIRST_SURVEY} blocks of the
 * universe's centre and only widens to {@value #WIDE_SURVEY} blocks when that
 * found too few planets.
 */
public final class Multiverse extends SavedData {

    /**
     * Universe ids run from 1 to COUNT inclusive.
     */
    public static final int COUNT = 12;

    /** The player's home system. */
    public static final int HOME = 7;

    private static final String NAME = "cysator_multiverse";
    /**
     * Written on save but not consulted by load.
     */
    private static final int VERSION = 1;

    /** How far the other universes sit from home at (-175, 700). */
    private static final double RING_RADIUS = 131_072.0D;

    /** First-pass survey radius. */
    private static final double FIRST_SURVEY = 5_000.0D;

    /** The fallback radius, when the first pass found too few planets. */
    private static final double WIDE_SURVEY = 9_000.0D;

    /** Fewer planets than this in the first pass widens the survey. */
    private static final int MIN_PLANETS = 10;

    /** How many planets a survey keeps for a universe other than home. */
    private static final int MAX_PLANETS = 24;

    /** How many procedural planets a survey keeps for home. */
    private static final int MAX_HOME_PROCEDURAL = 12;

    /** A discovered body, as far as the universe graph is concerned. */
    public record Planet(long id, long seed, double x, double y, double z,
                         int kind, int palette, int tier, String name,
                         boolean canonical) {

        /** Body kinds 2 and 4 are not landing targets. */
        public boolean landable() {
            // Kinds 2 and 4 are excluded; every other kind, including unknown ones, counts as
            // landable.
            return kind != 2
                    && kind != 4;
        }
    }

    /** One universe: where it sits, and what it holds. */
    public static final class Universe {

        public final int id;
        public final double centreX;
        public final double centreZ;
        /**
         * -1 marks an unsurveyed universe; a survey stores the space level's game time here, even
         * when it found nothing.
         */
        long surveyedAt = -1L;
        /**
         * Holds only procedurally surveyed planets; canonical and custom bodies are added at read
         * time by known.
         */
        final List<Planet> planets = new ArrayList<>();

        Universe(int id, double centreX, double centreZ) {
            this.id = id;
            this.centreX = centreX;
            this.centreZ = centreZ;
        }

        public boolean surveyed() {
            return surveyedAt >= 0L;
        }

        public boolean home() {
            return id == HOME;
        }
    }

    /**
     * Indexed by universe id, so slot 0 is never filled.
     */
    private final Universe[] universes = new Universe[COUNT + 1];

    /**
     * The super dragon balls, one slot per star, recorded under the seed and
     * scheme they were found with.
     */
    private final long[] superBalls = new long[8];
    /**
     * Bitmask of stored stars: star n is bit 1 << n, so star 3 sets bit 8 and bit 0 is never used.
     */
    private int superBallsKnown;
    /**
     * The seed every stored marker belongs to.
     */
    private long superBallSeed;

    /** The catalogue scheme the markers were recorded under. */
    private int superBallScheme;

    private Multiverse() {
        // Fresh data places every universe at its computed layout centre; load may replace these
        // with stored centres.
        for (int u = 1; u <= COUNT; u++) {
            double[] centre = layout(u);
            universes[u] = new Universe(u, centre[0], centre[1]);
        }
    }

    /**
     * Where a universe sits: home at (-175, 700), the other eleven evenly
     * spaced on a ring around it, each snapped to the centre of a 256-block
     * cell.
     */
    private static double[] layout(int universe) {
        // Home is not snapped to the 256-block grid.
        if (universe == HOME) {
            return new double[] {-175.0D, 700.0D};
        }
        // Eleven slots share the ring; home takes none.
        int slot = universe < HOME ? universe - 1 : universe - 2;
        // Angle steps of 2π/11; universe 1 takes slot 0 at angle 0 and universe 8 takes slot 6,
        // because 7 is skipped.
        double angle = slot * (TWO_PI / (COUNT - 1));
        // For universe 1 this gives cx = -175 + 131,072 = 130,897 and cz = 700 before snapping.
        double cx = -175.0D + Math.cos(angle) * RING_RADIUS;
        double cz = 700.0D + Math.sin(angle) * RING_RADIUS;
        // Snapping moves the centre to the middle of its 256-block cell: 130,897 becomes 511 × 256
        // + 128 = 130,944, and 700 becomes 2 × 256 + 128 = 640.
        return new double[] {
                Math.floor(cx / 256.0D) * 256.0D + 128.0D,
                Math.floor(cz / 256.0D) * 256.0D + 128.0D
        };
    }

    private static final double TWO_PI = Math.PI * 2.0D;

    /** The centre of any universe; an invalid id gives home's. */
    public static double[] layoutCentre(int universe) {
        // Static, so it gives computed layout centres, never centres read back from a save.
        return layout(valid(universe) ? universe : HOME);
    }

    public static Multiverse get(MinecraftServer server) {
        // Stored in the overworld's data storage under NAME, read through load or built fresh on
        // first access.
        return server.m_129783_().m_8895_().m_164861_(
                Multiverse::load, Multiverse::new, NAME);
    }

    public static boolean valid(int universe) {
        return universe >= 1 && universe <= COUNT;
    }

    /**
     * The marker for a star, or null unless it was kept under this very seed
     * and scheme.
     */
    public BlockPos superBall(long seed, int star, int scheme) {
        // Star numbers 1 to 7 index the array; a marker counts only if its bit is set and the seed
        // and scheme match the stored ones exactly.
        if (star < 1 || star > 7
                || superBallSeed != seed || superBallScheme != scheme
                || (superBallsKnown & (1 << star)) == 0) {
            return null;
        }
        // The marker is kept as a packed long and unpacked to a position here.
        return BlockPos.m_122022_(superBalls[star]);
    }

    public void keepSuperBall(long seed, int star, BlockPos at, int scheme) {
        if (star < 1 || star > 7) {
            return;
        }
        if (superBallSeed != seed || superBallScheme != scheme) {
            // A different seed or scheme: the old markers no longer apply.
            superBallsKnown = 0;
            superBallSeed = seed;
            superBallScheme = scheme;
        }
        // Stored packed; markers of other stars under the same seed and scheme are kept.
        superBalls[star] = at.m_121878_();
        superBallsKnown |= 1 << star;
        m_77762_();
    }

    public Universe universe(int id) {
        // Ids outside 1 to 12 give null.
        return valid(id) ? universes[id] : null;
    }

    /** Which universe a position belongs to: the one with the nearest centre. */
    public int universeAt(double x, double z) {
        // Squared distances suffice for comparison; ties go to the lower id because only a
        // strictly smaller distance replaces the best.
        int best = HOME;
        double bestDistance = Double.MAX_VALUE;
        for (int u = 1; u <= COUNT; u++) {
            Universe universe = universes[u];
            double distance = (universe.centreX - x) * (universe.centreX - x)
                    + (universe.centreZ - z) * (universe.centreZ - z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = u;
            }
        }
        return best;
    }

    /** The universe's planets, surveying it first if it has not been. */
    public List<Planet> planets(MinecraftServer server, int universe) {
        Universe u = universe(universe);
        if (u == null) {
            return List.of();
        }
        // A universe is surveyed at most once; afterwards only the cached list is read.
        if (!u.surveyed()) {
            survey(server, u);
        }
        return known(universe);
    }

    /**
     * The planets known in a universe, surveying nothing: the canonical and
     * custom bodies that lie in it, then its surveyed planets.
     */
    public List<Planet> known(int universe) {
        Universe u = universe(universe);
        if (u == null) {
            return List.of();
        }
        List<Planet> out = new ArrayList<>();
        for (CanonicalSolarSystem.Body body : CanonicalSolarSystem.bodies()) {
            // The sun and kind-4 bodies are never listed, and a canonical body belongs to
            // whichever universe centre is nearest.
            if (body.id() != CanonicalSolarSystem.SUN_ID
                    && body.kind() != 4
                    && universeAt(body.x(), body.z()) == universe) {
                out.add(new Planet(body.id(), body.seed(), body.x(), body.y(), body.z(),
                        body.kind(), body.palette(), body.tier(), body.name(), true));
            }
        }
        for (V095CustomDefinitionRegistry.PlanetDefinition planet : customPlanets()) {
            if (planet.bodyKind() != 4
                    && universeAt(planet.x(), planet.z()) == universe) {
                // Custom bodies are flagged canonical too, unlike surveyed planets.
                out.add(new Planet(planet.numericId(), planet.seed(), planet.x(), planet.y(), planet.z(),
                        planet.bodyKind(), planet.palette(), planet.tier(), planet.displayName(), true));
            }
        }
        // The result lists canonical bodies first, then custom ones, then surveyed planets.
        for (Planet planet : u.planets) {
            // Planets crowding a sanctuary are left out.
            if (Sanctuaries.crowds(planet.x(), planet.y(), planet.z(), 260.0D)) {
                continue;
            }
            out.add(planet);
        }
        return out;
    }

    /**
     * How many planets a universe is known to hold; -1 for an invalid
     * universe, or one not yet surveyed that holds none.
     */
    public int knownCount(int universe) {
        Universe u = universe(universe);
        if (u == null) {
            return -1;
        }
        int known = known(universe).size();
        // 0 comes back only for a surveyed universe that holds nothing, so -1 means unsurveyed
        // with nothing known; an unsurveyed universe holding canonical bodies still reports their
        // count.
        return u.surveyed() || known > 0 ? known : -1;
    }

    /** One planet of this universe by id, or null. */
    public Planet find(MinecraftServer server, int universe, long planetId) {
        // Goes through planets, so a lookup in an unsurveyed universe triggers its survey.
        for (Planet planet : planets(server, universe)) {
            if (planet.id() == planetId) {
                return planet;
            }
        }
        return null;
    }

    /**
     * The universe a planet belongs to, surveying nothing; 0 if none.
     *
     * <p>Canonical and custom bodies are placed by their position before any
     * surveyed record is consulted.
     */
    public int universeOf(MinecraftServer server, long planetId) {
        // Canonical ids are checked before custom ones, and both before surveyed records.
        var canonical = CanonicalSolarSystem.body(planetId);
        if (canonical != null) {
            return universeAt(canonical.x(), canonical.z());
        }
        for (var planet : customPlanets()) {
            if (planet.numericId() == planetId) {
                return universeAt(planet.x(), planet.z());
            }
        }
        // Only universes already surveyed or loaded with planets can match here.
        for (int u = 1; u <= COUNT; u++) {
            for (Planet planet : universes[u].planets) {
                if (planet.id() == planetId) {
                    return u;
                }
            }
        }
        return 0;
    }

    private static List<V095CustomDefinitionRegistry.PlanetDefinition> customPlanets() {
        // Custom planets count only while the server policy enables them; any runtime exception
        // from either lookup is treated as no custom planets.
        try {
            return V095ServerPolicySnapshot.current().customPlanetDefinitionsEnabled()
                    ? V095CustomDefinitionRegistry.current().planets() : List.of();
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Rebuilds the custom list on every call, and scan calls it once for each candidate body.
     */
    private static boolean isCustom(long id) {
        for (var planet : customPlanets()) {
            if (planet.numericId() == id) {
                return true;
            }
        }
        return false;
    }

    // ----- survey --------------------------------------------------------

    /**
     * One bounded query against Noea's generator for a universe, widened once
     * if the first pass found too few planets.
     */
    private void survey(MinecraftServer server, Universe u) {
        // Without the space level the universe stays unsurveyed, so the next planets call tries
        // again.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        if (space == null) {
            return;
        }
        long started = System.nanoTime();
        // Home keeps 12 procedural planets and the others 24; the widening threshold is min(limit,
        // 10), which is 10 in both cases.
        int limit = u.home() ? MAX_HOME_PROCEDURAL : MAX_PLANETS;
        List<Planet> found = scan(space, u, FIRST_SURVEY, limit);
        // E.g. 7 planets within 5,000 blocks triggers a fresh scan to 9,000, whose result replaces
        // the first rather than adding to it.
        if (found.size() < Math.min(limit, MIN_PLANETS)) {
            found = scan(space, u, WIDE_SURVEY, limit);
        }
        u.planets.clear();
        u.planets.addAll(found);
        // Stamping the game time marks the universe surveyed even with zero planets, so it is
        // never surveyed again.
        u.surveyedAt = space.m_46467_();
        m_77762_();
        CysaTor.LOGGER.info("[Multiverse] Surveyed Universe {}: {} planets from Noea's generator in {} ms.",
                u.id, found.size(), (System.nanoTime() - started) / 1_000_000L);
    }

    private static List<Planet> scan(ServerLevel space, Universe u, double range, int limit) {
        // The scan is centred at height 110 above the universe's centre.
        Vec3 origin = new Vec3(u.centreX, 110.0D, u.centreZ);
        List<Planet> out = new ArrayList<>();
        for (DeepSpaceLandmarksPacket.Entry body : DeepSpaceEvents.galaxyBodiesWithoutTreasure(
                space, origin, range)) {
            // The limit is checked before filtering, so the loop stops as soon as limit planets
            // are kept.
            if (out.size() >= limit) {
                break;
            }
            // Only type-0 bodies of kind 0 or 3 within range, and none that
            // are canonical, custom or crowding a sanctuary.
            if (body.type() != 0
                    || (body.bodyKind() != 0
                        && body.bodyKind() != 3)
                    || CanonicalSolarSystem.isCanonical(body.id())
                    || isCustom(body.id())
                    || origin.m_82531_(body.x(), body.y(), body.z()) > range * range
                    || Sanctuaries.crowds(body.x(), body.y(), body.z(), 260.0D)) {
                // Skipped bodies do not count toward the limit; the range test compares squared
                // distances, e.g. against 25,000,000 for a 5,000-block survey.
                continue;
            }
            // The tier is derived from the body's seed and kind.
            int tier = DeepSpaceEvents.navigationTier(
                    body.seed(), body.bodyKind());
            // Surveyed planets get generated names and are never flagged canonical.
            out.add(new Planet(body.id(), body.seed(), body.x(), body.y(), body.z(),
                    body.bodyKind(), body.palette(), tier, GalaxyCatalog.generatedName(body), false));
        }
        return out;
    }

    // ----- persistence ---------------------------------------------------

    public static Multiverse load(CompoundTag tag) {
        Multiverse data = new Multiverse();
        // Type 10 reads compound entries only.
        ListTag list = tag.m_128437_("universes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int id = entry.m_128451_("id");
            // Entries with an id outside 1 to 12 are dropped; universes missing from the tag keep
            // their layout centres.
            if (!valid(id)) {
                continue;
            }
            // Stored centres replace the computed layout, so universeAt uses whatever was saved.
            Universe u = new Universe(id, entry.m_128459_("cx"), entry.m_128459_("cz"));
            // Without a "surveyed" key the universe loads as unsurveyed even if planets were
            // stored.
            u.surveyedAt = entry.m_128441_("surveyed") ? entry.m_128454_("surveyed") : -1L;
            ListTag planets = entry.m_128437_("planets", 10);
            for (int p = 0; p < planets.size(); p++) {
                CompoundTag pt = planets.m_128728_(p);
                u.planets.add(new Planet(pt.m_128454_("id"), pt.m_128454_("seed"),
                        pt.m_128459_("x"), pt.m_128459_("y"), pt.m_128459_("z"),
                        pt.m_128451_("kind"), pt.m_128451_("palette"), pt.m_128451_("tier"),
                        pt.m_128461_("name"), false));
            }
            data.universes[id] = u;
        }
        long[] balls = tag.m_128467_("superBalls");
        // Markers are restored only from an array of exactly eight longs; a save written with no
        // known markers has none, leaving every marker field at zero.
        if (balls.length == data.superBalls.length) {
            System.arraycopy(balls, 0, data.superBalls, 0, balls.length);
            data.superBallsKnown = tag.m_128451_("superBallsKnown");
            data.superBallSeed = tag.m_128454_("superBallSeed");
            // A save without a scheme key is read as scheme 1.
            data.superBallScheme = tag.m_128441_("superBallScheme")
                    ? tag.m_128451_("superBallScheme") : 1;
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("version", VERSION);
        ListTag list = new ListTag();
        for (int id = 1; id <= COUNT; id++) {
            Universe u = universes[id];
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("id", id);
            entry.m_128347_("cx", u.centreX);
            entry.m_128347_("cz", u.centreZ);
            // The key is written only once surveyed, matching the -1 default in load.
            if (u.surveyed()) {
                entry.m_128356_("surveyed", u.surveyedAt);
            }
            ListTag planets = new ListTag();
            // Only surveyed planets are written; canonical and custom bodies are rebuilt from
            // their sources when read.
            for (Planet planet : u.planets) {
                CompoundTag pt = new CompoundTag();
                pt.m_128356_("id", planet.id());
                pt.m_128356_("seed", planet.seed());
                pt.m_128347_("x", planet.x());
                pt.m_128347_("y", planet.y());
                pt.m_128347_("z", planet.z());
                pt.m_128405_("kind", planet.kind());
                pt.m_128405_("palette", planet.palette());
                pt.m_128405_("tier", planet.tier());
                pt.m_128359_("name", planet.name());
                planets.add(pt);
            }
            entry.m_128365_("planets", planets);
            list.add(entry);
        }
        tag.m_128365_("universes", list);
        // Marker fields are written only when some marker is known.
        if (superBallsKnown != 0) {
            tag.m_128388_("superBalls", superBalls);
            tag.m_128405_("superBallsKnown", superBallsKnown);
            tag.m_128356_("superBallSeed", superBallSeed);
            tag.m_128405_("superBallScheme", superBallScheme);
        }
        return tag;
    }
}

/*
 * Builds a read-only view of every planet in a universe for display. It combines the multiverse
 * roster, the deep-space registry, Kai reprieves and appeals, civilization entries and siege
 * campaigns into World records carrying flag bits, a life level and health and rot scores.
 * guarded, mercy and plea each turn a failed lookup into a fixed answer. of() scores and sorts the
 * whole universe, and find() searches that list for one id.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.cysator.civilization.CivilizationData;
import com.cysator.conquest.ConquestData;
import com.cysator.kai.KaiSeats;
import com.cysator.multiverse.CelestialEnd;
import com.cysator.multiverse.Multiverse;
import com.cysator.vegeta.VegetaWorld;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Reading the worlds into something the keeper of a universe could find.
 *
 * Everything here is a derived read over records the engines already keep: the multiverse's
 * roster, the deep-space registry, the Kai seats, the civilization ledger, the siege ledger. It
 * writes nothing.
 */
public final class DestroyerWorlds {

    /** Bits of {@link World#flags()}. */
    public static final int FLAG_RUIN = 1;
    /**
     * Each flag is a distinct bit, so a ruined, claimed world at war has flags 1 | 4 | 8 = 13.
     */
    public static final int FLAG_GUARDED = 2;
    public static final int FLAG_CLAIMED = 4;
    public static final int FLAG_WAR = 8;
    public static final int FLAG_MERCY = 16;
    public static final int FLAG_FREED = 32;
    public static final int FLAG_PLEA = 64;

    /** A world, in the shape the lens draws it. */
    public record World(long id, String name, int kind, int tier, int life, int health, int rot,
                        int flags, int buildings, int stage, long mercyUntil) {
        public boolean ruin() { return (flags & FLAG_RUIN) != 0; }
        public boolean guarded() { return (flags & FLAG_GUARDED) != 0; }
    }

    private DestroyerWorlds() {}

    /**
     * Whether this world is protected from erasure. The empty id and any failure to check count
     * as guarded.
     */
    public static boolean guarded(long planet) {
        try {
            // Any exception during the check counts as guarded, so a failed lookup never lets a
            // world be treated as unprotected.
            return planet == 0L
                    || CanonicalSolarSystem.isProtectedWorld(planet)
                    || Sanctuaries.isSanctuaryBody(planet)
                    || VegetaWorld.isBody(planet);
        } catch (RuntimeException whenTheClassesAreAbsent) {
            return true;
        }
    }

    /** The reprieve still standing on this world, if any. */
    public static KaiSeats.Spare mercy(MinecraftServer server, long planet) {
        try {
            KaiSeats.Spare spare = KaiSeats.get(server).spare(planet);
            // A reprieve whose end time is now or earlier is reported as absent.
            return spare == null || spare.until() <= System.currentTimeMillis() ? null : spare;
        } catch (RuntimeException noSeatsYet) {
            return null;
        }
    }

    /** The appeal lodged for this world, if any. */
    public static KaiSeats.Appeal plea(MinecraftServer server, long planet) {
        try {
            return KaiSeats.get(server).appeal(planet);
        } catch (RuntimeException noSeatsYet) {
            return null;
        }
    }

    /** Every world in a universe, ruins last and the standing ones in order of trouble. */
    public static List<World> of(MinecraftServer server, int universe) {
        List<World> out = new ArrayList<>();
        Multiverse multiverse = Multiverse.get(server);
        DeepSpaceSavedData deep = DeepSpaceSavedData.get(server.m_129783_());
        CivilizationData worlds = CivilizationData.get(server.m_129783_());
        ConquestData siege = ConquestData.get(server);
        for (Multiverse.Planet planet : multiverse.planets(server, universe)) {
            long id = planet.id();
            boolean ruin = deep.isPlanetDestroyed(id);
            int flags = ruin ? FLAG_RUIN : 0;
            if (guarded(id)) flags |= FLAG_GUARDED;
            int register = deep.getPlanetStatus(id);
            // A registry status of 2 sets CLAIMED and a status of 1 sets FREED. Other values set
            // neither.
            if (register == 2) flags |= FLAG_CLAIMED;
            else if (register == 1) flags |= FLAG_FREED;
            boolean war = siege.campaign(id) != null;
            if (war) flags |= FLAG_WAR;
            // Ruined worlds are never checked for reprieves or appeals.
            KaiSeats.Spare spare = ruin ? null : mercy(server, id);
            if (spare != null) flags |= FLAG_MERCY;
            if (!ruin && plea(server, id) != null) flags |= FLAG_PLEA;

            CivilizationData.Entry entry = worlds.peek(id);
            // A world without a civilization entry has stage -1 and 0 buildings.
            int stage = entry == null ? -1 : entry.stage.ordinal();
            int buildings = entry == null ? 0 : entry.buildings.size();

            // Life, from the civilization stage, else from the planet's kind.
            int life;
            // Life runs from 0 to 4. Ruins score 0, civilization stages map from RESTORED = 1 up
            // to DEVELOPED = 4, and worlds without a stage fall back on kind: kind 2 gives 0, kind
            // 1 gives 1, any other gives 2.
            if (ruin) life = 0;
            else if (stage >= CivilizationData.Stage.DEVELOPED.ordinal()) life = 4;
            else if (stage >= CivilizationData.Stage.CIVILIZATION.ordinal()) life = 3;
            else if (stage >= CivilizationData.Stage.REBUILDING.ordinal()) life = 2;
            else if (stage >= CivilizationData.Stage.RESTORED.ordinal()) life = 1;
            else life = planet.kind() == 2 ? 0 : (planet.kind() == 1 ? 1 : 2);

            int rot;
            int health;
            if (ruin) {
                rot = 0;
                health = 0;
            } else {
                // Rot is tier times 3, capped at 30, plus a life term, plus 15 if claimed or minus
                // 8 if freed, plus 12 at war, minus 10 under a reprieve, all clamped to 0..100.
                // For example, tier 4, life 3, claimed and at war gives 12 + 14 + 15 + 12 = 53.
                rot = Math.min(30, Math.max(0, planet.tier()) * 3);
                rot += switch (life) {
                    case 0 -> 0;
                    case 1 -> 0;
                    case 2 -> stage >= 0 ? 8 : 3;
                    case 3 -> 14;
                    default -> 20;
                };
                rot += register == 2 ? 15 : (register == 1 ? -8 : 0);
                rot += war ? 12 : 0;
                rot -= spare != null ? 10 : 0;
                rot = Math.max(0, Math.min(100, rot));
                // Health rises with life and freedom, falls with war and claims.
                health = 50 + life * 9 - (war ? 20 : 0) - (register == 2 ? 10 : 0) + (register == 1 ? 10 : 0);
                // For example, life 3 at war and claimed gives 50 + 27 - 20 - 10 = 47. The floor
                // is 5 for any standing world, and ruins always get 0.
                health = Math.max(5, Math.min(100, health));
            }

            String name;
            try {
                name = CelestialEnd.nameOf(server, id, planet.kind());
            } catch (RuntimeException noName) {
                // If CelestialEnd cannot name the body, the roster name is used, or "?" when that
                // is null.
                name = planet.name() == null ? "?" : planet.name();
            }
            out.add(new World(id, name, planet.kind(), planet.tier(), life, health, rot, flags,
                    buildings, stage, spare == null ? 0L : spare.until()));
        }
        // Standing worlds come before ruins, higher rot comes first, and ties are broken by name.
        out.sort(Comparator
                .comparingInt((World world) -> world.ruin() ? 1 : 0)
                .thenComparingInt(world -> -world.rot())
                .thenComparing(World::name));
        return out;
    }

    /** The record for one body in a universe, by its id. */
    public static World find(MinecraftServer server, int universe, long planet) {
        // Rebuilds and scores the whole universe for a single lookup. Returns null when the id is
        // not in that universe.
        for (World world : of(server, universe)) if (world.id() == planet) return world;
        return null;
    }
}

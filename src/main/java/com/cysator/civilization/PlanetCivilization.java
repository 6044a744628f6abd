/*
 * Moves each planet's civilization along from the server tick. Every INTERVAL_TICKS it walks the
 * solar system's bodies, starting one further along each time, and updates their records in
 * CivilizationData. A planet reported destroyed has its buildings cleared and its inhabitants
 * removed. A recovered planet climbs one stage each time the configured number of minutes has
 * passed. From REBUILDING on, at most MAX_PLANETS_PER_CHECK planets with a generated surface get
 * one growth step per check: first a centre and village point, then one building, then one
 * inhabitant. onRestored and label serve callers outside this class, and selfTest exercises
 * building, clearing and saving on a scratch platform.
 */
package com.cysator.civilization;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpacePlanetBuilder;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.entity.AlienInhabitantEntity;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.travel.CerealWorld;
import com.cysator.travel.VampaWorld;
import com.cysator.vegeta.VegetaWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class PlanetCivilization {
    /** How often the civilizations are checked, in ticks. */
    private static final int INTERVAL_TICKS = 100;
    /**
     * Caps how many planets get a grow call per check, not how many bodies are examined; stage
     * changes still happen for every body in the same pass.
     */
    private static final int MAX_PLANETS_PER_CHECK = 3;
    /**
     * Once a record's failures reaches this, grow is no longer called for it until advance resets
     * the count at the next stage change.
     */
    private static final int MAX_FAILURES = 40;

    /**
     * The start offset into the body list, increased once per check so the limited growth slots
     * pass from planet to planet in turn. It is static and not saved, and floorMod keeps the index
     * valid even if the counter wraps to negative.
     */
    private static int rotation;

    private PlanetCivilization() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done only in the END phase, so it runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END
                || !SparkingServerConfig.civilizationEnabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Checks run only when this server counter is a multiple of INTERVAL_TICKS.
        if (server.m_129921_() % INTERVAL_TICKS != 0) {
            return;
        }
        try {
            check(server);
        } catch (RuntimeException failure) {
            // A failed check is logged and skipped rather than passed on.
            CysaTor.LOGGER.warn("[Civilization] Check skipped: {}", failure.toString());
        }
    }

    /**
     * Moves a planet that is remembered as destroyed on to the restored stage.
     */
    public static void onRestored(MinecraftServer server, long planet) {
        // Only a DESTROYED record changes. Setting wasDestroyed marks it as a planet that was
        // destroyed before, and advance restarts its stage clock and failure count. For an unknown
        // planet this creates the record, and that record is what later lets check grow it,
        // because check skips planets without one.
        ServerLevel overworld = server.m_129783_();
        CivilizationData data = CivilizationData.get(overworld);
        CivilizationData.Entry entry = data.entry(planet);
        if (entry.stage == CivilizationData.Stage.DESTROYED) {
            entry.wasDestroyed = true;
            advance(entry, CivilizationData.Stage.RESTORED, overworld.m_46467_());
            data.touch();
        }
    }

    /** The stage a planet has reached, or empty when it has none or is destroyed. */
    public static String label(MinecraftServer server, long planet) {
        // Uses peek so that asking for a label never creates a record.
        CivilizationData.Entry entry = CivilizationData.get(server.m_129783_()).peek(planet);
        if (entry == null || entry.stage == CivilizationData.Stage.DESTROYED) {
            return "";
        }
        // Example: REBUILDING becomes "rebuilding".
        return entry.stage.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Puts real structures on a flat platform, takes each down again and checks
     * the difference, creates an inhabitant, and carries a civilization through
     * the saved data and back.
     */
    public static String selfTest(MinecraftServer server) {
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) {
            return "the planet surface world is missing";
        }
        // Fixed scratch coordinates at y 64. The platform below covers x and z from base - 40 to
        // base + 79, and its blocks stay after the test.
        int baseX = 900_000;
        int baseZ = 900_000;
        int y = 64;
        // Shifting by 4 turns block coordinates into chunk coordinates, as in every call of this
        // kind below.
        surface.m_6325_(baseX >> 4, baseZ >> 4);
        for (int x = baseX - 40; x < baseX + 80; x++) {
            for (int z = baseZ - 40; z < baseZ + 80; z++) {
                surface.m_6325_(x >> 4, z >> 4);
                // A flat platform goes down, so that there is ground to build on.
                surface.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }

        StringBuilder report = new StringBuilder();
        // A row of demonstration buildings, one of each kind, then taken back down.
        int x = baseX;
        List<CivilizationData.Building> placed = new ArrayList<>();
        // Each kind gets the palette index given by how many buildings are already placed, so the
        // six use indexes 0 to 5. Each building starts six blocks past the previous building's
        // width along x.
        for (String kind : new String[] {"hut", "house", "hall", "tower", "well", "plaza"}) {
            int[] size = VillageBuilder.size(kind);
            if (!VillageBuilder.suitable(surface, x, baseZ, size[0], size[1], y)) {
                return kind + " found no suitable ground on a flat platform";
            }
            VillageBuilder.Placed p = VillageBuilder.build(surface, kind, x, baseZ,
                    Direction.SOUTH, VillageBuilder.palette(placed.size()));
            // Counts the occupied positions inside the box the builder reported for this building.
            int blocks = 0;
            for (int bx = p.building().minX(); bx <= p.building().maxX(); bx++) {
                for (int by = p.building().minY(); by <= p.building().maxY(); by++) {
                    for (int bz = p.building().minZ(); bz <= p.building().maxZ(); bz++) {
                        if (!surface.m_8055_(new BlockPos(bx, by, bz)).m_60795_()) {
                            blocks++;
                        }
                    }
                }
            }
            // A real structure places more than a handful of blocks.
            if (blocks < 8) {
                return kind + " placed only " + blocks + " blocks";
            }
            report.append(kind).append('=').append(blocks).append(' ');
            placed.add(p.building());
            x += size[0] + 6;
        }
        // Taken down again.
        for (CivilizationData.Building b : placed) {
            VillageBuilder.clear(surface, b);
            // Only one sample position is tested: one block in from the min corner, two below the
            // top of the box.
            if (!surface.m_8055_(new BlockPos(b.minX() + 1, b.maxY() - 2, b.minZ() + 1))
                    .m_60795_()) {
                return b.kind() + " was not taken down again";
            }
        }

        // The saved data has to carry a civilization through, fully.
        CivilizationData sample = new CivilizationData();
        CivilizationData.Entry e = sample.entry(42L);
        e.stage = CivilizationData.Stage.CIVILIZATION;
        e.since = 1234L;
        e.wasDestroyed = true;
        e.hasCenter = true;
        e.radius = 77;
        e.buildings.add(placed.get(1));
        CivilizationData back = CivilizationData.load(sample.m_7176_(new CompoundTag()));
        CivilizationData.Entry r = back.peek(42L);
        if (r == null || r.stage != CivilizationData.Stage.CIVILIZATION || r.since != 1234L
                || !r.wasDestroyed || r.radius != 77 || r.buildings.size() != 1
                || !r.buildings.get(0).equals(placed.get(1))) {
            return "the saved civilization did not read back the same";
        }

        // And an inhabitant has to be creatable.
        boolean npc = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(surface) != null;
        report.append("saved-and-reloaded ");
        return (npc ? "ok: " : "inhabitant could not be created: ") + report.toString().trim();
    }

    /**
     * Bodies that never get a civilization: the sun, two bodies known only by fixed ids, and the
     * three worlds whose ids come from their own classes.
     */
    private static boolean skipped(long id) {
        // The sun and two fixed bodies.
        return id == CanonicalSolarSystem.SUN_ID || id == 4990360384047042373L
                || id == 5570758461820454209L
                // Vampa, Cereal and Vegeta.
                || id == VampaWorld.planetId() || id == CerealWorld.planetId()
                || id == VegetaWorld.planetId();
    }

    private static void check(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        DeepSpaceSavedData noea = DeepSpaceSavedData.get(overworld);
        CivilizationData data = CivilizationData.get(overworld);
        long now = overworld.m_46467_();

        // Copied so the loop works on a fixed snapshot while growth runs.
        List<CanonicalSolarSystem.Body> bodies =
                List.copyOf(CanonicalSolarSystem.bodies());
        int worked = 0;
        boolean changed = false;
        for (int n = 0; n < bodies.size(); n++) {
            // Example: with rotation 5 and 8 bodies, the visit order is indexes 5, 6, 7, 0, 1 and
            // so on.
            CanonicalSolarSystem.Body body =
                    bodies.get(Math.floorMod(rotation + n, bodies.size()));
            long id = body.id();
            if (skipped(id)) {
                continue;
            }
            boolean destroyed = noea.isPlanetDestroyed(id);
            CivilizationData.Entry entry = data.peek(id);

            if (destroyed) {
                // A newly destroyed planet loses what was built and starts over.
                if (entry == null) {
                    entry = data.entry(id);
                }
                // The wasDestroyed test makes the wipe run once per destruction. A record already
                // DESTROYED and flagged is left alone. A record that is DESTROYED only because it
                // was just created, with the flag still false, is still wiped and flagged.
                if (entry.stage != CivilizationData.Stage.DESTROYED || !entry.wasDestroyed) {
                    wipe(server, entry);
                    entry.wasDestroyed = true;
                    advance(entry, CivilizationData.Stage.DESTROYED, now);
                    changed = true;
                }
                continue;
            }

            if (entry == null) {
                // A planet with no record has nothing to grow.
                continue;
            }
            // A planet no longer reported destroyed but still flagged returns to RESTORED here
            // even if onRestored was never called.
            if (entry.stage == CivilizationData.Stage.DESTROYED && entry.wasDestroyed) {
                advance(entry, CivilizationData.Stage.RESTORED, now);
                changed = true;
            }
            // A record still DESTROYED at this point was never flagged, so it gets no growth.
            if (entry.stage == CivilizationData.Stage.DESTROYED) {
                continue;
            }

            // Minutes times 1200 gives the wait in game time; for example, a setting of 10 gives
            // 12000. Only one stage is climbed per check and since restarts each time, so going
            // from RESTORED to DEVELOPED takes at least three full waits.
            long wait = SparkingServerConfig.civilizationStageMinutes() * 1200L;
            if (entry.stage != CivilizationData.Stage.DEVELOPED
                    && now - entry.since >= wait) {
                advance(entry, entry.stage.next(), now);
                changed = true;
            }

            // Building only happens on a planet whose surface has been generated.
            if (entry.stage.ordinal() >= CivilizationData.Stage.REBUILDING.ordinal()
                    && worked < MAX_PLANETS_PER_CHECK && noea.isSurfaceGenerated(id)
                    && entry.failures < MAX_FAILURES) {
                // worked counts only planets that actually get a growth step, so with rotation the
                // cap is shared out over successive checks.
                worked++;
                changed |= grow(server, entry, body);
            }
        }
        rotation++;
        // The data is touched only when some record actually changed during this pass.
        if (changed) {
            data.touch();
        }
    }

    private static void advance(CivilizationData.Entry entry, CivilizationData.Stage stage,
                                long now) {
        // Every stage change comes through here, so since and failures always restart together.
        // Resetting failures gives a stuck planet another MAX_FAILURES tries at its new stage.
        entry.stage = stage;
        entry.since = now;
        entry.failures = 0;
        CysaTor.LOGGER.debug("[Civilization] A planet is now {}.", stage);
    }

    /** A destroyed planet takes its civilization with it. */
    private static void wipe(MinecraftServer server, CivilizationData.Entry entry) {
        // Buildings are cleared only when the surface level exists, but the list is emptied in any
        // case. Inhabitants are gathered before hasCenter is cleared, because inhabitants returns
        // nothing once hasCenter is false. Clearing hasCenter makes the next grow choose the
        // centre and village again.
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface != null) {
            for (CivilizationData.Building b : entry.buildings) {
                VillageBuilder.clear(surface, b);
            }
        }
        for (AlienInhabitantEntity npc : inhabitants(surface, entry)) {
            npc.m_146870_();
        }
        entry.buildings.clear();
        entry.hasCenter = false;
    }

    private static int buildingTarget(CivilizationData.Stage stage, int tier) {
        // Example: tier 3 gives 7 buildings at CIVILIZATION and 14 at DEVELOPED. The caps of 14
        // and 26 are reached at tier 10 and tier 9; RESTORED and DESTROYED get 0.
        return switch (stage) {
            case REBUILDING -> 2;
            case CIVILIZATION -> Math.min(14, 4 + tier);
            case DEVELOPED -> Math.min(26, 8 + 2 * tier);
            default -> 0;
        };
    }

    private static int inhabitantTarget(CivilizationData.Stage stage, int tier) {
        // Example: tier 3 gives 8 inhabitants at CIVILIZATION and 16 at DEVELOPED. The caps of 14
        // and 30 are reached at tier 9 and tier 10.
        return switch (stage) {
            case REBUILDING -> 2;
            case CIVILIZATION -> Math.min(14, 5 + tier);
            case DEVELOPED -> Math.min(30, 10 + 2 * tier);
            default -> 0;
        };
    }

    private static boolean grow(MinecraftServer server, CivilizationData.Entry entry,
                                CanonicalSolarSystem.Body body) {
        // Does at most one building and one inhabitant per call. The result is true whenever a
        // record field changed, and a raised failure count counts as a change.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (space == null || surface == null) {
            return false;
        }
        boolean changed = false;

        if (!entry.hasCenter) {
            DeepSpacePlanetEntity planet = findPlanet(space, body);
            // A planet entity that is not found, cannot be landed on, or is of another body kind
            // counts as a failure. The method returns true because failures changed.
            if (planet == null || !planet.canLand() || planet.getBodyKind() != 0) {
                entry.failures++;
                return true;
            }
            // The floor of 24 leaves, after placeOne's margin of 10, at least 14 blocks of radius
            // in which building centres may lie.
            entry.radius = Math.max(24, DeepSpacePlanetBuilder.surfaceRadius(planet));
            entry.centreX = DeepSpaceTravel.cellX(body.id());
            entry.centreZ = DeepSpaceTravel.cellZ(body.id());
            // The village sits at a seeded offset from the centre, within
            // 30% of the radius.
            Random pick = new Random(planet.getPlanetSeed() ^ 0x5deece66dL);
            // The planet seed is fixed, so a centre chosen again after a wipe gives the same
            // village point. Example: radius 100, angle 0 and reach 15 put the village 15 blocks
            // east of the centre in x.
            double angle = pick.nextDouble() * Math.PI * 2.0;
            double reach = entry.radius * 0.3 * pick.nextDouble();
            entry.villageX = entry.centreX + (int) Math.round(Math.cos(angle) * reach);
            entry.villageZ = entry.centreZ + (int) Math.round(Math.sin(angle) * reach);
            entry.hasCenter = true;
            changed = true;
        }

        int tier = body.tier();
        if (entry.buildings.size() < buildingTarget(entry.stage, tier)) {
            changed |= placeOne(surface, entry, body);
        }
        // At least one building is needed because moveIn picks its home from the list and would
        // divide by zero on an empty one.
        if (inhabitants(surface, entry).size() < inhabitantTarget(entry.stage, tier)
                && !entry.buildings.isEmpty()) {
            changed |= moveIn(surface, entry, body);
        }
        return changed;
    }

    private static DeepSpacePlanetEntity findPlanet(ServerLevel space,
                                                    CanonicalSolarSystem.Body body) {
        // Matches by planet id among the planet entities in the box around the body's position. It
        // returns null if the position check fails or no id matches.
        BlockPos at = BlockPos.m_274561_(body.x(), body.y(), body.z());
        if (!space.m_46805_(at)) {
            return null;
        }
        for (DeepSpacePlanetEntity planet : space.m_45976_(
                DeepSpacePlanetEntity.class, new AABB(at).m_82400_(96.0))) {
            if (planet.getPlanetId() == body.id()) {
                return planet;
            }
        }
        return null;
    }

    /**
     * What to put up next, from the stage and how many buildings stand already.
     */
    private static String nextKind(CivilizationData.Entry entry) {
        // Order for a CIVILIZATION planet: count 0 plaza, 1 well, 2 house, 3 hut, 4 house, 5
        // house, 6 hut, 7 well. REBUILDING always gives a hut, so a planet that advances with two
        // huts and no plaza builds a plaza next.
        int count = entry.buildings.size();
        boolean has = false;
        if (count == 0 && entry.stage.ordinal() >= CivilizationData.Stage.CIVILIZATION.ordinal()) {
            return "plaza";
        }
        for (CivilizationData.Building b : entry.buildings) {
            has |= b.kind().equals("plaza");
        }
        if (entry.stage == CivilizationData.Stage.REBUILDING) {
            return "hut";
        }
        if (!has) {
            return "plaza";
        }
        if (count == 1 || count % 6 == 1) {
            return "well";
        }
        if (entry.stage == CivilizationData.Stage.DEVELOPED) {
            // Towers take precedence where both tests hold; count 35 gives a tower, while count 10
            // gives a hall.
            if (count % 7 == 0) {
                return "tower";
            }
            if (count % 5 == 0) {
                return "hall";
            }
        }
        return count % 3 == 0 ? "hut" : "house";
    }

    private static boolean placeOne(ServerLevel surface, CivilizationData.Entry entry,
                                    CanonicalSolarSystem.Body body) {
        long id = body.id();
        // Seeded from the planet id and building count, so a failed pass is retried next check
        // with the same candidate angles.
        Random random = new Random(
                id * 31L + entry.buildings.size() * 7919L + 17L);
        String kind = nextKind(entry);
        int[] size = VillageBuilder.size(kind);
        // One of six palettes, the same for every building on the planet. floorMod keeps the index
        // non-negative for negative ids; for example, id 40 gives 40 >> 3 = 5.
        VillageBuilder.Palette palette = VillageBuilder.palette((int) Math.floorMod(id >> 3, 6L));
        // Every candidate is judged against the ground height at the village point, so the
        // buildings share one level.
        int expected = (int) Math.round(referenceHeight(surface, entry));

        for (int attempt = 0; attempt < 24; attempt++) {
            // Tries rings further out from the village point as attempts go on.
            int ring = 1 + attempt / 6;
            double angle = random.nextDouble() * Math.PI * 2.0;
            int spacing = 12;
            // Subtracting half the size centres the footprint on the ring point instead of
            // starting it there.
            int x = entry.villageX + (int) Math.round(Math.cos(angle) * ring * spacing)
                    - size[0] / 2;
            int z = entry.villageZ + (int) Math.round(Math.sin(angle) * ring * spacing)
                    - size[1] / 2;
            if (kind.equals("plaza")) {
                // A plaza always sits on the village point, so all its attempts test the same spot
                // and only the distance, overlap and ground checks decide.
                x = entry.villageX - size[0] / 2;
                z = entry.villageZ - size[1] / 2;
            }
            // Stays inside the usable radius and keeps a margin to other buildings.
            double fromCentre = Math.hypot(x + size[0] / 2.0 - entry.centreX,
                    z + size[1] / 2.0 - entry.centreZ);
            // Example: with radius 24, the footprint's centre must lie within 14 blocks of the
            // planet centre.
            if (fromCentre > entry.radius - 10) {
                continue;
            }
            int fx = x;
            int fz = z;
            // The margin of 2 with inclusive bounds leaves at least two clear columns between
            // footprints.
            if (entry.buildings.stream()
                    .anyMatch(b -> b.overlaps(fx, fz, fx + size[0] - 1, fz + size[1] - 1, 2))) {
                continue;
            }
            surface.m_6325_(x >> 4, z >> 4);
            // Both opposite corners are prepared before the ground test reads the footprint.
            surface.m_6325_((x + size[0]) >> 4, (z + size[1]) >> 4);
            if (!VillageBuilder.suitable(surface, x, z, size[0], size[1], expected)) {
                continue;
            }
            Direction door = Direction.m_122407_(random.nextInt(4));
            VillageBuilder.Placed placed = VillageBuilder.build(surface, kind, x, z, door, palette);
            entry.buildings.add(placed.building());
            return true;
        }
        // All 24 attempts were rejected; the failure is recorded and true is returned so the count
        // gets saved.
        entry.failures++;
        return true;
    }

    private static double referenceHeight(ServerLevel surface, CivilizationData.Entry entry) {
        surface.m_6325_(entry.villageX >> 4, entry.villageZ >> 4);
        // One above the ground height at the village point.
        return VillageBuilder.ground(surface, entry.villageX, entry.villageZ) + 1;
    }

    private static List<AlienInhabitantEntity> inhabitants(ServerLevel surface,
                                                           CivilizationData.Entry entry) {
        // Without a centre there is no area to search, and wipe depends on this empty result once
        // the surface is missing.
        if (surface == null || !entry.hasCenter) {
            return List.of();
        }
        // A square with sides of twice the radius around the centre, spanning the vertical range
        // the surface reports; inhabitants that wander outside it are no longer counted.
        AABB area = new AABB(entry.centreX - entry.radius, surface.m_141937_(),
                entry.centreZ - entry.radius, entry.centreX + entry.radius,
                surface.m_151558_(), entry.centreZ + entry.radius);
        return surface.m_45976_(AlienInhabitantEntity.class, area);
    }

    private static boolean moveIn(ServerLevel surface, CivilizationData.Entry entry,
                                  CanonicalSolarSystem.Body body) {
        // Picks one of the last three buildings by game time. Example: with 5 buildings at time
        // 1001, 1001 % 3 = 2 gives index 5 - 1 - 2 = 2.
        CivilizationData.Building home = entry.buildings.get(entry.buildings.size() - 1
                - (int) (surface.m_46467_() % Math.min(3, entry.buildings.size())));
        // A plaza or well is no home, and the step is skipped until the time picks another
        // building.
        if (home.kind().equals("plaza") || home.kind().equals("well")) {
            return false;
        }
        // The inhabitant is placed at the footprint's middle, one block above the box floor.
        int x = (home.minX() + home.maxX()) / 2;
        int z = (home.minZ() + home.maxZ()) / 2;
        if (!surface.m_46805_(new BlockPos(x, home.minY(), z))) {
            return false;
        }
        AlienInhabitantEntity npc = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(surface);
        if (npc == null) {
            return false;
        }
        // The appearance seed mixes the planet id, building count and time. The second argument
        // comes from the seed's bits above the seventh, reduced by floorMod into 0 to 3.
        long seed = body.id() * 1315423911L
                + entry.buildings.size() * 2654435761L + surface.m_46467_();
        npc.appearance(seed, (int) Math.floorMod(seed >> 7, 4L));
        npc.m_7678_(x + 0.5, home.minY() + 1, z + 0.5,
                surface.f_46441_.m_188501_() * 360.0F, 0.0F);
        npc.m_21530_();
        npc.m_6518_(surface, surface.m_6436_(npc.m_20183_()),
                MobSpawnType.EVENT, null, null);
        // Reports whether the level accepted the new inhabitant, which grow folds into its changed
        // flag.
        return surface.m_7967_(npc);
    }
}

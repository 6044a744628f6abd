/*
 * Keeps one monument record per conquered planet, builds and removes that monument on the shared
 * planet-surface level, and tells the players on a planet about it through a world-card packet.
 * raise records the holder and calls build, which picks a spot, checks the footprint, places the
 * blocks and then musters the garrison; follow later reconciles every record with the planet's
 * status, owner and destruction. Every change to a record goes through the ConquestData store,
 * followed by touch and then tellWorld so cards match the record. A per-player cache of the last
 * card sent drives the periodic updates in onPlayerTick and is cleared on logout and server stop.
 */
package com.cysator.conquest;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyCatalog;
import com.butterjaffa.noeabosses.entity.AlienInhabitantEntity;
import com.cysator.CysaTor;
import com.cysator.civilization.CivilizationData;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.ConquestWorldS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Iterator;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The monument a conqueror raises on the world they took */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ConquestMarks {

    private ConquestMarks() {}

    /** Tag on every guard we raise, so onAttack can spot them */
    public static final String GARRISON_TAG = "cysator_conquest_garrison";

    private static final String KEPT = "CysaTorConquest";
    private static final String BANNER = "BannerColour";

    /** Height of the rod mast above the pedestal */
    private static final int MAST = 6;

    /** This mod's conquest data inside the player's persisted tag */
    private static CompoundTag kept(Player player) {
        // Reads the conquest compound nested inside the player's persisted compound; setColour
        // writes to the same two levels.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(KEPT);
    }

    /**
     * The banner colour pinned by setColour wins; otherwise the aura text is parsed as hex. For
     * example "#ff8800" loses its "#" and parses to 0xFF8800, and "0x1A2B3C" loses its "0x". The
     * default colour is returned for a null player, blank text, text that does not parse, or a
     * value that masks to zero. Only the low 24 bits are kept, so a longer value such as
     * "ff123456" gives 0x123456.
     */
    public static int colourOf(ServerPlayer player) {
        if (player == null) return 0xFFD35A;
        CompoundTag kept = kept(player);
        if (kept.m_128441_(BANNER)) return kept.m_128451_(BANNER) & 0xFFFFFF;
        try {
            String text = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getCharacter().getAuraColor()).orElse("");
            if (text == null || text.isBlank()) return 0xFFD35A;
            String bare = text.trim();
            if (bare.startsWith("#")) bare = bare.substring(1);
            else if (bare.startsWith("0x") || bare.startsWith("0X")) bare = bare.substring(2);
            int value = (int) (Long.parseLong(bare, 16) & 0xFFFFFF);
            return value == 0 ? 0xFFD35A : value;
        } catch (RuntimeException ignored) { return 0xFFD35A; }
    }

    /// Colour

    /** Pins the flag to one shade. A negative value lets the aura colour answer for it again.
     * Re-coats the player's marks at once */
    public static void setColour(ServerPlayer player, int rgb) {
        // Negative rgb removes the pinned colour, so colourOf falls back to the aura again.
        CompoundTag data = player.getPersistentData();
        CompoundTag kept = data.m_128469_("PlayerPersisted");
        CompoundTag tag = kept.m_128469_(KEPT);
        if (rgb < 0) tag.m_128473_(BANNER);
        else tag.m_128405_(BANNER, rgb & 0xFFFFFF);
        // Both levels are stored back under their keys, so the colour persists whether or not
        // those tags existed before.
        kept.m_128365_(KEPT, tag); data.m_128365_("PlayerPersisted", kept);
        ConquestData store = ConquestData.get(player.f_8924_);
        String me = player.m_20148_().toString();
        // Read through colourOf rather than taken from rgb, so a cleared pin resolves to the aura
        // colour.
        int now = colourOf(player);
        for (java.util.Map.Entry<Long, ConquestData.Mark> held : store.marks().entrySet())
            if (me.equals(held.getValue().holderId) && held.getValue().colour != now) {
                held.getValue().colour = now; store.touch(); tellWorld(player.f_8924_, held.getKey());
            }
    }

    /** The world's name: the one given to it, else the canonical body's, else the one the
     * multiverse knows it by, else the name generated from the visitor's remembered planet.
     * Empty when none can be read */
    public static String worldName(ServerPlayer visitor, long planet) {
        // Any failure along the chain yields the empty string rather than an exception.
        try {
            MinecraftServer server = visitor.f_8924_;
            String yours = DeepSpaceSavedData.get(server.m_129783_()).getPlanetName(planet);
            if (yours != null && !yours.isBlank()) return yours;

            CanonicalSolarSystem.Body star = CanonicalSolarSystem.body(planet);
            if (star != null && !star.name().isBlank()) return star.name();

            CompoundTag tag = visitor.getPersistentData();
            Multiverse.Planet travelled = null;
            // Looks up the planet in the list for whichever universe universeOf settles on, taking
            // the first entry whose name is not blank.
            for (Multiverse.Planet heard : Multiverse.get(server).known(universeOf(visitor, planet)))
                if (heard.id() == planet && !heard.name().isBlank()) { travelled = heard; break; }
            if (travelled != null) return travelled.name();

            // the name generated from the planet fields the visitor's travel left behind
            DeepSpaceLandmarksPacket.Entry end = new DeepSpaceLandmarksPacket.Entry(
                (byte) 0, planet,
                tag.m_128454_("NoeaDeepSpacePlanetSeed"),
                tag.m_128459_("NoeaDeepSpaceReturnX"),
                tag.m_128459_("NoeaDeepSpaceReturnY"),
                tag.m_128459_("NoeaDeepSpaceReturnZ"),
                tag.m_128451_("NoeaDeepSpacePlanetBodyKind"),
                tag.m_128451_("NoeaDeepSpacePlanetPalette"), 0);
            // The entry is built from the visitor's own remembered travel fields, so the name only
            // matches the planet if that travel was to it.
            return GalaxyCatalog.generatedName(end);
        } catch (RuntimeException nameless) { return ""; }
    }

    /** The universe this world lives in, 7 when it cannot be told */
    public static int universeOf(ServerPlayer visitor, long planet) {
        // Zero from the multiverse means unknown. A result that fails the validity check, or any
        // failure at all, gives 7.
        try {
            Multiverse beings = Multiverse.get(visitor.f_8924_);
            int known = beings.universeOf(visitor.f_8924_, planet);
            if (known == 0) {
                // Unknown to the multiverse: judged by the visitor's remembered return position
                CompoundTag tag = visitor.getPersistentData();
                known = beings.universeAt(tag.m_128459_("NoeaDeepSpaceReturnX"),
                                          tag.m_128459_("NoeaDeepSpaceReturnZ"));
            }
            return Multiverse.valid(known) ? known : 7;
        } catch (RuntimeException noaStillDown) { return 7; }
    }

    /** What sits on this world, for the card that reads it */
    private static int kindOf(ServerPlayer visitor, long planet) {
        // Zero means nothing is known. A recorded campaign answers directly; otherwise the kind is
        // rolled again from stored travel data.
        try {
            Campaign standing = ConquestData.get(visitor.f_8924_).campaign(planet);
            if (standing != null) return standing.kind;

            // Otherwise rolled from the planet the visitor travelled to, if this is that planet
            CompoundTag tag = visitor.getPersistentData();
            if (!tag.m_128441_("NoeaDeepSpacePlanetId")) return 0;
            // The remembered fields describe a different planet, so they cannot be used for this
            // one.
            if (tag.m_128454_("NoeaDeepSpacePlanetId") != planet) return 0;

            long seed = tag.m_128454_("NoeaDeepSpacePlanetSeed");
            int faction = DeepSpaceEncounterService.factionForBody(seed,
                tag.m_128451_("NoeaDeepSpacePlanetBodyKind"),
                planet, tag.m_128451_("NoeaDeepSpacePlanetPalette"));
            return ConquestKinds.of(visitor.f_8924_, seed, planet, faction,
                universeOf(visitor, planet));
        } catch (RuntimeException noaStillDown) { return 0; }
    }

    /// Echo the world to those on it

    private static ConquestWorldS2CPacket packet(ServerPlayer visitor, long planet) {
        MinecraftServer server = visitor.f_8924_;
        DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        ConquestData.Mark mark = ConquestData.get(server).mark(planet);
        int state = noea.getPlanetStatus(planet);
        String lord = noea.getPlanetOwner(planet);
        // Mark details are sent only when a record exists and the planet is not neutral. Otherwise
        // the card carries the default colour and zeroed fields.
        boolean set = mark != null && state != 0;
        return new ConquestWorldS2CPacket(
            planet, worldName(visitor, planet), universeOf(visitor, planet),
            state,
            lord == null ? "" : lord,
            set ? mark.colour : 0xFFD35A,
            set ? mark.day : 0, set ? mark.defended : 0,
            set && mark.standing,
            set ? mark.x + 0.5 : 0.0, set ? mark.y : 0.0, set ? mark.z + 0.5 : 0.0,
            kindOf(visitor, planet));
    }

    /** Sends a player the world card of where they now stand */
    public static void tell(ServerPlayer visitor, long planet) {
        // Failures are caught per player, so in tellWorld one bad card does not stop the others.
        try { UltraNetwork.toPlayer(visitor, packet(visitor, planet)); }
        catch (RuntimeException e) {
            // A failure only skips this player's card
            CysaTor.LOGGER.debug("[Conquest] No world card data for {}: {}",
                visitor.m_36316_().getName(), e.toString());
        }
    }

    /** Sends that same card to everyone on the world */
    public static void tellWorld(MinecraftServer server, long planet) {
        // Scans every online player and sends the card only to those on the planet.
        for (ServerPlayer visitor : server.m_6846_().m_11314_())
            if (Conquest.onPlanet(visitor, planet)) ConquestMarks.tell(visitor, planet);
    }

    // The planet each player was last told about
    private static final java.util.Map<java.util.UUID, Long> TOLD = new java.util.HashMap<>();

    /** Checked every ten ticks: sends the world card when the player's world changes, and
     * again every 200 ticks while they are on one. Leaving a world sends an empty card */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent tick) {
        // Runs once per tick, in the END phase, and only for server-side players.
        if (tick.phase != TickEvent.Phase.END) return;
        if (!(tick.player instanceof ServerPlayer visitor)) return;

        long now = visitor.f_19797_;
        // With tick count 1210 the check stops here; at 1220 it goes on.
        if (now % 10 != 0) return;

        long world = Conquest.planetOf(visitor);
        Long seen = TOLD.get(visitor.m_20148_());
        // Skips when nothing changed: either the player is still off-world, or still on the same
        // world and the tick is not a multiple of 200. On planet P at tick 1400 the card is sent
        // again; at 1410 it is not.
        if (seen != null && seen == world
                && (world == Long.MIN_VALUE || now % 200 != 0)) return;

        // The new world is recorded before sending, so a failed send is not retried until the next
        // 200-tick refresh or a change of world.
        TOLD.put(visitor.m_20148_(), world);

        // Long.MIN_VALUE stands for being on no planet. The empty card goes out only on a real
        // change from a planet, never on a first sighting off-world.
        if (world != Long.MIN_VALUE) tell(visitor, world);
        // Left a world: clear the card
        else if (seen != null && seen != Long.MIN_VALUE)
            UltraNetwork.toPlayer(visitor, new ConquestWorldS2CPacket(Long.MIN_VALUE,
                "", 0, 0, "", 0, 0, 0, false, 0, 0, 0, 0));
    }

    /**
     * Dropping the cache entry means a rejoining player gets a fresh card on their first
     * qualifying tick.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }

    /** Clears the cache, so it never carries over to another server in the same session */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent stopped) {
        TOLD.clear();
    }

    /// Place the mark

    /**
     * A level patch of ground near the planet's cell that no building of its city covers,
     * or null when none of the tried offsets fits.
     */
    public static BlockPos spot(ServerLevel surface, long planet) {
        // Offsets are measured from the planet's cell, not from any building.
        int gateX = DeepSpaceTravel.cellX(planet), gateZ = DeepSpaceTravel.cellZ(planet);

        // the city on this planet, if one is recorded
        CivilizationData.Entry city = null;
        try {
            // A failed lookup leaves city null, so the building check below is skipped.
            city = CivilizationData.get(surface.m_7654_().m_129783_()).peek(planet);
        } catch (RuntimeException noaWontSave) { /* buildings are then not avoided */ }

        // Offsets are tried in order: four at distance 6, four diagonals at 5 on each axis, four
        // at 10, then the cell itself last.
        int[][] argue = { {0,-6},{6,0},{0,6},{-6,0}, {5,-5},{5,5},{-5,5},{-5,-5}, {0,-10},{10,0},{0,10},{-10,0}, {0,0} };
        for (int[] offer : argue) {
            int x = gateX + offer[0], z = gateZ + offer[1];
            int y = ConquestSites.floor(surface, x, z, 1.0f, 2.0f);
            // No usable floor at the centre means this offset is rejected.
            if (y == Integer.MIN_VALUE) continue;

            // the whole patch must lie within one block of the centre's height
            boolean flat = true;
            // Samples a 3x3 grid stepped by 2, covering the corners, edge middles and centre of
            // the 5x5 footprint. A centre at y=70 accepts samples from 69 to 71.
            for (int dx = -2; dx <= 2 && flat; dx += 2)
                for (int dz = -2; dz <= 2 && flat; dz += 2) {
                    int h = ConquestSites.floor(surface, x + dx, z + dz, 0.6f, 1.0f);
                    if (h == Integer.MIN_VALUE || Math.abs(h - y) > 1) flat = false;
                }
            if (!flat) continue;

            boolean clear = true;
            // Each building's box is tested against a square of radius 3 around the centre, one
            // block wider than the 5x5 footprint. A building whose maxX is x-3 still counts as
            // overlapping.
            if (city != null) for (CivilizationData.Building home : city.buildings)
                if (x + 3 >= home.minX() && x - 3 <= home.maxX()
                 && z + 3 >= home.minZ() && z - 3 <= home.maxZ()) { clear = false; break; }
            if (clear) return new BlockPos(x, y, z);
        }
        return null;
    }

    /// Raise it

    /**
     * Records the world's current holder on its mark and, unless told not to, raises the
     * mark on the surface.
     */
    public static void raise(MinecraftServer server, long planet, ServerPlayer colours,
                             Campaign took, BlockPos dryDock) {
        // Defaults to building at once.
        raise(server, planet, colours, took, dryDock, true);
    }

    /**
     * With welcome false the record is saved and sent but not built; build(server, planet) or
     * follow can raise it later.
     */
    public static void raise(MinecraftServer server, long planet, ServerPlayer colours,
                             Campaign took, BlockPos dryDock, boolean welcome) {
        if (!SparkingServerConfig.conquestMarks()) return;

        DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        int power = noea.getPlanetStatus(planet);
        // A neutral world has no mark
        if (power == 0) return;

        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        ConquestData store = ConquestData.get(server);
        ConquestData.Mark mark = store.markOrNew(planet);

        // changing hands means the standard comes down before it goes up
        if (surface != null && mark.standing) takeDown(surface, mark);

        mark.status = power;
        mark.holder = noea.getPlanetOwner(planet);
        mark.holderId = noea.getPlanetOwnerUuid(planet);
        mark.colour = colourOf(colours);
        // For example a game time of 50000 gives 50000 / 24000 = 2, so the day is 3. The max keeps
        // the day at 1 or more.
        mark.day = (int) Math.max(0, (server.m_129783_().m_46468_() / 24000L)) + 1;
        mark.defended = 0;
        // A null campaign keeps the faction and band from the previous holder.
        if (took != null) { mark.faction = took.faction; mark.band = took.band; }
        // the given point when there is one; otherwise a spot is picked when it is built
        if (dryDock != null) { mark.x = dryDock.m_123341_(); mark.y = dryDock.m_123342_(); mark.z = dryDock.m_123343_(); mark.placed = true; }
        else mark.placed = false;
        mark.standing = false;

        if (surface != null && welcome) build(surface, planet, mark);
        store.touch();
        tellWorld(server, planet);
    }

    /** Raises a recorded mark that is not standing yet, when marks are enabled and the
     * planet has not been destroyed */
    public static void build(MinecraftServer server, long planet) {
        ConquestData store = ConquestData.get(server);
        ConquestData.Mark mark = store.mark(planet);
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // A missing record, a mark already up or an unloaded surface level ends the call quietly.
        if (mark == null || mark.standing || surface == null) return;
        if (!SparkingServerConfig.conquestMarks()) return;
        if (DeepSpaceSavedData.get(server.m_129783_()).isPlanetDestroyed(planet)) return;
        // Nothing is saved or sent when building fails, so a later call can try again.
        if (!build(surface, planet, mark)) return;
        store.touch();
        tellWorld(server, planet);
    }

    /** Floor, ring slab, pedestal, pedestal top and corner blocks, chosen by planet status */
    private static Block[] stones(int power) {
        // Index order: 0 floor, 1 ring slab, 2 pedestal, 3 pedestal top, 4 corners. Status 1 gets
        // the first set; every other non-zero status gets the second.
        return power == 1
            ? new Block[]{ Blocks.f_50472_, Blocks.f_50413_, Blocks.f_50283_, Blocks.f_50282_, Blocks.f_50681_ }
            : new Block[]{ Blocks.f_50735_, Blocks.f_50738_, Blocks.f_50734_, Blocks.f_50737_, Blocks.f_50682_ };
    }

    /**
     * Clears a 5x5 footprint, lays its floor, ring slabs and corners, sets the pedestal and
     * the rod mast on it, then musters the garrison. False when no spot is found or a
     * corner of the footprint is not ready.
     */
    private static boolean build(ServerLevel surface, long planet, ConquestData.Mark mark) {
        // A mark without a position gets one picked now
        if (!mark.placed) {
            // The chosen spot stays in the record even if the corner check below fails, so later
            // attempts reuse it.
            BlockPos spot = spot(surface, planet);
            if (spot == null) return false;
            mark.x = spot.m_123341_(); mark.y = spot.m_123342_(); mark.z = spot.m_123343_();
            mark.placed = true;
        }

        // every corner of the footprint must be ready before anything is placed
        for (int dx = -2; dx <= 2; dx += 4)
            for (int dz = -2; dz <= 2; dz += 4)
                if (!ConquestSites.ready(surface, mark.x + dx, mark.z + dz)) return false;

        Block[] stone = stones(mark.status);
        BlockState air = Blocks.f_50016_.m_49966_();

        // The floor under the footprint
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                surface.m_7731_(new BlockPos(mark.x + dx, mark.y - 1, mark.z + dz),
                    stone[0].m_49966_(), 2);

        // Each column is cleared ten blocks up, then gets its corner or ring block
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                int x = mark.x + dx, z = mark.z + dz;
                // Clears y through y+9, which covers the pedestal, its top and the six rods up to
                // y+7.
                for (int dy = 0; dy <= 9; dy++) {
                    BlockPos at = new BlockPos(x, mark.y + dy, z);
                    if (!surface.m_8055_(at).m_60795_()) surface.m_7731_(at, air, 2);
                }

                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                // The ring is the 3x3 around the centre without the centre itself. Edge cells that
                // are neither ring nor corner stay air.
                boolean ring = Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && (dx != 0 || dz != 0);
                if (corner) surface.m_7731_(new BlockPos(x, mark.y, z),
                    stone[4].m_49966_(), 2);
                else if (ring) surface.m_7731_(new BlockPos(x, mark.y, z),
                    stone[1].m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM), 2);
            }

        // The pedestal in the centre, the rod mast above it
        surface.m_7731_(new BlockPos(mark.x, mark.y, mark.z), stone[2].m_49966_(), 2);
        // The pedestal sits at y and its top at y+1; the rods then run from y+2 to y+7.
        surface.m_7731_(new BlockPos(mark.x, mark.y + 1, mark.z), stone[3].m_49966_(), 2);

        BlockState rod = Blocks.f_50489_.m_49966_()
            .m_61124_(EndRodBlock.f_52588_, Direction.UP);
        for (int rise = 2; rise < 2 + MAST; rise++)
            surface.m_7731_(new BlockPos(mark.x, mark.y + rise, mark.z), rod, 2);

        // Standing is set before the garrison musters, and stays set even if no guard spawns.
        mark.standing = true;
        garrison(surface, planet, mark);
        return true;
    }

    /** Lowers the mast. Clears its blocks only when its chunk is loaded, and discards
     * whatever of its garrison can be found */
    private static void takeDown(ServerLevel surface, ConquestData.Mark mark) {
        // x >> 4 turns a block coordinate into a chunk coordinate, for example 37 becomes 2. When
        // that chunk is unloaded, the blocks are left in place but the record is still cleared.
        if (mark.placed && surface.m_7232_(mark.x >> 4, mark.z >> 4)) {
            // The whole footprint, ten blocks up
            BlockState air = Blocks.f_50016_.m_49966_();
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                for (int dy = 0; dy <= 9; dy++) {
                    BlockPos at = new BlockPos(mark.x + dx, mark.y + dy, mark.z + dz);
                    if (!surface.m_8055_(at).m_60795_()) surface.m_7731_(at, air, 2);
                }
        }
        // Only guards the level can find are discarded; the rest are dropped from the list anyway.
        for (java.util.UUID lost : mark.garrison) {
            Entity gone = surface.m_8791_(lost);
            if (gone != null) gone.m_146870_();
        }
        mark.garrison.clear();
        mark.standing = false;
    }

    /**
     * Raises the mark's guards. Seeded from the planet and the day, so the same planet on
     * the same day always musters the same guards.
     */
    private static void garrison(ServerLevel surface, long planet, ConquestData.Mark mark) {
        // Replaces whatever was there rather than adding to it
        Iterator<java.util.UUID> old = mark.garrison.iterator();
        // Goes through the iterator so entries can be removed while walking the set.
        while (old.hasNext()) {
            Entity gone = surface.m_8791_(old.next());
            if (gone != null) gone.m_146870_();
            old.remove();
        }

        // The same planet and day always seed the same sequence, which fixes the count, the ring
        // positions and which index each guard gets.
        Random muster = new Random(planet ^ (mark.day * 7919L));
        // Two to four guards
        int count = 2 + muster.nextInt(3);
        // Inhabitants guard status 1 worlds and faction 1 holdings; troopers guard the rest
        boolean native_stands = mark.status == 1
            || mark.faction == 1;

        for (int i = 0; i < count; i++) {
            // Spread on a ring just outside the mast, facing it
            double angle = (Math.PI * 2 * i / count) + Math.PI / 4;
            // With three guards, guard 0 sits at angle π/4: 4.6·cos and 4.6·sin are each about
            // 3.25, which round to 3, giving the offset (3, 3).
            int x = mark.x + (int) Math.round(Math.cos(angle) * 4.6);
            int z = mark.z + (int) Math.round(Math.sin(angle) * 4.6);
            // A ring position with no usable floor is skipped, so fewer guards than count may
            // appear.
            int y = ConquestSites.floor(surface, x, z, 0.7f, 2.0f);
            if (y == Integer.MIN_VALUE) continue;

            LivingEntity stance = null;
            if (native_stands) {
                AlienInhabitantEntity peer = ((EntityType<AlienInhabitantEntity>) DeepSpaceEntities.ALIEN_INHABITANT.get())
                    .m_20615_(surface);
                if (peer == null) continue;
                // Appearance derived from the planet and the guard's index
                long dressing = planet * 1315423911L + i * 2654435761L;
                peer.appearance(dressing, (int) Math.floorMod(dressing >> 7, 4));
                stance = peer;
            } else {
                ConquestRoster.Pick band = ConquestRoster.trooper(mark.faction, mark.band, i);
                if (band == null) continue;
                Entity held = band.type().m_20615_(surface);
                // Only a living thing can stand guard
                if (!(held instanceof LivingEntity trooper)) continue;
                stance = trooper;
            }
            // For the offset (3, 3) this gives atan2(3, -3), which is 135 degrees, so the guard
            // faces back toward the mast.
            float facing = (float) Math.toDegrees(Math.atan2(x - mark.x, -(z - mark.z)));
            stance.m_7678_(x + 0.5, y, z + 0.5, facing, 0.0f);
            stance.m_5616_(facing); stance.m_5618_(facing);
            // Tagged before it is spawned, so onAttack recognises it from the start
            stance.getPersistentData().m_128356_(GARRISON_TAG, planet);
            // Called before spawning, together with the tag, so the guard carries both from its
            // first tick.
            SpawnRollers.exempt(stance, "conquest_garrison");
            if (stance instanceof Mob minded) {
                minded.m_21530_();
                // Inhabitants get the finalize-spawn call with the EVENT type; troopers instead
                // get the flag set through m_21557_.
                if (native_stands)
                    minded.m_6518_(surface, surface.m_6436_(minded.m_20183_()),
                        MobSpawnType.EVENT, null, null);
                else minded.m_21557_(true);
            }
            // Troopers are made invulnerable and silent, and carry the holder's name hidden
            if (!native_stands) {
                stance.m_20331_(true);
                stance.m_20225_(true);
                stance.m_6593_(Component.m_237110_("conquest.cysator.garrison", mark.holder));
                stance.m_20340_(false);
            }
            // Only guards the level actually accepted are recorded, so takeDown and later musters
            // can find them again.
            if (surface.m_7967_(stance)) mark.garrison.add(stance.m_20148_());
        }
    }

    /** Attacks on an invulnerable garrison guard are cancelled on the server */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only the server side decides whether an attack is cancelled.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!event.getEntity().getPersistentData().m_128441_(GARRISON_TAG)) return;
        // Inhabitant guards are tagged but never made invulnerable, so attacks on them go through.
        if (event.getEntity().m_20147_()) event.setCanceled(true);
    }

    /// Following the world

    /**
     * Brings every mark in line with its world: forgets marks of worlds gone neutral, follows
     * changes of holder, takes marks down on destroyed worlds and raises missing ones where
     * a player is present.
     */
    public static void follow(MinecraftServer server) {
        ConquestData store = ConquestData.get(server);
        // With no records there is nothing to reconcile.
        if (store.marks().isEmpty()) return;

        DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        java.util.List<Long> erased = new java.util.ArrayList<>();

        for (java.util.Map.Entry<Long, ConquestData.Mark> held : store.marks().entrySet()) {
            long planet = held.getKey();
            ConquestData.Mark mark = held.getValue();
            int power = noea.getPlanetStatus(planet);
            boolean denied = noea.isPlanetDestroyed(planet);
            boolean occupied = false;
            // Occupied means at least one online player is on the planet.
            for (ServerPlayer is_here : server.m_6846_().m_11314_())
                if (Conquest.onPlanet(is_here, planet)) { occupied = true; break; }

            if (power == 0) {
                // A neutral world loses its mark, once someone is there or it is not standing
                if (surface != null && (occupied || !mark.standing)) {
                    takeDown(surface, mark);
                    erased.add(planet);
                }
                continue;
            }

            String taken_by = noea.getPlanetOwner(planet);
            // A null owner is treated as no change; only a different non-null name counts.
            if (taken_by != null && !taken_by.equals(mark.holder)) {
                // Hands changed: record the new holder and recolour for them
                mark.holder = taken_by;
                mark.holderId = noea.getPlanetOwnerUuid(planet);
                mark.status = power;
                ServerPlayer charter = null;
                // A blank or malformed id, or a holder who is offline, leaves charter null, so
                // colourOf falls back to its default colour.
                try { charter = mark.holderId.isBlank() ? null
                    : server.m_6846_().m_11259_(java.util.UUID.fromString(mark.holderId)); }
                catch (IllegalArgumentException malformed) { }
                mark.colour = colourOf(charter);
                mark.day = (int) Math.max(0, (server.m_129783_().m_46468_() / 24000L)) + 1;
                store.touch(); tellWorld(server, planet);
            }

            if (surface == null) continue;
            // Destruction is checked after the holder update, so the record still follows the new
            // owner while its blocks come down.
            if (denied) {
                // A destroyed world keeps no standing mark
                if (mark.standing) { takeDown(surface, mark); store.touch(); tellWorld(server, planet); }
                continue;
            }
            // A missing mark is raised only while someone is present and marks are enabled. A
            // failed build is retried on the next call.
            if (!mark.standing && occupied && SparkingServerConfig.conquestMarks()
                    && build(surface, planet, mark)) {
                store.touch(); tellWorld(server, planet);
            }
        }
        // Forgotten outside the scan, so the map is not changed while it is iterated
        for (long planet : erased) {
            store.forget(planet);
            tellWorld(server, planet);
        }
    }

    /// Cease to respect

    /**
     * Takes the mark down, if there is one, and forgets it.
     */
    public static void erase(MinecraftServer server, long planet) {
        ConquestData store = ConquestData.get(server);
        ConquestData.Mark mark = store.mark(planet);
        // With no record there is nothing to take down or forget.
        if (mark == null) return;

        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface != null) takeDown(surface, mark);
        store.forget(planet);
        // Sent after forgetting, so the card no longer shows a mark.
        tellWorld(server, planet);
    }

    /** The top of a standing mark's mast, or null */
    public static Vec3 mastTop(ConquestData.Mark mark) {
        if (mark == null || !mark.standing) return null;
        // The rods fill y+2 through y+7, so y + 2 + MAST is the face just above the last rod. A
        // mark at y=64 gives a top at 72.
        return new Vec3(mark.x + 0.5, mark.y + 2 + MAST, mark.z + 0.5);
    }

}

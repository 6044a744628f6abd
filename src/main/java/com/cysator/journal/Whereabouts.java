/*
 * Once a second, at the end of a server tick, each online traveller whose journal is loaded and
 * created goes to look. look compares the current rift flag, jump flag, universe and planet claim
 * status with a per-player Where snapshot kept in WHERE, and it fires rift, jump or banner credits
 * when those values change. Landings come in from outside through landed or landedOn, which file a
 * planet id under its universe, choose a name and hand a World record to Voyages. Every tenth
 * look, seen compares the angel stage, destroyer rank and trial with the journal's saved values;
 * past seeds those same values once and totals their renown. A player's entry in WHERE is dropped
 * on logout, and the whole map is cleared when the server stops.
 */
package com.cysator.journal;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.butterjaffa.noeabosses.PlanetRegionData;
import com.butterjaffa.noeabosses.PlanetTerrainShape;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelPath;
import com.cysator.divine.GodChamberWaves;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.travel.CerealWorld;
import com.cysator.travel.VampaWorld;
import com.cysator.vegeta.VegetaWorld;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Notices where a traveller is, instead of being told.
 *
 * Once a second every online traveller with a journal is looked at:
 *
 *   - a rift or a multiverse jump is the end of its falling/jumping flag in a different universe;
 *   - a landing is reported by {@link #landed} or {@link #landedOn};
 *   - a planet freed or taken is its status changing from unclaimed while the traveller stands on it;
 *   - angel stages, destroyer ranks and the trial are compared with what the journal last saw.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Whereabouts {

    /** The most worlds remembered per universe. */
    private static final int REMEMBERED = 64;

    /** Earth has no planet id of its own, so this stands in for it in the journal. */
    private static final long EARTH = -7001L;

    /** What a traveller was doing, one pass ago - enough to tell a jump from an arrival. */
    private static final class Where {
        /**
         * Flags from the previous look; a rift or jump counts only on the look where its flag
         * turns from true to false.
         */
        boolean falling;
        boolean jumping;
        /**
         * Universe at the previous look, seeded when the snapshot is made so the first look does
         * not read as a crossing.
         */
        int universe;
        /** The universe a rift or jump began in, to tell whether it ended somewhere else. */
        int before;
        /**
         * Long.MIN_VALUE marks not on a planet at the last look; it never equals a real id from
         * planet, so walking onto a planet that is already claimed is not news.
         */
        long planet = Long.MIN_VALUE;
        /**
         * Kept as it is while off a planet, since the planet equality test already stops it from
         * being used then.
         */
        int status;
        /** How many times the traveller has been looked at. */
        int polls;
    }

    /**
     * Keyed by player UUID, and used only from the server tick and server events here.
     */
    private static final Map<UUID, Where> WHERE = new HashMap<>();

    /** The world a traveller is standing in, described plainly enough to send down to the client. */
    public record World(long id, int universe, String name, boolean fresh, int tier, boolean moon, String terrain) {}

    private Whereabouts() {
    }

    /** Which universe someone is in. Unknown is treated as universe 7. */
    public static int universe(ServerPlayer player) {
        // Any value Factions.valid rejects, and any failure of the lookup, falls back to 7, so
        // callers always get a usable universe.
        try {
            int u = MultiverseService.here(player);
            return Factions.valid(u) ? u : 7;
        } catch (RuntimeException | LinkageError e) {
            return 7;
        }
    }

    /** The planet under the feet, or 0 when they are not on one. */
    public static long planet(ServerPlayer player) {
        // The dimension decides first: only the planet surface and the Vampa, Cereal and Vegeta
        // worlds count, so a leftover planet id tag is ignored anywhere else.
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        boolean onWorld = dim.equals(DeepSpaceTravel.PLANET_SURFACE)
                || dim.equals(VampaWorld.VAMPA) || dim.equals(CerealWorld.CEREAL)
                || dim.equals(VegetaWorld.DIMENSION);
        if (!onWorld) return 0L;
        CompoundTag p = player.getPersistentData();
        // A missing tag also yields 0, the same answer as being off-world.
        return p.m_128441_("NoeaDeepSpacePlanetId") ? p.m_128454_("NoeaDeepSpacePlanetId") : 0L;
    }

    /**
     * The id a landing is filed under. Earth has none, so mark it once; a dimension with no
     * planet id still deserves a stable one so revisiting it counts for nothing the second time.
     */
    private static long landing(ServerPlayer player) {
        long id = planet(player);
        if (id != 0L) return id;
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        if (dim.equals(Level.f_46428_)) return EARTH;
        // Taking the dimension path's hash modulo 1000 keeps these ids between -7002 and -8001,
        // just past EARTH. A hash of 12345 gives 345 and id -7347, and a hash of -3 gives 997 and
        // id -7999. The same dimension always maps to the same id.
        return -7002L - Math.floorMod(dim.m_135782_().hashCode(), 1000);
    }

    /** The name to put against a landing. */
    private static String worldName(ServerPlayer player, int universe, long id) {
        try {
            MinecraftServer server = player.f_8924_;
            // EARTH is tested before the range below, because -7001 also falls inside that range.
            if (id == EARTH) return "@chronicle.cysator.earth";
            // A dimension without a planet id is named by its own path.
            if (id < 0L && id > -8002L) {
                return player.m_9236_().m_46472_().m_135782_().m_135815_();
            }
            // The lookup order is the saved name, then the canonical body, then the universe's
            // known planets; a blank name at each step falls through to the next, and the generic
            // key is the last resort.
            String saved = DeepSpaceSavedData.get(server.m_129783_()).getPlanetName(id);
            if (!saved.isBlank()) return saved;
            CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(id);
            if (body != null && !body.name().isBlank()) return body.name();
            for (Multiverse.Planet planet : Multiverse.get(server).known(universe)) {
                if (planet.id() == id && !planet.name().isBlank()) return planet.name();
            }
            return "@chronicle.cysator.a_world";
        } catch (RuntimeException | LinkageError e) {
            // Any failure in these lookups yields the generic world key, so the landing still goes
            // through.
            return "@chronicle.cysator.a_world";
        }
    }

    /** How many worlds the traveller is remembered to have stood on in this universe. */
    public static int worlds(Journal.State state, int universe) {
        // The count is the length of the long array stored under U plus the universe number, such
        // as U7; an absent entry reads as an empty array, which gives 0.
        return state.seen.m_128469_("Worlds").m_128467_("U" + universe).length;
    }

    /**
     * Returns true when planet is not yet listed for the universe. The list grows by copying into
     * an array one longer, up to REMEMBERED entries, and is written back and touched only when it
     * grows. Once 64 ids are held, an unlisted id returns true without being stored.
     */
    private static boolean remember(Journal.State state, int universe, long planet) {
        CompoundTag worlds = state.seen.m_128469_("Worlds");
        String key = "U" + universe;
        long[] known = worlds.m_128467_(key);
        for (long one : known) {
            if (one == planet) return false;
        }
        if (known.length < REMEMBERED) {
            known = Arrays.copyOf(known, known.length + 1);
            known[known.length - 1] = planet;
            worlds.m_128388_(key, known);
            state.seen.m_128365_("Worlds", worlds);
            state.touch();
        }
        return true;
    }

    // ---- handshakes ----------------------------------------------------------------

    /**
     * A traveller arrived on a world. The first touch of a universe is credited ahead of the
     * world itself.
     */
    static void landed(ServerPlayer player, Journal.State state) {
        // landing supplies the filed id, so Earth and dimensions without a planet get their stable
        // negative ids before remember and worldName see them.
        int universe = universe(player);
        long planet = landing(player);
        // remember runs before the awards, so fresh reflects this landing, and before worlds is
        // counted for the relic.
        boolean fresh = remember(state, universe, planet);
        String name = worldName(player, universe, planet);
        if (Renown.ray(player, state, universe, 1)) {
            // The universe itself was touched the first time - naming the world too would be
            // one deed spoken twice in the same breath.
            Renown.award(player, Renown.Deed.UNIVERSE, new String[]{name, Integer.toString(universe),
                    "@" + Factions.of(universe).key()});
        } else if (fresh) {
            Renown.award(player, Renown.Deed.WORLD, new String[]{name, Integer.toString(universe)});
        }
        // Three worlds in one universe earn its relic.
        if (fresh && worlds(state, universe) >= 3) Voyages.relic(player, state, universe - 1);
        // Any landing outside universe 7 counts as abroad.
        if (universe != 7) Journal.progress(player, Missions.Trigger.ABROAD, 1L);
        Writs.landed(player, state, universe, planet);
        // Only a surface carries a region; everything else has a sky, and needs none.
        int tier = Math.max(1, player.getPersistentData().m_128451_("NoeaDeepSpacePlanetTier"));
        boolean moon = false;
        String terrain = "";
        // If reading the region fails, moon stays false and terrain stays empty, and the failure
        // is logged at debug level.
        try {
            if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
                PlanetRegionData.Region region = PlanetRegionData.get(player.m_284548_())
                        .at(player.m_20183_());
                if (region != null) {
                    moon = region.moon();
                    // The position is taken relative to the region origin by flooring the
                    // player's x and z to whole blocks, and the theme name is lowercased with
                    // Locale.ROOT so it does not vary with the server locale.
                    terrain = PlanetTerrainShape.sample(region.id(),
                            region.seed(), player.m_146903_() - region.x(),
                            player.m_146907_() - region.z(),
                            region.moon(), region.palette()).theme().name().toLowerCase(Locale.ROOT);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // The ground not having been read is no reason to lose the journey onto it.
            CysaTor.LOGGER.debug("[Journal] The ground of {} could not be read: {}",
                    name, ignored.toString());
        }
        // A negative id, which covers Earth and the hashed dimensions, always reports tier 1
        // whatever the tag held.
        Voyages.landed(player, state,
                new World(planet, universe, name, fresh, planet < 0L ? 1 : tier, moon, terrain));
    }

    /** Falling into a rift and coming out the other side on a different universe. */
    private static void rift(ServerPlayer player, Journal.State state, int universe) {
        // Shared by the edge detection in look and by crossed; universe is the one arrived in, and
        // true tells Voyages.crossed this was a rift.
        Journal.progress(player, Missions.Trigger.RIFTS, 1L);
        Renown.award(player, Renown.Deed.RIFT, new String[]{Integer.toString(universe), "@" + Factions.of(universe).key()});
        Voyages.crossed(player, state, universe, true);
    }

    /**
     * Mirrors rift with the jump trigger and deed, and passes false to Voyages.crossed.
     */
    private static void jump(ServerPlayer player, Journal.State state, int universe) {
        Journal.progress(player, Missions.Trigger.JUMPS, 1L);
        Renown.award(player, Renown.Deed.JUMP, new String[]{Integer.toString(universe), "@" + Factions.of(universe).key()});
        Voyages.crossed(player, state, universe, false);
    }

    /**
     * Reached from look once per claim change, or directly through bannered; it turns ray 2 for
     * the universe and ignores what Renown.ray returns.
     */
    private static void banner(ServerPlayer player, Journal.State state, int universe,
            long planet, boolean freed) {
        Journal.progress(player, freed ? Missions.Trigger.WORLDS_FREED
                : Missions.Trigger.WORLDS_TAKEN, 1L);
        Renown.ray(player, state, universe, 2);
        Renown.award(player, freed ? Renown.Deed.FREED : Renown.Deed.TAKEN,
                new String[]{worldName(player, universe, planet), Integer.toString(universe)});
        Writs.banner(player, state, universe);
        Voyages.banner(player, state, universe, freed);
    }

    /** The destroyer rank - a failure reading it is read as nothing. */
    private static int destroyer(ServerPlayer player) {
        try {
            // The rank's ordinal is the number stored and compared in seen and past, so 0 stands
            // both for the lowest rank and for a failed read.
            return DestroyerRoleService.assignment(player).rank().ordinal();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    private static boolean trial(ServerPlayer player) {
        // The trial counts once the best wave reached is 5 or higher.
        return GodChamberWaves.bestWave(player) >= 5;
    }

    // ---- the slow notice -----------------------------------------------------------

    /**
     * Stages, ranks and the trial arrive on no clock of their own. They are compared against
     * the last thing the journal saw, and each step gained is awarded.
     */
    static void seen(ServerPlayer player, Journal.State state) {
        // Missing entries read as 0, so a fresh journal awards from step 1 upward.
        int angel = AngelPath.stage(player);
        int noted = state.seen.m_128451_("Angel");
        if (angel > noted) {
            state.seen.m_128405_("Angel", angel);
            state.touch();
            // Each step between the old and new value is awarded in order: noted 1 and stage 4
            // award 2, 3 and 4. The saved value is raised before the awards, so a failure inside
            // an award does not repeat those steps at the next check.
            for (int s = noted + 1; s <= angel; s++) Renown.award(player, Renown.Deed.ANGEL, new String[]{Integer.toString(s)});
        }
        int destroyer = destroyer(player);
        int hadRank = state.seen.m_128451_("Destroyer");
        if (destroyer > hadRank) {
            state.seen.m_128405_("Destroyer", destroyer);
            state.touch();
            // Ranks follow the same pattern, each step naming its rank key by number.
            for (int j = hadRank + 1; j <= destroyer; j++) Renown.award(player, Renown.Deed.DESTROYER, new String[]{"@chronicle.cysator.destroyer." + j});
        }
        // The Trial flag is never cleared here, so this deed is awarded at most once.
        if (!state.seen.m_128471_("Trial") && trial(player)) {
            state.seen.m_128379_("Trial", true);
            state.touch();
            Renown.award(player, Renown.Deed.TRIAL);
        }
    }

    /**
     * Copies into the journal what the traveller did before it existed, and returns the renown
     * that is worth. Nothing is awarded here; the book simply contains it.
     */
    static long past(ServerPlayer player, Journal.State state) {
        // Renown per past item is 40 per universe, 40 per angel stage, 60 per destroyer rank and
        // 150 for the trial. Visits with bits 3 and 7 set, stage 2, rank 1 and the trial give 80 +
        // 80 + 60 + 150 = 370.
        long renown = 0L;
        CompoundTag family = player.getPersistentData().m_128469_("PlayerPersisted");
        int visits = family.m_128451_("cysator_multiverse_visits");
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            // Bit u of the visits int marks universe u, for u from 1 to 12; bit 0 of rays[u] is
            // the first-touch ray, and a universe that already holds it earns nothing.
            if ((visits & (1 << u)) != 0 && (state.rays[u] & 1) == 0) {
                state.rays[u] |= 1;
                renown += 40L;
            }
        }
        try {
            Multiverse multiverse = Multiverse.get(player.f_8924_);
            // Each stored planet id is filed under the universe the multiverse places it in, and
            // ids whose universe is not valid are skipped; remember may touch the state along the
            // way.
            for (long planet : family.m_128467_("cysator_landed_planets")) {
                int u = multiverse.universeOf(player.f_8924_, planet);
                if (Factions.valid(u)) remember(state, u, planet);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // The worlds having been read wrong is no reason to lose the rays found above.
            CysaTor.LOGGER.debug("[Journal] The worlds {} has walked could not be read: {}",
                    player.m_36316_().getName(), ignored.toString());
        }
        // These values are written outright rather than raised, so calling past again sets them to
        // the current readings; a negative stage is clamped to 0.
        int angel = Math.max(0, AngelPath.stage(player));
        state.seen.m_128405_("Angel", angel);
        renown += angel * 40L;
        int destroyer = destroyer(player);
        state.seen.m_128405_("Destroyer", destroyer);
        renown += destroyer * 60L;
        if (trial(player)) {
            state.seen.m_128379_("Trial", true);
            renown += 150L;
        }
        return renown;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase goes on, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // The tick counter modulo 20 lets only every twentieth tick through.
        if (event.getServer().m_129921_() % 20 != 0) return; // once a second
        if (!SparkingServerConfig.journal()) return;
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only travellers whose journal is already loaded and created are watched.
            Journal.State state = Journal.cached(player.m_20148_());
            // Spectators are skipped as well, and a null from cached means the traveller is passed
            // over, since nothing in this loop loads a journal.
            if (state == null || player.m_5833_() || !Journal.created(player)) continue;
            try {
                look(server, player, state);
            } catch (RuntimeException | LinkageError failure) {
                // One traveller's world being unreadable is no reason for the rest to go
                // unwatched for it.
                CysaTor.LOGGER.warn("[Journal] What {} is doing could not be read: {}",
                        player.m_36316_().getName(), failure.toString());
            }
        }
    }

    private static void look(MinecraftServer server, ServerPlayer player, Journal.State state) {
        // The snapshot is made on the first look after login or after the map was cleared.
        Where where = WHERE.computeIfAbsent(player.m_20148_(), id -> {
            Where w = new Where();
            w.universe = universe(player); // no false crossing on the first look of a session
            return w;
        });

        // All three readings are taken before the snapshot changes, because the edge tests compare
        // them with the previous values.
        boolean falling = BlackHoleRift.falling(player);
        boolean jumping = PodUniverseJump.jumping(player);
        int universe = universe(player);

        // Remember the universe a rift or jump began in, so its end can be told from staying put.
        if ((falling && !where.falling) || (jumping && !where.jumping)) where.before = where.universe;
        // A crossing needs the flag to have just ended, the player to be alive and a universe
        // other than the one it began in; dying mid-fall or coming out in the same universe
        // credits nothing. A rift and a jump that start together share one before.
        if (where.falling && !falling && player.m_6084_() && universe != where.before) {
            rift(player, state, universe);
        }
        if (where.jumping && !jumping && player.m_6084_() && universe != where.before) {
            jump(player, state, universe);
        }
        where.falling = falling;
        where.jumping = jumping;
        where.universe = universe;

        // planet is 0 off-world, which resets the snapshot's planet below.
        long planet = planet(player);
        if (planet != 0L) {
            int status = DeepSpaceSavedData.get(server.m_129783_()).getPlanetStatus(planet);
            // Only a change from unclaimed to freed (1) or taken (2) on the same planet is news.
            if (where.planet == planet && where.status == 0
                    && (status == 1 || status == 2)) {
                // A look with status 0 on planet 42 followed by a look with status 1 on 42 calls
                // banner as freed; arriving on 42 already at status 2 only stores 2.
                banner(player, state, universe, planet, status == 1);
            }
            where.planet = planet;
            where.status = status;
        } else {
            where.planet = Long.MIN_VALUE;
        }
        // Voyages gets its own tick on every look, after the crossing and claim checks.
        Voyages.tick(player, state);

        // Stages and trials are checked every tenth look.
        where.polls++;
        // With the once-a-second pass, seen runs about every ten seconds per traveller, counted
        // from that traveller's first look.
        if (where.polls % 10 == 0) seen(player, state);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the snapshot means the next login reseeds the universe, so a change of universe
        // while away is not read as a crossing.
        WHERE.remove(event.getEntity().m_20148_());
    }

    /** A stale memory of a traveller must not outlive the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        WHERE.clear();
    }

    /** Credits a rift or jump reported directly, in the universe the traveller is now in. */
    public static void crossed(ServerPlayer player, boolean rift) {
        // Credits the universe the player is in at the moment of the call.
        Journal.State state = Journal.of(player);
        if (rift) rift(player, state, universe(player));
        else jump(player, state, universe(player));
    }

    /** Credits a planet freed or taken, reported directly. */
    public static void bannered(ServerPlayer player, int universe, boolean freed) {
        // An invalid universe falls back to the player's current one, and the planet is read from
        // where the player stands, which is 0 off-world.
        banner(player, Journal.of(player), Factions.valid(universe) ? universe : universe(player),
                planet(player), freed);
    }

    /**
     * A landing reported directly with its world and name. It turns the same ray, renown and
     * voyage a planet brings.
     */
    public static void landedOn(ServerPlayer player, int universe, long world, String name) {
        // The world id and name are used as given, with no landing or worldName lookup.
        Journal.State state = Journal.of(player);
        int u = Factions.valid(universe) ? universe : universe(player);
        boolean fresh = remember(state, u, world);
        if (Renown.ray(player, state, u, 1)) {
            Renown.award(player, Renown.Deed.UNIVERSE, new String[]{name, Integer.toString(u),
                    "@" + Factions.of(u).key()});
        } else if (fresh) {
            Renown.award(player, Renown.Deed.WORLD, new String[]{name, Integer.toString(u)});
        }
        if (fresh && worlds(state, u) >= 3) Voyages.relic(player, state, u - 1);
        Writs.landed(player, state, u, world);
        // Tier 1, no moon and empty terrain are passed, because no ground is read for a direct
        // report.
        Voyages.landed(player, state, new World(world, u, name, fresh, 1, false, ""));
    }
}

/*
 * Handles a player landing on a planet: it books the landing once and sends the arrival card
 * describing the body and what lies underfoot. beforeEntry and afterEntry must bracket a planet
 * entry. They share the single static entering slot, so a second beforeEntry in between replaces
 * the remembered player. landed books the visit, journal progress, the sanctuary invitation and
 * world events, then builds the card through card, which reuses NoeaPlanets.view for the name and
 * sovereignty text. sample composes a similar card from a random landable planet without the
 * player standing on one.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.ExoticWorlds;
import com.butterjaffa.noeabosses.GalaxyCatalog;
import com.butterjaffa.noeabosses.MoonGravityService;
import com.butterjaffa.noeabosses.PlanetClimate;
import com.butterjaffa.noeabosses.PlanetRegionData;
import com.butterjaffa.noeabosses.PlanetTerrainShape;
import com.butterjaffa.noeabosses.V1Config;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.divine.Sanctuaries;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.PlanetArrivalS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.world.WorldEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The arrival card that greets a player stepping onto a planet, and the bookkeeping of the landing:
 * the body's name and kind, its universe, the ground and weather underfoot, the gravity, and who
 * holds it.
 */
public final class PlanetArrival {
    /** The player whose planet entry began in space. */
    private static UUID entering;
    /**
     * The last landing, so the same player landing on the same planet within 20 ticks is counted
     * once.
     */
    private static UUID lastLander;
    /**
     * lastLander, lastWorld and lastLandedAt form a single slot shared by all players. A landing
     * by a different player replaces it, so the 20-tick de-duplication only catches immediate
     * repeats.
     */
    private static long lastWorld;
    /**
     * Starting at half of Long.MIN_VALUE keeps now - lastLandedAt from overflowing into a negative
     * value below 20 on the first landing.
     */
    private static long lastLandedAt = Long.MIN_VALUE / 2;

    /** Persisted-NBT list of planet ids this player has landed on. */
    public static final String LANDED_KEY = "cysator_landed_planets";
    /**
     * Caps the stored landing list; remember keeps the newest entries.
     */
    private static final int REMEMBERED = 256;
    private static final long EARTH_MOON = 5570758461820454209L;

    private PlanetArrival() {
    }

    /** Called before a planet entry: remembers the player if they start from space. */
    public static void beforeEntry(ServerPlayer player) {
        // A null here makes the following afterEntry do nothing, since equals(null) is false.
        entering = player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) ? player.m_20148_() : null;
    }

    /** Called after a planet entry: if the remembered player has left space, the landing counts. */
    public static void afterEntry(ServerPlayer player, DeepSpacePlanetEntity planet) {
        // The landing only counts if the same player started in space and is no longer in space,
        // meaning the entry actually moved them.
        boolean landed = player.m_20148_().equals(entering)
                && !player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE);
        // Cleared before the booking so one beforeEntry can yield at most one landing.
        entering = null;
        if (landed) {
            landed(player, planet);
        }
    }

    /**
     * The player has just stood on {@code planet}. Books the landing (visit, journal progress, the
     * Sanctuary invitation, world events) and sends the arrival card.
     */
    public static void landed(ServerPlayer player, DeepSpacePlanetEntity planet) {
        if (planet == null) {
            return;
        }
        // Count one landing per player and planet within 20 ticks.
        long now = player.f_8924_.m_129783_().m_46467_();
        // A repeat within 20 ticks returns before the slot is updated. A landing at tick 100 and
        // another at 115 are one landing, and a third at 120 counts because 120 - 100 is not below
        // 20.
        if (player.m_20148_().equals(lastLander) && planet.getPlanetId() == lastWorld && now - lastLandedAt < 20) {
            return;
        }
        lastLander = player.m_20148_();
        lastWorld = planet.getPlanetId();
        lastLandedAt = now;

        // Book the landing on the universe the body stands in, falling back to its position.
        try {
            // Booking and the card sit in separate try blocks, so a failure in one still lets the
            // other run; each failure is only logged.
            MinecraftServer server = player.f_8924_;
            Multiverse multiverse = Multiverse.get(server);
            int universe = multiverse.universeOf(server, planet.getPlanetId());
            // A body whose id maps to no universe is placed by its x and z position instead.
            if (universe == 0) {
                universe = multiverse.universeAt(planet.m_20185_(), planet.m_20189_());
            }
            UniverseTravel.recordVisit(player, universe);
            Journal.progress(player, Missions.Trigger.LANDINGS, 1L);
            Sanctuaries.invite(player, universe);
            // Sanctuary worlds raise no world events.
            if (!Sanctuaries.isSanctuaryBody(planet.getPlanetId())) {
                WorldEvents.landed(player, universe);
            }
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.warn("[Arrival] The landing of {} could not be recorded: {}", player.m_36316_().getName(),
                    failure.toString());
        }
        try {
            UltraNetwork.toPlayer(player, card(player, planet));
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.warn("[Arrival] No arrival card for {}: {}", player.m_36316_().getName(),
                    failure.toString());
        }
    }

    /** The arrival card for {@code planet}. */
    static PlanetArrivalS2CPacket card(ServerPlayer player, DeepSpacePlanetEntity planet) {
        MinecraftServer server = player.f_8924_;
        long id = planet.getPlanetId();
        Multiverse multiverse = Multiverse.get(server);
        // Same universe fallback as in landed.
        int universe = multiverse.universeOf(server, id);
        if (universe == 0) {
            universe = multiverse.universeAt(planet.m_20185_(), planet.m_20189_());
        }

        DeepSpaceSavedData saved = DeepSpaceSavedData.get(server.m_129783_());
        String given = saved.getPlanetName(id);
        String name = given.isBlank() ? properName(multiverse, universe, planet) : given;
        // A Multiverse.Planet is rebuilt from the entity so NoeaPlanets.view can produce the same
        // name, population and sovereignty text as the universe surface; a null travel note means
        // no refusal is shown.
        Multiverse.Planet info = new Multiverse.Planet(id, planet.getPlanetSeed(), planet.m_20185_(), planet.m_20186_(),
                planet.m_20189_(), planet.getBodyKind(), planet.getPalette(), planet.getTier(), name,
                CanonicalSolarSystem.isCanonical(id));
        PlanetView view = NoeaPlanets.view(server, universe, info, null);

        // What is actually under the boots, where the player is actually standing.
        String terrain = "";
        String weather = "";
        PlanetTerrainShape.Theme theme = null;
        // Terrain and weather are only read on the planet surface level. Elsewhere, or outside any
        // region, they stay empty and colour falls back to the body's own theme.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            var regions = PlanetRegionData.get(player.m_284548_());
            var region = regions.at(player.m_20183_());
            if (region != null) {
                // Sampling uses block coordinates relative to the region's origin, with the double
                // coordinates floored to whole blocks.
                var sample = PlanetTerrainShape.sample(region.id(), region.seed(),
                        player.m_146903_() - region.x(),
                        player.m_146907_() - region.z(),
                        region.moon(), region.palette());
                theme = sample.theme();
                terrain = theme.name().toLowerCase(Locale.ROOT);
                // Anything but Boolean TRUE, including a missing value, leaves the weather empty.
                if (Boolean.TRUE.equals(V1Config.value(V1Config.CLIMATE_EFFECTS))) {
                    var live = PlanetClimate.sample(region.seed(),
                            player.m_9236_().m_46467_(), region.moon(), sample.biome());
                    weather = live.weather().name().toLowerCase(Locale.ROOT);
                }
            }
        }

        // The gravity factor in force on the player right now.
        float gravity = (float) MoonGravityService.factor(player);

        // Strips the label prefix so "Sovereignty: Unclaimed" reads "Unclaimed". Texts like "Owned
        // by …" pass through unchanged, and protected worlds show no rule at all.
        String rule = view.protectedWorld() ? "" : view.sovereignty().replaceFirst("^Sovereignty: ", "");
        if ("Not applicable".equals(rule)) {
            rule = "";
        }
        // Building the card calls remember, so sending a card also records the planet on the
        // player; the flag tells whether this was their first landing there.
        return new PlanetArrivalS2CPacket(view.name(), universe, view.type(), view.tier(),
                terrain, weather, gravity, view.population(), rule, view.sovereigntyColour(),
                colour(planet, theme), remember(player, id), view.protectedWorld());
    }

    /**
     * The same card composed with no body underfoot, from a random landable known planet of
     * {@code universe}; null when the universe has none.
     */
    public static PlanetArrivalS2CPacket sample(ServerPlayer player, int universe) {
        MinecraftServer server = player.f_8924_;
        List<Multiverse.Planet> worlds = new ArrayList<>();
        // Only landable known planets are candidates; a universe with none yields null.
        for (Multiverse.Planet known : Multiverse.get(server).known(universe)) {
            if (known.landable()) {
                worlds.add(known);
            }
        }
        if (worlds.isEmpty()) {
            return null;
        }
        Multiverse.Planet planet = worlds.get(player.m_217043_().m_188503_(worlds.size()));
        PlanetView view = NoeaPlanets.view(server, universe, planet, null);

        // Sample the planet's ground at its origin; body kind 1 is a moon.
        boolean moon = planet.kind() == 1;
        String terrain = "";
        String weather = "";
        // This default equals themeColour's fallback, so a failed sample looks the same as an
        // unknown theme.
        int colour = 0x9FD3C7;
        try {
            // The ground is sampled at the planet's origin (0, 0), since no player stands on it.
            var at = PlanetTerrainShape.sample(planet.id(), planet.seed(),
                    0, 0, moon, planet.palette());
            terrain = at.theme().name().toLowerCase(Locale.ROOT);
            colour = themeColour(at.theme());
            if (Boolean.TRUE.equals(V1Config.value(V1Config.CLIMATE_EFFECTS))) {
                var live = PlanetClimate.sample(planet.seed(),
                        player.m_9236_().m_46467_(), moon, at.biome());
                weather = live.weather().name().toLowerCase(Locale.ROOT);
            }
        } catch (RuntimeException ignored) {
            // A failed sample keeps the defaults.
        }
        // An exotic world owns the colour whatever its terrain theme.
        if (ExoticWorlds.planet(planet.palette())
                || ExoticWorlds.moon(planet.palette())) {
            // Only the RGB bytes are kept, matching the other card colours. A zero result counts
            // as having no exotic colour, and the terrain colour stays.
            int exotic = ExoticWorlds.color(planet.palette()) & 0xFFFFFF;
            if (exotic != 0) {
                colour = exotic;
            }
        }

        String rule = view.protectedWorld() ? "" : view.sovereignty().replaceFirst("^Sovereignty: ", "");
        if ("Not applicable".equals(rule)) {
            rule = "";
        }
        // Moons use the configured moon gravity when it is enabled; other worlds read as normal.
        float gravity = 1.0f;
        try {
            // Gravity stays at 1.0 for anything that is not a moon, and for moons while moon
            // gravity is not switched on.
            if (moon && Boolean.TRUE.equals(V1Config.value(V1Config.MOON_GRAVITY))) {
                // Earth's Moon has its own configured pull; any other moon uses the generated one.
                gravity = ((Number) V1Config.value(
                        planet.id() == EARTH_MOON
                                ? V1Config.EARTH_MOON_GRAVITY
                                : V1Config.GENERATED_MOON_GRAVITY)).floatValue();
            }
        } catch (RuntimeException ignored) {
            // A config value that cannot be read leaves normal gravity.
            gravity = 1.0f;
        }
        // The first-landing flag is always true here, and nothing is remembered on the player.
        return new PlanetArrivalS2CPacket(view.name(), universe, view.type(), view.tier(),
                terrain, weather, gravity, view.population(), rule, view.sovereigntyColour(), colour,
                true, view.protectedWorld());
    }

    // ------------------------------------------------------------------------

    /**
     * The name of the world: its proper name when it has one, else the name it is known by in its
     * universe, else the generated catalog name.
     */
    private static String properName(Multiverse multiverse, int universe, DeepSpacePlanetEntity planet) {
        long id = planet.getPlanetId();
        var body = CanonicalSolarSystem.body(id);
        // A canonical body's name wins only when it is not blank.
        if (body != null && !body.name().isBlank()) {
            return body.name();
        }
        for (Multiverse.Planet known : multiverse.known(universe)) {
            if (known.id() == id && !known.name().isBlank()) {
                return known.name();
            }
        }
        // The last resort builds a landmark entry from the entity's fields so the catalog derives
        // the same generated name it would give the body in space.
        return GalaxyCatalog.generatedName(new DeepSpaceLandmarksPacket.Entry((byte) 0,
                id, planet.getPlanetSeed(), planet.m_20185_(), planet.m_20186_(), planet.m_20189_(),
                planet.getBodyKind(), planet.getPalette(), 0));
    }

    /** Remember {@code id} on the player, newest kept, and report whether it was new to them. */
    private static boolean remember(ServerPlayer player, long id) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        long[] landed = persisted.m_128467_(LANDED_KEY);
        // A planet already in the list changes nothing and reports false.
        for (long known : landed) {
            if (known == id) {
                return false;
            }
        }
        // At most REMEMBERED - 1 old ids are kept so the new one fits. With 256 stored, keep is
        // 255 and copying starts at index 1, dropping the oldest. With 3 stored, all 3 are kept
        // and the list grows to 4.
        int keep = Math.min(landed.length, REMEMBERED - 1);
        long[] next = new long[keep + 1];
        System.arraycopy(landed, landed.length - keep, next, 0, keep);
        next[keep] = id;
        persisted.m_128388_(LANDED_KEY, next);
        // Storing the tag back under its key keeps the update attached to the player's data,
        // whether or not the read returned a tag already held there.
        root.m_128365_("PlayerPersisted", persisted);
        return true;
    }

    /** The colour the card leads with: the body's own, by what it is. */
    private static int colour(DeepSpacePlanetEntity planet,
            PlanetTerrainShape.Theme local) {
        // Home Earth and Namek have fixed colours that outrank exotic and terrain colours.
        if (planet.isHomeEarth()) {
            return 0x4A90E2;
        }
        if (planet.isNamek()) {
            return 0x5BD06A;
        }
        int palette = planet.getPalette();
        if (ExoticWorlds.planet(palette)
                || ExoticWorlds.moon(palette)) {
            int exotic = ExoticWorlds.color(palette) & 0xFFFFFF;
            if (exotic != 0) {
                return exotic;
            }
        }
        // Without a local sample, the theme is derived from the body's seed, moon flag and
        // palette.
        return themeColour(local != null ? local
                : PlanetTerrainShape.theme(planet.getPlanetSeed(),
                        planet.isMoon(), palette));
    }

    /** The colour of a terrain theme. */
    private static int themeColour(PlanetTerrainShape.Theme theme) {
        // Themes are matched by constant name, so a theme this switch does not list gets the
        // default colour.
        return switch (theme.name()) {
            case "CRIMSON" -> 0xD0453A;
            case "VERDANT" -> 0x5FBF5A;
            case "LUNAR" -> 0xC3C8D0;
            case "ASTRAL" -> 0xA48CFF;
            case "DUNE" -> 0xE3C27A;
            case "GLACIAL" -> 0x9BD8FF;
            case "VOLCANIC" -> 0xFF7A2E;
            default -> 0x9FD3C7;
        };
    }
}

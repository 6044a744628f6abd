/*
 * Places Planet Vegeta and its moon into the deep-space system, keeps DragonMineZ' gravity table
 * in step with the configured Vegeta gravity, and moves players between deep space and the Vegeta
 * dimension. Every arrival goes through approach, which hands the player to VegetaCapital; once
 * the capital is ready, setDown marks the player, teleports them and runs welcome. Entries by any
 * other route reach onChangedDimension, which either welcomes the player or, while Vegeta is
 * closed, queues them in BOUNCED for onPlayerTick to return. onPlayerTick also prepares the
 * capital ahead of a landing and lifts players out above LEAVE_HEIGHT through leave.
 */
package com.cysator.vegeta;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.V095CustomPlanetPolicy;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.UniverseTravel;
import com.cysator.net.PlanetArrivalS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.sparring.SparringService;
import com.dragonminez.common.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Planet Vegeta: its world, its body (and moon) in the deep-space system, its
 * gravity in DragonMineZ' table of worlds, and the arrival and departure of
 * players.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class VegetaWorld {

    /** The key of this world in DragonMineZ' gravity table. */
    public static final String ID = "cysator:planet_vegeta";
    /**
     * The dimension key that isIn, level and onChangedDimension compare against; it shares its
     * path with ID.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("cysator", "planet_vegeta"));

    /** The body's name; its stable id is drawn from it. */
    public static final String NAME = "Planet Vegeta";
    public static final String MOON_NAME = "Vegeta's Moon";
    /** The seat chosen for Planet Vegeta in this system. */
    public static final double X = 1650.0, Y = 160.0, Z = 350.0;
    /**
     * Tier, palette and kind are written both into the system row from bodies and into the
     * player's data by mark, so the two agree.
     */
    public static final int TIER = 7;
    public static final int PALETTE = 1;
    public static final int KIND = 0;
    /**
     * The fallback return radius used when a player's data holds none for Vegeta; leave lifts
     * players to twice this plus 12 above the body.
     */
    public static final double RADIUS = 68.0;

    /** The moon's seat. */
    public static final double MOON_X = 1815.0, MOON_Y = 202.0, MOON_Z = 270.0;

    /** Universe 7, recorded on each visit and shown on the card. */
    public static final int UNIVERSE = 7;
    /** The ground height of the world. */
    public static final int GROUND = 72;

    /** Persisted flag: the player has set foot on Vegeta before. */
    public static final String VISITED = "cysator_vegeta_visited";

    /** At this height a player is carried back to deep space. */
    private static final int LEAVE_HEIGHT = 300;

    private static final int COLOUR = 0xD9622E;

    /**
     * Both ids are computed lazily and cached; 0 stands for not yet computed.
     */
    private static long planetId;
    private static long moonId;
    /**
     * added is set by wasAdded; asked makes open read the system's body list at most once for the
     * life of the class.
     */
    private static boolean added, asked;
    /** Players being teleported here by this class, so the dimension event leaves them alone. */
    private static final Set<UUID> SETTING_DOWN = new HashSet<>();
    /**
     * Players who entered while Vegeta was closed, with the server tick from
     * which they are sent back to the overworld spawn.
     */
    private static final Map<UUID, Integer> BOUNCED = new HashMap<>();

    /**
     * Only static members, so the class is never instantiated.
     */
    private VegetaWorld() {}

    public static long planetId() {
        // The first call stores stableId(NAME); later calls return the cached value.
        return planetId == 0 ? planetId = V095CustomPlanetPolicy.stableId(NAME) : planetId;
    }

    public static long moonId() {
        return moonId == 0 ? moonId = V095CustomPlanetPolicy.stableId(MOON_NAME) : moonId;
    }

    /** Whether the given id is Planet Vegeta's. */
    public static boolean isBody(long id) {
        // Id 0 is rejected first, so an unset id read from player data never counts as Vegeta.
        return id != 0 && id == planetId();
    }

    /**
     * Whether Vegeta is enabled, answerable before the server config is loaded:
     * until then the {@code [vegeta]} section of the common config file is read
     * directly.
     */
    public static boolean enabledAtStart() {
        try {
            // Once the spec is loaded the real config value is used; the file scan below only
            // covers the time before that.
            if (SparkingServerConfig.SPEC.isLoaded()) return SparkingServerConfig.vegetaEnabled();
            Path file = FMLPaths.CONFIGDIR.get().resolve("cysator-common.toml");
            // No file yet means the defaults: the switch ships on.
            if (!Files.isRegularFile(file)) return true;
            // body is true only while the scan is inside the [vegeta] section; any later section
            // header turns it off again.
            boolean body = false;
            for (String line : Files.readAllLines(file)) {
                String s = line.trim();
                if (s.startsWith("[")) {
                    body = s.equals("[vegeta]");
                } else if (body && s.startsWith("enabled")) {
                    // The first enabled line in the section decides. With spaces and tabs removed,
                    // only enabled=false in any letter case disables, so "enabled = False" returns
                    // false and any other value returns true.
                    return !s.replace(" ", "").replace("\t", "").equalsIgnoreCase("enabled=false");
                }
            }
            // A file without a [vegeta] enabled line keeps the default of on.
            return true;
        } catch (Exception | LinkageError e) {
            CysaTor.LOGGER.debug("[Vegeta] The options could not be read at the start ({}); Planet Vegeta is added.",
                    e.toString());
            // Any failure while reading, including class-loading errors, falls back to on.
            return true;
        }
    }

    /**
     * The rows this mod adds to the system: name, position, tier, palette and
     * body kind of the planet and of its moon.
     */
    public static List<Object[]> bodies() {
        // Each row holds name, x, y, z, tier, palette and kind in that order; the values are boxed
        // into the Object array.
        List<Object[]> out = new ArrayList<>();
        out.add(new Object[]{NAME, X, Y, Z, TIER, PALETTE, KIND});
        // The moon uses its own seat with tier 2, palette 2 and kind 1 as literal values.
        out.add(new Object[]{MOON_NAME, MOON_X, MOON_Y, MOON_Z, 2, 2, 1});
        return out;
    }

    /** Called when the body was accepted into the system. */
    public static void wasAdded() {
        added = true;
    }

    /** Whether Vegeta is in this system and held open — the door's lock. */
    public static boolean open() {
        // Both flags are false only on the first call made before the body was accepted.
        if (!added && !asked) {
            asked = true;
            try {
                // Reading the body list once gives the hooks that add Vegeta a chance to run.
                CanonicalSolarSystem.bodies();
            } catch (RuntimeException | LinkageError e) {
                CysaTor.LOGGER.debug("[Vegeta] Noea's list of bodies could not be read: {}", e.toString());
            }
        }
        // Both conditions are checked on every call, so turning the config switch off closes
        // Vegeta without removing the body.
        return added && SparkingServerConfig.vegetaEnabled();
    }

    public static boolean isIn(Entity entity) {
        return entity != null && entity.m_9236_().m_46472_().equals(DIMENSION);
    }

    public static ServerLevel level(MinecraftServer server) {
        return server == null ? null : server.m_129880_(DIMENSION);
    }

    /**
     * Writes the configured Vegeta gravity into DragonMineZ' table of worlds
     * when it is missing or differs.
     */
    public static void applyGravity() {
        try {
            Map<String, Double> table = ConfigManager.getServerConfig().getGravity().getGravityPerWorld();
            // With no table there is nothing to write, and nothing is logged.
            if (table == null) return;
            double wanted = SparkingServerConfig.vegetaGravity();
            Double now = table.get(ID);
            // The 1.0e-6 tolerance keeps a stored value that already matches from being rewritten
            // and logged; with 1.0 stored and 10.0 wanted, 10.0 is put and the log reads "was
            // 1.0".
            if (now == null || Math.abs(now - wanted) > 1.0e-6) {
                table.put(ID, wanted);
                CysaTor.LOGGER.info("[Vegeta] Planet Vegeta's gravity in DragonMineZ' table of worlds: {} (was {}).",
                        wanted, now == null ? "not listed" : now);
            }
        } catch (RuntimeException | LinkageError e) {
            // Failures are logged at debug only, so a missing or changed DragonMineZ config never
            // stops a landing.
            CysaTor.LOGGER.debug("[Vegeta] DragonMineZ' gravity table could not be written: {}", e.toString());
        }
    }

    /** The gravity as DragonMineZ holds it for Vegeta, or 1.0 when it is not listed. */
    public static double gravity() {
        try {
            Map<String, Double> table = ConfigManager.getServerConfig().getGravity().getGravityPerWorld();
            Double now = table == null ? null : table.get(ID);
            // A missing table, a missing entry or any failure all give 1.0.
            return now == null ? 1.0 : now;
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Gravity is written at start so the table holds Vegeta's value before anyone lands.
        applyGravity();
        // A null level means no landing can succeed, because approach returns false without a
        // world.
        if (level(event.getServer()) == null) {
            CysaTor.LOGGER.error("[Vegeta] The world {} is not loaded; nobody can land on {}.", ID, NAME);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The sets are static and would otherwise carry players from one server run into the next
        // in the same JVM.
        SETTING_DOWN.clear();
        BOUNCED.clear();
    }

    // — Arrival ——————————————————————————————————————————————————————————————

    /**
     * A player reached the planet entity in deep space: set them down on
     * Vegeta, unless their entry cooldown is still running.
     */
    public static void land(ServerPlayer player, DeepSpacePlanetEntity planet) {
        // A running entry cooldown, set by setDown or leave, stops a player who has just landed or
        // left from being caught again at once.
        if (player.getPersistentData().m_128451_("NoeaDeepSpaceEntryCooldown") > 0) {
            return;
        }
        // The planet entity's position and visual radius become the deep-space return point stored
        // by mark.
        approach(player, planet.m_20185_(), planet.m_20186_(), planet.m_20189_(),
                planet.getVisualRadius(), false, null);
    }

    /**
     * Takes the player to Vegeta's arrival spot.
     *
     * @return whether the voyage was taken; {@code then} runs only on it
     */
    public static boolean arrive(ServerPlayer player) { return arrive(player, null); }

    /** As {@link #arrive(ServerPlayer)}, running {@code then} after the landing. */
    public static boolean arrive(ServerPlayer player, Consumer<ServerPlayer> then) {
        // These overloads use Vegeta's fixed seat and RADIUS as the return point, not a planet
        // entity.
        return approach(player, X, Y, Z, RADIUS, false, then);
    }

    /** As {@link #arrive(ServerPlayer, Consumer)}, with the capital receiving the player whole. */
    public static boolean arriveWhole(ServerPlayer player, Consumer<ServerPlayer> then) {
        return approach(player, X, Y, Z, RADIUS, true, then);
    }

    /**
     * Hands the player to the capital, which sets them down once it is ready;
     * false when the world is missing or Vegeta is closed.
     */
    private static boolean approach(ServerPlayer player, double bodyX, double bodyY, double bodyZ,
                                    double radius, boolean whole, Consumer<ServerPlayer> then) {
        ServerLevel world = level(player.f_8924_);
        // Both checks come before the capital is asked, so a missing world or a closed Vegeta
        // returns false with nothing changed.
        if (world == null || !open()) return false;
        // The result is whatever VegetaCapital.receive returns; setDown and then run only inside
        // the callback it is given.
        return VegetaCapital.receive(player, world, whole, who -> {
            setDown(who, world, bodyX, bodyY, bodyZ, radius);
            if (then != null) {
                // A failing then is logged after setDown has already completed, so the landing
                // stands.
                try {
                    then.accept(who);
                } catch (RuntimeException e) {
                    CysaTor.LOGGER.error("[Vegeta] What was to follow the arrival on Planet Vegeta failed.", e);
                }
            }
        });
    }

    /**
     * Records Vegeta as the planet the player is on, with the deep-space point
     * to return to.
     */
    private static void mark(ServerPlayer player, double bodyX, double bodyY, double bodyZ, double radius) {
        CompoundTag data = player.getPersistentData();
        // The system's body is looked up only for its seed; when it is not listed, seed 0 is
        // stored.
        CanonicalSolarSystem.Body vegeta = CanonicalSolarSystem.body(planetId());
        data.m_128356_("NoeaDeepSpacePlanetId", planetId());
        data.m_128356_("NoeaDeepSpacePlanetSeed", vegeta == null ? 0L : vegeta.seed());
        data.m_128405_("NoeaDeepSpacePlanetTier", TIER);
        data.m_128405_("NoeaDeepSpacePlanetPalette", PALETTE);
        data.m_128405_("NoeaDeepSpacePlanetBodyKind", KIND);
        // These return keys are what leave reads back, the radius only while the stored planet id
        // is still Vegeta's.
        data.m_128347_("NoeaDeepSpaceReturnX", bodyX);
        data.m_128347_("NoeaDeepSpaceReturnY", bodyY);
        data.m_128347_("NoeaDeepSpaceReturnZ", bodyZ);
        data.m_128347_("NoeaDeepSpaceReturnRadius", radius);
    }

    /**
     * Places a player at the capital's arrival spot, already marked, with an
     * entry cooldown, and welcomes them.
     */
    private static void setDown(ServerPlayer player, ServerLevel world,
                                double bodyX, double bodyY, double bodyZ, double radius) {
        // Marking and the 60-tick cooldown happen before the teleport, so the player's data
        // already names Vegeta when the dimension change is reported.
        mark(player, bodyX, bodyY, bodyZ, radius);
        player.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 60);

        VegetaCapital.Spot spot = VegetaCapital.arrival();
        // While listed here, onChangedDimension ignores this teleport.
        SETTING_DOWN.add(player.m_20148_());
        // The finally block takes the player off SETTING_DOWN even when the teleport throws;
        // otherwise every later entry by that player would be skipped by onChangedDimension.
        try {
            // Adding 0.5 to x and z centres the player on the spot's block, and 0.1 on y lifts
            // them just clear of it.
            player.m_8999_(world,
                    spot.x() + 0.5, spot.y() + 0.1, spot.z() + 0.5, spot.yaw(), 0.0F);
        } finally {
            SETTING_DOWN.remove(player.m_20148_());
        }
        // Motion and the float field f_19789_ are zeroed after the teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        // welcome runs last, after the teleport and the sync, with the player already in Vegeta's
        // world.
        welcome(player);

        CysaTor.LOGGER.info("[Vegeta] {} set down on {}.", player.m_36316_().getName(), NAME);
    }

    // — The once-only welcome, the card, the recorded visit ———————————————————

    /** Whether they have set foot on Vegeta before. */
    public static boolean visited(Player player) {
        // The flag sits in the PlayerPersisted sub-tag of the persistent data; a missing flag
        // reads as not visited.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(VISITED);
    }

    /** Clears the visited mark. */
    public static void forget(ServerPlayer player) {
        CompoundTag p = player.getPersistentData().m_128469_("PlayerPersisted");
        p.m_128473_(VISITED);
        // The sub-tag is put back after the edit, so the change is stored whether or not the read
        // returned the stored instance.
        player.getPersistentData().m_128365_("PlayerPersisted", p);
    }

    /** Records the visit and sends the arrival card; the first visit also gets a notice. */
    private static void welcome(ServerPlayer player) {
        // Gravity is reapplied first, so the gravity shown on the card and the notice matches the
        // current config.
        applyGravity();
        // first is taken before the flag is written; the card, the notice and the capital's
        // first-visit hook all rely on it.
        boolean first = !visited(player);
        if (first) {
            CompoundTag p = player.getPersistentData().m_128469_("PlayerPersisted");
            p.m_128379_(VISITED, true);
            player.getPersistentData().m_128365_("PlayerPersisted", p);
        }
        try {
            UniverseTravel.recordVisit(player, UNIVERSE);
            // Only a landing counts while the player's whereabouts are Vegeta.
            if (Whereabouts.planet(player) == planetId()) {
                Journal.progress(player, Missions.Trigger.LANDINGS, 1L);
            }
        } catch (RuntimeException e) {
            CysaTor.LOGGER.warn("[Vegeta] The landing of {} could not be recorded: {}",
                    player.m_36316_().getName(), e.toString());
        }
        UltraNetwork.toPlayer(player, card(first));
        if (first) {
            double g = gravity();
            // Gravity at or below 1.001 gets the plain line; above that the value is shown through
            // trim.
            Component gravity = g > 1.001
                    ? Component.m_237110_("vegeta.cysator.arrival.gravity", trim(g))
                    : Component.m_237115_("vegeta.cysator.arrival.gravity_plain");
            UltraNoticeS2CPacket.send(player, "vegeta_arrival", COLOUR, 6,
                    Component.m_237115_("vegeta.cysator.arrival.head"),
                    Component.m_237115_("vegeta.cysator.name"),
                    2, -1f,
                    Component.m_237110_("vegeta.cysator.arrival.universe", UNIVERSE),
                    gravity);
            // The capital's first-visit hook runs only on the first welcome and only after the
            // notice is sent.
            VegetaCapital.firstVisit(player);
        }
    }

    /** Whole numbers without decimals, anything else to one decimal place. */
    private static String trim(double g) {
        // Values within 0.005 of a whole number print as that number, so 10.0 and 9.996 both give
        // "10"; otherwise one decimal is kept, so 2.46 gives "2.5", always with a dot because of
        // Locale.ROOT.
        return Math.abs(g - Math.rint(g)) < 0.005
                ? Long.toString(Math.round(g))
                : String.format(Locale.ROOT, "%.1f", g);
    }

    /**
     * The arrival card for Planet Vegeta.
     *
     * @param first whether this is the player's first arrival
     */
    public static PlanetArrivalS2CPacket card(boolean first) {
        // Arguments are positional; gravity is read when the card is built, and the colour is
        // passed twice.
        return new PlanetArrivalS2CPacket(
                NAME,                                              // name
                7,
                "Terrestrial planet",                               // bodyType
                TIER,                                               // tier
                "mesa",                                             // biome line
                "",
                (float) gravity(),                                  // gravity
                "Saiyan homeworld",
                "",
                COLOUR, COLOUR,
                first, true);
    }

    /**
     * A player entered Vegeta's world by some other way than {@link #setDown}:
     * while Vegeta is closed they are sent home shortly after; otherwise they
     * are marked as on Vegeta and welcomed.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Teleports made by setDown are in SETTING_DOWN and are skipped here, because setDown
        // marks and welcomes those players itself.
        if (event.getTo().equals(DIMENSION)
                && !SETTING_DOWN.contains(player.m_20148_())) {
            if (!open()) {
                // The return is set two server ticks ahead and carried out by onPlayerTick; the
                // player is not marked or welcomed.
                BOUNCED.put(player.m_20148_(), player.f_8924_.m_129921_() + 2);
                return;
            }
            // An entry by another route has no planet entity, so the seat and RADIUS are recorded
            // as the return point, and no entry cooldown is set.
            mark(player, X, Y, Z, RADIUS);
            DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
            // The capital is started in the player's own level before the welcome.
            VegetaCapital.begin(player.m_284548_());
            welcome(player);
            return;
        }
    }

    /**
     * Sends a player on Vegeta back to deep space, above the body, with an
     * entry cooldown.
     *
     * @return whether the player was moved
     */
    public static boolean leave(ServerPlayer player) {
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        // Without the space world loaded, or with the player not on Vegeta, nothing moves and
        // false is returned.
        if (!isIn(player) || space == null) return false;

        CompoundTag data = player.getPersistentData();
        // The stored radius is used only when it exists and the stored planet id is Vegeta's;
        // otherwise RADIUS.
        double r = data.m_128441_("NoeaDeepSpaceReturnRadius")
                && data.m_128454_("NoeaDeepSpacePlanetId") == planetId()
                ? data.m_128459_("NoeaDeepSpaceReturnRadius") : RADIUS;
        // The body's current position, or its seat when the system does not list it.
        CanonicalSolarSystem.Body vegeta = CanonicalSolarSystem.body(planetId());
        double bodyX = vegeta == null ? X : vegeta.x();
        double bodyY = vegeta == null ? Y : vegeta.y();
        double bodyZ = vegeta == null ? Z : vegeta.z();
        // The 80-tick cooldown is longer than the 60 ticks set at landing.
        data.m_128405_("NoeaDeepSpaceEntryCooldown", 80);
        // The player keeps their yaw and appears above the body: with Y 160 and radius 68 that is
        // 160 + 136 + 12 = 308.
        player.m_8999_(space, bodyX, bodyY + r * 2.0 + 12.0, bodyZ, player.m_146908_(), 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        return true;
    }


    // — Ticks ————————————————————————————————————————————————————————————————

    /**
     * Every fifth tick: near Vegeta in deep space the capital is prepared; on
     * Vegeta closed-door returns, gravity, the capital, residents and deeds are
     * tended, and players above {@value #LEAVE_HEIGHT} are carried back to
     * deep space.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server players are handled, so each player is processed once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Every later interval (20, 40, 100, 200) is a multiple of 5, so none is skipped by this
        // filter.
        if (player.f_19797_ % 5 != 0) return;

        // Within 520 blocks of Vegeta in deep space, the capital is started ahead of a landing.
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            // 270400 is 520 squared, compared against the squared distance to Vegeta's seat; the
            // check runs every 40 ticks and only while Vegeta is open.
            if (player.f_19797_ % 40 == 0 && open()
                    && player.m_20275_(X, Y, Z) < 270400.0) {
                ServerLevel world = level(player.f_8924_);
                if (world != null) VegetaCapital.begin(world);
            }
            // Players in deep space get nothing more from this handler.
            return;
        }

        if (!isIn(player)) return;

        // Entered while closed: once the waiting tick is reached, back to the overworld spawn.
        Integer bounced = BOUNCED.get(player.m_20148_());
        // The server tick count, not the player's, is compared, matching the value stored by
        // onChangedDimension.
        if (bounced != null && player.f_8924_.m_129921_() >= bounced) {
            // The entry is removed before the teleport, so the return happens only once.
            BOUNCED.remove(player.m_20148_());
            ServerLevel home = player.f_8924_.m_129783_();
            // The player is placed at the overworld spawn block, centred on x and z and one block
            // up.
            player.m_8999_(home,
                    home.m_220360_().m_123341_() + 0.5,
                    home.m_220360_().m_123342_() + 1.0,
                    home.m_220360_().m_123343_() + 0.5,
                    player.m_146908_(), 0.0F);
            UltraNoticeS2CPacket.tell(player, "vegeta_closed", 0x95A1B8, 5,
                    "vegeta.cysator.closed.head", "vegeta.cysator.closed.line");
            return;
        }

        // Gravity is rewritten every 200 ticks, in case the table was changed while players are on
        // Vegeta.
        if (player.f_19797_ % 200 == 0) applyGravity();

        // The capital and residents are tended every 100 ticks, only while Vegeta is open.
        if (player.f_19797_ % 100 == 0 && open()) {
            VegetaCapital.begin(player.m_284548_());
            VegetaResidents.tend(player.m_284548_());
        }

        // Deeds are checked every 20 ticks, whether or not Vegeta is open.
        if (player.f_19797_ % 20 == 0) VegetaDeeds.look(player);

        // Spectators and players below the height stay; sparring players are not lifted out.
        if (player.m_5833_() || player.m_20186_() < LEAVE_HEIGHT) return;
        if (SparringService.isSparring(player.m_20148_())) return;

        // Any player at y 300 or higher who is neither a spectator nor sparring is carried to deep
        // space; the return value is not used.
        leave(player);
    }
}

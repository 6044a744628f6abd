/*
 * Makes Dragon Block Noea's black holes a way through to another universe. A player caught by a
 * hole (swallow, when blackHolesLeadElsewhere is on) or sent by a test (fall) is held weightless
 * where they were caught while their client plays the fall for the length their blackhole switch
 * asks for; then the jump puts them in deep space, facing a world of another universe from its lit
 * side, where they drift weightless a little longer before their weight comes back. The picture
 * alone (preview) moves nobody. Players tracking the traveller are told when they are taken, gone,
 * set down and back (FallSeenS2CPacket). All state is per player, keyed by UUID, and dropped on
 * logout or server stop.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.DeepSpaceEntities;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceLandmarksPacket;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.GalaxyNavigationService;
import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.BlackHoleRiftS2CPacket;
import com.cysator.net.FallSeenS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * A fall through one of Noea's black holes to a world of another universe.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class BlackHoleRift {

    /** Length of a whole fall, in ticks. */
    public static final int FULL = 250;
    /** Length of a fall once it has been seen, or when brief is chosen. */
    public static final int BRIEF = 100;
    /** Length of a fall for a player who chose none of it. */
    public static final int PLAIN = 20;
    /** How long the traveller drifts weightless after the jump. */
    public static final int OUT = 100;

    /** How far ahead of the player a preview's hole, or a test's, is put. */
    private static final double AHEAD = 227.0;
    /** How far from a world's centre the traveller is set down, in its radii. */
    private static final double VANTAGE_RADII = 3.0;
    /** How far round the world's centre the sun is looked for. */
    private static final double STAR_SURVEY = 6_000.0;
    /** The speed of the drift towards the world after the jump, blocks a tick. */
    private static final double DRIFT = 0.05;

    /**
     * Where a fall leads: the world and its universe.
     */
    public record Pick(Multiverse.Planet planet, int universe) {}

    /**
     * How a world is seen on arrival: its centre, its drawn radius, the direction its light comes
     * from (unit, from the world towards its star) and where the traveller's eyes are set down.
     */
    public record Vantage(Vec3 centre, float radius, Vec3 light, Vec3 eye) {}

    /**
     * A fall under way. {@code jumped} is the server tick of the jump, or -1 until then.
     */
    private static final class Fall {
        final long start;
        final int ticks;
        final Vec3 hole;
        final Vec3 caught;
        final Pick pick;
        final Vantage vantage;
        long jumped = -1L;

        Fall(long start, int ticks, Vec3 hole, Vec3 caught, Pick pick, Vantage vantage) {
            this.start = start;
            this.ticks = ticks;
            this.hole = hole;
            this.caught = caught;
            this.pick = pick;
            this.vantage = vantage;
        }
    }

    private static final Map<UUID, Fall> FALLS = new ConcurrentHashMap<>();

    private BlackHoleRift() {}

    /** Whether the player is falling, from being caught until their weight comes back. */
    public static boolean falling(ServerPlayer player) {
        return player != null && FALLS.containsKey(player.m_20148_());
    }

    /** Where the player's fall leads, or null when they are not falling. */
    public static Pick leadsTo(ServerPlayer player) {
        Fall fall = player == null ? null : FALLS.get(player.m_20148_());
        return fall == null ? null : fall.pick;
    }

    /** The length of the player's running fall in ticks, or 0 when none is running. */
    public static int ticksOf(ServerPlayer player) {
        Fall fall = player == null ? null : FALLS.get(player.m_20148_());
        return fall == null ? 0 : fall.ticks;
    }

    /** How long a fall lasts for this player, by their blackhole switch. */
    public static int length(ServerPlayer player) {
        // Full 250, brief 100, off 20; first gives the whole fall until one has been seen.
        int mode = PlayerSwitches.blackHoleFall(player);
        if (mode == PlayerSwitches.FALL_OFF) return PLAIN;
        if (mode == PlayerSwitches.FALL_FULL) return FULL;
        if (mode == PlayerSwitches.FALL_BRIEF) return BRIEF;
        return PlayerSwitches.blackHoleSeen(player) ? BRIEF : FULL;
    }

    /**
     * A black hole's pull reached the player. True when the fall has them (and Noea's drain is
     * to be skipped); false when black holes are Noea's own or no world can be fallen towards.
     */
    public static boolean swallow(ServerPlayer player, Entity hole) {
        if (!SparkingServerConfig.blackHolesLeadElsewhere() || player == null || hole == null) {
            return false;
        }
        if (falling(player)) {
            return true;
        }
        if (player.m_5833_() || !player.m_6084_()) {
            return false;
        }
        return fall(player, hole.m_20182_());
    }

    /**
     * Starts a fall into a hole at {@code hole}. False when the player is already falling, or
     * there is no deep space or no world of another universe to fall towards.
     */
    public static boolean fall(ServerPlayer player, Vec3 hole) {
        if (player == null || hole == null || falling(player)) {
            return false;
        }
        MinecraftServer server = player.f_8924_;
        if (server.m_129880_(DeepSpaceTravel.SPACE) == null) {
            return false;
        }
        Pick pick = choose(server, MultiverseService.here(player));
        if (pick == null) {
            return false;
        }
        int ticks = length(player);
        Vantage vantage = vantage(server, pick.planet());
        Fall fall = new Fall(server.m_129921_(), ticks, hole, player.m_20182_(), pick, vantage);
        FALLS.put(player.m_20148_(), fall);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // A player who chose none of the fall gets no picture, only the short wait.
        if (PlayerSwitches.blackHoleFall(player) != PlayerSwitches.FALL_OFF) {
            UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.begin(hole, ticks, destination(pick, vantage)));
        }
        tellWatchers(player, FallSeenS2CPacket.TAKEN, player.m_20182_());
        CysaTor.LOGGER.info("[BlackHole] {} falls into a black hole towards {} in Universe {} ({} ticks).",
                player.m_36316_().getName(), pick.planet().name(), pick.universe(), ticks);
        return true;
    }

    /**
     * Shows the player the picture of a fall without moving them: mode 1 whole, 2 brief, any
     * other their own length. False while they are falling.
     */
    public static boolean preview(ServerPlayer player, int mode) {
        if (player == null || falling(player)) {
            return false;
        }
        int ticks = mode == PlayerSwitches.FALL_FULL ? FULL
                : mode == PlayerSwitches.FALL_BRIEF ? BRIEF : length(player);
        MinecraftServer server = player.f_8924_;
        Pick pick = choose(server, MultiverseService.here(player));
        BlackHoleRiftS2CPacket.Destination to = pick == null ? BlackHoleRiftS2CPacket.Destination.NONE
                : destination(pick, vantage(server, pick.planet()));
        Vec3 hole = player.m_146892_().m_82549_(player.m_20154_().m_82490_(AHEAD));
        UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.preview(hole, ticks, to));
        return true;
    }

    /**
     * Skips to the jump of a running fall. False when there is no fall, it has already jumped,
     * or it is the short plain one.
     */
    public static boolean skip(ServerPlayer player) {
        Fall fall = player == null ? null : FALLS.get(player.m_20148_());
        if (fall == null || fall.jumped >= 0 || fall.ticks <= PLAIN) {
            return false;
        }
        jump(player, fall, player.f_8924_.m_129921_());
        return true;
    }

    /** Drops the player's fall, giving them their weight back. */
    public static void forget(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (FALLS.remove(player.m_20148_()) != null) {
            player.m_20242_(false);
        }
    }

    /**
     * Puts one of Noea's black holes {@code distance} blocks ahead of the player. Null when the
     * player is not in deep space or the hole cannot be made.
     */
    public static Entity conjure(ServerPlayer player, int distance) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return null;
        }
        Entity hole = DeepSpaceEntities.BLACK_HOLE.get().m_20615_(level);
        if (hole == null) {
            return null;
        }
        Vec3 at = player.m_146892_().m_82549_(player.m_20154_().m_82490_(distance));
        hole.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        return level.m_7967_(hole) ? hole : null;
    }

    /**
     * Tells one watcher that an entity reached a phase of a fall (TAKEN, GONE, ARRIVED, BACK) at
     * a place.
     */
    public static void show(ServerPlayer watcher, Entity entity, int phase, Vec3 place) {
        UltraNetwork.toPlayer(watcher, new FallSeenS2CPacket(entity.m_19879_(), phase, place));
    }

    /**
     * How a world is seen on arrival: the traveller is set down three radii from its centre on
     * its lit side, a little off the line to its star.
     */
    public static Vantage vantage(MinecraftServer server, Multiverse.Planet planet) {
        DeepSpaceLandmarksPacket.Entry body = new DeepSpaceLandmarksPacket.Entry((byte) 0, planet.id(),
                planet.seed(), planet.x(), planet.y(), planet.z(), planet.kind(), planet.palette(), 0);
        Vec3 centre = GalaxyNavigationService.visualCenter(body);
        double radius = GalaxyNavigationService.radius(body);
        Vec3 light = BlackHoleRiftS2CPacket.Destination.NONE.light();
        ServerLevel space = server == null ? null : server.m_129880_(DeepSpaceTravel.SPACE);
        if (space != null) {
            // The nearest star of the survey lights the world.
            double best = Double.MAX_VALUE;
            for (DeepSpaceLandmarksPacket.Entry entry
                    : DeepSpaceEvents.galaxyBodiesWithoutTreasure(space, centre, STAR_SURVEY)) {
                if (!entry.isStar()) continue;
                Vec3 toStar = GalaxyNavigationService.visualCenter(entry).m_82546_(centre);
                double d = toStar.m_82553_();
                if (d > 1.0 && d < best) {
                    best = d;
                    light = toStar.m_82541_();
                }
            }
        }
        // Mostly towards the star, partly to the side and up, so the world shows a lit crescent.
        Vec3 side = light.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 out = light.m_82490_(0.8).m_82549_(side.m_82490_(0.5)).m_82520_(0, 0.33, 0).m_82541_();
        Vec3 eye = centre.m_82549_(out.m_82490_(radius * VANTAGE_RADII));
        return new Vantage(centre, (float) radius, light, eye);
    }

    /** A landable world of a universe other than {@code here}, picked at random, or null. */
    private static Pick choose(MinecraftServer server, int here) {
        Multiverse multiverse = Multiverse.get(server);
        List<Integer> universes = new ArrayList<>();
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            if (u != here && Multiverse.valid(u)) universes.add(u);
        }
        Collections.shuffle(universes);
        for (int universe : universes) {
            List<Multiverse.Planet> worlds = new ArrayList<>();
            for (Multiverse.Planet planet : multiverse.planets(server, universe)) {
                if (planet.landable()) worlds.add(planet);
            }
            if (!worlds.isEmpty()) {
                return new Pick(worlds.get(ThreadLocalRandom.current().nextInt(worlds.size())), universe);
            }
        }
        return null;
    }

    /** What the client is told of the world a fall leads to. */
    private static BlackHoleRiftS2CPacket.Destination destination(Pick pick, Vantage vantage) {
        Multiverse.Planet planet = pick.planet();
        return new BlackHoleRiftS2CPacket.Destination(pick.universe(), planet.id(), planet.seed(),
                planet.kind(), planet.palette(), planet.name(), vantage.radius(), vantage.centre(),
                vantage.eye(), vantage.light());
    }

    /** The jump: the traveller leaves the hole and is set down facing the world. */
    private static void jump(ServerPlayer player, Fall fall, long now) {
        fall.jumped = now;
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        tellWatchers(player, FallSeenS2CPacket.GONE, player.m_20182_());
        UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.end());
        if (space == null) {
            return;
        }
        Vec3 eye = fall.vantage.eye();
        Vec3 look = fall.vantage.centre().m_82546_(eye).m_82541_();
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, look.f_82480_))));
        player.m_8127_();
        player.m_8999_(space, eye.f_82479_, eye.f_82480_ - player.m_20192_(), eye.f_82481_, yaw, pitch);
        player.m_20242_(true);
        player.m_20256_(look.m_82490_(DRIFT));
        player.f_19789_ = 0.0F;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        PlayerSwitches.setBlackHoleSeen(player, true);
        tellWatchers(player, FallSeenS2CPacket.ARRIVED, player.m_20182_());
        CysaTor.LOGGER.info("[BlackHole] {} is thrown out above {} in Universe {}.",
                player.m_36316_().getName(), fall.pick.planet().name(), fall.pick.universe());
    }

    /** Tells everyone tracking the traveller. */
    private static void tellWatchers(ServerPlayer player, int phase, Vec3 place) {
        try {
            UltraNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                    new FallSeenS2CPacket(player.m_19879_(), phase, place));
        } catch (RuntimeException transport) {
            // Cosmetic only: a failed send must not stop the fall.
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || FALLS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        for (UUID id : List.copyOf(FALLS.keySet())) {
            Fall fall = FALLS.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (fall == null) continue;
            if (player == null) {
                // Fake players are not in the list; their falls run only through skip and forget.
                continue;
            }
            if (!player.m_6084_()) {
                forget(player);
                UltraNetwork.toPlayer(player, BlackHoleRiftS2CPacket.cancel());
                continue;
            }
            player.f_19789_ = 0.0F;
            if (fall.jumped < 0) {
                // Held where they were caught while the fall plays.
                player.m_20256_(Vec3.f_82478_);
                if (now - fall.start >= fall.ticks) {
                    jump(player, fall, now);
                }
            } else if (now - fall.jumped >= OUT) {
                FALLS.remove(id);
                player.m_20242_(false);
                tellWatchers(player, FallSeenS2CPacket.BACK, player.m_20182_());
            }
        }
    }

    /** Nothing harms a traveller while the fall has them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && falling(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forget(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        FALLS.clear();
    }
}

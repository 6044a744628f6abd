/*
 * Places the sanctuaries along the x axis of one dimension and derives each one's body in deep
 * space from its domain. It records which sanctuaries a player has charted as a bitmask in their
 * persisted data, and moves players between a body and its sanctuary. An arrival goes through
 * approach, which either sets the player down at once or parks a Waiting entry in the shared
 * WAITING map. onServerTick polls that map every tick until SanctuaryBuilder reports the sanctuary
 * ready or built, then complete and setDown place the player. onPlayerTick starts building when
 * players near a body, and handles leaving upward and catching falls.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.V095CustomPlanetPolicy;
import com.butterjaffa.noeabosses.entity.DeepSpacePlanetEntity;
import com.cysator.CysaTor;
import com.cysator.angelpath.AngelPath;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.PlanetArrival;
import com.cysator.multiverse.UniverseTravel;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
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
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Divine Realms sanctuaries: where each stands in its dimension, the body that stands for it in deep space, which
 * ones a player has charted, and the arrival onto one, which waits for {@link SanctuaryBuilder} to have raised it.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Sanctuaries {

        private Sanctuaries() {}

        /** The dimension every sanctuary stands in. */
        public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
                        Registries.f_256858_,
                        ResourceLocation.fromNamespaceAndPath("cysator", "divine_realms"));

        /** The distance along x between two sanctuaries; {@link #siteAt} reads the sanctuary from it. */
        public static final int SPACING = 4096;

        /** The save data for the sanctuaries a player has been invited to. */
        public static final String CHARTED = "cysator_sanctuaries";

        /** The tag a charted sanctuary lays on the player. */
        public static final String TAG_PREFIX = "cysator.sanctuary.";

        /** The plate states sent to the client. */
        public static final int PLATE_INVITED = 0;

        /**
         * Sent by setDown once the player stands in the sanctuary.
         */
        public static final int PLATE_ARRIVED = 1;
        /**
         * Sent by approach when a wait begins, and again every 80 ticks while it lasts.
         */
        public static final int PLATE_WAY = 2;

        /**
         * The third value of the arrived plate: 1 for a landing on a body, 0 for any other
         * arrival.
         */
        public static final int ARRIVED_BY_LANDING = 1;

        public static final double ROOM = 256 + 4;

        /** Above this height a player leaves the sanctuary for deep space. */
        private static final int LEAVE_HEIGHT = 300;

        /** Below this the player is put back on the terrace rather than triggering a leave. */
        private static final int LOST_BELOW = 24;

        /** The size the renderer draws a sanctuary body at. */
        private static final int TIER = 12;

        // ---- Placement ----

        /**
         * The centre of a sanctuary, at y 0. These line up along x so that each sanctuary is found from its universe
         * number alone.
         */
        public static BlockPos centre(int universeId) {
                // Universe 7, for example, is centred at x 28672, z 0; every centre shares z 0 and
                // y 0.
                return new BlockPos(universeId * SPACING, 0, 0);
        }

        /** Which sanctuary a position stands in, or 0 for none, read from the nearest centre. */
        public static int siteAt(double x, double z) {
                // Rounds to the nearest centre: x 28000 gives 28000 / 4096 ≈ 6.84, so candidate 7.
                int candidate = (int) Math.round(x / SPACING);

                // Universe 0, negative candidates and universes that are not ours all give 0 here,
                // before any distance test.
                if (!Domains.ours(candidate)) return 0;

                // For x 28000 and candidate 7, dx is 28000 − 28672 = −672.
                double dx = x - candidate * (double) SPACING;

                // SPACING / 4 is integer division, so 1024; both |dx| and |z| must be under it.
                // The −672 example passes, but the same x with z 1500 gives 0.
                return Math.abs(dx) < SPACING / 4 && Math.abs(z) < SPACING / 4 ? candidate : 0;
        }

        /** Whether the entity is in the Divine Realms at all. */
        public static boolean isIn(Entity entity) {
                // A null entity is never in the realms; otherwise the entity's dimension key is
                // compared with DIMENSION.
                return entity != null && entity.m_9236_().m_46472_().equals(DIMENSION);
        }

        /** The sanctuary the entity is standing in, or 0. */
        public static int siteOf(Entity entity) {
                // The dimension check comes first because the same x and z in any other world
                // would otherwise read as a sanctuary.
                return isIn(entity) ? siteAt(entity.m_20185_(), entity.m_20189_()) : 0;
        }

        /** Where a spot in a sanctuary is in the world. */
        public static Vec3 place(int universeId, Plan.Spot spot) {
                BlockPos centre = centre(universeId);

                // Spot x and z are offsets from the centre, shifted by 0.5 onto the block middle.
                // Spot y is used as it stands, since the centre's y is 0.
                return new Vec3(centre.m_123341_() + spot.x() + 0.5, spot.y(), centre.m_123343_() + spot.z() + 0.5);
        }

        /* ----- The bodies themselves ----- */

        /**
         * Where a sanctuary's body sits in deep space, derived from its domain rather than stored.
         *
         * @return {x, y, z}
         */
        public static double[] bodyPosition(int universeId) {
                // Nothing is stored: the position is recomputed from Domains and Multiverse on
                // every call.
                Domains.Domain domain = Domains.of(universeId);
                double[] centre = Multiverse.layoutCentre(universeId);
                // The bearing is in degrees; the two layout values are treated as x and z, and the
                // domain's distance is the length of the offset.
                double run = Math.toRadians(domain.bearing());

                // x and z are rounded to whole blocks and y is the domain height. With a bearing
                // of 90 and a distance of 1000, x stays at the layout centre and z moves by 1000.
                return new double[] {Math.round(centre[0] + Math.cos(run) * domain.distance()),
                                domain.height(),
                                Math.round(centre[1] + Math.sin(run) * domain.distance())};
        }

        /** The stable planet id of a sanctuary's body. 0 for anything that is not ours. */
        private static final long[] BODY_IDS = new long[13];

        /**
         * Caches lazily in BODY_IDS, indexed by universe 0 to 12, where 0 means not yet computed.
         * The ours check comes first, so the array is only indexed for a domain of ours.
         */
        public static long bodyId(int universeId) {
                if (!Domains.ours(universeId)) return 0L;

                // If stableId were to return 0, the value would simply be recomputed on each call.
                if (BODY_IDS[universeId] == 0L)
                        BODY_IDS[universeId] = V095CustomPlanetPolicy.stableId(Domains.of(universeId).world());

                return BODY_IDS[universeId];
        }

        /** Which sanctuary a planet id belongs to, or 0. */
        public static int universeOfBody(long planetId) {
                // 0 is what bodyId gives for anything not ours, so it never names a sanctuary
                // body.
                if (planetId == 0L) return 0;

                // A linear search of universes 1 to 12; calling bodyId fills the cache as it goes.
                for (int u = 1; u <= Multiverse.COUNT; u++) {
                        if (Domains.ours(u) && bodyId(u) == planetId) return u;
                }

                return 0;
        }

        /** Whether a body is one of ours. */
        public static boolean isSanctuaryBody(long planetId) {
                return universeOfBody(planetId) != 0;
        }

        /** Every sanctuary as the renderer is given them: {world, x, y, z, size, palette, kind}. */
        public static List<Object[]> bodies() {
                // Follows the order of Domains.all(), skips domains that are not ours, and gives
                // every entry the same size, TIER.
                List<Object[]> out = new ArrayList<>();

                for (Domains.Domain d : Domains.all()) {
                        if (!Domains.ours(d.universe())) continue;

                        double[] at = bodyPosition(d.universe());
                        out.add(new Object[] {d.world(), at[0], at[1], at[2], TIER, d.palette(), d.kind()});
                }

                return out;
        }

        /** Whether a place lies within reach of one of our bodies, with a margin. */
        public static boolean crowds(double x, double y, double z, double margin) {
                // Tested against every body of ours; the first one within reach returns true.
                for (int u = 1; u <= Multiverse.COUNT; u++) {
                        if (!Domains.ours(u)) continue;

                        double[] at = bodyPosition(u);
                        // Every body gets the same reach of 136 blocks plus the margin; a margin
                        // of 14, for example, gives 150.
                        double reach = 136.0 + margin;
                        double dx = x - at[0], dy = y - at[1], dz = z - at[2];

                        // The cheap x and z box test rejects far points before the full sphere
                        // test. With reach 150 and offsets of 100, 100, 0, the box passes and
                        // 20000 < 22500, so the place crowds.
                        if (Math.abs(dx) < reach && Math.abs(dz) < reach && dx * dx + dy * dy + dz * dz < reach * reach)
                                return true;
                }

                return false;
        }

        /* ----- Charting ----- */

        public static int chartedMask(Player player) {
                // Bit u set means universe u is charted; universes 2 and 7 together give 4 + 128 =
                // 132.
                return player.getPersistentData().m_128469_("PlayerPersisted").m_128451_(CHARTED);
        }

        /** Whether the player has been invited to this one. */
        public static boolean charted(Player player, int universeId) {
                // The ours check keeps the shift within bits 1 to 12; << binds tighter than &, so
                // this tests a single bit.
                return Domains.ours(universeId) && (chartedMask(player) & 1 << universeId) != 0;
        }

        /** Lays a sanctuary on the player's map. Returns false if it was already there. */
        public static boolean chart(ServerPlayer player, int universeId) {
                // Nothing changes for a domain not ours or one already charted, and false is
                // returned.
                if (!Domains.ours(universeId) || charted(player, universeId)) return false;

                // Reads the sub-compound, ORs in this universe's bit and writes it back under the
                // same key, so the update is stored even when the compound was newly made.
                CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
                persisted.m_128405_(CHARTED, persisted.m_128451_(CHARTED) | 1 << universeId);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);

                /* The tag marks the charted sanctuary on the player. */
                player.m_20049_(TAG_PREFIX + universeId);

                // The domain state is synced after the bit and the tag are in place, so it sees
                // the new chart.
                DomainState.sync(player);

                // True only on the first charting; invite relies on this to show its plate once.
                return true;
        }

        /* ----- Arrival ----- */

        /** Lays the sanctuary on the player's map and, if it was new, shows them the invitation plate. */
        public static void invite(ServerPlayer player, int universeId) {
                // A repeated invitation, or one to a domain not ours, sends no plate and logs
                // nothing.
                if (!chart(player, universeId)) return;

                // The invited plate carries 0 as its third value.
                UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universeId, PLATE_INVITED, 0));

                CysaTor.LOGGER.info("[Sanctuary] {} was invited to the sanctuary of Universe {}.",
                                player.m_36316_().getName(), universeId);
        }

        /**
         * Where a player would go to train, in preference order: the universe of their own domain, then their angel
         * teacher's once the angel path has begun, and Universe 7 otherwise.
         */
        public static int home(ServerPlayer player) {
                // An assigned domain wins outright, whatever the angel path.
                int assigned = DestroyerDomains.universeOf(player);

                if (assigned != 0) return assigned;

                // The teacher is consulted only from stage 1. With no domain and stage 0, or a
                // teacher of 0, the result is 7.
                int stage = AngelPath.stage(player);
                int teacher = stage >= 1 ? AngelPath.teacher(player) : 0;

                return teacher != 0 ? teacher : 7;
        }

        /* ----- Waiting for the sanctuary to be standing ----- */

        /** The player being held, and the arrival to make of them once the sanctuary is ready. */
        private record Waiting(int universe, ResourceKey<Level> from, long since, double bodyX, double bodyY,
                        double bodyZ, double radius, int planetEntity, boolean landing, boolean whole,
                        Consumer<ServerPlayer> then) {
        }

        /**
         * Keyed by player UUID, so each player holds at most one pending arrival; a new request
         * that is not deduplicated replaces the old one, along with its then.
         */
        private static final Map<UUID, Waiting> WAITING = new HashMap<>();

        /** How long an arrival waits before settling for the terrace standing. */
        private static final long WAIT_LIMIT_TICKS = 30 * 20;

        /** How long an arrival that needs the whole sanctuary waits before giving up. */
        private static final long WHOLE_LIMIT_TICKS = 5 * 60 * 20;

        /** A landing on a sanctuary body in deep space; ignored while the entry cooldown runs. */
        public static void land(ServerPlayer player, DeepSpacePlanetEntity body) {
                // Bodies that are not sanctuaries map to 0 and are ignored.
                int universe = universeOfBody(body.getPlanetId());
                CompoundTag data = player.getPersistentData();

                // setDown sets this cooldown to 60 ticks and leave to 80; while it is positive no
                // landing starts.
                if (universe == 0 || data.m_128451_("NoeaDeepSpaceEntryCooldown") > 0) return;

                // A landing passes the body's own position, visual radius and entity id so that
                // complete can find the planet again; it never waits for the whole sanctuary and
                // has nothing to follow.
                approach(player, universe, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                                body.getVisualRadius(), body.m_19879_(), true, false, null);
        }

        public static boolean arrive(ServerPlayer player, int universeId) {
                // A plain arrival waits only for the sanctuary to be ready, with nothing to
                // follow.
                return arrive(player, universeId, false, null);
        }

        /**
         * @param whole  whether to wait for the whole sanctuary rather than only for it to be ready to stand on.
         * @param then   what to do with the player once they have been set down.
         */
        public static boolean arrive(ServerPlayer player, int universeId, boolean whole, Consumer<ServerPlayer> then) {
                // A domain not ours is refused before any position is computed.
                if (!Domains.ours(universeId)) return false;

                double[] at = bodyPosition(universeId);
                Domains.Domain domain = Domains.of(universeId);

                // The return radius depends on the domain kind: 68 (8.5 × 8) for kind 2 and any
                // other kind, 78 (9.75 × 8) for kind 3.
                return approach(player, universeId, at[0], at[1], at[2],
                                switch (domain.kind()) {
                                        case 2 -> 8.5 * 8;
                                        case 3 -> 9.75 * 8;
                                        // −1 means there is no planet entity to look up, and false
                                        // marks this as not a landing.
                                        default -> 8.5 * 8;
                                }, -1, false, whole, then);
        }

        /** Which sanctuary a player is waiting on, or 0. */
        public static int waitingFor(ServerPlayer player) {
                Waiting held = WAITING.get(player.m_20148_());

                // A player with no entry reads as 0, the same value used for no sanctuary.
                return held == null ? 0 : held.universe();
        }

        private static boolean approach(ServerPlayer player, int universeId, double bodyX, double bodyY,
                        double bodyZ, double radius, int planetEntity, boolean landing, boolean whole,
                        Consumer<ServerPlayer> then) {
                // The interior is fetched from the server; if it is missing the request fails at
                // once and is logged.
                ServerLevel level = player.f_8924_.m_129880_(DIMENSION);

                if (level == null) {
                        CysaTor.LOGGER.error(
                                        "[Sanctuary] The world cysator:divine_realms is not loaded; nobody can land on a sanctuary.");

                        return false;
                }

                /* The same request again while already waiting changes nothing. */
                Waiting already = WAITING.get(player.m_20148_());

                // The matching repeat keeps the old entry and its since, so the wait clock is not
                // restarted. A request carrying a then always builds a new entry, so its consumer
                // is kept.
                if (already != null && already.universe() == universeId && already.whole() == whole
                                && then == null)
                        return true;

                // since is the server tick count now; from is the player's current dimension,
                // which onServerTick checks to drop the wait if they change worlds.
                Waiting held = new Waiting(universeId, player.m_9236_().m_46472_(), player.f_8924_.m_129921_(),
                                bodyX, bodyY, bodyZ, radius, planetEntity, landing, whole, then);

                // An arrival that needs the whole sanctuary asks whether it is built; others only
                // ask whether it is ready. If that holds already, any older entry is removed and
                // the result of complete is returned.
                if (whole ? SanctuaryBuilder.built(level, universeId) : SanctuaryBuilder.ready(level, universeId)) {
                        WAITING.remove(player.m_20148_());

                        return complete(player, level, held);
                }

                // Otherwise building is requested and the player is held. The true returned here
                // means the request was accepted, not that the player arrived.
                SanctuaryBuilder.begin(level, universeId);
                WAITING.put(player.m_20148_(), held);

                UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universeId, PLATE_WAY, 0));

                CysaTor.LOGGER.info("[Sanctuary] {} waits for the sanctuary of Universe {} to be raised{}.",
                                player.m_36316_().getName(), universeId, whole ? " whole" : "");

                return true;
        }

        /** Sets a waiting player down and runs what was to follow the arrival. */
        private static boolean complete(ServerPlayer player, ServerLevel level, Waiting held) {
                // The planet lookup happens before setDown moves the player, because the id
                // belongs to the world they are leaving.
                int universeId = held.universe();

                /* Only an arrival that is not a landing takes the player off what they ride. */
                if (!held.landing()) player.m_8127_();

                /* The planet is looked up in the player's world before they leave it. */
                Entity sender = held.landing() && held.planetEntity() >= 0
                                ? player.m_9236_().m_6815_(held.planetEntity())
                                : null;

                // Everything after this runs only once the player stands in the sanctuary.
                if (!setDown(player, level, universeId, held.bodyX(), held.bodyY(), held.bodyZ(), held.radius(),
                                held.landing()))
                        return false;

                // A landing passes the planet to PlanetArrival only if the id still finds a
                // DeepSpacePlanetEntity; any other arrival records a universe visit instead.
                if (held.landing()) {
                        if (sender instanceof DeepSpacePlanetEntity body)
                                PlanetArrival.landed(player, body);
                } else {
                        UniverseTravel.recordVisit(player, universeId);
                }

                // The follow-up runs last, after the set down, the chart and the plate.
                if (held.then() != null) {
                        try {
                                // A RuntimeException from it is logged with its stack trace, as
                                // SLF4J takes the trailing throwable. The arrival still returns
                                // true.
                                held.then().accept(player);
                        } catch (RuntimeException failure) {
                                CysaTor.LOGGER.error(
                                                "[Sanctuary] What was to follow the arrival on the sanctuary of Universe {} failed.",
                                                universeId, failure);
                        }
                }

                return true;
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
                // Runs once per tick, at its end, and returns at once when nobody waits.
                if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;

                MinecraftServer server = event.getServer();
                // The interior may be null; every entry is then dropped by the check below.
                ServerLevel level = server.m_129880_(DIMENSION);
                long now = server.m_129921_();

                // Iterates over a copy of the keys, because entries are removed inside the loop.
                for (UUID id : new ArrayList<>(WAITING.keySet())) {
                        Waiting held = WAITING.get(id);
                        // Returns null for a player who is no longer online, which also drops the
                        // wait.
                        ServerPlayer player = server.m_6846_().m_11259_(id);

                        /* Drop the wait if the dimension or the player is gone, or the player has left the world
                         * they waited from. */
                        if (level == null || player == null || !player.m_6084_()
                                        || !player.m_9236_().m_46472_().equals(held.from())) {
                                WAITING.remove(id);
                                continue;
                        }

                        int universeId = held.universe();
                        // Measured in server ticks from since; 600 ticks is the 30 second limit
                        // and 6000 is the five minute limit.
                        long waited = now - held.since();

                        // The same test approach makes.
                        boolean ready = held.whole() ? SanctuaryBuilder.built(level, universeId)
                                        : SanctuaryBuilder.ready(level, universeId);

                        /* After the wait limit, an arrival that does not need the whole sanctuary settles for the
                         * terrace standing. */
                        if (!ready && !held.whole() && waited >= WAIT_LIMIT_TICKS)
                                ready = SanctuaryBuilder.standTerrace(level, universeId);

                        // The entry is removed before complete, so an arrival started from inside
                        // then keeps its own new entry. The result of complete is ignored here.
                        if (ready) {
                                WAITING.remove(id);
                                complete(player, level, held);
                                continue;
                        }

                        // A whole-sanctuary wait past 6000 ticks ends without any plate; only the
                        // log records it.
                        if (held.whole() && waited >= WHOLE_LIMIT_TICKS) {
                                WAITING.remove(id);

                                CysaTor.LOGGER.warn(
                                                "[Sanctuary] {} waited {} s for the whole sanctuary of Universe {}; given up.",
                                                player.m_36316_().getName(), waited / 20, universeId);
                                continue;
                        }

                        // Building is requested again on every tick the player keeps waiting.
                        SanctuaryBuilder.begin(level, universeId);

                        /* The waiting plate is sent again every four seconds. */
                        if (waited > 0 && waited % 80 == 0)
                                UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universeId, PLATE_WAY, 0));
                }
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
                // Empties the map when the server stops, so no held player carries over to the
                // next server run.
                WAITING.clear();
        }

        /** The shared set down: the return point, the placement, and the plate. */
        private static boolean setDown(ServerPlayer player, ServerLevel level, int universeId,
                        double bodyX, double bodyY, double bodyZ, double radius, boolean landing) {

                /* The body in deep space to return to on leaving. */
                CompoundTag data = player.getPersistentData();
                // The return point and radius tell the deep-space side which body to put the
                // player back above.
                data.m_128356_("NoeaDeepSpacePlanetId", bodyId(universeId));
                data.m_128347_("NoeaDeepSpaceReturnX", bodyX);
                data.m_128347_("NoeaDeepSpaceReturnY", bodyY);
                data.m_128347_("NoeaDeepSpaceReturnZ", bodyZ);
                data.m_128347_("NoeaDeepSpaceReturnRadius", radius);
                // 60 ticks, three seconds.
                data.m_128405_("NoeaDeepSpaceEntryCooldown", 20 * 3);

                // The arrival spot comes from the builder's plan for this universe and is turned
                // into world coordinates by place.
                Plan.Spot arrival = SanctuaryBuilder.spots(universeId).arrival();
                Vec3 at = place(universeId, arrival);

                // Dropped 0.1 above the spot, facing the spot's yaw, with pitch 0.
                player.m_8999_(level, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, arrival.yaw(), 0);
                // Velocity is zeroed so no motion from the previous world carries over.
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0;

                DeepSpaceNetwork.sync(player, false, 0, 0, 0);

                // Usually already charted; chart then returns false and changes nothing, so
                // arrival never shows the invitation plate.
                chart(player, universeId);

                DomainState.sync(player);

                // The third value tells the client whether this was a landing.
                UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universeId,
                                PLATE_ARRIVED, landing ? ARRIVED_BY_LANDING : 0));

                CysaTor.LOGGER.info("[Sanctuary] {} set down on the sanctuary of Universe {}.",
                                player.m_36316_().getName(), universeId);

                return true;
        }

        /** Steps off the current sanctuary and back into deep space, above the body this place belongs to. */
        public static boolean leave(ServerPlayer player) {
                // Leaving works only from inside a sanctuary site and only while deep space is
                // loaded; otherwise false.
                int universeId = siteOf(player);
                ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);

                if (universeId == 0 || space == null) return false;

                double[] at = bodyPosition(universeId);
                CompoundTag data = player.getPersistentData();

                // The stored radius is reused only if the stored planet id is this sanctuary's
                // body; otherwise 78 (9.75 × 8).
                double radius = data.m_128441_("NoeaDeepSpaceReturnRadius")
                                && data.m_128454_("NoeaDeepSpacePlanetId") == bodyId(universeId)
                                                ? data.m_128459_("NoeaDeepSpaceReturnRadius")
                                                : 9.75 * 8;

                // 80 ticks, which keeps land from acting on the body the player reappears above.
                data.m_128405_("NoeaDeepSpaceEntryCooldown", 20 * 4);

                // Placed above the body at twice the radius plus 12: radius 68 puts the player 148
                // blocks above its y. The yaw is kept and the pitch is set to 0.
                player.m_8999_(space, at[0], at[1] + radius * 2 + 12, at[2], player.m_146908_(), 0);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0;

                DeepSpaceNetwork.sync(player, false, 0, 0, 0);

                DomainState.sync(player);

                return true;
        }

        @SubscribeEvent
        public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
                // Server-side players only, at tick end, on every fifth tick of the player's own
                // count.
                if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                                || player.f_19797_ % 5 != 0) return;

                /* In deep space, a sanctuary starts going up when a player comes near its body. */
                if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
                        // In deep space the proximity check runs every 40 ticks, which is a
                        // multiple of 5, so it is still reached.
                        if (player.f_19797_ % 40 != 0) return;

                        for (int u = 1; u <= Multiverse.COUNT; u++) {
                                // Compared squared: a body within 520 blocks (270400 squared)
                                // starts its sanctuary building.
                                if (Domains.ours(u) && player.m_20275_(bodyPosition(u)[0],
                                                bodyPosition(u)[1], bodyPosition(u)[2]) < 520 * 520) {
                                        ServerLevel interior = player.f_8924_.m_129880_(DIMENSION);

                                        // Skipped if the interior is not loaded.
                                        if (interior != null) SanctuaryBuilder.begin(interior, u);
                                }
                        }

                        return;
                }

                if (!isIn(player)) return;

                int universeId = siteOf(player);
                // Outside any sanctuary site, nothing more is done.
                if (universeId == 0) return;

                /* The sanctuary, its keepers and its boards are kept up while someone stands in it. */
                if (player.f_19797_ % 100 == 0) {
                        // Every 100 ticks (five seconds) while someone stands in the site.
                        ServerLevel level = player.m_284548_();

                        SanctuaryBuilder.begin(level, universeId);

                        SanctuaryKeepers.tend(level, universeId);

                        SanctuaryBoards.tend(level, universeId);
                }

                if (player.m_5833_()) return;

                // A failed leave, such as when deep space is not loaded, leaves the player where
                // they are; the check repeats five ticks later.
                if (player.m_20186_() >= LEAVE_HEIGHT && !SparringService.isSparring(player.m_20148_())) {
                        /* Flying high enough leaves the sanctuary, unless in a sparring match. */
                        leave(player);
                } else if (player.m_20186_() < LOST_BELOW) {
                        /* A fall is caught and put back on the arrival spot. */
                        Plan.Spot arrival = SanctuaryBuilder.spots(universeId).arrival();
                        // The same arrival spot and 0.1 lift that setDown uses.
                        Vec3 at = place(universeId, arrival);

                        player.m_8999_(player.m_284548_(),
                                        at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, arrival.yaw(), 0);
                        player.m_20256_(Vec3.f_82478_);
                        player.f_19789_ = 0;

                        // The message is given the angel's display name for this domain.
                        player.m_5661_(
                                        Component.m_237110_("message.cysator.sanctuary.caught",
                                                        Domains.of(universeId).angel().display()),
                                        true);
                } else if (player.f_19797_ % 100 == 0) {
                        // Otherwise the domain state is resent every 100 ticks.
                        DomainState.sync(player);
                }
        }
}

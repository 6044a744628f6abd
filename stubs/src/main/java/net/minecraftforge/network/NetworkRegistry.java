/* Stand-in for Minecraft Forge (net.minecraftforge.network), which cannot be had here: makes SimpleChannels and joins
 * the server to its one client. For the host: setConnectedPlayer (the client's ServerPlayer on the server),
 * deliverPending (hands queued messages to their handlers; call it each tick / after each console line),
 * setImmediate (deliver at send time instead), pending (how many wait). */
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRegistry {
    static final Logger LOGGER = LoggerFactory.getLogger("network");
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static ServerPlayer connected;
    private static boolean immediate;
    /** How far (in blocks, across) a player sees the entities around it. */
    private static final double TRACKING_RANGE = 160.0D;
    private static BiPredicate<ServerPlayer, Entity> tracking = (p, e) -> p.m_9236_() == e.m_9236_()
            && Math.abs(p.m_20185_() - e.m_20185_()) <= TRACKING_RANGE && Math.abs(p.m_20189_() - e.m_20189_()) <= TRACKING_RANGE;
    private static BiPredicate<ServerPlayer, PacketDistributor.TargetPoint> near = (p, t) -> p.m_9236_() != null
            && p.m_9236_().m_46472_() == t.dim && sq(p.m_20185_() - t.x) + sq(p.m_20186_() - t.y) + sq(p.m_20189_() - t.z) <= t.r2 * t.r2;
    private static BiPredicate<ServerPlayer, ResourceKey<Level>> dimension = (p, d) -> p.m_9236_() != null && p.m_9236_().m_46472_() == d;

    private static double sq(double d) {
        return d * d;
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name);
    }

    /** For the host: the ServerPlayer of the connected client (null: no client connected, messages to it are dropped). */
    public static synchronized void setConnectedPlayer(ServerPlayer player) {
        connected = player;
    }

    public static synchronized ServerPlayer getConnectedPlayer() {
        return connected;
    }

    /** For the host: true delivers each message at once, inside send; false (the default) queues it for deliverPending. */
    public static synchronized void setImmediate(boolean value) {
        immediate = value;
    }

    /** For the host: other tests for TRACKING_ENTITY* (same level, within 160 blocks), NEAR (same dimension, within the
     * point's radius) and DIMENSION (same dimension); null keeps a test. */
    public static synchronized void setReachTests(BiPredicate<ServerPlayer, Entity> tracks,
            BiPredicate<ServerPlayer, PacketDistributor.TargetPoint> isNear, BiPredicate<ServerPlayer, ResourceKey<Level>> inDimension) {
        if (tracks != null) tracking = tracks;
        if (isNear != null) near = isNear;
        if (inDimension != null) dimension = inDimension;
    }

    static boolean tracks(ServerPlayer player, Entity entity) {
        return entity != null && tracking.test(player, entity);
    }

    static boolean isNear(PacketDistributor.TargetPoint point, ServerPlayer player) {
        return point != null && point.excluded != player && near.test(player, point);
    }

    static boolean inDimension(ResourceKey<Level> dim, ServerPlayer player) {
        return dimension.test(player, dim);
    }

    /** Called by SimpleChannel: runs the delivery now or queues it. */
    public static void deliver(Runnable delivery) {
        boolean now;
        synchronized (NetworkRegistry.class) {
            now = immediate;
            if (!now) PENDING.add(delivery);
        }
        if (now) delivery.run();
    }

    /** For the host: delivers queued messages (and those their handlers send) until none wait; returns how many. */
    public static int deliverPending() {
        int done = 0;
        while (true) {
            Runnable next;
            synchronized (NetworkRegistry.class) {
                next = PENDING.poll();
            }
            if (next == null) return done;
            next.run();
            done++;
            if (done > 100000) {
                LOGGER.error("deliverPending stopped after {} messages (a message loop?)", done);
                return done;
            }
        }
    }

    public static synchronized int pending() {
        return PENDING.size();
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> test) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> test) {
            return this;
        }

        public SimpleChannel simpleChannel() {
            return new SimpleChannel(name);
        }
    }
}

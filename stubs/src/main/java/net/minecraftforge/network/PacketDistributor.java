/* Stand-in for Minecraft Forge (net.minecraftforge.network), which cannot be had here: says which players a message
 * from the server goes to; with one connected client, it answers whether that client's player is among them. */
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((to, p) -> to == p);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((none, p) -> true);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(NetworkRegistry::inDimension);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(NetworkRegistry::isNear);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((e, p) -> e != p && NetworkRegistry.tracks(p, e));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((e, p) -> e == p || NetworkRegistry.tracks(p, e));
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((none, p) -> false);

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(input);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> null);
    }

    /** Where a message goes: reachesPlayer tells whether the given (connected) player gets it. */
    public class PacketTarget {
        private final Supplier<T> input;

        PacketTarget(Supplier<T> input) {
            this.input = input;
        }

        public boolean reachesPlayer(ServerPlayer player) {
            return player != null && reaches.test(input.get(), player);
        }
    }

    /** A point and radius (r2 is the radius in blocks) in a dimension; excluded does not get the message. */
    public static final class TargetPoint {
        public final ServerPlayer excluded;
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint tp = new TargetPoint(x, y, z, r2, dim);
            return () -> tp;
        }
    }
}

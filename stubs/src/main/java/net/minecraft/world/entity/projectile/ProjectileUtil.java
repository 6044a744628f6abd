/* Stand-in for Minecraft (net.minecraft.world.entity.projectile), which cannot be had here: finds the entity a ray hits first. */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity (within maxDistanceSqr of from) whose inflated box the segment crosses. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestSqr = maxDistanceSqr;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, area, filter)) {
            // Every target is widened by a fixed 0.3 here, while the game widens each entity's box
            // by that entity's own pick radius, which is zero for most entities.
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> at = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, to);
            if (at.isEmpty()) continue;
            double d = from.m_82557_(at.get());
            if (d < bestSqr || bestSqr == 0.0) { best = new EntityHitResult(e, at.get()); bestSqr = d; }
        }
        return best;
    }

    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return m_150175_(level, shooter, from, to, area, filter, 0.3F);
    }

    public static EntityHitResult m_150175_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, float margin) {
        EntityHitResult best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(shooter, area, filter)) {
            Optional<Vec3> at = e.m_20191_().m_82400_(margin).m_82371_(from, to);
            if (at.isEmpty()) continue;
            double d = from.m_82557_(at.get());
            if (d < bestSqr) { best = new EntityHitResult(e, at.get()); bestSqr = d; }
        }
        return best;
    }
}

/* Stand-in for Minecraft Forge (net.minecraftforge.event.entity.living), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Extends LivingEvent here, so LivingEvent listeners also receive it; in Forge it extends
 * EntityEvent directly.
 */
public class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    public MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
            super(mob, level, x, y, z);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public boolean isSpawnCancelled() {
            return spawnCancelled;
        }

        public void setSpawnCancelled(boolean cancel) {
            spawnCancelled = cancel;
        }
    }
}

/* Stand-in for Minecraft Forge (net.minecraftforge.event.level), which cannot be had here: a Forge event with the getters the mod calls and a public constructor for the host. */
package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) {
            super(level, explosion);
        }
    }

    /** The lists are the explosion's own: removing from them spares those blocks and entities. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        private final List<Entity> entityList;

        public Detonate(Level level, Explosion explosion, List<BlockPos> blocks, List<Entity> entityList) {
            super(level, explosion);
            this.blocks = blocks;
            this.entityList = entityList;
        }

        public List<BlockPos> getAffectedBlocks() {
            return blocks;
        }

        public List<Entity> getAffectedEntities() {
            return entityList;
        }
    }
}

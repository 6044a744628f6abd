/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   the visual of a ki explosion (plain). */
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class KiExplosionVisualEntity extends Entity {
    public KiExplosionVisualEntity(EntityType<? extends KiExplosionVisualEntity> type, Level level) {
        super(type, level);
    }
}

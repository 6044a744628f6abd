/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.entity), which cannot be had here: an asteroid drifting in deep space. */
package com.butterjaffa.noeabosses.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DeepSpaceAsteroidEntity extends Entity {
    public DeepSpaceAsteroidEntity(EntityType<? extends DeepSpaceAsteroidEntity> type, Level level) {
        super(type, level);
    }
}

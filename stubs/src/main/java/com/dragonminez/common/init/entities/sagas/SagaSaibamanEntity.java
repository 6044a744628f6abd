/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.sagas), which cannot be had here:
   the Saibaman saga enemy. */
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SagaSaibamanEntity extends DBSagasEntity {
    public SagaSaibamanEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.sagas.helper), which cannot be had here:
   the table of enemy ki techniques by id, which the add-on fills (by reflection) with its own; a saga enemy casts from it. */
package com.dragonminez.common.init.entities.sagas.helper;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;

public class SkillManager {
    /** What a technique does when an enemy uses it on a target with some damage. */
    public interface KiAction {
        void execute(DBSagasEntity subject, LivingEntity target, float damage);
    }

    public static final Map<Integer, KiAction> REGISTRY = new LinkedHashMap<>();
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki disk shot. */
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A ki disk shot, made either from its entity type or from a shooter set as owner. setupKiDisk
 * passes its arguments unchanged to the shared setup.
 */
public class KiDiskEntity extends AbstractKiProjectile {
    public KiDiskEntity(EntityType<? extends KiDiskEntity> type, Level level) {
        super(type, level);
    }

    public KiDiskEntity(Level level, LivingEntity shooter) {
        this(MainEntities.KI_DISK.get(), level);
        m_5602_(shooter);
    }

    public void setupKiDisk(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        setup(shooter, damage, speed, color, border, outline, size, renderType);
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki blast shot. */
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiBlastEntity extends AbstractKiProjectile {
    public KiBlastEntity(EntityType<? extends KiBlastEntity> type, Level level) {
        super(type, level);
    }

    public KiBlastEntity(Level level, LivingEntity shooter) {
        this(MainEntities.KI_BLAST.get(), level);
        m_5602_(shooter);
    }

    public void setupKiBlast(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        setup(shooter, damage, speed, color, border, outline, size, renderType);
    }

    /** A death ball: damage, speed and three colours; the last number is its cast time. */
    public void setupKiDeathBall(LivingEntity shooter, float damage, float speed, int color, int border, int outline, int castTime) {
        setup(shooter, damage, speed, color, border, outline, 3.0f, 0);
        setCastTime(castTime);
    }

    public void setupKiLargeBlast(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        setup(shooter, damage, speed, color, border, outline, size, renderType);
    }
}

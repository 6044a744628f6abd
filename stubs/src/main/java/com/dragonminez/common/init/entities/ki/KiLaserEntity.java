/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki laser fired along a fixed direction. */
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiLaserEntity extends AbstractKiProjectile {
    private float fixedYaw, fixedPitch, beamLength;

    public KiLaserEntity(EntityType<? extends KiLaserEntity> type, Level level) {
        super(type, level);
    }

    public KiLaserEntity(Level level, LivingEntity shooter) {
        this(MainEntities.KI_LASER.get(), level);
        m_5602_(shooter);
        if (shooter != null) { fixedYaw = shooter.m_146908_(); fixedPitch = shooter.m_146909_(); }
    }

    public void setupKiLaser(LivingEntity shooter, float damage, float speed, int color, int border, int outline, int renderType) {
        setup(shooter, damage, speed, color, border, outline, 1.0f, renderType);
    }

    /** A dodonpa ray: damage and speed; the last number is its cast time. */
    public void setupKiDodonpa(LivingEntity shooter, float damage, float speed, int castTime) {
        setup(shooter, damage, speed, 0xFFD24A, 0xE08A20, 0xFFF0C0, 1.0f, 0);
        setCastTime(castTime);
    }

    public float getFixedYaw() { return fixedYaw; }
    public float getFixedPitch() { return fixedPitch; }
    public float getBeamLength() { return beamLength; }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki wave (beam) with its cast and beam settings. */
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiWaveEntity extends AbstractKiProjectile {
    private float castSize = 1.0f, beamLength;
    private boolean castWave, heal, continuousFollow, blockDestructionEnabled = true;
    private int fireTick;

    public KiWaveEntity(EntityType<? extends KiWaveEntity> type, Level level) {
        super(type, level);
    }

    public KiWaveEntity(Level level, LivingEntity shooter) {
        this(MainEntities.KI_WAVE.get(), level);
        m_5602_(shooter);
    }

    public void setupKiWave(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        setup(shooter, damage, speed, color, border, outline, size, renderType);
    }

    /** A galick gun: damage, speed, size, colour; the last number is its cast time. */
    public void setupKiGalickGun(LivingEntity shooter, float damage, float speed, float size, int color, int castTime) {
        setup(shooter, damage, speed, color, color, 0xFFFFFF, size, 0);
        setCastTime(castTime);
    }

    /** Puts the wave at its owner's position plus the cast offsets. */
    private void updatePositionRelativeToOwner(LivingEntity owner, boolean force) {
        if (owner == null) return;
        m_6034_(owner.m_20185_() + getCastOffsetX(), owner.m_20186_() + getCastOffsetY(), owner.m_20189_() + getCastOffsetZ());
    }

    public float getCastSize() { return castSize; }
    public void setCastSize(float v) { castSize = v; }
    public boolean getCastWave() { return castWave; }
    public void setCastWave(boolean v) { castWave = v; }
    public boolean isHeal() { return heal; }
    public void setHeal(boolean v) { heal = v; }
    public int getFireTick() { return fireTick; }
    public void setFireTick(int v) { fireTick = v; }
    public boolean isContinuousFollow() { return continuousFollow; }
    public void setContinuousFollow(boolean v) { continuousFollow = v; }
    public boolean isBlockDestructionEnabled() { return blockDestructionEnabled; }
    public void setBlockDestructionEnabled(boolean v) { blockDestructionEnabled = v; }
    public float getBeamLength() { return beamLength; }
    public void setBeamLength(float v) { beamLength = v; }
}

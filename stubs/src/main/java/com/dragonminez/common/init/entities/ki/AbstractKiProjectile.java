/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki projectile: who fired it, its technique, colours, size and render settings (no flight or damage of its own). */
package com.dragonminez.common.init.entities.ki;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractKiProjectile extends Projectile {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, LASER, BEAM, DISK, BARRAGE, AREA, SHIELD, EXPLOSION }

    private String techniqueId = "";
    private KiType kiType = KiType.SMALL_BALL;
    private UUID ownerUUID;
    private float kiDamage = 1.0f, kiSpeed = 1.0f, size = 1.0f;
    private int color = 0xFFFFFF, colorBorder = 0xFFFFFF, colorOutline = 0xFFFFFF, kiRenderType, castTime, armorPenetration;
    private boolean firing;
    private float castOffsetX, castOffsetY, castOffsetZ;

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level) {
        super(type, level);
    }

    /** Fills the shot's settings from its shooter (damage, speed, inner/outer/outline colours, size, render type). */
    protected void setup(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        this.ownerUUID = shooter == null ? null : shooter.m_20148_();
        this.kiDamage = damage; this.kiSpeed = speed; this.color = color; this.colorBorder = border; this.colorOutline = outline;
        this.size = size; this.kiRenderType = renderType;
    }

    public String getTechniqueId() { return techniqueId; }
    public void setTechniqueId(String v) { techniqueId = v == null ? "" : v; }
    public KiType getKiType() { return kiType; }
    public void setKiType(KiType v) { kiType = v; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public float getKiDamage() { return kiDamage; }
    public void setKiDamage(float v) { kiDamage = v; }
    public float getKiSpeed() { return kiSpeed; }
    public void setKiSpeed(float v) { kiSpeed = v; }
    public float getSize() { return size; }
    public void setSize(float v) { size = v; }
    public int getColor() { return color; }
    public int getColorBorder() { return colorBorder; }
    public int getColorOutline() { return colorOutline; }
    public float[] getRgbColorMain() { return rgb(color); }
    public float[] getRgbColorBorder() { return rgb(colorBorder); }
    public float[] getRgbColorOutline() { return rgb(colorOutline); }
    private static float[] rgb(int c) { return new float[] {((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f}; }
    public void setColorOutline(int v) { colorOutline = v; }
    public int getKiRenderType() { return kiRenderType; }
    public void setKiRenderType(int v) { kiRenderType = v; }
    public int getCastTime() { return castTime; }
    public void setCastTime(int v) { castTime = v; }
    public int getArmorPenetration() { return armorPenetration; }
    public void setArmorPenetration(int v) { armorPenetration = v; }
    public boolean isFiring() { return firing; }
    public void setFiring(boolean v) { firing = v; }
    public void setCastOffsets(float x, float y, float z) { castOffsetX = x; castOffsetY = y; castOffsetZ = z; }
    public float getCastOffsetX() { return castOffsetX; }
    public float getCastOffsetY() { return castOffsetY; }
    public float getCastOffsetZ() { return castOffsetZ; }
}

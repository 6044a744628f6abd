/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities.ki), which cannot be had here:
   a ki projectile: who fired it, its technique, colours, size and render settings; set up from its shooter it is
   fired from the shooter's eyes along its look, and flies. */
package com.dragonminez.common.init.entities.ki;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractKiProjectile extends Projectile {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, WAVE, LASER, BEAM, DISK, BARRAGE, AREA, SHIELD, EXPLOSION }

    private String techniqueId = "";
    private KiType kiType = KiType.SMALL_BALL;
    private UUID ownerUUID;
    private float kiDamage = 1.0f, kiSpeed = 1.0f, size = 1.0f;
    private int color = 0xFFFFFF, colorBorder = 0xFFFFFF, colorOutline = 0xFFFFFF, kiRenderType, castTime, armorPenetration, maxLife = 100;
    private boolean firing;
    private float castOffsetX, castOffsetY, castOffsetZ;

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level) {
        super(type, level);
    }

    /** Fills the shot's settings from its shooter (damage, speed, inner/outer/outline colours, size, render type); on the
        server a shot not yet in its level is fired: put at the shooter's eyes, its motion the shooter's look at its speed. */
    protected void setup(LivingEntity shooter, float damage, float speed, int color, int border, int outline, float size, int renderType) {
        this.ownerUUID = shooter == null ? null : shooter.m_20148_();
        this.kiDamage = damage; this.kiSpeed = speed; this.color = color; this.colorBorder = border; this.colorOutline = outline;
        this.size = size; this.kiRenderType = renderType;
        if (shooter == null || m_9236_().m_5776_() || isAddedToWorld()) return;
        m_7678_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
        m_20256_(shooter.m_20154_().m_82490_(speed));
        m_9236_().m_7967_(this);
    }

    /** On the server: held while its cast time runs, then it moves by its motion each tick; the first living entity other
        than its shooter on this tick's way is hurt by it (this shot the direct entity, the shooter the cause, its ki
        damage) and the shot is gone; it is gone too once it has flown maxLife ticks. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || f_19797_ <= castTime) return;
        if (f_19797_ > castTime + maxLife) { m_146870_(); return; }
        firing = true;
        Entity shooter = m_19749_();
        Vec3 from = m_20182_(), to = from.m_82549_(m_20184_());
        EntityHitResult hit = ProjectileUtil.m_37304_(m_9236_(), this, from, to, m_20191_().m_82369_(m_20184_()).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && e != shooter && !e.m_20148_().equals(ownerUUID));
        if (hit != null) {
            hit.m_82443_().m_6469_(m_269291_().m_269104_(this, shooter), kiDamage);
            m_146870_();
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /** Its technique, ki type, colours and size are kept in its saved state, from which the client's copy is made (as the
        game syncs them to the client). */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("TechniqueId", techniqueId);
        tag.m_128359_("KiType", kiType.name());
        tag.m_128405_("Color", color);
        tag.m_128405_("ColorBorder", colorBorder);
        tag.m_128405_("ColorOutline", colorOutline);
        tag.m_128350_("Size", size);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (!tag.m_128441_("TechniqueId")) return;
        techniqueId = tag.m_128461_("TechniqueId");
        kiType = KiType.valueOf(tag.m_128461_("KiType"));
        color = tag.m_128451_("Color");
        colorBorder = tag.m_128451_("ColorBorder");
        colorOutline = tag.m_128451_("ColorOutline");
        size = tag.m_128457_("Size");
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
    public int getMaxLife() { return maxLife; }
    public void setMaxLife(int v) { maxLife = v; }
    public boolean isFiring() { return firing; }
    public void setFiring(boolean v) { firing = v; }
    public void setCastOffsets(float x, float y, float z) { castOffsetX = x; castOffsetY = y; castOffsetZ = z; }
    public float getCastOffsetX() { return castOffsetX; }
    public float getCastOffsetY() { return castOffsetY; }
    public float getCastOffsetZ() { return castOffsetZ; }
}

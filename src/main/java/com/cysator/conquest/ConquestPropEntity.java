/*
 * A stationary living entity that serves as a conquest stage prop. Its kind and colour sit in
 * synced entity data, and their defaults are set in `m_8097_`. Setting the kind, or receiving a
 * KIND update through `m_7350_`, recomputes its hitbox from `m_6972_`. Movement, pushing, effects
 * and equipment are disabled, and only damage with a source entity or a tagged damage type reaches
 * the base class. Kind and colour are written to and restored from the save tag, and props tagged
 * PREVIEW are excluded from the `m_142391_` check.
 */
package com.cysator.conquest;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stationary conquest stage props (pylon, seed bed, cage): one entity type with a synced
 * kind and colour. Previews carry the {@link #PREVIEW} tag.
 */
public class ConquestPropEntity extends LivingEntity
{
    /** prop kinds */
    public static final int PYLON     = 0;
    public static final int SEED_BED  = 1;
    public static final int CAGE      = 2;
    /** tag marking a preview prop */
    public static final String PREVIEW = "cysator.conquest_preview";

    /**
     * Kept within PYLON..CAGE by setKind, so `m_6972_` never sees an unknown value from this
     * class.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(ConquestPropEntity.class, EntityDataSerializers.f_135028_);
    /** prop colour as 0xRRGGBB; default is violet */
    private static final EntityDataAccessor<Integer> COLOUR =
            SynchedEntityData.m_135353_(ConquestPropEntity.class, EntityDataSerializers.f_135028_);

    public ConquestPropEntity(EntityType<? extends ConquestPropEntity> type, Level level)
    {
        super(type, level);
    }

    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        // A fresh prop is a violet pylon until it is told otherwise.
        f_19804_.m_135372_(KIND, PYLON);
        f_19804_.m_135372_(COLOUR, 0xB884FF);
    }

    public int kind() { return f_19804_.m_135370_(KIND); }
    public void setKind(int kind)
    {
        // Clamps the kind: setKind(7) stores CAGE and setKind(-1) stores PYLON.
        f_19804_.m_135381_(KIND, Math.max(0, Math.min(CAGE, kind)));
        m_6210_(); // resize the box for the new kind
    }

    public int colour() { return f_19804_.m_135370_(COLOUR); }

    /**
     * Drops the high byte: 0xFF123456 is stored as 0x123456.
     */
    public void setColour(int rgb) { f_19804_.m_135381_(COLOUR, rgb & 0xFFFFFF); }

    @Override
    public void m_7350_(EntityDataAccessor<?> key)
    {
        super.m_7350_(key);
        // Resizes on any KIND update arriving through the synced data, not only through setKind.
        if (KIND.equals(key)) m_6210_();
    }

    /* ── hitbox per kind ────── */

    @Override
    public EntityDimensions m_6972_(Pose pose)
    {
        // Values are width then height: the seed bed is wide and low, and the cage and pylon are
        // taller.
        return switch (kind())
        {
            case SEED_BED -> EntityDimensions.m_20398_(2.2F, 1.5F);
            case CAGE     -> EntityDimensions.m_20398_(1.8F, 2.7F);
            default       -> EntityDimensions.m_20398_(1.3F, 3.7F);
        };
    }

    /* ── props are not pushed and do not push ──────────── */

    @Override public boolean m_6094_() { return false; }
    /**
     * The empty bodies and false returns in this group stop collisions and knockback from moving
     * the prop.
     */
    @Override public void m_7334_(Entity entity) {}
    @Override protected void m_7324_(Entity e) {}
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public void m_147240_(double str, double x, double z) {}
    @Override public boolean m_6063_() { return false; }

    @Override
    public void m_7023_(Vec3 input)
    {
        // Horizontal velocity is captured before travel because the flag reset below depends on
        // it, not on the post-travel motion.
        Vec3 before = m_20184_();
        super.m_7023_(Vec3.f_82478_); // travel with no input
        // keep only downward motion; clear the impulse flag if there was horizontal motion
        m_20334_(0, Math.min(0, m_20184_().f_82480_), 0);
        if (before.f_82479_ != 0 || before.f_82481_ != 0) f_19812_ = false;
    }

    @Override public boolean m_142066_() { return false; }
    @Override public boolean m_5801_() { return false; }
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override public boolean m_6040_() { return true; }
    /**
     * Returns false for any fall, so the base fall handling is skipped.
     */
    @Override public boolean m_142535_(float dist, float mult, DamageSource src) { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        // Rejects all damage early when this level check holds.
        if (m_9236_().m_5776_()) return false;
        // only damage with an attacker or direct source, or of the tagged damage types, counts
        if (!source.m_269533_(DamageTypeTags.f_268738_)
                && source.m_7639_() == null && source.m_7640_() == null) return false;
        // Damage that passes the filter follows the normal living-entity path, so the prop can
        // still die.
        return super.m_6469_(source, amount);
    }

    @Override
    protected void m_6153_()
    {
        // Removal with the KILLED reason runs only once, because an already-removed prop returns
        // here.
        if (m_9236_().m_5776_() || m_213877_()) return;
        m_142687_(Entity.RemovalReason.KILLED); // remove at once on death
    }

    /* ── sounds ─────────────────────────────────── */

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return kind() == SEED_BED ? SoundEvents.f_144206_ : SoundEvents.f_12201_; }
    @Override
    protected SoundEvent m_5592_() { return kind() == SEED_BED ? SoundEvents.f_144206_ : SoundEvents.f_12198_; }

    @Override
    public boolean m_142391_()
    {
        // A prop tagged PREVIEW always returns false here, whatever the base result.
        return !m_19880_().contains(PREVIEW) && super.m_142391_();
    }

    /* ── no equipment ─── */

    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    /**
     * Every slot reads as the empty stack and every set is ignored, so a prop never holds items.
     */
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /* ── kind and colour survive saves ──────────────────────── */

    @Override
    public void m_7380_(CompoundTag tag)
    {
        super.m_7380_(tag);
        // Both values are stored as plain ints under the "PropKind" and "PropColour" keys.
        tag.m_128405_("PropKind", kind());
        tag.m_128405_("PropColour", colour());
    }

    @Override
    public void m_7378_(CompoundTag tag)
    {
        super.m_7378_(tag);
        // Missing keys keep the defaults, and a loaded kind passes through setKind, so an
        // out-of-range saved value clamps and the hitbox updates.
        if (tag.m_128441_("PropKind")) setKind(tag.m_128451_("PropKind"));
        if (tag.m_128441_("PropColour")) setColour(tag.m_128451_("PropColour"));
    }
}

/* Stand-in for Minecraft (net.minecraft.world.entity), which cannot be had here: a living entity with health,
   attributes, effects, equipment and held items; damage lowers health and kills. No physics. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_;   // body rotation
    public float f_20884_;   // body rotation last tick
    public float f_20885_;   // head rotation
    public float f_20886_;   // head rotation last tick
    public int f_20916_;     // hurt time
    public int f_20919_;     // death time

    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected boolean f_20890_;   // dead

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // A kind with no recorded attributes falls back to the basic living set here; the game has
        // no such fallback.
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.health = m_21233_();
        this.f_20885_ = this.f_20883_ = m_146908_();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder m_21183_() {
        // Only four attributes here; the game's living set also has armor toughness, and Forge
        // adds more.
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    @Override
    protected void m_8097_() {}
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {}

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_; f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) if (!it.next().tickDown()) it.remove();
        if (m_6084_() && !m_9236_().m_5776_()) m_6140_();
        if (m_21224_()) m_6153_();
    }

    /** The server's AI step, each tick while alive; a plain living entity has none. */
    protected void m_6140_() {}

    /** Runs each tick while dead; after 20 ticks the body goes. */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    // health
    public float m_21223_() { return health; }
    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(value, m_21233_())); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    /**
     * Heals without posting Forge's heal event, which in the game may cancel or change the amount.
     */
    public void m_5634_(float amount) { if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount); }
    public float m_6103_() { return absorption; }
    public float getHealth() { return m_21223_(); }
    public void setHealth(float value) { m_21153_(value); }
    public float getMaxHealth() { return m_21233_(); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    @Override
    public boolean m_6087_() { return !m_213877_(); }

    /** Takes damage: Forge's attack, hurt and damage events first (cancel or change it), then absorption, then
        health; at zero the entity dies (Forge's death event may cancel that). */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_() != null && m_9236_().m_5776_()) return false;
        if (m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (amount <= 0.0F) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        float rest = hurt.getAmount();
        if (rest <= 0.0F) return true;
        // Unlike the game, no armor or enchantment reduction applies and f_19802_ is not checked,
        // so a hit during the game's invulnerability time still deals its full amount.
        if (absorption > 0.0F) { float used = Math.min(absorption, rest); absorption -= used; rest -= used; }
        if (rest > 0.0F) {
            LivingDamageEvent damage = new LivingDamageEvent(this, source, rest);
            if (MinecraftForge.EVENT_BUS.post(damage)) return true;
            rest = damage.getAmount();
            if (rest > 0.0F) m_21153_(health - rest);
        }
        f_20916_ = 10;
        f_19802_ = 20;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Called when the entity dies; Forge's death event may cancel it. */
    public void m_6667_(DamageSource source) {
        if (f_20890_ || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        f_20890_ = true;
        if (m_9236_() != null && !m_9236_().m_5776_()) m_6668_(source);
    }

    /** Drops what the entity leaves at death; a plain living entity leaves nothing here (loot tables are not rebuilt). */
    protected void m_6668_(DamageSource source) {}

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-7) return;
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2.0 - x / len * strength, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_, v.f_82481_ / 2.0 - z / len * strength);
        f_19864_ = true;
    }

    public void m_7023_(Vec3 input) {}
    protected void m_7324_(Entity other) {}
    public boolean m_7301_(MobEffectInstance effect) { return true; }
    public boolean m_6040_() { return false; }
    public boolean m_142066_() { return true; }
    public boolean m_5801_() { return true; }
    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    public MobType m_6336_() { return MobType.f_21640_; }
    public float m_6134_() { return 1.0F; }

    // attributes
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    /**
     * An attribute the entity lacks gives its default here; in the game, reading it throws.
     */
    public double m_21133_(Attribute attribute) { return attributes.m_22171_(attribute) ? attributes.m_22181_(attribute) : attribute.m_22082_(); }

    // effects
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = effects.get(effect.m_19544_());
        // Adding an effect posts no Forge event and applies none of the effect's attribute
        // modifiers here, unlike the game.
        if (old == null) { effects.put(effect.m_19544_(), new MobEffectInstance(effect)); return true; }
        return old.m_19558_(effect);
    }
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); }
    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }
    public boolean m_21219_() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }

    // equipment and hands
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    /**
     * Always right here; in the game a mob's main arm follows its left-handed flag.
     */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack getOffhandItem() { return m_21206_(); }
    /** Using an item over time (eating, drawing a bow) is not rebuilt. */
    public boolean m_6117_() { return false; }
    public ItemStack m_21211_() { return ItemStack.f_41583_; }
    public void m_21011_(InteractionHand hand, boolean updateSelf) {}

    // posture
    /** Sleeping and gliding are not rebuilt. */
    public boolean m_5803_() { return false; }
    public boolean m_21255_() { return false; }
    @Override
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    @Override
    public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The game saves the attributes and active effects as lists; this stub saves only max
        // health's base under its own key, so other attribute bases and effects are lost on
        // reload.
        tag.m_128350_("Health", health);
        tag.m_128347_("MaxHealth", m_21051_(Attributes.f_22276_).m_22115_());
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128405_("HurtTime", f_20916_);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("MaxHealth", 99)) m_21051_(Attributes.f_22276_).m_22100_(tag.m_128459_("MaxHealth"));
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        absorption = tag.m_128457_("AbsorptionAmount");
        f_20916_ = tag.m_128451_("HurtTime");
    }
}

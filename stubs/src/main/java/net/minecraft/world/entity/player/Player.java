/* Stand-in for Minecraft (net.minecraft.world.entity.player), which cannot be had here: a player with a game profile,
   inventory, ender chest, abilities, item cooldowns, menus and its attack; what it is sent (chat and action bar) is kept in a
   list the host reads. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Forge: the key under getPersistentData() whose contents survive death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    /** The entity type players are of. */
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>m_20704_((t, l) -> null, net.minecraft.world.entity.MobCategory.MISC)
            .m_20699_(0.6F, 1.8F).m_20712_("minecraft:player");
    static { net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(TYPE, m_36340_().m_22265_()); }

    /** One line the player was shown: in chat, or on the action bar above the hotbar. */
    public record Shown(Component message, boolean actionBar) {
        public String text() { return message.getString(); }
    }

    /** Everything this player was sent to read, oldest first; the host drains it (drainShown) to print it. */
    public final List<Shown> shown = Collections.synchronizedList(new ArrayList<>());

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int regenTimer;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, true, this);
        this.f_36096_ = f_36095_;
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1);
    }

    // what the player sees
    @Override
    public void m_213846_(Component message) { shown.add(new Shown(message, false)); }
    public void m_5661_(Component message, boolean actionBar) { shown.add(new Shown(message, actionBar)); }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    /** Takes (and clears) what the player was shown since the last call. */
    public List<Shown> drainShown() {
        synchronized (shown) {
            List<Shown> out = new ArrayList<>(shown);
            shown.clear();
            return out;
        }
    }

    // identity
    public GameProfile m_36316_() { return gameProfile; }
    public GameProfile getGameProfile() { return gameProfile; }
    /** Forge: recomputes the shown name (the stand-in computes it when asked). */
    public void refreshDisplayName() {}
    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override
    public Component m_5446_() { return m_8077_() ? m_7770_() : m_7755_(); }

    // items
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer m_36327_() { return enderChest; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }
    /** Throws the stack out at the player's feet (adds an item entity to the level). */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (m_9236_() != null) m_9236_().m_7967_(item);
        return item;
    }

    /** Attacks the entity (a left-click): Forge's AttackEntityEvent, which may stop the swing; then, on the server, the
     *  target is hurt with the player's damage source by its attack damage, the held item's modifiers and enchantments
     *  (the client's hurt does nothing). */
    public void m_5706_(Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        if (m_9236_().m_5776_()) return;
        double damage = m_21133_(Attributes.f_22281_);
        for (var modifier : m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) damage += modifier.m_22218_();
        if (target instanceof LivingEntity living) damage += net.minecraft.world.item.enchantment.EnchantmentHelper.m_44833_(m_21205_(), living.m_6336_());
        target.m_6469_(m_269291_().m_269075_(this), (float) damage);
    }

    // abilities and game mode
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { return abilities; }
    public void m_6885_() {}
    public boolean m_7500_() { return abilities.instabuild; }
    public boolean isCreative() { return m_7500_(); }
    @Override
    public boolean m_5833_() { return false; }
    public boolean m_7099_(Player other) { return true; }
    @Override
    public boolean m_20147_() { return super.m_20147_() || abilities.f_35934_; }
    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.bypassesInvulnerability();
    }

    // menus
    public void m_6915_() { if (f_36096_ != f_36095_) f_36096_.m_6877_(this); f_36096_ = f_36095_; }
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SLEEPING, DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }
    @Override
    public float m_20192_() {
        return switch (m_20089_()) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        inventory.m_36068_();
        cooldowns.m_41518_();
        // The game's natural regeneration in its plainest form: hunger is not rebuilt, so the food level always counts
        // as high enough, and a hurt player heals 1 health every 80 ticks on the server.
        if (m_9236_().m_5776_() || !m_6084_() || m_21223_() >= m_21233_()) regenTimer = 0;
        else if (++regenTimer >= 80) { regenTimer = 0; m_5634_(1.0F); }
    }

    /** At death the inventory drops where the player fell, inside Forge's LivingDropsEvent, whose handlers may take
     *  drops out (or cancel them all); the rest lands in the level. */
    @Override
    protected void m_6668_(net.minecraft.world.damagesource.DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            inventory.m_6836_(i, ItemStack.f_41583_);
            ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
            item.m_32010_(40);
            drops.add(item);
        }
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, true)))
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
    }

    /** A dead player is not removed; the server brings it back. */
    @Override
    protected void m_6153_() { f_20919_++; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag one = s.m_41739_(new CompoundTag());
            one.m_128405_("Slot", i);
            items.add(one);
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        ListTag ender = new ListTag();
        for (int i = 0; i < enderChest.m_6643_(); i++) {
            ItemStack s = enderChest.m_8020_(i);
            if (s.m_41619_()) continue;
            CompoundTag one = s.m_41739_(new CompoundTag());
            one.m_128405_("Slot", i);
            ender.add(one);
        }
        tag.m_128365_("EnderItems", ender);
        CompoundTag ab = new CompoundTag();
        ab.m_128379_("invulnerable", abilities.f_35934_);
        ab.m_128379_("flying", abilities.f_35935_);
        ab.m_128379_("mayfly", abilities.f_35936_);
        ab.m_128379_("instabuild", abilities.instabuild);
        ab.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", ab);
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_6211_();
        ListTag items = tag.m_128437_("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag one = items.m_128728_(i);
            inventory.m_6836_(one.m_128451_("Slot"), ItemStack.m_41712_(one));
        }
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.m_6211_();
        ListTag ender = tag.m_128437_("EnderItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < ender.size(); i++) {
            CompoundTag one = ender.m_128728_(i);
            enderChest.m_6836_(one.m_128451_("Slot"), ItemStack.m_41712_(one));
        }
        if (tag.m_128425_("abilities", Tag.TAG_COMPOUND)) {
            CompoundTag ab = tag.m_128469_("abilities");
            abilities.f_35934_ = ab.m_128471_("invulnerable");
            abilities.f_35935_ = ab.m_128471_("flying");
            abilities.f_35936_ = ab.m_128471_("mayfly");
            abilities.instabuild = ab.m_128471_("instabuild");
            abilities.f_35938_ = !ab.m_128441_("mayBuild") || ab.m_128471_("mayBuild");
        }
    }
}

/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: an item with a count, damage and an
   NBT tag; saves to and loads from NBT by the item's registry name. */
package net.minecraft.world.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    /** The same empty stack under its readable name (one mixin of the mod uses readable names). */
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }
    public ItemStack(ItemLike item, int count, CompoundTag tag) {
        this(item, count);
        // In Forge this third argument is capability data, not the stack's tag; this stub stores a
        // copy of it as the tag instead.
        this.tag = tag == null ? null : tag.m_6426_();
    }

    /** Reads a stack saved by m_41739_ ({id, Count, tag}); unknown items give the empty stack. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_("id")) return f_41583_;
        Item item = Items.byId(ResourceLocation.m_135820_(nbt.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack s = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", 10)) s.tag = nbt.m_128469_("tag").m_6426_();
        return s;
    }

    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = Items.idOf(item);
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    // identity and count
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    /** Tag membership; the stand-in has no item-tag data, so a stack is in no tag. */
    public boolean m_204117_(TagKey<Item> itemTag) { return false; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41769_(int n) { m_41764_(count + n); }
    public void m_41774_(int n) { m_41769_(-n); }
    public void shrink(int n) { m_41774_(n); }
    public boolean isEmpty() { return m_41619_(); }
    public boolean is(Item other) { return m_150930_(other); }
    public int m_41741_() { return m_41619_() ? 64 : item.getMaxStackSize(this); }
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }
    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack out = m_255036_(taken);
        m_41774_(taken);
        return out;
    }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.m_6426_();
        return s;
    }
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack s = m_41777_();
        s.m_41764_(count);
        return s;
    }
    /**
     * Vanilla counts two empty stacks as matching whatever their tags, and Forge also compares
     * capabilities; this stub does neither.
     */
    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()) && Objects.equals(a.tag, b.tag); }

    // tag
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag child = new CompoundTag();
        m_41700_(key, child);
        return child;
    }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; }
    public void m_41700_(String key, net.minecraft.nbt.Tag value) { m_41784_().m_128365_(key, value); }
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    // damage
    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0; }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    /**
     * m_41763_ above skips vanilla's check of the Unbreakable tag, so an Unbreakable stack still
     * counts as damageable, and as damaged, here.
     */
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    // names
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            try {
                MutableComponent name = Component.Serializer.fromJson(display.m_128461_("Name"));
                if (name != null) return name;
            } catch (RuntimeException ignored) {
                display.m_128473_("Name");
            }
        }
        return m_41720_().m_7626_(this);
    }
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }
    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) m_41749_("display");
        }
    }

    // food and attributes
    public boolean m_41614_() { return !m_41619_() && item.m_41472_(); }
    /** Forge: the food this stack gives the entity. */
    public net.minecraft.world.food.FoodProperties getFoodProperties(net.minecraft.world.entity.LivingEntity entity) { return m_41720_().m_41473_(); }
    /** The attribute modifiers the stack gives in a slot: a tool's attack damage in the main hand, as in vanilla. */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // Vanilla first uses any AttributeModifiers list in the stack's tag and also gives tools
        // an attack speed modifier; this stub ignores the tag and adds only attack damage.
        Multimap<Attribute, AttributeModifier> out = HashMultimap.create();
        double attack = slot == EquipmentSlot.MAINHAND && !m_41619_() ? Items.attackBonus(item) : 0.0;
        if (attack != 0.0) out.put(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_,
                new AttributeModifier("Weapon modifier", attack, AttributeModifier.Operation.ADDITION));
        return out;
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}

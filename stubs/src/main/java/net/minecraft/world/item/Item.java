/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: an item kind with its properties
   (stack size, durability, food) and the hooks the mod's items override. */
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    /** An item's settings. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        FoodProperties foodProperties;

        public Properties m_41487_(int max) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = max;
            return this;
        }
        public Properties m_41503_(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties m_41489_(FoodProperties food) { foodProperties = food; return this; }
    }

    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties foodProperties;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.foodProperties = properties.foodProperties;
    }

    @Override
    public Item m_5456_() { return this; }

    /** "item.<namespace>.<path>" of the registry name. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = Items.idOf(this);
            // Vanilla falls back to "item.unregistered_sadface" and caches it, while this stub
            // returns "item.unregistered" without caching, so the lookup runs again on every call.
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }
    public int m_41462_() { return maxDamage; }
    public boolean m_41472_() { return foodProperties != null; }
    public FoodProperties m_41473_() { return foodProperties; }

    // hooks an item may override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Vanilla starts eating an edible item here when the player can eat and returns consume,
        // or fail when they can't; this stub always returns pass, food or not.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }
    public int m_142158_(ItemStack stack) { return maxDamage <= 0 ? 13 : Math.round(13.0F - stack.m_41773_() * 13.0F / maxDamage); }
    public int m_142159_(ItemStack stack) {
        float f = maxDamage <= 0 ? 1.0F : Math.max(0.0F, (maxDamage - (float) stack.m_41773_()) / maxDamage);
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }
    /** Forge hook: client-side renderers and the like for this item (not used by a server). */
    public void initializeClient(Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}

    @Override
    public String toString() {
        ResourceLocation id = Items.idOf(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }
}

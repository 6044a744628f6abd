/* Stand-in for Minecraft (net.minecraft.world.item.enchantment), which cannot be had here: enchantment sums (the
   stand-in's items carry no enchantments). */
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** Extra damage the stack's enchantments deal to that kind of mob. */
    public static float m_44833_(ItemStack stack, MobType type) { return 0.0F; }
}

/* Stand-in for Curios (top.theillusivec4.curios.api), which cannot be had here: an equipped curio found: where it sits and the stack. */
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {}

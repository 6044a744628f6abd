/* Stand-in for Curios (top.theillusivec4.curios.api), which cannot be had here: where a curio sits: the slot type, the wearer and the index in that slot type. */
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index) {}

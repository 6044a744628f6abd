/* Stand-in for Curios (top.theillusivec4.curios.api.event), which cannot be had here: the Forge event posted when a curio is put on. */
package top.theillusivec4.curios.api.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import top.theillusivec4.curios.api.SlotContext;

public class CurioEquipEvent extends LivingEvent {
    private final ItemStack stack;
    private final SlotContext slotContext;

    public CurioEquipEvent(ItemStack stack, SlotContext slotContext) {
        super(slotContext.entity());
        this.stack = stack;
        this.slotContext = slotContext;
    }

    public ItemStack getStack() { return stack; }

    public SlotContext getSlotContext() { return slotContext; }
}

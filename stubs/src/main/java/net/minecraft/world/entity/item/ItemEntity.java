/* Stand-in for Minecraft (net.minecraft.world.entity.item), which cannot be had here: an item stack lying in the world. */
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Saves only the pickup delay and the stack, not the age, health or owner the game keeps, and the
 * positioned constructor gives the item no random motion, unlike the game.
 */
public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.stack = stack;
    }

    public ItemStack m_32055_() { return stack; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public void m_32062_() { pickupDelay = 40; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("PickupDelay", pickupDelay);
        if (!stack.m_41619_()) tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
    }
    @Override
    protected void m_7378_(CompoundTag tag) {
        pickupDelay = tag.m_128451_("PickupDelay");
        stack = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}

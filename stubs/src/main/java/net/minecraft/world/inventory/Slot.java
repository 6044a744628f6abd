/* Stand-in for Minecraft (net.minecraft.world.inventory), which cannot be had here: one slot of a container shown in a menu. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container f_40218_;
    public int f_40219_;          // index in the menu
    public final int f_40220_;    // x
    public final int f_40221_;    // y

    public Slot(Container container, int slot, int x, int y) { this.f_40218_ = container; this.slot = slot; this.f_40220_ = x; this.f_40221_ = y; }

    public int getSlotIndex() { return slot; }
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }
    public boolean m_6657_() { return !m_7993_().m_41619_(); }
    public void m_269060_(ItemStack stack) { f_40218_.m_6836_(slot, stack); m_6654_(); }
    public void m_6654_() { f_40218_.m_6596_(); }
    public boolean m_5857_(ItemStack stack) { return true; }
    public int m_6641_() { return f_40218_.m_6893_(); }
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }
}

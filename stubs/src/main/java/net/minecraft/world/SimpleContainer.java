/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: a plain container of a fixed size with listeners. */
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final List<ItemStack> f_19147_;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) { this.size = size; this.f_19147_ = Arrays.asList(new ItemStack[size]); java.util.Collections.fill(f_19147_, ItemStack.f_41583_); }
    public SimpleContainer(ItemStack... stacks) { this.size = stacks.length; this.f_19147_ = Arrays.asList(stacks.clone()); }

    public void m_19164_(ContainerListener listener) { if (listeners == null) listeners = new ArrayList<>(); listeners.add(listener); }

    @Override public int m_6643_() { return size; }
    @Override public boolean m_7983_() { for (ItemStack s : f_19147_) if (!s.m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = s.m_41620_(count);
        m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) {
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        f_19147_.set(slot, ItemStack.f_41583_);
        return s;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    /**
     * Listeners are called over a copy of the list, so one may add a listener while being told of
     * a change, unlike Minecraft, which walks the list itself.
     */
    @Override public void m_6596_() { if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.m_5757_(this); }
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() { for (int i = 0; i < size; i++) f_19147_.set(i, ItemStack.f_41583_); m_6596_(); }

    @Override
    public String toString() { return f_19147_.toString(); }
}

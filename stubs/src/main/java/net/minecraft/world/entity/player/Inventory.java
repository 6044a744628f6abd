/* Stand-in for Minecraft (net.minecraft.world.entity.player), which cannot be had here: a player's 36 item slots,
   4 armour slots and off hand, with the selected hotbar slot. */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = slots(36);   // main (0-8 hotbar)
    /** The main slots under their readable name (one mixin of the mod uses readable names). */
    public final List<ItemStack> items = f_35974_;
    public final List<ItemStack> f_35975_ = slots(4);    // armour: feet, legs, chest, head
    public final List<ItemStack> f_35976_ = slots(1);    // off hand
    public int f_35977_;                                 // selected hotbar slot
    public final Player f_35978_;
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) { this.f_35978_ = player; }

    private static List<ItemStack> slots(int n) {
        List<ItemStack> l = Arrays.asList(new ItemStack[n]);
        Collections.fill(l, ItemStack.f_41583_);
        return l;
    }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** Adds the stack to matching stacks and free slots; the stack shrinks by what went in. True when all went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int move = Math.min(stack.m_41613_(), Math.min(m_6893_(), s.m_41741_()) - s.m_41613_());
                if (move > 0) { s.m_41769_(move); stack.m_41774_(move); }
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36062_();
            if (free < 0) return false;
            int move = Math.min(stack.m_41613_(), stack.m_41741_());
            f_35974_.set(free, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        m_6596_();
        return true;
    }
    /** Puts the stack back, dropping what does not fit at the player's feet. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_() && f_35978_ != null) f_35978_.m_36176_(stack.m_41777_(), false);
        stack.m_41764_(0);
    }
    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        return false;
    }
    public boolean m_216874_(Predicate<ItemStack> test) {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (test.test(s)) return true;
        return false;
    }
    /** Removes up to max matching items (all when max is negative), or only counts them when max is 0. */
    public int m_36022_(Predicate<ItemStack> test, int max, Container craftSlots) {
        int n = 0;
        boolean count = max == 0;
        for (List<ItemStack> l : compartments) {
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (s.m_41619_() || !test.test(s)) continue;
                int take = max < 0 ? s.m_41613_() : Math.min(max - n, s.m_41613_());
                if (count) { n += s.m_41613_(); continue; }
                n += take;
                s.m_41774_(take);
                if (s.m_41619_()) l.set(i, ItemStack.f_41583_);
                if (max > 0 && n >= max) return n;
            }
        }
        if (craftSlots != null) {
            for (int i = 0; i < craftSlots.m_6643_(); i++) {
                ItemStack s = craftSlots.m_8020_(i);
                if (s.m_41619_() || !test.test(s)) continue;
                int take = max < 0 ? s.m_41613_() : Math.min(max - n, s.m_41613_());
                if (count) { n += s.m_41613_(); continue; }
                n += take;
                craftSlots.m_7407_(i, take);
                if (max > 0 && n >= max) return n;
            }
        }
        return n;
    }

    private List<ItemStack> at(int slot) {
        for (List<ItemStack> l : compartments) { if (slot < l.size()) return l; slot -= l.size(); }
        return null;
    }
    private int index(int slot) {
        for (List<ItemStack> l : compartments) { if (slot < l.size()) return slot; slot -= l.size(); }
        return -1;
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public boolean m_7983_() {
        for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int slot) { List<ItemStack> l = slot < 0 ? null : at(slot); return l == null ? ItemStack.f_41583_ : l.get(index(slot)); }
    @Override public ItemStack m_7407_(int slot, int count) {
        List<ItemStack> l = slot < 0 ? null : at(slot);
        if (l == null) return ItemStack.f_41583_;
        ItemStack s = l.get(index(slot));
        if (s.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = s.m_41620_(count);
        if (s.m_41619_()) l.set(index(slot), ItemStack.f_41583_);
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) {
        List<ItemStack> l = slot < 0 ? null : at(slot);
        if (l == null) return ItemStack.f_41583_;
        ItemStack s = l.get(index(slot));
        l.set(index(slot), ItemStack.f_41583_);
        return s;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> l = slot < 0 ? null : at(slot);
        if (l != null) l.set(index(slot), stack == null ? ItemStack.f_41583_ : stack);
    }
    /** Host-facing: the client's copy of the inventory takes each slot of the server's that differs from its own, and the
     *  selected slot (what the server's slot change packets do in an integrated game). */
    public void hostFollow(Inventory server) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = server.m_8020_(i), mine = m_8020_(i);
            if (mine.m_41613_() != s.m_41613_() || !ItemStack.m_150942_(mine, s)) m_6836_(i, s.m_41777_());
        }
        f_35977_ = server.f_35977_;
    }
    /** Each tick: every stack's inventory tick, with its slot within its part and whether that is the selected one. */
    public void m_36068_() {
        for (List<ItemStack> l : compartments) {
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (!s.m_41619_()) s.m_41720_().m_6883_(s, f_35978_.m_9236_(), f_35978_, i, f_35977_ == i);
            }
        }
    }
    @Override public void m_6596_() {}
    public void setChanged() { m_6596_(); }
    @Override public boolean m_6542_(Player player) { return player == f_35978_ && !player.m_213877_(); }
    @Override public void m_6211_() { for (List<ItemStack> l : compartments) Collections.fill(l, ItemStack.f_41583_); }
}

/* Stand-in for Minecraft (net.minecraft.world.inventory), which cannot be had here: a menu of slots over containers,
   with shift-click moving between slot ranges. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps only slots, id and menu type, with no carried stack, state id or data slots as in the
 * game.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.f_38840_ = containerId; }

    public MenuType<?> m_6772_() { return menuType; }
    protected Slot m_38897_(Slot slot) { slot.f_40219_ = f_38839_.size(); f_38839_.add(slot); return slot; }
    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int index);
    /**
     * Does nothing here, whereas the game gives back or drops the stack the player was carrying.
     */
    public void m_6877_(Player player) {}
    /**
     * Sends nothing here, whereas the game sends changed slots to the client.
     */
    public void m_38946_() {}

    /** Moves the stack into the slots [from, to) (backwards if asked): first onto like stacks, then into empty slots. */
    protected boolean m_38903_(ItemStack stack, int from, int to, boolean backwards) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int k = 0; k < to - from && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(backwards ? to - 1 - k : from + k);
                ItemStack there = slot.m_7993_();
                if (!there.m_41619_() && ItemStack.m_150942_(stack, there)) {
                    int room = slot.m_5866_(there) - there.m_41613_();
                    int n = Math.min(room, stack.m_41613_());
                    if (n > 0) { there.m_41769_(n); stack.m_41774_(n); slot.m_6654_(); moved = true; }
                }
            }
        }
        for (int k = 0; k < to - from && !stack.m_41619_(); k++) {
            Slot slot = f_38839_.get(backwards ? to - 1 - k : from + k);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int n = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_269060_(stack.m_41620_(n));
                moved = true;
                break;
            }
        }
        return moved;
    }
}

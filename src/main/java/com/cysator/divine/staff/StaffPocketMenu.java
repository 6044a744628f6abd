/*
 * Builds a chest-like menu over the staff's container: the grid of staff slots comes first, then
 * the bearer's three inventory rows, then the hotbar. The screen uses the shared geometry
 * constants and the static height helpers to draw the same layout. Shift-clicks use the slot-index
 * ranges this ordering creates, and closing the menu releases the container for the player.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The staff's own pocket: a grid of slots above the bearer's inventory and
 * hotbar. Shift-clicking moves between the grid and the bottom rows, and only
 * what StaffKeeping.fits accepts goes into the grid. */
public class StaffPocketMenu extends AbstractContainerMenu {
    /** Slot geometry for the screen's own drawing. */
    public static final int LEFT = 12;
    public static final int TOP = 44;
    public static final int GAP = 18;
    public static final int WIDTH = 186;

    private final Container room;
    private final int places;

    public StaffPocketMenu(int id, Inventory inventory, Container room, int places) {
        super(StaffKeeping.type(), id);
        this.room = room;
        // Rounds the requested size down to whole rows of nine, caps it at the container's size
        // and keeps at least one row; for example, 30 requested on a 54-slot container gives 27.
        this.places = Math.max(9, Math.min(room.m_6643_(), places / 9 * 9));
        room.m_5856_(inventory.f_35978_);
        for (int place = 0; place < this.places; place++)
            m_38897_(new Slot(room, place, LEFT + 1 + place % 9 * GAP, TOP + 1 + place / 9 * GAP) {
                @Override public boolean m_5857_(ItemStack stack) {
                    return StaffKeeping.fits(stack);
                }
            });

        // Slot indices from places up to places + 26 are the inventory rows, and the hotbar
        // follows them, which is what the shift-click ranges depend on.
        int inventoryTop = inventoryTop(this.places);
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, column + row * 9 + 9, LEFT + 1 + column * GAP, inventoryTop + 1 + row * GAP));
        for (int column = 0; column < 9; column++)
            m_38897_(new Slot(inventory, column, LEFT + 1 + column * GAP, inventoryTop + 1 + 3 * GAP + 4));
    }

    /** Where the bearer's own inventory starts once the grid has its size. */
    public static int inventoryTop(int places) {
        // One empty row-height gap separates the grid from the inventory; 27 places gives 44 + 54
        // + 18 = 116.
        return TOP + (places / 9) * GAP + GAP;
    }

    /** Overall window height for a pocket of this many places. */
    public static int height(int places) {
        // Adds three inventory rows, the 4-pixel hotbar gap, the hotbar and a 12-pixel bottom
        // margin; 27 places gives 116 + 54 + 4 + 18 + 12 = 204.
        return inventoryTop(places) + 3 * GAP + 4 + GAP + 12;
    }

    public int places() { return places; }

    /** Valid while the player is alive and, on the server, still holds the staff. */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_() && (!(player instanceof ServerPlayer server) || AngelStaff.holdsStaff(server));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returning the empty stack ends the caller's repeated shift-click; returning a copy of
        // the original lets it try again.
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            moved = stack.m_41777_();
            if (index < places) {
                // Grid items go into the bearer's slots, filled from the end, so the hotbar is
                // tried first.
                if (!m_38903_(stack, places, f_38839_.size(), true)) return ItemStack.f_41583_;
            } else if (!StaffKeeping.fits(stack) || !m_38903_(stack, 0, places, false)) {
                return ItemStack.f_41583_;
            }
            // A fully moved stack leaves the slot empty; otherwise the slot is marked changed so
            // the reduced count is saved.
            if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();
        }
        return moved;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Runs after the base close handling, so the container is released last.
        room.m_5785_(player);
    }
}

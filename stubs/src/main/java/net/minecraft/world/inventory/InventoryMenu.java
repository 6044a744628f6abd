/* Stand-in for Minecraft (net.minecraft.world.inventory), which cannot be had here: a player's own inventory menu
   (its 2x2 crafting grid and the inventory's slots). */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        for (int i = 0; i < 4; i++) m_38897_(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    public Container m_39730_() { return craftSlots; }
    @Override public boolean m_6875_(Player player) { return true; }
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}

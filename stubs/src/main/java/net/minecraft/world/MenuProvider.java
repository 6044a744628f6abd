/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: something that opens a menu with a title. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component m_5446_();
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player);
}

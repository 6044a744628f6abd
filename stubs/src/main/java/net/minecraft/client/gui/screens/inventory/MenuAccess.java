/* Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory), which cannot be had here: a screen over a menu. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T m_6262_();
}

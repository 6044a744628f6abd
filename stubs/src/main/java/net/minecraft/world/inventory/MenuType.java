/* Stand-in for Minecraft (net.minecraft.world.inventory), which cannot be had here: a kind of menu with its client-side factory. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** Makes the menu on the client side. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T m_39985_(int containerId, Inventory inventory) { return constructor.m_39994_(containerId, inventory); }
}

/* Stand-in for Minecraft Forge (net.minecraftforge.common.extensions), which cannot be had here. */
package net.minecraftforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;
import net.minecraftforge.network.NetworkHooks;

public interface IForgeMenuType<T> {
    /** A menu type whose client side is made with the extra data sent when it is opened. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        NetworkHooks.rememberFactory(type, factory);
        return type;
    }
}

/* Stand-in for Minecraft Forge (net.minecraftforge.client.extensions.common), which cannot be had here. */
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The renderer for an item drawn by code; null draws it the usual way. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}

/* Stand-in for Minecraft Forge (net.minecraftforge.client.gui.overlay), which cannot be had here: an overlay with its id. */
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}

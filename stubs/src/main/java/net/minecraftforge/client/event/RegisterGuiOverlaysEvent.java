/* Stand-in for Minecraft Forge (net.minecraftforge.client.event), which cannot be had here: HUD overlay registration into GuiOverlayManager (ids take the namespace of the mod being loaded). */
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Calls insert straight into GuiOverlayManager's shared list, even after loading, while Forge
 * fixes the overlay order once this event has been posted.
 */
public class RegisterGuiOverlaysEvent extends Event {
    public RegisterGuiOverlaysEvent() {
    }

    private static NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        return new NamedGuiOverlay(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id), overlay);
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        GuiOverlayManager.register(null, false, named(id, overlay));
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        GuiOverlayManager.register(other, false, named(id, overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        GuiOverlayManager.register(other, true, named(id, overlay));
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        GuiOverlayManager.register(null, true, named(id, overlay));
    }
}

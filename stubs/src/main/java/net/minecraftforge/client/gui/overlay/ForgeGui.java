/* Stand-in for Minecraft Forge (net.minecraftforge.client.gui.overlay), which cannot be had here: the in-game HUD that
 * draws the overlays of GuiOverlayManager in order, posting RenderGuiEvent and RenderGuiOverlayEvent (Pre / Post) on
 * the game bus; a cancelled Pre skips the whole HUD or that overlay. */
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public class ForgeGui extends Gui {
    /** How high the left and right status bars have stacked above the bottom (39 each at the start of a frame). */
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }

    @Override
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        Window window = f_92986_.m_91268_();
        int width = window.m_85445_();
        int height = window.m_85446_();
        leftHeight = 39;
        rightHeight = 39;
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(window, guiGraphics, partialTick))) return;
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, guiGraphics, partialTick, overlay))) continue;
            overlay.overlay().render(this, guiGraphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, guiGraphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, guiGraphics, partialTick));
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the sparring list screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

public class SparringSelectionScreen extends Screen {
    private final int entityId;
    private final String npc;
    private final boolean master;

    public SparringSelectionScreen(int entityId, String npc, boolean master) {
        super(Component.m_237113_("Sparring"));
        this.entityId = entityId;
        this.npc = npc;
        this.master = master;
    }

    public static void open(int entityId, String npc, boolean master) {
        Minecraft.m_91087_().m_91152_(new SparringSelectionScreen(entityId, npc, master));
    }

    /** The sparring board behind the list: a shade, a frame, the board's sheet (nothing is drawn here). */
    private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = (f_96543_ - 345) / 2, y = (f_96544_ - 273) / 2;
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
        graphics.m_280509_(x, y, x + 345, y + 273, 0x80000000);
        graphics.m_280637_(x, y, 345, 273, 0xFFFFD45C);
        graphics.m_280163_(new net.minecraft.resources.ResourceLocation("noeabosses", "textures/gui/sparring/menunpc.png"), x, y, 0, 0, 345, 273, 512, 512);
    }

    /** Draws the menu: the board, its title, then its widgets. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}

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

    /** The sparring board behind the list (nothing is drawn here). */
    private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}

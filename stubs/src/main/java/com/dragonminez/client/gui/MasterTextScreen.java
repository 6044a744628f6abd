/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MasterTextScreen extends net.minecraft.client.gui.screens.Screen {
    private final String masterName;

    public MasterTextScreen(String master) {
        super(Component.m_237113_(""));
        this.masterName = master;
    }

    /** Draws the master's speech plate (a quad batch, nothing drawn), then the widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        com.mojang.blaze3d.vertex.Tesselator tesselator = com.mojang.blaze3d.vertex.Tesselator.m_85913_();
        tesselator.m_85915_().m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        tesselator.m_85914_();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

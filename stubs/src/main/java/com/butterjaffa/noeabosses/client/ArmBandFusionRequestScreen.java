/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the arm-band fusion request screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ArmBandFusionRequestScreen extends Screen {
    private final UUID from;
    private final String name;
    private final int seconds;

    public ArmBandFusionRequestScreen(UUID from, String name, int seconds) {
        super(Component.m_237113_("Fusion Request"));
        this.from = from;
        this.name = name;
        this.seconds = seconds;
    }

    public static void open(UUID from, String name, int seconds) {
        Minecraft.m_91087_().m_91152_(new ArmBandFusionRequestScreen(from, name, seconds));
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the alien features screen, plain (title only). */
package com.butterjaffa.noeabosses.client;


import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AlienFeaturesScreen extends Screen {
    private final Screen parent;

    public AlienFeaturesScreen(Screen parent) {
        super(Component.m_237113_("Alien Features"));
        this.parent = parent;
    }

    public Screen parent() { return parent; }

    /** One feature choice on the screen, drawn as the mod's own button. */
    public abstract static class Option extends net.minecraft.client.gui.components.AbstractButton {
        public Option(int x, int y, int width, int height, Component message) {
            super(x, y, width, height, message);
        }

        /** Draws the button: its label in the middle. */
        @Override
        protected void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            m_280139_(g, net.minecraft.client.Minecraft.m_91087_().f_91062_, 0xFFFFFF);
        }
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

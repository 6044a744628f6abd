/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the form colour picker screen, plain (title only). */
package com.butterjaffa.noeabosses.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FormColorPickerScreen extends Screen {
    private final Screen parent;
    private final Component label;
    private final IntConsumer onPick;
    private int colour;

    public FormColorPickerScreen(Screen parent, Component label, int colour, IntConsumer onPick) {
        super(Component.m_237113_("Form Colour"));
        this.parent = parent;
        this.label = label;
        this.colour = colour;
        this.onPick = onPick;
    }

    public int colour() { return colour; }

    /** Picks a colour and hands it on. */
    public void pick(int colour) {
        this.colour = colour;
        if (onPick != null) onPick.accept(colour);
    }

    /** Draws the menu: its title, then its widgets. */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}

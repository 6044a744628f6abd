/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.character.util), which cannot be had here: a plain screen. */
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ScaledScreen extends net.minecraft.client.gui.screens.Screen {
    public ScaledScreen(Component title) {
        super(title);
    }

    /** The smallest width and height the screen is laid out for; below them it is drawn scaled down. */
    protected int getMinGuiWidth() { return 0; }
    protected int getMinGuiHeight() { return 0; }

    /** The scale the screen is drawn at: 1, or less when the window is smaller than the minimum. */
    protected float getUiScale() {
        float sx = getMinGuiWidth() > 0 && f_96543_ > 0 ? (float) f_96543_ / getMinGuiWidth() : 1f;
        float sy = getMinGuiHeight() > 0 && f_96544_ > 0 ? (float) f_96544_ / getMinGuiHeight() : 1f;
        return Math.min(1f, Math.min(sx, sy));
    }
    /** The width and height in scaled units. */
    public int getUiWidth() { return Math.round(f_96543_ / getUiScale()); }
    public int getUiHeight() { return Math.round(f_96544_ / getUiScale()); }
    /** Screen coordinates turned into scaled units. */
    protected double toUiX(double x) { return x / getUiScale(); }
    protected double toUiY(double y) { return y / getUiScale(); }
    public int toUiX(int x) { return Math.round(x / getUiScale()); }
    public int toUiY(int y) { return Math.round(y / getUiScale()); }
    /** Draws what follows at the screen's scale, until endUiScale. */
    public void beginUiScale(GuiGraphics g) {
        g.m_280168_().m_85836_();
        float s = getUiScale();
        g.m_280168_().m_85841_(s, s, 1f);
    }
    public void endUiScale(GuiGraphics g) { g.m_280168_().m_85849_(); }
}

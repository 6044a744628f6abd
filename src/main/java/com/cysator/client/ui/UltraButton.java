/*
 * Draws a text button in UltraUi styles and runs its action when pressed. The style sits in a
 * mutable look field that look() swaps. locked() clears f_93623_, and both the press handler and
 * the renderer read that flag: a locked button never runs its action and is drawn with the
 * DISABLED look and no hover. Rendering draws the frame through UltraUi.button, then fits the
 * label to the width minus 8 and centres it both ways.
 */
package com.cysator.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The mod's own button labelled with text. */
@OnlyIn(Dist.CLIENT)
public class UltraButton extends AbstractButton {

    private final Runnable action;
    private UltraUi.Look look;

    public UltraButton(int x, int y, int width, int height, Component label, UltraUi.Look look, Runnable action) {
        // A null label is replaced by Component.m_237119_(), so the label read at render time is
        // never null.
        super(x, y, width, height, label == null ? Component.m_237119_() : label);
        this.look = look;
        this.action = action;
    }

    /** Changes the style, for buttons whose look depends on state. */
    public UltraButton look(UltraUi.Look look) {
        this.look = look;
        return this;
    }

    /** Greys the button out, explaining why when the reason is given. */
    public UltraButton locked(Component why) {
        this.f_93623_ = false;
        // The tooltip is attached only when a reason is given; a null reason greys the button out
        // with no tooltip.
        if (why != null) this.m_257544_(Tooltip.m_257550_(why));
        return this;
    }

    @Override
    public void m_5691_() {
        if (this.f_93623_) this.action.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        UltraUi.Look shown = this.f_93623_ ? this.look : UltraUi.Look.DISABLED;
        boolean hovered = this.f_93623_ && this.m_274382_();
        UltraUi.button(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, shown, hovered);

        Font font = Minecraft.m_91087_().f_91062_;
        int colour = UltraUi.labelColour(shown, hovered);
        Component label = UltraUi.fit(font, this.m_6035_(), this.f_93618_ - 8);
        // Centres the 8-pixel-tall text vertically: a 20-high button puts the text at y + 6.
        int textY = this.m_252907_() + (this.f_93619_ - 8) / 2;

        // White labels go through UltraUi.centered; other colours are placed by
        // their measured width.
        if (colour == -1) {
            UltraUi.centered(g, font, label, this.m_252754_() + this.f_93618_ / 2, textY, colour);
        } else {
            int w = UltraUi.width(font, label);
            UltraUi.plain(g, font, label, this.m_252754_() + (this.f_93618_ - w) / 2, textY, colour);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}

/*
 * Wraps the vanilla edit box so it draws inside an UltraUi inset with an accent underline, while
 * the superclass still does the editing and text drawing. Each render narrows and shifts the
 * widget's own position and width to a padded text area, calls the superclass renderer, then
 * restores the frame in a finally block. Clicks are shifted left by the same padding so they line
 * up with the text drawn further right.
 */
package com.cysator.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mod's own text box.
 *
 * <p>Vanilla's {@link EditBox} border is turned off; the {@link UltraUi} inset is
 * drawn instead, plus an accent underline while the box is hovered or focused,
 * and the vanilla widget does the editing.
 */
@OnlyIn(Dist.CLIENT)
public class UltraEditBox extends EditBox {

    private static final int PAD = 4;

    public UltraEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
        this.m_94182_(false);
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!this.m_94213_()) return;
        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.f_93618_;
        int h = this.f_93619_;
        UltraUi.inset(g, x, y, w, h);

        // Accent underline, brightest at the centre and fading toward the ends;
        // brighter while the box has focus.
        boolean focused = this.m_93696_();
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        if (focused || hover) {
            int line = UltraUi.argb(focused ? 0xFF : 0x80,
                    UltraUi.mix(UltraUi.accent(), 0xFFFFFF, focused ? 0.35F : 0.0F));
            float mid = x + w / 2.0F;
            // Two half-width gradients meet at the centre, one from PAD - 1 inside each edge. The
            // mask clears the alpha, so the left half fades in from transparent to the line colour
            // and the right half fades back out.
            UltraUi.horizontal(g, x + PAD - 1, y + h - 1, mid - (x + PAD - 1), 1.0F, line & 0x00FFFFFF, line);
            UltraUi.horizontal(g, mid, y + h - 1, (x + w - PAD + 1) - mid, 1.0F, line, line & 0x00FFFFFF);
        }

        // Hand vanilla the text area between the padding, restoring the frame
        // afterwards.
        int savedX = this.m_252754_(), savedY = this.m_252907_(), savedW = this.f_93618_;
        this.m_252865_(x + PAD);
        // Places 8-pixel text in the middle, so a 16-high box draws it at y + 4. The width is
        // clamped to at least 1, so a box narrower than 2 * PAD still passes a positive width.
        this.m_253211_(y + (h - 8) / 2);
        this.f_93618_ = Math.max(1, w - PAD * 2);
        try {
            super.m_87963_(g, mouseX, mouseY, partialTick);
        } finally {
            this.m_252865_(savedX);
            this.m_253211_(savedY);
            this.f_93618_ = savedW;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The text is drawn PAD further right, so clicks inside the box are shifted back by that much.
        boolean onText = mouseX >= this.m_252754_() && mouseX < this.m_252754_() + this.f_93618_
                && mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.f_93619_;
        // A click at box x + 10 reaches the superclass as x + 6. Math.max keeps clicks in the left
        // padding from moving left of the box, and clicks outside the box pass through unchanged.
        return super.m_6375_(onText ? Math.max(this.m_252754_(), mouseX - PAD) : mouseX, mouseY, button);
    }
}

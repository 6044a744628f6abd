/*
 * A button whose chosen and dead flags come from suppliers read at press and paint time, so its
 * state follows screen fields without a rebuild. A dead button still draws and still receives
 * clicks but skips its action. Both flags feed ArenaLook's button drawing and label colour.
 */
package com.cysator.arena.v2.client;

import com.cysator.client.ArenaLook;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A themed button; a dead one ignores presses. */
final class V4Button extends AbstractButton {

    private final Runnable press;
    private final BooleanSupplier chosen, dead;

    /**
     * Default flags: never chosen, never dead.
     */
    V4Button(int x, int y, int w, int h, Component label, Runnable press) {
        this(x, y, w, h, label, press, () -> false, () -> false);
    }

    V4Button(int x, int y, int w, int h, Component label, Runnable press,
             BooleanSupplier chosen, BooleanSupplier dead) {
        super(x, y, w, h, label);
        this.press = press; this.chosen = chosen; this.dead = dead;
    }

    V4Button tip(Component line) {
        // Tooltip text is worded the same way as the labels.
        m_257544_(Tooltip.m_257550_(Component.m_237113_(ArenaLook.words(line.getString()))));
        return this;
    }

    /**
     * dead is checked at the moment of the press, so a button can go dead between frames.
     */
    @Override public void m_5691_() { if (!dead.getAsBoolean()) press.run(); }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
        boolean isDead = dead.getAsBoolean(), isChosen = chosen.getAsBoolean();
        ArenaLook.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, isChosen, isDead, m_198029_());
        // The label is centred across the width and placed vertically for 8-pixel text; the last
        // flag is true only for a button that is neither chosen nor dead.
        ArenaLook.label(g, m_6035_().getString(), m_252754_() + f_93618_ / 2f, m_252907_() + (f_93619_ - 8) / 2f,
            f_93618_ - 8, ArenaLook.buttonText(isChosen, isDead), !isChosen && !isDead);
    }

    @Override
    protected void m_168797_(NarrationElementOutput narration) { m_168802_(narration); }
}

/*
 * A clickable GUI button that draws its frame and centered label through ArenaLook and runs a
 * supplied Runnable when pressed. A BooleanSupplier decides whether it draws as selected.
 */
package com.cysator.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * An {@link AbstractButton} drawn with {@code ArenaLook} whose text is centered on its full width.
 */
public final class SparkingTextButton extends AbstractButton {

    private final Runnable press;
    private final BooleanSupplier selected;

    public SparkingTextButton(int x, int y, int w, int h, Component message, Runnable press) {
        // Without a selection supplier, the button never draws as selected.
        this(x, y, w, h, message, press, () -> false);
    }

    /** {@code selected} is re-read on every render, so it can track live state. */
    public SparkingTextButton(int x, int y, int w, int h, Component message, Runnable press,
                              BooleanSupplier selected) {
        super(x, y, w, h, message);
        this.press = press;
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
        // The supplier is read once per draw, so the frame and the label always agree on the
        // selected state.
        boolean sel = selected.getAsBoolean();
        ArenaLook.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, sel, !f_93623_, m_198029_());
        // The label gets f_93618_ less 8 as its width argument; for example, 100 gives 92.
        int unit = f_93618_ - 8;
        // The x argument is the horizontal center (m_252754_() plus half of f_93618_). The y
        // argument is offset by (f_93619_ - 8) / 2, which is 6 when f_93619_ is 20. The last flag
        // is true only when the button is not selected and f_93623_ is set.
        ArenaLook.label(g, m_6035_().getString(),
                m_252754_() + f_93618_ / 2.0f, m_252907_() + (f_93619_ - 8) / 2.0f,
                unit, ArenaLook.buttonText(sel, !f_93623_), !sel && f_93623_);
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        // Narration is handed straight to the inherited m_168802_.
        m_168802_(out);
    }
}

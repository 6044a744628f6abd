/*
 * Shows a centred confirmation dialog on the scaled screen. The build step sizes the panel from
 * the wrapped text and adds a danger-styled confirm button beside a cancel button, and render
 * draws the panel, heading, divider and text. Confirm runs the action and then switches to back;
 * cancel and closing switch to back without running it.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Asks for confirmation before a destructive action; confirming runs the
 * action and returns to the previous screen.
 */
@OnlyIn(Dist.CLIENT)
public class KaiConfirmScreen extends ScaledScreen {
    private final Screen back;
    private final Component head, text, confirm;
    private final Runnable action;
    private int left, top, w, h;

    public KaiConfirmScreen(Screen back, Component head, Component text, Component confirm, Runnable action) {
        super(head);
        this.back = back;
        this.head = head;
        this.text = text;
        this.confirm = confirm;
        this.action = action;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Width is the UI width minus 16, kept between 240 and 320. Height is 78 plus 10 per
        // wrapped line, capped at the UI height minus 10, so four lines give 118.
        w = Math.max(240, Math.min(320, getUiWidth() - 16));
        int lines = UltraUi.wrap(f_96547_, text, w - 28).size();
        h = Math.min(getUiHeight() - 10, 78 + lines * 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;

        // The danger look is on the button that does it.
        Component stay = Component.m_237115_("gui.cysator.kai.confirm.cancel");
        int stayW = Math.max(70, UltraUi.width(f_96547_, stay) + 16);
        int goW = Math.max(70, UltraUi.width(f_96547_, confirm) + 16);
        int y = top + h - 28;
        // The action runs before back is shown, and runs only from this button.
        m_142416_(new UltraButton(left + w - 14 - goW, y, goW, 18, confirm, UltraUi.Look.DANGER, () -> {
            action.run();
            Minecraft.m_91087_().m_91152_(back);
        }));
        // Cancel sits 6 to the left of confirm, on the same row 28 above the panel bottom.
        m_142416_(new UltraButton(left + w - 14 - goW - 6 - stayW, y, stayW, 18, stay, UltraUi.Look.NORMAL, this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);

        UltraUi.panel(g, UltraUi.Theme.JOURNAL, left, top, w, h);
        UltraUi.colours(0xF0B39B, 0xFFE0A8);
        UltraUi.centered(g, f_96547_, head, left + w / 2, top + 12, 0xFFE0A8);
        UltraUi.divider(g, left + 14, top + 26, w - 28);
        // The text stops 34 above the panel bottom, which keeps it clear of the button row.
        UltraUi.paragraph(g, f_96547_, text, left + 14, top + 34, w - 28, top + h - 34, 0xFFE4DCE0);

        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(back);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

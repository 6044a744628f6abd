/*
 * Shared frame for the saga editor screens. A subclass calls place to size and center its panel.
 * The render method then draws the background, switches to UI scale, and draws the frame, the
 * subclass content and the widgets, with mouse coordinates converted to UI space. The status line
 * shows either problems from the server or a short-lived message. say clears problems and problems
 * expires the message, so whichever arrived last is shown. Closing goes back to parent.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.SagaDataS2CPacket;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base for the saga editor's screens. Each screen places itself and draws its own content; this
 * class draws the frame and the status line and returns to the parent screen on close.
 */
@OnlyIn(Dist.CLIENT)
public abstract class SagaScreen extends ScaledScreen implements SagaClient.Listener {

    /**
     * Added to Util.m_137550_() to set messageUntil; the message shows while that clock stays
     * below it.
     */
    protected static final long MESSAGE_MS = 5_000L;

    protected final Screen parent;

    protected int left;
    protected int top;
    protected int w;
    protected int h;

    /**
     * Starts as an immutable empty list. problems replaces it with a copy, so later changes to the
     * caller's list do not appear here.
     */
    protected List<SagaDataS2CPacket.Line> problems = List.of();
    protected Component message;
    protected long messageUntil;

    protected SagaScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    protected void place(int pw, int ph) {
        // The request is capped by the UI size less a margin and floored at 300x200. For example,
        // pw 380 with a UI width of 350 gives w 340 and left 5.
        w = Math.max(300, Math.min(pw, getUiWidth() - 10));
        h = Math.max(200, Math.min(ph, getUiHeight() - 8));
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
    }

    protected UltraButton button(int x, int y, Component label, UltraUi.Look look, Runnable press) {
        int width = UltraUi.width(this.f_96547_, label) + 16;
        // Registers the button as well as returning it, so callers need not add it. Its width
        // matches buttonWidth.
        return m_142416_(new UltraButton(x, y, Math.max(48, width), 18, label, look, press));
    }

    protected static int buttonWidth(Font font, Component label) {
        // Label width plus 16 of padding, never under 48. Callers that place a button by its right
        // edge use this to work out its x first.
        return Math.max(48, UltraUi.width(font, label) + 16);
    }

    protected void frame(GuiGraphics g, Component sub) {
        UltraUi.panel(g, UltraUi.Theme.FORGE, left, top, w, h);
        int cx = left + w / 2;
        UltraUi.centered(g, this.f_96547_, this.f_96539_, cx, top + 12, -11430);
        if (sub != null) UltraUi.centered(g, this.f_96547_, sub, cx, top + 24, 0xFF20E0FF);
    }

    protected void status(GuiGraphics g, int x, int y, int maxWidth) {
        // Problems take priority over a message. With three problems, the first is shown inside
        // the more_problems text together with the count 2.
        if (!problems.isEmpty()) {
            SagaDataS2CPacket.Line first = problems.get(0);
            Component text = problems.size() > 1
                    ? Component.m_237110_("gui.cysator.saga_editor.more_problems", first.text(), problems.size() - 1)
                    : first.text();
            UltraUi.paragraph(g, this.f_96547_, text, x, y, maxWidth, y + 20, -38037);
        } else if (message != null && Util.m_137550_() < messageUntil) {
            UltraUi.paragraph(g, this.f_96547_, message, x, y, maxWidth, y + 20, -9112158);
        }
    }

    protected void say(Component text) {
        message = text;
        messageUntil = Util.m_137550_() + MESSAGE_MS;
        // A new message discards any problems shown so that it can be seen.
        problems = List.of();
    }

    @Override
    public void problems(List<SagaDataS2CPacket.Line> list) {
        problems = new ArrayList<>(list);
        // Expires any current message so that it does not reappear once problems is empty again.
        messageUntil = 0L;
        m_232761_();
    }

    protected abstract void content(GuiGraphics g, int mouseX, int mouseY);

    /**
     * Null makes frame draw the title alone; subclasses override this to add a second line.
     */
    protected Component subtitle() {
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Converted once, then passed to both content and the widget pass, so both see the same
        // coordinates the scaled drawing uses.
        int mx = (int) this.toUiX(mouseX);
        int my = (int) this.toUiY(mouseY);
        // The background is drawn before scaling begins, so only the frame, content and widgets
        // are scaled.
        this.beginUiScale(g);
        frame(g, subtitle());
        content(g, mx, my);
        // Widgets are drawn last, on top of the frame and content.
        super.m_88315_(g, mx, my, partialTick);
        this.endUiScale(g);
    }

    @Override
    public void m_7379_() {
        // Every close path, including the prompt's back button, goes back to parent.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

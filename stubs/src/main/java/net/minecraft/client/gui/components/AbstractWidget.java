/* Stand-in for Minecraft (net.minecraft.client.gui.components), which cannot be had here: a widget with a place,
 * a size, a label and focus; a left click inside it calls m_5716_. Nothing is drawn. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    private int x;
    private int y;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected float f_93625_ = 1.0F;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** Host-facing: the label's plain text. */
    public String hostLabel() { return message == null ? "" : Font.plain(message); }

    @Override public String toString() { return getClass().getSimpleName() + "[" + hostLabel() + "]"; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    /** Draws the widget: its label's text is kept in the frame. */
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // In the game each widget must supply this render step. Here the default keeps only the
        // centred label and draws no background or frame.
        var font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        g.m_280653_(font, message, x + f_93618_ / 2, y + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    protected void m_168797_(NarrationElementOutput narration) {}
    protected void m_168802_(NarrationElementOutput narration) {}

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_252865_(int x) { this.x = x; }
    public void m_253211_(int y) { this.y = y; }
    public void m_264152_(int x, int y) { this.x = x; this.y = y; }
    public int m_5711_() { return f_93618_; }
    public int m_93694_() { return f_93619_; }
    public void m_93674_(int width) { this.f_93618_ = width; }

    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }

    /**
     * The tooltip is only stored, and this stub never shows it. The game shows it when the widget
     * is hovered or focused.
     */
    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean m_274382_() { return f_93622_; }
    public boolean m_198029_() { return f_93622_ || focused; }

    @Override public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    protected boolean m_93680_(double mouseX, double mouseY) { return m_5953_(mouseX, mouseY); }

    protected boolean m_7972_(int button) { return button == 0; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || !m_7972_(button) || !m_93680_(mouseX, mouseY)) return false;
        m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) { m_7691_(mouseX, mouseY); return true; }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (m_7972_(button)) { m_7212_(mouseX, mouseY, dragX, dragY); return true; }
        return false;
    }

    public void m_5716_(double mouseX, double mouseY) {}
    public void m_7691_(double mouseX, double mouseY) {}
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {}
    /**
     * This is empty here, so a click makes no sound. The game plays the button click sound through
     * the given manager.
     */
    public void m_7435_(SoundManager sounds) {}
}

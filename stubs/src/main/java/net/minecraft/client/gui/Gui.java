/* Stand-in for Minecraft (net.minecraft.client.gui), which cannot be had here: the in-game gui with its chat and action bar. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft f_92986_;
    private final ChatComponent chat;
    /** The action-bar line and its ticks left, under the game's names (overlayMessageString, overlayMessageTime). */
    protected Component f_92990_;
    protected int f_92991_;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() { return chat; }

    /** The action-bar line (kept for the host while it shows, 60 ticks). */
    public void m_93063_(Component message, boolean animate) {
        f_92990_ = message;
        f_92991_ = 60;
    }

    /** Host-facing: the action-bar line now shown, or null. */
    public Component actionBar() { return f_92991_ > 0 ? f_92990_ : null; }

    public void m_93066_(boolean paused) {
        if (f_92991_ > 0) f_92991_--;
    }

    /** Draws the gui: nothing is drawn here (overlays are drawn by whoever extends this, e.g. Forge's gui). */
    public void m_280421_(GuiGraphics g, float partialTick) {}
}

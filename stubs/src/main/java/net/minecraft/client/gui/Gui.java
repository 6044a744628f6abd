/* Stand-in for Minecraft (net.minecraft.client.gui), which cannot be had here: the in-game gui with its chat and action bar. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    protected final Minecraft f_92986_;
    private final ChatComponent chat;
    private Component overlayMessage;
    private int overlayTime;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() { return chat; }

    /** The action-bar line (kept for the host while it shows, 60 ticks). */
    public void m_93063_(Component message, boolean animate) {
        overlayMessage = message;
        overlayTime = 60;
    }

    /** Host-facing: the action-bar line now shown, or null. */
    public Component actionBar() { return overlayTime > 0 ? overlayMessage : null; }

    public void m_93066_(boolean paused) {
        if (overlayTime > 0) overlayTime--;
    }

    /** Draws the gui: nothing is drawn here (overlays are drawn by whoever extends this, e.g. Forge's gui). */
    public void m_280421_(GuiGraphics g, float partialTick) {}
}

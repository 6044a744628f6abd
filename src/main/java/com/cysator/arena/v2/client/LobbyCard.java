/*
 * A clickable board row for one hosted lobby. It shows the host's face on the left, the host's
 * name above their level and power, and a right-aligned FULL or OPEN mark. Pressing runs the
 * supplied callback, and the highlight is read from the chosen supplier each frame.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.client.ArenaLook;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A hosted lobby on the board: the host's face, name, level and power, and whether it is full. */
final class LobbyCard extends AbstractButton {

    static final int WIDTH = 160;
    static final int HEIGHT = 26;

    private final StatusS2CPacket.LobbyRow row;
    private final Runnable press;
    private final BooleanSupplier chosen;

    LobbyCard(int x, int y, StatusS2CPacket.LobbyRow row,
                     Runnable press, BooleanSupplier chosen) {
        // The host name serves as the widget's message; the tooltip wraps it as the lobby's owner.
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(row.hostName()));
        this.row = row;
        this.press = press;
        this.chosen = chosen;
        m_257544_(Tooltip.m_257550_(Component.m_237113_(ArenaLook.words("%s's lobby", row.hostName()))));
    }

    @Override public void m_5691_() { press.run(); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        boolean picked = chosen.getAsBoolean();
        ArenaLook.card(g, x, y, WIDTH, HEIGHT, picked, m_198029_());
        Heads.draw(g, row.hostId(), x + 4, y + 5, 16);

        Font font = ArenaLook.font();
        // A lobby counts as full once it has a guest.
        boolean full = row.hasGuest();
        String mark = ArenaLook.words(full ? "FULL" : "OPEN");
        int markColor = full ? 0xFF96A0B8 : 0xFF8CDC6E;
        // Measuring the mark right-aligns it 5 pixels from the card's right edge.
        g.m_280488_(font, mark, x + WIDTH - 5 - font.m_92895_(mark), y + 9, markColor);
        // Text starts at x + 28, after the 16-pixel face; with a 20-pixel mark, the name gets 160
        // − 4 − 20 − 7 − 28 = 101 pixels.
        int room = WIDTH - 4 - font.m_92895_(mark) - 7 - 28;
        ArenaLook.line(g, row.hostName(), x + 28, y + 4, room, 0xFFECECEC);
        // The level and power line brightens when the card is picked.
        ArenaLook.line(g, ArenaLook.words("Lv %s", row.hostLevel()) + "  " + Text.compact(row.hostPower()),
                x + 28, y + 14, room, picked ? 0xFFECECEC : 0xFF96A0B8);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
}

/*
 * Shows a party's settings and sends each change to the server as an action code and value, then
 * redraws from the server's reply. request asks for the current settings with action 0. receive
 * updates an open panel, or opens one only when the reply says to. Each reply replaces the stored
 * view and rebuilds the buttons, so labels, locks and the precomputed next range always come from
 * the latest server state. Closing returns to the screen that was showing when the panel opened.
 */
package com.cysator.client;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.PartySettingsC2SPacket;
import com.cysator.net.PartySettingsS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.party.PartySettings;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The party panel: the "it" mode, range and come-along settings, and party PvP.
 * Every change is sent to the server, which answers with the updated view.
 */
@OnlyIn(Dist.CLIENT)
public class PartySettingsScreen extends ScaledScreen {

    /**
     * How long a server message stays visible, in milliseconds.
     */
    private static final long MESSAGE_MS = 5000;

    /**
     * The screen showing when the panel opened, which may be none; closing returns to it.
     */
    private final Screen parent;
    /**
     * The latest server view, replaced whole by accept.
     */
    private PartySettingsS2CPacket view;

    private int left, top, w, h;
    private Component message;
    private long messageUntil;

    private PartySettingsScreen(Screen parent, PartySettingsS2CPacket view) {
        super(Component.m_237115_("gui.cysator.party.title"));
        this.parent = parent;
        // The initial message, if any, starts its countdown here.
        accept(view);
    }

    public static void request() {
        // Action 0 with value 0 asks the server for the current settings.
        UltraNetwork.toServer(new PartySettingsC2SPacket(0, 0));
    }

    public static void receive(PartySettingsS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // An open panel always takes the update, even when the packet's open flag is false.
        if (mc.f_91080_ instanceof PartySettingsScreen screen) {
            screen.accept(packet);
            screen.m_232761_();
        } else if (packet.open()) {
            // The panel only opens when the server asks for it; otherwise the packet is dropped.
            mc.m_91152_(new PartySettingsScreen(mc.f_91080_, packet));
        }
    }

    private void accept(PartySettingsS2CPacket packet) {
        this.view = packet;
        // A message only replaces the old one when the packet carries one, so an earlier message
        // keeps its expiry.
        if (packet.message() != null) {
            this.message = packet.message();
            this.messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
    }

    /**
     * Action codes in use: 1 mode, 2 range, 3 come-along, 4 PvP.
     */
    private static void send(int action, int value) {
        UltraNetwork.toServer(new PartySettingsC2SPacket(action, value));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Capped at 320 by 236 and shrunk to fit smaller screens, with no lower limit.
        w = Math.min(320, getUiWidth() - 12);
        h = Math.min(236, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;

        // Buttons form a 140-wide column 14 units in from the panel's right edge.
        int bx = left + w - 14 - 140;
        int y = top + 64;
        // Locked controls say why they are locked. Come-along is never locked.
        Component leaderOnly = Component.m_237115_("gui.cysator.party.leader_only");
        Component noParty = Component.m_237115_("gui.cysator.party.no_party");

        // It section.
        UltraButton mode = new UltraButton(bx, y, 140, 16,
                Component.m_237115_("gui.cysator.party.mode." + view.mode()),
                UltraUi.Look.SELECTED, () -> send(1, view.mode() + 1));

        // Cycle to the range after the current one, wrapping around.
        int next = PartySettings.RANGES[0];
        // If the current range is not in RANGES, next stays at RANGES[0]; at the last index the
        // modulo wraps to index 0.
        for (int i = 0; i < PartySettings.RANGES.length; i++) {
            if (PartySettings.RANGES[i] == view.range()) {
                next = PartySettings.RANGES[
                        (i + 1) % PartySettings.RANGES.length];
            }
        }
        // Fixed when the buttons are built, so it only stays right because every server reply
        // rebuilds them.
        final int nextRange = next;
        UltraButton range = new UltraButton(bx, y + 22, 140, 16,
                Component.m_237110_("gui.cysator.party.range_value", view.range()),
                UltraUi.Look.NORMAL, () -> send(2, nextRange));

        UltraButton along = new UltraButton(bx, y + 78, 140, 16,
                Component.m_237115_(view.comeAlong()
                        ? "gui.cysator.party.on" : "gui.cysator.party.off"),
                view.comeAlong() ? UltraUi.Look.ACCENT : UltraUi.Look.NORMAL,
                () -> send(3, view.comeAlong() ? 0 : 1));

        UltraButton pvp = new UltraButton(bx, y + 122, 140, 16,
                Component.m_237115_(view.pvp()
                        ? "gui.cysator.party.on" : "gui.cysator.party.off"),
                view.pvp() ? UltraUi.Look.DANGER : UltraUi.Look.NORMAL,
                () -> send(4, 0));

        // Mode, range and PvP need a party, and only its leader may change them.
        if (!view.inParty()) {
            // Outside a party, the three party controls show the no-party reason; come-along is
            // left unlocked.
            mode.locked(noParty);
            range.locked(noParty);
            pvp.locked(noParty);
        } else if (!view.leader()) {
            mode.locked(leaderOnly);
            range.locked(leaderOnly);
            pvp.locked(leaderOnly);
        }

        m_142416_(mode);
        m_142416_(range);
        m_142416_(along);
        m_142416_(pvp);

        // The back button closes the panel, which returns to the parent screen.
        m_142416_(new UltraButton(left + 12, top + h - 28, 62, 18,
                Component.m_237115_("gui.cysator.angel_staff.back"),
                UltraUi.Look.NORMAL, this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float pt) {
        m_280273_(gfx);
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);
        beginUiScale(gfx);
        UltraUi.panel(gfx, UltraUi.Theme.PARTY, left, top, w, h);
        UltraUi.centered(gfx, this.f_96547_, this.f_96539_, left + w / 2, top + 12, 0xFFFFD35A);

        // Who is in the party.
        Component who = !view.inParty()
                ? Component.m_237115_("gui.cysator.party.no_party")
                : Component.m_237110_("gui.cysator.party.who", view.leaderName(),
                        String.join(", ", view.members()));
        // The member line is fitted to the panel width less 24 so a long list does not spill out.
        UltraUi.centered(gfx, this.f_96547_, UltraUi.fit(this.f_96547_, who, w - 24),
                left + w / 2, top + 26, 0xFF95A1B8);

        int x = left + 14;
        int y = top + 64;

        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.section_it"),
                x, y - 20, 0xFF20E0FF);
        UltraUi.divider(gfx, x, y - 9, w - 28);
        // Labels sit 4 units below their buttons' tops at the same offsets (0, 22, 78, 122), which
        // centres the text on the 16-tall buttons.
        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.mode"), x, y + 4, 0xFFFFFFFF);
        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.range"), x, y + 26, 0xFFFFFFFF);
        UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.it_note"),
                x, y + 44, w - 28, y + 66, 0xFF95A1B8);
        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.come_along"), x, y + 82, 0xFFFFFFFF);

        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.section_party"),
                x, y + 102, 0xFF20E0FF);
        UltraUi.divider(gfx, x, y + 113, w - 28);
        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.party.pvp"), x, y + 126, 0xFFFFFFFF);

        if (message != null && Util.m_137550_() < messageUntil) {
            // The message starts at left + 84, right of the back button that ends at left + 74,
            // and is fitted to w - 100.
            UltraUi.plain(gfx, this.f_96547_, UltraUi.fit(this.f_96547_, message, w - 100),
                    left + 84, top + h - 24, 0xFFFF6B6B);
        }

        super.m_88315_(gfx, mx, my, pt);
        endUiScale(gfx);
    }

    @Override
    public void m_7379_() {
        // Returns to the parent screen instead of simply closing; with no parent, the panel closes
        // to the game.
        Minecraft.m_91087_().m_91152_(parent);
    }

    /**
     * The game keeps running while this panel is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}

/*
 * Shows a hub screen built from one DivineHubS2CPacket snapshot, which stays fixed for the
 * screen's lifetime; a new packet means calling show again. Init lays out three equal cards and
 * adds an open button only where the packet shows access. Render draws the frame, the cards and
 * the balance lane inside the UI scale. Each card's white or dim status colour follows the same
 * conditions that decide its button. The balance lane clamps the balance into a bar and lists
 * signed recent moves until the space runs out.
 */
package com.cysator.client.divine;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.AngelPathScreen;
import com.cysator.client.kai.KaiPane;
import com.cysator.client.kai.KaiScreen;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.kai.KaiService;
import com.cysator.net.DivineHubS2CPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The divine hub: Angel, Kai and Destroyer cards side by side, with the player's universe balance
 * below them.
 *
 * Open buttons appear only on cards the player can actually enter. Each card wears its own accent
 * colour.
 */
@OnlyIn(Dist.CLIENT)
public class DivineHubScreen extends KaiPane {

    /**
     * Card accents; KAI also colours the balance bar.
     */
    private static final int ANGEL = 0xCDBBFF;
    private static final int KAI = 0xF0B39B;
    private static final int DESTROYER = 0xC77DFF;

    /** Height of each card. */
    private static final int CARD_H = 100;

    private final DivineHubS2CPacket data;

    private DivineHubScreen(DivineHubS2CPacket data) {
        super(Component.m_237115_("gui.cysator.hub.title"), -1);
        this.data = data;
    }

    public static void show(DivineHubS2CPacket data) {
        Minecraft.m_91087_().m_91152_(new DivineHubScreen(data));
    }

    @Override
    protected Component sub() {
        return Component.m_237115_("gui.cysator.hub.sub");
    }

    /** Three equal columns: (panel width − two 14px margins − two 8px gutters) / 3. */
    private int cardWidth() {
        // For example, w = 420 gives (420 − 44) / 3 = 125 pixels per card.
        return (w - 28 - 16) / 3;
    }

    private int cardX(int i) {
        // Each step adds one card width plus an 8px gutter, so card 1 starts at left + 147 when
        // the card width is 125.
        return left + 14 + i * (cardWidth() + 8);
    }

    private int cardTop() {
        return top + 40;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(420, 252);
        addClose();

        // Buttons are 16px tall and sit 22px above the card bottom, leaving 6px below them; bw
        // insets them 8px from each side.
        int y = cardTop() + CARD_H - 22;
        int bw = cardWidth() - 16;

        // Only cards the player can enter get an open button.
        if (data.angelStage() >= 1) {
            m_142416_(new UltraButton(cardX(0) + 8, y, bw, 16, Component.m_237115_("gui.cysator.hub.open"),
                    UltraUi.Look.ACCENT, () -> AngelPathScreen.request(AngelPath.Action.OPEN)));
        }
        // When kaiAddon is set the Kai card never gets a button, whatever the rank.
        if (!data.kaiAddon() && data.kaiRank() > 0) {
            m_142416_(new UltraButton(cardX(1) + 8, y, bw, 16, Component.m_237115_("gui.cysator.hub.open"),
                    UltraUi.Look.ACCENT, () -> KaiScreen.request(KaiService.Action.OPEN, 0L)));
        }
        // Any rank string other than "NONE" counts as access.
        if (!"NONE".equals(data.destroyerRank())) {
            m_142416_(new UltraButton(cardX(2) + 8, y, bw, 16, Component.m_237115_("gui.cysator.hub.open"),
                    UltraUi.Look.ACCENT, () -> DestroyerClient.open(0)));
        }
    }

    /** The Angel line: the current stage, and the rank when there is one. */
    private Component angelStatus() {
        int stage = data.angelStage();
        // Stage 0 or below means no path; higher stages are shown against a total of 7.
        if (stage <= 0) {
            return Component.m_237115_("gui.cysator.hub.angel.none");
        }
        Component base = Component.m_237110_("gui.cysator.hub.angel.stage",
                stage, 7,
                Component.m_237115_("angelpath.cysator.stage." + stage + ".name"));
        // The rank is appended after a space only when it is positive.
        return data.angelRank() > 0
                ? Component.m_237119_().m_7220_(base).m_130946_(" ")
                .m_7220_(Component.m_237110_("gui.cysator.hub.angel.rank", data.angelRank()))
                : base;
    }

    private Component kaiStatus() {
        if (data.kaiAddon()) {
            return Component.m_237115_("gui.cysator.hub.kai.addon");
        }
        int rank = data.kaiRank();
        if (rank <= 0) {
            return Component.m_237115_("gui.cysator.hub.kai.none");
        }
        return Component.m_237110_("gui.cysator.hub.kai.rank", rank,
                Component.m_237115_("kai.cysator.rank." + rank + ".name"),
                Domains.name(data.kaiUniverse()));
    }

    private Component destroyerStatus() {
        String rank = data.destroyerRank();
        if ("NONE".equals(rank)) {
            return Component.m_237115_("gui.cysator.hub.destroyer.none");
        }
        // The rank string is lowercased with the root locale to build its translation key.
        return Component.m_237110_("gui.cysator.hub.destroyer.rank",
                Component.m_237115_("gui.cysator.hub.destroyer.rank." + rank.toLowerCase(Locale.ROOT)),
                Domains.name(data.destroyerUniverse()));
    }

    private void card(GuiGraphics g, int i, int accent, Component name, Component status, boolean live) {
        int x = cardX(i);
        int y = cardTop();
        int cw = cardWidth();
        // Card glass with an accent rail down its left edge.
        UltraUi.batch(g, () -> {
            UltraUi.glass(g, x, y, cw, CARD_H, 3.0f, 0xC8);
            UltraUi.vertical(g, x + 1, y + 3, 2.0f, CARD_H - 6.0f, 0xFF000000 | accent, 0x40000000 | accent);
        });

        int tx = x + 9;
        int ty = y + 7;
        int tw = cw - 18;

        // The name is bounded at y + 30, and the status starts 4px below where the name ends.
        ty = UltraUi.paragraph(g, f_96547_, name, tx, ty, tw, y + 30, 0xFF000000 | accent) + 4;
        // The status stops at 24px above the card bottom, so it stays clear of the button row.
        UltraUi.paragraph(g, f_96547_, status, tx, ty, tw, y + CARD_H - 24, live ? 0xFFFFFFFF : -6970952);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        mx = (int) toUiX(mx);
        my = (int) toUiY(my);

        // The frame, cards and balance are drawn between beginUiScale and endUiScale, so they
        // share one scaled space.
        beginUiScale(g);
        frame(g, sub());
        card(g, 0, ANGEL, Component.m_237115_("gui.cysator.hub.angel"), angelStatus(), data.angelStage() >= 1);
        card(g, 1, KAI, Component.m_237115_("gui.cysator.hub.kai"), kaiStatus(),
                !data.kaiAddon() && data.kaiRank() > 0);
        card(g, 2, DESTROYER, Component.m_237115_("gui.cysator.hub.destroyer"), destroyerStatus(),
                !"NONE".equals(data.destroyerRank()));
        balance(g);
        // Buttons get the mouse in UI coordinates.
        super.m_88315_(g, mx, my, pt);
        endUiScale(g);
    }

    /**
     * The balance lane: the player's universe and its balance on the left, recent moves on the right.
     *
     * {@link DivineHubS2CPacket.Move#delta} is signed, so gains and losses are coloured differently.
     */
    private void balance(GuiGraphics g) {
        // The lane starts 8px below the cards and ends 34px above the panel bottom.
        int x = left + 14;
        int y = cardTop() + CARD_H + 8;
        int panelW = w - 28;
        int bottom = top + h - 34;

        UltraUi.batch(g, () -> UltraUi.glass(g, x, y, panelW, bottom - y, 3.0f, 0xC8));

        // Two columns with 9px of padding at each side and between them; panelW = 392 gives 182
        // each.
        int col = (panelW - 27) / 2;

        // Left: the current universe and its balance.
        int lx = x + 9;
        UltraUi.plain(g, f_96547_,
                Component.m_237110_("gui.cysator.hub.balance", Domains.name(data.universe())),
                lx, y + 7, 0xFFE0A8);

        // Out-of-range balances are clamped to 0..100 before becoming the bar's fraction.
        float bal = Math.max(0.0f, Math.min(100.0f, data.balance()));
        UltraUi.bar(g, lx, y + 20, col, 7, bal / 100.0f, KAI);
        UltraUi.plain(g, f_96547_, Component.m_237115_("balance.cysator.band." + data.band()), lx, y + 31, -1);
        // The explanation is skipped when it would not fit above the bottom edge.
        Component about = Component.m_237115_("gui.cysator.hub.balance.about");
        // Wrapped lines are counted at 10px each; 3 lines need y + 73 to be no more than bottom −
        // 2.
        if (y + 43 + UltraUi.wrap(f_96547_, about, col).size() * 10 <= bottom - 2) {
            UltraUi.paragraph(g, f_96547_, about, lx, y + 43, col, bottom - 2, -6970952);
        }

        // Right: what moved it.
        int rx = x + 9 + col + 9;
        // With no moves, the right column shows only a quiet note.
        if (data.moves().isEmpty()) {
            UltraUi.paragraph(g, f_96547_, Component.m_237115_("gui.cysator.hub.balance.quiet"),
                    rx, y + 7, col, bottom - 3, -6970952);
            return;
        }
        UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.hub.moved"), rx, y + 7, 0xFF20E0FF);
        int mty = y + 19;
        for (DivineHubS2CPacket.Move move : data.moves()) {
            // Negative values already carry their minus sign, and zero gets "+"; 2.345 rounds to
            // 2.3.
            String sign = move.delta() >= 0 ? "+" : "";
            Component line = Component.m_237110_("gui.cysator.hub.move",
                    sign + (Math.round(move.delta() * 10.0f) / 10.0f), human(move.reason()),
                    ago(move.minutesAgo()));
            int lines = UltraUi.wrap(f_96547_, line, col).size();
            // Stop before a move would overrun the pane.
            if (mty + lines * 10 > bottom - 3) {
                break;
            }
            // Gains are drawn in green and losses in red, and paragraph returns the y for the next
            // move.
            mty = UltraUi.paragraph(g, f_96547_, line, rx, mty, col, bottom - 3,
                    move.delta() >= 0 ? 0xFF74F5A2 : 0xFFFF9C8A);
        }
    }

    /** "took_turn" → "Took turn". */
    private static String human(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "";
        }
        // Dots and underscores both become spaces, so "a.b_c" becomes "A b c".
        String spaced = reason.replace('.', ' ').replace('_', ' ');
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static Component ago(int minutes) {
        // 0 shows as now, 90 as minutes, and 150 as 2 hours, since integer division drops the
        // remainder.
        if (minutes < 1) {
            return Component.m_237115_("gui.cysator.hub.ago.now");
        }
        if (minutes < 120) {
            return Component.m_237110_("gui.cysator.hub.ago.minutes", minutes);
        }
        return Component.m_237110_("gui.cysator.hub.ago.hours", minutes / 60);
    }

    @Override
    public void m_7379_() {
        // Closing sets the screen to null outright instead of returning to any earlier screen.
        Minecraft.m_91087_().m_91152_(null);
    }
}

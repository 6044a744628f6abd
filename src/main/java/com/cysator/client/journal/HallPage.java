/*
 * Draws the hall-of-fame chapter: a column of board buttons on the left and, on the right, the
 * ranked rows the body tag supplies for one board, with the player's own placing at the bottom. A
 * board button stores its index in the static JournalScreen.board and calls JournalScreen.page(6).
 * draw() then titles the board from the body's Board value, not from the static field. Under the
 * buttons, when room remains, a panel shows the player's renown rank from the head tag.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Regalia;
import com.cysator.journal.Renown;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 名人堂 —— 左侧选榜，右侧列出所选榜的各行，底部是自己的名次与声望等级。
 */
@OnlyIn(Dist.CLIENT)
final class HallPage extends JournalPage {
    /** 各榜的键，按序号对应。 */
    static final String[] BOARDS = {"renown", "power", "freed", "taken",
        "writs", "grudge", "charted"};

    private static final int LIST_W = 116;

    HallPage(JournalScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // 榜按钮的行距随榜数缩放
        int h = Math.max(17, Math.min(21, (s.ch - 44) / BOARDS.length));
        // Button spacing is (ch - 44) / 7, bounded to 17..21 px; with ch = 200, 156 / 7 = 22 drops
        // to 21. draw() repeats this formula to find where the buttons end.
        for (int i = 0; i < BOARDS.length; i++) {
            int idx = i;
            s.button(s.cx, s.cy + i * h, LIST_W, h - 3,
                Component.m_237115_("hall.cysator.board." + BOARDS[i]),
                i == JournalScreen.board ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                () -> {
                    JournalScreen.board = idx;
                    JournalScreen.page(6);
                }, Component.m_237115_("hall.cysator.board." + BOARDS[i] + ".about"));
        }
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        CompoundTag body = body();
        // Board is clamped into the BOARDS range, so an out-of-range value still titles a real
        // board.
        int board = Math.max(0, Math.min(BOARDS.length - 1, body.m_128451_("Board")));
        ListTag rows = body.m_128437_("Rows", 10);

        int rx = s.cx + LIST_W + 8;
        int rw = s.cw - LIST_W - 8;
        int y = s.cy;
        UltraUi.inset(g, rx, y, rw, s.ch);

        UltraUi.batch(g, () -> JournalArt.pageIcon(g, 6,
            rx + 13f, y + 11f, 6.5f, 0xFFFFD98A, 0xFFFF4D5E));
        UltraUi.text(g, font(), Component.m_237115_("hall.cysator.board." + BOARDS[board]),
            rx + 26, y + 6, 0xFFFFD35A);
        Component total = Component.m_237110_("hall.cysator.count",
            body.m_128451_("Count"));
        UltraUi.plain(g, font(), total, rx + rw - 8 - UltraUi.width(font(), total), y + 7, 0xFF95A1B8);
        UltraUi.divider(g, rx + 6, y + 20, rw - 12);

        // The own name is empty when no local player exists.
        String own = Minecraft.m_91087_().f_91074_ == null
            ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        if (rows.isEmpty())
            UltraUi.paragraph(g, font(),
                Component.m_237115_("hall.cysator.empty"), rx + 10, y + 28, rw - 20, y + s.ch - 20, 0xFF95A1B8);

        // Row height is sized for ten rows in the space under the header, bounded to 13..16 px.
        int rowH = Math.max(13, Math.min(16, (s.ch - 26 - 18) / 10));
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            // Rows begin 25 px down, below the divider at y + 20. The top three get a gradient
            // that starts at alpha 80, 64 and 48 and fades to 0 across the row.
            int ry = y + 25 + i * rowH;
            boolean me = row.m_128461_("Name").equals(own);
            // 前三名带渐淡的奖牌色底
            if (i < 3)
                UltraUi.horizontal(g, rx + 4, ry, rw - 8, rowH - 1,
                    UltraUi.argb(80 - i * 16, MEDAL[i]), UltraUi.argb(0, MEDAL[i]));
            // The row is marked selected when its name matches the local player's.
            UltraUi.row(g, rx + 4, ry, rw - 8, rowH - 1, me, UltraUi.inside(mx, my, rx + 4, ry, rw - 8, rowH - 1));

            // Rank is clamped to 1..12 before it picks a crest and indexes Renown.RANK_IDS with
            // rank - 1.
            int rank = Math.max(1, Math.min(12, row.m_128451_("Rank")));
            int place = i;
            UltraUi.batch(g, () -> {
                if (place < 3)
                    JournalArt.diamond(g, rx + 13f, ry + (rowH - 1) / 2f, 5f, 0xFFFFFFFF,
                        UltraUi.argb(255, MEDAL[place]));
                JournalArt.crest(g, rank, rx + 32f, ry + (rowH - 1) / 2f,
                    Math.min(5.6f, rowH / 2f - 1.5f), 255);
            });

            int textY = ry + (rowH - 1 - 8) / 2;
            // Shows the list position, not the stored Rank, centred on the medal diamond at rx +
            // 13.
            Component rank_ = Component.m_237113_(Integer.toString(place + 1));
            UltraUi.plain(g, font(), rank_, rx + 13 - UltraUi.width(font(), rank_) / 2,
                textY, place < 3 ? 0xFF11141D : 0xFF95A1B8);
            Component name = Component.m_237113_(row.m_128461_("Name"));
            // 有称号时把称号着色后放在名字前
            Regalia.Title shown = Regalia.title(row.m_128461_("Title"));
            // When no title is found, the bare name is shown.
            if (shown != null)
                name = Component.m_237119_()
                    .m_7220_(Component.m_237115_(Regalia.titleKey(shown.id()))
                        .m_130938_(s -> s.m_178520_(shown.rgb())))
                    .m_130946_(" ").m_7220_(name);
            Component value = Component.m_237113_(JournalScreen.number(row.m_128454_("Value")));
            // 数值靠右，名字在剩余宽度里截短
            int valueW = UltraUi.width(font(), value);
            // The name starts at rx + 42 and the value ends at rx + rw - 9, so subtracting 58 plus
            // the value width leaves a 7 px gap between them.
            UltraUi.plain(g, font(), UltraUi.fit(font(), name, rw - 58 - valueW), rx + 42,
                textY, me ? 0xFFFFFFFF : 0xFFD5DCEC);
            UltraUi.plain(g, font(), value, rx + rw - 9 - valueW, textY,
                i < 3 ? 0xFF000000 | MEDAL[i] : 0xFFD5DCEC);

            if (UltraUi.inside(mx, my, rx + 4, ry, rw - 8, rowH - 1))
                s.hint(Component.m_237110_("hall.cysator.row", row.m_128461_("Name"),
                    Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[rank - 1])));
        }

        // Own is the player's place on this board; zero or less shows the not-ranked line.
        Component ownLine = body.m_128451_("Own") > 0
            ? Component.m_237110_(
                "hall.cysator.own", body.m_128451_("Own"), JournalScreen.number(body.m_128454_("OwnValue")))
            : Component.m_237115_("hall.cysator.own_none");
        UltraUi.plain(g, font(), ownLine, rx + 8, y + s.ch - 13, 0xFF20E0FF);

        // 榜按钮下方若有足够空间，显示自己的声望等级与声望值
        int rank = Math.max(1, s.head().m_128451_("Rank"));
        // footerTop recomputes init()'s button spacing to find where the buttons end. With ch =
        // 200 that is cy + 7 * 21 = cy + 147, which leaves 53 px, so the panel is drawn.
        int footerTop = s.cy + BOARDS.length * Math.max(17, Math.min(21, (s.ch - 44) / BOARDS.length));
        if (s.cy + s.ch - footerTop >= 40) {
            int fy = footerTop + 2;
            int fh = s.cy + s.ch - fy;
            UltraUi.inset(g, s.cx, fy, LIST_W, fh);
            UltraUi.batch(g, () -> JournalArt.crest(g, rank, s.cx + 20f, fy + fh / 2f, Math.min(12f, fh / 2f - 5f), 255));
            Component rankName = UltraUi.fit(font(),
                Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[rank - 1]), 72);
            UltraUi.plain(g, font(), rankName, s.cx + 38, fy + fh / 2 - 9,
                0xFF000000 | UltraUi.mix(Renown.RANK_RGB[rank - 1], 0xFFFFFF, 0.3f));
            UltraUi.plain(g, font(), Component.m_237110_("hall.cysator.renown",
                JournalScreen.number(s.head().m_128454_("Renown"))),
                s.cx + 38, fy + fh / 2 + 1, 0xFF95A1B8);
        }
    }

    /**
     * RGB colours for places one to three, without alpha; argb, or an OR with 0xFF000000, adds it
     * where used.
     */
    private static final int[] MEDAL = {0xFFD35A, 0xD5DCEC, 0xE0975A};
}

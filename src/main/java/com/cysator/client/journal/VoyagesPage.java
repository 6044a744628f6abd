/*
 * Draws the Journal's voyages page and the relic grid beside it, and turns clicks into a new
 * selection or a numbered request to JournalScreen. Every frame it reads the voyage rows and relic
 * bits from body() again; the only state it keeps is the static chosen index, which click sets and
 * selected() falls back from. selected() drives both the buttons built in init and the detail
 * panel in draw. relicAt is shared by draw's hover and by click, so both use one grid geometry.
 * Row i of the stored list is always read alongside Voyages.ALL entry i.
 */
package com.cysator.client.journal;

import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Voyages;
import com.cysator.sound.UltraSounds;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Voyages page of the Journal.
 *
 * <p>The left lists every voyage as a row: its relic, its name, and its legs drawn as a path of
 * dots, lit as far as the player has come. Below the list, the chosen voyage's legs are spelled out
 * with the relic it brings. The right holds the reliquary of all 21 relics.
 */
@OnlyIn(Dist.CLIENT)
final class VoyagesPage extends JournalPage {

    /** The width of the list. */
    private static final int LIST_W = 196;

    /** Columns of the relic grid. */
    private static final int COLUMNS = 7;

    /** The voyage picked in the list, or -1 to follow the active or next open one. */
    private static int chosen = -1;

    VoyagesPage(JournalScreen s) {
        super(s);
    }

    /**
     * The voyage rows, read fresh on every call; row order matches Voyages.ALL.
     */
    private ListTag rows() {
        return body().m_128437_("Voyages", 10);
    }

    /** The height of one voyage's row, taken from how many fit, so they never slide off. */
    private int rowHeight() {
        // Shares out the height below a 66px reserve among the voyages, held between 14 and 18.
        // With ch = 200 and eight voyages, (200 - 66) / 8 = 16.
        return Math.max(14, Math.min(18, (s.ch - 66) / Voyages.ALL.size()));
    }

    /**
     * Falls back in order: a valid chosen index, the first Active row, the first row not Done,
     * then 0. Because chosen is static, a pick outlives this page object.
     */
    private int selected() {
        if (chosen >= 0 && chosen < Voyages.ALL.size()) return chosen;
        ListTag rows = rows();
        for (int i = 0; i < rows.size(); i++) if (rows.m_128728_(i).m_128471_("Active")) return i;
        for (int i = 0; i < rows.size(); i++) if (!rows.m_128728_(i).m_128471_("Done")) return i;
        return 0;
    }

    /**
     * True when any row is Active, whichever voyage is selected.
     */
    private boolean underWay() {
        ListTag rows = rows();
        for (int i = 0; i < rows.size(); i++) if (rows.m_128728_(i).m_128471_("Active")) return true;
        return false;
    }

    @Override
    void init() {
        // Only one button is built, and only for the selected row: turn back if it is Active, set
        // out if it is not Done, none if it is Done.
        int i = selected();
        CompoundTag row = rows().m_128728_(i);
        // The button sits in the bottom-right of the list column, 4px in from its right edge.
        int bx = s.cx + LIST_W - 76;
        int by = s.cy + s.ch - 20;
        if (row.m_128471_("Active")) {
            s.button(bx, by, 72, 16, Component.m_237115_("voyage.cysator.turn_back"),
                    UltraUi.Look.DANGER, () -> JournalScreen.request(9, 0),
                    Component.m_237115_("voyage.cysator.turn_back.about"));
        } else if (!row.m_128471_("Done")) {
            // While another voyage is under way, the button explains why and stays locked.
            UltraButton b = s.button(bx, by, 72, 16, Component.m_237115_("voyage.cysator.set_out.button"),
                    UltraUi.Look.ACCENT, () -> JournalScreen.request(8, i),
                    Component.m_237115_(underWay() ? "voyage.cysator.one_at_a_time"
                            : "voyage.cysator.set_out.about"));
            // Both the tooltip choice and the lock depend on underWay(), so a locked set out
            // button always shows the one at a time text.
            if (underWay()) b.locked(null);
        }
    }

    /** One leg, as its translated line. */
    private static Component legText(Voyages.Leg leg) {
        // The key comes from the leg kind's name in lowercase under Locale.ROOT, so it does not
        // change with the player's locale; count and arg fill the placeholders.
        return Component.m_237110_("voyage.cysator.leg." + leg.kind().name().toLowerCase(Locale.ROOT),
                leg.count(), leg.arg());
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        ListTag rows = rows();
        int sel = selected();
        int rowH = rowHeight();

        // The voyages, one row each: the relic at the left, then the name, and the path of legs at
        // the right.
        int x0 = s.cx;
        int y0 = s.cy;
        // The extra 4px gives the 2px top padding that each row's y adds, plus the same below.
        int listH = rowH * Voyages.ALL.size() + 4;
        // Elapsed seconds, used below to animate the current leg's pulsing ring.
        float t = Util.m_137550_() / 1000f;
        UltraUi.inset(g, x0, y0, LIST_W, listH);
        for (int i = 0; i < Voyages.ALL.size(); i++) {
            Voyages.Voyage v = Voyages.ALL.get(i);
            CompoundTag row = rows.m_128728_(i);
            int ry = y0 + 2 + i * rowH;
            boolean done = row.m_128471_("Done");
            boolean active = row.m_128471_("Active");
            boolean hover = UltraUi.inside(mx, my, x0 + 1, ry, LIST_W - 2, rowH);
            UltraUi.row(g, x0 + 2, ry, LIST_W - 4, rowH - 1, i == sel, hover);

            int legs = v.legs().length;
            // How many legs are finished: all of them when Done, the stored Leg when Active,
            // otherwise 0.
            int at = done ? legs : active ? row.m_128451_("Leg") : 0;
            // The path, and the relic of the voyage.
            float line = x0 + LIST_W - 12f - (legs - 1) * 12f;
            float cy = ry + rowH / 2f - 0.5f;
            UltraUi.batch(g, () -> {
                UltraUi.line(g, line, cy, line + (legs - 1) * 12f, cy, 1f, 0xFF2A3142, 0xFF2A3142);
                // The lit stretch runs to dot at, but stops at the last dot, because a Done row
                // has at equal to legs.
                if (at > 0) UltraUi.line(g, line, cy, line + Math.min(legs - 1, at) * 12f, cy, 1f,
                        done ? 0xFF74F5A2 : 0xFFFFB03B, done ? 0xFF74F5A2 : 0xFFFFE9B0);
                for (int l = 0; l < legs; l++) {
                    boolean lit = l < at;
                    // The current leg gets the pulsing ring: its outer radius swings 4.4 plus or
                    // minus 0.6 at 4 rad/s.
                    boolean now = active && l == at;
                    float px = line + l * 12f;
                    if (now) UltraUi.ring(g, px, cy, 3.4f, 4.4f + 0.6f * (float) Math.sin(t * 4.0f),
                            0xFFFFFFFF, 0x40FFB03B);
                    // Lit and current dots are drawn slightly larger than dots not yet reached.
                    JournalArt.dot(g, px, cy, !lit && !now ? 2.2f : 2.6f,
                            lit ? done ? 0xFF74F5A2 : 0xFFFFD35A : now ? 0xFFFFFFFF : 0xFF4A5368);
                }
                // The relic shrinks with short rows, e.g. rowH 14 gives radius 5.5 and not 5.8.
                JournalArt.relic(g, v.relic(), x0 + 11f, cy, Math.min(5.8f, rowH / 2f - 1.5f), done);
            });

            // The name, fitted to the room the path leaves.
            UltraUi.plain(g, font(), UltraUi.fit(font(),
                    Component.m_237115_("voyage.cysator." + v.id()), LIST_W - 40 - legs * 12),
                    x0 + 22, ry + (rowH - 8) / 2, done ? 0xFF74F5A2 : active ? 0xFFFFD35A : i == sel ? 0xFFFFFFFF : 0xFFD5DCEC);
        }

        // The selected voyage in detail: its legs in order, the current one with its count, then
        // the relic it brings.
        Voyages.Voyage v = Voyages.ALL.get(sel);
        CompoundTag row = rows.m_128728_(sel);
        int dy = y0 + listH + 4;
        // The detail panel takes whatever height the list leaves.
        int dh = s.ch - listH - 4;
        UltraUi.inset(g, x0, dy, LIST_W, dh);
        boolean done = row.m_128471_("Done");
        boolean active = row.m_128471_("Active");
        // -1 when the voyage has not started, so every leg counts as still ahead below.
        int atLeg = done ? v.legs().length : active ? row.m_128451_("Leg") : -1;
        int yy = dy + 4;
        // Stops early when a line would reach the bottom 18px, which are kept for the relic line.
        for (int i = 0; i < v.legs().length && yy + 9 < dy + dh - 18; i++, yy += 10) {
            Component line = Component.m_237113_((i + 1) + ". ").m_7220_(legText(v.legs()[i]));
            boolean now = active && i == atLeg;
            // The Have / count progress is added only to the current leg, and only when it needs
            // more than one.
            if (now && v.legs()[i].count() > 1)
                line = Component.m_237119_().m_7220_(line).m_7220_(Component.m_237113_("  " + row.m_128451_("Have") + " / " + v.legs()[i].count()));
            // Legs before atLeg, or every leg when Done, take the finished colour; the current leg
            // is highlighted and later legs are dimmed.
            UltraUi.plain(g, font(), UltraUi.fit(font(), line, LIST_W - 12),
                    x0 + 6, yy, !done && i >= atLeg ? now ? 0xFFFFD35A : 0xFF95A1B8 : 0xFF74F5A2);
        }

        Component relic = Component.m_237115_("relic.cysator." + v.relic());
        Component gives = Component.m_237110_(done ? "voyage.cysator.brought" : "voyage.cysator.brings", relic);
        // The relic's colour, blended with white by 0.3 and made opaque by OR-ing in a full alpha
        // byte.
        int have = 0xFF000000 | UltraUi.mix(Voyages.RELIC_RGB[v.relic()], 0xFFFFFF, 0.3f);
        int ry = dy + dh - 13;
        UltraUi.batch(g, () -> JournalArt.relic(g, v.relic(), x0 + 11f, ry + 4f, 5f, done));
        // When not Done, the width drops by a further 76px to keep clear of the button that init
        // places in this corner.
        UltraUi.plain(g, font(), UltraUi.fit(font(), done ? gives : relic,
                (done ? LIST_W - 26 : LIST_W - 102)), x0 + 20, ry, have);
        // The words on their own, for the case where they did not fit the line.
        s.hintAt(mx, my, x0, dy, LIST_W - (done ? 0 : 80), dh, gives);

        reliquary(g, mx, my, x0 + LIST_W + 6, y0, s.cw - LIST_W - 6);
    }

    /** The relic under the cursor, or -1, so hover and click agree on one rule. */
    private int relicAt(double mx, double my, int x, int y, int w) {
        // Cells are w / 7 wide and 30px tall in three rows, starting 13px below y under the title.
        // Extra width from the division is left outside the grid.
        int cell = w / COLUMNS;
        int top = y + 13;
        if (mx < x || mx >= x + cell * COLUMNS || my < top || my >= top + 3 * 30) return -1;
        // Example: with w = 140, cell = 20, so mx = x + 45 and my = top + 35 give row 1, column 2,
        // which is relic 9.
        int i = (int) ((my - top) / 30) * COLUMNS + (int) ((mx - x) / cell);
        return i < 21 ? i : -1;
    }

    /**
     * The reliquary: a grid of all 21 relics, found ones in their own colour. Below it, the relic
     * under the cursor, or else the attuned one, shows its name and either its lore or where to find
     * it. Clicking a found relic requests attunement to it.
     */
    private void reliquary(GuiGraphics g, int mx, int my, int x, int y, int w) {
        CompoundTag body = body();
        // Bit i of this mask is set when relic i is found.
        long bits = body.m_128454_("Relics");
        int attuned = body.m_128451_("Attuned");
        int[] worlds = body.m_128465_("Worlds");
        float t = Util.m_137550_() / 1000f;

        UltraUi.plain(g, font(), Component.m_237115_("relic.cysator.title"), x + 2, y + 1, 0xFFFFD35A);
        Component count = Component.m_237113_(Long.bitCount(bits) + " / 21");
        UltraUi.plain(g, font(), count, x + w - 2 - UltraUi.width(font(), count), y + 1, 0xFF95A1B8);

        int cell = w / COLUMNS;
        int top = y + 13;
        int hover = relicAt(mx, my, x, y, w);
        for (int i = 0; i < 21; i++) {
            int cx = x + (i % COLUMNS) * cell;
            int cy = top + (i / COLUMNS) * 30;
            // Same bit test as click uses to allow attunement.
            boolean got = (bits & (1L << i)) != 0;
            // A found relic's slot takes its own colour; an unfound one stays dark.
            UltraUi.colours(got ? Voyages.RELIC_RGB[i] : 0x3A4254, got ? 0xFFFFFF : 0x2A3142);
            UltraUi.inset(g, cx + 1, cy + 1, cell - 2, 28);

            // The loop variable changes, so the lambda needs this final copy.
            final int flat = i;
            UltraUi.batch(g, () -> {
                JournalArt.relic(g, flat, cx + cell / 2f, cy + 15f, 9f, got);
                if (flat == attuned) {
                    // The attuned relic gets two arcs circling it.
                    for (int a = 0; a < 2; a++) {
                        // Two arcs half a turn apart, each 1.4 rad long, turning at 1.4 rad per
                        // second.
                        double from = t * 1.4 + Math.PI * a;
                        UltraUi.arc(g, cx + cell / 2f, cy + 15f, 11.5f, 11.5f, 12.8f, 12.8f,
                                from, from + 1.4, 0xFFFFFFFF, 0xFF000000 | Voyages.RELIC_RGB[flat]);
                    }
                } else if (flat == hover) {
                    // A still ring marks the one under the cursor.
                    UltraUi.ring(g, cx + cell / 2f, cy + 15f, 11.5f, 12.3f, 0xA0FFFFFF, 0x40FFFFFF);
                }
            });
        }

        // Below the grid: the relic under the cursor, otherwise the attuned one.
        UltraUi.theme(UltraUi.Theme.JOURNAL);
        // With no hover and attuned below 0, the general about text is shown instead.
        int show = hover >= 0 ? hover : attuned;
        int by = top + 3 * 30 + 4;
        int bh = s.cy + s.ch - by;
        UltraUi.inset(g, x, by, w, bh);
        if (show < 0) {
            UltraUi.paragraph(g, font(), Component.m_237115_("relic.cysator.about"),
                    x + 6, by + 5, w - 12, by + bh - 3, 0xFF95A1B8);
            return;
        }
        boolean got = (bits & (1L << show)) != 0;
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237115_("relic.cysator." + show), w - 12),
                x + 6, by + 5, got ? 0xFF000000 | UltraUi.mix(Voyages.RELIC_RGB[show], 0xFFFFFF, 0.3f) : 0xFF6C7587);
        Component line;
        // Unfound relics say where they come from: 0 to 11 from a universe, with that world's
        // progress capped at 3 of 3 and 0 when the array is too short; 20 from the reckoning; 12
        // to 19 from voyage show - 12.
        if (got) line = Component.m_237115_("relic.cysator." + show + ".lore");
        else if (show < 12) line = Component.m_237110_("relic.cysator.where.universe",
                show + 1, Math.min(3, show + 1 < worlds.length ? worlds[show + 1] : 0), 3);
        else if (show == 20) line = Component.m_237115_("relic.cysator.where.reckoning");
        else line = Component.m_237110_("relic.cysator.where.voyage",
                Component.m_237115_("voyage.cysator." + Voyages.ALL.get(show - 12).id()));
        // end is used below as the y where the paragraph finished.
        int end = UltraUi.paragraph(g, font(), line, x + 6, by + 17, w - 12, by + bh - 12,
                got ? 0xFFD5DCEC : 0xFF95A1B8);
        // For a found relic, a line saying it is attuned or that a click attunes it, if there is room.
        if (got && end + 9 <= by + bh)
            UltraUi.plain(g, font(),
                    Component.m_237115_(show == attuned ? "relic.cysator.is_attuned" : "relic.cysator.click"),
                    x + 6, Math.max(end + 1, by + bh - 11), 0xFF20E0FF);
    }

    @Override
    boolean click(double mx, double my) {
        int rowH = rowHeight();
        if (UltraUi.inside(mx, my, s.cx, s.cy + 2, LIST_W, rowH * Voyages.ALL.size())) {
            // Clamped in case my lands on the very edge of the list area.
            chosen = Math.max(0, Math.min(Voyages.ALL.size() - 1, (int) ((my - s.cy - 2) / rowH)));
            CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.2f, 0.5f);
            s.rebuild();
            return true;
        }
        int relic = relicAt(mx, my, s.cx + LIST_W + 6, s.cy, s.cw - LIST_W - 6);
        // Only found relics can be clicked to request attunement; clicks on unfound slots fall
        // through and return false.
        if (relic >= 0 && (body().m_128454_("Relics") & (1L << relic)) != 0L) {
            JournalScreen.request(10, relic);
            return true;
        }
        return false;
    }
}

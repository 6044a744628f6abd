/*
 * Builds the journal page that shows a wheel of universes, the chosen universe's faction with the
 * player's standing, and a board of writs, all read from the page's NBT body. init() adds Take,
 * Again or Drop buttons for each board row according to its Status; draw() paints the wheel, the
 * standing bar and each row through writ(); click() turns a click on a wheel node into a new
 * universe selection. init and draw place rows with the same pitch(), so each button sits at the
 * foot of the row it belongs to. Both also read the universe through universe(), which replaces an
 * invalid value with 7.
 */
package com.cysator.client.journal;

import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Bounties;
import com.cysator.journal.Factions;
import com.cysator.journal.Writs;
import com.cysator.sound.UltraSounds;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The Wheel of universes, your standing with the faction, and the Board. */
@OnlyIn(Dist.CLIENT)
final class WritsPage extends JournalPage {

    /** The wheel (left) column width. */
    private static final int LEFT_W = 124;

    WritsPage(JournalScreen s) { super(s); }

    private int universe() {
        int u = body().m_128451_("U");
        // Any value Factions.valid rejects, including the 0 read when "U" is absent, becomes 7, so
        // later lookups such as Factions.of(u) and the standing index never see it.
        return Factions.valid(u) ? u : 7;
    }

    /**
     * Type 10 asks for compound entries, so a missing or differently typed "Board" gives an empty
     * list and the page shows no rows or buttons.
     */
    private ListTag board() { return body().m_128437_("Board", 10); }

    /**
     * Row pitch, fitted so three rows share the column height, kept between 46 and 60.
     */
    private int pitch() {
        // The 14 leaves room for the board heading above the first row, and the 12 leaves room for
        // the footer line at ly + ch - 9. For example, ch 190 gives 164 / 3 = 54, while ch 120
        // gives 31, which is raised to 46.
        int avail = s.ch - 14 - 12;
        return Math.max(46, Math.min(60, avail / 3));
    }

    /** Wheel geometry, centred in the left column. */
    private float wheelX() { return s.cx + LEFT_W / 2f; }
    private float wheelY() { return s.cy + 55f; }

    @Override
    void init() {
        CompoundTag b = body();
        int u = universe();
        int here = s.head().m_128451_("Here");
        // Away only when the body sets "Beyond" and the player's current universe from the head
        // differs from the one shown.
        boolean away = b.m_128471_("Beyond") && here != u;
        int active = b.m_128451_("ActiveU");
        ListTag board = board();

        int rx = s.cx + LEFT_W + 6;
        int rw = s.cw - LEFT_W - 6;
        int pitch = pitch();
        for (int i = 0; i < board.size(); i++) {
            CompoundTag w = board.m_128728_(i);
            int idx = i;
            // Puts the 16-high button 8 px above the row's foot: row top plus pitch - 24. With
            // pitch 54, row 0's button is at cy + 44.
            int by = s.cy + 14 + i * pitch + pitch - 4 - 20;
            switch (w.m_128451_("Status")) {
                // A posted writ gets Take. The payload packs universe and row as u * 8 + idx, so
                // universe 3, row 2 sends 26; decoding this relies on fewer than 8 rows.
                case 0 -> {
                    // Any nonzero ActiveU counts as a writ already carried. Its hint takes
                    // priority over the go-there hint, which in turn replaces the kind
                    // description.
                    boolean bars = active != 0;
                    UltraButton take = s.button(rx + rw - 80, by, 76, 16,
                        Component.m_237115_("writ.cysator.take"), UltraUi.Look.ACCENT,
                        () -> JournalScreen.request(5, u * 8 + idx),
                        bars ? Component.m_237115_("writ.cysator.one_at_a_time")
                            : away ? Component.m_237110_("writ.cysator.go_there",
                                Component.m_237115_(Factions.of(u).key()), u)
                            : Component.m_237115_("writ.cysator.take.about."
                                + Factions.KINDS[Mth.m_14045_(w.m_128451_("Kind"), 0, 4)]));
                    // Locked while another writ is carried or the player is in another universe.
                    if (bars || away) take.locked(null);
                }
                case 1 -> {
                    // Kinds 2 and 4 offer Again beside Drop. Drop then narrows to 56 and shifts 60
                    // left, so the two buttons share the width a single Take uses.
                    boolean capture = w.m_128451_("Kind") == 2 || w.m_128451_("Kind") == 4;
                    if (capture) s.button(rx + rw - 80, by, 76, 16,
                        Component.m_237115_("writ.cysator.again"), UltraUi.Look.ACCENT,
                        () -> JournalScreen.request(5, u * 8 + idx),
                        Component.m_237115_("writ.cysator.again.about"));
                    // Drop sends only the universe, not the row index.
                    s.button(rx + rw - 80 - (capture ? 60 : 0), by, capture ? 56 : 76, 16,
                        Component.m_237115_("writ.cysator.drop"), UltraUi.Look.DANGER,
                        () -> JournalScreen.request(6, u),
                        Component.m_237115_("writ.cysator.drop.about"));
                }
                // Sealed rows (Status 2) and any unknown status get no button.
                default -> { }
            }
        }
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        CompoundTag b = body();
        int u = universe();
        int here = s.head().m_128451_("Here");
        int[] rays = b.m_128465_("Rays");
        int[] standing = b.m_128465_("Standing");
        Factions.Faction faction = Factions.of(u);
        // Milliseconds turned into seconds, so the wheel's animation follows wall time rather than
        // frame count.
        float sec = Util.m_137550_() / 1000f;
        int lx = s.cx, ly = s.cy;

        // ===== The wheel. =====
        int over = JournalArt.nodeAt(mx, my, wheelX(), wheelY(), 40f, 8f);
        UltraUi.inset(g, lx, ly, LEFT_W, 110);
        UltraUi.batch(g, () -> {
            JournalArt.wheel(g, wheelX(), wheelY(), 40f, 5.6f, rays, here, u, over, sec);
            JournalArt.badge(g, u, wheelX(), wheelY(), 13f, true);
        });
        if (over > 0) s.hint(Component.m_237110_("writ.cysator.wheel",
            over, Component.m_237115_(Factions.of(over).key())));

        // ===== The column under it: the faction of this universe and your standing with it. =====
        int fy = ly + 114, fh = s.ch - 114;
        // A missing or short "Standing" array reads as 0 points instead of throwing.
        int pts = u < standing.length ? standing[u] : 0;
        int rank = Factions.rank(pts);
        // The faction palette applies to the insets drawn until theme() restores the journal look.
        UltraUi.colours(faction.rgbA(), faction.rgbB());
        UltraUi.inset(g, lx, fy, LEFT_W, fh);
        int tint = 0xFF000000 | UltraUi.mix(faction.rgbA(), 0xFFFFFF, 0.3f);
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237115_(faction.key()), LEFT_W - 10), lx + 5, fy + 4, tint);
        int after = UltraUi.paragraph(g, font(), Component.m_237115_(faction.key() + ".creed"),
            lx + 5, fy + 15, LEFT_W - 10, fy + fh - 26, 0xFF95A1B8);
        // The standing bar at the foot: rank name, points toward the next rank, and progress.
        int bar = Math.max(after + 2, fy + fh - 24);
        UltraUi.plain(g, font(), Component.m_237115_("writ.cysator.standing." + rank), lx + 5, bar, 0xFFFFD35A);
        // At the top rank need is -1, so only the points are shown and the bar is full. Otherwise,
        // thresholds of 100 and 250 with 175 points give 75 / 150 = 0.5; Math.max(1, ...) avoids
        // division by zero when two thresholds are equal.
        int need = rank + 1 < Factions.STANDING.length ? Factions.STANDING[rank + 1] : -1;
        Component frac = Component.m_237113_(need < 0 ? Integer.toString(pts) : pts + " / " + need);
        UltraUi.plain(g, font(), frac, lx + LEFT_W - 5 - UltraUi.width(font(), frac), bar, 0xFFD5DCEC);
        float prog = need < 0 ? 1f : (float) (pts - Factions.STANDING[rank])
            / Math.max(1, need - Factions.STANDING[rank]);
        UltraUi.bar(g, lx + 5, bar + 11, LEFT_W - 10, 5, prog, 0xFF000000 | faction.rgbA());
        UltraUi.theme(UltraUi.Theme.JOURNAL);
        // The hint key is capped at 4, so every rank from 3 upward shares the last text.
        s.hintAt(mx, my, lx, bar - 2, LEFT_W, 20, Component.m_237115_("writ.cysator.standing.about." + Math.min(rank + 1, 4)));

        // ===== The Board: what is on offer in the universe this column names. =====
        int rx = lx + LEFT_W + 6, rw = s.cw - LEFT_W - 6;
        Component head = Component.m_237110_("writ.cysator.board", u);
        UltraUi.text(g, font(), head, rx + 2, ly + 1, 0xFFFFD35A);
        // Counts as here when the player stands in this universe or the body does not mark it
        // "Beyond".
        boolean there = here == u || !b.m_128471_("Beyond");
        Component where = Component.m_237110_(there ? "writ.cysator.here" : "writ.cysator.elsewhere", here);
        UltraUi.plain(g, font(), UltraUi.fit(font(), where, rw - 12 - UltraUi.width(font(), head)),
            rx + 8 + UltraUi.width(font(), head), ly + 1, there ? 0xFF74F5A2 : 0xFF95A1B8);

        ListTag board = board();
        int pitch = pitch();
        // Each row is pitch - 4 tall, which leaves a 4 px gap below it.
        for (int i = 0; i < board.size(); i++) writ(g, mx, my, board.m_128728_(i), u, faction, rx, ly + 14 + i * pitch, rw, pitch - 4);

        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237115_("writ.cysator.about"), rw - 4),
            rx + 2, ly + s.ch - 9, 0xFF95A1B8);
    }

    /** One Board entry. Tall rows also show the writ's kind line. */
    private void writ(GuiGraphics g, int mx, int my, CompoundTag w, int u, Factions.Faction f, int x, int y, int wd, int ht) {
        // Kind is clamped to the KINDS range and tier to 0..2 (drawn as 1 to 3 of 3 pips), so the
        // array and key lookups below stay in bounds.
        int kind = Mth.m_14045_(w.m_128451_("Kind"), 0, Factions.KINDS.length - 1);
        int tier = Mth.m_14045_(w.m_128451_("Tier"), 0, 2);
        int status = w.m_128451_("Status");
        boolean sealed = status == 2;
        // Sealed rows switch to fixed grey colours instead of the faction's.
        UltraUi.colours(sealed ? 0x4A5368 : f.rgbA(), sealed ? 0x2A3172 : f.rgbB());
        UltraUi.inset(g, x, y, wd, ht);
        UltraUi.grid(g, x + 3, y + 3, 34, ht - 6);
        UltraUi.theme(UltraUi.Theme.JOURNAL);

        int a = sealed ? 0xFF4A5368 : 0xFF000000 | UltraUi.mix(f.rgbA(), 0xFFFFFF, 0.2f);
        int b = sealed ? 0xFF2A3172 : 0xFF000000 | f.rgbB();
        // Rows at least 50 tall add the kind line at y + 39 and let the detail text run to 6 px
        // from the edge; shorter rows keep 86 px clear on the right.
        boolean tl = ht >= 50;
        // Marks and provings show a figure; every other kind draws its emblem.
        if (kind == 0) {
            int fig = Mth.m_14045_(w.m_128451_("Figure"), 0, Bounties.MARKS.length - 1);
            // The figure index is clamped like kind. The last four arguments give the 32-wide box
            // beside the grid, matching the grid drawn at x + 3.
            s.drawFigure(g, "cysator:saga_outlaw_" + Bounties.MARKS[fig], x + 20, y + ht + 12, 22, mx, my,
                x + 4, y + 4, 32, ht - 8);
        } else if (kind == 4) {
            s.drawFigure(g, body().m_128461_("Champion"), x + 20, y + ht + 12, 22, mx, my, x + 4, y + 4, 32, ht - 8);
        } else UltraUi.batch(g, () -> JournalArt.writKind(g, kind, x + 20f, y + ht / 2f, 10f, a, b));

        int tx = x + 43;
        int tinfo = wd - 43 - (ht >= 50 ? 6 : 86);
        UltraUi.batch(g, () -> JournalArt.pips(g, tx + 3f, y + 8f, tier + 1, 3, sealed ? 0x6C7587 : 0xFFB03B));

        // ===== Text: what, and for whom. =====
        Component name = switch (kind) {
            case 0 -> Writs.markName(w.m_128451_("Figure"), w.m_128461_("Name"));
            case 4 -> Component.m_237110_("writ.cysator.title.proving",
                JournalScreen.entityName(body().m_128461_("Champion")));
            default -> Component.m_237115_("writ.cysator.title." + Factions.KINDS[kind]);
        };
        // Reserves 86 px for the status word on the right and starts 22 px past the pips.
        UltraUi.plain(g, font(), UltraUi.fit(font(), name, wd - 43 - 86 - 22), tx + 22, y + 4, sealed ? 0xFF6C7587 : 0xFFFFD35A);
        Component detail = switch (kind) {
            case 0 -> Component.m_237110_("writ.cysator.detail.mark",
                JournalScreen.number(w.m_128454_("Power")), w.m_128451_("Gang"));
            case 3 -> Component.m_237110_("writ.cysator.detail.survey", w.m_128451_("Goal"), w.m_128451_("Have"));
            case 4 -> Component.m_237110_("writ.cysator.detail.proving", JournalScreen.number(w.m_128454_("Power")));
            default -> Component.m_237110_("writ.cysator.detail." + Factions.KINDS[kind], u);
        };
        UltraUi.plain(g, font(), UltraUi.fit(font(), detail, tinfo), tx, y + 15, 0xFF95A1B8);

        int py = y + (tl ? 27 : 26);
        Component tp = Component.m_237110_("journal.cysator.tp", JournalScreen.number(w.m_128454_("Tp")));
        UltraUi.plain(g, font(), tp, tx, py, sealed ? 0xFF6C7587 : 0xFFFFFFFF);
        // Marks and points follow the TP text from left to right, each placed from the measured
        // width of the text before it.
        int px = tx + UltraUi.width(font(), tp) + 8;
        Component mk = Component.m_237113_(Integer.toString(w.m_128451_("Marks")));
        UltraUi.batch(g, () -> JournalArt.starmark(g, px + 4f, py + 3.5f, 4f));
        UltraUi.plain(g, font(), mk, px + 10, py, sealed ? 0xFF6C7587 : 0xFFFFD35A);
        Component prize = Component.m_237110_("writ.cysator.points", w.m_128451_("Points"));
        UltraUi.plain(g, font(), prize, px + 18 + UltraUi.width(font(), mk), py, sealed ? 0xFF6C7587 : 0xFF20E0FF);

        if (tl) {
            Component kname = Component.m_237115_("writ.cysator.kind." + Factions.KINDS[kind]);
            UltraUi.plain(g, font(), kname, tx, y + 39, sealed ? 0xFF6C7587 : 0xFF000000 | UltraUi.mix(f.rgbA(), 0xFFFFFF, 0.25f));
        }
        // Status is a word, not just a colour.
        Component state = sealed ? Component.m_237115_("writ.cysator.state.sealed")
            : status == 1 ? (kind == 0 && w.m_128451_("Away") > 0
                ? Component.m_237110_("writ.cysator.state.away", w.m_128451_("Away"))
                : Component.m_237115_("writ.cysator.state.carried"))
            : Component.m_237115_("writ.cysator.state.posted");
        UltraUi.plain(g, font(), state, x + wd - 6 - UltraUi.width(font(), state), y + 4,
            sealed ? 0xFF74F5A2 : status == 1 ? 0xFF20E0FF : 0xFFFF9A3C);
        // A sealed writ shows how long until it refills.
        if (sealed) {
            // The "Refill" value goes through s.remaining and clock to show the wait.
            Component off = Component.m_237110_("writ.cysator.state.refill",
                JournalScreen.clock(s.remaining(w.m_128451_("Refill"))));
            UltraUi.plain(g, font(), off, x + wd - 6 - UltraUi.width(font(), off), y + ht - 13, 0xFF95A1B8);
        }

        // The hover area stops 84 px short of the right edge, which leaves the button column its
        // own hints.
        if (UltraUi.inside(mx, my, x, y, wd - 84, ht))
            s.hint(Component.m_237115_("writ.cysator.kind." + Factions.KINDS[kind] + ".about"));
    }

    @Override
    boolean click(double mx, double my) {
        int over = JournalArt.nodeAt(mx, my, wheelX(), wheelY(), 40f, 8f);
        // Shares the hit test with the wheel hover in draw(), so the node under the cursor is the
        // one picked. A click that misses returns false.
        if (over > 0) {
            JournalScreen.universe = over;
            JournalScreen.page(2);
            CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.2f, 0.5f);
            return true;
        }
        return false;
    }
}

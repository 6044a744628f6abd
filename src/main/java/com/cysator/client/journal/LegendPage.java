/*
 * Draws the legend page: a wheel of twelve universes with a renown ring and rank crest in the left
 * column, and to its right a card for one universe above a scrolling chronicle. Every value comes
 * from the page body and the screen head tags, which are read on each draw. measure() turns the
 * screen's content box into wheel geometry stored in fields, and draw, click and scroll each call
 * it first so hit-testing matches what was drawn. scroll() only nudges the scroll field, and
 * chronicle() clamps it to the list size before use.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Factions;
import com.cysator.journal.Renown;
import com.cysator.multiverse.Multiverse;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The twelve-universe renown wheel and its chronicle, together on one page.
 */
@OnlyIn(Dist.CLIENT)
final class LegendPage extends JournalPage {

    /**
     * Number of chronicle entries skipped from the end of the list; 0 starts at the last entry. It
     * can be larger than the list between draws, and chronicle() clamps it.
     */
    private int scroll;
    /**
     * Width of the square wheel column, set by measure().
     */
    private int side;
    private float wheelX, wheelY, radius;

    LegendPage(JournalScreen screen) {
        super(screen);
    }

    /**
     * The wheel column is half the content width but never wider than the content height, so the
     * wheel stays square. The 24 pixel margin leaves room for the numerals drawn at radius + 16.
     * Example: cw 300 and ch 140 give side 140 and radius 46.
     */
    private void measure() {
        side = Math.min(s.ch, Math.round(s.cw * 0.50f));
        wheelX = s.cx + side / 2f;
        wheelY = s.cy + s.ch / 2f;
        radius = side / 2f - 24f;
    }

    /**
     * Returns 0 when no node is under the pointer. A positive result is a universe number, used
     * directly with Factions.of and stored as JournalScreen.universe. Nodes are picked within 13
     * pixels.
     */
    private int hovered(double mx, double my) {
        return JournalArt.nodeAt(mx, my, wheelX, wheelY, radius, 13f);
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        measure();
        CompoundTag body = body();
        CompoundTag head = s.head();

        int[] rays = body.m_128465_("Rays");
        int here = head.m_128451_("Here");
        int point = hovered(mx, my);
        // Rank is floored at 1 because it indexes RANK_RGB and RANK_IDS as rank - 1.
        int rank = Math.max(1, head.m_128451_("Rank"));
        long renown = head.m_128454_("Renown");
        long at = head.m_128454_("RankAt");
        long next = head.m_128454_("RankNext");
        // Progress from the current rank threshold to the next, clamped to 0..1; when next is not
        // above at, the ring is full. Example: at 100, next 300 and renown 200 give 0.5, an arc
        // from the top through half a turn.
        float fill = next <= at ? 1f
                : Math.max(0f, Math.min(1f, (float) (renown - at) / (float) (next - at)));

        // Seconds of wall-clock time, used to animate the wheel.
        float alive = Util.m_137550_() / 1000f;
        UltraUi.inset(g, s.cx, s.cy, side, s.ch);
        float innerR = radius * 0.5f;
        UltraUi.batch(g, () -> {
            // Rays and spokes first, everything else over them.
            JournalArt.wheel(g, wheelX, wheelY, radius, 8.5f, rays, here, 0, point, alive);

            // The renown ring.
            UltraUi.ring(g, wheelX, wheelY, innerR - 1.5f, innerR + 1.5f,
                    0xFF0A0D14, 0xFF161B28);
            // A zero fill skips the arc, so no empty sweep is drawn.
            if (fill > 0f) {
                UltraUi.arc(g, wheelX, wheelY, innerR - 1.5f, innerR - 1.5f,
                        innerR + 1.5f, innerR + 1.5f,
                        -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * fill,
                        0xFFFFE9B0, 0xFF000000 | Renown.RANK_RGB[rank - 1]);
            }

            JournalArt.crest(g, rank, wheelX, wheelY - 9f, Math.min(15f, innerR * 0.40f), 255);
        });

        // Universe numerals round the ring.
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            float[] p = JournalArt.node(wheelX, wheelY, radius + 16f, u);
            // Rays is indexed by universe number, so index 0 is unused and a short array counts as
            // no rays. Bit 0 decides whether a numeral takes its faction colour, mixed a quarter
            // toward white; the current universe is always white.
            int has = u < rays.length ? rays[u] : 0;
            int col = u == here ? 0xFFFFFFFF
                    : (has & 1) != 0 ? 0xFF000000 | UltraUi.mix(
                    Factions.of(u).rgbA(), 0xFFFFFF, 0.25f) : 0xFF6C7587;
            UltraUi.centered(g, font(), Component.m_237113_(Integer.toString(u)),
                    Math.round(p[0]), Math.round(p[1]) - 4, col);
        }

        // Rank name and total.
        Component rankName = UltraUi.fit(font(), Component.m_237115_(
                        "renown.cysator.rank." + Renown.RANK_IDS[rank - 1]),
                Math.round(innerR * 2f) - 8);
        // The rank name is fitted to the ring's inner diameter minus 8, so it stays inside the
        // ring.
        UltraUi.centered(g, font(), rankName, Math.round(wheelX), Math.round(wheelY) + 9,
                0xFF000000 | UltraUi.mix(Renown.RANK_RGB[rank - 1], 0xFFFFFF, 0.3f));
        // A negative next means there is no further rank, so only the total is shown.
        Component figure = next < 0
                ? Component.m_237113_(JournalScreen.number(renown))
                : Component.m_237113_(JournalScreen.number(renown) + " / "
                + JournalScreen.number(next));
        // Translate, then scale by 0.8 about the wheel centre. The -width/2 offset is scaled as
        // well, so the figure stays centred under the rank name.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(wheelX, wheelY + 20f, 0f);
        g.m_280168_().m_85841_(0.8f, 0.8f, 1f);
        UltraUi.plain(g, font(), figure, -UltraUi.width(font(), figure) / 2, 0, 0xFF95A1B8);
        g.m_280168_().m_85849_();

        // Hovering the ring explains what the next rank takes.
        if (UltraUi.inside(mx, my, Math.round(wheelX - innerR), Math.round(wheelY - innerR),
                Math.round(innerR * 2f), Math.round(innerR * 2f)) && point == 0) {
            // Shown only when the pointer is inside the ring's square and not on a node. Example:
            // next 300 and renown 200 ask for 100 more. At rank 11 with that threshold already
            // met, the text reports the Charted count instead.
            s.hint(next < 0
                    ? Component.m_237115_("renown.cysator.about.top")
                    : rank == 11 && renown >= next
                    ? Component.m_237110_("renown.cysator.about.twelfth",
                            head.m_128451_("Charted"))
                    : Component.m_237110_("renown.cysator.about",
                            JournalScreen.number(next - renown)));
        }

        // The card and the chronicle share the column right of the wheel, after a 6 pixel gap.
        int rx = s.cx + side + 6;
        int rw = s.cw - side - 6;

        // The universe card: the hovered universe, else the current one, else the seventh.
        universe(g, point > 0 ? point : Factions.valid(here) ? here : 7, rays,
                body.m_128465_("Standing"), body.m_128465_("Worlds"),
                rx, s.cy, rw, point > 0);

        // Lines is read as a list of compound tags. The chronicle starts 66 pixels down, below the
        // 62 pixel universe card.
        chronicle(g, mx, my, body.m_128437_("Lines", 10), rx, s.cy + 66, rw,
                s.ch - 66, head.m_128451_("Day"));

        // A hovered node also tells the reader that clicking it opens that universe; see click().
        if (point > 0) {
            s.hint(Component.m_237110_("renown.cysator.star.click",
                    Component.m_237115_(Factions.of(point).key())));
        }
    }

    private void universe(GuiGraphics g, int universe, int[] rays, int[] standing,
                          int[] worlds, int x, int y, int width, boolean hovered) {
        Factions.Faction faction = Factions.of(universe);
        int has = universe < rays.length ? rays[universe] : 0;
        // Charted means all five ray bits 0..4 are set (value 31); it only changes the hint
        // colour.
        boolean charted = (has & 0b11111) == 0b11111;

        UltraUi.colours(faction.rgbA(), faction.rgbB());
        UltraUi.inset(g, x, y, width, 62);

        // Line one: the badge, the name, where the reader stands.
        int step = (width - 12) / 5;
        // Each ray takes a fifth of the inner width. Example: width 112 gives step 20, with spikes
        // centred 16, 36, 56, 76 and 96 pixels from x. The labels below reuse the same centres.
        UltraUi.batch(g, () -> {
            JournalArt.badge(g, universe, x + 15f, y + 15f, 10.5f, has != 0);
            for (int i = 0; i < 5; i++) {
                boolean lit = (has & (1 << i)) != 0;
                float px = x + 6 + step * i + step / 2f;
                JournalArt.spike(g, px, y + 37f, -Math.PI / 2, 0f, 7f, 2.6f,
                        lit ? 0xFFFFFFFF : 0xFF4A5368,
                        lit ? 0xFF000000 | faction.rgbA() : 0xFF2A3142);
            }
        });

        UltraUi.theme(UltraUi.Theme.JOURNAL);
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237115_(faction.key()),
                        width - 36), x + 30, y + 5,
                0xFF000000 | UltraUi.mix(faction.rgbA(), 0xFFFFFF, 0.3f));
        // Standing is indexed by universe like Rays, and a missing entry reads as standing 0.
        int rank = universe < standing.length ? standing[universe] : 0;
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237110_(
                        "renown.cysator.universe", universe,
                        Component.m_237115_("writ.cysator.standing." + rank)), width - 36),
                x + 30, y + 16, 0xFF95A1B8);

        // Line two: the five Rays, small, named.
        for (int i = 0; i < 5; i++) {
            boolean lit = (has & (1 << i)) != 0;
            Component label = Component.m_237115_("renown.cysator.ray." + i);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 6 + step * i + step / 2f, y + 40f, 0f);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            UltraUi.plain(g, font(), label, -UltraUi.width(font(), label) / 2, 0,
                    lit ? 0xFFFFFFFF : 0xFF6C7587);
            g.m_280168_().m_85849_();
        }

        // The hint tells how to light the lowest dark ray, or that all five are lit.
        Component hint = Component.m_237115_("renown.cysator.charted");
        // Walks from ray 4 down to ray 0 and overwrites the hint on each dark ray, so the lowest
        // dark ray's text is what remains; if no ray is dark, the charted text stays. Ray 3's text
        // also shows the worlds found, capped at 3, out of 3.
        for (int i = 4; i >= 0; i--) {
            if ((has & (1 << i)) != 0) continue;
            hint = i == 3 ? Component.m_237110_("renown.cysator.ray.3.how",
                    Math.min(3, universe < worlds.length ? worlds[universe] : 0), 3)
                    : Component.m_237115_("renown.cysator.ray." + i + ".how");
        }
        UltraUi.plain(g, font(), UltraUi.fit(font(), hint, width - 12), x + 6, y + 50,
                charted ? 0xFF74F5A2 : 0xFF20E0FF);
    }

    /**
     * Entries are read from the end of the list backward, so the last entry is drawn first, and
     * consecutive entries with the same Day share one heading. Each entry wraps to at most three
     * rows. Drawing stops once the cursor passes the box bottom, and the clip hides any overhang.
     */
    private void chronicle(GuiGraphics g, int mx, int my, ListTag lines, int x, int y,
                           int width, int height, int today) {
        UltraUi.plain(g, font(), Component.m_237115_("chronicle.cysator.title"),
                x + 2, y, 0xFFFFD35A);
        Component day = Component.m_237110_("chronicle.cysator.day", today);
        UltraUi.plain(g, font(), day, x + width - 2 - UltraUi.width(font(), day), y, 0xFF95A1B8);

        int top = y + 11;
        int boxH = height - 11;
        UltraUi.inset(g, x, top, width, boxH);

        if (lines.isEmpty()) {
            // An empty chronicle explains itself.
            UltraUi.paragraph(g, font(), Component.m_237115_("chronicle.cysator.empty"),
                    x + 7, top + 6, width - 14, top + boxH - 4, 0xFF95A1B8);
            return;
        }

        // Clamped so at least one entry is shown. Example: 5 lines with scroll 9 give scroll 4,
        // which starts at index 0.
        scroll = Math.max(0, Math.min(Math.max(0, lines.size() - 1), scroll));
        UltraUi.scissor(g, x + 1, top + 1, x + width - 1, top + boxH - 1);
        int lastDay = -1;
        int shown = lines.size() - 1 - scroll;
        int cy = top + 4;
        // Each entry adds 3 pixels of spacing after its rows.
        for (int i = shown; i >= 0 && cy < top + boxH; cy += 3, i--) {
            CompoundTag line = lines.m_128728_(i);
            int written = line.m_128451_("Day");
            // lastDay starts at -1, so the first entry drawn always gets a heading.
            if (written != lastDay) {
                // Each new day gets a heading and a rule beside it.
                Component stamp = Component.m_237110_("chronicle.cysator.day", written);
                UltraUi.plain(g, font(), stamp, x + 6, cy, 0xFFFFB03B);
                // The rule starts 4 pixels after the stamp text and runs to 8 pixels from the box
                // edge.
                int ly = x + 10 + UltraUi.width(font(), stamp);
                UltraUi.horizontal(g, ly, cy + 4f, x + width - 8 - ly, 1f,
                        0x80FFB03B, 0xFF4D5E);
                cy += 10;
                lastDay = written;
            }

            // The D code picks the translation key, and A, B and C fill its arguments through
            // arg().
            Component text = Component.m_237110_(
                    "chronicle.cysator.line." + line.m_128461_("D"),
                    arg(line.m_128461_("A")), arg(line.m_128461_("B")),
                    arg(line.m_128461_("C")));
            int gain = line.m_128451_("G");
            // Leaves 26 pixels for the +gain badge on the first row when there is a gain.
            int textW = width - 22 - (gain > 0 ? 26 : 0);
            List<FormattedCharSequence> wrapped = UltraUi.wrap(font(), text, textW);
            // The diamond makes the line a bullet.
            int dx = x + 9, dy = cy + 3;
            UltraUi.batch(g, () ->
                    JournalArt.diamond(g, dx, dy, 2f, 0xFFFFFFFF, 0xFFFF4D5E));
            // Rows beyond the third are dropped.
            for (int row = 0; row < wrapped.size() && row < 3; row++) {
                g.m_280649_(font(), wrapped.get(row), x + 15, cy, 0xFFD5DCEC, false);
                if (row == 0 && gain > 0) {
                    Component badge = Component.m_237113_("+" + gain);
                    UltraUi.plain(g, font(), badge, x + width - 6 - UltraUi.width(font(), badge), cy,
                            0xFFFFD35A);
                }
                cy += 9;
            }
        }
        // Closes the clip opened by scissor above, so the hint check below is outside it.
        g.m_280618_();

        if (UltraUi.inside(mx, my, x, top, width, boxH)) {
            s.hint(Component.m_237115_("chronicle.cysator.about"));
        }
    }

    @Override
    boolean click(double mx, double my) {
        // Geometry is recomputed so the hit test uses the current content box.
        measure();
        int point = hovered(mx, my);
        if (point > 0) {
            // The chosen universe is stored on JournalScreen before the switch to page 2.
            JournalScreen.universe = point;
            JournalScreen.page(2);
            return true;
        }
        return false;
    }

    @Override
    boolean scroll(double mx, double my, double delta) {
        measure();
        // Only the chronicle column, right of the wheel, scrolls. A positive delta lowers scroll
        // toward the last entry. There is no upper bound here because chronicle() clamps the
        // value.
        if (mx > s.cx + side) {
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
            return true;
        }
        return false;
    }
}

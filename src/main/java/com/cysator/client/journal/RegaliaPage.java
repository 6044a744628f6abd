/*
 * Journal page with two leaves, titles and looks, chosen by a static leaf index. `init()` builds
 * the list of visible titles from `Regalia.TITLES`, hiding gift titles not yet earned, and adds
 * the leaf buttons. `draw()` reads the body tag for the worn title, seam and trail and paints
 * either grid. `click()` recomputes the same grid geometry and sends `JournalScreen.request` with
 * code 11 for a title, 12 for a seam or 13 for a trail, each with a 1-based index, while the senzu
 * button sends 14. Title drawing and clicking both index through `listed`, which only `init()`
 * rebuilds.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.journal.Factions;
import com.cysator.journal.Regalia;
import com.cysator.journal.Renown;
import com.cysator.journal.Voyages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Regalia: a leaf of titles to wear, and a leaf of seams and trails to pick
 * from, with the worn title shown in front of the player's own name.
 */
@OnlyIn(Dist.CLIENT)
final class RegaliaPage extends JournalPage {
    private static final int COLUMNS = 4;
    private static final int SWATCH_COLUMNS = 10;

    /**
     * Static, so the chosen leaf carries over to new page instances and to rebuilds.
     */
    static int leaf;

    /**
     * Maps each grid slot to an index into `Regalia.TITLES`, keeping catalogue order with hidden
     * titles skipped.
     */
    private final List<Integer> listed = new ArrayList<>();

    RegaliaPage(JournalScreen screen) {
        super(screen);
    }

    /**
     * The progress count stored under "Have" in the compound at this title's index of the "Titles"
     * list; type 10 is the compound tag id.
     */
    private long have(int title) {
        return body().m_128437_("Titles", 10).m_128728_(title).m_128454_("Have");
    }

    /**
     * The "Owned" flag in the compound at `index` of the named list, which is "Seams" or "Trails".
     */
    private boolean owned(String list, int index) {
        return body().m_128437_(list, 10).m_128728_(index).m_128471_("Owned");
    }

    @Override
    void init() {
        listed.clear();

        for (int i = 0; i < Regalia.TITLES.size(); i++) {
            Regalia.Title title = Regalia.TITLES.get(i);

            // The fortunate title and the titles of old stay hidden until earned.
            boolean gift = title.id().equals("fortunate") || title.kind() == 1;
            // Other titles are always listed, earned or not; these gifts appear only once their
            // count reaches `needs`.
            if (gift && have(i) < title.needs()) {
                continue;
            }

            listed.add(i);
        }

        for (int i = 0; i < 2; i++) {
            int index = i;
            // Two leaf buttons, 96 wide and 100 apart, so they span cx to cx+196; a click stores
            // the leaf and rebuilds, which runs `init()` again.
            s.button(s.cx + i * 100, s.cy, 96, 16,
                Component.m_237115_("regalia.cysator.leaf." + i),
                i == leaf ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                () -> {
                    leaf = index;
                    s.rebuild();
                }, null);
        }

        if (leaf == 1) {
            // The price of 4 in the label and tooltip matches the starmark check below.
            UltraButton senzu = s.button(s.cx + s.cw - 150, s.cy + s.ch - 20, 146, 16,
                Component.m_237110_("regalia.cysator.senzu.button", 4),
                UltraUi.Look.ACCENT, () -> JournalScreen.request(14, 0),
                Component.m_237110_("regalia.cysator.senzu.about", 4));
            // Locked until the fighter has the starmarks to spend.
            if (s.head().m_128451_("Starmarks") < 4) {
                senzu.locked(null);
            }
        }
    }

    private int pitch() {
        // Rows are rounded up, and the pitch is the remaining height per row, clamped to 13..18.
        // For example, 10 titles make 3 rows, and with ch of 200 that gives (200 - 24) / 3 = 58,
        // clamped to 18.
        int rows = (listed.size() + COLUMNS - 1) / COLUMNS;
        return Math.max(13, Math.min(18, (s.ch - 22 - 2) / Math.max(1, rows)));
    }

    private int cellW() {
        // Four columns sharing the width minus three 4-pixel gaps, e.g. cw 400 gives (400 - 12) /
        // 4 = 97.
        return (s.cw - 3 * 4) / COLUMNS;
    }

    /** How a title is earned, with the progress so far for counted ones. */
    private Component how(int index) {
        Regalia.Title title = Regalia.TITLES.get(index);
        long have = have(index);

        // Kind 2 stores a 1-based rank in `needs`, and kind 3 a faction number. Kinds 4 and 5 have
        // fixed text. Any other kind is counted and shows progress capped at `needs`, so 130 of
        // 100 reads "100 / 100".
        return switch (title.kind()) {
            case 2 -> Component.m_237110_(
                "regalia.cysator.how.rank",
                Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[(int) title.needs() - 1]));
            case 3 -> Component.m_237110_(
                "regalia.cysator.how.faction",
                Component.m_237115_(Factions.of((int) title.needs()).key()));
            case 4 -> Component.m_237115_("regalia.cysator.how.reckoning");
            case 5 -> Component.m_237115_("regalia.cysator.how.heir");
            default -> Component.m_237110_(
                "regalia.cysator.title." + title.id() + ".how", JournalScreen.number(title.needs()))
                .m_7220_(Component.m_237113_("  (" + JournalScreen.number(Math.min(have, title.needs()))
                    + " / " + JournalScreen.number(title.needs()) + ")"));
        };
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        CompoundTag body = body();
        String worn = body.m_128461_("Title");
        Regalia.Title title = Regalia.title(worn);

        // The worn title, in its colour, in front of the player's own name.
        String self = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        Component shown = title == null
            ? Component.m_237113_(self)
            : Component.m_237119_()
                .m_7220_(Component.m_237115_(Regalia.titleKey(worn))
                    .m_130938_(style -> style.m_178520_(title.rgb())))
                .m_130946_(" " + self);

        // Width is capped at cw - 210, so the name box starts at cx + 210 or later and never
        // covers the leaf buttons ending at cx + 196.
        int nw = Math.min(s.cw - 210, UltraUi.width(font(), shown) + 18);
        int nx = s.cx + s.cw - nw;
        UltraUi.grid(g, nx, s.cy, nw, 16);
        UltraUi.plain(g, font(), UltraUi.fit(font(), shown, nw - 12), nx + 8, s.cy + 4, 0xFFFFFFFF);
        s.hintAt(mx, my, nx, s.cy, nw, 16, Component.m_237115_("regalia.cysator.name.about"));

        if (leaf == 0) {
            titles(g, mx, my, worn);
        } else {
            looks(g, mx, my);
        }
    }

    private void titles(GuiGraphics g, int mx, int my, String worn) {
        int pitch = pitch();
        int cellW = cellW();

        for (int slot = 0; slot < listed.size(); slot++) {
            int index = listed.get(slot);
            Regalia.Title title = Regalia.TITLES.get(index);
            int x = s.cx + (slot % COLUMNS) * (cellW + 4);
            int y = s.cy + 22 + (slot / COLUMNS) * pitch;
            long have = have(index);
            // A title is earned once the count reaches `needs`; unearned titles still get a cell,
            // drawn disabled.
            boolean earned = have >= title.needs();
            boolean isWorn = title.id().equals(worn);
            boolean hovered = UltraUi.inside(mx, my, x, y, cellW, pitch - 2);

            // Each title's button is tinted in the title's own colour.
            UltraUi.colours(title.rgb(), UltraUi.mix(title.rgb(), 0xFF4D5E, 0.5F));
            UltraUi.button(g, x, y, cellW, pitch - 2, !earned
                ? UltraUi.Look.DISABLED : isWorn ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, hovered && earned);

            Component name = UltraUi.fit(font(), Component.m_237115_(Regalia.titleKey(title.id())), cellW - 8);
            int colour = !earned ? 0xFF6C7587
                : isWorn ? 0xFF11141D : 0xFF000000 | UltraUi.mix(title.rgb(), 0xFFFFFF, 0.2F);
            UltraUi.plain(g, font(), name, x + (cellW - UltraUi.width(font(), name)) / 2, y + (pitch - 2 - 8) / 2, colour);

            // Counted titles show how far along they are.
            if (!earned && title.kind() == 0) {
                // Share of progress clamped to 1, with the divisor at least 1 so a `needs` of 0
                // cannot divide by zero; e.g. 30 of 120 fills a quarter of the bar.
                float share = Math.min(1F, have / (float) Math.max(1, title.needs()));
                UltraUi.horizontal(g, x + 3, y + pitch - 4, (cellW - 6) * share, 1F,
                    UltraUi.argb(255, title.rgb()), UltraUi.argb(255, UltraUi.mix(title.rgb(), 0xFFFFFF, 0.4F)));
            }

            if (hovered) {
                s.hint(earned
                    ? Component.m_237110_(isWorn ? "regalia.cysator.title.worn" : "regalia.cysator.title.wear", how(index))
                    : how(index));
            }
        }

        UltraUi.theme(UltraUi.Theme.JOURNAL);
    }

    /**
     * A small seam preview: a faint figure, the belt round it and three
     * flickering flames.
     */
    private static void seamSwatch(GuiGraphics g, float cx, float cy, float s, int a, int b, float time) {
        UltraUi.glow(g, cx, cy, s * 1.6F, UltraUi.argb(64, a));

        // The body: a faint figure so the seam has something to cling to.
        JournalArt.spike(g, cx, cy + s * 0.7F, -Math.PI / 2D, 0F, s * 1.7F, s * 0.62F,
            UltraUi.argb(48, 0xFFFFFF), UltraUi.argb(144, 0x9FB0C8));

        // The belt itself.
        UltraUi.arc(g, cx, cy + s * 0.72F, s * 0.5F, s * 0.14F, s * 0.92F, s * 0.3F,
            0D, Math.PI * 2D, UltraUi.argb(255, a), UltraUi.argb(255, b));
        // The flames, shifted a beat apart each so the colours flicker round
        // rather than sitting still.
        for (int flame = -1; flame <= 1; flame++) {
            // Each flame's height swings between 0.3 and 0.7 of `s`, and neighbouring flames are
            // 1.7 radians out of phase.
            float lift = s * (0.5F + 0.2F * (float) Math.sin(time * 5F + flame * 1.7F));
            JournalArt.spike(g, cx + flame * s * 0.5F, cy + s * 0.72F, -Math.PI / 2D, 0F, lift,
                s * 0.16F, UltraUi.argb(255, b), UltraUi.argb(255, a));
        }
    }

    /** A trail preview: two fading streaks behind a star. */
    private static void trailSwatch(GuiGraphics g, float cx, float cy, float s, int a, int b) {
        // Each streak runs from a transparent tail at the lower left to an opaque head at the
        // upper right, where the star sits.
        UltraUi.line(g, cx - s, cy + s * 0.5F, cx + s * 0.6F, cy - s * 0.4F, s * 0.5F,
            UltraUi.argb(0, a), UltraUi.argb(255, a));
        UltraUi.line(g, cx - s * 0.7F, cy + s * 0.75F, cx + s * 0.5F, cy - s * 0.05F, s * 0.18F,
            UltraUi.argb(0, b), UltraUi.argb(192, b));
        JournalArt.star(g, cx + s * 0.7F, cy - s * 0.46F, 4, s * 0.08F, s * 0.5F, s * 0.12F,
            -Math.PI / 2D, 0xFFFFFFFF, UltraUi.argb(255, a));
    }

    private void looks(GuiGraphics g, int mx, int my) {
        CompoundTag body = body();
        // Time in seconds drives the flame animation in the seam previews.
        float time = Util.m_137550_() / 1000F;

        int attuned = body.m_128451_("Attuned");
        int cell = s.cw / SWATCH_COLUMNS;

        int y = s.cy + 22;
        UltraUi.plain(g, font(), Component.m_237115_("regalia.cysator.seams"), s.cx + 2, y, 0xFFFFD35A);

        // What the aura is tuned to says so where the seam is chosen.
        if (attuned >= 0) {
            Component tuned = Component.m_237110_("regalia.cysator.attuned",
                Component.m_237115_("relic.cysator." + attuned));
            UltraUi.plain(g, font(), tuned, s.cx + s.cw - 2 - UltraUi.width(font(), tuned), y,
                0xFF000000 | UltraUi.mix(Voyages.RELIC_RGB[attuned], 0xFFFFFF, 0.3F));
        }

        // Seam swatches start at y + 11, which is cy + 33, the top that `click()` repeats.
        swatches(g, mx, my, Regalia.SEAMS, "Seams", "seam", body.m_128461_("Seam"), y + 11, cell, true, attuned, time);

        int rows = (Regalia.SEAMS.size() + SWATCH_COLUMNS - 1) / SWATCH_COLUMNS;
        // Trails sit below the seam rows, at 34 pixels per row, plus 4; their swatches start at ty
        // + 11, matching `click()`'s seamTop + rows * 34 + 15.
        int ty = y + 11 + rows * 34 + 4;
        UltraUi.plain(g, font(), Component.m_237115_("regalia.cysator.trails"), s.cx + 2, ty, 0xFFFFD35A);
        swatches(g, mx, my, Regalia.TRAILS, "Trails", "trail", body.m_128461_("Trail"), ty + 11, cell, false, -1, time);

        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237115_("regalia.cysator.provisions"), s.cw - 160),
            s.cx + 2, s.cy + s.ch - 15, 0xFF95A1B8);
    }

    private void swatches(GuiGraphics g, int mx, int my, List<Regalia.Look> list, String key, String lang,
                          String worn, int top, int cell, boolean seam, int attuned, float time) {
        for (int i = 0; i < list.size(); i++) {
            Regalia.Look look = list.get(i);
            int x = s.cx + (i % SWATCH_COLUMNS) * cell;
            int y = top + (i / SWATCH_COLUMNS) * 34;
            boolean owned = owned(key, i);
            boolean isWorn = look.id().equals(worn);
            // Only an unowned look of kind 7 counts as for sale; an owned kind 7 look is drawn as
            // owned.
            boolean sale = !owned && look.kind() == 7;
            boolean hovered = UltraUi.inside(mx, my, x, y, cell - 2, 32);

            // A look neither owned nor for sale is drawn in grey.
            int a = owned || sale ? look.rgbA() : 0x3A4254;
            // A worn seam with an attunement swaps its second colour for the relic's colour, so
            // the preview matches the colour actually worn.
            int b = owned || sale ? (seam && isWorn && attuned >= 0) ? Voyages.RELIC_RGB[attuned] : look.rgbB()
                : 0x2A3142;

            UltraUi.colours(isWorn ? 0xFFFFFF : a, b);
            UltraUi.inset(g, x, y, cell - 2, 32);

            float mid = x + (cell - 2) / 2F;

            UltraUi.batch(g, () -> {
            if (seam) {
                // Unowned seams pass time 0, so their flames stand still.
                seamSwatch(g, mid, y + 11, 8F, a, b, owned ? time : 0F);
            } else {
                trailSwatch(g, mid, y + 12, 9F, a, b);
            }

            // What is on is the one you are already wearing — lit a second colour.
            if (isWorn) {
                UltraUi.ring(g, mid, y + 12, 12.5F, 13.5F, 0xFFFFFFFF, UltraUi.argb(255, a));
            } else if (hovered && (owned || sale)) {
                UltraUi.ring(g, mid, y + 12, 12.5F, 13.2F, 0x90FFFFFF, 0x30FFFFFF);
            }

            if (sale) {
                JournalArt.starmark(g, mid - 7F, y + 26.5F, 3.2F);
            }
            });

            // The name, or the price of a look for sale, drawn at seven tenths scale.
            Component label = sale
                ? Component.m_237113_(Integer.toString(look.needs()))
                : Component.m_237115_("regalia.cysator." + lang + "."
                    + (look.kind() == 6 ? "banner" : look.id()));
            // The label is drawn at 0.7 scale, so the fitting width is divided by 0.7: cell 40
            // allows 51 unscaled units. A price is left-aligned from mid - 1, with the starmark to
            // its left at mid - 7, while names are centred; popping the pose restores the scale
            // for later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(sale ? mid - 1F : mid, y + 24, 0F);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1F);
            Component fitted = UltraUi.fit(font(), label, Math.round((cell - 4) / 0.7F));
            UltraUi.plain(g, font(), fitted, sale ? 0 : -UltraUi.width(font(), fitted) / 2, 0,
                sale ? 0xFFFFD35A : owned ? isWorn ? 0xFFFFFFFF : 0xFFD5DCEC : 0xFF6C7587);
            g.m_280168_().m_85849_();

            if (hovered) {
                Component name = look.kind() == 6
                    ? Component.m_237110_("regalia.cysator." + lang + ".banner.of",
                    Component.m_237115_(Factions.of(look.needs()).key()))
                    : Component.m_237115_("regalia.cysator." + lang + "." + look.id());
                // The hover text depends on the look: an owned look offers to wear it or says it
                // is worn. A rank look (kind 2) names its 1-based rank, a banner (kind 6) names
                // its faction, and any other look shows its price from `needs`.
                s.hint(owned
                    ? Component.m_237110_(isWorn ? "regalia.cysator.look.worn" : "regalia.cysator.look.wear", name)
                    : look.kind() == 2
                    ? Component.m_237110_("regalia.cysator.look.rank", name,
                    Component.m_237115_("renown.cysator.rank." + Renown.RANK_IDS[look.needs() - 1]))
                    : look.kind() == 6
                    ? Component.m_237110_("regalia.cysator.look.bearer", name,
                    Component.m_237115_(Factions.of(look.needs()).key()))
                    : Component.m_237110_("regalia.cysator.look.buy", name, look.needs()));
            }
        }

        UltraUi.theme(UltraUi.Theme.JOURNAL);
    }

    @Override
    boolean click(double mx, double my) {
        if (leaf == 0) {
            // The same slot geometry as `titles()`, so hidden titles never take a clickable slot.
            int pitch = pitch();
            int cellW = cellW();
            for (int slot = 0; slot < listed.size(); slot++) {
                int x = s.cx + (slot % COLUMNS) * (cellW + 4);
                int y = s.cy + 22 + (slot / COLUMNS) * pitch;
                if (UltraUi.inside(mx, my, x, y, cellW, pitch - 2)) {
                    // Sends the title's catalogue index plus one, not the slot.
                    JournalScreen.request(11, listed.get(slot) + 1);
                    return true;
                }
            }
            return false;
        }

        // The same coordinates looks() laid them down by, or the clicks land on
        // the wrong swatches.
        int cell = s.cw / SWATCH_COLUMNS;
        // cy + 22 for the heading, plus 11, as laid down by `looks()`.
        int seamTop = s.cy + 33;
        int rows = (Regalia.SEAMS.size() + SWATCH_COLUMNS - 1) / SWATCH_COLUMNS;
        // The extra 15 is the 4-pixel gap plus the 11 below the trails heading.
        int trailTop = seamTop + rows * 34 + 15;

        for (int i = 0; i < Regalia.SEAMS.size(); i++) {
            if (UltraUi.inside(mx, my, s.cx + (i % SWATCH_COLUMNS) * cell, seamTop + (i / SWATCH_COLUMNS) * 34, cell - 2, 32)) {
                // Seam and trail indices are sent 1-based, under codes 12 and 13.
                JournalScreen.request(12, i + 1);
                return true;
            }
        }
        for (int i = 0; i < Regalia.TRAILS.size(); i++) {
            if (UltraUi.inside(mx, my, s.cx + (i % SWATCH_COLUMNS) * cell, trailTop + (i / SWATCH_COLUMNS) * 34, cell - 2, 32)) {
                JournalScreen.request(13, i + 1);
                return true;
            }
        }
        return false;
    }
}

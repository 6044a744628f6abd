/*
 * Shows the nemesis page: a figure on a lit stand in a 100 pixel left box, and to its right the
 * rival's name, record, a power comparison, habit bars, answer chips and a payout line, all read
 * from the page body tag. init() adds the call button only for a known nemesis. draw() shows a
 * placeholder and stops when Known is false. Reckoning recolours the stand, the arcs, the badge
 * and the payout text.
 */
package com.cysator.client.journal;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Your nemesis: their record, what they have learned about you, and your answers. */
@OnlyIn(Dist.CLIENT)
final class NemesisPage extends JournalPage {

    /**
     * Width of the figure box; the record column starts 8 pixels to its right.
     */
    private static final int BOX_W = 100;

    NemesisPage(JournalScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        CompoundTag body = body();
        // No button is made for an unknown nemesis, which matches the placeholder in draw().
        if (!body.m_128471_("Known")) return;
        int ready = body.m_128451_("ReadyIn");
        boolean fighting = body.m_128471_("Fighting");
        // Calling the nemesis sends the request and closes the journal.
        UltraButton call = s.button(s.cx + s.cw - 110, s.cy + s.ch - 21,
                106, 17, Component.m_237115_("nemesis.cysator.call"), UltraUi.Look.ACCENT,
                () -> {
                    JournalScreen.request(7, 0);
                    s.m_7379_();
                },
                fighting ? Component.m_237115_("nemesis.cysator.already")
                        : ready > 0
                        ? Component.m_237115_("nemesis.cysator.call.resting")
                        : Component.m_237115_("nemesis.cysator.call.about"));
        // While fighting or resting, the button is locked. Its tooltip already gives the reason,
        // chosen in the same order of checks as the state line in draw().
        if (fighting || ready > 0) call.locked(null);
    }

    @Override
    void draw(GuiGraphics g, int mx, int my) {
        CompoundTag body = body();
        int x = s.cx, y = s.cy;
        float alive = Util.m_137550_() / 1000f;
        boolean reckoning = body.m_128471_("Reckoning");

        // ===== the figure, standing on a pedestal of light
        UltraUi.colours(reckoning ? 0xFFE27A : 0xFF4D5E, 0xFFB03B);
        UltraUi.inset(g, x, y, BOX_W, s.ch);
        UltraUi.theme(UltraUi.Theme.JOURNAL);

        // Unknown nemesis: only an icon and an explanation are drawn, and nothing else is read
        // from the tag.
        if (!body.m_128471_("Known")) {
            UltraUi.batch(g, () -> {
                UltraUi.glow(g, x + BOX_W / 2f, y + s.ch / 2f, 44f, 0x30FF4D5E);
                JournalArt.pageIcon(g, 3, x + BOX_W / 2f, y + s.ch / 2f, 18f,
                        0xFF4A5368, 0xFF2A3142);
            });
            UltraUi.text(g, font(), Component.m_237115_("nemesis.cysator.unknown.title"),
                    x + BOX_W + 10, y + 6, 0xFFFFD35A);
            UltraUi.paragraph(g, font(), Component.m_237115_("nemesis.cysator.unknown.about"),
                    x + BOX_W + 10, y + 22, s.cw - BOX_W - 18, y + s.ch - 6, 0xFFD5DCEC);
            return;
        }

        // The stand glows; three arcs orbit it, warmer during a reckoning.
        UltraUi.batch(g, () -> {
            UltraUi.glow(g, x + BOX_W / 2f, y + s.ch - 30f, 52f,
                    reckoning ? 0x40FFE27A : 0x38FF4D5E);
            // Three arcs 120 degrees apart, each 1.3 radians long, turning at 0.8 radians per
            // second.
            for (int i = 0; i < 3; i++) {
                double a = alive * 0.8 + Math.PI * 2 * i / 3;
                UltraUi.arc(g, x + BOX_W / 2f, y + s.ch - 14f, 30f, 6f, 33f, 7.5f, a, a + 1.3,
                        reckoning ? 0xFFFFE27A : 0xFFFF4D5E, 0xFF4D5E);
            }
        });
        // Look is clamped to 0..2 and mapped to a letter a..c to form the figure id. The figure is
        // clipped to the box inside its 1 pixel border.
        s.drawFigure(g, "cysator:saga_rival_" + (char) ('a' + Math.max(0,
                        Math.min(2, body.m_128451_("Look")))),
                x + BOX_W / 2, y + s.ch - 16, 52, mx, my,
                x + 1, y + 1, BOX_W - 2, s.ch - 2);

        if (reckoning) {
            Component badge = Component.m_237115_("nemesis.cysator.reckoning");
            UltraUi.centered(g, font(), badge, x + BOX_W / 2, y + 5, 0xFFFFE27A);
            s.hintAt(mx, my, x, y, BOX_W, 18,
                    Component.m_237115_("nemesis.cysator.reckoning.about"));
        }

        // ===== the record
        int rx = x + BOX_W + 8;
        int rw = s.cw - BOX_W - 12;

        // The name, enlarged, with the epithet beside it.
        Component name = Component.m_237113_(body.m_128461_("Name"));
        // The name is scaled by 1.4 about its top-left corner, so the epithet goes after 1.4 times
        // the unscaled width plus 6.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rx, y + 3f, 0f);
        g.m_280168_().m_85841_(1.4f, 1.4f, 1f);
        UltraUi.text(g, font(), name, 0, 0, 0xFFFF6B6B);
        g.m_280168_().m_85849_();
        String epithet = body.m_128461_("Epithet");
        // An empty epithet draws nothing and adds no hint.
        if (!epithet.isEmpty()) {
            UltraUi.plain(g, font(), Component.m_237115_("nemesis.cysator.epithet." + epithet),
                    rx + Math.round(UltraUi.width(font(), name) * 1.4f) + 6, y + 7, 0xFFFFD98A);
            s.hintAt(mx, my, rx, y + 2, rw, 14,
                    Component.m_237115_("nemesis.cysator.epithet." + epithet + ".about"));
        }

        int grudge = body.m_128451_("Grudge");
        Component standing = Component.m_237110_("nemesis.cysator.grudge", grudge);
        UltraUi.plain(g, font(), standing, rx, y + 20, 0xFFFFD35A);
        // The record is fitted into the space after the grudge text, narrowed by 10 to keep the
        // gap.
        UltraUi.plain(g, font(), UltraUi.fit(font(), Component.m_237110_(
                        "nemesis.cysator.record",
                        body.m_128451_("Wins"), body.m_128451_("Losses"), body.m_128451_("Met")),
                        rw - UltraUi.width(font(), standing) - 10),
                rx + UltraUi.width(font(), standing) + 8, y + 20, 0xFFD5DCEC);

        // The two fighters measured side by side on one scale.
        UltraUi.divider(g, rx, y + 32, rw);
        int half = (rw - 10) / 2;
        long power = body.m_128454_("Power");
        long yours = body.m_128454_("Yours");
        // Both bars use the larger value as their full length, and the floor of 1 avoids dividing
        // by zero when both are 0. Example: power 300 and yours 150 give bars of 1.0 and 0.5.
        long scale = Math.max(1L, Math.max(power, yours));
        UltraUi.plain(g, font(), Component.m_237110_("nemesis.cysator.power",
                JournalScreen.number(power)), rx, y + 38, 0xFFFF9A9A);
        UltraUi.bar(g, rx, y + 48, half, 5, (float) power / scale, 0xFFFF4D5E);
        UltraUi.plain(g, font(), Component.m_237110_("nemesis.cysator.yours",
                JournalScreen.number(yours)), rx, y + 57, 0xFF9FE8FF);
        UltraUi.bar(g, rx, y + 67, half, 5, (float) yours / scale, 0xFF35E0FF);

        // Ready or resting.
        int ready = s.remaining(body.m_128451_("ReadyIn"));
        boolean fighting = body.m_128471_("Fighting");
        // Fighting takes priority over resting. Ready is what s.remaining gives for ReadyIn, and a
        // positive value is shown as a clock.
        Component chall = fighting ? Component.m_237115_("nemesis.cysator.state.fighting")
                : ready > 0
                ? Component.m_237110_("nemesis.cysator.state.resting", JournalScreen.clock(ready))
                : Component.m_237115_("nemesis.cysator.state.ready");
        UltraUi.plain(g, font(), UltraUi.fit(font(), chall, half), rx, y + 78,
                fighting ? 0xFFFF6B6B : ready > 0 ? 0xFF95A1B8 : 0xFF74F5A2);

        // What they have learned about you: one bar per habit, each share out of a hundred.
        int sx = rx + half + 10;
        UltraUi.plain(g, font(), Component.m_237115_("nemesis.cysator.study"), sx, y + 38, 0xFFFFD98A);
        int[] shares = body.m_128465_("Shares");
        // HABITS and HABIT_RGB are parallel arrays indexed by habit, Shares follows the same
        // order, and a missing share counts as 0. Example: a share of 40 fills 0.4 of the bar.
        for (int i = 0; i < HABITS.length; i++) {
            int by = y + 49 + i * 8;
            Component label = Component.m_237115_("nemesis.cysator.habit." + HABITS[i]);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(sx, by, 0f);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            UltraUi.plain(g, font(), label, 0, 0, 0xFFD5DCEC);
            g.m_280168_().m_85849_();
            int share = i < shares.length ? shares[i] : 0;
            // The bar starts 52 pixels in, after the label drawn at 0.75 scale.
            UltraUi.bar(g, sx + 52, by, half - 54, 5, share / 100f,
                    0xFF000000 | HABIT_RGB[i]);
        }
        s.hintAt(mx, my, sx, y + 36, half, 54,
                Component.m_237115_(body.m_128471_("Learns")
                        ? "nemesis.cysator.study.about" : "nemesis.cysator.study.off"));

        // The answers you have found against them, as chips.
        int ay = y + 94;
        UltraUi.plain(g, font(), Component.m_237115_("nemesis.cysator.answers"), rx, ay, 0xFFFFD98A);
        ListTag answers = body.m_128437_("Answers", 8);
        // Reckoning is checked first, then Learns, to choose the explanation.
        if (answers.isEmpty()) {
            // Say why the list is empty.
            UltraUi.paragraph(g, font(), Component.m_237115_(reckoning
                            ? "nemesis.cysator.answers.all"
                            : body.m_128471_("Learns")
                            ? "nemesis.cysator.answers.none" : "nemesis.cysator.study.off"),
                    rx, ay + 12, rw, ay + 34, reckoning ? 0xFFFFE27A : 0xFF95A1B8);
        }
        int cx2 = rx, cy2 = ay + 11;
        // Chips flow left to right and wrap to a new row 17 pixels lower when the next chip would
        // pass rx + rw.
        for (int i = 0; i < answers.size(); i++) {
            String id = answers.m_128778_(i);
            Component answer = Component.m_237115_("nemesis.cysator.answer." + id);
            int cw = UltraUi.width(font(), answer) + 22;
            if (cx2 + cw > rx + rw) {
                cx2 = rx;
                cy2 += 17;
            }
            // Colours are set for each plate and the journal theme is applied after it, the same
            // order used for the figure box.
            UltraUi.colours(0xFF4D5E, 0xFFB03B);
            UltraUi.plate(g, cx2, cy2, cw, 15);
            UltraUi.theme(UltraUi.Theme.JOURNAL);
            float dx = cx2 + 10f, dy = cy2 + 7.5f;
            UltraUi.batch(g, () -> JournalArt.star(g, dx, dy, 4, 0.8f, 4f, 1.1f,
                    Math.PI / 4, 0xFFFFFFFF, 0xFFFF4D5E));
            UltraUi.plain(g, font(), answer, cx2 + 17, cy2 + 4, 0xFFFFE9E0);
            s.hintAt(mx, my, cx2, cy2, cw, 15,
                    Component.m_237115_("nemesis.cysator.answer." + id + ".about"));
            cx2 += cw + 5;
        }

        long jp = body.m_128454_("Tp");
        // A width of rw - 116 stops the text 10 pixels short of the 106 pixel call button at the
        // bottom right. Since rx + rw is x + cw - 4, the text ends at x + cw - 120 and the button
        // starts at x + cw - 110.
        UltraUi.paragraph(g, font(),
                Component.m_237110_(reckoning ? "nemesis.cysator.pays.reckoning"
                        : "nemesis.cysator.pays", JournalScreen.number(jp)),
                rx, y + s.ch - 21, rw - 116, y + s.ch - 1, 0xFF95A1B8);
    }

    /**
     * Bar colours for HABITS in the same order; the alpha is added when drawn.
     */
    private static final int[] HABIT_RGB = {0xFF9A3C, 0x35E0FF, 0xC77DFF, 0x74F5A2, 0xFFD35A};
    /**
     * Habit ids used as key suffixes; their order must match HABIT_RGB and the order of Shares.
     */
    private static final String[] HABITS = {"melee", "ki", "strike", "evades", "blocks"};
}

/*
 * Shows a read-only status card for the player's kai, built each frame from the cached kai state
 * held by KaiDeepClient and KaiClient. m_7856_ lays out the panel and footer buttons and fixes
 * where the body starts. lines() turns the two cached packets and the rank into labelled rows, and
 * returns nothing until all three are present. m_88315_ measures those rows, wraps them and draws
 * them into the body. show() opens the card and then asks the server for fresh status, so the
 * first frames may show the loading text until the state arrives.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.kai.KaiMentors;
import com.cysator.kai.KaiService;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.KaiStateS2CPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A read-only status card for a kai: rank, seat, energy, duties, requests, link, potential, balance and teacher,
 * built from the client's cached kai state.
 */
@OnlyIn(Dist.CLIENT)
public class KaiStatusScreen extends KaiPane {

    /**
     * Y where the first row is drawn, set during layout to 40 below the panel top and read on
     * every render.
     */
    private int bodyTop;

    public KaiStatusScreen() {
        super(Component.m_237115_("gui.cysator.kai.status.title"), -1);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(380, 236);
        // Depends on top having been set by the place call just above.
        bodyTop = top + 40;
        addClose();
        int y = top + h - 30;
        // footer buttons to the path page and the creation tab
        Component p = Component.m_237115_("gui.cysator.kai.status.open_path");
        Component c = Component.m_237115_("gui.cysator.kai.status.open_create");
        int pw = buttonWidth(p, 70);
        int cw = buttonWidth(c, 70);
        // Footer buttons are laid from footerRight leftward. For example, with footerRight 300 and
        // both widths 70, the path button sits at 230 and the create button at 156.
        int bx = footerRight - pw;
        m_142416_(new UltraButton(bx, y, pw, 18, p, UltraUi.Look.ACCENT, () -> KaiScreen.openPage(0)));
        m_142416_(new UltraButton(bx - cw - 4, y, cw, 18, c, UltraUi.Look.NORMAL, () -> openTab(2)));
        // Moves the footer edge past both buttons plus a 6 gap (150 in the example above), so
        // anything laid out afterwards lands to their left instead of overlapping.
        footerRight = bx - cw - 4 - 6;
    }

    // one printed row: a label, the value, its colour, and a bar fill from 0 to 1 (negative for no bar)
    private record Line(Component label, Component value, int colour, float bar) {}

    private List<Line> lines() {
        List<Line> out = new ArrayList<>();
        KaiDeepS2CPacket deep = KaiDeepClient.state();
        KaiStateS2CPacket shared = KaiClient.state();
        int rank = KaiClient.rank();
        // Any missing piece yields an empty list. The render path uses the rank to choose between
        // the "not on path" and "loading" messages.
        if (deep == null || shared == null || rank <= 0) {
            return out;
        }
        int uni = KaiClient.universe();
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.rank"),
                Component.m_237110_("gui.cysator.kai.status.rank_value",
                        Component.m_237115_("kai.cysator.rank." + rank + ".name"), Domains.name(uni)),
                16769192, -1f));
        // the seat holder by name, or empty
        Component seat = shared.seatHolder().isEmpty() ? Component.m_237115_("gui.cysator.kai.universe.seat_empty")
                : Component.m_237110_(shared.seatMine() ? "gui.cysator.kai.universe.seat_yours"
                        : "gui.cysator.kai.universe.seat", shared.seatHolder());
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.seat"), seat,
                shared.seatMine() ? 16769192 : -1, -1f));
        // energy against its cap, with a fill bar
        int cap = Math.max(1, deep.cap());
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.energy"),
                Component.m_237110_("gui.cysator.kai.energy_amount",
                        Math.round(KaiDeepClient.energy()), deep.cap()),
                -14622465, Math.min(1f, KaiDeepClient.energy() / cap)));
        // Counts ready duties so the row can show ready out of total and switch colour when at
        // least one is ready.
        int ready = 0;
        for (KaiStateS2CPacket.DutyView d : shared.duties()) {
            if (d.ready()) {
                ready++;
            }
        }
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.duties"),
                Component.m_237110_("gui.cysator.kai.status.duties_value", ready, shared.duties().size()),
                ready > 0 ? -9112158 : -6970952, -1f));
        int done = 0;
        for (KaiDeepS2CPacket.RequestView r : deep.requests()) {
            if (r.done()) {
                done++;
            }
        }
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.requests"),
                deep.requests().isEmpty() ? Component.m_237115_("gui.cysator.kai.requests.none")
                        : Component.m_237110_("gui.cysator.kai.status.requests_value",
                                done, deep.requests().size(), deep.streak()),
                done == deep.requests().size() && done > 0 ? -9112158 : -1, -1f));
        // the link and the potential ritual beside it
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.link"),
                deep.linkState() == 0 ? Component.m_237115_("gui.cysator.kai.link.state.none")
                        : Component.m_237110_(deep.linkActive() ? "gui.cysator.kai.status.link_felt"
                                : "gui.cysator.kai.status.link_made", deep.partner()),
                deep.linkActive() ? -9112158 : -1, -1f));
        int left = KaiDeepClient.potentialLeft();
        // Precedence is a running ritual countdown first, then a lit potential timer, then whether
        // awakening already happened today. The colour follows only the lit timer.
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.potential"),
                deep.ritualLeft() >= 0
                        ? Component.m_237110_("gui.cysator.kai.status.potential_ritual", KaiLinkScreen.clock(deep.ritualLeft()))
                        : left > 0 ? Component.m_237110_("gui.cysator.kai.status.potential_lit", KaiLinkScreen.clock(left))
                                : Component.m_237115_(deep.awakenedToday()
                                        ? "gui.cysator.kai.link.state.today" : "gui.cysator.kai.link.state.ready"),
                left > 0 ? -9112158 : -1, -1f));
        // balance carries a bar filled from its value out of 100
        out.add(new Line(Component.m_237115_("gui.cysator.kai.status.balance"),
                Component.m_237110_("gui.cysator.kai.status.balance_value",
                        Component.m_237115_("balance.cysator.band." + KaiCreationScreen.bandKey(deep.band())),
                        deep.balance()),
                -1, deep.balance() / 100f));
        // A negative perk means no teacher row. Otherwise it indexes Perk.values() directly.
        if (deep.perk() >= 0) {
            out.add(new Line(Component.m_237115_("gui.cysator.kai.status.teacher"),
                    Component.m_237110_("gui.cysator.kai.status.teacher_value",
                            KaiMentors.name(uni),
                            Component.m_237115_("kai.cysator.perk." + KaiMentors.Perk.values()[deep.perk()].key() + ".name")),
                    -6970952, -1f));
        }
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mxr, int myr, float partialTick) {
        m_280273_(g);
        // Mouse coordinates are moved into UI space before scaling begins, and these converted
        // values are what the footer and super render receive.
        int mx = (int) toUiX(mxr), my = (int) toUiY(myr);
        beginUiScale(g);
        frame(g, sub());

        List<Line> lines = lines();
        int x = left + 14, vw = w - 28, labelW = 0;
        for (Line l : lines) {
            labelW = Math.max(labelW, UltraUi.width(f_96547_, l.label()) + 10);
        }
        // The label column is the widest label plus 10, capped at half the body width minus 10.
        // With w 380 the body is 352 wide and the cap is 166, which leaves at least 186 for
        // values.
        labelW = Math.min(labelW, vw / 2 - 10);
        int vx = x + labelW, valueW = vw - labelW;
        int y = bodyTop;

        if (lines.isEmpty()) {
            UltraUi.paragraph(g, f_96547_,
                    Component.m_237115_(KaiClient.rank() <= 0
                            ? "gui.cysator.kai.status.not_on_path" : "gui.cysator.kai.status.loading"),
                    x, y + 8, vw, top + h - 40, -6970952);
        }
        for (Line l : lines) {
            // The row height grows with the wrapped value lines, at least 16. Two wrapped lines
            // give max(16, 26) = 26.
            int rows = Math.max(1, UltraUi.wrap(f_96547_, l.value(), valueW).size());
            int rowH = Math.max(16, rows * 10 + 6);
            // Rows that would cross the area 36 above the panel bottom are dropped along with
            // every row after them.
            if (y + rowH > top + h - 36) {
                break; // never spill under the footer
            }
            UltraUi.plain(g, f_96547_, l.label(), x, y + 3, -6970952);
            if (l.bar() >= 0f) {
                // rows with a bar draw it above the value text
                int bw = Math.max(30, valueW);
                UltraUi.bar(g, vx, y + 1, bw, 6, l.bar(), 15774619);
                UltraUi.paragraph(g, f_96547_, l.value(), vx, y + 9, valueW, y + 30, l.colour());
                // A bar row needs 9 for the bar plus 10 per text line plus 4. One line gives 23
                // instead of 16.
                rowH = Math.max(rowH, 9 + rows * 10 + 4);
            } else {
                UltraUi.paragraph(g, f_96547_, l.value(), vx, y + 3, valueW, y + 3 + rows * 10, l.colour());
            }
            y += rowH;
            // The divider sits just above the next row's start, since y has already advanced.
            UltraUi.divider(g, x - 2, y - 2, vw + 4);
        }

        drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    @Override
    public void m_7379_() {
        // Closing clears the screen entirely rather than returning to any parent pane.
        Minecraft.m_91087_().m_91152_(null);
    }

    public static void show() {
        // The screen is opened before the request is sent, so it renders from whatever is cached
        // and refreshes as new state arrives.
        Minecraft.m_91087_().m_91152_(new KaiStatusScreen());
        // ask the server for a fresh status
        KaiScreen.request(KaiService.Action.STATUS, 0L);
    }
}

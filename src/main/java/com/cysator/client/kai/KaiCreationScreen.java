/*
 * Builds and draws a two-column pane of creations taken from the latest KaiDeepClient snapshot.
 * sorted() filters and orders them into shown. m_7856_ turns shown into list rows, sizes the list
 * and the detail box, and adds the filter, Make and favourite buttons. m_88315_ then draws the
 * list, the detail text and the footer each frame. The static chosenId and onlyFavourites outlive
 * any one instance, so a new pane opens on the same choice and filter. current() resolves chosenId
 * against shown, so shown must be filled before the buttons or drawDetail use it.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.KaiDeepS2CPacket.CreationView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Creations: favourites first in the list on the left, the chosen creation's detail beside it,
 * gated rows marked, the balance band in the detail, and "Make" under it.
 */
@OnlyIn(Dist.CLIENT)
public class KaiCreationScreen extends KaiPane {

    /** Last chosen creation. */
    private static String chosenId = "garden";
    /**
     * When true, sorted() drops every creation not marked favourite; the toggle button flips it,
     * and its label names the state a click would switch to.
     */
    private static boolean onlyFavourites = false;

    private UltraList list;
    private List<CreationView> shown = List.of();
    /**
     * Detail box origin and size in UI coordinates, set in m_7856_ and read by m_88315_ and
     * drawDetail.
     */
    private int dx, dy, dw, dh;
    /** Bottom edge of the wrapped text area, so the buttons can sit just below it. */
    private int textBottom;

    public KaiCreationScreen() {
        super(Component.m_237115_("gui.cysator.kai.create.title"), 2);
    }

    /** Used by the audit script to choose a creation before opening. */
    public static void chooseForAudit(String id) {
        chosenId = id;
        onlyFavourites = false;
    }

    /**
     * Returns an empty list before any snapshot. Sorting on !favourite() puts favourites first,
     * since false orders before true, then by ascending rank: non-favourite rank 1, favourite rank
     * 3 and favourite rank 2 come out as fav 2, fav 3, non-fav 1.
     */
    private List<CreationView> sorted() {
        KaiDeepS2CPacket s = KaiDeepClient.state();
        List<CreationView> out = new ArrayList<>();
        if (s != null) {
            for (CreationView c : s.creations()) {
                if (onlyFavourites && !c.favourite()) continue;
                out.add(c);
            }
            out.sort(Comparator.comparing((CreationView c) -> !c.favourite()).thenComparingInt(CreationView::rank));
        }
        return out;
    }

    /**
     * Falls back to the first shown row when chosenId is absent, e.g. filtered out by
     * onlyFavourites, and gives null only when shown is empty; chosenId is left as is, so the
     * choice returns when the filter is lifted.
     */
    private CreationView current() {
        for (CreationView c : shown) if (c.id().equals(chosenId)) return c;
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(460, 262);
        addTabs();
        shown = sorted();

        int lx = left + 12, ly = top + 60;
        // List height leaves 66 under the list for the filter button and the footer.
        int lh = h - (ly - top) - 66;
        List<UltraList.Row> rows = new ArrayList<>();
        int widest = 0;
        int selected = 0;
        for (int i = 0; i < shown.size(); i++) {
            CreationView c = shown.get(i);
            Component name = Component.m_237115_("gui.cysator.kai.create." + c.id() + ".name");
            Component prefix = c.favourite() ? Component.m_237113_("* ").m_7220_(name) : name;
            Component note;
            // Only one note per row, in priority order: closed, then rank too low, then rest time,
            // otherwise the cost.
            if (c.closed()) {
                note = Component.m_237115_("gui.cysator.kai.create.state.closed");
            } else if (KaiClient.rank() < c.rank()) {
                note = Component.m_237110_("gui.cysator.kai.create.state.rank",
                        Component.m_237115_("kai.cysator.rank." + c.rank() + ".short"));
            } else if (c.rest() > 0) {
                note = Component.m_237110_("gui.cysator.kai.create.state.rest", c.rest());
            } else {
                note = Component.m_237110_("gui.cysator.kai.create.state.cost", c.cost());
            }
            // The last argument marks rows that are closed or above the player's rank; ready rows
            // get their own colour.
            rows.add(new UltraList.Row(prefix, note, c.ready() ? -9112158 : -1, c.closed() || KaiClient.rank() < c.rank()));
            widest = Math.max(widest, Math.max(UltraUi.width(f_96547_, prefix), UltraUi.width(f_96547_, note)));
            // selected stays 0 when chosenId is not shown, matching current()'s fallback.
            if (c.id().equals(chosenId)) selected = i;
        }
        // Width is at least min(140, w/3) and grows to the widest text plus 22, capped at 46% of
        // w; with w 460 the floor is 140, the cap 211, and a widest text of 150 gives 172.
        int listW = Math.max(Math.min(140, w / 3), Math.min(widest + 22, (int) (w * 0.46f)));
        // Shares the list height among up to 7 rows, clamped to 20..24; e.g. lh 136 gives 132/3 =
        // 44 → 24 for 3 rows and 132/7 = 18 → 20 for 10 rows. Math.max(1, ...) avoids dividing by
        // zero when there are no rows.
        int listRow = Math.max(20, Math.min(24, (lh - 4) / Math.max(1, Math.min(rows.size(), 7))));
        list = new UltraList(lx, ly, listW, lh, listRow, i -> {
            if (i >= 0 && i < shown.size()) {
                chosenId = shown.get(i).id();
                m_232761_();
            }
        });
        list.setRows(rows);
        // The clamp keeps the index in range; with no rows it selects 0.
        list.select(Math.min(selected, Math.max(0, rows.size() - 1)));

        dx = lx + listW + 8; dy = ly;
        dw = (left + w - 12) - dx;
        // The detail box ends 2 below the filter button's bottom edge (ly + lh + 4 + 18).
        dh = lh + 24;

        Component favLabel = Component.m_237115_(onlyFavourites ? "gui.cysator.kai.create.all" : "gui.cysator.kai.create.favourites_only");
        m_142416_(new UltraButton(lx, ly + lh + 4, Math.min(listW, buttonWidth(favLabel, 60)), 18, favLabel, onlyFavourites
                ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
            onlyFavourites = !onlyFavourites;
            m_232761_();
        }));

        addClose();

        CreationView c = current();
        int fx = dx + 8, fw = (dx + dw - 8) - fx;
        // The button row takes the detail box's last 24; textBottom keeps the text 4 above it.
        int brow = dy + dh - 24;
        textBottom = brow - 4;
        if (c != null) {
            UltraButton make = fitted(Component.m_237115_("gui.cysator.kai.create.make"), fw, UltraUi.Look.ACCENT,
                    () -> KaiDeepClient.ask(0, 0, 0, 0, c.id()));
            if (!c.ready()) make.locked(c.why());
            // Make is right-aligned. Favourite gets the width left of it (at least 40) and sits 4
            // to its left, but never left of fx.
            int mx = (dx + dw - 8) - make.m_5711_();
            make.m_264152_(mx, brow);
            m_142416_(make);

            Component favMark = Component.m_237115_(c.favourite() ? "gui.cysator.kai.create.unfavourite" : "gui.cysator.kai.create.favourite");
            UltraButton fav = fitted(favMark, Math.max(40, mx - 4 - fx), UltraUi.Look.NORMAL,
                    () -> KaiDeepClient.ask(1, 0, 0, 0, c.id()));
            fav.m_264152_(Math.max(fx, mx - 4 - fav.m_5711_()), brow);
            m_142416_(fav);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int mx = (int) toUiX(mouseX), my = (int) toUiY(mouseY);
        beginUiScale(g);
        frame(g, sub());
        list.render(g, mx, my);
        // With nothing shown, rank 0 or less means "not on the path"; otherwise the favourites
        // filter is taken to have emptied the list.
        if (shown.isEmpty()) {
            Component none = Component.m_237115_(KaiClient.rank() <= 0 ? "gui.cysator.kai.create.not_on_path"
                    : "gui.cysator.kai.create.no_favourites");
            UltraUi.paragraph(g, f_96547_, none, left + 18, top + 90, w / 3 - 12, top + h - 40, -6970952);
        }
        UltraUi.inset(g, dx, dy, dw, dh);
        drawDetail(g);
        drawFooter(g, mx, my);
        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    private void drawDetail(GuiGraphics g) {
        CreationView c = current();
        if (c == null) return;
        int tx = dx + 8, ty = dy + 7;
        int tw = dw - 16;
        // Shrink to fit so a long description stays inside its box.
        int available = textBottom - ty;
        float fit = 1f;
        // Tries scales from 1 down to 0.5, measuring with null graphics at wrap width tw / s, so
        // smaller text wraps wider. If nothing fits, 0.5 is kept. E.g. tw 200 and available 150: a
        // height of 170 at scale 0.8 (wrap 250) gives 136, which fits.
        for (float s : new float[]{1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
            fit = s;
            if (detail(null, c, (int) (tw / s)) * s <= available) break;
        }
        // Scales about the text origin so the drawn layout matches the measured one; popping
        // restores the pose for later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, ty, 0);
        g.m_280168_().m_85841_(fit, fit, 1);
        detail(g, c, (int) (tw / fit));
        g.m_280168_().m_85849_();
    }

    /**
     * Returns the bottom y in unscaled units, which drawDetail multiplies by the scale when
     * measuring.
     */
    private int detail(GuiGraphics g, CreationView c, int tw) {
        Component name = Component.m_237115_("gui.cysator.kai.create." + c.id() + ".name");
        int y = header(g, name, tw, c.closed());

        y = paragraph(g, Component.m_237115_("gui.cysator.kai.create." + c.id() + ".desc"), tw, y, -1778464) + 4;

        y = paragraph(g, Component.m_237110_("gui.cysator.kai.create.price", c.cost()), tw, y, -14622465);
        y = paragraph(g, Component.m_237110_("gui.cysator.kai.create.needs",
                Component.m_237115_("kai.cysator.rank." + c.rank() + ".name")), tw, y,
                KaiClient.rank() >= c.rank() ? -6970952 : -38037);
        y = paragraph(g, Component.m_237110_("gui.cysator.kai.create.made", c.made()), tw, y, -6970952);

        KaiDeepS2CPacket s = KaiDeepClient.state();
        if (s != null) {
            y = paragraph(g, Component.m_237110_("gui.cysator.kai.create.balance",
                    Component.m_237115_("balance.cysator.band." + bandKey(s.band()))), tw, y + 2, -6970952);
        }

        // At most one status line: closed first, then the server's reason when not ready, then a
        // ready line; a not-ready creation with a null reason gets none.
        if (c.closed()) {
            y = paragraph(g, Component.m_237115_("gui.cysator.kai.create.closed_line"), tw, y + 2, -38037);
        } else if (!c.ready() && c.why() != null) {
            y = paragraph(g, c.why(), tw, y + 2, -38037);
        } else if (c.ready()) {
            y = paragraph(g, Component.m_237115_("gui.cysator.kai.create.ready_line"), tw, y + 2, -9112158);
        }
        return y;
    }

    /**
     * Any band outside 0..3, negatives included, maps to "overflowing".
     */
    static String bandKey(int band) {
        return switch (band) {
            case 0 -> "starved";
            case 1 -> "waning";
            case 2 -> "steady";
            case 3 -> "thriving";
            default -> "overflowing";
        };
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets handle clicks first; only unclaimed clicks reach the list, in UI coordinates.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        return list.click(toUiX(mouseX), toUiY(mouseY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return list.scroll(toUiX(mouseX), toUiY(mouseY), delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }
}

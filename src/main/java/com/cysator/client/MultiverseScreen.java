/*
 * Shows a server-supplied view of the universes and the planets of one selected universe, and lets
 * the player ask for another universe's ledger or travel to a planet. Each view packet arrives
 * through receive, which either updates the open screen or opens a new one. accept stores the
 * packet and picks a default planet, and a widget rebuild then lays out the grid, the planet list
 * and the buttons from it. Clicks send action packets back to the server, and its answer arrives
 * as a new view through receive. The `waiting` flag and the `chosen` planet id are shared between
 * these steps.
 */
package com.cysator.client;

import com.cysator.client.divine.DomainClient;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.multiverse.PlanetView;
import com.cysator.net.AngelStaffActionC2SPacket;
import com.cysator.net.MultiverseActionC2SPacket;
import com.cysator.net.MultiverseViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Multiverse Explorer: a ledger of the universes and, for the selected one, a table
 * of its planets. The normal view allows travel; the insight view is read-only and
 * carries extra planet detail.
 */
@OnlyIn(Dist.CLIENT)
public class MultiverseScreen extends ScaledScreen {

    /**
     * A mode equal to this marks the read-only insight view; any other mode is the normal travel
     * view.
     */
    private static final int MODE_INSIGHT = 1;
    /**
     * A source equal to this gets no back button; any other source is treated as opened from the
     * angel staff and is offered a way back.
     */
    private static final int SOURCE_WHIS = 0;
    /**
     * Column count of the universe grid, shared by the button layout, the markers and the summary
     * width.
     */
    private static final int COLUMNS = 3;
    /**
     * How long a server message stays visible after it arrives, in milliseconds.
     */
    private static final long MESSAGE_MS = 6000;

    /**
     * The latest server view, replaced whole by accept; every layout and draw step reads from it.
     */
    private MultiverseViewS2CPacket view;
    /**
     * Id of the planet shown in the detail pane; Long.MIN_VALUE means none, which makes planet()
     * return null.
     */
    private long chosen = Long.MIN_VALUE;
    /**
     * True from a universe request until the next accepted view; it blocks further requests and
     * shows the charting text over the list.
     */
    private boolean waiting;

    /**
     * Panel bounds in UI units, recomputed on every layout pass.
     */
    private int left, top, w, h;
    /**
     * Grid origin and cell size; drawMarkers recomputes button positions from these, so they must
     * match the layout pass.
     */
    private int gridX, gridY, cell, cellH;
    /**
     * Planet list pane (px, py, pw, ph) and detail pane x and width; the detail pane reuses py and
     * ph so both panes share one top and height.
     */
    private int px, pw, py, ph, dx, dw;
    private UltraList planets;
    private Component message;
    private long messageUntil;

    public MultiverseScreen(MultiverseViewS2CPacket first) {
        // The title is fixed here by mode, and receive only reuses an open screen of the same
        // mode, so the title never goes stale.
        super(Component.m_237115_(first.mode() == MODE_INSIGHT
                ? "gui.cysator.insight.title" : "gui.cysator.multiverse.title"));
        accept(first);
    }

    /** Open a fresh Multiverse holding the given view, unless one with the same mode and
     *  source is already open, in which case that screen is updated in place. */
    public static void receive(MultiverseViewS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the packet is dropped and no screen opens.
        if (mc.f_91074_ == null) return;

        if (mc.f_91080_ instanceof MultiverseScreen open) {
            // Only a view with the same mode and source refreshes in place; any other view
            // replaces the screen, which also resets its selection and message.
            if (open.view.mode() == packet.mode() && open.view.source() == packet.source()) {
                open.accept(packet);
                open.m_232761_();      // re-point the vanilla widgets at the new rows
                return;
            }
        }
        mc.m_91152_(new MultiverseScreen(packet));
    }

    /**
     * Takes a new view: the pending request ends, and the planet selection is kept if the new list
     * still holds it.
     */
    private void accept(MultiverseViewS2CPacket packet) {
        this.view = packet;
        this.waiting = false;
        // Default the planet table to the first world in the freshly-viewed ledger.
        if (planet() == null && !packet.planets().isEmpty()) chosen = packet.planets().get(0).id();
        // A message only replaces the old one when the packet carries one, so a message without a
        // new one keeps its original expiry.
        if (packet.message() != null) {
            this.message = packet.message();
            this.messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
    }

    /**
     * True for the read-only view, which hides travel and adds position, population, exploration
     * and regrowth lines.
     */
    private boolean insight() { return view.mode() == MODE_INSIGHT; }

    /**
     * Linear search for the chosen id; null when the list is empty or holds no match, including
     * while chosen is the Long.MIN_VALUE sentinel.
     */
    private PlanetView planet() {
        for (var p : view.planets()) if (p.id() == chosen) return p;
        return null;
    }

    @Override
    protected void m_7856_() {
        // Runs on first open and on every rebuild, so all widgets are recreated from the current
        // view each time.
        super.m_7856_();
        int uiW = getUiWidth();
        int uiH = getUiHeight();
        // Width is clamped to 310..450 and height to 220..252; e.g. a UI width of 400 gives w =
        // 388, centred with left = 6.
        w = Math.max(310, Math.min(450, uiW - 12));
        h = Math.max(220, Math.min(252, uiH - 10));
        left = (uiW - w) / 2;
        top = (uiH - h) / 2;

        int headerBottom = top + 40;
        int footer = top + h - 34;

        // Universe grid — three columns.
        cell = Math.max(22, Math.min(30, (w - 24) / 15));
        // Cell width is (w - 24) / 15 clamped to 22..30: w = 450 gives 28, while w = 310 gives 19,
        // which is raised to 22.
        cellH = 20;
        gridX = left + 12;
        gridY = headerBottom + 12;
        for (int i = 0; i < view.universes().size(); i++) {
            var u = view.universes().get(i);
            // Row-major placement with a 2-unit gap: index 4 lands in column 1, row 1, at gridX +
            // cell + 2, gridY + 22.
            int bx = gridX + (i % COLUMNS) * (cell + 2);
            int by = gridY + (i / COLUMNS) * (cellH + 2);
            // Each button captures its own universe id; the currently selected universe is drawn
            // with the selected look.
            var button = new UltraButton(bx, by, cell, cellH,
                    Component.m_237113_(String.valueOf(u.id())),
                    u.id() == view.selected() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> viewUniverse(u.id()));
            m_142416_(button);
        }

        // Planet table — planet list on the left, detail on the right.
        int gridW = COLUMNS * (cell + 2) - 2;
        px = gridX + gridW + 10;
        // The list takes 45% of the space right of the grid, at least 110; e.g. left 0, w 450,
        // cell 28 gives px 110 and pw (438 - 110) * 45 / 100 = 147.
        pw = Math.max(110, ((left + w - 12) - px) * 45 / 100);
        py = headerBottom;
        ph = footer - headerBottom;
        // The row index maps straight into view.planets() because the rows below are built in the
        // same order; the rebuild then re-highlights the row and relocks travel.
        planets = new UltraList(px, py, pw, ph, 20, row -> {
            chosen = view.planets().get(row).id();
            m_232761_();
        });
        List<UltraList.Row> rows = new ArrayList<>();
        // Stays -1 when the chosen planet is not in the list, such as while a universe request is
        // pending.
        int pick = -1;
        for (int i = 0; i < view.planets().size(); i++) {
            var p = view.planets().get(i);
            // Destroyed planets are red, planets with a travel note cyan, all others white.
            int colour = p.destroyed() ? 0xFFFF6B6B : (p.note() != null ? 0xFF20E0FF : 0xFFFFFFFF);
            rows.add(new UltraList.Row(Component.m_237113_(p.name()),
                    Component.m_237110_("gui.cysator.multiverse.row_type", p.type(), p.tier()),
                    colour, false));
            if (p.id() == chosen) pick = i;
        }
        planets.setRows(rows);
        planets.select(pick);
        // The detail pane starts 8 units right of the list and runs to the panel's inner right
        // edge.
        dx = px + pw + 8;
        dw = (left + w - 12) - dx;

        // Resolved once here to decide whether the travel button is locked.
        PlanetView chosenPlanet = planet();

        // Only the normal view can travel; the insight view is read-only.
        if (!insight()) {
            UltraButton travel = new UltraButton(dx + dw - 86, footer - 22, 80, 18,
                    Component.m_237115_("gui.cysator.multiverse.travel"), UltraUi.Look.ACCENT, this::travel);
            // A locked button shows its reason: no planet chosen, or the planet's own note
            // explaining why travel is barred.
            if (chosenPlanet == null) travel.locked(Component.m_237115_("gui.cysator.angel_staff.pick_world"));
            else if (chosenPlanet.note() != null) travel.locked(chosenPlanet.note());
            m_142416_(travel);
        }

        // Footer buttons sit 30 units above the panel bottom, clear of the message line drawn at
        // 25.
        int by = top + h - 30;
        m_142416_(new UltraButton(left + w - 70, by, 58, 18,
                Component.m_237115_("gui.cysator.close"), UltraUi.Look.NORMAL, this::m_7379_));

        // Opened from the angel staff — offer the way back.
        if (view.source() != SOURCE_WHIS) {
            // Sends the angel staff "open" action with empty arguments; this screen does not close
            // itself here.
            m_142416_(new UltraButton(left + w - 134, by, 58, 18,
                    Component.m_237115_("gui.cysator.angel_staff.back"), UltraUi.Look.NORMAL,
                    () -> UltraNetwork.toServer(new AngelStaffActionC2SPacket("open", "", 0L))));
        }
    }

    private void viewUniverse(int universe) {
        // Clicking the universe already shown, or clicking while a request is pending, sends
        // nothing.
        if (universe == view.selected() || waiting) return;
        waiting = true;
        chosen = Long.MIN_VALUE;     // hold off the detail pane until the new ledger lands
        // Action 0 asks for another universe's ledger; the planet id is unused and sent as 0.
        UltraNetwork.toServer(new MultiverseActionC2SPacket(
                0, view.mode(), view.source(), universe, 0L));
    }

    private void travel() {
        PlanetView p = planet();
        // Repeats the button's lock check, so no travel is sent for a missing or noted planet.
        if (p == null || p.note() != null) return;
        // Action 1 requests travel to the planet in the currently selected universe.
        UltraNetwork.toServer(new MultiverseActionC2SPacket(
                1, view.mode(), view.source(), view.selected(), p.id()));
        // The screen closes straight after sending, without waiting for any answer.
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float pt) {
        m_280273_(gfx);
        // Mouse positions are converted to UI units because everything between beginUiScale and
        // endUiScale is drawn in those units.
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);
        beginUiScale(gfx);
        UltraUi.panel(gfx, UltraUi.Theme.MULTIVERSE, left, top, w, h);
        UltraUi.centered(gfx, this.f_96547_, this.f_96539_, left + w / 2, top + 12, 0xFFFFD35A);

        // Where the player stands, if anywhere.
        Component where = view.here() > 0
                ? Component.m_237110_("gui.cysator.multiverse.domain.here", Domains.title(view.here()))
                : Component.m_237115_("gui.cysator.multiverse.subtitle");
        UltraUi.centered(gfx, this.f_96547_, where, left + w / 2, top + 25, 0xFF20E0FF);

        UltraUi.plain(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.universes"), gridX, top + 40, 0xFFFFFFFF);
        // The universe summary is drawn under the grid, which holds the selected universe's name,
        // rulers and status.
        drawUniverseSummary(gfx);

        // The list draws first so the charting or empty text lands on top of it.
        planets.render(gfx, mx, my);
        if (waiting) {
            UltraUi.centered(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.charting"),
                    px + pw / 2, py + ph / 2 - 4, 0xFFFFD35A);
        } else if (view.planets().isEmpty()) {
            UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.no_planets"),
                    px + 6, py + 6, pw - 12, py + ph - 4, 0xFF95A1B8);
        }

        UltraUi.inset(gfx, dx, py, dw, ph);
        drawPlanet(gfx);

        // The message hides once its time has passed; it is not cleared, only skipped.
        if (message != null && Util.m_137550_() < messageUntil) {
            UltraUi.plain(gfx, this.f_96547_, message, left + 12, top + h - 25, 0xFF20E0FF);
        }

        // Widgets get the converted coordinates so their hover checks match the scaled layout.
        super.m_88315_(gfx, mx, my, pt);
        // Markers draw after the widgets so the underline and visited square appear on top of the
        // grid buttons.
        drawMarkers(gfx);
        endUiScale(gfx);
    }

    /* ========================================================================= */
    /* Grid markers                                                               */
    /* ========================================================================= */

    /** Where the player stands, and which universes have been visited. */
    private void drawMarkers(GuiGraphics gfx) {
        for (int i = 0; i < view.universes().size(); i++) {
            var u = view.universes().get(i);
            // Same position maths as the layout pass; if one changes, the other must change with
            // it, or markers drift off their buttons.
            int bx = gridX + (i % COLUMNS) * (cell + 2);
            int by = gridY + (i / COLUMNS) * (cellH + 2);
            // Current location — an underline in the accent colour.
            if (u.id() == view.here()) {
                // A 2-unit-tall underline inset 2 units from each side, 2 units above the cell
                // bottom.
                gfx.m_280509_(bx + 2, by + cellH - 4, bx + cell - 2, by + cellH - 2, 0xFF20E0FF);
            }
            if (u.visited()) {
                // A 3 by 3 square in the cell's top-right corner.
                gfx.m_280509_(bx + cell - 5, by + 2, bx + cell - 2, by + 5, 0xFFFFD35A);
            }
        }
    }

    /* ========================================================================= */
    /* Panels                                                                     */
    /* ========================================================================= */

    /** Name, rulers and charted count for the selected universe. */
    private void drawUniverseSummary(GuiGraphics gfx) {
        int x = gridX;
        // Text starts below four grid rows (twelve buttons at three columns) plus 6 units of
        // space.
        int y = gridY + 4 * (cellH + 2) + 6;
        int width = COLUMNS * (cell + 2) - 2;
        MultiverseViewS2CPacket.UniverseRow u = null;
        // Finds the selected universe's row; with none, nothing is drawn.
        for (var c : view.universes()) if (c.id() == view.selected()) u = c;
        if (u == null) return;
        // Same limit as the footer line in the layout pass, so wrapped text stops above the footer
        // buttons.
        int bottom = top + h - 34;

        // When no domain is found, only the name, home, chart and visited lines can appear.
        Domains.Domain domain = Domains.of(u.id());
        UltraUi.text(gfx, this.f_96547_, Domains.name(u.id()), x, y, 0xFFFFD35A);
        y += 12;
        if (domain != null) {
            // Each paragraph returns the y below what it drew, so the following lines stack under
            // any wrapped text.
            y = UltraUi.paragraph(gfx, this.f_96547_, Domains.rulers(u.id()), x, y, width, bottom, 0xFFFFFFFF);
            y = UltraUi.paragraph(gfx, this.f_96547_, domain.epithet(), x, y, width, bottom, 0xFF95A1B8);
            y += 2;
        }
        // Universe 7 is home.
        if (u.id() == 7) {
            y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.home"),
                    x, y, width, bottom, 0xFF20E0FF);
        }
        // A negative count means the universe is uncharted.
        if (u.known() < 0) {
            y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.uncharted"),
                    x, y, width, bottom, 0xFFFFFFFF);
        } else {
            // The count never shows fewer than the listed planets: known 3 with 5 planets listed
            // shows 5.
            int charted = Math.max(u.known(), view.planets().size());
            y = UltraUi.paragraph(gfx, this.f_96547_,
                    Component.m_237110_("gui.cysator.multiverse.charted", charted),
                    x, y, width, bottom, 0xFFFFFFFF);
        }
        if (u.visited()) {
            y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.multiverse.visited"),
                    x, y, width, bottom, 0xFFFFD35A);
        }
        if (domain != null && Domains.ours(u.id())) {
            // Shows a charted or unknown sanctuary line in a different colour, naming the domain's
            // world.
            boolean charted = DomainClient.charted(u.id());
            UltraUi.paragraph(gfx, this.f_96547_,
                    Component.m_237110_(charted
                            ? "gui.cysator.multiverse.domain.sanctuary"
                            : "gui.cysator.multiverse.domain.sanctuary_unknown", domain.worldName()),
                    x, y, width, bottom, charted ? 0xFF74F5A2 : 0xFF6C7587);
        }
    }

    /** Detail pane for the selected planet. The insight view adds position and more. */
    private void drawPlanet(GuiGraphics gfx) {
        PlanetView p = planet();
        int x = dx + 7;
        int width = dw - 14;
        // The normal view reserves 26 units at the bottom for the travel button; the insight view,
        // having none, only keeps 4.
        int bottom = py + ph - (insight() ? 4 : 26);
        // With no planet chosen, for example while a new ledger is being charted, only a prompt is
        // shown.
        if (p == null) {
            UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.angel_staff.pick_world"),
                    x, py + 7, width, bottom, 0xFF95A1B8);
            return;
        }
        int y = py + 6;
        UltraUi.text(gfx, this.f_96547_, Component.m_237113_(p.name()), x, y,
                p.destroyed() ? 0xFFFF6B6B : 0xFFFFD35A);
        y += 12;
        // The generated name line appears only when it is not empty.
        if (!p.generatedName().isEmpty()) {
            y = UltraUi.paragraph(gfx, this.f_96547_,
                    Component.m_237110_("gui.cysator.insight.charted_as", p.generatedName()),
                    x, y, width, bottom, 0xFF95A1B8);
        }
        // The divider sits directly under the name block, and the lines that follow start 5 units
        // lower.
        UltraUi.divider(gfx, dx + 5, y, dw - 10);
        y += 5;

        y = line(gfx, x, y, width, bottom, "gui.cysator.insight.type", Component.m_237113_(p.type()), 0xFFFFFFFF);
        y = line(gfx, x, y, width, bottom, "gui.cysator.insight.tier", Component.m_237113_(String.valueOf(p.tier())), 0xFFFFFFFF);
        y = line(gfx, x, y, width, bottom, "gui.cysator.insight.universe", Domains.title(p.universe()), 0xFFFFFFFF);

        // Insight only: exact block position and its 256-block region.
        if (insight()) {
            // Region is floorDiv by 256, so negatives round down: x = 300 gives region 1, x = -1
            // gives region -1.
            y = line(gfx, x, y, width, bottom, "gui.cysator.insight.position",
                    Component.m_237110_("gui.cysator.insight.position_value",
                            p.x(), p.z(),
                            java.lang.Math.floorDiv(p.x(), 256), java.lang.Math.floorDiv(p.z(), 256)),
                    0xFFFFFFFF);
            if (!p.population().isEmpty()) {
                y = line(gfx, x, y, width, bottom, "gui.cysator.insight.population",
                        Component.m_237113_(p.population()), 0xFFFFFFFF);
            }
        }

        // The sovereignty text uses the colour supplied by the planet itself.
        y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237113_(p.sovereignty()),
                x, y, width, bottom, p.sovereigntyColour());
        if (p.destroyed()) {
            y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.insight.destroyed"),
                    x, y, width, bottom, 0xFFFF6B6B);
        } else if (p.protectedWorld()) {
            y = UltraUi.paragraph(gfx, this.f_96547_, Component.m_237115_("gui.cysator.insight.protected"),
                    x, y, width, bottom, 0xFF74F5A2);
        }

        if (insight()) {
            // Exploration status is shown only for landable, undestroyed planets.
            if (p.landable() && !p.destroyed()) {
                y = UltraUi.paragraph(gfx, this.f_96547_,
                        Component.m_237115_(p.explored()
                                ? "gui.cysator.insight.explored" : "gui.cysator.insight.unexplored"),
                        x, y, width, bottom, 0xFF95A1B8);
            }
            // Insight only: regrowth details.
            if (!p.regrowth().isEmpty()) {
                y = line(gfx, x, y, width, bottom, "gui.cysator.insight.regrowth",
                        Component.m_237113_(p.regrowth()), 0xFF74F5A2);
            }
        }

        // Travel status: fine when there is no note, otherwise the note says why not.
        Component travel = p.note() == null
                ? Component.m_237115_("gui.cysator.insight.travel_ok")
                : p.note();
        // Drawn 2 units below the last line; the note doubles as the reason travel is refused.
        UltraUi.paragraph(gfx, this.f_96547_,
                Component.m_237110_("gui.cysator.insight.travel", travel),
                x, y + 2, width, bottom, p.note() == null ? 0xFF74F5A2 : 0xFFFF6B6B);
    }

    /** A "label value" line that wraps rather than overflowing the pane or the screen. */
    private int line(GuiGraphics gfx, int x, int y, int width, int bottom,
                     String key, Component value, int colour) {
        // When even one 9-unit line no longer fits above bottom, nothing is drawn and y is
        // returned unchanged.
        if (y + 9 > bottom) return y;
        Component label = Component.m_237115_(key);
        UltraUi.plain(gfx, this.f_96547_, label, x, y, 0xFF95A1B8);
        int after = x + UltraUi.width(this.f_96547_, label) + 4;
        // The value wraps in the width left after the label and a 4-unit gap; the result is at
        // least y + 10, so a short value still moves the next line down one row.
        return Math.max(y + 10, UltraUi.paragraph(gfx, this.f_96547_, value,
                after, y, width - (after - x), bottom, colour));
    }

    /* ========================================================================= */
    /* Input                                                                      */
    /* ========================================================================= */

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first; the planet list only sees clicks they did not take, in UI
        // units.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        return planets.click(toUiX(mouseX), toUiY(mouseY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The planet list gets scroll first, and only unused scroll reaches the screen.
        if (planets.scroll(toUiX(mouseX), toUiY(mouseY), delta)) return true;
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}

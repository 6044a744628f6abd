/*
 * Shows a client-side book screen with six tabs: a Path tab built from the server's
 * AngelPathStateS2CPacket, and five career tabs built from pages of an AngelCareerS2CPacket
 * matched by id. Server packets arrive through receive and career, which replace the held packet,
 * post a timed notice and call m_232761_. m_7856_ then lays out the tab row, the list, the footer
 * buttons and the wrapping action cards from that state, and records the geometry that the drawing
 * methods read. Action buttons send requests to the server rather than changing state locally.
 * Static fields carry the last used tab and a pending requested tab from one screen instance to
 * the next.
 */
package com.cysator.client;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.angel.AngelClient;
import com.cysator.client.divine.DomainClient;
import com.cysator.client.divine.Fitting;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.net.AngelCareerS2CPacket;
import com.cysator.net.AngelPathActionC2SPacket;
import com.cysator.net.AngelPathStateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AngelPathScreen extends ScaledScreen {

    /**
     * Tab indices double as indexes into PAGE_IDS, TAB_KEYS and chosen, so all three must keep six
     * entries in this order.
     */
    public static final int TAB_PATH = 0, TAB_CAREER = 1, TAB_ARTS = 2,
            TAB_TEACHING = 3, TAB_TABLE = 4, TAB_LEDGER = 5;

    /**
     * Career page ids matched against AngelCareerS2CPacket.Page.id(). Slot 0 is empty because the
     * Path tab reads the path state packet, and page() returns null for it before this array is
     * consulted.
     */
    private static final String[] PAGE_IDS =
            { "", "career", "arts", "teaching", "table", "ledger" };
    private static final String[] TAB_KEYS =
            { "path", "career", "arts", "teaching", "table", "ledger" };

    /**
     * A notice stays visible until the current time plus this many milliseconds. It is shown again
     * only when a newer packet carries a message.
     */
    private static final long MESSAGE_MS = 7000L;
    /**
     * Shared by every screen instance and pre-incremented before each send, so the first action
     * sent carries 1.
     */
    private static long sequence;

    // The tab a player last used, recalled when the book is opened normally
    private static int rememberedTab;
    // An explicit tab requested before the screen has been built
    private static int wanted = -1;

    private AngelPathStateS2CPacket view;
    private AngelCareerS2CPacket career;
    private int tab;
    private int selected;
    /**
     * The entry last picked on each tab, kept per tab so switching tabs does not lose the choice.
     * It is never shrunk when a page gets fewer entries; entry() and m_7856_ clamp it when
     * reading.
     */
    private final int[] chosen = new int[6];

    /**
     * Panel rectangle in UI-scaled coordinates, recomputed by m_7856_ from the current UI size.
     */
    private int left, top, w, h;
    /**
     * Detail pane rectangle to the right of the list; drawDetail and the card packing both read
     * it.
     */
    private int dx, dy, dw, dh;
    private UltraList list;

    /**
     * -1 means no hue swatch is drawn this layout; m_7856_ sets a real x only when the attire
     * controls are added.
     */
    private int swatchX = -1, swatchY;
    /**
     * Lowest y the detail text may reach before it would overlap the card rows packed at the
     * bottom of the pane.
     */
    private int textBottom;
    /**
     * Right limit for footer text, kept 6 pixels clear of the leftmost footer button.
     */
    private int footerRight;

    private Component message;
    private long messageUntil;
    /**
     * Set each frame by drawFooter when the notice did not fit, so the next render offers the full
     * text as a hover.
     */
    private boolean messageCut;

    /**
     * Passing first=true makes selected follow the current stage. An explicit wanted tab beats the
     * remembered one and is cleared straight away, so a request applies to a single opening. The
     * screen then asks the career side for its pages.
     */
    public AngelPathScreen(AngelPathStateS2CPacket view) {
        super(Component.m_237115_("gui.cysator.angel_path.title"));
        accept(view, true);
        this.career = AngelClient.career();
        this.tab = wanted >= 0 ? wanted : rememberedTab;
        wanted = -1;
        AngelClient.request("open", 0L);
    }

    /**
     * Packets with no player present are dropped. An open book is updated in place. Otherwise the
     * book opens only when the packet asks for it, and a bare message goes to the player instead.
     */
    public static void receive(AngelPathStateS2CPacket packet) {
        Minecraft game = Minecraft.m_91087_();
        if (game.f_91074_ == null) return;
        if (game.f_91080_ instanceof AngelPathScreen open) {
            open.accept(packet, false);
            open.m_232761_();
        } else if (packet.open()) {
            game.m_91152_(new AngelPathScreen(packet));
        } else if (packet.message() != null) {
            game.f_91074_.m_5661_(packet.message(), true);
        }
    }

    public static void request(AngelPath.Action action) {
        // The action is sent as its enum ordinal, so client and server must share the order of
        // AngelPath.Action.
        UltraNetwork.toServer(new AngelPathActionC2SPacket(action.ordinal(), ++sequence));
    }

    /** Opens the book on a page. */
    public static void openOn(int tab) {
        // Clamped to a valid tab, so openOn(9) gives 5 and openOn(-2) gives 0. The tab is not
        // applied here; the constructor reads wanted when the server's reply opens the book.
        wanted = Math.max(0, Math.min(PAGE_IDS.length - 1, tab));
        request(AngelPath.Action.OPEN);
    }

    /** Remembers a page for the next time the book opens. */
    public static void want(int tab) {
        // Unlike openOn, sends nothing. The value waits for whatever opens the screen next.
        wanted = Math.max(0, Math.min(PAGE_IDS.length - 1, tab));
    }

    /** Applies a career reply, following the server's page focus. */
    public void career(AngelCareerS2CPacket packet) {
        // The career packet is replaced wholesale. A message restarts the notice timer.
        this.career = packet;
        if (packet.message() != null) {
            this.message = packet.message();
            this.messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
        // An out-of-range focus, such as -1, leaves the current tab untouched. A valid focus also
        // becomes the remembered tab for the next opening.
        if (packet.focus() >= 0 && packet.focus() < PAGE_IDS.length) {
            this.tab = packet.focus();
            rememberedTab = this.tab;
        }
        m_232761_();
    }

    private void accept(AngelPathStateS2CPacket packet, boolean first) {
        // Compared before view is overwritten. For the first packet, view is still null and
        // advanced is false; the first flag covers that case instead. Selection moves to stage+1
        // clamped to 1..7: stage 0 selects stage 1, stage 3 selects 4, and stage 7 stays on 7.
        boolean advanced = view != null && packet.stage() != view.stage();
        view = packet;
        // Follow the stage to the page the player now needs, but let a manual
        // choice stick until the stage itself actually changes
        if (first || advanced)
            selected = Math.max(1, Math.min(7, packet.stage() + 1));
        // A packet without a message leaves any running notice as it is.
        if (packet.message() != null) {
            message = packet.message();
            messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
    }

    private static Component teacherName() {
        Domains.Domain teacher = DomainClient.teacherDomain();
        // Tints the teacher's name with its secondary colour mixed 20% toward white.
        int colour = UltraUi.mix(teacher.secondary(), 0xFFFFFF, 0.20f);
        return teacher.angel().display().m_6881_()
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(colour)));
    }

    /**
     * Linear search by stage number rather than list position; returns null when the packet has no
     * such stage.
     */
    private AngelPathStateS2CPacket.StageView stage(int number) {
        for (AngelPathStateS2CPacket.StageView v : view.stages())
            if (v.number() == number) return v;
        return null;
    }

    private AngelCareerS2CPacket.Page page() {
        // Null on the Path tab and until the first career packet has arrived.
        if (career == null || tab <= 0) return null;
        for (AngelCareerS2CPacket.Page page : career.pages())
            if (PAGE_IDS[tab].equals(page.id())) return page;
        return null;
    }

    private java.util.List<AngelCareerS2CPacket.Entry> entries() {
        AngelCareerS2CPacket.Page page = page();
        return page == null ? java.util.List.of() : page.entries();
    }

    private AngelCareerS2CPacket.Entry entry() {
        var all = entries();
        if (all.isEmpty()) return null;
        // Clamps the remembered choice into range: chosen 4 on a three-entry page gives index 2.
        return all.get(Math.max(0, Math.min(all.size() - 1, chosen[tab])));
    }

    /**
     * Maps tones 1 to 4 to fixed colours. Any other value, including 0, falls back to the default.
     */
    private static int tone(int tone) {
        return switch (tone) {
            case 1 -> 0xFF74F5A2;
            case 2 -> 0xFF20E0FF;
            case 3 -> 0xFFFF6B6B;
            case 4 -> 0xFFFFD35A;
            default -> 0xFFFFFFFF;
        };
    }

    @Override protected int getMinGuiWidth() { return 340; }
    @Override protected int getMinGuiHeight() { return 276; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int uiW = getUiWidth(), uiH = getUiHeight();
        // Width tracks the UI width less 12, within 328..460. A UI 400 wide gives 388. A UI 300
        // wide still gives 328, wider than the UI.
        this.w = Math.max(328, Math.min(460, uiW - 12));
        // Height is held within 266..280, so a UI 300 tall gives 280.
        this.h = Math.max(266, Math.min(280, uiH - 8));
        this.left = (uiW - w) / 2;
        this.top = (uiH - h) / 2;

        // Tabs that do not fit measure down so the row keeps its edges
        int tabsY = top + 38;
        // Natural width of each tab is its label plus 14 padding, and total adds a 3-pixel gap per
        // tab.
        int[] widths = new int[TAB_KEYS.length];
        int total = 0;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            widths[i] = UltraUi.width(this.f_96547_,
                    Component.m_237115_("gui.cysator.angel2.tab." + TAB_KEYS[i])) + 14;
            total += widths[i] + 3;
        }
        int room = w - 24;
        // Only the label widths shrink, not the fixed gaps. With room 436 and total 496, the
        // factor is (436-18)/(496-18), about 0.87.
        float shrink = total > room
                ? (float) (room - 3 * TAB_KEYS.length) / (total - 3 * TAB_KEYS.length) : 1f;
        int tabX = left + 12;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final int page = i;
            // The 30-pixel floor can leave the row wider than room when labels are very long.
            int width = Math.max(30, Math.round(widths[i] * shrink));
            Component label = Component.m_237115_("gui.cysator.angel2.tab." + TAB_KEYS[i]);
            UltraButton button = new UltraButton(tabX, tabsY, width, 16, label,
                    tab == i ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> { tab = page; rememberedTab = page; m_232761_(); });
            // A label trimmed by shrinking gets its full text as a tooltip.
            if (UltraUi.width(this.f_96547_, label) > width - 8)
                button.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(label));
            m_142416_(button);
            tabX += width + 3;
        }

        // The list and its detail pane
        int listX = left + 12;
        int listY = tabsY + 20;
        // The list leaves 54 pixels below for the footer. With listY 58 below top and h=266, listH
        // is 154.
        int listH = h - (listY - top) - 54;
        java.util.List<UltraList.Row> rows = new java.util.ArrayList<>();
        int index = 0, widest = 0;

        if (tab == TAB_PATH) {
            for (int i = 0; i < view.stages().size(); i++) {
                AngelPathStateS2CPacket.StageView v = view.stages().get(i);
                Component name = Component.m_237113_(v.number() + ". ")
                        .m_7220_(Component.m_237115_("angelpath.cysator.stage." + v.number() + ".name"));
                Component status = Component.m_237115_(v.status() == 2 ? "gui.cysator.angel_path.done"
                        : v.status() == 1 ? "gui.cysator.angel_path.current" : "gui.cysator.angel_path.locked");
                rows.add(new UltraList.Row(name, status,
                        v.status() == 2 ? 0xFF74F5A2 : 0xFFFFFFFF, v.status() == 0));
                widest = Math.max(widest, Math.max(UltraUi.width(this.f_96547_, name),
                        UltraUi.width(this.f_96547_, status)));
                // Points the list at the row of the selected stage; it stays on row 0 if that
                // stage is absent.
                if (v.number() == selected) index = i;
            }
        } else {
            for (AngelCareerS2CPacket.Entry entry : entries()) {
                Component badge = entry.badge() == null ? Component.m_237119_() : entry.badge();
                rows.add(new UltraList.Row(entry.title(), badge, tone(entry.tone()), entry.locked()));
                widest = Math.max(widest, Math.max(UltraUi.width(this.f_96547_, entry.title()),
                        UltraUi.width(this.f_96547_, badge)));
            }
            // With no rows, min gives -1 and max lifts it to 0.
            index = Math.max(0, Math.min(rows.size() - 1, chosen[tab]));
        }

        // At least the smaller of 132 and a third of w, and grown to fit the widest text up to 44%
        // of w. With w=460 and widest 200: max(132, min(220, 202)) = 202.
        int listW = Math.max(Math.min(132, w / 3), Math.min(widest + 20, (int) (w * 0.44f)));
        // Divides the list height among up to seven rows, limited to 20..24. listH 154 with seven
        // rows gives 150/7=21; three rows or an empty list give 24.
        int rowHeight = Math.max(20, Math.min(24, (listH - 4) / Math.max(1, Math.min(7, rows.size()))));
        this.list = new UltraList(listX, listY, listW, listH, rowHeight, row -> {
            // Row positions follow view.stages() order, which matches the rows built above.
            if (tab == TAB_PATH) selected = view.stages().get(row).number();
            else chosen[tab] = row;
            m_232761_();
        });
        list.setRows(rows);
        list.select(index);

        this.dx = listX + listW + 8;
        this.dy = listY;
        // The pane fills from 8 pixels past the list to the panel's 12-pixel right margin.
        this.dw = left + w - 12 - dx;
        this.dh = listH;

        // The footer - Close, and on the Path page a Reclaim when the staff
        // has vanished and the Angel is at hand
        int by = top + h - 30;
        // Close sits at the right edge. Reclaim, when present, is placed to its left, and footerX
        // ends at the leftmost button.
        Component close = Component.m_237115_("gui.cysator.close");
        int closeW = buttonWidth(close, 58);
        int footerX = left + w - 12 - closeW;
        m_142416_(new UltraButton(footerX, by, closeW, 18, close, UltraUi.Look.NORMAL, this::m_7379_));
        if (tab == TAB_PATH && view.staffMissing() && view.whisNear()) {
            Component reclaim = Component.m_237115_("gui.cysator.angel_path.reclaim");
            int reclaimW = buttonWidth(reclaim, 58);
            footerX -= reclaimW + 4;
            m_142416_(new UltraButton(footerX, by, reclaimW, 18, reclaim, UltraUi.Look.NORMAL,
                    () -> request(AngelPath.Action.RECLAIM_STAFF)));
        }
        // Bounds the footer notice and bar text to the left of those buttons.
        this.footerRight = footerX - 6;

        // The detail pane's cards, packed from the bottom edge and wrapping
        // into as many rows as they need; the text above shrinks to make room
        int rowLeft = dx + 8;
        int rowRight = dx + dw - 8;
        // The first card row's top lies 24 pixels above the pane bottom. Cards fill right to left,
        // and each wrap moves up 22 pixels.
        int rowY = dy + dh - 24;
        java.util.List<UltraButton> actions = new java.util.ArrayList<>();
        if (tab == TAB_PATH) pathActions(actions);
        else careerActions(actions);
        int rowsUsed = actions.isEmpty() ? 0 : 1;
        int x = rowRight, y = rowY, actionsLeft = rowRight;
        for (UltraButton button : actions) {
            // Wraps only when the row already holds a card (x < rowRight), so a card wider than
            // the row still goes on its own row, clamped to rowLeft. With rowLeft 200, rowRight
            // 400 and two 120-wide cards, the first lands at 280; the second would start at 156
            // and wraps.
            if (x - button.m_5711_() < rowLeft && x < rowRight) {
                x = rowRight;
                y -= 22;
                rowsUsed++;
                actionsLeft = rowRight;
            }
            x -= button.m_5711_();
            button.m_264152_(Math.max(rowLeft, x), y);
            actionsLeft = Math.max(rowLeft, x);
            x -= 4;
            m_142416_(button);
        }

        // The shared attire control: bottom left when it fits beside the
        // actions, otherwise on a row of its own above them
        swatchX = -1;
        if (tab == TAB_PATH && view.attireUnlocked()) {
            Component worn = Component.m_237115_("gui.cysator.angel_path.attire_on");
            Component away = Component.m_237115_("gui.cysator.angel_path.attire_off");
            // Capped so the toggle, two arrows and the swatch still fit across the row; the other
            // controls take a fixed 64 pixels.
            int attireW = Math.min(rowRight - rowLeft - 64,
                    Math.max(buttonWidth(worn, 52), buttonWidth(away, 52)));
            int group = attireW + 4 + 18 + 4 + 16 + 4 + 18;
            int ay = y;
            // With no action cards, the attire group takes the bottom row itself.
            if (rowsUsed == 0) rowsUsed = 1;
            else if (rowLeft + group + 6 > actionsLeft) {
                ay = y - 22;
                rowsUsed++;
            }
            Component label = view.attireWorn() ? worn : away;
            UltraButton attire = new UltraButton(rowLeft, ay, attireW, 18, label,
                    view.attireWorn() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> request(AngelPath.Action.TOGGLE_ATTIRE));
            if (UltraUi.width(this.f_96547_, label) > attireW - 8)
                attire.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(label));
            m_142416_(attire);
            m_142416_(new UltraButton(rowLeft + attireW + 4, ay, 18, 18, Component.m_237113_("<"),
                    UltraUi.Look.NORMAL, () -> request(AngelPath.Action.ATTIRE_HUE_PREVIOUS)));
            // The swatch is a 16-pixel square between the arrows. Only its position is kept here;
            // m_88315_ paints it.
            swatchX = rowLeft + attireW + 4 + 18 + 4;
            swatchY = ay;
            m_142416_(new UltraButton(swatchX + 16 + 4, ay, 18, 18, Component.m_237113_(">"),
                    UltraUi.Look.NORMAL, () -> request(AngelPath.Action.ATTIRE_HUE_NEXT)));
        }
        // Each card row costs 22 pixels, plus a 6-pixel margin. With dh 154 and one row, text may
        // run 126 pixels below dy.
        this.textBottom = dy + dh - 6 - rowsUsed * 22;
    }

    private int buttonWidth(Component label, int floor) {
        // Label width plus 14 padding, but never below floor.
        return Math.max(floor, UltraUi.width(this.f_96547_, label) + 14);
    }

    private UltraButton actionButton(Component label, UltraUi.Look look, Runnable action) {
        // Capped to the pane's inner width, at least 64 wide where room allows. It is made at 0,0
        // because the packing loop in m_7856_ positions it.
        int room = dw - 16;
        int width = Math.min(room, buttonWidth(label, 64));
        UltraButton button = new UltraButton(0, 0, width, 18, label, look, action);
        if (UltraUi.width(this.f_96547_, label) > width - 8)
            button.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(label));
        return button;
    }

    private void pathActions(java.util.List<UltraButton> actions) {
        // Offers actions only for the selected stage, and none when that stage is missing from the
        // packet.
        AngelPathStateS2CPacket.StageView v = stage(selected);
        if (v == null) return;
        // The oath appears only before the path begins, while stage 1 is selected. It needs the
        // first two objectives met. An absent teacher is reported before unmet objectives.
        if (view.stage() == 0 && v.number() == 1) {
            UltraButton oath = actionButton(Component.m_237115_("gui.cysator.angel_path.oath"),
                    UltraUi.Look.ACCENT, () -> request(AngelPath.Action.BEGIN));
            boolean ready = v.objectives().size() >= 2
                    && v.objectives().get(0).met() && v.objectives().get(1).met();
            if (!view.whisNear())
                oath.locked(Component.m_237110_("gui.cysator.angel_path.need_teacher", teacherName()));
            else if (!ready)
                oath.locked(Component.m_237115_("gui.cysator.angel_path.oath_locked"));
            actions.add(oath);
        } else if (v.status() == 1 && view.stage() >= 1) {
            UltraButton advance = actionButton(Component.m_237115_("gui.cysator.angel_path.advance"),
                    UltraUi.Look.ACCENT, () -> request(AngelPath.Action.ADVANCE));
            if (!view.whisNear())
                advance.locked(Component.m_237110_("gui.cysator.angel_path.need_teacher", teacherName()));
            else if (!view.canAdvance())
                advance.locked(Component.m_237115_("gui.cysator.angel_path.advance_locked"));
            actions.add(advance);
            if (view.drillOpen() && view.whisNear()) {
                if (view.inChamber())
                    actions.add(actionButton(Component.m_237115_("gui.cysator.angel_path.drill"),
                            UltraUi.Look.NORMAL, () -> { request(AngelPath.Action.START_DRILL); m_7379_(); }));
                else
                    actions.add(actionButton(Component.m_237115_("gui.cysator.angel_path.chamber"),
                            UltraUi.Look.NORMAL, () -> { request(AngelPath.Action.ENTER_CHAMBER); m_7379_(); }));
            }
        }
    }

    private void careerActions(java.util.List<UltraButton> actions) {
        AngelCareerS2CPacket.Entry entry = entry();
        if (entry == null) return;
        // One card per act, in packet order; the packing loop then places the first act rightmost.
        for (AngelCareerS2CPacket.Act act : entry.acts()) {
            UltraButton button = actionButton(act.label(),
                    act.accent() ? UltraUi.Look.ACCENT : UltraUi.Look.NORMAL,
                    () -> {
                        AngelClient.request(act.id(), act.arg());
                        // A "use" act shuts the book
                        if ("use".equals(act.id())) m_7379_();
                    });
            // A disabled act shows the server's reason, or a generic one when none was sent.
            if (!act.enabled())
                button.locked(act.why() == null
                        ? Component.m_237115_("gui.cysator.angel2.not_now") : act.why());
            actions.add(button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int pointerX, int pointerY, float partial) {
        m_280273_(graphics);
        // Pointer coordinates are converted into UI space once, and reused for hit tests and for
        // the super call below.
        int mx = (int) toUiX(pointerX), my = (int) toUiY(pointerY);
        beginUiScale(graphics);
        UltraUi.panel(graphics, UltraUi.Theme.ANGEL, left, top, w, h);
        Domains.Domain teacher = DomainClient.teacherDomain();
        // Teacher colours are applied only when Domains.ours accepts the teacher's universe.
        if (Domains.ours(teacher.universe())) UltraUi.colours(teacher.secondary(), teacher.primary());
        UltraUi.centered(graphics, this.f_96547_, this.f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        Component who = teacherName();
        Component sub = view.stage() == 0
                ? Component.m_237110_("gui.cysator.angel_path.taught_new", who)
                : Component.m_237110_("gui.cysator.angel_path.taught", who, view.stage(),
                Component.m_237115_("angelpath.cysator.stage." + view.stage() + ".name"));
        // The subtitle names the stage reached, or the new-student line at stage 0.
        Fitting.centred(graphics, this.f_96547_, sub, left + w / 2, top + 25, w - 64, 0xFF20E0FF, true);

        list.render(graphics, mx, my);
        UltraUi.inset(graphics, dx, dy, dw, dh);
        drawDetail(graphics);
        drawFooter(graphics);

        // When a notice is cut down the panel's edge, the whole line shows in
        // a hover
        if (messageCut && message != null && UltraUi.inside(mx, my, left + 12,
                top + h - 32, footerRight - left - 12, 24))
            m_257404_(message);

        // A light 16x16 frame with the attire colour inset by one pixel; the colour is forced
        // opaque.
        if (swatchX >= 0) {
            int sx = swatchX, sy = swatchY;
            graphics.m_280509_(sx, sy + 1, sx + 16, sy + 17, 0xFFE6ECF8);
            graphics.m_280509_(sx + 1, sy + 2, sx + 15, sy + 16, 0xFF000000 | view.attireRgb());
        }
        // Widgets are drawn after the panel and detail, so they sit on top.
        super.m_88315_(graphics, mx, my, partial);
        endUiScale(graphics);
    }

    /** The body column, shrunk until it fits above the cards whichever tab it
     *  carries - the wrapping rows cost it lines, untall screens cost it more. */
    private void drawDetail(GuiGraphics graphics) {
        // Tries each scale from 1 down to 0.5 and keeps the first whose measured height fits.
        // Measuring at width/s lets text wrap wider when scaled down. If nothing fits, 0.5 is used
        // anyway and the text may overlap the cards.
        int x = dx + 8, topY = dy + 7;
        int width = dw - 16;
        int room = textBottom - topY;
        float scale = 1f;
        for (float s : new float[] { 1f, 0.90f, 0.80f, 0.70f, 0.60f, 0.50f }) {
            scale = s;
            if (detail(null, (int) (width / s)) * s <= room) break;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, topY, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        detail(graphics, (int) (width / scale));
        graphics.m_280168_().m_85849_();
    }

    /** One detail body at a width and at whatever scale the caller stands it
     *  under, drawn when a graphics context arrives and measured when it does
     *  not - both down the same path, so the drawing and the fit can never
     *  disagree. Returns the y it ended on. */
    private int detail(GuiGraphics graphics, int width) {
        // Both draw and measure return the y reached from 0, in unscaled body coordinates.
        if (tab == TAB_PATH) {
            AngelPathStateS2CPacket.StageView v = stage(selected);
            return v == null ? 0 : stageText(graphics, v, width);
        }
        if (career == null)
            return paragraph(graphics, Component.m_237115_("gui.cysator.angel2.loading"),
                    width, 0, 0xFF95A1B8);
        AngelCareerS2CPacket.Entry entry = entry();
        if (entry == null)
            return paragraph(graphics, Component.m_237115_("gui.cysator.angel2.empty"),
                    width, 0, 0xFF95A1B8);
        return entryText(graphics, entry, width);
    }

    private int header(GuiGraphics graphics, Component text, int width, boolean dim) {
        if (graphics != null) {
            // The header shrinks to fit its width, no smaller than 0.6. It is nudged down by
            // (1-scale)*4 so shorter text stays vertically centred.
            float scale = Fitting.scale(this.f_96547_, text, width, 0.60f);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, (1f - scale) * 4f, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            UltraUi.text(graphics, this.f_96547_, text, 0, 0, dim ? 0xFF6C7587 : 0xFFFFD35A);
            graphics.m_280168_().m_85849_();
            UltraUi.divider(graphics, -2, 12, width + 4);
        }
        // Always 17 tall, however much the header text was scaled.
        return 17;
    }

    private int paragraph(GuiGraphics graphics, Component text, int width, int y, int colour) {
        if (graphics != null) UltraUi.paragraph(graphics, this.f_96547_, text, 0, y, width,
                Integer.MAX_VALUE, colour);
        // Each wrapped line costs 10 pixels, and there is no line limit.
        return y + UltraUi.wrap(this.f_96547_, text, width).size() * 10;
    }

    private int objectives(GuiGraphics graphics, java.util.List<AngelPath.Objective> list,
                           int width, int y, boolean dim) {
        for (AngelPath.Objective objective : list) {
            int colour = objective.met() ? 0xFF74F5A2 : dim ? 0xFF6C7587 : 0xFFFFFFFF;
            // Progress text reserves its width plus 6 at the right. The objective text keeps at
            // least 30 pixels.
            int progressW = objective.progress().isEmpty() ? 0
                    : UltraUi.width(this.f_96547_, Component.m_237113_(objective.progress())) + 6;
            int textW = Math.max(30, width - 9 - progressW);
            if (graphics != null) {
                UltraUi.plain(graphics, this.f_96547_,
                        Component.m_237113_(objective.met() ? "+" : "-"), 0, y,
                        objective.met() ? 0xFF74F5A2 : 0xFFFF6B6B);
                UltraUi.paragraph(graphics, this.f_96547_, objective.text(), 9, y, textW,
                        Integer.MAX_VALUE, colour);
                if (progressW > 0) UltraUi.plain(graphics, this.f_96547_,
                        Component.m_237113_(objective.progress()), width - progressW + 6, y,
                        objective.met() ? 0xFF74F5A2 : 0xFF20E0FF);
            }
            // Each objective takes at least one line plus a 1-pixel gap, so a two-line objective
            // adds 21.
            y += Math.max(1, UltraUi.wrap(this.f_96547_, objective.text(), textW).size()) * 10 + 1;
        }
        return y;
    }

    private int entryText(GuiGraphics graphics, AngelCareerS2CPacket.Entry entry, int width) {
        int y = header(graphics, entry.title(), width, entry.locked());
        if (entry.badge() != null)
            y = paragraph(graphics, entry.badge(), width, y - 3, tone(entry.tone())) + 3;
        for (Component line : entry.lines()) y = paragraph(graphics, line, width, y, 0xFFD8E4D8) + 2;
        if (!entry.objectives().isEmpty()) {
            y += 2;
            if (graphics != null) UltraUi.plain(graphics, this.f_96547_,
                    Component.m_237115_("gui.cysator.angel_path.objectives"), 0, y, 0xFFFFFFFF);
            // The objectives heading takes 11 pixels before the list.
            y = objectives(graphics, entry.objectives(), width, y + 11, entry.locked());
        }
        return y;
    }

    private int stageText(GuiGraphics graphics, AngelPathStateS2CPacket.StageView v, int width) {
        MutableComponent header = Component.m_237110_("gui.cysator.angel_path.stage_header",
                v.number(), Component.m_237115_("angelpath.cysator.stage." + v.number() + ".name"));
        int y = header(graphics, header, width, v.status() == 0);
        Component about = Component.m_237115_("angelpath.cysator.stage." + v.number() + ".desc");
        y = paragraph(graphics, about, width, y, 0xFFD8E4D8) + 4;
        if (graphics != null) UltraUi.plain(graphics, this.f_96547_,
                Component.m_237115_("gui.cysator.angel_path.objectives"), 0, y, 0xFFFFFFFF);
        y = objectives(graphics, v.objectives(), width, y + 11, v.status() == 0) + 3;
        if (!v.unlocks().isEmpty()) {
            // Unlocks are joined with ", " into one component for the unlocks line.
            MutableComponent list = Component.m_237119_();
            for (int i = 0; i < v.unlocks().size(); i++) {
                if (i > 0) list.m_130946_(", ");
                list.m_7220_(v.unlocks().get(i));
            }
            y = paragraph(graphics, Component.m_237110_("gui.cysator.angel_path.unlocks",
                    v.number(), list), width, y, 0xFF20E0FF);
        }
        return y;
    }

    private void drawFooter(GuiGraphics graphics) {
        int x = left + 12;
        int room = footerRight - x;
        // The career "next" hint is drawn above the footer on every tab once a career packet
        // exists.
        if (career != null && career.next() != null) {
            Component next = Component.m_237110_("gui.cysator.angel2.next", career.next());
            Fitting.Block block = Fitting.block(this.f_96547_, next, w - 24, 20);
            Fitting.draw(graphics, this.f_96547_, block, x, top + h - 52, w - 24, false, 0xFFFFD35A);
        }
        int y = top + h - 25;
        // While a notice is live it replaces the progress bar, and the early return skips the bar
        // entirely.
        if (message != null && Util.m_137550_() < messageUntil) {
            // Fitted into the room left beside the footer buttons
            Fitting.Block said = Fitting.block(this.f_96547_, message, room, 21);
            Fitting.draw(graphics, this.f_96547_, said, x,
                    top + h - 30 + Math.max(0, (20 - said.height()) / 2), room, false, 0xFF20E0FF);
            // Recomputed every frame, so the hover stops as soon as the notice expires.
            messageCut = !said.complete();
            return;
        }
        messageCut = false;
        if (tab != TAB_PATH) {
            AngelCareerS2CPacket.Page page = page();
            if (page != null && page.barLabel() != null) {
                Component label = page.barLabel();
                Component text = page.barText() == null ? Component.m_237119_() : page.barText();
                int labelW = UltraUi.width(this.f_96547_, label);
                int textW = UltraUi.width(this.f_96547_, text);
                // The bar takes whatever room is left, within 24..120. Room 300 with a 40-wide
                // label and 60-wide text gives 190, capped to 120.
                int barW = Math.max(24, Math.min(120, room - labelW - textW - 10));
                UltraUi.plain(graphics, this.f_96547_, label, x, y, 0xFFFFFFFF);
                UltraUi.bar(graphics, x + labelW + 4, y, barW, 8,
                        Math.max(0f, Math.min(1f, page.bar())), 0xFFFFD700);
                int textX = x + labelW + barW + 10;
                Fitting.line(graphics, this.f_96547_, text, textX, y,
                        Math.max(20, footerRight - textX), 0xFF20E0FF);
            }
            return;
        }
        Component label = Component.m_237115_("gui.cysator.angel_path.progress");
        int lessons = DomainClient.lessonsLearned();
        Component power = lessons > 0
                ? Component.m_237110_("gui.cysator.angel_path.power_lessons",
                view.stage(), view.staffPower(), lessons)
                : Component.m_237110_("gui.cysator.angel_path.power", view.stage(), view.staffPower());
        int labelW = UltraUi.width(this.f_96547_, label);
        int powerW = UltraUi.width(this.f_96547_, power);
        int barW = Math.max(24, Math.min(120, room - labelW - powerW - 10));
        UltraUi.plain(graphics, this.f_96547_, label, x, y, 0xFFFFFFFF);
        // Fills by stage out of seven, so stage 3 shows about 43%.
        UltraUi.bar(graphics, x + labelW + 4, y, barW, 8, view.stage() / 7f, 0xFFFFD700);
        int powerX = x + labelW + barW + 10;
        Fitting.line(graphics, this.f_96547_, power, powerX, y, Math.max(20, footerRight - powerX), 0xFF20E0FF);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Widgets get the click first; the list sees it only when no widget took it.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        return list.click(toUiX(pointerX), toUiY(pointerY));
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // The list gets the first chance to scroll, before the widgets.
        return list.scroll(toUiX(pointerX), toUiY(pointerY), delta)
                || super.m_6050_(pointerX, pointerY, delta);
    }

    @Override public boolean m_7043_() { return false; }

    /** Test seam: shows a page without a network round trip. */
    public void showForAudit(int page, int entry) {
        // The page is clamped to a valid tab. The entry is only floored at 0; entry() clamps its
        // upper end later. On the Path tab, selected becomes entry+1 limited to 1..7.
        this.tab = Math.max(0, Math.min(PAGE_IDS.length - 1, page));
        rememberedTab = this.tab;
        this.chosen[this.tab] = Math.max(0, entry);
        if (this.tab == TAB_PATH) this.selected = Math.max(1, Math.min(7, entry + 1));
        m_232761_();
    }
}

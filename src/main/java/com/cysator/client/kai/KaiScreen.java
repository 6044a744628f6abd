/*
 * Shows the Kai screen: a list of lines on the left for one of three pages (path ranks, duties,
 * universe), and on the right a detail panel with action buttons. State arrives through receive,
 * which updates an open screen, opens a new one, or hands the message to another pane or the
 * player. Every change of page or chosen line ends in m_232761_, and m_7856_ rebuilds the list and
 * buttons each time from view, tab and chosen. The deep packet is not stored here; it is read from
 * KaiDeepClient on each call. The detail text is printed by the same routines that measure it, so
 * the measured height always matches what is drawn.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.kai.KaiMentors;
import com.cysator.kai.KaiService;
import com.cysator.net.KaiActionC2SPacket;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.net.KaiStateS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Kai seat: a list on the left, the reading and the buttons on the right.
 */
@OnlyIn(Dist.CLIENT)
public class KaiScreen extends KaiPane {

    /**
     * Page indexes, used both as values of tab and as slots in chosen. openPage and showForAudit
     * clamp their input to 0..2, so these are the only pages. shownTab maps them to KaiPane tab
     * numbers, which are a different set.
     */
    private static final int PAGE_PATH = 0;
    private static final int PAGE_DUTIES = 1;
    private static final int PAGE_UNIVERSE = 2;

    /** Remembered between openings. */
    private static int rememberedTab;

    /**
     * The last state packet passed to accept. It is set in the constructor and never cleared, and
     * every entry list, button and text on this screen reads from it.
     */
    private KaiStateS2CPacket view;
    /**
     * A new screen starts on the page last written to rememberedTab, by openPage, showForAudit or
     * the pick-world button. Because that field is static, the choice carries over to later
     * openings.
     */
    private int tab = rememberedTab;
    /** The chosen line on each page, kept across pages. */
    private final int[] chosen = new int[3];

    /**
     * The detail panel rectangle. m_7856_ sets it beside the list, and drawing and action() read
     * it. It stays zero until the first m_7856_ runs.
     */
    private int dx;
    private int dy;
    private int dw;
    private int dh;
    /**
     * Replaced on every m_7856_. Render, click and scroll all use it, so they depend on m_7856_
     * having run first.
     */
    private UltraList list;
    /**
     * X of the coat colour swatch, or -1 when the coat controls are not laid out. m_7856_ resets
     * it before each layout, so render draws the swatch only when the path page placed the coat
     * group.
     */
    private int swatchX = -1;
    private int swatchY;
    /** Where the reading stops and the buttons begin. */
    private int textBottom;

    /**
     * Passes PAGE_PATH to KaiPane whatever the current tab is. It then applies the packet as a
     * first update, so the path page selection starts on the rank to do next.
     */
    public KaiScreen(KaiStateS2CPacket view) {
        super(Component.m_237115_("gui.cysator.kai.title"), PAGE_PATH);
        accept(view, true);
    }

    @Override
    protected int shownTab() {
        // Path reports 0 and duties report 1. Any other tab, which here means the universe page,
        // reports 3, never 2.
        return tab == PAGE_PATH ? 0 : tab == PAGE_DUTIES ? 1 : 3;
    }

    /** Applies a state update from the server. */
    public static void receive(KaiStateS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player the packet is dropped entirely, before KaiClient.keep runs.
        if (mc.f_91074_ == null) return;
        // Caches the packet first, so a later openPage can build a screen from KaiClient.state()
        // without asking the server.
        KaiClient.keep(packet);
        // An open KaiScreen takes the update with first = false, so its path selection moves only
        // when the rank changed. The screen is then rebuilt so the buttons reflect the new state.
        if (mc.f_91080_ instanceof KaiScreen open) {
            open.accept(packet, false);
            open.m_232761_();
        } else if (packet.open()) {
            mc.m_91152_(new KaiScreen(packet));
        } else if (mc.f_91080_ instanceof KaiPane pane) {
            pane.say(packet.message());
            pane.refreshed();
        } else if (packet.message() != null) {
            mc.f_91074_.m_5661_(packet.message(), true);
        }
    }

    /** Sends an action to the server. */
    public static void request(KaiService.Action action, long target) {
        // Sends the action's ordinal, so client and server must agree on the order of the
        // KaiService.Action constants. Each request takes a fresh number from
        // KaiDeepClient.nextSequence. The target is 0 for most actions, a fighter entity for GUIDE
        // and a world id for APPEAL.
        UltraNetwork.toServer(new KaiActionC2SPacket(
                action.ordinal(), KaiDeepClient.nextSequence(), target));
    }

    /** Opens the screen on the given page. */
    public static void openPage(int page) {
        Minecraft mc = Minecraft.m_91087_();
        // Clamps the page, so -1 becomes 0 and 5 becomes 2. It is stored before any branch, so
        // even when the server is asked first, the screen that receive later builds starts on this
        // page through rememberedTab.
        rememberedTab = Math.max(0, Math.min(2, page));
        if (mc.f_91080_ instanceof KaiScreen open) {
            open.tab = rememberedTab;
            open.m_232761_();
        } else if (KaiClient.state() != null) {
            mc.m_91152_(new KaiScreen(KaiClient.state()));
        } else {
            // With no cached state, asks the server to OPEN. The reply comes back through receive,
            // which opens the screen when the packet's open flag is set.
            request(KaiService.Action.OPEN, 0L);
        }
    }

    private void accept(KaiStateS2CPacket packet, boolean first) {
        // A rank change counts only when there was an earlier view. The constructor relies on
        // first = true instead.
        boolean advanced = view != null && packet.rank() != view.rank();
        view = packet;
        if (first || advanced) {
            // The line worth reading is the one to do next.
            int next = Math.max(1, Math.min(6, packet.rank() + 1));
            chosen[PAGE_PATH] = packet.rank() >= 6 ? 5 : next - 1;
        }
        // Null messages are skipped. Any other message goes to KaiPane's say, both on first open
        // and on updates.
        if (packet.message() != null) say(packet.message());
    }

    /** One line in a list: a name, a note under it, its colour and whether it is locked. */
    private record Entry(String id, Component title, Component detail, int colour, boolean locked) {}

    /**
     * Translation key for a duty name. The duty rows and the dutyText header share it, so both
     * always show the same name.
     */
    private static Component duty(String id) {
        return Component.m_237115_("gui.cysator.kai.duty." + id + ".name");
    }

    /**
     * Read on every call and may be null until the deep state arrives. Each caller in this class
     * checks for null before using it.
     */
    private KaiDeepS2CPacket deep() {
        return KaiDeepClient.state();
    }

    /** The lines to show on the current page. */
    private List<Entry> entries() {
        // Built fresh on every call. current, chosenWorld, m_7856_ and each detail measurement all
        // rebuild it, so rows always follow the latest view and deep state.
        List<Entry> out = new ArrayList<>();
        KaiDeepS2CPacket deep = deep();
        switch (tab) {
            case PAGE_PATH -> {
                // One row per rank. Its id is the rank number as text, which pathActions and
                // detail parse back with Integer.parseInt. Status 2 rows get the done colour, and
                // only status 0 rows are locked.
                for (KaiStateS2CPacket.RankView v : view.ranks()) {
                    Component title = Component.m_237113_(v.number() + ". ")
                            .m_7220_(Component.m_237115_("kai.cysator.rank." + v.number() + ".short"));
                    Component status = Component.m_237115_(v.status() == 2
                            ? "gui.cysator.kai.rank.done"
                            : v.status() == 1
                                    ? "gui.cysator.kai.rank.next" : "gui.cysator.kai.rank.locked");
                    out.add(new Entry(String.valueOf(v.number()), title, status,
                            v.status() == 2 ? -9112158 : -1,
                            v.status() == 0));
                }
            }
            // The requests summary is always row 0, so duty rows start at index 1. With 2 of 3
            // requests done, the note reads the count with 2 and 3 in the pending colour. At 3 of
            // 3 it switches to the done colour. With no requests, the row is locked and shows the
            // none note.
            case PAGE_DUTIES -> {
                int done = 0;
                int total = 0;
                if (deep != null) {
                    for (KaiDeepS2CPacket.RequestView r : deep.requests()) {
                        total++;
                        done += r.done() ? 1 : 0;
                    }
                }
                out.add(new Entry("requests", Component.m_237115_("gui.cysator.kai.duty.requests.name"),
                        total == 0 ? Component.m_237115_("gui.cysator.kai.requests.none")
                                : Component.m_237110_("gui.cysator.kai.requests.count", done, total),
                        total > 0 && done == total ? -9112158 : 16769192, total == 0));
                // Each duty's id doubles as its row id, which duty() and dutyText match back to
                // the DutyView. Duties that are not ready are locked.
                for (KaiStateS2CPacket.DutyView d : view.duties()) {
                    Component detail = d.ready()
                            ? Component.m_237115_("gui.cysator.kai.duty.ready")
                            : Component.m_237115_("gui.cysator.kai.duty.not_now");
                    out.add(new Entry(d.id(), duty(d.id()), detail,
                            d.ready() ? -9112158 : -1, !d.ready()));
                }
            }
            // Universe page order: the summary row, then, only when deep is present, balance,
            // mercy, pleas, works, former and sentences if any, then one row per world. Because
            // the count before the worlds varies, chosenWorld counts the rows instead of assuming
            // an offset.
            default -> {
                out.add(new Entry("universe", Component.m_237115_("gui.cysator.kai.universe.summary"),
                        view.universe() == 0 ? Component.m_237119_() : Domains.plainTitle(view.universe()),
                        16769192, false));
                if (deep != null) {
                    out.add(new Entry("balance", Component.m_237115_("gui.cysator.kai.balance.name"),
                            Component.m_237115_("balance.cysator.band." + KaiCreationScreen.bandKey(deep.band())),
                            -14622465, false));
                    out.add(new Entry("mercy", Component.m_237115_("gui.cysator.kai.mercy.name"),
                            Component.m_237110_("gui.cysator.kai.count", deep.mercies().size()),
                            -1, false));
                    out.add(new Entry("pleas", Component.m_237115_("gui.cysator.kai.pleas.name"),
                            Component.m_237110_("gui.cysator.kai.count", deep.pleas().size()),
                            -1, false));
                    out.add(new Entry("works", Component.m_237115_("gui.cysator.kai.works.name"),
                            Component.m_237110_("gui.cysator.kai.count", deep.works().size()),
                            -1, false));
                    out.add(new Entry("former", Component.m_237115_("gui.cysator.kai.former.name"),
                            Component.m_237110_("gui.cysator.kai.count", deep.former().size()),
                            -1, false));
                    if (!deep.sentences().isEmpty())
                        out.add(new Entry("sentences", Component.m_237115_("gui.cysator.kai.sentences.name"),
                                Component.m_237110_("gui.cysator.kai.count", deep.sentences().size()),
                                -38037, false));
                }
                // Every world row shares the id "world", so worlds can only be told apart by their
                // position in the list.
                for (KaiStateS2CPacket.WorldView world : view.worlds()) {
                    out.add(new Entry("world", Component.m_237113_(world.name()),
                            Component.m_237115_("gui.cysator.kai.world." + world.status()),
                            world.status() == 1 ? -38037
                                    : world.status() == 3 ? -14622465 : -1,
                            false));
                }
            }
        }
        return out;
    }

    private Entry current() {
        List<Entry> all = entries();
        // Clamps the stored choice to the current list without changing it. For example, chosen 9
        // with 4 rows shows row 3. With an empty list the clamp yields 0, so the isEmpty check is
        // what prevents get(0) from failing.
        int index = Math.max(0, Math.min(all.size() - 1, chosen[tab]));
        return all.isEmpty() ? null : all.get(index);
    }

    private KaiStateS2CPacket.WorldView chosenWorld() {
        Entry entry = current();
        // Returns null unless the universe page is showing and the chosen row is a world row.
        if (tab != PAGE_UNIVERSE || entry == null || !"world".equals(entry.id())) return null;
        // Counts the rows before the first world. With deep present and no sentences that is 6, so
        // chosen row 8 gives world index 2. Without deep it is 1.
        int first = 0;
        for (Entry e : entries()) {
            if ("world".equals(e.id())) break;
            first++;
        }
        int index = chosen[PAGE_UNIVERSE] - first;
        // Uses the stored choice rather than current's clamped index, so an index outside worlds
        // gives null.
        return index >= 0 && index < view.worlds().size() ? view.worlds().get(index) : null;
    }

    private KaiStateS2CPacket.DutyView duty() {
        Entry entry = current();
        // Only meaningful on the duties page. The requests row matches no duty, so this returns
        // null there as well.
        if (tab != PAGE_DUTIES || entry == null) return null;
        for (KaiStateS2CPacket.DutyView d : view.duties())
            if (d.id().equals(entry.id())) return d;
        return null;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(460, 262);
        addTabs();

        int listX = left + 12;
        int listY = top + 60;
        // The list starts 60 below the panel top and stops 42 above its bottom. A height of 262
        // gives 160.
        int listH = h - (listY - top) - 42;

        List<Entry> entries = entries();
        List<UltraList.Row> rows = new ArrayList<>();
        int widest = 0;
        for (Entry entry : entries) {
            rows.add(new UltraList.Row(entry.title(), entry.detail(), entry.colour(), entry.locked()));
            widest = Math.max(widest, Math.max(UltraUi.width(f_96547_, entry.title()),
                    entry.detail() == null ? 0 : UltraUi.width(f_96547_, entry.detail())));
        }
        // Width is at least the smaller of 130 and a third of w. It grows to the widest title or
        // note plus 20, but no further than 46% of w. With w 460: widest 150 gives 170, and widest
        // 300 is capped at 211.
        int listW = Math.max(Math.min(130, w / 3), Math.min(widest + 20, (int) (w * 0.46F)));
        // Shares the list height minus 4 among at most 7 rows, then clamps the result to 20..24.
        // With listH 160: 3 rows give 24, and 7 or more give 22. The inner max avoids dividing by
        // zero when there are no rows.
        int rowHeight = Math.max(20, Math.min(24, (listH - 4) / Math.max(1, Math.min(rows.size(), 7))));
        // Writes the clamp back, so a stale or oversized choice from showForAudit or an earlier
        // list is corrected here. Zero rows give 0.
        chosen[tab] = Math.max(0, Math.min(rows.size() - 1, chosen[tab]));
        // The click handler stores the choice for whatever tab is active when the click happens,
        // then rebuilds so the buttons and detail follow the new line.
        list = new UltraList(listX, listY, listW, listH, rowHeight, i -> {
            chosen[tab] = i;
            m_232761_();
        });
        list.setRows(rows);
        list.select(chosen[tab]);

        // The detail panel fills the space from 8 past the list to 12 inside the right edge, and
        // matches the list's height.
        dx = listX + listW + 8;
        dy = listY;
        dw = left + w - 12 - dx;
        dh = listH;

        addClose();

        // The buttons hang from the floor of the reading panel.
        int rowLeft = dx + 8;
        int rowRight = dx + dw - 8;
        // Action buttons are laid from the bottom-right corner leftward, with the lowest row 24
        // above the panel floor.
        int rowY = dy + dh - 24;
        List<UltraButton> actions = new ArrayList<>();
        swatchX = -1;
        int rowsUsed = 0;
        switch (tab) {
            case PAGE_PATH -> pathActions(actions);
            case PAGE_DUTIES -> dutyActions(actions);
            default -> worldActions(actions);
        }
        int x = rowRight;
        int y = rowY;
        int actionsLeft = rowRight;
        if (!actions.isEmpty()) rowsUsed = 1;
        for (UltraButton actionButton : actions) {
            // Starts a new row 22 higher when a button would cross rowLeft and the row already
            // holds one. A single over-wide button stays on its row and is clamped to rowLeft.
            // With rowLeft 200, rowRight 400 and widths 120 then 100, the first button lands at
            // 280; the second would reach 176, so it moves up a row to x 300.
            if (x - actionButton.m_5711_() < rowLeft && x < rowRight) {
                x = rowRight;
                y -= 22;
                rowsUsed++;
            }
            x -= actionButton.m_5711_();
            actionButton.m_264152_(Math.max(rowLeft, x), y);
            // Tracks the leftmost button edge across all rows, so the coat group can test whether
            // it still fits beside them.
            actionsLeft = Math.min(actionsLeft, Math.max(rowLeft, x));
            x -= 4;
            m_142416_(actionButton);
        }
        // The coat toggle, with hue arrows around a colour swatch.
        if (tab == PAGE_PATH && view.coatUnlocked()) {
            Component worn = Component.m_237115_("gui.cysator.kai.coat_on");
            Component away = Component.m_237115_("gui.cysator.kai.coat_off");
            // The coat group needs coatW + 64 (two 18 arrows, a 16 swatch and four 4 gaps).
            // Capping coatW at the row width minus 64 keeps the whole group inside the row. Both
            // labels are measured, so the width does not jump when the coat is toggled.
            int coatW = Math.min(rowRight - rowLeft - 64,
                    Math.max(buttonWidth(worn, 52), buttonWidth(away, 52)));
            int group = coatW + 4 + 18 + 4 + 16 + 4 + 18;
            // The coat group shares the top row reached by the actions. With no actions it claims
            // the first row. If its right end plus 6 would reach actionsLeft, it moves up another
            // 22.
            int ay = y;
            if (rowsUsed == 0) rowsUsed = 1;
            else if (rowLeft + group + 6 > actionsLeft) {
                ay = y - 22;
                rowsUsed++;
            }
            Component label = view.coatWorn() ? worn : away;
            UltraButton coat = new UltraButton(rowLeft, ay, coatW, 18, label,
                    view.coatWorn() ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> request(KaiService.Action.TOGGLE_COAT, 0L));
            // The tooltip repeats the label only when the text is wider than the button minus 8.
            if (UltraUi.width(f_96547_, label) > coatW - 8) coat.m_257544_(Tooltip.m_257550_(label));
            m_142416_(coat);
            m_142416_(new UltraButton(rowLeft + coatW + 4, ay, 18, 18, Component.m_237113_("<"),
                    UltraUi.Look.NORMAL, () -> request(KaiService.Action.HUE_PREVIOUS, 0L)));
            // Remembers where the swatch sits between the arrows, because render draws it by hand
            // rather than as a widget.
            swatchX = rowLeft + coatW + 4 + 18 + 4;
            swatchY = ay;
            m_142416_(new UltraButton(swatchX + 16 + 4, ay, 18, 18, Component.m_237113_(">"),
                    UltraUi.Look.NORMAL, () -> request(KaiService.Action.HUE_NEXT, 0L)));
        }
        // Stop the reading where the buttons begin, on however many lines they took.
        textBottom = dy + dh - 6 - rowsUsed * 22;
    }

    private UltraButton action(Component label, UltraUi.Look look, Runnable action) {
        // Buttons fit the same width as the detail text, dw - 16. This uses dw, so it is valid
        // only after m_7856_ has set dw, which happens before the action builders run.
        return fitted(label, dw - 16, look, action);
    }

    private Component needSeat() {
        return Component.m_237115_("gui.cysator.kai.need_kai");
    }

    private void confirm(Component head, Component text, Component yes, Runnable then) {
        // Opens KaiConfirmScreen with this screen as its parent. The request inside then runs only
        // if the player confirms there.
        Minecraft.m_91087_().m_91152_(new KaiConfirmScreen(this, head, text, yes, then));
    }

    private void pathActions(List<UltraButton> actions) {
        Entry entry = current();
        if (entry == null) return;
        // Parses the rank number back from the row id. The lookup below relies on ranks() holding
        // rank n at index n - 1.
        int number = Integer.parseInt(entry.id());
        KaiStateS2CPacket.RankView rank = view.ranks().get(number - 1);
        int have = view.rank();
        // True only when every objective is met. A rank with no objectives never counts as ready.
        boolean ready = !rank.objectives().isEmpty()
                && rank.objectives().stream().allMatch(KaiStateS2CPacket.Obj::met);

        // Before swearing in, only rank 1 offers the oath. Distance from the seat is reported
        // before unmet objectives. The early return means no other button appears.
        if (have == 0 && number == 1) {
            UltraButton oath = action(Component.m_237115_("gui.cysator.kai.oath"),
                    UltraUi.Look.ACCENT, () -> request(KaiService.Action.SWEAR, 0L));
            if (!view.near()) oath.locked(needSeat());
            else if (!ready) oath.locked(Component.m_237115_("gui.cysator.kai.oath_locked"));
            actions.add(oath);
            return;
        }
        // Advancing is offered only on the row directly after the held rank, up to rank 5. For
        // example, with rank 2 held, only row 3 offers it.
        if (have >= 1 && number == have + 1 && number <= 5) {
            // Extras the hero may do on the way up.
            if (number == 2 && !view.calmDone()) {
                UltraButton calm = action(Component.m_237115_("gui.cysator.kai.calm"),
                        UltraUi.Look.NORMAL, () -> {
                            request(KaiService.Action.CALM, 0L);
                            m_7379_();
                        });
                if (!view.near()) calm.locked(needSeat());
                actions.add(calm);
            }
            // Offered only while rank 5 is next and the trial is not won. It is locked away from
            // the seat or while a trial runs, but never for unmet objectives.
            if (number == 5 && !view.trialWon() && have == 4) {
                UltraButton trial = action(Component.m_237115_("gui.cysator.kai.trial"),
                        UltraUi.Look.NORMAL, () -> {
                            request(KaiService.Action.TRIAL, 0L);
                            m_7379_();
                        });
                if (!view.near()) trial.locked(needSeat());
                else if (view.trialRunning())
                    trial.locked(Component.m_237115_("gui.cysator.kai.trial_running"));
                actions.add(trial);
            }
            UltraButton advance = action(Component.m_237115_(number == 5
                            ? "gui.cysator.kai.take_seat" : "gui.cysator.kai.advance"),
                    UltraUi.Look.ACCENT, () -> request(KaiService.Action.ADVANCE, 0L));
            if (!view.near()) advance.locked(needSeat());
            else if (!ready) advance.locked(Component.m_237115_("gui.cysator.kai.advance_locked"));
            actions.add(advance);
        } else if (have == 5 && number == 6) {
            UltraButton pass = action(Component.m_237115_("gui.cysator.kai.pass_on"),
                    UltraUi.Look.ACCENT, () -> confirm(Component.m_237115_("gui.cysator.kai.pass_on_title"),
                            Component.m_237115_("gui.cysator.kai.pass_on_text"),
                            Component.m_237115_("gui.cysator.kai.pass_on"),
                            () -> request(KaiService.Action.PASS_ON, 0L)));
            if (!view.near()) pass.locked(needSeat());
            else if (!ready) pass.locked(Component.m_237115_("gui.cysator.kai.pass_on_locked"));
            actions.add(pass);
        } else if (have == 5 && number == 5) {
            UltraButton down = action(Component.m_237115_("gui.cysator.kai.step_down"),
                    UltraUi.Look.DANGER, () -> confirm(Component.m_237115_("gui.cysator.kai.step_down_title"),
                            Component.m_237115_("gui.cysator.kai.step_down_text"),
                            Component.m_237115_("gui.cysator.kai.step_down"),
                            () -> request(KaiService.Action.STEP_DOWN, 0L)));
            actions.add(down);
        }
        // Leaving appears on every row once sworn. It goes through KaiDeepClient.ask rather than
        // request, and names the mentor of the player's universe, falling back to 7 when the
        // universe is 0.
        if (have > 0) {
            actions.add(action(Component.m_237115_("gui.cysator.kai.leave"),
                    UltraUi.Look.DANGER, () -> confirm(Component.m_237115_("gui.cysator.kai.leave_title"),
                            Component.m_237110_("gui.cysator.kai.leave_text",
                                    KaiMentors.name(view.universe() == 0 ? 7 : view.universe())),
                            Component.m_237115_("gui.cysator.kai.leave"),
                            () -> KaiDeepClient.ask(3, 0L, 0, 0, ""))));
        }
    }

    private void dutyActions(List<UltraButton> actions) {
        KaiStateS2CPacket.DutyView d = duty();
        // Null on the requests row, so that row shows no buttons.
        if (d == null) return;
        switch (d.id()) {
            case "sow", "restock", "regrow", "gather", "watch" -> {
                // The outer case lets only these five ids through, so the default here stands for
                // "watch".
                KaiService.Action action =
                        switch (d.id()) {
                            case "sow" -> KaiService.Action.SOW;
                            case "restock" -> KaiService.Action.RESTOCK;
                            case "regrow" -> KaiService.Action.REGROW;
                            case "gather" -> KaiService.Action.GATHER;
                            default -> KaiService.Action.WATCH;
                        };
                UltraButton go = action(Component.m_237115_("gui.cysator.kai.duty." + d.id() + ".button"),
                        UltraUi.Look.ACCENT, () -> request(action, 0L));
                // A duty that is not ready still gets its button, locked with the server's reason,
                // so the player can see why.
                if (!d.ready()) go.locked(d.why());
                actions.add(go);
            }
            case "guide" -> {
                // Any nonzero guide state (dutyText shows 1 as waiting and 2 as running) offers
                // only the cancel button.
                if (view.guideState() != 0) {
                    actions.add(action(Component.m_237115_("gui.cysator.kai.guide.cancel"),
                            UltraUi.Look.DANGER, () -> request(KaiService.Action.CANCEL_GUIDE, 0L)));
                } else {
                    int shown = 0;
                    for (KaiStateS2CPacket.FighterView f : view.fighters()) {
                        // Shows at most three guidable fighters. The loop uses continue rather
                        // than break, so it walks the rest but adds nothing more. Each button
                        // sends its fighter's entity as the target.
                        if (shown >= 3 || !f.guidable()) continue;
                        UltraButton ask = action(Component.m_237110_("gui.cysator.kai.guide.ask", f.name()),
                                UltraUi.Look.ACCENT,
                                () -> request(KaiService.Action.GUIDE, f.entity()));
                        if (!d.ready()) ask.locked(d.why());
                        actions.add(ask);
                        shown++;
                    }
                }
            }
            case "rebuild", "appeal" -> {
                // These need a world to point at.
                actions.add(action(Component.m_237115_("gui.cysator.kai.duty.pick_world"),
                        UltraUi.Look.NORMAL, () -> {
                            // Switches to the universe page, remembers it, and selects row 0, the
                            // summary. The player must then choose a world row to get the rebuild
                            // or appeal button.
                            tab = PAGE_UNIVERSE;
                            rememberedTab = PAGE_UNIVERSE;
                            chosen[PAGE_UNIVERSE] = 0;
                            m_232761_();
                        }));
            }
            default -> {}
        }
    }

    private void worldActions(List<UltraButton> actions) {
        KaiStateS2CPacket.WorldView world = chosenWorld();
        // Only world rows on the universe page produce buttons.
        if (world == null) return;
        // Status 1 opens KaiDesignScreen for that world, and status 0 sends an appeal with the
        // world id. Other statuses get no button. Locks reuse the duty with the matching id and
        // stay off if that duty is absent.
        if (world.status() == 1) {
            UltraButton rebuild = action(Component.m_237115_("gui.cysator.kai.world.rebuild"),
                    UltraUi.Look.ACCENT, () -> Minecraft.m_91087_().m_91152_(new KaiDesignScreen(view, world)));
            KaiStateS2CPacket.DutyView d = dutyById("rebuild");
            if (d != null && !d.ready()) rebuild.locked(d.why());
            actions.add(rebuild);
        } else if (world.status() == 0) {
            UltraButton plead = action(Component.m_237115_("gui.cysator.kai.world.appeal"),
                    UltraUi.Look.ACCENT, () -> request(KaiService.Action.APPEAL, world.id()));
            KaiStateS2CPacket.DutyView d = dutyById("appeal");
            if (d != null && !d.ready()) plead.locked(d.why());
            actions.add(plead);
        }
    }

    private KaiStateS2CPacket.DutyView dutyById(String id) {
        // A linear search by id. Returns null when the server sent no duty of that id.
        for (KaiStateS2CPacket.DutyView d : view.duties())
            if (d.id().equals(id)) return d;
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // Converts the pointer into UI space once. The list and super both receive these converted
        // coordinates.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);
        frame(g, sub());
        list.render(g, mx, my);
        UltraUi.inset(g, dx, dy, dw, dh);
        drawDetail(g);
        drawFooter(g, mx, my);
        // The swatch is drawn only when m_7856_ placed the coat group: a 16 px border square, then
        // a 14 px inner square in the coat colour. OR-ing 0xFF000000 sets the top byte so the
        // colour is drawn fully opaque.
        if (swatchX >= 0) {
            int sx = swatchX;
            int sy = swatchY;
            g.m_280509_(sx, sy + 1, sx + 16, sy + 17, -1643272);
            g.m_280509_(sx + 1, sy + 2, sx + 15, sy + 16, 0xFF000000 | view.coatRgb());
        }
        // Runs after the panel drawing so the widgets appear on top of it, still inside the UI
        // scale.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    /** The reading, shrunk when it would have to climb out of the panel. */
    private void drawDetail(GuiGraphics g) {
        int x = dx + 8;
        int topY = dy + 7;
        int width = dw - 16;
        int room = textBottom - topY;
        float scale = 1.0F;
        // Tries scales from 1.0 down, measuring with g null at width / s so the text wraps as it
        // would when drawn. It stops at the first scale that fits. If none fits, 0.5 is used
        // anyway. Example: room 120 and a height of 150 at 1.0; at 0.9 the wider wrap needs 130,
        // and 130 × 0.9 = 117 fits.
        for (float s : new float[] {1.0F, 0.90F, 0.80F, 0.70F, 0.60F, 0.50F}) {
            scale = s;
            if (detail(null, (int) (width / s)) * s <= room) break;
        }
        // Pushes, moves to the panel's text corner and scales, so detail draws from 0,0 in its own
        // space. Popping afterwards restores the pose.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, topY, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        detail(g, (int) (width / scale));
        g.m_280168_().m_85849_();
    }

    /** Prints the chosen line at the given width; returns the height it needs. */
    private int detail(GuiGraphics g, int width) {
        Entry entry = current();
        // A null g means measure only. Every text routine here checks g before drawing and
        // advances y the same way either way.
        if (entry == null) return 0;
        return switch (tab) {
            case PAGE_PATH -> rankText(g, width, Integer.parseInt(entry.id()));
            // The requests row has its own text, and every other duties row is a duty id.
            case PAGE_DUTIES -> "requests".equals(entry.id()) ? requestsText(g, width) : dutyText(g, width, entry.id());
            default -> universeText(g, width, entry.id());
        };
    }

    private int rankText(GuiGraphics g, int width, int number) {
        KaiStateS2CPacket.RankView v = view.ranks().get(number - 1);
        int y = header(g, Component.m_237110_("gui.cysator.kai.rank_header", number,
                Component.m_237115_("kai.cysator.rank." + number + ".name")), width, v.status() == 0);
        y = paragraph(g, Component.m_237115_("kai.cysator.rank." + number + ".desc"), width, y, -1778464) + 4;
        if (g != null) UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.kai.objectives"), 0, y, -1);
        y += 11;
        for (KaiStateS2CPacket.Obj objective : v.objectives()) {
            int colour = objective.met() ? -9112158 : v.status() == 0 ? -9669241 : -1;
            // Keeps room on the right for the progress text plus 6, and 9 on the left for the
            // mark. The text never gets less than 30.
            int progressW = objective.progress().isEmpty() ? 0
                    : UltraUi.width(f_96547_, Component.m_237113_(objective.progress())) + 6;
            int textW = Math.max(30, width - 9 - progressW);
            if (g != null) {
                UltraUi.plain(g, f_96547_, Component.m_237113_(objective.met() ? "+" : "-"), 0, y,
                        objective.met() ? -9112158 : -38037);
                UltraUi.paragraph(g, f_96547_, objective.text(), 9, y, textW, Integer.MAX_VALUE, colour);
                if (progressW > 0)
                    UltraUi.plain(g, f_96547_, Component.m_237113_(objective.progress()),
                            width - progressW + 6, y, objective.met() ? -9112158 : -14622465);
            }
            // Each objective takes 10 per wrapped line plus 1, and at least one line even when the
            // text is empty. A three-line objective adds 31.
            y += Math.max(1, UltraUi.wrap(f_96547_, objective.text(), textW).size()) * 10 + 1;
        }
        y += 3;
        // Lists the unlocks joined with ", " in a single paragraph.
        if (!v.unlocks().isEmpty()) {
            MutableComponent unlocks = Component.m_237119_();
            for (int i = 0; i < v.unlocks().size(); i++) {
                if (i > 0) unlocks.m_130946_(", ");
                unlocks.m_7220_(v.unlocks().get(i));
            }
            y = paragraph(g, Component.m_237110_("gui.cysator.kai.unlocks", unlocks), width, y, -14622465);
        }
        return y;
    }

    private int requestsText(GuiGraphics g, int width) {
        KaiDeepS2CPacket deep = deep();
        int y = header(g, Component.m_237115_("gui.cysator.kai.duty.requests.name"), width, false);
        y = paragraph(g, Component.m_237115_("gui.cysator.kai.duty.requests.desc"), width, y, -1778464) + 4;
        if (deep == null || deep.requests().isEmpty()) {
            return paragraph(g, Component.m_237115_("gui.cysator.kai.requests.none_line"), width, y, -6970952);
        }
        for (KaiDeepS2CPacket.RequestView r : deep.requests()) {
            int colour = r.done() ? -9112158 : -1;
            Component text = Component.m_237115_("gui.cysator.kai.request." + r.id());
            // Caps the shown count at the target, so 7 of 5 reads 5/5.
            String progress = Math.min(r.have(), r.target()) + "/" + r.target();
            int progressW = UltraUi.width(f_96547_, Component.m_237113_(progress)) + 6;
            int textW = Math.max(30, width - 9 - progressW);
            if (g != null) {
                UltraUi.plain(g, f_96547_, Component.m_237113_(r.done() ? "+" : "-"), 0, y,
                        r.done() ? -9112158 : -38037);
                UltraUi.paragraph(g, f_96547_, text, 9, y, textW, Integer.MAX_VALUE, colour);
                UltraUi.plain(g, f_96547_, Component.m_237113_(progress), width - progressW + 6,
                        y, r.done() ? -9112158 : -14622465);
            }
            y += Math.max(1, UltraUi.wrap(f_96547_, text, textW).size()) * 10 + 1;
        }
        // The streak and reward lines follow the list. They are reached only when there is at
        // least one request.
        y = paragraph(g, Component.m_237110_("gui.cysator.kai.requests.streak",
                deep.streak(), deep.bestStreak()), width, y + 4, -11430);
        return paragraph(g, Component.m_237115_("gui.cysator.kai.requests.reward"),
                width, y + 2, -6970952);
    }

    private int dutyText(GuiGraphics g, int width, String id) {
        // duty() resolves the chosen row, which is the same id passed in. The header is locked
        // when the duty is not ready.
        KaiStateS2CPacket.DutyView d = duty();
        int y = header(g, duty(id), width, d != null && !d.ready());
        y = paragraph(g, Component.m_237115_("gui.cysator.kai.duty." + id + ".desc"), width, y, -1778464) + 4;
        if (d != null && d.cost() > 0)
            y = paragraph(g, Component.m_237110_("gui.cysator.kai.duty.cost", d.cost()), width, y, -14622465);
        // Positions must line up with view.deeds(). Gather is not listed, so it never shows a
        // count. An index beyond deeds is skipped.
        String[] order = {"sow", "restock", "regrow", "watch", "guide", "rebuild", "appeal"};
        for (int i = 0; i < order.length; i++) {
            if (order[i].equals(id) && i < view.deeds().length)
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.duty.times", view.deeds()[i]),
                        width, y, -6970952);
        }
        // Gather shows the bean count with a garden and the no-garden line otherwise. Both pass
        // beans.
        if ("gather".equals(id))
            y = paragraph(g, Component.m_237110_(view.garden()
                    ? "gui.cysator.kai.duty.beans" : "gui.cysator.kai.duty.no_garden", view.beans()),
                    width, y, -6970952);
        if ("guide".equals(id)) {
            if (view.guideState() == 1)
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.guide.waiting",
                        view.guideName(), view.guideLeft()), width, y + 2, -11430);
            else if (view.guideState() == 2)
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.guide.running",
                        view.guideName(), view.guideLeft()), width, y + 2, -11430);
            else {
                boolean any = view.fighters().stream().anyMatch(KaiStateS2CPacket.FighterView::guidable);
                y = paragraph(g, Component.m_237115_(any
                        ? "gui.cysator.kai.guide.pick" : "gui.cysator.kai.guide.nobody"),
                        width, y + 2, -6970952);
            }
        }
        // Ends with the reason when not ready, or the ready line when ready. A duty that is not
        // ready but has no reason prints nothing here.
        if (d != null && !d.ready() && d.why() != null)
            y = paragraph(g, d.why(), width, y + 2, -38037);
        else if (d != null && d.ready())
            y = paragraph(g, Component.m_237115_("gui.cysator.kai.duty.ready_line"), width, y + 2, -9112158);
        return y;
    }

    private int universeText(GuiGraphics g, int width, String id) {
        KaiDeepS2CPacket deep = deep();
        int universe = view.universe();
        KaiStateS2CPacket.WorldView world = chosenWorld();
        // Dispatches on the row id. World rows and the summary both fall to the default case.
        switch (id) {
            case "balance" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.balance.name"), width, false);
                // Without deep, only the header is printed and measured.
                if (deep == null) return y;
                String band = KaiCreationScreen.bandKey(deep.band());
                y = paragraph(g, Component.m_237110_("gui.cysator.kai.balance.line",
                        Domains.name(universe), Component.m_237115_("balance.cysator.band." + band), deep.balance()),
                        width, y, 16769192);
                // The bar is filled to balance / 100, so 35 fills 0.35 of it. It is at least 40
                // wide, and the 14 below skips past it.
                if (g != null) UltraUi.bar(g, 0, y + 2, Math.max(40, width - 4), 8,
                        deep.balance() / 100.0F, 15774619);
                y += 14;
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.balance." + band + ".about"), width, y, -1778464);
                return paragraph(g, Component.m_237115_("gui.cysator.kai.balance.how"), width, y + 4, -6970952);
            }
            case "mercy" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.mercy.name"), width, false);
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.mercy.desc"), width, y, -1778464) + 4;
                // Each deep list has a none line for when it is empty or deep is missing.
                if (deep == null || deep.mercies().isEmpty())
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.mercy.none"), width, y, -6970952);
                for (KaiDeepS2CPacket.MercyView m : deep.mercies()) {
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.mercy.line",
                            m.world(), m.hoursLeft(), m.kai(), m.by()), width, y + 2, -14622465);
                }
                return y;
            }
            case "pleas" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.pleas.name"), width, false);
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.pleas.desc"), width, y, -1778464) + 4;
                if (deep == null || deep.pleas().isEmpty())
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.pleas.none"), width, y, -6970952);
                for (KaiDeepS2CPacket.PleaView p : deep.pleas()) {
                    // Results 1 and 4 share one colour, 0 gets another, and all others a third.
                    int colour = p.result() == 1 || p.result() == 4
                            ? -9112158 : p.result() == 0 ? -11430 : -6970952;
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.pleas.line", p.world(), p.kai(),
                            Component.m_237115_("gui.cysator.kai.plea." + p.result()), p.daysAgo()),
                            width, y + 2, colour);
                }
                return y;
            }
            case "works" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.works.name"), width, false);
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.works.desc"), width, y, -1778464) + 4;
                if (deep == null || deep.works().isEmpty())
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.works.none"), width, y, -6970952);
                for (KaiDeepS2CPacket.WorkView w : deep.works()) {
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.works.line",
                            w.world(), Component.m_237115_("gui.cysator.kai.design." + w.design()),
                            Component.m_237115_("gui.cysator.kai.natives." + w.natives()),
                            Component.m_237115_("gui.cysator.kai.attitude." + w.attitude()), w.kai()),
                            width, y + 2, -1);
                    // Each work gets a second line for its stage, coloured differently for stage
                    // 1.
                    y = paragraph(g, Component.m_237115_("gui.cysator.kai.works.stage." + w.stage()),
                            width, y, w.stage() == 1 ? -9112158 : -6970952);
                }
                return y;
            }
            case "former" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.former.name"), width, false);
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.former.desc"), width, y, -1778464) + 4;
                if (deep == null || deep.former().isEmpty())
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.former.none"), width, y, -6970952);
                for (KaiDeepS2CPacket.FormerView f : deep.former()) {
                    y = paragraph(g, Component.m_237110_("gui.cysator.kai.former.line", f.name(), f.deeds(),
                            Component.m_237115_("gui.cysator.kai.former.how." + f.how()), f.daysAgo()),
                            width, y + 2, f.how() == 1 ? 16769192 : -1);
                }
                return y;
            }
            case "sentences" -> {
                int y = header(g, Component.m_237115_("gui.cysator.kai.sentences.name"), width, false);
                y = paragraph(g, Component.m_237115_("gui.cysator.kai.sentences.desc"), width, y, -1778464) + 4;
                // There is no none line here, since the row exists only when sentences are
                // present.
                if (deep != null) {
                    for (KaiDeepS2CPacket.SentenceView s : deep.sentences()) {
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.sentences.line",
                                s.world(), KaiLinkScreen.clock(s.secondsLeft()), s.by()),
                                width, y + 2, -38037);
                    }
                }
                return y;
            }
            default -> {
                // world is non-null only on a world row, so the summary row skips this block.
                if (world != null) {
                    int y = header(g, Component.m_237113_(world.name()), width, false);
                    y = paragraph(g, Component.m_237115_("gui.cysator.kai.world." + world.status() + ".about"),
                            width, y, -1778464) + 2;
                    // Adds one status line: 2 shows a percent, 3 shows hours, and 1 shows the
                    // rebuild cost and minutes.
                    if (world.status() == 2)
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.world.percent", world.percent()),
                                width, y, -14622465);
                    else if (world.status() == 3)
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.world.hours", world.hours()),
                                width, y, -14622465);
                    else if (world.status() == 1)
                        y = paragraph(g, Component.m_237110_("gui.cysator.kai.world.rebuild_cost",
                                world.cost(), world.minutes()), width, y, -14622465);
                    if (world.sentenced())
                        y = paragraph(g, Component.m_237115_("gui.cysator.kai.world.sentenced"),
                                width, y + 2, -38037);
                    return y;
                }
                int y = header(g, universe == 0
                        ? Component.m_237115_("gui.cysator.kai.universe.summary")
                        : Domains.name(universe), width, false);
                // With no universe, the summary stops after the none line.
                if (universe == 0)
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.universe.none"), width, y, -6970952);
                Domains.Domain domain = Domains.of(universe);
                // The rulers line is printed only when Domains.of finds the domain. Otherwise an
                // empty paragraph takes its place.
                y = paragraph(g, domain == null ? Component.m_237119_() : Domains.rulers(universe), width, y, -1);
                y = paragraph(g, view.seatHolder().isEmpty()
                                ? Component.m_237115_("gui.cysator.kai.universe.seat_empty")
                                : Component.m_237110_(view.seatMine()
                                        ? "gui.cysator.kai.universe.seat_yours" : "gui.cysator.kai.universe.seat",
                                        view.seatHolder()),
                        width, y + 2, view.seatHolder().isEmpty() ? -6970952 : 16769192);
                if (view.bond() > 0)
                    y = paragraph(g, Component.m_237115_(view.bond() == 1
                                    ? "gui.cysator.kai.universe.bond_player" : "gui.cysator.kai.universe.bond_god"),
                            width, y + 2, -9112158);
                y += 4;
                // With no fighters, a quiet line replaces the fighter list.
                if (view.fighters().isEmpty())
                    return paragraph(g, Component.m_237115_("gui.cysator.kai.universe.quiet"), width, y, -6970952);
                if (g != null) UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.kai.universe.fighters"), 0, y, -1);
                y += 11;
                for (KaiStateS2CPacket.FighterView fighter : view.fighters()) {
                    Component line = fighter.role() == 1
                            ? Component.m_237110_("gui.cysator.kai.universe.fighter_god", fighter.name())
                            : fighter.role() == 2
                            ? Component.m_237110_("gui.cysator.kai.universe.fighter_kai", fighter.name())
                            : Component.m_237110_("gui.cysator.kai.universe.fighter",
                                    fighter.name(), String.format(Locale.ROOT, "%,d", fighter.power()));
                    y = paragraph(g, line, width, y, fighter.role() == 0 ? -2761492 : 16769192);
                }
                return y;
            }
        }
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Widgets get the click first. The list only sees clicks they did not take, in UI
        // coordinates.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        return list.click(toUiX(pointerX), toUiY(pointerY));
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // The list takes the scroll first, and only an unused scroll goes on to super.
        return list.scroll(toUiX(pointerX), toUiY(pointerY), delta) || super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public void m_7379_() {
        // Clearing the screen closes it outright rather than returning to a parent. The calm and
        // trial buttons close through this after sending.
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Shows the given page with the given line chosen. */
    public void showForAudit(int page, int entry) {
        tab = Math.max(0, Math.min(2, page));
        rememberedTab = tab;
        // The entry is clamped only from below here. The rebuild below clamps it to the row count,
        // through m_7856_.
        chosen[tab] = Math.max(0, entry);
        m_232761_();
    }
}

/*
 * Runs the client screen for the angel staff: a server-sent StaffView is held in view, and every
 * control is rebuilt from it by layout whenever the view, the selected function or a choice
 * changes. layout sizes the panel and measures the wrapped detail text to decide how much room a
 * chooser list gets and whether the lore must fold behind a toggle. It then adds the buttons, list
 * or text box that the selected function needs. Rendering and input read the fields that layout
 * set (listTop, listBottom, brief, list, words), so layout must run before any paint. Presses go
 * through send, which asks StaffClient and may close the screen, and each tick closes the screen
 * once the staff is no longer held.
 */
package com.cysator.client;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.staff.StaffClient;
import com.cysator.client.staff.StaffGlyphs;
import com.cysator.client.staff.StaffInput;
import com.cysator.client.staff.StaffItemClient;
import com.cysator.client.staff.StaffLook;
import com.cysator.client.staff.StaffSightClient;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.Domains;
import com.cysator.divine.staff.StaffWard;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.PlanetView;
import com.cysator.net.StaffView;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Angel Staff screen: the staff's functions laid out as rune discs around the holder's
 * portrait on the left, and a detail panel on the right showing the selected function's lore,
 * its terms (rule, cost and cooldown), its current state and the controls to use it.
 *
 * <p>The server sends a {@link StaffView}; {@link #receive} refreshes an open screen in place
 * or opens a new one. The screen closes itself once the staff is no longer held.
 */
@OnlyIn(Dist.CLIENT)
public class AngelStaffScreen extends ScaledScreen {

    /** How long a status message stays on the panel, in milliseconds. */
    private static final long MESSAGE_MS = 6000L;
    /** Width of the staff pane left of the detail panel. */
    private static final int COLUMN = 152;

    /**
     * The last view from the server, replaced only by accept and read by layout, by every draw
     * method and by the mouse handling.
     */
    private StaffView view;

    /** Which function the detail panel shows. */
    private String selected;

    /** The panel's bounds, recomputed each layout. */
    private int left, top, w, h;
    /** What is left below the title band before the button row: top, bottom, detail x / width. */
    private int bodyTop, bodyBottom, dx, dw;

    /** The current chooser, if the function has one; null when it has none or no room for it. */
    private UltraList list;
    /** The Word of Compulsion's text box; its text is kept in {@link #typed} across re-layouts. */
    private UltraEditBox words;
    /**
     * The typed text lives outside the box because layout throws the box away and makes a new one
     * on every rebuild. It is emptied after the Word is sent.
     */
    private String typed = "";
    /** Index into {@code view.people()} / {@code view.passage()}. */
    private int person = -1;
    /**
     * Index into view.passage() for the Passage chooser, or -1 for none. focus resets it, but a
     * fresh view keeps it, so it can point past a shorter list; every read checks the bounds for
     * this reason.
     */
    private int destination = -1;
    /** The restorable world chosen for Restoration, by planet id. */
    private long planetChoice = Long.MIN_VALUE;

    /** The last status message, and when it stops being shown. */
    private Component message;
    /**
     * Deadline on Util's millisecond clock, compared against by fresh().
     */
    private long messageUntil;

    /** When the screen opened; drives the portrait's animation clock. */
    private final long openedAt = Util.m_137550_();

    // Lifecycle

    public AngelStaffScreen(StaffView view) {
        // The pending focus is taken before accept runs, so accept sets its default selection
        // first (the server's focus or the first row) and the requested focus then overrides it.
        super(Component.m_237115_("gui.cysator.angel_staff.title"));
        String focus = StaffInput.takeFocus();
        accept(view);
        // A requested focus wins over the server's focus. An empty or unknown id leaves the choice
        // that accept made.
        if (!focus.isEmpty() && view.row(focus) != null) selected = focus;
    }

    /**
     * Takes a fresh view from the server: refreshes an open staff screen in place, or opens a
     * new one when {@code reopen} is set.
     */
    public static void receive(StaffView view, boolean reopen) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player the view is dropped.
        if (mc.f_91074_ == null) return;
        // An open staff screen is updated in place, so the person, destination, planet and typed
        // text all survive the refresh.
        if (mc.f_91080_ instanceof AngelStaffScreen open) {
            open.accept(view);
            // The pending focus is consumed only on a reopen request, so a plain refresh leaves it
            // for a later opening.
            String focus = reopen ? StaffInput.takeFocus() : "";
            if (!focus.isEmpty() && view.row(focus) != null) open.selected = focus;
            open.m_232761_();              // new control set for the new state
        } else if (reopen) {
            // Without reopen and with no staff screen open, the view is ignored.
            mc.m_91152_(new AngelStaffScreen(view));
        }
    }

    private void accept(StaffView view) {
        this.view = view;
        // The server's focus replaces the selection only when it names a row. Otherwise the old
        // selection stays even if it no longer matches any row, and row() then falls back to the
        // first row.
        if (!view.focus().isEmpty() && view.row(view.focus()) != null) this.selected = view.focus();
        // Applies only when nothing was selected yet: the first row is chosen, and with no rows
        // the selection stays null.
        if (selected == null && !view.rows().isEmpty()) selected = view.rows().get(0).id();
        // A new message restarts its six-second window. A null message leaves the old message and
        // its deadline untouched.
        if (view.message() != null) { message = view.message(); messageUntil = Util.m_137550_() + MESSAGE_MS; }
    }

    /** Selects a function and clears the choices made for the previous one. */
    public void focus(String id) {
        // Unknown ids are ignored, so a click on a stale id cannot wipe the current choices.
        if (view.row(id) != null) {
            // person, destination and planetChoice are reset because they mean something only for
            // the function that set them. typed is kept.
            selected = id; about = false; person = -1; destination = -1; planetChoice = Long.MIN_VALUE;
            m_232761_();
        }
    }

    /** Shows or hides the lore on a folded panel. */
    public void about(boolean on) {
        // about changes what layout builds, since listOf skips the list while the lore is shown,
        // so the controls are rebuilt.
        about = on;
        m_232761_();
    }

    /**
     * Falls back to the first row when selected is null or stale. It returns null only when the
     * view has no rows.
     */
    private StaffView.Row row() {
        StaffView.Row row = view.row(selected);
        if (row != null) return row;
        return view.rows().isEmpty() ? null : view.rows().get(0);
    }

    /**
     * layout samples this only when it runs. The list therefore keeps its shortened height after
     * the message expires, until the next rebuild.
     */
    private boolean fresh() { return message != null && Util.m_137550_() < messageUntil; }

    // Layout

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Layout works in the scaled UI coordinates that ScaledScreen supplies, not in raw screen
        // pixels.
        layout(getUiWidth(), getUiHeight());
    }

    private void layout(int canvasW, int canvasH) {
        // Width is the canvas less a 12 margin, clamped to 330..456. A 400 canvas gives 388 and a
        // 1000 canvas gives 456. A 300 canvas still gives 330, wider than the canvas, which makes
        // left negative.
        w = Math.max(330, Math.min(456, canvasW - 12));
        // Height is worked out the same way, the canvas less 10 clamped to 226..268. A 250 canvas
        // gives 240.
        h = Math.max(226, Math.min(268, canvasH - 10));
        left = (canvasW - w) / 2;
        top = (canvasH - h) / 2;
        // 42 below the top leaves room for the title and subtitle band. 48 above the bottom leaves
        // room for the foot text and the button row.
        bodyTop = top + 42;
        bodyBottom = top + h - 48;
        // The detail panel takes whatever the staff pane leaves.
        dx = left + 10 + COLUMN + 6;
        // With left 0 and w 456, dx = 0 + 10 + 152 + 6 = 168 and dw = 456 - 10 - 168 = 278.
        dw = left + w - 10 - dx;
        // Cleared before any control is made, because only the switch below may recreate them.
        // Drawing and input treat null as absent.
        list = null;
        words = null;

        // Close sits flush at the right edge. Angel Path starts at w - 144, the same x at which
        // drawFoot stops the lesson diamonds.
        m_142416_(new UltraButton(left + w - 70, top + h - 36, 58, 18,
                Component.m_237115_("gui.cysator.close"), UltraUi.Look.NORMAL, this::m_7379_));
        m_142416_(new UltraButton(left + w - 144, top + h - 36, 70, 18,
                Component.m_237115_("gui.cysator.angel_path.button"), UltraUi.Look.NORMAL,
                () -> AngelPathScreen.request(AngelPath.Action.OPEN)));

        StaffView.Row row = row();
        // With no rows, only the two fixed buttons exist.
        if (row == null) return;

        // The chooser gets the room left between the detail text and the message above the buttons.
        int inner = dw - 16;
        // Reserves the wrapped message height, 10 per line plus 4, only while the message is
        // fresh. A two-line message takes 24.
        int actionSpace = fresh() ? UltraUi.wrap(f_96547_, message, inner).size() * 10 + 4 : 0;
        // 26 above bodyBottom keeps the list 3 clear of the 18-high action row, which starts at
        // bodyBottom - 23.
        listBottom = bodyBottom - 26 - actionSpace;

        // Whether this function needs a chooser on the page. This sets how much free room the fold
        // test below demands.
        boolean picks = StaffInput.choosesOnPage(row.id());
        Component picked = chosen(row);
        // Height of the text that stays visible when folded: terms, state and the chosen line, at
        // 10 per wrapped line plus small gaps.
        int detailWords = UltraUi.wrap(f_96547_, terms(row), inner).size() * 10 + 2
                + UltraUi.wrap(f_96547_, state(row), inner).size() * 10 + 4
                + (picked == null ? 0 : UltraUi.wrap(f_96547_, picked, inner).size() * 10 + 2);
        // The lore's height is measured separately because it is the only part that can be folded
        // away.
        int details = UltraUi.wrap(f_96547_, describe(row), inner).size() * 10 + 3;
        int fold = bodyTop + 22;
        // With listBottom 200, fold 80, lore 40 and detail 50, the room is 30. That is under 48,
        // so a function with a chooser folds. A function without a chooser folds only when the
        // room goes negative.
        brief = listBottom - (fold + details + detailWords) < (picks ? 48 : 0);
        // The chooser starts below the visible text, and the lore's height is left out when the
        // lore is folded.
        listTop = fold + (brief ? 0 : details) + detailWords;

        if (brief) {
            // Not enough room for the lore and a usable chooser: fold the lore away behind a toggle.
            Component tag = Component.m_237110_("gui.cysator.angel_staff.power_tag", row.tier());
            // The power tag is right-aligned at dx + dw - 8 in drawDetail's header. The 16-wide
            // toggle at tx - 20 ends 4 short of it.
            int tx = dx + dw - 8 - UltraUi.width(f_96547_, tag);
            UltraButton toggle = new UltraButton(tx - 20, bodyTop + 4, 16, 13,
                    Component.m_237115_("gui.cysator.angel_staff.about"),
                    about ? UltraUi.Look.ACCENT : UltraUi.Look.NORMAL, () -> {
                        // Does the same as about(), written inline.
                        about = !about;
                        m_232761_();
                    });
            m_142416_(toggle);
        } else {
            // An unfolded panel always shows its lore, so a leftover about flag is dropped.
            about = false;
        }

        // Action buttons grow leftwards from the panel's right edge.
        int ax = dx + dw - 6, ay = bodyBottom - 23;
        // Locked buttons show row.status() as their reason while the function is unlocked, and
        // row.requirement() while it is locked.
        Component gate = row.unlocked() ? row.status() : row.requirement();
        switch (row.id()) {
            case "insight" -> {
                // The list marks people who cannot be watched, for Insight only.
                people(true);
                // person may be out of range after a fresh view shortens people, so it is
                // bounds-checked.
                StaffView.Person target = person >= 0 && person < view.people().size()
                        ? view.people().get(person) : null;
                // Charts needs only the unlock, so it shows even while watching. The returned x
                // places the next button to its left.
                ax = button(ax, ay, 60, "gui.cysator.angel_staff.open_charts",
                        row.unlocked(), row.requirement(), UltraUi.Look.NORMAL,
                        () -> send("insight", "charts", 0, false));
                if (StaffSightClient.watching()) {
                    // Already watching: the only action is to stop.
                    button(ax, ay, 76, "gui.cysator.angel_staff.use_look_away", true, null,
                            UltraUi.Look.ACCENT, () -> send("insight", "end", 0, true));
                } else {
                    // Watch also requires the view's cooldown to be over. The other functions here
                    // check only unlocked and usable.
                    boolean ready = row.unlocked() && row.usable() && row.cooldownLeft() <= 0;
                    // Reasons are checked in order: not ready, then no one picked, then the picked
                    // person not watchable. A null reason means the button is live.
                    Component why = !ready ? gate : target == null
                            ? Component.m_237115_("gui.cysator.angel_staff.pick_person")
                            : target.watchable() ? null
                            : Component.m_237115_("message.cysator.angel_staff.sight_party_only");
                    // Watch passes closeAfter true, so the screen shuts on a successful press.
                    button(ax, ay, 60, "gui.cysator.angel_staff.use_watch",
                            why == null, why, UltraUi.Look.ACCENT,
                            () -> send("insight", target == null ? "" : target.name(), 0, true));
                }
            }
            case "passage" -> {
                // Destination kinds: 1 a set waymark, 2 a free waymark slot, 3 a sanctuary,
                // 4 a caller, anything else Whis.
                List<StaffView.Destination> destinations = view.passage();
                // Each destination becomes a list row, and kind 0 gets its own colour. Rows with a
                // note are marked, except free waymark slots, whose note concerns marking only.
                List<UltraList.Row> rows = new ArrayList<>();
                for (StaffView.Destination d : destinations) {
                    rows.add(new UltraList.Row(destinationTitle(d), destinationDetail(d),
                            d.kind() == 0 ? -14622465 : -1, d.note() != null && d.kind() != 2));
                }
                // Selecting stores the index and rebuilds, so the buttons and the chosen line
                // follow the pick.
                listOf(rows, 22, i -> { destination = i; m_232761_(); }, destination);
                StaffView.Destination target = destination >= 0 && destination < destinations.size()
                        ? destinations.get(destination) : null;
                // Unlike Insight, the cooldown is not checked here.
                boolean ready = row.unlocked() && row.usable();
                // A free slot offers only Mark. The slot's note blocks marking, and while the
                // function is locked the gate shows instead of the note.
                if (target != null && target.kind() == 2) {
                    button(ax, ay, 76, "gui.cysator.angel_staff.use_mark",
                            row.unlocked() && target.note() == null,
                            row.unlocked() ? target.note() : gate, UltraUi.Look.ACCENT,
                            () -> send("passage", target.key(), 0, false));
                } else {
                    // When a destination has a note, that note is the reason travel is refused.
                    Component why = !ready ? gate : target == null
                            ? Component.m_237115_("gui.cysator.angel_staff.pick_destination")
                            : target.note();
                    // Passage stays open when there is no target or the key is multiversum, and
                    // closes for every other destination.
                    ax = button(ax, ay, 60, "gui.cysator.angel_staff.use_passage",
                            why == null, why, UltraUi.Look.ACCENT,
                            () -> send("passage", target == null ? "" : target.key(), 0,
                                    target != null && !"multiversum".equals(target.key())));
                    // A set waymark also gets Unmark, which is never locked. It sends clear:
                    // followed by the waymark's symbol.
                    if (target != null && target.kind() == 1) {
                        button(ax, ay, 60, "gui.cysator.angel_staff.use_unmark", true, null,
                                UltraUi.Look.NORMAL,
                                () -> send("passage", "clear:" + target.symbol(), 0, false));
                    }
                }
            }
            case "word" -> {
                people(false);
                // The box fills the row to the left of the 60-wide Word button, with 6 of margin
                // on each side.
                int boxW = dw - 12 - 66;
                words = new UltraEditBox(f_96547_, dx + 6, ay, boxW, 18,
                        Component.m_237115_("gui.cysator.angel_staff.word_box"));
                words.m_94199_(96);
                // The new box is refilled from typed so the text survives the rebuild.
                words.m_94144_(typed);
                words.m_257771_(Component.m_237115_("gui.cysator.angel_staff.word_box"));
                // Every edit is copied back to typed, which is the only place the text outlives
                // this box.
                words.m_94151_(value -> typed = value);
                m_142416_(words);
                StaffView.Person target = person >= 0 && person < view.people().size()
                        ? view.people().get(person) : null;
                boolean ready = row.unlocked() && row.usable();
                Component why = !ready ? gate : target == null
                        ? Component.m_237115_("gui.cysator.angel_staff.pick_person") : null;
                button(ax, ay, 60, "gui.cysator.angel_staff.use_word",
                        why == null, why, UltraUi.Look.ACCENT, () -> {
                            // Without a target or text, the press focuses the box instead of
                            // sending anything.
                            if (target == null || typed.isBlank()) {
                                if (words != null) m_7522_(words);
                                return;
                            }
                            // The target's name and the text travel as one string, split by a
                            // newline.
                            send("word", target.name() + "\n" + typed, 0, false);
                            // The screen stays open. The next rebuild shows an empty box.
                            typed = "";
                        });
            }
            case "restoration" -> {
                List<UltraList.Row> rows = new ArrayList<>();
                // planetChoice is matched by id, not by index, so it survives a reordered list.
                // pick is its position in the current list.
                int pick = -1;
                for (int i = 0; i < view.restorable().size(); i++) {
                    PlanetView p = view.restorable().get(i);
                    rows.add(new UltraList.Row(Component.m_237113_(p.name()),
                            Component.m_237110_("gui.cysator.multiverse.row_detail",
                                    p.universe(), p.type(), p.tier()),
                            p.note() == null ? -1 : -9669241, p.note() != null));
                    if (p.id() == planetChoice) pick = i;
                }
                // When the chosen world is gone or none was chosen, the first world is taken.
                // Restore therefore always has a target while any world is listed.
                if (pick < 0 && !view.restorable().isEmpty()) {
                    pick = 0;
                    planetChoice = view.restorable().get(0).id();
                }
                // Selecting stores the planet id, not the index, then rebuilds.
                listOf(rows, 22, i -> { planetChoice = view.restorable().get(i).id(); m_232761_(); }, pick);
                PlanetView target = pick >= 0 ? view.restorable().get(pick) : null;
                boolean ready = row.unlocked() && row.usable();
                Component why = !ready ? gate : target == null
                        ? Component.m_237115_("gui.cysator.angel_staff.pick_world")
                        : target.note();
                // The world goes out as the planet argument, with empty data.
                button(ax, ay, 66, "gui.cysator.angel_staff.use_restore",
                        why == null, why, UltraUi.Look.ACCENT,
                        () -> send("restoration", "", planetChoice, false));
            }
            case "stillness" -> {
                // Stillness has no button.
            }
            default -> {
                // The remaining functions act on a single press.
                String key = switch (row.id()) {
                    case "keeping", "universe" -> "gui.cysator.angel_staff.open_function";
                    case "healing" -> "gui.cysator.angel_staff.use_heal";
                    case "ward" -> "gui.cysator.angel_staff.use_ward";
                    default -> "gui.cysator.angel_staff.use_rewind";
                };
                // Only unlocked and usable gate these presses, and each press closes the screen.
                boolean ready = row.unlocked() && row.usable();
                button(ax, ay, 66, key, ready, gate, UltraUi.Look.ACCENT,
                        () -> send(row.id(), "", 0, true));
            }
        }
    }

    /**
     * Places a button right-aligned at {@code right}, locked with {@code reason} when not ready,
     * and returns the right edge for the next button to its left.
     */
    private int button(int right, int y, int width, String key, boolean ready, Component reason,
                       UltraUi.Look look, Runnable onPress) {
        // Every button is 18 high, the height of the action row.
        UltraButton button = new UltraButton(right - width, y, width, 18,
                Component.m_237115_(key), look, onPress);
        if (!ready) button.locked(reason);
        m_142416_(button);
        // Leaves a 4 gap: a 60-wide button at right 300 spans 240..300 and returns 236.
        return right - width - 4;
    }

    /**
     * The chooser's vertical span, set by layout before the switch so that listOf can read it.
     */
    private int listTop, listBottom;
    /** Whether the panel has to fold the lore away to fit the chooser; set each layout. */
    private boolean brief;
    /** Whether the lore is shown on top of a {@link #brief} panel. */
    private boolean about;

    private void listOf(List<UltraList.Row> rows, int height, IntConsumer onSelect, int selected) {
        int span = listBottom - listTop;
        // No list is made for a span under 16. None is made either for a folded panel showing its
        // lore, since drawDetail then paints the lore down to listBottom.
        if (span < 16 || brief && about) return;           // nothing fits, or the lore has it
        list = new UltraList(dx + 6, listTop, dw - 12, span, height, onSelect);
        list.setRows(rows);
        list.select(selected);
    }

    private void people(boolean watching) {
        List<UltraList.Row> rows = new ArrayList<>();
        for (StaffView.Person p : view.people()) {
            Component detail = Component.m_237110_(p.party() ? "gui.cysator.angel_staff.person_party"
                    : "gui.cysator.angel_staff.person_world", p.world());
            // Unwatchable people are marked only when watching is true, for Insight. Word lists
            // everyone alike.
            rows.add(new UltraList.Row(Component.m_237113_(p.name()), detail,
                    p.party() ? -9112158 : -1, watching && !p.watchable()));
        }
        // Insight and Word share the person index, but focus clears it when switching between
        // them.
        listOf(rows, 22, i -> { person = i; m_232761_(); }, person);
    }

    private Component destinationTitle(StaffView.Destination d) {
        return switch (d.kind()) {
            // Waymark symbols are shown counting from one, so symbol 0 reads as 1.
            case 1, 2 -> Component.m_237110_("gui.cysator.angel_staff.dest_waymark", d.symbol() + 1);
            case 3 -> Component.m_237115_("gui.cysator.angel_staff.dest_sanctuary");
            case 4 -> Component.m_237110_("gui.cysator.angel_staff.dest_caller", d.label());
            default -> Component.m_237113_(d.label());
        };
    }

    private Component destinationDetail(StaffView.Destination d) {
        // A note replaces the detail, except on free slots, where the note is about marking and
        // the usual free text shows.
        if (d.note() != null && d.kind() != 2) return d.note();
        return switch (d.kind()) {
            case 1 -> Component.m_237110_("gui.cysator.angel_staff.dest_waymark_at", d.label());
            case 2 -> Component.m_237115_("gui.cysator.angel_staff.dest_waymark_free");
            // A sanctuary with an empty label shows a fixed text in place of the label.
            case 3 -> d.label().isEmpty()
                    ? Component.m_237115_("gui.cysator.angel_staff.dest_sanctuary_beerus")
                    : Component.m_237113_(d.label());
            case 4 -> Component.m_237115_("gui.cysator.angel_staff.dest_caller_detail");
            default -> Component.m_237115_("gui.cysator.angel_staff.dest_whis");
        };
    }

    private void send(String function, String data, long planet, boolean closeAfter) {
        StaffClient.ask(function, data, planet);
        // closeAfter decides whether the screen stays up for further picks after the request is
        // handed to StaffClient.
        if (closeAfter) m_7379_();
    }

    /** The function's lore, one language key per function. */
    private Component describe(StaffView.Row row) {
        return Component.m_237115_("gui.cysator.angel_staff.fn." + row.id() + ".desc");
    }

    /**
     * The function's rule at the player's tier, followed by its cost and cooldown as
     * {@link AngelStaff} defines them.
     */
    private Component terms(StaffView.Row row) {
        // f is null for an id that AngelStaff.Function does not know. Only the rule is shown then.
        AngelStaff.Function f = AngelStaff.Function.byId(row.id());
        int tier = view.tier();
        Component rule = switch (row.id()) {
            // These three have no rule line and show only their cost.
            case "insight", "passage", "word" -> null;
            case "keeping" -> Component.m_237110_("gui.cysator.angel_staff.rule.keeping",
                    view.pocketSlots());
            // Healing's rule text changes at tier 3 and at tier 7. The numbers are fixed arguments
            // to the translation.
            case "healing" -> Component.m_237110_(tier >= 7
                            ? "gui.cysator.angel_staff.rule.healing_full"
                            : tier >= 3
                            ? "gui.cysator.angel_staff.rule.healing_allies"
                            : "gui.cysator.angel_staff.rule.healing",
                    Math.round(35.0f), 10, 3, 7);
            case "ward" -> Component.m_237110_("gui.cysator.angel_staff.rule.ward",
                    (int) StaffWard.radius(tier), StaffWard.ticks(tier) / 20);
            case "stillness" -> Component.m_237110_("gui.cysator.angel_staff.rule.stillness", 12, 4);
            case "universe" -> Component.m_237115_("gui.cysator.angel_staff.rule.universe");
            case "restoration" -> Component.m_237110_(tier >= 6
                            ? "gui.cysator.angel_staff.rule.restoration_any"
                            : "gui.cysator.angel_staff.rule.restoration",
                    6, 6);
            default -> Component.m_237110_(tier >= 7
                            ? "gui.cysator.angel_staff.rule.rewind_party"
                            : "gui.cysator.angel_staff.rule.rewind",
                    8, 7);
        };
        // With no cost and no cooldown, the rule alone is returned, or an empty component when
        // there is no rule.
        if (f == null || f.costPct() <= 0 && f.cooldown() <= 0) {
            return rule == null ? Component.m_237119_() : rule;
        }
        Component cost;
        // Picks one of three price texts depending on which of cost and cooldown are positive.
        if (f.cooldown() <= 0) {
            cost = Component.m_237110_("gui.cysator.angel_staff.price", f.costPct());
        } else if (f.costPct() <= 0) {
            cost = Component.m_237110_("gui.cysator.angel_staff.price_wait",
                    waitText(f.cooldown()));
        } else {
            cost = Component.m_237110_("gui.cysator.angel_staff.price_both",
                    f.costPct(), waitText(f.cooldown()));
        }
        // Rule and cost are joined through one translation key, so the language file decides their
        // order.
        return rule == null ? cost
                : Component.m_237110_("gui.cysator.angel_staff.terms", rule, cost);
    }

    /** A cooldown in ticks, as seconds or, from two minutes on, as minutes. */
    private static Component waitText(int ticks) {
        // Integer division drops partial seconds. 2399 ticks give 119 seconds. 2400 give 120,
        // shown as 2 minutes, and 3500 give 175, also shown as 2 minutes.
        int seconds = ticks / 20;
        return seconds >= 120
                ? Component.m_237110_("gui.cysator.angel_staff.minutes", seconds / 60)
                : Component.m_237110_("gui.cysator.angel_staff.seconds", seconds);
    }

    /** What the function is doing right now. */
    private Component state(StaffView.Row row) {
        if (!row.unlocked()) {
            return Component.m_237110_("gui.cysator.angel_staff.unlocks_with", row.requirement());
        }
        // Rewind shows its target only when usable and when rewindSeconds is not negative. The
        // distance is floored at 0.
        if ("rewind".equals(row.id()) && row.usable() && view.rewindSeconds() >= 0) {
            return Component.m_237110_("gui.cysator.angel_staff.rewind_target",
                    view.rewindSeconds(), Math.max(0, view.rewindDistance()));
        }
        if ("stillness".equals(row.id()) && row.usable()) {
            return Component.m_237115_("gui.cysator.angel_staff.stillness_how");
        }
        // The local cooldown is checked first, with ticks rounded up to seconds: 21 ticks show 2,
        // 20 show 1, 1 shows 1.
        int mine = StaffClient.cooldownLeft(row);
        if (mine > 0) {
            return Component.m_237110_("gui.cysator.angel_staff.status_cooldown", (mine + 19) / 20);
        }
        // When the view still reports a cooldown but the local one has run out, the ready text
        // shows in place of the status.
        if (row.cooldownLeft() > 0) return Component.m_237115_("gui.cysator.angel_staff.status_ready");
        return row.status();
    }

    /** What the current selection points at, so the player sees the choice before pressing. */
    private Component chosen(StaffView.Row row) {
        // Locked functions show no chosen line.
        if (!row.unlocked()) return null;
        switch (row.id()) {
            // Each case that finds nothing valid falls out of the switch to the final null.
            case "passage" -> {
                List<StaffView.Destination> destinations = view.passage();
                if (destination >= 0 && destination < destinations.size()) {
                    StaffView.Destination d = destinations.get(destination);
                    return Component.m_237110_("gui.cysator.angel_staff.chosen",
                            destinationTitle(d), destinationDetail(d));
                }
            }
            case "insight", "word" -> {
                List<StaffView.Person> people = view.people();
                if (person >= 0 && person < people.size()) {
                    StaffView.Person p = people.get(person);
                    Component where = Component.m_237110_(p.party()
                            ? "gui.cysator.angel_staff.person_party"
                            : "gui.cysator.angel_staff.person_world", p.world());
                    return Component.m_237110_("gui.cysator.angel_staff.chosen", p.name(), where);
                }
            }
            case "restoration" -> {
                // The choice is matched by planet id, and no match gives null.
                for (PlanetView p : view.restorable()) {
                    if (p.id() == planetChoice) {
                        Component what = p.note() != null ? p.note()
                                : Component.m_237110_("gui.cysator.multiverse.row_detail",
                                p.universe(), p.type(), p.tier());
                        return Component.m_237110_("gui.cysator.angel_staff.chosen", p.name(), what);
                    }
                }
            }
            default -> { }
        }
        return null;
    }

    /**
     * Where function {@code i} sits on the staff: the first half runs down the right side,
     * the rest up the left side, each bulging outwards around the portrait. Returns the
     * node's centre.
     */
    private float[] node(int i, int count) {
        // On odd counts the right side takes the extra node: 7 functions give 4 on the right and 3
        // on the left.
        int half = (count + 1) / 2;
        boolean right = i < half;
        // The left side counts from the far end, so its nodes climb as i grows. With 7 nodes, i =
        // 4 gets index 2 at the bottom and i = 6 gets index 0 at the top.
        int index = right ? i : count - 1 - i, columnCount = right ? half : count - half;
        // A lone node on a side sits at mid-height.
        float t = columnCount <= 1 ? 0.5f : index / (float) (columnCount - 1);
        float centreX = left + 10 + COLUMN / 2.0f;
        float top = bodyTop + 17.0f;
        float bottom = bodyBottom - 17.0f;
        // The bulge goes from 45 at the ends to 58 at the middle, where t is 0.5.
        float bulge = 45.0f + 13.0f * (float) Math.sin(t * Math.PI);   // arc round the portrait
        return new float[]{centreX + (right ? bulge : -bulge), top + (bottom - top) * t};
    }

    // Rendering

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // The mouse is converted to UI coordinates once, so paint and the widgets see the same
        // position.
        int mx = (int) toUiX(mouseX), my = (int) toUiY(mouseY);
        beginUiScale(g);
        paint(g, mx, my);
        // Widgets draw after paint, so they sit on top, inside the same scale.
        super.m_88315_(g, mx, my, partialTick);
        endUiScale(g);
    }

    private void paint(GuiGraphics g, int mx, int my) {
        UltraUi.panel(g, UltraUi.Theme.ANGEL, left, top, w, h);
        UltraUi.centered(g, f_96547_, Component.m_237115_("gui.cysator.angel_staff.title"),
                left + w / 2, top + 12, -11430);
        UltraUi.centered(g, f_96547_, Component.m_237110_("gui.cysator.angel_staff.subtitle",
                view.owner(), view.tier(), AngelStaff.maxTier()),
                left + w / 2, top + 25, -14622465);

        drawStaff(g, mx, my);
        UltraUi.inset(g, dx, bodyTop, dw, bodyBottom - bodyTop);
        drawDetail(g);
        // The list is never registered as a widget, so it is drawn here and receives clicks and
        // scrolls by hand.
        if (list != null) list.render(g, mx, my);
        drawFoot(g);
    }

    private void drawStaff(GuiGraphics g, int mx, int my) {
        int primary = StaffLook.light(view);
        int px = left + 10, pw = COLUMN, ph = bodyBottom - bodyTop;
        long now = Util.m_137550_();
        float hubX = px + pw / 2.0f;
        float orbY = bodyTop + ph / 2.0f;
        UltraUi.inset(g, px, bodyTop, pw, ph);

        // The portrait fills the pane; its orb and ring size come from StaffItemClient.
        int clear = 66;
        int padY = bodyTop + 3, padH = ph - 6;
        // The orb height and ring radius come from StaffItemClient, so the glows line up with the
        // portrait it draws.
        float orb = StaffItemClient.portraitOrbY(padY, padH, clear);
        float ringR = StaffItemClient.portraitRing(padH, clear);
        // Clipped to the inside of the pane's border.
        UltraUi.scissor(g, px + 1, bodyTop + 1, px + pw - 1, bodyBottom - 1);
        UltraUi.glow(g, hubX, orb, ringR * 2.2f, UltraUi.argb(52, primary));
        UltraUi.glow(g, hubX, orb, ringR * 0.9f, UltraUi.argb(64, UltraUi.mix(primary, 0xFFFFFF, 0.5f)));
        StaffItemClient.portrait(g, Math.round(hubX), padY, padH, clear,
                Minecraft.m_91087_().f_91074_, (now - openedAt) / 1000f);
        g.m_280618_();

        // Staff shaft — drawn first, so the discs sit on it.
        List<StaffView.Row> rows = view.rows();
        for (int i = 0; i + 1 < rows.size(); i++) {
            // Skips the pair that would join the last right node to the first left node. With 7
            // rows, that is i = 3 to 4.
            if (i + 1 == (rows.size() + 1) / 2) continue;   // no line across between the two sides
            float[] a = node(i, rows.size()), b = node(i + 1, rows.size());
            UltraUi.line(g, a[0], a[1], b[0], b[1], 0.8f, UltraUi.argb(64, primary),
                    UltraUi.argb(64, primary));
        }

        for (int i = 0; i < rows.size(); i++) {
            StaffView.Row row = rows.get(i);
            float[] n = node(i, rows.size());
            boolean chosen = row.id().equals(selected);
            // Hover uses radius 12, while a click accepts up to 12.5, the chosen disc's size.
            boolean hover = Math.hypot(mx - n[0], my - n[1]) <= 12.0;
            float r = chosen ? 12.5f : 10.5f;

            if (chosen) {   // focus line: orb -> chosen node
                int spark = UltraUi.mix(primary, 0xFFFFFF, 0.6f);
                UltraUi.line(g, hubX, orb, n[0], n[1], 1.0f,
                        UltraUi.argb(208, spark), UltraUi.argb(48, primary));
            }
            // The cooldown ring shows only for unlocked functions.
            StaffGlyphs.disc(g, n[0], n[1], r, primary, hover || chosen, chosen, !row.unlocked(),
                    row.unlocked() ? StaffClient.cooldownShare(row) : 0.0f);
            StaffGlyphs.draw(g, row.id(), n[0], n[1], r * 0.56f, primary, !row.unlocked());
            if (!row.unlocked()) StaffGlyphs.lock(g, n[0] + r * 0.62f, n[1] + r * 0.56f, 3.0f);
        }
    }

    private void drawDetail(GuiGraphics g) {
        StaffView.Row row = row();
        if (row == null) return;
        int x = dx + 8, right = dx + dw - 8, tw = dw - 16, y = bodyTop + 7;
        int primary = StaffLook.light(view);

        StaffGlyphs.draw(g, row.id(), x + 5.0f, y + 4.0f, 5.0f, primary, !row.unlocked());
        UltraUi.text(g, f_96547_, Component.m_237115_("gui.cysator.angel_staff.fn." + row.id()),
                x + 15, y, row.unlocked() ? -11430 : -9669241);
        Component power = Component.m_237110_("gui.cysator.angel_staff.power_tag", row.tier());
        UltraUi.plain(g, f_96547_, power, right - UltraUi.width(f_96547_, power),
                y, row.unlocked() ? -9112158 : -38037);
        UltraUi.divider(g, dx + 6, y + 12, dw - 12);

        y = bodyTop + 22;
        // reading means a folded panel showing its lore. The lore then runs down to listBottom,
        // and the terms, state and chosen line are hidden.
        boolean reading = brief && about;
        if (!brief || reading) {
            // paragraph returns the next free y, and each block adds its own gap below.
            y = UltraUi.paragraph(g, f_96547_, describe(row), x, y, tw, reading ? listBottom : bodyBottom, -2761492) + 3;
        }
        if (!reading) {
            y = UltraUi.paragraph(g, f_96547_, terms(row), x, y, tw,
                    bodyBottom, -6970952) + 2;
            y = UltraUi.paragraph(g, f_96547_, state(row), x, y, tw, bodyBottom,
                    !row.unlocked() ? -38037 : row.usable() ? -9112158 : -14622465);

            Component chosenLine = chosen(row);
            if (chosenLine != null) y = UltraUi.paragraph(g, f_96547_, chosenLine, x, y + 2, tw, bodyBottom, -1);
        }

        // Without a chooser or text box, the empty space below the text shows the function's faded glyph.
        if (list == null && words == null && !reading) {
            int emptyTop = y + 4;
            // Reserves room for the message with a fixed 24 here, where layout measured the
            // wrapped lines.
            int emptyBottom = bodyBottom - 28 - (fresh() ? 24 : 0);
            if (emptyBottom - emptyTop >= 30) {
                // A 70-high gap gives min(26, 32) = 26, and a 40-high gap gives 17.
                float size = Math.min(26.0f, (emptyBottom - emptyTop) / 2.0f - 3.0f);
                StaffGlyphs.watermark(g, row.id(), dx + dw / 2.0f, (emptyTop + emptyBottom) / 2.0f,
                        size, primary, row.unlocked() ? 70 : 36);
            }
        }
        // Nothing to choose from yet: say why rather than leave a blank strip.
        if (list != null && row.unlocked()) {
            Component empty = switch (row.id()) {
                case "insight", "word" -> view.people().isEmpty()
                        ? Component.m_237115_("gui.cysator.angel_staff.no_people") : null;
                case "restoration" -> view.restorable().isEmpty()
                        ? Component.m_237115_("gui.cysator.angel_staff.no_ruins") : null;
                default -> null;
            };
            // The note sits inside the list's area, where empty rows would otherwise show.
            if (empty != null) UltraUi.paragraph(g, f_96547_, empty, dx + 12, listTop + 6, dw - 24, listBottom, -6970952);
        }

        if (fresh()) {
            List<FormattedCharSequence> lines = UltraUi.wrap(f_96547_, message, tw);
            // Message lines are placed so the last one ends 26 above bodyBottom, in the room
            // layout reserved.
            int my = bodyBottom - 26 - lines.size() * 10;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, x, my, UltraUi.ink(-14622465), false);
                my += 10;
            }
        }
    }

    private void drawFoot(GuiGraphics g) {
        int x = left + 12, y = top + h - 41;
        int auri = view.teacher();
        // When Domains.ours rejects the teacher's number, a fixed teacher text is shown.
        Component teacher = Domains.ours(auri)
                ? Domains.of(auri).angel().display()
                : Component.m_237115_("gui.cysator.angel_staff.teacher_whis");
        // The text differs by whether pathStage is above 0, with the same teacher argument.
        Component taught = Component.m_237110_(view.pathStage() > 0
                ? "gui.cysator.angel_staff.taught_by" : "gui.cysator.angel_staff.taught_born", teacher);
        UltraUi.plain(g, f_96547_, taught, x, y, -1);
        y += 13;

        // The lessons learned, then one diamond per domain universe, lit in its colour once learned.
        Component tally = Component.m_237110_("gui.cysator.angel_staff.lessons",
                Integer.bitCount(view.lessons()), 11);
        UltraUi.plain(g, f_96547_, tally, x, y, -6970952);

        // The diamonds close up to fit the space left of the buttons.
        float gx = x + UltraUi.width(f_96547_, tally) + 9.0f;
        // The room ends 8 short of the Angel Path button at w - 144.
        float room = left + w - 144 - 8.0f - gx;
        // Step is room / 10.5 clamped to 4..10. With room 63 the step is 6 and the half-size d is
        // 2.5.
        float step = Math.max(4.0f, Math.min(10.0f, room / 10.5f));
        float d = Math.max(1.5f, Math.min(3.5f, step / 2.0f - 0.5f));
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            if (!Domains.ours(universe)) continue;
            // Bit n of lessons marks universe n, so bit 0 is never read here.
            boolean got = (view.lessons() & (1 << universe)) != 0;
            int hue = Domains.of(universe).secondary() & 0xFFFFFF;
            int lit = got ? 0xFF000000 | UltraUi.mix(hue, 0xFFFFFF, 0.45f) : -14275528;
            int shade = got ? 0xFF000000 | hue : -15262940;
            if (got) UltraUi.glow(g, gx, y + 4.0f, 6.0f, UltraUi.argb(80, hue));
            // The top and right points take the lit colour, and the bottom and left take the
            // shade.
            UltraUi.shape(g, gx, y + 4.0f - d, lit, gx + d, y + 4.0f, lit,
                    gx, y + 4.0f + d, shade, gx - d, y + 4.0f, shade);
            gx += step;
        }
    }

    // Input

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first. Then the discs are tested within 12.5 in UI coordinates,
        // and then the hand-driven list.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        double mx = toUiX(mouseX), my = toUiY(mouseY);
        List<StaffView.Row> rows = view.rows();
        for (int i = 0; i < rows.size(); i++) {
            float[] n = node(i, rows.size());
            if (Math.hypot(mx - n[0], my - n[1]) <= 12.5) {
                focus(rows.get(i).id());
                return true;
            }
        }
        return list != null && list.click(mx, my);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // The list is tested in UI coordinates, while super receives the raw values.
        if (list != null && list.scroll(toUiX(mouseX), toUiY(mouseY), amount)) return true;
        return super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused word box takes every key except Escape, which still closes the screen.
        if (words != null && words.m_93696_() && keyCode != 256) {
            if (keyCode == 257 || keyCode == 335) return true;   // Enter is swallowed
            // Other keys go straight to the box and never reach the screen's own key handling.
            words.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The box is not a member of the list-driven rebuild's tick, so it is ticked here whenever
        // it exists.
        if (words != null) words.m_94120_();
        // Close once the staff is no longer held.
        Minecraft mc = Minecraft.m_91087_();
        // Checked every tick, so losing the player or no longer holding the staff closes the
        // screen.
        if (mc.f_91074_ == null || !StaffClient.holding(mc.f_91074_)) m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

/*
 * Builds the Link pane of the Kai screens: a selectable list of five entries on the left and a
 * detail box on the right holding a scaled note and action buttons. The selected entry and the
 * message preset are static, so they survive rebuilds; picking a row rebuilds the widgets, which
 * re-runs setup and recreates the list and buttons from the KaiDeepClient and KaiClient state.
 * actions places the buttons and records textBottom, which render uses to shrink the note until it
 * fits above them. Every action reaches the server through KaiDeepClient.ask with a numeric code,
 * and a rank below 4 locks the pane.
 */
package com.cysator.client.kai;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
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
 * The Link pane: entries on the left, and on the right the note and the actions for
 * whichever entry is selected.
 */
@OnlyIn(Dist.CLIENT)
public class KaiLinkScreen extends KaiPane {

    /**
     * Indexes into this array are the list rows and the chosen value; the default branches in
     * statusOf, actions and detail handle the last entry, message.
     */
    private static final String[] ENTRIES = {"link", "potential", "bless", "heal", "message"};
    /**
     * Static, so the selection persists across rebuilds and reopenings of the pane.
     */
    private static int chosen;
    /**
     * Message preset index, cycled through 0 to 4 by the arrow buttons and sent with the message
     * request.
     */
    private static int preset;

    private UltraList list;
    private int dx;
    private int dy;
    private int dw;
    private int dh;
    /**
     * Lowest y the note may reach, set by actions from how many button rows it placed.
     */
    private int textBottom;
    private static final int FIRST = 4;

    public KaiLinkScreen() {
        super(Component.m_237115_("gui.cysator.kai.link.title"), FIRST);
    }

    /** Selects an entry and a message preset directly, as a click would. */
    public static void chooseForAudit(int index, int variant) {
        // The index is clamped into 0..4; the variant is only floored at zero.
        chosen = Math.max(0, Math.min(ENTRIES.length - 1, index));
        preset = Math.max(0, variant);
    }

    private static Component name(String id) {
        return Component.m_237115_("gui.cysator.kai.link." + id + ".name");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(460, 262);
        addTabs();

        KaiDeepS2CPacket d = KaiDeepClient.state();
        int lx = left + 12;
        int ly = top + 60;
        int lh = h - (ly - top) - 42; // 42 kept under the list for the row of actions
        List<UltraList.Row> rows = new ArrayList<>();
        int longest = 0;
        for (String id : ENTRIES) {
            Component status = statusOf(id, d);
            // The last row argument is true when the rank is below 4, the same threshold that
            // locks the actions and the note.
            rows.add(new UltraList.Row(name(id), status, -1, KaiClient.rank() < 4));
            longest = Math.max(longest, Math.max(
                    UltraUi.width(f_96547_, name(id)), UltraUi.width(f_96547_, status)));
        }
        // The list is as wide as its longest row needs, within bounds.
        int lw = Math.max(Math.min(130, w / 3), Math.min(longest + 20, (int) (w * 0.46f)));
        // Rows are 20 to 24 high; example: lh 160 gives (160 - 4) / 5 = 31, which clamps to 24.
        int rowHeight = Math.max(20, Math.min(24, (lh - 4) / ENTRIES.length));
        list = new UltraList(lx, ly, lw, lh, rowHeight, i -> {
            chosen = Math.max(0, Math.min(ENTRIES.length - 1, i));
            m_232761_(); // buttons belong to the selection
        });
        list.setRows(rows);
        // Reselects the remembered entry, since every rebuild makes a fresh list.
        list.select(chosen);

        // The detail box starts 8 right of the list, reaches to 12 inside the pane's right edge
        // and matches the list's height.
        dx = lx + lw + 8;
        dy = ly;
        dw = left + w - 12 - dx;
        dh = lh;

        addClose();
        // Runs last because it needs the detail box bounds, and its buttons are added after the
        // close button.
        actions(d);
    }

    /**
     * With no state or a rank below 4 every entry reads locked.
     */
    private Component statusOf(String id, KaiDeepS2CPacket d) {
        if (d == null || KaiClient.rank() < 4) {
            // One word in the list; the right column carries the reason.
            return Component.m_237115_("gui.cysator.kai.link.state.locked");
        }
        // Link reads none for state 0, otherwise felt when active or made when not; potential
        // prefers a running ritual, then a lit potential, then today or ready.
        switch (id) {
            case "link":
                return Component.m_237115_(d.linkState() == 0
                        ? "gui.cysator.kai.link.state.none"
                        : (d.linkActive() ? "gui.cysator.kai.link.state.felt"
                                : "gui.cysator.kai.link.state.made"));
            case "potential":
                if (d.ritualLeft() >= 0) {
                    return Component.m_237115_("gui.cysator.kai.link.state.running");
                }
                if (d.potentialLeft() > 0) {
                    return Component.m_237115_("gui.cysator.kai.link.state.lit");
                }
                return Component.m_237115_(d.awakenedToday()
                        ? "gui.cysator.kai.link.state.today" : "gui.cysator.kai.link.state.ready");
            case "bless":
                return rest(d.blessRest());
            case "heal":
                return rest(d.healRest());
            default:
                return rest(d.messageRest());
        }
    }

    /**
     * Positive seconds show a rest countdown; zero or less reads ready.
     */
    private static Component rest(int seconds) {
        return seconds > 0
                ? Component.m_237110_("gui.cysator.kai.link.state.rest", clock(seconds))
                : Component.m_237115_("gui.cysator.kai.link.state.ready");
    }

    /** m:ss, or h:mm:ss from an hour up, for rest timers and ritual countdowns. */
    static String clock(int seconds) {
        // Example: 3725 gives 1:02:05, and 125 gives 2:05.
        return seconds >= 3600
                ? seconds / 3600 + ":" + two(seconds / 60 % 60) + ":" + two(seconds % 60)
                : seconds / 60 + ":" + two(seconds % 60);
    }

    /**
     * Pads single digits with a leading zero so minutes and seconds stay two wide.
     */
    private static String two(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    /**
     * Builds the buttons for the selected entry, then places them right to left and sets
     * textBottom.
     */
    private void actions(KaiDeepS2CPacket d) {
        // Buttons fill from the right edge of the detail box.
        int right = dx + dw - 8;
        int rowLeft = dx + 8;
        // The lowest button row sits 6 plus an 18-pixel row height above the box bottom.
        int bottom = dy + dh - (6 + 18);
        int row = 0;
        List<UltraButton> buttons = new ArrayList<>();
        String id = ENTRIES[chosen];
        // Actions need both deep state and rank 4 or more; once held is true, d is non-null below.
        boolean held = d != null && KaiClient.rank() >= 4;
        KaiStateS2CPacket state = KaiClient.state();

        switch (id) {
            case "link":
                // An existing link offers only Break, which opens a confirmation screen returning
                // to this pane; confirming sends ask code 5.
                if (d != null && d.linkState() != 0) {
                    buttons.add(fitted(Component.m_237115_("gui.cysator.kai.link.break"),
                            right - rowLeft, UltraUi.Look.DANGER,
                            () -> Minecraft.m_91087_().m_91152_(new KaiConfirmScreen(this,
                                    Component.m_237115_("gui.cysator.kai.link.break_title"),
                                    Component.m_237110_("gui.cysator.kai.link.break_text", d.partner()),
                                    Component.m_237115_("gui.cysator.kai.link.break"),
                                    () -> KaiDeepClient.ask(5, 0L, 0, 0, "")))));
                } else {
                    // Without a link the ask button (code 4) is always shown, locked with the
                    // first reason that applies: missing rank, then link rest hours.
                    UltraButton ask = fitted(Component.m_237115_("gui.cysator.kai.link.ask"),
                            right - rowLeft, UltraUi.Look.ACCENT,
                            () -> KaiDeepClient.ask(4, 0L, 0, 0, ""));
                    if (!held) {
                        ask.locked(Component.m_237115_("gui.cysator.kai.link.need_rank"));
                    } else if (d.linkRestHours() > 0) {
                        ask.locked(Component.m_237110_(
                                "gui.cysator.kai.link.resting", d.linkRestHours()));
                    }
                    buttons.add(ask);
                }
                break;
            case "potential":
                boolean linked = d != null && d.linkState() != 0;
                // Both awaken buttons send code 6, with third argument 1 for the partner and 0 for
                // self; the partner label uses an empty name when there is no state.
                UltraButton partner = fitted(Component.m_237110_("gui.cysator.kai.link.awaken_partner",
                        d == null ? "" : d.partner()), right - rowLeft, UltraUi.Look.ACCENT,
                        () -> KaiDeepClient.ask(6, 0L, 1, 0, ""));
                UltraButton self = fitted(Component.m_237115_("gui.cysator.kai.link.awaken_self"),
                        right - rowLeft, UltraUi.Look.NORMAL,
                        () -> KaiDeepClient.ask(6, 0L, 0, 0, ""));
                // The first failing reason wins (rank, no link, running ritual, already awakened
                // today), and both buttons share it.
                Component why = !held ? Component.m_237115_("gui.cysator.kai.link.need_rank")
                        : !linked ? Component.m_237115_("gui.cysator.kai.link.need_link")
                        : d.ritualLeft() >= 0 ? Component.m_237115_("gui.cysator.kai.link.ritual_running")
                        : d.awakenedToday() ? Component.m_237115_("gui.cysator.kai.link.today") : null;
                if (why != null) {
                    partner.locked(why);
                    self.locked(why);
                }
                buttons.add(partner);
                buttons.add(self);
                break;
            case "bless":
            case "heal":
                // Bless and heal share this branch; heal sends code 8 and bless code 7, each with
                // the fighter's entity as target.
                boolean heal = "heal".equals(id);
                int shown = 0;
                if (state != null && held) {
                    for (KaiStateS2CPacket.FighterView fv : state.fighters()) {
                        // At most three buttons, taken from near fighters not in role 1, in the
                        // packet's order.
                        if (shown >= 3) {
                            break;
                        }
                        if (!fv.near() || fv.role() == 1) {
                            continue;
                        }
                        UltraButton ask = fitted(Component.m_237110_(heal
                                        ? "gui.cysator.kai.link.heal_ask"
                                        : "gui.cysator.kai.link.bless_ask", fv.name()),
                                right - rowLeft, UltraUi.Look.ACCENT,
                                () -> KaiDeepClient.ask(heal ? 8 : 7, fv.entity(), 0, 0, ""));
                        // Health of exactly 0.7 still leaves the button usable.
                        if (heal && fv.health() > 0.7f) {
                            // A target above 70% health is locked with the reason shown.
                            ask.locked(Component.m_237110_("gui.cysator.kai.link.not_hurt", fv.name()));
                        }
                        buttons.add(ask);
                        shown++;
                    }
                }
                // The note above already says when nobody is near.
                break;
            default: // message
                // Without rank or state no message buttons are made, so the box holds only the
                // note.
                if (held) {
                    UltraButton before = new UltraButton(0, 0, 18, 18, Component.m_237113_("<"),
                            UltraUi.Look.NORMAL,
                            () -> {
                                // Adding 5 before subtracting keeps the result non-negative:
                                // preset 0 goes to 4.
                                preset = (preset + 5 - 1) % 5;
                                m_232761_();
                            });
                    UltraButton after = new UltraButton(0, 0, 18, 18, Component.m_237113_(">"),
                            UltraUi.Look.NORMAL,
                            () -> {
                                preset = (preset + 1) % 5;
                                m_232761_();
                            });
                    // Send is 44 narrower, leaving room on its row for the two 18-wide arrows plus
                    // their 4-pixel gaps (18 + 4 + 18 + 4).
                    UltraButton send = fitted(Component.m_237115_("gui.cysator.kai.link.send"),
                            right - rowLeft - 44, UltraUi.Look.ACCENT,
                            () -> KaiDeepClient.ask(9, 0L, preset, 0, ""));
                    // d is non-null here because held was true.
                    if (d.messageRest() > 0) {
                        send.locked(Component.m_237110_("gui.cysator.kai.link.resting_message",
                                clock(d.messageRest())));
                    }
                    buttons.add(before);
                    buttons.add(after);
                    buttons.add(send);
                }
                break;
        }

        // Lay out right to left, wrapping upward when a button no longer fits on the row.
        int cursor = right;
        int rowY = bottom;
        for (UltraButton button : buttons) {
            // Wraps only when the row already holds a button; a single button wider than the row
            // is clamped to rowLeft instead of moving up.
            if (cursor - button.m_5711_() < rowLeft && cursor < right) {
                cursor = right;
                // Each wrap moves the row 22 pixels up.
                rowY -= 22;
                row++;
            }
            cursor -= button.m_5711_();
            button.m_264152_(Math.max(rowLeft, cursor), rowY);
            // 4 pixels of gap between neighbouring buttons.
            cursor -= 4;
            this.m_142416_(button);
        }
        // Each button row takes 22 above the 6-pixel margin; example: two rows leave the note down
        // to dy + dh - 50, and no buttons leave it the whole box less 6.
        textBottom = dy + dh - 6 - (buttons.isEmpty() ? 0 : 22 * (row + 1));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);
        // Mouse coordinates are converted to UI space once, and everything below draws between
        // beginUiScale and endUiScale.
        int umx = (int) toUiX(mx);
        int umy = (int) toUiY(my);
        beginUiScale(g);
        frame(g, sub());
        list.render(g, umx, umy);

        UltraUi.inset(g, dx, dy, dw, dh);
        int tx = dx + 8;
        int ty = dy + 7;
        int tw = dw - 16;
        int room = textBottom - ty;
        // Shrink the note in steps until it fits above the buttons, down to half size.
        float fit = 1.0f;
        // The note is measured at width tw / step so that after scaling it still wraps at tw;
        // example: step 0.8 with tw 200 lays out 250 wide, and a 150-high result becomes 120.
        for (float step : new float[]{1.0f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f}) {
            fit = step;
            // When no step fits, fit ends at 0.5.
            if (detail(null, (int) (tw / step)) * step <= room) {
                break;
            }
        }
        // Translate then scale, so the scaled note keeps its top-left at tx, ty; the pose is
        // popped straight after.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, ty, 0);
        g.m_280168_().m_85841_(fit, fit, 1);
        detail(g, (int) (tw / fit));
        g.m_280168_().m_85849_();

        drawFooter(g, umx, umy);
        // The superclass gets the UI-space mouse coordinates, matching the scaled widgets.
        super.m_88315_(g, umx, umy, pt);
        endUiScale(g);
    }

    /**
     * The note for the selected entry: title, description, then its state and costs.
     * With a null {@code g} it only measures. Returns the y it ends at.
     */
    private int detail(GuiGraphics g, int tw) {
        String id = ENTRIES[chosen];
        KaiDeepS2CPacket d = KaiDeepClient.state();
        KaiStateS2CPacket state = KaiClient.state();
        // Measuring and drawing follow the same path, so the height used for fitting matches what
        // is drawn.
        int ty = header(g, name(id), tw, KaiClient.rank() < 4);
        ty = paragraph(g, Component.m_237115_("gui.cysator.kai.link." + id + ".desc"),
                tw, ty, 0xFFE4DCE0) + 4;
        // With no deep state only the title and description are shown.
        if (d == null) {
            return ty;
        }
        // A rank below 4 ends the note with the need-rank line in red.
        if (KaiClient.rank() < 4) {
            return paragraph(g, Component.m_237115_("gui.cysator.kai.link.need_rank"),
                    tw, ty, 0xFFFF6B6B);
        }

        switch (id) {
            case "link" -> {
                if (d.linkState() != 0) {
                    ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.with", d.partner()),
                            tw, ty, 0xFFE0A8);
                    ty = paragraph(g, Component.m_237115_(
                            d.linkActive() ? "gui.cysator.kai.link.felt" : "gui.cysator.kai.link.not_felt"),
                            tw, ty + 2, d.linkActive() ? 0xFF74F5A2 : 0xFF95A1B8);
                } else if (d.linkRestHours() > 0) {
                    ty = paragraph(g, Component.m_237110_(
                            "gui.cysator.kai.link.resting", d.linkRestHours()), tw, ty, 0xFFFF6B6B);
                } else {
                    ty = paragraph(g, Component.m_237115_("gui.cysator.kai.link.none_line"),
                            tw, ty, 0xFF95A1B8);
                }
            }
            case "potential" -> {
                if (d.ritualLeft() >= 0) {
                    // An empty ritual target means the ritual is on the player themself.
                    ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.ritual_left",
                            d.ritualTarget().isEmpty()
                                    ? Component.m_237115_("gui.cysator.kai.link.yourself")
                                    : Component.m_237113_(d.ritualTarget()),
                            clock(d.ritualLeft())), tw, ty, 0xFFFFD35A);
                }
                if (KaiDeepClient.potentialLeft() > 0) {
                    ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.lit",
                            clock(KaiDeepClient.potentialLeft())), tw, ty + 2, 0xFF74F5A2);
                }
                ty = paragraph(g, Component.m_237115_(d.awakenedToday()
                                ? "gui.cysator.kai.link.today" : "gui.cysator.kai.link.not_today"),
                        tw, ty + 2, d.awakenedToday() ? 0xFF95A1B8 : 0xFF74F5A2);
                // The cost figures in this method are fixed arguments in the text, not values read
                // from the state.
                ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.potential_cost",
                        60), tw, ty + 2, 0xFF20E0FF);
            }
            case "bless", "heal" -> {
                boolean heal = "heal".equals(id);
                ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.aid_cost",
                        heal ? 25 : 20), tw, ty, 0xFF20E0FF);
                int rest = heal ? d.healRest() : d.blessRest();
                if (rest > 0) {
                    ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.resting_aid",
                            clock(rest)), tw, ty + 2, 0xFFFF6B6B);
                }
                // Uses the same near and role filter as the buttons in actions, so the note agrees
                // with whether any target buttons exist.
                boolean somebody = state != null && state.fighters().stream()
                        .anyMatch(f -> f.near() && f.role() != 1);
                ty = paragraph(g, Component.m_237115_(somebody
                                ? "gui.cysator.kai.link.pick" : "gui.cysator.kai.link.nobody"),
                        tw, ty + 2, somebody ? 0xFFFFFFFF : 0xFF95A1B8);
            }
            default -> { // message
                ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.message_cost",
                        5), tw, ty, 0xFF20E0FF);
                // The preset is shown 1-based out of 5.
                ty = paragraph(g, Component.m_237110_("gui.cysator.kai.link.message_line",
                        preset + 1, 5), tw, ty + 2, 0xFF95A1B8);
                // Preview of the chosen message with the player's name filled in.
                ty = paragraph(g, Component.m_237110_(
                                "kai.cysator.message." + preset,
                                Minecraft.m_91087_().f_91074_ == null ? ""
                                        : Minecraft.m_91087_().f_91074_.m_7755_()),
                        tw, ty + 2, 0xFFE0A8);
            }
        }
        return ty;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets take the click first; the list receives the UI-space point only if none of them
        // did.
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        return list.click(toUiX(mx), toUiY(my));
    }

    @Override
    public boolean m_6050_(double mx, double my, double scroll) {
        // Scrolling goes to the list first and falls through to the superclass only when the list
        // does not take it.
        return list.scroll(toUiX(mx), toUiY(my), scroll) || super.m_6050_(mx, my, scroll);
    }

    @Override
    public void m_7379_() {
        // Closes straight back to the game.
        Minecraft.m_91087_().m_91152_(null);
    }
}

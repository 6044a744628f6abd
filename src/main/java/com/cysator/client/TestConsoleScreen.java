/*
 * Drives a client-side test console that lists test groups on the left and, on the right, the open
 * group's commands above a scrollable detail block for one entry. A server packet opens the screen
 * or refreshes the location and running-test footer of one already open. The chosen group, entry
 * and command-list scroll live in static fields, so they survive both rebuilds through m_232761_
 * and fresh screens. m_7856_ lays everything out from the current UI size and measures the detail
 * block before sizing its pane. Running a test, stopping or resetting types a command as the
 * player; nothing else is sent from here.
 */
package com.cysator.client;

import com.cysator.client.testconsole.ConsoleList;
import com.cysator.client.testconsole.ConsoleText;
import com.cysator.client.testconsole.TestPlate;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.command.test.TestCatalog;
import com.cysator.net.TestConsoleS2CPacket;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The {@code /cysator test} console. The {@link TestCatalog#GROUPS} groups are listed on the left;
 * on the right are the commands of the open group and, under them, one detail block, scrolling and
 * clipped.
 *
 * <p>Running a test is not a packet: the Run button closes the console and sends
 * {@code /cysator test <example>} as a command from the player.
 *
 * <p>The layout is computed from the current size in {@link #m_7856_}, and the scroll bodies clip
 * against the rectangle they paint into.
 */
@OnlyIn(Dist.CLIENT)
public class TestConsoleScreen extends ScaledScreen {

    /** Row heights of the command list and the group list. */
    private static final int ROW = 13;
    private static final int GROUP_ROW = 14;
    /** Where the columns start under the title. */
    private static final int HEAD = 42;
    /** Where the strip starts, measured up from the bottom edge. */
    private static final int FOOT = 72;

    /** The location shown under the title. */
    private Component where;
    /** The tests currently running, for the footer. */
    private List<Component> running;

    // ---- Picker state ----
    /** Which group is open. Static, so it outlives the screen. */
    private static String group = "events";

    /** The entry whose detail is on the right. Kept across re-opens. */
    private static String entryKey = "";

    /**
     * Command-list scroll offset, static like group and entryKey, reset to zero whenever a
     * different group or entry is chosen from outside.
     */
    private static int commandScroll;

    /**
     * Panel rectangle in UI units, recomputed in m_7856_ and used by rendering and input.
     */
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * Left edge and width of the right column, shared by the command list, the detail pane and its
     * buttons.
     */
    private int rx;
    private int rw;
    private int detailY;
    private int detailH;
    /**
     * Measured height of the chosen entry's detail block, which detailMaxScroll compares against
     * detailRoom.
     */
    private int detailContent;
    /**
     * Top of the footer strip, fixed relative to the panel's bottom edge.
     */
    private int footY;

    /** Scroll of the detail pane, clamped on every scroll and every rebuild. */
    private int detailScroll;

    /** Entries that ask for confirmation run only on a second press of Run. */
    private boolean armed;

    private ConsoleList groups;
    private ConsoleList commands;

    /** Only the groups that have entries. */
    private List<String> shownGroups = List.of();
    private List<TestCatalog.Entry> entries = List.of();

    public TestConsoleScreen(TestConsoleS2CPacket packet) {
        super(Component.m_237115_("test.cysator.console.title"));
        this.where = packet.where();
        this.running = packet.running();
    }

    /** Updates the open console from the packet, or opens a new one. */
    public static void receive(TestConsoleS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player there is nothing to run commands from, so the packet is dropped.
        if (mc.f_91074_ == null) return;
        // An open console only swaps its data; render reads where and running every frame, so no
        // rebuild is needed.
        if (mc.f_91080_ instanceof TestConsoleScreen open) {
            open.where = packet.where();
            open.running = packet.running();
        } else {
            mc.m_91152_(new TestConsoleScreen(packet));
        }
    }

    /** Focuses a group and command, rebuilding the console if it is open. */
    public static void choose(String wantedGroup, String wantedKey) {
        group = wantedGroup;
        entryKey = wantedKey;
        commandScroll = 0;
        // The static fields alone are enough for a closed console, since the next screen reads
        // them in m_7856_.
        if (Minecraft.m_91087_().f_91080_ instanceof TestConsoleScreen open) {
            open.armed = false;
            open.detailScroll = 0;
            open.m_232761_();
        }
    }

    private TestCatalog.Entry chosen() {
        // Falls back to the first entry when the key is missing or empty, as after switching
        // groups, and yields null only when the group has no entries.
        for (TestCatalog.Entry e : entries) if (e.key().equals(entryKey)) return e;
        return entries.isEmpty() ? null : entries.get(0);
    }

    /** Button width that fits its translated label, and at least {@code least}. */
    private int buttonWidth(Component text, int least) {
        // The 16 adds eight units of padding on each side of the label.
        return Math.max(least, UltraUi.width(f_96547_, text) + 16);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int uiW = this.getUiWidth();
        int uiH = this.getUiHeight();
        // Example: a UI of 500 by 260 gives w = 470 and BODY = 250, so listRows = (250 - 42 - 72 -
        // 4) / 14 = 9, listH = 130, h = 244 and top = 8.
        w = Math.max(300, Math.min(470, uiW - 12));
        final int BODY = Math.max(216, Math.min(300, uiH - 10));
        // The column body is sized first from the available height, and total height follows from it.
        int listRows = Math.max(4, (BODY - HEAD - FOOT - 4) / GROUP_ROW);
        int listH = listRows * GROUP_ROW + 4;
        h = HEAD + listH + FOOT;
        this.left = (uiW - w) / 2;
        this.top = (uiH - h) / 2;

        shownGroups = new ArrayList<>();
        for (String g : TestCatalog.GROUPS) if (!TestCatalog.of(g).isEmpty()) shownGroups.add(g);
        // A remembered group that now has no entries is replaced by the first non-empty one; if
        // every group is empty, group stays as is and entries comes out of TestCatalog.of for it.
        if (!shownGroups.contains(group) && !shownGroups.isEmpty()) group = shownGroups.get(0);
        entries = TestCatalog.of(group);
        TestCatalog.Entry chosen = chosen();

        // Both columns end together; the detail is whatever is left under the entry list.
        int bodyY = this.top + HEAD;
        // bodyH stays at the group list's height, so the command list plus the detail pane always
        // fill exactly the same height.
        int bodyH = listH;
        // The strip starts a fixed distance above the bottom.
        this.footY = this.top + h - FOOT + 8;

        int groupsW = 0;
        for (String g : shownGroups)
            groupsW = Math.max(groupsW, UltraUi.width(f_96547_, Component.m_237115_(TestCatalog.groupKey(g))));
        // Example: group names 60 wide give gw = max(64, min(78, 444 * 2 / 5 = 177)) = 78, so rx =
        // left + 94 and rw = 366.
        int gx = left + 10;
        // Measured from the group names with some padding, capped at two fifths of the inner width.
        int gw = Math.max(64, Math.min(groupsW + 18, (w - 26) * 2 / 5));
        rx = gx + gw + 6;
        rw = (left + w) - 10 - rx;

        // The detail gets its room from the entry's own height first; a page taller than that scrolls.
        detailContent = chosen == null ? 0 : detail(null, chosen, 0, 0, rw - 16);
        final int MIN_LIST = 56;
        // Example with bodyH 130 and content 40: min(74, 70) = 70, so detailH = 70 before the list
        // takes its share.
        detailH = Math.max(50, Math.min(detailContent + 10 + 24, bodyH - MIN_LIST - 4));
        // The list shrinks to the rows it needs within what the detail leaves.
        int neededRows = Math.max(1, entries.size());
        // Continuing: three entries need 3 rows and (130 - 70 - 8) / 13 = 4 fit, so listH = 43 and
        // detailH grows back to 130 - 43 - 4 = 83.
        listRows = Math.max(1, Math.min(neededRows, (bodyH - detailH - 4 - 4) / ROW));
        listH = listRows * ROW + 4;
        detailH = bodyH - listH - 4;
        detailY = bodyY + listH + 4;
        // The detail may have shrunk since the last layout, so the kept scroll is pulled back into
        // range.
        detailScroll = Math.max(0, Math.min(detailScroll, detailMaxScroll()));

        groups = new ConsoleList(gx, bodyY, gw, bodyH, GROUP_ROW, (i) -> {
            // Clearing entryKey makes chosen() pick the new group's first entry on the rebuild.
            group = shownGroups.get(i); entryKey = ""; commandScroll = 0; detailScroll = 0; armed = false; m_232761_();
        });
        List<ConsoleList.Row> groupRows = new ArrayList<>();
        for (String g : shownGroups)
            groupRows.add(new ConsoleList.Row(Component.m_237115_(TestCatalog.groupKey(g)),
                    0xFFD5DCEC, new int[0]));
        groups.setRows(groupRows);
        groups.select(shownGroups.indexOf(group));

        commands = new ConsoleList(rx, bodyY, rw, listH, ROW, (i) -> {
            entryKey = entries.get(i).key();
            // The list's current offset is saved before the rebuild creates a new list, which then
            // restores it through scrollTo.
            commandScroll = commands.scroll();
            detailScroll = 0;
            armed = false;
            m_232761_();
        });
        List<ConsoleList.Row> commandRows = new ArrayList<>();
        for (TestCatalog.Entry e : entries) {
            List<Integer> flags = new ArrayList<>();
            // One colour per flag the entry carries, in TestCatalog.FLAGS order, drawn as marks on
            // the row.
            for (int bit : TestCatalog.FLAGS) if (e.has(bit)) flags.add(TestCatalog.flagColour(bit));
            // A row shows the entry's path; entries sharing a path in the group show their syntax instead.
            String label = e.path();
            // Quadratic in the group's entry count, which only runs once per layout.
            for (TestCatalog.Entry other : entries) {
                if (other != e && other.path().equals(label)) { label = e.syntax(); break; }
            }
            commandRows.add(new ConsoleList.Row(Component.m_237113_(label),
                    0xFFD5DCEC, flags.stream().mapToInt(Integer::intValue).toArray()));
        }
        commands.setRows(commandRows);
        // Whatever offset the list settles on after scrollTo is read back, so the stored value
        // matches what is shown.
        commands.scrollTo(commandScroll);
        // -1 selects no row when the group is empty.
        commands.select(chosen == null ? -1 : entries.indexOf(chosen));
        commandScroll = commands.scroll();

        if (chosen != null) {
            // Flag 32 marks entries that need confirming.
            final boolean ask = chosen.has(32);
            // For such an entry the first press of Run only arms it, and the button re-labels.
            Component runLabel = Component.m_237115_(armed
                    ? "test.cysator.console.run_sure" : "test.cysator.console.run");
            int runW = buttonWidth(runLabel, 46);
            // by places the button row 22 units above the pane's bottom, inside the 26-unit band
            // that detailRoom leaves out.
            int by = detailY + detailH - 22;
            // Run sits at the right edge of the detail pane, sized to its label.
            int runRight = rx + rw - 6;
            final TestCatalog.Entry entry = chosen;
            this.m_142416_(new UltraButton(runRight - runW, by, runW, 18, runLabel,
                    armed ? UltraUi.Look.DANGER : UltraUi.Look.ACCENT, () -> {
                        // ask is fixed when the button is built, while armed is read at click
                        // time; a non-confirming entry skips straight to running.
                        if (ask && !armed) { armed = true; m_232761_(); return; }
                        type(entry.example());
                        m_7379_();
                    }));
            // Opens the chat with the command filled in, to edit before sending.
            Component chat = Component.m_237115_("test.cysator.console.to_chat");
            int chatW = buttonWidth(chat, 46);
            // The chat button sits 4 units left of Run; its prefilled text keeps the leading
            // slash, unlike the string type sends.
            this.m_142416_(new UltraButton(runRight - runW - 4 - chatW, by, chatW, 18, chat,
                    UltraUi.Look.NORMAL, () -> Minecraft.m_91087_()
                    .m_91152_(new ChatScreen("/cysator test " + entry.example()))));
        }

        // ---- Strip ----
        int fy = this.top + h - 26;
        Component stop = Component.m_237115_("test.cysator.console.stop");
        Component reset = Component.m_237115_("test.cysator.console.reset");
        Component close = Component.m_237115_("gui.cysator.close");
        int stopW = buttonWidth(stop, 50);
        int resetW = buttonWidth(reset, 50);
        int closeW = buttonWidth(close, 50);
        this.m_142416_(new UltraButton(left + 10, fy, stopW, 18, stop, UltraUi.Look.NORMAL, () -> {
            type("stop"); m_7379_();
        }));
        // Reset starts 4 units after Stop, which itself is 10 units in from the left edge.
        this.m_142416_(new UltraButton(left + 14 + stopW, fy, resetW, 18, reset,
                UltraUi.Look.NORMAL, () -> {
                    type("reset"); m_7379_();
                }));
        this.m_142416_(new UltraButton(left + w - 10 - closeW, fy, closeW, 18, close,
                UltraUi.Look.NORMAL, this::m_7379_));
    }

    /** Sends {@code cysator test <rest>} as a command from the player. */
    private void type(String rest) {
        Minecraft mc = Minecraft.m_91087_();
        // No leading slash is added here, and nothing happens without a player.
        if (mc.f_91074_ != null) mc.f_91074_.f_108617_.m_246623_("cysator test " + rest);
    }

    /** The detail pane's inner body, in UI units: the body rectangle minus its padding and the button row. */
    private int detailRoom() {
        // top edge + bottom padding + the button row's band at the bottom.
        return detailH - 6 - 26;
    }

    private int detailMaxScroll() {
        // Zero whenever the content fits, which also hides the scrollbar and disables wheel
        // scrolling of the pane.
        return Math.max(0, detailContent - detailRoom());
    }

    /**
     * Paint the detail for {@code e} at the given origin. Called with {@code g == null} it only
     * measures. Returns the height the block occupies either way.
     */
    private int detail(GuiGraphics g, TestCatalog.Entry e, int x, int y, int width) {
        int start = y;
        // Each part returns the y under its text; the 3-unit gaps follow the command line and the
        // description.
        y = part(g, Component.m_237113_("/cysator test " + e.syntax()), x, y, width, 0xFF20E0FF) + 3;
        y = part(g, Component.m_237115_(e.textKey()), x, y, width, 0xFFD5DCEC) + 3;
        // Each flag gets a colour mark and its long description at the indent.
        for (int bit : TestCatalog.FLAGS) {
            if (!e.has(bit)) continue;
            int c = TestCatalog.flagColour(bit);
            if (g != null) {
                // A small diamond centred at (cx, cy) three units out each way, with its top and
                // left corners lightened towards white.
                float cx = x + 3, cy = y + 4;
                UltraUi.shape(g, cx, cy - 3, 0xff000000 | UltraUi.mix(c, 0xFFFFFF, 0.45f),
                        cx + 3, cy, 0xff000000 | c, cx, cy + 3, 0xff000000 | c,
                        cx - 3, cy, 0xff000000 | UltraUi.mix(c, 0xFFFFFF, 0.45f));
            }
            y = part(g, Component.m_237115_(TestCatalog.flagKey(bit) + ".long"), x + 10, y, width - 10,
                    0xff000000 | UltraUi.mix(c, 0xFFFFFF, 0.25f)) + 1;
        }
        // Entries with bit 32 get an extra red warning line after their other flag lines.
        if (e.has(32))
            y = part(g, Component.m_237115_("test.cysator.flag.confirm.long"), x + 10, y, width - 10,
                    0xFFFF6B6B) + 1;
        // The example line appears only when it differs from the syntax, with a 2-unit gap above
        // it.
        if (!e.example().equals(e.syntax()))
            y = part(g, Component.m_237110_("test.cysator.console.runs", "/cysator test " + e.example()),
                    x, y + 2, width, 0xFF95A1B8);
        return y - start;
    }

    /** A wrapped block that can be measured without a graphics and drawn with one. */
    private int part(GuiGraphics g, Component text, int x, int y, int width, int colour) {
        // Measuring and painting share one path, so heights stay consistent between layout and
        // render.
        if (g == null) return y + ConsoleText.height(f_96547_, text, width);
        return ConsoleText.paragraph(g, f_96547_, text, x, y, width, colour);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // Mouse positions are turned into UI units before the lists and widgets use them.
        int smx = (int) toUiX(mouseX);
        int smy = (int) toUiY(mouseY);

        beginUiScale(g);
        UltraUi.panel(g, UltraUi.Theme.ULTRA, left, top, w, h);
        UltraUi.centered(g, f_96547_, this.f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        // The location line under the title.
        ConsoleText.centred(g, f_96547_, where, left + w / 2, top + 25, w - 76, 0xFF20E0FF, false);

        groups.render(g, f_96547_, smx, smy);
        commands.render(g, f_96547_, smx, smy);

        // The detail pane is scrolled and clipped like any long text; the buttons sit outside the clip
        // because they do not scroll with the page.
        UltraUi.inset(g, rx, detailY, rw, detailH);
        TestCatalog.Entry chosen = chosen();
        if (chosen == null) {
            ConsoleText.paragraph(g, f_96547_, Component.m_237115_("test.cysator.console.empty"),
                    rx + 7, detailY + 6, rw - 14, 0xFF95A1B8);
        } else {
            int room = detailRoom();
            boolean overflow = detailMaxScroll() > 0;
            // The clip matches the inner area detailRoom measures, so scrolled text never spills
            // onto the button row.
            UltraUi.scissor(g, rx + 1, detailY + 3, rx + rw - 1, detailY + 6 + room);
            // Shifting the origin up by detailScroll is the whole scrolling mechanism; the content
            // itself is unchanged.
            detail(g, chosen, rx + 7, detailY + 6 - detailScroll, rw - 16);
            g.m_280618_();
            if (overflow) {
                // Example: room 51 and content 100 give a thumb of 2601 / 100 = 26, moving over 25
                // units as detailScroll goes from 0 to 49.
                int thumb = Math.max(10, room * room / Math.max(1, detailContent));
                int thumbY = detailY + 6 + (int) ((room - thumb) * (detailScroll / (float) detailMaxScroll()));
                UltraUi.scrollbar(g, rx + rw - 5, detailY + 6, room, thumbY, thumb);
            }
        }

        // ---- Footer ----
        int fx = left + 12;
        int fw = w - 24;
        UltraUi.divider(g, left + 10, footY - 4, w - 20);
        // At most two lines.
        Component runs;
        if (running.isEmpty()) {
            runs = Component.m_237115_("test.cysator.console.idle");
        } else {
            // The running names take a gold colour from the style on the parent component.
            MutableComponent joined = Component.m_237119_()
                    .m_130938_(s -> s.m_178520_(0xFFD35A));
            // Names are separated by spaces alone.
            for (int i = 0; i < running.size(); i++) {
                if (i > 0) joined.m_130946_("   ");
                joined.m_7220_(running.get(i));
            }
            runs = Component.m_237110_("test.cysator.console.running", joined);
        }
        // The 2 caps the running list to two lines.
        ConsoleText.block(g, f_96547_, runs, fx, footY + 2, fw, 2, 0xFF95A1B8);

        // The last result plate, if any, is shown on its own line under the running list.
        TestPlate.Shown last = TestPlate.last();
        if (last != null) {
            // A pale wash of the result's tone.
            int tone = 0xff000000 | UltraUi.mix(TestPlate.accent(last.tone()), 0xFFFFFF, 0.20f);
            ConsoleText.line(g, f_96547_, Component.m_237110_("test.cysator.console.last", last.title()),
                    fx, footY + 25, fw, tone, false);
        }

        // Widgets are rendered inside the UI scale and receive UI-space mouse coordinates.
        super.m_88315_(g, smx, smy, partialTick);
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons get the click first; only a miss reaches the group and command lists.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        return groups.click(x, y) || commands.click(x, y);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        if (groups.scroll(x, y, scrollDelta)) return true;
        // Wheel input goes to the group list, then the command list, then the detail pane, and the
        // first to take it wins.
        if (commands.scroll(x, y, scrollDelta)) {
            commandScroll = commands.scroll();
            return true;
        }
        if (UltraUi.inside(x, y, rx, detailY, rw, detailH) && detailMaxScroll() > 0) {
            // One notch moves the detail ten units, clamped between zero and detailMaxScroll.
            detailScroll = Math.max(0, Math.min(detailMaxScroll(), detailScroll - (int) (scrollDelta * 10)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public boolean m_7043_() { return false; }
}

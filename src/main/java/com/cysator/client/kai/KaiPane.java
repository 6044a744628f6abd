/*
 * Supplies the frame every Kai pane shares. Subclasses call place first to size and centre the
 * panel, then add tabs, buttons and the close button while building, and draw through frame,
 * header, paragraph and drawFooter each frame. Layout state lives in left, top, w and h, and
 * footerRight is set by addClose, so addClose must run during the build before drawFooter is used.
 * header and paragraph accept a null graphics context and then only measure, returning the next y.
 * Messages from say hold the footer for MESSAGE_MS, after which the energy bar returns.
 */
package com.cysator.client.kai;

import com.cysator.client.divine.Fitting;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.Domains;
import com.cysator.net.KaiDeepS2CPacket;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The shared body of the Kai panes: one palette, one journal panel, one
 * tab rail and one footer that shows the latest message while it lasts,
 * otherwise the energy bar.
 */
@OnlyIn(Dist.CLIENT)
public abstract class KaiPane extends ScaledScreen {

    // Palette.
    public static final int ROSE = 0xF0B39B;
    public static final int PALE_GOLD = 0xFFE0A8;
    public static final int BODY = 0xFFE4DCE0;

    /** How long a message holds the footer. */
    protected static final long MESSAGE_MS = 7000L;

    /**
     * Tab indices double as positions in TAB_KEYS and as the cases openTab handles; a pane built
     * with any other value, such as -1, highlights no tab.
     */
    public static final int TAB_PATH = 0;
    public static final int TAB_DUTIES = 1;
    public static final int TAB_CREATE = 2;
    public static final int TAB_UNIVERSE = 3;
    public static final int TAB_LINK = 4;

    /** Translation keys of the tab rail, in tab order. */
    private static final String[] TAB_KEYS = {
            "gui.cysator.kai.tab.path",
            "gui.cysator.kai.tab.duties",
            "gui.cysator.kai.tab.create",
            "gui.cysator.kai.tab.universe",
            "gui.cysator.kai.tab.link",
    };

    protected int left;
    protected int top;
    protected int w;
    protected int h;
    protected Component message;
    /**
     * An absolute time from Util.m_137550_, compared every frame, so an expired message stops
     * drawing without being cleared.
     */
    protected long messageUntil;
    /** True while the shown message is still longer than its box (tooltip offers the rest). */
    protected boolean messageCut;
    /** Where the footer's messages and energy must stop, to clear any row of buttons. */
    protected int footerRight;
    private final int tab;

    protected KaiPane(Component title, int tab) {
        super(title);
        this.tab = tab;
    }

    /** The tab this pane highlights in the rail. */
    protected int shownTab() {
        return tab;
    }

    /** Places the journal panel, capped to what the host can offer, centred. */
    protected void place(int width, int height) {
        // The floor wins over the host limit: on a UI 300 wide, min(width, 288) is 288 but w
        // becomes 330, and left becomes -15 so the panel stays centred.
        w = Math.max(330, Math.min(width, getUiWidth() - 12));
        h = Math.max(226, Math.min(height, getUiHeight() - 10));
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
    }

    /** Rebuilds the widgets after fresh data arrives. */
    public void refreshed() {
        m_232761_();
    }

    /** Shows a message in the footer for a while. */
    public void say(Component text) {
        // A null text is ignored, so the previous message and its deadline stay as they were.
        if (text != null) {
            message = text;
            messageUntil = Util.m_137550_() + MESSAGE_MS;
        }
    }

    /**
     * Measures a label with the pane's padding — the width {@link #button}
     * actually paints, for callers that place their own buttons and must agree.
     */
    protected int buttonWidth(Component label, int floor) {
        // Adds 14 pixels of padding: a label 40 wide gives 54, which is raised to the floor when
        // smaller.
        return Math.max(floor, UltraUi.width(f_96547_, label) + 14);
    }

    /** One button, sized to its label and never below 56. */
    protected UltraButton button(int x, int y, Component label, UltraUi.Look look, Runnable action) {
        int bw = buttonWidth(label, 56);
        UltraButton button = new UltraButton(x, y, bw, 18, label, look, action);
        return m_142416_(button);
    }

    /**
     * A button shrunk to fit {@code room}, its full name shown on hover when
     * the label does not fit. The button is not added to the screen.
     */
    protected UltraButton fitted(Component label, int room, UltraUi.Look look, Runnable action) {
        // The room wins over the 64 floor. With a label 100 wide and room 80, width is 80, and
        // because 100 exceeds 72 the tooltip carries the full label.
        int width = Math.min(room, buttonWidth(label, 64));
        UltraButton button = new UltraButton(0, 0, width, 18, label, look, action);
        if (UltraUi.width(f_96547_, label) > width - 8) button.m_257544_(Tooltip.m_257550_(label));
        return button;
    }

    /**
     * The tab rail above every pane. Widths are measured from the labels and
     * shrunk when the rail would not fit.
     */
    protected void addTabs() {
        int tx = left + 12;
        int ty = top + 40;
        int tgap = 3;
        int[] tw = new int[TAB_KEYS.length];
        int total = 0;
        for (int i = 0; i < TAB_KEYS.length; i++) {
            // Each tab is its label plus 14, at least 44. total counts a gap after every tab, so
            // the trailing gap is removed before comparing with room.
            tw[i] = Math.max(44, UltraUi.width(f_96547_, Component.m_237115_(TAB_KEYS[i])) + 14);
            total += tw[i] + tgap;
        }
        int room = w - 24;
        if (total - tgap > room) {
            // Every tab sheds a share of the overflow until the rail fits, but
            // never below its label width plus a small margin.
            int needed = total - tgap - room;
            // Each pass takes an even share of what is still needed, plus one, but only down to
            // the tab's floor. With needed = 10 and enough slack, the takes run 3, 2, 2, 2, 2, so
            // rounding can shed one pixel more than needed.
            for (int i = 0; i < tw.length && needed > 0; i++) {
                int shed = needed / (tw.length - i);
                int floor = UltraUi.width(f_96547_, Component.m_237115_(TAB_KEYS[i])) + 8;
                int take = Math.min(shed + 1, Math.max(0, tw[i] - floor));
                tw[i] -= take;
                needed -= take;
            }
        }
        for (int i = 0; i < TAB_KEYS.length; i++) {
            final int target = i;
            Component label = Component.m_237115_(TAB_KEYS[i]);
            UltraButton tab = new UltraButton(tx, ty, tw[i], 16, label,
                    shownTab() == target ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                    () -> openTab(target));
            m_142416_(tab);
            tx += tw[i] + tgap;
        }
    }

    /** Opens the pane behind a tab; unknown tabs do nothing. */
    public static void openTab(int tab) {
        Minecraft mc = Minecraft.m_91087_();
        switch (tab) {
            case TAB_PATH -> KaiScreen.openPage(0);
            case TAB_DUTIES -> KaiScreen.openPage(1);
            case TAB_CREATE -> mc.m_91152_(new KaiCreationScreen());
            case TAB_UNIVERSE -> KaiScreen.openPage(2);
            case TAB_LINK -> mc.m_91152_(new KaiLinkScreen());
            default -> {
            }
        }
    }

    /** The journal panel and its two-line header — the shared frame of all panes. */
    protected void frame(GuiGraphics g, Component sub) {
        UltraUi.panel(g, UltraUi.Theme.JOURNAL, left, top, w, h);
        UltraUi.colours(ROSE, PALE_GOLD);
        // The title is centred at top + 12 and the sub-line at top + 25, fitted to w less 64; a
        // null sub leaves only the title.
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, PALE_GOLD);
        if (sub != null) Fitting.centred(g, f_96547_, sub, left + w / 2, top + 25, w - 64, 0xFF20E0FF, true);
    }

    /** The journal's sub-line: the player's rank and universe, or the newcomer line. */
    protected Component sub() {
        KaiDeepClient.state();
        int rank = KaiClient.rank();
        // A rank of zero or below counts as a newcomer; otherwise the rank's name key is built
        // from its number.
        if (rank <= 0) return Component.m_237115_("gui.cysator.kai.sub_new");
        return Component.m_237110_("gui.cysator.kai.sub",
                Component.m_237115_("kai.cysator.rank." + rank + ".name"),
                Domains.name(KaiClient.universe()));
    }

    /**
     * The footer: the current message while it lasts; otherwise, for a
     * sworn player with known state, the energy label, bar and amount.
     */
    protected void drawFooter(GuiGraphics g, int mx, int my) {
        int fy = top + h - 25;
        int fx = left + 12;
        int room = footerRight - fx;
        // While the message is live, it replaces the energy display entirely and the method
        // returns early.
        if (message != null && Util.m_137550_() < messageUntil) {
            // A message that does not fit offers the full text as a tooltip.
            Fitting.Block shown = Fitting.block(f_96547_, message, room, 21);
            // The block is centred in a 20-pixel band starting at top + h - 30. A block taller
            // than 20 is not moved up, because the offset is clamped at 0.
            Fitting.draw(g, f_96547_, shown, fx, top + h - 30 + Math.max(0, (20 - shown.height()) / 2),
                    room, false, 0xFF20E0FF);
            messageCut = !shown.complete();
            // The tooltip appears only when the text was cut and the pointer is over the footer
            // strip, which starts at top + h - 32 and is 24 tall.
            if (messageCut && UltraUi.inside(mx, my, fx, top + h - 32, room, 24)) {
                m_257404_(message);
            }
            return;
        }
        messageCut = false;
        KaiDeepS2CPacket deep = KaiDeepClient.state();
        // Unsworn players, and any player before the deep state arrives, get an empty footer.
        if (KaiClient.rank() > 0 && deep != null) {
            Component label = Component.m_237115_("gui.cysator.kai.energy");
            int labelWidth = UltraUi.width(f_96547_, label);
            int shown = Math.round(KaiDeepClient.energy());
            Component number = Component.m_237110_("gui.cysator.kai.energy_amount", shown, deep.cap());
            int textWidth = UltraUi.width(f_96547_, number);
            // The bar takes what the label, the amount and 10 pixels of gaps leave, held between
            // 24 and 120. Its fill is energy over cap, capped at 1, and 0 when cap is zero or
            // less.
            int ring = Math.max(24, Math.min(120, room - labelWidth - textWidth - 10));
            UltraUi.plain(g, f_96547_, label, fx, fy, 0xFFFFFFFF);
            UltraUi.bar(g, fx + labelWidth + 4, fy, ring, 8,
                    deep.cap() <= 0 ? 0 : Math.min(1f, KaiDeepClient.energy() / deep.cap()), ROSE);
            int numberX = fx + labelWidth + ring + 10;
            // The amount is fitted to whatever remains up to footerRight, but always gets at least
            // 20.
            Fitting.line(g, f_96547_, number, numberX, fy, Math.max(20, footerRight - numberX), 0xFF20E0FF);
            return;
        }
    }

    /** Adds the close button, anchored to the panel's right edge. */
    protected UltraButton addClose() {
        Component close = Component.m_237115_("gui.cysator.close");
        int cw = buttonWidth(close, 58);
        int rightX = left + w - 12 - cw;
        // Footer content stops 6 pixels short of the close button, which sits on the same top + h
        // - 30 row.
        footerRight = rightX - 6;
        return m_142416_(new UltraButton(rightX, top + h - 30, cw, 18, close, UltraUi.Look.NORMAL, this::m_7379_));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A pane-header line: a heading shrunk to fit the width, with its underline. */
    protected int header(GuiGraphics g, Component text, int width, boolean dark) {
        if (g != null) {
            int y = 0;
            float s = Fitting.scale(f_96547_, text, width, 0.6f);
            g.m_280168_().m_85836_();
            // Keep the shrunken head on the drawn line, not clinging to the top.
            g.m_280168_().m_252880_(0.0F, (1f - s) * 4f, 0.0F);
            g.m_280168_().m_85841_(s, s, 1f);
            UltraUi.text(g, f_96547_, text, 0, y, dark ? 0xFF6C7587 : PALE_GOLD);
            g.m_280168_().m_85849_();
            // The underline runs from -2 to width + 2, 12 below the heading, and is drawn only
            // when painting.
            UltraUi.divider(g, -2, y + 12, width + 4);
        }
        // Fixed at 17 whether drawn or measured, so a scaled-down heading never changes where the
        // body starts.
        return 17;
    }

    /** Paints (or measures) a speech paragraph; pure wrapping, never fitting. */
    protected int paragraph(GuiGraphics g, Component text, int width, int y, int colour) {
        // Drawn with no line limit, so the returned height of 10 per wrapped line matches what is
        // painted; three wrapped lines from y = 20 return 50.
        if (g != null) UltraUi.paragraph(g, f_96547_, text, 0, y, width, Integer.MAX_VALUE, colour);
        return y + UltraUi.wrap(f_96547_, text, width).size() * 10;
    }

}

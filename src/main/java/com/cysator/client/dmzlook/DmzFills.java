/*
 * Intercepts the rectangle fills and outlines of other screens and, while DmzLook.on() holds,
 * repaints those it recognises by exact ARGB colour and size through UltraUi. Anything unmatched,
 * and anything whose repaint throws a RuntimeException, falls back to the plain g.m_280509_ or
 * g.m_280637_ call with the same arguments. Themed repaints bracket their work with begin() and
 * end(), which push and pop UltraUi's palette, so every begin must reach end in a finally. Two
 * paths carry state between calls: slider saves a groove that the next knob uses, and the
 * forms-tree methods record nodes and hold links in static arrays during a frame. A forms-tree
 * frame starts when formsTree sees a grid column at or left of the previous one; formsAffordable
 * may then raise the node just drawn, and formsEnd paints the held links once every node is known.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Repaints flat fills and outlines of other screens in the DMZ look. Each fill is recognised by
 * the colour and shape it is drawn with; anything not recognised is drawn as before.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzFills {

    /**
     * Only static members exist, so all state here is shared by every screen that calls in.
     */
    private DmzFills() {}

    /** List rows: chosen and hovered, and the chosen row's border. */
    private static final int ROW_CHOSEN = 0x80D4AF37;
    private static final int ROW_HOVER = 0x80555555;
    /**
     * Matched in listOutline only; an outline of any other colour is drawn unchanged.
     */
    private static final int ROW_GOLD_OUTLINE = 0xFFFFD700;
    /** Scroll track and handle. */
    private static final int SCROLL_TRACK = 0xFF333333;
    /**
     * Both scroll colours count only on a fill that narrow() accepts, so a wide fill of the same
     * colour is left alone.
     */
    private static final int SCROLL_HANDLE = 0xFFAAAAAA;
    /** The quest tree's grid. */
    private static final int QUEST_GRID = 0xFF222244;
    /** The quest tree's boxes, its footer, and the boxes' outline. */
    private static final int QUEST_BOX = 0x44111122;
    private static final int QUEST_FOOTER = 0x55111122;
    /**
     * Also dropped by questOptionOutline, so both outline hooks remove it.
     */
    private static final int QUEST_BOX_OUTLINE = 0x88444466;
    /** The quest pop-up's panel and its edge. */
    private static final int POPUP_BODY = 0xCC0F1020;
    private static final int POPUP_EDGE = 0xAA5A5F7A;
    /** The pop-up's options: hovered and resting fill, hovered and resting outline. */
    private static final int OPTION_HOVER = 0x66FFFFFF;
    private static final int OPTION_REST = 0x33000000;
    private static final int OPTION_OUTLINE_HOVER = 0xFFCCDDFF;
    private static final int OPTION_OUTLINE_REST = 0x55444466;
    /** A chosen quest node and a node's badge. */
    private static final int NODE_CHOSEN = 0xAAFFFFFF;
    /**
     * Matched only on an 8x8 fill in questNode.
     */
    private static final int NODE_BADGE = 0xFF6644AA;
    /** A slider: its frame, its knob, and its core. */
    private static final int SLIDER_BOX = 0xFF000000;
    private static final int SLIDER_KNOB = 0xFFFFFFFF;
    private static final int SLIDER_CORE_COLOUR = 0xFF808080;
    /**
     * Either core colour is repainted the same way when the fill is exactly 4 wide.
     */
    private static final int SLIDER_CORE_AXIS = 0xFF303030;
    /** The per-axis slider grooves. */
    private static final int AXIS_X = 0xFFFF5555;
    private static final int AXIS_Y = 0xFF55FF55;
    /**
     * A groove of any of these three colours is saved rather than drawn.
     */
    private static final int AXIS_Z = 0xFF5555FF;
    /** The quest tree's full-screen dims. */
    private static final int QUEST_DIM_POPUP = 0x99000000;
    /**
     * Both dims are matched only on a large fill reaching the top-left corner; their alphas, 0x99
     * and 0xAA, set the ends of the replacement gradient.
     */
    private static final int QUEST_DIM_OVERLAY = 0xAA000000;

    /** Emphasis states of a forms-tree node, ordered by strength. */
    private static final int NODE_LOCKED = 0;
    /**
     * NODE_NEXT is never set when a node is recorded; only formsAffordable raises a locked node to
     * it.
     */
    private static final int NODE_NEXT = 1;
    private static final int NODE_OWNED = 2;
    /**
     * The order matters: formLink treats any state at or above NODE_OWNED as owned, so a chosen
     * node lights links just as an owned one does.
     */
    private static final int NODE_CHOSEN_FORM = 3;

    /**
     * The forms tree's nodes and held links seen so far this frame; the links are painted in
     * {@link #formsEnd}, where the nodes they join are known.
     */
    private static final int[][] FORM_NODES = new int[192][4];
    /**
     * Each held link row keeps its fill corners x1, y1, x2, y2; once 192 are held, further long
     * links are drawn at once instead.
     */
    private static final int[][] FORM_LINKS = new int[192][4];
    /**
     * Count of valid FORM_NODES rows, each holding x, y, side length and state. Rows are reused
     * rather than cleared, so nothing past this count is read.
     */
    private static int formNodes;
    /**
     * Count of held links; reset by formsEnd and whenever a new tree frame starts.
     */
    private static int formLinks;
    /**
     * Alpha of the grid column that started the current frame; formsEnd fades the held links by
     * it. It stays 255 until a frame starts.
     */
    private static int formsFade = 255;
    /**
     * Whether links are held for {@link #formsEnd}. Cleared for good when a new frame starts
     * while links of the last one are still held, as then they are never painted.
     */
    private static boolean deferLinks = true;
    /**
     * Starts at Integer.MAX_VALUE so the very first grid column always counts as a new frame.
     */
    private static int lastGridX = Integer.MAX_VALUE;

    /** The last slider groove seen, painted under the knob that follows it. */
    private static int railX, railY, railW, railH, railColour;

    /**
     * Pushes UltraUi's palette and installs the chosen theme. The caller must call end() in a
     * finally so the push is always popped; otherwise later drawing keeps this theme.
     */
    private static UltraUi.Theme begin() {
        UltraUi.pushPalette();
        // The menu's palette when there is one.
        UltraUi.Theme theme = DmzLook.inMenu() ? DmzLook.theme() : UltraUi.theme();
        UltraUi.theme(theme);
        return theme;
    }

    private static void end() {
        UltraUi.popPalette();
    }

    /** True for a thin, upright fill: a scroll track or handle. */
    private static boolean narrow(int x1, int y1, int x2, int y2) {
        // Example: a 2x40 fill passes; a 3x3 square fails because it is not taller than wide, and
        // a 4-wide fill fails outright.
        return x2 - x1 <= 3 && y2 - y1 > x2 - x1;
    }

    /** Repaints a scroll track or handle; false if the fill is neither. */
    private static boolean scrollBar(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!narrow(x1, y1, x2, y2)) return false;
        if (colour == SCROLL_TRACK) {
            DmzLook.hit(DmzLook.Hook.SCROLL_BAR);
            // The track needs no theme, so it skips begin() and draws a fixed translucent column.
            UltraUi.vertical(g, x1, y1, x2 - x1, y2 - y1, 0xA0000000, 0xA0000000);
        } else if (colour == SCROLL_HANDLE) {
            // The handle's top colour is the accent mixed with white by .25, and its bottom is the
            // theme's second colour; both are forced opaque.
            UltraUi.Theme p = begin();
            try {
                UltraUi.vertical(g, x1, y1, x2 - x1, y2 - y1,
                        0xFF000000 | UltraUi.mix(p.accent, 0xFFFFFF, 0.25f),
                        0xFF000000 | p.second);
            } finally {
                end();
            }
        } else {
            // An unrecognised colour on a narrow fill is left to the caller's plain drawing.
            return false;
        }
        return true;
    }

    /** A list's rows and its scroll bar. */
    public static void list(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // With the look off, every fill passes straight through unchanged.
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        try {
            // A colour of 0 is dropped without any drawing, since returning here also skips the
            // plain call at the end.
            if (colour == 0) return;
            if (colour == ROW_CHOSEN || colour == ROW_HOVER) {
                DmzLook.hit(DmzLook.Hook.LIST_ROW);
                // begin() only installs the theme here; its returned value is unused.
                begin();
                int w = x2 - x1, h = y2 - y1;
                boolean chosen = colour == ROW_CHOSEN;
                boolean hover = colour == ROW_HOVER;
                try {
                    UltraUi.row(g, x1, y1, w, h, chosen, hover);
                } finally { end(); }
                return;
            }
            // Otherwise a narrow fill in a scroll colour becomes a scroll bar.
            if (scrollBar(g, x1, y1, x2, y2, colour)) return;
        } catch (RuntimeException e) { DmzLook.failed("a list", e); }
        // Reached for any unmatched colour and after a caught failure, so the fill is then drawn
        // plainly.
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** A list's outlines; the chosen row's gold border is dropped. */
    public static void listOutline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Only the gold outline is intercepted; every other outline colour is passed through.
        if (!DmzLook.on() || colour != ROW_GOLD_OUTLINE) {
            g.m_280637_(x, y, w, h, colour);
            return;
        }
        // Recording the hook is the only action, so nothing is drawn for that outline.
        DmzLook.hit(DmzLook.Hook.LIST_OUTLINE);
    }

    /** A slider: its frame as a track, its groove, its knob and its core. */
    public static void slider(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        int w = x2 - x1, h = y2 - y1;
        try {
            // The black frame must be wider than 8 and taller than 2. The track is drawn one pixel
            // inside it on every side, so a 100x10 frame gives a 98x8 track.
            if (colour == SLIDER_BOX && w > 8 && h > 2) {
                DmzLook.hit(DmzLook.Hook.SLIDER);
                UltraUi.Theme p = begin();
                try {
                    DmzGames.track(g, p, x1 + 1, y1 + 1, w - 2, h - 2);
                } finally { end(); }
                return;
            }
            // The groove is only saved: the knob that follows knows how far it is filled.
            if (w > 8 && h > 2 && (colour == AXIS_X || colour == AXIS_Y || colour == AXIS_Z)) {
                // Nothing is drawn yet: the groove's rectangle and colour wait here until a knob
                // uses them.
                railX = x1; railY = y1; railW = w; railH = h; railColour = colour;
                return;
            }
            // A knob is recognised by its white colour and a width of exactly 6, which puts its
            // centre at x1 + 3.
            if (colour == SLIDER_KNOB && w == 6) {
                UltraUi.Theme p = begin();
                try {
                    // The ring is the accent mixed with white by .6 and forced opaque; it becomes
                    // the lower colour of the knob's gradient.
                    int ring = 0xFF000000 | UltraUi.mix(p.accent, 0xFFFFFF, .6f);
                    // The knob's centre marks how far the groove it sits in is filled.
                    if (railW > 0 && railY == y1 + 1 && railH == h - 2 && x1 >= railX
                            && x1 <= railX + railW) {
                        // The groove must sit one pixel inside the knob vertically and start at or
                        // left of it. Example: a groove at x 100, width 50, and a knob at x 120
                        // give a filled length of 120 + 3 - 100 = 23.
                        rail(g, p, x1 + 3 - railX);
                    }
                    // Clearing it even when this knob did not match keeps a stale groove from
                    // being painted under a later knob.
                    railW = 0; // the saved groove is used up
                    // The glow, a dark frame one pixel larger all round, and the knob gradient are
                    // drawn in this order, so each covers the last.
                    UltraUi.batch(g, () -> {
                        UltraUi.glow(g, x1 + 3f, y1 + h / 2f, h * .9f, UltraUi.argb(96, p.accent));
                        UltraUi.vertical(g, x1 - 1, y1 - 1, 8f, h + 2, 0xD0000000, 0xD0000000);
                        UltraUi.vertical(g, x1, y1, 6f, h, SLIDER_KNOB, ring);
                    });
                } finally { end(); }
                return;
            }
            // The core is a 4-wide fill in either core colour and is redrawn as a gradient from
            // the lightened accent to the second colour darkened slightly.
            if (w == 4 && (colour == SLIDER_CORE_COLOUR || colour == SLIDER_CORE_AXIS)) {
                UltraUi.Theme p = begin();
                try {
                    UltraUi.vertical(g, x1, y1, 4f, h,
                            0xFF000000 | UltraUi.mix(p.accent, 0xFFFFFF, .25f),
                            0xFF000000 | UltraUi.mix(p.second, 0x0C1019, .3f));
                } finally { end(); }
                return;
            }
        } catch (RuntimeException e) { DmzLook.failed("a slider", e); }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** The saved groove: a thin line where it is empty and a lit run where it is filled. */
    private static void rail(GuiGraphics g, UltraUi.Theme p, int filled) {
        int x = railX, y = railY, h = railH;
        // Clamped to 0..railW, so a knob beyond either end gives an empty or a full groove: with
        // railW 50, a filled value of 60 becomes 50 and -4 becomes 0.
        int fill = Math.max(0, Math.min(railW, filled));
        // The TOOLS family always uses the accent. Other families keep the groove's own axis
        // colour, mixed a quarter toward a fixed tone, so the three axis grooves stay apart.
        int c = DmzLook.family() == DmzLook.Family.TOOLS
                ? p.accent : UltraUi.mix(railColour & 0xFFFFFF, 0xC8D2E6, .25f);
        int dark = 0xFF000000 | UltraUi.mix(c, 0x000000, .5f);
        int light = 0xFF000000 | UltraUi.mix(c, 0xFFFFFF, .12f);
        int channel = UltraUi.argb(56, UltraUi.mix(c, 0x2A3140, .5f));
        UltraUi.batch(g, () -> {
            // The channel covers only the unfilled part, from x + fill over railW - fill pixels;
            // with fill 23 of 50 it spans 27 pixels.
            UltraUi.horizontal(g, x + fill, y + h / 2f - .5f, railW - fill, 1f, channel, channel);
            if (fill > 0) {
                UltraUi.horizontal(g, x, y, fill, h, dark, light);
                // The highlight over the filled part is 40% of the groove's height but at least
                // one pixel, fading from translucent white to fully transparent.
                float hf = Math.max(1f, h * .4f);
                UltraUi.vertical(g, x, y, fill, hf, 0x58FFFFFF, 0xFFFFFF);
            }
        });
    }

    /** The quest tree's grid, faint and in the accent. */
    public static void questGrid(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on() || colour != QUEST_GRID) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        DmzLook.hit(DmzLook.Hook.QUEST_GRID);
        // The grid keeps its rectangle but gets a fixed alpha of 44, with the accent mixed toward
        // a fixed tone by .6.
        g.m_280509_(x1, y1, x2, y2, UltraUi.argb(44, UltraUi.mix(DmzLook.theme().accent, 0x8FA3C8, .6f)));
    }

    /** A quest node: the chosen frame, the hover frame, the node itself and its badge. */
    public static void questNode(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        int w = x2 - x1, h = y2 - y1;
        try {
            // The 22x22 frame around a chosen node becomes a white glow and a glassy panel. The
            // pushPalette here is paired with end(), which pops it.
            if (w == 22 && h == 22 && colour == NODE_CHOSEN) {
                UltraUi.pushPalette();
                try {
                    UltraUi.colours(0xFFFFFF, DmzLook.theme().second);
                    UltraUi.glow(g, x1 + 11f, y1 + 11f, 19f, 0x50FFFFFF);
                    UltraUi.glass(g, x1, y1, w, h, 4f, 0x30);
                } finally { end(); }
                return;
            }
            // The hover frame becomes a glow only.
            if (w == 20 && h == 20 && colour == OPTION_HOVER) {
                UltraUi.glow(g, x1 + 10f, y1 + 10f, 17f, 0x48FFFFFF);
                return;
            }
            // The 18x18 frame is dropped for any colour; the 16x16 node below draws its chip one
            // pixel larger on each side, covering that square.
            if (w == 18 && h == 18) return;
            if (w == 16 && h == 16) {
                DmzLook.hit(DmzLook.Hook.QUEST_NODE);
                int rgb = colour & 0xFFFFFF;
                // A node counts as locked when its alpha is below 0xF0: a fill with alpha 0xCC is
                // locked, one with 0xFF is not.
                boolean locked = (colour >>> 24) < 0xF0;
                UltraUi.pushPalette();
                try {
                    // A translucent fill gets a dark, unlit chip; an opaque one a lit chip in its colour.
                    UltraUi.colours(locked ? 0x5A6578 : rgb,
                            locked ? 0x39414F : UltraUi.mix(rgb, 0x10141E, .45f));
                    UltraUi.chip(g, x1 - 1, y1 - 1, 18, 18, !locked, false);
                } finally { end(); }
                return;
            }
            // The badge is drawn as a lit, raised chip in fixed colours in place of the flat
            // square.
            if (w == 8 && h == 8 && colour == NODE_BADGE) {
                UltraUi.pushPalette();
                try {
                    UltraUi.colours(0xA98BFF, 0x6644AA);
                    UltraUi.chip(g, x1, y1, w, h, true, true);
                } finally { end(); }
                return;
            }
        } catch (RuntimeException e) { DmzLook.failed("a quest node", e); }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** The quest tree's boxes and their scroll bars. */
    public static void questBox(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        try {
            // Boxes and the footer share one inset panel; both are matched by exact colour, alpha
            // included.
            if (colour == QUEST_BOX || colour == QUEST_FOOTER) {
                DmzLook.hit(DmzLook.Hook.QUEST_BOX);
                begin();
                try {
                    UltraUi.inset(g, x1, y1, x2 - x1, y2 - y1);
                } finally { end(); }
                return;
            }
            if (scrollBar(g, x1, y1, x2, y2, colour)) return;
        } catch (RuntimeException e) { DmzLook.failed("a box of the quest tree", e); }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** A quest link, with a halo behind it when it is bright enough. */
    public static void questLink(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // The halo is computed only while the look is on, so with it off only the link is drawn.
        int halo = DmzLook.on() ? questLinkHalo(colour) : 0;
        if (halo != 0) {
            DmzLook.hit(DmzLook.Hook.QUEST_LINK);
            // The halo is a fill two pixels larger on every side, drawn first so the link sits on
            // top of it.
            g.m_280509_(x1 - 2, y1 - 2, x2 + 2, y2 + 2, halo);
        }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** The halo behind a quest link's fill, or 0 for none: faint links get none. */
    public static int questLinkHalo(int colour) {
        int alpha = colour >>> 24;
        // Example: alpha 0x3F gives no halo, 0x40 (64) gives a halo alpha of 64 * 48 / 255 = 12,
        // and full alpha 255 gives 48.
        if (alpha < 0x40) return 0;
        return UltraUi.argb(alpha * 48 / 255, UltraUi.mix(colour & 0xFFFFFF, 0xFFFFFF, .2f));
    }

    /** The quest boxes' outline is dropped. */
    public static void questBoxOutline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        if (DmzLook.on() && colour == QUEST_BOX_OUTLINE) {
            return;
        }
        g.m_280637_(x, y, w, h, colour);
    }

    /** The quest pop-up's panel and edge are dropped. */
    public static void questPanelFrame(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (DmzLook.on() && (colour == POPUP_BODY || colour == POPUP_EDGE)) return;
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /**
     * The quest tree's pop-up: a full-screen dim from the screen's corner becomes a tinted
     * gradient, and a small option fill becomes a button.
     */
    public static void questOption(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        try {
            // A fill narrower than 400 and shorter than 120 counts as part of the pop-up panel;
            // anything larger can only be a dim.
            boolean panel = x2 - x1 < 400 && y2 - y1 < 120;
            // The dim must also start at or beyond the top-left corner of the screen.
            if (!panel && x1 <= 0 && y1 <= 0
                    && (colour == QUEST_DIM_POPUP || colour == QUEST_DIM_OVERLAY)) {
                DmzLook.hit(DmzLook.Hook.QUEST_DIM);
                UltraUi.Theme p = DmzLook.theme();
                // The gradient's alpha runs from 16 below the dim's alpha at the top to 24 above
                // it at the bottom: 0x99 (153) gives 137 to 177, and 0xAA (170) gives 154 to 194.
                int base = colour >>> 24;
                UltraUi.vertical(g, x1, y1, x2 - x1, y2 - y1,
                        UltraUi.argb(base - 16, UltraUi.mix(0x000000, p.tint, .5f)),
                        UltraUi.argb(base + 24, 0x020308));
                return;
            }
            // Option fills inside the panel become themed buttons, drawn as hovered when the fill
            // had the hover colour.
            if (panel && (colour == OPTION_HOVER || colour == OPTION_REST)) {
                DmzLook.hit(DmzLook.Hook.QUEST_MODAL);
                begin();
                try {
                    UltraUi.button(g, x1, y1, x2 - x1, y2 - y1, UltraUi.Look.NORMAL, colour == OPTION_HOVER);
                } finally { end(); }
                return;
            }
            // Remaining narrow fills may be the pop-up's scroll bar.
            if (scrollBar(g, x1, y1, x2, y2, colour)) return;
        } catch (RuntimeException e) { DmzLook.failed("a pop-up of the quest tree", e); }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /** The pop-up options' outlines are dropped. */
    public static void questOptionOutline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // QUEST_BOX_OUTLINE is dropped here too, so it is removed whichever outline hook receives
        // it.
        if (DmzLook.on() && (colour == OPTION_OUTLINE_HOVER || colour == OPTION_OUTLINE_REST
                || colour == QUEST_BOX_OUTLINE)) return;
        g.m_280637_(x, y, w, h, colour);
    }

    /**
     * The forms tree: its grid lines, its nodes and their backings. Nodes are recorded so that
     * the links painted in {@link #formsEnd} can be cut back to them and lit by their states.
     */
    public static void formsTree(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!DmzLook.on()) { g.m_280509_(x1, y1, x2, y2, colour); return; }
        int rgb = colour & 0xFFFFFF;
        int alpha = colour >>> 24;
        int w = x2 - x1, h = y2 - y1;
        try {
            // Grid lines are one pixel wide or tall and matched by RGB alone, so their alpha may
            // vary and is carried into the fade.
            if (rgb == 0x222244 && (w == 1 || h == 1)) {
                DmzLook.hit(DmzLook.Hook.FORMS_GRID);
                // Only columns mark frames; rows are just recoloured.
                if (w == 1) {
                    // A column at or left of the last one starts a new frame of the tree.
                    if (x1 <= lastGridX) {
                        // Links still held from the last frame were never painted: stop holding them.
                        if (formLinks > 0) deferLinks = false;
                        // Rows of the node and link arrays are reused rather than cleared, so
                        // resetting the counts is enough.
                        formNodes = 0;
                        formLinks = 0;
                        formsFade = alpha;
                        // Once per frame, a darkening band is painted behind the grid from x 0
                        // across 8192 pixels, over the column's height. At full alpha, its alpha
                        // runs from 122 at the top down to 82.
                        UltraUi.vertical(g, 0, y1, 8192 - 0, h,
                                UltraUi.argb(alpha * 122 / 255, 0x05080F),
                                UltraUi.argb(alpha * 82 / 255, 0x05080F));
                    }
                    // Updated for every column, so columns drawn left to right stay within one
                    // frame.
                    lastGridX = x1;
                }
                // Each grid line keeps its rectangle, with its alpha scaled to 22/255 of its own:
                // 22 at full alpha.
                g.m_280509_(x1, y1, x2, y2,
                        UltraUi.argb(alpha * 22 / 255, UltraUi.mix(DmzLook.theme().accent, 0x8FA3C8, .6f)));
                return;
            }
            // A node: chosen, owned or locked.
            if (w == h && w >= 8
                    && (rgb == 0xFFFF00 || rgb == 0x00AA00 || rgb == 0x333333)) {
                // Nodes are square, at least 8 on a side, and told apart by RGB: 0xFFFF00 is
                // chosen, 0x00AA00 owned and 0x333333 locked.
                DmzLook.hit(DmzLook.Hook.FORMS_NODE);
                boolean chosen = rgb == 0xFFFF00;
                boolean owned = rgb == 0x00AA00;
                // Past 192 nodes a node is still drawn but not recorded, so formNodeAt cannot find
                // it.
                if (formNodes < FORM_NODES.length) {
                    int[] n = FORM_NODES[formNodes++];
                    n[0] = x1;
                    n[1] = y1;
                    n[2] = w;
                    n[3] = chosen ? NODE_CHOSEN_FORM : owned ? NODE_OWNED : NODE_LOCKED;
                }
                // This palette push is popped by end() in the finally.
                UltraUi.pushPalette();
                // The node fades with the fill it replaces.
                if (alpha < 250) g.m_280246_(1f, 1f, 1f, alpha / 255f);
                try {
                    UltraUi.Theme p = DmzLook.theme();
                    if (chosen) {
                        UltraUi.colours(0xFFD35A, 0xE39A16);
                        UltraUi.glow(g, x1 + w / 2f, y1 + h / 2f, w * 1.05f, 0x66FFD35A);
                        UltraUi.chip(g, x1, y1, w, h, true, false);
                    } else if (owned) {
                        UltraUi.colours(p.accent, p.second);
                        UltraUi.glow(g, x1 + w / 2f, y1 + h / 2f, w * .9f, UltraUi.argb(68, p.accent));
                        UltraUi.chip(g, x1, y1, w, h, true, false);
                    } else {
                        UltraUi.colours(0x3A4252, 0x232934);
                        // The locked node's glass corner radius is a quarter of the side, kept
                        // between 1.5 and 3.5: side 8 gives 2, and side 20 gives 3.5.
                        UltraUi.glass(g, x1 + 1, y1 + 1, w - 2, h - 2, Math.max(1.5f, Math.min(3.5f, w / 4f)),
                                0xC4);
                    }
                } finally {
                    // Reset only when it was changed, matching the check made before drawing.
                    if (alpha < 250) g.m_280246_(1f, 1f, 1f, 1f);
                    end();
                }
                return;
            }
            // A node's square backing is dropped.
            if (rgb == 0x111111 && w == h) return;
        } catch (RuntimeException e) { DmzLook.failed("the forms tree", e); }
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    /**
     * A link of the forms tree. Long thin ones are held for {@link #formsEnd}; the rest are
     * drawn at once in a dark tint.
     */
    public static void formsLink(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        // Only links of RGB 0x555555 are handled, at any alpha.
        if (!DmzLook.on() || (colour & 0xFFFFFF) != 0x555555) {
            g.m_280509_(x1, y1, x2, y2, colour);
            return;
        }
        DmzLook.hit(DmzLook.Hook.FORMS_LINK);
        int w = x2 - x1, h = y2 - y1;
        // A link is held only while holding is enabled, the array has room, and one side is at
        // least three times the other: a 2x30 link is held, a 4x8 link is drawn now.
        if (deferLinks && formLinks < FORM_LINKS.length && (w >= h * 3 || h >= w * 3)) {
            int[] l = FORM_LINKS[formLinks++];
            l[0] = x1; l[1] = y1; l[2] = x2; l[3] = y2;
            return;
        }
        // Short links, and links that cannot be held, get a dark fill whose alpha is 160/255 of
        // the link's own.
        g.m_280509_(x1, y1, x2, y2, UltraUi.argb((colour >>> 24) * 160 / 255, 0x2E3A50));
    }

    /** Marks the node drawn last as affordable and lights it, if it was locked. */
    public static void formsAffordable(GuiGraphics g) {
        // Acts on the last recorded node, so it must follow the formsTree call that drew that node
        // and come before the next node is drawn.
        if (formNodes == 0 || !DmzLook.on()) return;
        int[] n = FORM_NODES[formNodes - 1];
        // Chosen, owned or already affordable nodes are left as they are.
        if (n[3] != NODE_LOCKED) return;
        // formLink later reads this state to light a link toward this node in gold.
        n[3] = NODE_NEXT;
        UltraUi.pushPalette();
        try {
            UltraUi.colours(0xFFD35A, 0xE39A16);
            UltraUi.batch(g, () -> {
                // The glow's radius is 0.8 of the side, and the glass uses the same corner rule as
                // a locked node, with no fill alpha.
                UltraUi.glow(g, n[0] + n[2] / 2f, n[1] + n[2] / 2f, n[2] * .8f, 0x24FFD35A);
                UltraUi.glass(g, n[0], n[1], n[2], n[2], Math.max(1.5f, Math.min(3.5f, n[2] / 4f)), 0x00);
            });
        } catch (RuntimeException e) { DmzLook.failed("the forms tree", e); }
        finally { UltraUi.popPalette(); }
    }

    /** Paints the held links of this frame, then forgets them. */
    public static void formsEnd(GuiGraphics g) {
        // The count is reset before DmzLook.on() is checked, so held links are discarded even when
        // the look has been turned off.
        int links = formLinks;
        formLinks = 0;
        if (links == 0 || !DmzLook.on()) return;
        try {
            UltraUi.Theme p = DmzLook.theme();
            // All links fade together by the alpha of the grid column that began this frame.
            float fade = formsFade / 255f;
            UltraUi.batch(g, () -> {
                for (int i = 0; i < links; i++) formLink(g, p, FORM_LINKS[i], fade);
            });
        } catch (RuntimeException e) { DmzLook.failed("the forms tree's links", e); }
    }

    /** The node within two pixels of a point, or null. */
    private static int[] formNodeAt(int x, int y) {
        // Nodes are searched in the order drawn; the first whose square, grown by two pixels each
        // way, contains the point wins.
        for (int i = 0; i < formNodes; i++) {
            int[] n = FORM_NODES[i];
            if (x >= n[0] - 2 && x <= n[0] + n[2] + 2 && y >= n[1] - 2 && y <= n[1] + n[2] + 2) {
                return n;
            }
        }
        return null;
    }

    /**
     * One held link as a centred band, cut back to the nodes at its ends and lit by their
     * states: bright between two owned nodes, gold towards an affordable one, dark otherwise.
     */
    private static void formLink(GuiGraphics g, UltraUi.Theme p, int[] l, float fade) {
        // Orientation follows the longer side, and a square link counts as horizontal.
        boolean horizontal = l[2] - l[0] >= l[3] - l[1];
        // The band's thickness is the link's short side, at least 2.
        int thick = Math.max(2, horizontal ? l[3] - l[1] : l[2] - l[0]);
        float c = horizontal ? (l[1] + l[3]) / 2f : (l[0] + l[2]) / 2f;
        int from = horizontal ? l[0] : l[1];
        int to = horizontal ? l[2] : l[3];
        // Each end is probed one thickness inside the link, on its centre line, so the probe lands
        // in the node the link starts or ends in.
        int[] first = horizontal ? formNodeAt(from + thick, Math.round(c)) : formNodeAt(Math.round(c), from + thick);
        int[] second = horizontal ? formNodeAt(to - thick, Math.round(c)) : formNodeAt(Math.round(c), to - thick);
        // Example: a horizontal link from x 100 to 160 at y 50..52 probes (102, 51) and (158, 51).
        // A node at x 90 with side 12 moves from to 90 + 12 + 2 = 104, and one at x 158 moves to
        // to 156.
        if (first != null) from = (horizontal ? first[0] : first[1]) + first[2] + 2;
        if (second != null) to = (horizontal ? second[0] : second[1]) - 2;
        if (to - from < 2) return; // a node hides the link outright

        // Ownership is read with >= NODE_OWNED, so a chosen node counts too, and only an owned
        // first end lets a link be lit.
        boolean firstOwned = first != null && first[3] >= NODE_OWNED;
        boolean bothOwned = firstOwned && second != null && second[3] >= NODE_OWNED;
        boolean afforded = firstOwned && second != null && second[3] == NODE_NEXT;

        // Between two owned nodes, the link gets two translucent halos, 6 and 2 pixels wider than
        // the band, then a full-strength band from the lightened accent to the lightened second
        // colour.
        if (bothOwned) {
            int pigment = UltraUi.argb((int) (255 * fade), UltraUi.mix(p.accent, 0xFFFFFF, .35f));
            int drain = UltraUi.argb((int) (255 * fade), UltraUi.mix(p.second, 0xFFFFFF, .2f));
            int shade = UltraUi.argb((int) (52 * fade), p.accent);
            if (horizontal) {
                UltraUi.horizontal(g, from, c - (thick + 6) / 2f, to - from, thick + 6, shade, shade);
                UltraUi.horizontal(g, from, c - (thick + 2) / 2f, to - from, thick + 2, shade, shade);
                UltraUi.horizontal(g, from, c - thick / 2f, to - from, thick, pigment, drain);
            } else {
                UltraUi.vertical(g, c - (thick + 6) / 2f, from, thick + 6, to - from, shade, shade);
                UltraUi.vertical(g, c - (thick + 2) / 2f, from, thick + 2, to - from, shade, shade);
                UltraUi.vertical(g, c - thick / 2f, from, thick, to - from, pigment, drain);
            }
            return;
        }

        // A link that does not start at an owned node, or that has no node found at its far end,
        // is drawn as a thin dark band one pixel narrower than the link.
        if (!afforded && (!firstOwned || second == null)) {
            int dark = UltraUi.argb((int) (140 * fade), 0x2E3A50);
            if (horizontal) UltraUi.horizontal(g, from, c - Math.max(1, thick - 1) / 2f, to - from, Math.max(1, thick - 1), dark, dark);
            else UltraUi.vertical(g, c - Math.max(1, thick - 1) / 2f, from, Math.max(1, thick - 1), to - from, dark, dark);
            return;
        }

        // What remains starts at an owned node and ends at a locked or affordable one. It is gold
        // at alpha 240 toward an affordable node and a muted accent at 176 toward a locked one,
        // each fading into a dark tone along the link.
        int pigment = UltraUi.argb((int) ((afforded ? 240 : 176) * fade), afforded ? 0xFFD35A : UltraUi.mix(p.accent, 0x3A465C, .4f));
        int vacuum = UltraUi.argb((int) (112 * fade), 0x2E3A50);
        if (horizontal) UltraUi.horizontal(g, from, c - Math.max(1, thick - 1) / 2f, to - from, Math.max(1, thick - 1), pigment, vacuum);
        else UltraUi.vertical(g, c - Math.max(1, thick - 1) / 2f, from, Math.max(1, thick - 1), to - from, pigment, vacuum);
    }
}

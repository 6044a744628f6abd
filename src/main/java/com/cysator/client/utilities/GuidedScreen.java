/*
 * Lays out a centred dialog pane and fills it with rows that the inherited row machinery sizes,
 * places and paints through each row's height, layout and draw callbacks. The pane method fixes
 * the rectangle, footer packs the bottom buttons and records footerH, and area derives the row
 * region from both; the row builders read fw through textWidth, so the order is pane, footer,
 * area, then the builders. Editable rows are GRow instances tagged with an id. Each field's
 * listener validates the text before passing it to the owner's setter and then calling changed().
 * rebuildKeep re-flows all rows and returns focus to the field with the same id.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base for guided dialog screens: a centred pane with a wrapped footer, a scrolling row area, and shared
 * row builders for headings, text, fields, chips, switches and colours. Editable rows carry an id so
 * {@link #rebuildKeep()} can hand focus and caret back to the same field after the rows are rebuilt.
 */
@OnlyIn(Dist.CLIENT)
public abstract class GuidedScreen extends FieldEditorScreen {
    /** Preset swatch colours offered by colour rows. */
    protected static final int[] PRESETS = {0xFFD84A, 0xFFFFFF, 0xFF3B30, 0x3FA9FF,
            0x35E08A, 0xA855F7, 0xFF6FB5, 0x1B1B24};

    // The shared reds and ambers, so "what stops this" reads as one colour with one meaning.
    protected static final int RED = 0xFFFF6B6B;
    protected static final int AMBER = 0xFFFFC857;
    /** The footer strip height; written by {@link #footer} and read by {@link #area}. */
    protected int footerH = 28;

    protected GuidedScreen(Component title) {
        super(title);
    }

    /**
     * One editable row, keyed by {@code id} so a rebuild can hand focus and caret to the same field;
     * {@code primary} is the box which keeps the caret.
     */
    protected abstract class GRow extends FieldEditorScreen.Row {
        /**
         * Every builder here overwrites this. rebuildKeep compares ids with equals and does not
         * stop at the first match, so rows that share an id all receive the restore steps.
         */
        String id = "";
        /**
         * Chip rows leave this null, so they never take part in the focus hand-back in
         * rebuildKeep.
         */
        EditBox primary;

        protected GRow(Component label) {
            super(label);
        }
    }

    /** The rectangle every guided screen sits in. */
    protected int left;
    protected int top;
    protected int w;
    protected int h;

    /** Centre the dialog inside the UI rectangle. */
    protected void pane(int maxWidth, int maxHeight) {
        // Leaves a margin of at least 8 pixels in width and 6 in height. For example, a 400x240 UI
        // with a 320x200 request gives w=320, h=200, left=40, top=20.
        w = Math.min(maxWidth, getUiWidth() - 8);
        h = Math.min(maxHeight, getUiHeight() - 6);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;
    }

    /**
     * A footer button with an optional lock reason.
     *
     * @param why why this option is unavailable, or {@code null} when it is open
     */
    protected record Foot(Component label, UltraUi.Look look, Runnable run, Component why) {
        static Foot of(Component label, UltraUi.Look look, Runnable run) {
            return new Foot(label, look, run, null);
        }
    }

    protected int buttonWidth(Component label) {
        // The label width plus 18 pixels of padding, with a floor of 46. A 20-pixel label gets 46
        // and a 60-pixel label gets 78.
        return Math.max(46, UltraUi.width(f_96547_, label) + 18);
    }

    /**
     * The footer, filled right-to-left and wrapped onto width-fitted lines rather than clipped at the
     * pane's right edge.
     */
    protected void footer(Foot left_, List<Foot> right) {
        // Reserves 12 pixels of inset on each side of the pane.
        int avail = w - 24;
        // Pack the right-aligned buttons into lines which each fit the pane, filling from the last
        // button backwards so the final buttons share the bottom line.
        List<List<Foot>> groups = new ArrayList<>();
        List<Foot> cur = new ArrayList<>();
        int sum = 0;
        // For example, with avail=276 and three 100-wide buttons A, B, C: C starts a line at 100,
        // B fits at 204, and A would reach 308, so [B,C] is closed and [A] starts a new group.
        for (int i = right.size() - 1; i >= 0; i--) {
            int bw = buttonWidth(right.get(i).label());
            if (!cur.isEmpty() && sum + 4 + bw > avail) {
                groups.add(cur);
                cur = new ArrayList<>();
                sum = 0;
            }
            cur.add(0, right.get(i));
            // The first button on a line adds no 4-pixel separator; each later button adds one.
            sum += (sum == 0 ? 0 : 4) + bw;
        }
        groups.add(cur);
        List<List<Foot>> lines = new ArrayList<>(groups);
        // The groups were collected bottom line first, so they are reversed to index the lines
        // from the top. In the example, lines becomes [[A],[B,C]].
        Collections.reverse(lines); // earliest (top) line first
        // The left button sits on the lowest line which still has room for it, or on a new top line.
        int widest = -1;
        Foot leftBtn = left_;
        if (leftBtn != null) {
            // The 6 extra pixels keep the left button clear of the right-hand group. The line
            // length below counts a 4-pixel gap after every button, trailing gap included.
            int need = buttonWidth(leftBtn.label()) + 6;
            for (int i = lines.size() - 1; i >= 0; i--) {
                int len = 0;
                for (Foot f : lines.get(i))
                    len += buttonWidth(f.label()) + 4;
                if (len + need <= avail) {
                    widest = i;
                    break;
                }
            }
            // If no line has room, the left button gets a new top line of its own, which makes the
            // footer one line taller.
            if (widest < 0) {
                lines.add(0, new ArrayList<>());
                widest = 0;
            }
        }
        // Each line takes 22 pixels, and 2 more are added at the end. Two lines give footerH=46,
        // which area later subtracts from the row region.
        footerH = lines.size() * 22 + 2;
        // This fy is a local that shadows the row-area field of the same name. It is the top of
        // the first footer line, counted up from the pane's bottom edge.
        int fy = top + h - 6 - footerH + 2;
        for (int li = 0; li < lines.size(); li++) {
            List<Foot> line = lines.get(li);
            // Each line is drawn right-to-left from 12 pixels inside the right edge, so the last
            // button in the list is always the rightmost one.
            int x = left + w - 12;
            for (int i = line.size() - 1; i >= 0; i--) {
                Foot f = line.get(i);
                int bw = buttonWidth(f.label());
                x -= bw;
                footButton(f, x, fy + li * 22, bw);
                x -= 4;
            }
            if (leftBtn != null && li == widest)
                footButton(leftBtn, left + 12, fy + li * 22, buttonWidth(leftBtn.label()));
        }
    }

    private void footButton(Foot f, int x, int y, int bw) {
        UltraButton button = new UltraButton(x, y, bw, 18, f.label(), f.look(), f.run());
        // A non-null reason locks the button and carries the reason with it; a null reason leaves
        // the button open.
        if (f.why() != null)
            button.locked(f.why());
        m_142416_(button);
    }

    /**
     * Position the row area between a header of {@code headerH} pixels and the footer.
     */
    protected void area(int headerH, int scrollX, int fieldW) {
        fx = left + scrollX;
        fy = top + headerH;
        fw = fieldW;
        // For example, with top=20, h=200, footerH=28 and headerH=40, fy is 60 and fh is
        // 20+200-6-28-4-60 = 122.
        fh = top + h - 6 - footerH - 4 - fy; // four pixels of breathing room above the footer
    }

    /** Whether {@code v} has no fractional part. */
    private static boolean wholeNumber(double v) {
        // Math.rint returns the nearest whole value, so 3.0 passes and 2.5 does not.
        return v == Math.rint(v);
    }

    // -------------------------------------------------------------------- shared chrome

    /** Paint the dialog shell, the title, and the first line of an optional subtitle. */
    protected void shell(GuiGraphics g, Component subtitle) {
        // The title is painted centred 11 pixels below the top edge, and the subtitle, if any, at
        // 23.
        UltraUi.panel(g, UltraUi.Theme.FORGE, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 11, 0xFFFFD35A);
        if (subtitle == null)
            return;
        // The subtitle is wrapped to the pane width minus 60, but only the first wrapped line is
        // painted; the rest is dropped.
        var lines = UltraUi.wrap(f_96547_, subtitle, w - 60);
        if (!lines.isEmpty())
            g.m_280649_(f_96547_, lines.get(0), left + (w - f_96547_.m_92724_(lines.get(0))) / 2, top + 23,
                    UltraUi.ink(0xFF20E0FF), false);
    }

    // -------------------------------------------------------------------- focus-safe rebuilding

    /**
     * Re-flow every row, handing focus + caret to the <b>same</b> field, so a changing page does not
     * steal what the player is typing.
     */
    protected void rebuildKeep() {
        String keptId = null;
        int keptCaret = 0;
        // The loop does not break, so if several primary boxes pass the m_93696_ check, the last
        // one in row order is kept.
        for (var r : rows)
            if (r instanceof GRow g && g.primary != null && g.primary.m_93696_()) {
                keptId = g.id;
                keptCaret = g.primary.m_94207_();
            }
        // The rows are rebuilt here, so the GRow objects searched below are new instances. That is
        // why the match is by id and not by reference.
        m_232761_();
        if (keptId == null)
            return;
        for (var r : rows)
            if (r instanceof GRow g && g.primary != null && keptId.equals(g.id)) {
                m_7522_(g.primary);
                g.primary.m_93692_(true);
                // The kept value is clamped to the rebuilt box's text length. For example, 12
                // against a 5-character text becomes 5.
                g.primary.m_94196_(Math.min(keptCaret, g.primary.m_94155_().length()));
                g.primary.m_94208_(g.primary.m_94207_());
            }
    }

    // -------------------------------------------------------------------- text-only rows

    /** Usable width inside a row (the card minus its padding). */
    protected int textWidth() {
        // Subtracts 20 pixels of card padding, with a floor of 60. fw=200 gives 180, and fw=50
        // gives 60.
        return Math.max(60, fw - 10 - 10); // card width minus padding, minus the card's own right padding
    }

    protected void gap(int px) {
        // A widgetless spacer that only contributes its height to the flow.
        rows.add(new Row(null) {
            @Override
            int height() {
                return px;
            }

            @Override
            void layout(int x, int y, int w) { // text-only row — nothing to place
            }
        });
    }

    /** A full-width heading with a divider under it. */
    protected void heading(Component text) {
        var lines = UltraUi.wrap(f_96547_, text, textWidth());
        // Even text that wraps to nothing reserves one line, so the divider still has a place.
        int n = Math.max(1, lines.size());
        rows.add(new Row(null) {
            @Override
            int height() {
                return 10 * n + 10;
            }

            @Override
            void layout(int x, int y, int w) { // painted heading, no widgets — nothing to place
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                int ty = y + 5;
                for (var l : lines) {
                    TextUtil.drawStringWithBorder(g, f_96547_, l, x + 4, ty, UltraUi.ink(0xFFFFD35A));
                    ty += 10;
                }
                // The divider sits just below the last text line: with n=2 the text starts at y+5
                // and y+15, and the divider is drawn at y+27.
                UltraUi.divider(g, x + 2, y + 7 + 10 * n, w - 4);
            }
        });
    }

    /** Wrapped body copy in the given colour, followed by a small gap. */
    protected void line(Component text, int argb) {
        // Each wrapped line becomes its own 10-pixel row. Three lines of text therefore add three
        // rows plus the 2-pixel gap, 32 pixels in all.
        for (var l : UltraUi.wrap(f_96547_, text, textWidth())) {
            rows.add(new Row(null) {
                @Override
                int height() {
                    return 10;
                }

                @Override
                void layout(int x, int y, int w) { // painted line
                }

                @Override
                void draw(GuiGraphics g, int x, int w) {
                    g.m_280649_(f_96547_, l, x + 4, y + 1, UltraUi.ink(argb), false);
                }
            });
        }
        gap(2);
    }

    /**
     * A line whose <b>content</b> is supplied fresh every frame. Laid out as {@code lines} rows even
     * when the text is short, because the panel must not shift when the text gets longer.
     */
    protected void dynamic(Supplier<Component> text, int argb, int lines) {
        rows.add(new Row(null) {
            @Override
            int height() {
                // The height is fixed when the row is built, from the line count and not from the
                // text. Longer text later is cut off by the line cap in draw instead of moving the
                // rows below.
                return lines * 10 + 2;
            }

            @Override
            void layout(int x, int y, int w) { // recomputed from supplier each frame — nothing fixed to position
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                Component t = text.get();
                // A null from the supplier paints nothing for that frame, but the reserved height
                // stays.
                if (t == null)
                    return;
                int i = 0;
                for (var l : UltraUi.wrap(f_96547_, t, textWidth())) {
                    // i is incremented before the draw, so (i - 1) is the zero-based index of the
                    // line being drawn.
                    if (i++ >= lines)
                        break;
                    g.m_280649_(f_96547_, l, x + 4, y + 1 + (i - 1) * 10, UltraUi.ink(argb), false);
                }
            }
        });
    }

    /** Stack a failure list in red, one per row — shared so a warning reads as a warning on every builder. */
    protected void problems(List<Component> lines) {
        // Each problem goes through line separately, so every entry gets its own trailing 2-pixel
        // gap.
        for (Component p : lines)
            line(p, RED);
    }

    // -------------------------------------------------------------------- fields

    /**
     * A text field as a row: label above, the field below, an optional help text under that. The
     * primary widget is the {@link EditBox}, so focus + caret survive a reflow.
     */
    protected EditBox textField(String id, Component label, String value, int maxLength, String filter,
            Consumer<String> set, Component help) {
        // The box is created inside the anonymous row's initializer and cannot be assigned to a
        // local from there, so this one-slot array carries it out to be returned.
        EditBox[] primaryHolder = new EditBox[1];
        var helpLines = help == null ? List.<FormattedCharSequence>of() : UltraUi.wrap(f_96547_, help, textWidth());
        String rowId = id;
        rows.add(new GRow(label) {
            {
                this.id = rowId;
                primary = add(box(value, maxLength));
                primaryHolder[0] = primary;
                if (filter != null)
                    primary.m_94153_(s -> s.matches(filter));
                primary.m_94151_(v -> {
                    set.accept(v);
                    changed();
                });
            }

            @Override
            int height() {
                // 11 pixels for the label, about 20 for the box, then 10 for each help line drawn
                // from y+31.
                return 31 + helpLines.size() * 10;
            }

            @Override
            void layout(int x, int y, int w) {
                primary.m_252865_(x + 4);
                primary.m_253211_(y + 11);
                primary.m_93674_(w - 8);
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                UltraUi.plain(g, f_96547_, label, x + 4, y, 0xFFFFFFFF);
                int ty = y + 31;
                for (var l : helpLines) {
                    g.m_280649_(f_96547_, l, x + 4, ty, UltraUi.ink(0xFF95A1B8), false);
                    ty += 10;
                }
            }
        });
        return primaryHolder[0];
    }

    /**
     * A NUMBER field that never throws away what was typed: the box shows every character entered, the
     * range or help sits under it, and an out-of-range or garbled value turns red with an explanation of
     * the limits. Only a parseable value inside the range reaches {@code set}.
     *
     * @param integer when {@code true} a fraction is rejected as out of range
     */
    protected EditBox numberField(String id, Component label, double value, double min, double max,
            boolean integer, DoubleConsumer set, Component help) {
        EditBox[] primaryHolder = new EditBox[1];
        Component bound = Component.m_237110_("gui.cysator.forms.range", trim(min), trim(max));
        Component bad = Component.m_237110_(
                integer ? "gui.cysator.forms.bad_whole" : "gui.cysator.forms.bad_number",
                trim(min), trim(max));
        var helpLines = help == null ? List.<FormattedCharSequence>of() : UltraUi.wrap(f_96547_, help, textWidth());
        // The note area is sized for the longer of the help text and the failure message, with a
        // minimum of one line, so the row height does not change when the text switches between
        // them.
        int note = Math.max(1, Math.max(helpLines.size(), UltraUi.wrap(f_96547_, bad, textWidth()).size()));
        String rowId = id;
        rows.add(new GRow(label) {
            {
                this.id = rowId;
                // An integer field starts from the value cast to long, so a fractional starting
                // value loses its fraction in the display.
                primary = add(box(integer ? String.valueOf((long) value) : trim(value), 16));
                primaryHolder[0] = primary;
                // The pattern admits partial entries such as "", "." or "-" so the player can keep
                // typing. parse rejects them and the box turns red. The minus sign is only allowed
                // when min is negative.
                primary.m_94153_(s -> s.matches(min < 0 ? "-?[0-9]*\\.?[0-9]*" : "[0-9]*\\.?[0-9]*"));
                primary.m_94151_(v -> {
                    Double n = parse(v, min, max, integer);
                    // The listener recolours the box on every edit but commits only a value that
                    // parse accepts.
                    primary.m_94202_(n != null ? 0xFFE0E0E0 : RED);
                    if (n != null) {
                        set.accept(n);
                        changed();
                    }
                    // A failed parse leaves the committed value untouched.
                });
            }

            @Override
            int height() {
                // Room for the help, the bound, or the (longer) failure line — whichever is loudest.
                return 31 + note * 10 + 2;
            }

            @Override
            void layout(int x, int y, int w) {
                primary.m_252865_(x + 4);
                primary.m_253211_(y + 11);
                primary.m_93674_(Math.min(110, w - 8));
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                UltraUi.plain(g, f_96547_, label, x + 4, y, 0xFFFFFFFF);
                // The check is repeated every frame, so a starting value outside the range shows
                // red even before any edit.
                boolean ok = parse(primary.m_94155_(), min, max, integer) != null;
                primary.m_94202_(ok ? 0xFFE0E0E0 : RED);
                int ty = y + 31;
                // A valid value shows the help text, or the range when there is no help; an
                // invalid value shows the failure message in red.
                var shown = ok
                        ? (helpLines.isEmpty() ? UltraUi.wrap(f_96547_, bound, textWidth()) : helpLines)
                        : UltraUi.wrap(f_96547_, bad, textWidth());
                for (var l : shown) {
                    g.m_280649_(f_96547_, l, x + 4, ty, UltraUi.ink(ok ? 0xFF95A1B8 : RED), false);
                    ty += 10;
                }
            }
        });
        return primaryHolder[0];
    }

    /**
     * Parse within the bounds, demanding a whole number when {@code integer} is set. Returns
     * {@code null} for unparseable, out-of-range or NaN input.
     */
    protected static Double parse(String text, double min, double max, boolean integer) {
        try {
            double d = Double.parseDouble(text);
            // The negated comparisons also reject NaN, which fails every comparison.
            if (!(d >= min) || !(d <= max))
                return null;
            // For example, with integer set, min 0 and max 10: "2.5" returns null and "4" returns
            // 4.0. An empty string or "." throws and also returns null.
            return integer && !wholeNumber(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // -------------------------------------------------------------------- choices

    /**
     * A set of onscreen choices, packed as many per line as the panel width allows, every chip the
     * width of the widest label's share of the line.
     */
    protected void chips(String id, List<Component> labels, IntSupplier selected,
            IntConsumer set) {
        int n = labels.size();
        int maxNatural = 0;
        for (Component t : labels)
            maxNatural = Math.max(maxNatural, UltraUi.width(f_96547_, t) + 12);
        // For example, fw=200 gives usable=182. If the widest label measures 40 pixels, maxNatural
        // is 52, so (182+3)/(52+3) gives 3 per line. Five labels then need rowsN=2.
        int usable = fw - 10 - 8;
        int perRow = Math.max(1, Math.min(n, (usable + 3) / (maxNatural + 3)));
        int rowsN = (n + perRow - 1) / perRow;
        // Chip widths share out the usable width after the 3-pixel gaps. In the example, (182-6)/3
        // gives 58 pixels per chip.
        int bw = (usable - (perRow - 1) * 3) / perRow;
        String rowId = id;
        rows.add(new GRow(null) {
            final List<UltraButton> buttons = new java.util.ArrayList<>();
            {
                this.id = rowId;
                for (int i = 0; i < n; i++) {
                    int index = i;
                    // The selected look is fixed when the row is built, so a new selection only
                    // shows after the rows are rebuilt.
                    buttons.add(add(new UltraButton(0, 0, bw, 17, labels.get(i),
                            selected.getAsInt() == index ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL,
                            () -> set.accept(index))));
                }
            }

            @Override
            int height() {
                return 20 * rowsN + 2;
            }

            @Override
            void layout(int x, int y, int w) {
                for (int i = 0; i < buttons.size(); i++) {
                    UltraButton b = buttons.get(i);
                    b.m_252865_(x + 4 + (i % perRow) * (bw + 3));
                    b.m_253211_(y + (i / perRow) * 20);
                    b.m_93674_(bw);
                }
            }
        });
    }

    /**
     * A button row — an <b>action</b> placed inside the row flow like every other control.
     */
    protected UltraButton buttonRow(Component label, UltraUi.Look look, Runnable run, Component why) {
        UltraButton[] held = new UltraButton[1];
        int wide = buttonWidth(label);
        Component caption = label;
        // This is a plain Row without an id, so a rebuild never hands focus back to it.
        rows.add(new Row(null) {
            {
                held[0] = add(new UltraButton(0, 0, wide, 18, caption, look, run));
                if (why != null)
                    held[0].locked(why);
            }

            @Override
            int height() {
                return 22;
            }

            @Override
            void layout(int x, int y, int w) {
                held[0].m_252865_(x + 4);
                held[0].m_253211_(y + 1);
            }
        });
        return held[0];
    }

    /**
     * An On/Off switch as ONE row: the wrapped label on the left and a toggle on the right showing the
     * current state. Toggling commits the change and rebuilds the rows, keeping focus.
     *
     * @param label what it is, in the player's words
     */
    protected void switchRow(String id, Component label, Supplier<Boolean> on, Consumer<Boolean> set) {
        Component sOn = Component.m_237115_("gui.cysator.form_editor.on");
        Component sOff = Component.m_237115_("gui.cysator.form_editor.off");
        // The toggle is sized for the wider of the two captions, so flipping between them never
        // resizes it.
        int bw = Math.max(buttonWidth(sOn), buttonWidth(sOff));
        // The label wraps short of the toggle's width plus 8 pixels, so the text never runs under
        // the button.
        var text = UltraUi.wrap(f_96547_, label, textWidth() - bw - 8); // leave the switch's lane clear
        rows.add(new Row(null) {
            final UltraButton button;

            {
                boolean now = on.get();
                button = add(new UltraButton(0, 0, bw, 18, now ? sOn : sOff,
                        now ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
                            // The current value is read again at click time instead of using the
                            // state captured at build time.
                            set.accept(!on.get());
                            changed();
                            // The rebuild makes the toggle show its new caption and look, while
                            // the focused text field keeps its focus.
                            rebuildKeep();
                        }));
            }

            @Override
            int height() {
                // At least 22 pixels for the button; longer labels add 10 pixels per wrapped line
                // plus 6 pixels of padding.
                return Math.max(22, text.size() * 10 + 6);
            }

            @Override
            void layout(int x, int y, int w) {
                // Right edge of the row.
                button.m_252865_(x + w - 4 - bw);
                button.m_253211_(y + 1);
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                int ty = y + 5;
                for (var l : text) {
                    g.m_280649_(f_96547_, l, x + 4, ty, UltraUi.ink(0xFFFFFFFF), false);
                    ty += 10;
                }
            }
        });
    }

    /**
     * A colour as a HEX field with a live swatch plus one-tap presets. When {@code allowEmpty} is set, a
     * clear button offers the blank value; the {@code emptyHint} note is shown while the field is blank.
     *
     * @param allowEmpty whether "no colour" is a state the player can choose
     * @param emptyHint  what leaving it blank means, in the player's words
     */
    protected void colourRow(String id, Component label, Supplier<String> get, Consumer<String> set,
            boolean allowEmpty, Component emptyHint) {
        Component clear = Component.m_237115_("gui.cysator.forms.colour_clear");
        int clearW = buttonWidth(clear);
        var emptyLines = emptyHint == null ? List.<FormattedCharSequence>of()
                : UltraUi.wrap(f_96547_, emptyHint, textWidth());
        String rowId = id;
        rows.add(new GRow(label) {
            final java.util.List<AbstractWidget> swatches = new java.util.ArrayList<>();
            UltraButton clearButton;
            {
                this.id = rowId;
                primary = add(box(get.get(), 7)); // "#RRGGBB" — the hash is the player's to omit
                // The filter allows an optional leading hash and up to six hex digits, so an
                // unfinished value can still be typed.
                primary.m_94153_(s -> s.matches("#?[0-9A-Fa-f]{0,6}"));
                primary.m_94151_(v -> {
                    String hex = v;
                    // A missing hash is added before validation. For example, "ff8800" becomes
                    // "#ff8800" and is committed as "#FF8800", while "#ff8" turns red and is not
                    // committed.
                    if (!hex.isEmpty() && !hex.startsWith("#"))
                        hex = "#" + hex;
                    boolean valid = hex.matches("#[0-9A-Fa-f]{6}") || (allowEmpty && hex.isEmpty());
                    // Only a complete hex value (or an allowed blank) reaches the owner.
                    primary.m_94202_(valid ? 0xFFE0E0E0 : RED);
                    if (valid) {
                        // Hex is upper-cased with Locale.ROOT, so the committed string does not
                        // depend on the player's locale.
                        set.accept(hex.toUpperCase(Locale.ROOT));
                        changed();
                    }
                });
                for (int rgb : PRESETS)
                    swatches.add(add(new Swatch(rgb, () -> {
                        // %06X zero-pads to six upper-case digits, so 0x0000AB becomes "#0000AB".
                        String hex = String.format(Locale.ROOT, "#%06X", rgb);
                        set.accept(hex);
                        primary.m_94144_(hex);
                        changed();
                    })));
                if (allowEmpty)
                    clearButton = add(new UltraButton(0, 0, clearW, 16, clear, UltraUi.Look.NORMAL,
                            () -> {
                                set.accept("");
                                primary.m_94144_("");
                                changed();
                            }));
            }

            @Override
            int height() {
                // Field + swatches, plus room for the empty-state note.
                return 52 + (emptyLines.isEmpty() ? 0 : emptyLines.size() * 10 + 2);
            }

            @Override
            void layout(int x, int y, int w) {
                // Field beside the preview swatch, clear button after it, presets on the line below.
                primary.m_252865_(x + 4 + 18);
                primary.m_253211_(y + 11);
                primary.m_93674_(66);
                if (clearButton != null) {
                    // The clear button sits after the 16-pixel preview, the 2-pixel gap, the
                    // 66-pixel field and 4 more pixels, which is x+92.
                    clearButton.m_252865_(x + 4 + 18 + 66 + 4);
                    clearButton.m_253211_(y + 12);
                }
                int cx = x + 4;
                for (var s : swatches) {
                    s.m_252865_(cx);
                    s.m_253211_(y + 32);
                    // Swatches are 15 pixels wide and placed every 17 pixels, so the eight presets
                    // span 136 pixels.
                    cx += 17;
                }
            }

            @Override
            void draw(GuiGraphics g, int x, int w) {
                UltraUi.plain(g, f_96547_, label, x + 4, y, 0xFFFFFFFF);
                String hex = primary.m_94155_();
                String full = hex.startsWith("#") ? hex : "#" + hex;
                int sx = x + 4;
                g.m_280509_(sx, y + 12, sx + 16, y + 28, 0xFF8D9BC6); // input rim
                // The preview is only filled for a complete six-digit value. The preset and parsed
                // values carry no alpha, so full opacity is ORed in.
                if (full.matches("#[0-9A-Fa-f]{6}"))
                    g.m_280509_(sx + 1, y + 13, sx + 15, y + 27, 0xFF000000 | Integer.parseInt(full.substring(1), 16));
                else if (emptyHint != null && hex.isEmpty())
                    UltraUi.plain(g, f_96547_, Component.m_237113_("-"), sx + 6, y + 16, 0xFF95A1B8);
                // The note and the dash placeholder depend on emptyHint being given and the text
                // being blank, not on allowEmpty.
                if (emptyHint != null && hex.isEmpty()) {
                    int ty = y + 50;
                    for (var l : emptyLines) {
                        g.m_280649_(f_96547_, l, x + 4, ty, UltraUi.ink(0xFF95A1B8), false);
                        ty += 10;
                    }
                }
            }
        });
    }

    /**
     * A 15x15 preset tile with an empty message. It paints a chip background with the colour inset
     * inside it and runs its callback from m_5716_.
     */
    private static final class Swatch extends AbstractWidget {
        private final int rgb;
        private final Runnable run;

        Swatch(int rgb, Runnable run) {
            super(0, 0, 15, 15, Component.m_237119_());
            this.rgb = rgb;
            this.run = run;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            UltraUi.chip(g, m_252754_(), m_252907_(), f_93618_, f_93619_, m_274382_(), false);
            // The colour fill is inset 2 pixels on every side so the chip edge stays visible
            // around it.
            g.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + f_93618_ - 2,
                    m_252907_() + f_93619_ - 2, 0xFF000000 | rgb);
        }

        @Override
        public void m_5716_(double mx, double my) {
            // The callback runs regardless of the coordinates passed in.
            run.run();
        }

        @Override
        protected void m_168797_(NarrationElementOutput out) {
            m_168802_(out);
        }
    }

    /**
     * Pick one option from a flat list by name, never by index. The display and detail functions let
     * each caller present the options in its own vocabulary.
     */
    protected void choose(Component title, List<String> ids, Function<String, Component> label,
            Function<String, Component> detail, String current, Consumer<String> set) {
        // Hands this screen as the parent, plus the ids, the label and detail functions, the
        // current id and the setter, to a new ChoiceScreen opened through the Minecraft instance.
        Minecraft.m_91087_().m_91152_(new ChoiceScreen(this, title, ids, label, detail, current, set));
    }
}

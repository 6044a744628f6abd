/*
 * Builds scrolling forms from labelled rows, each binding one or more widgets to a getter and
 * setter supplied by a subclass. Subclasses append rows through the builder methods, set fx, fy,
 * fw and fh, then call placeRows to position and show or hide the widgets. drawRows paints the
 * panel and labels each frame, and the mouse-wheel handler shifts an offset and places the rows
 * again. Every committed edit runs the row's setter and then changed(). Scroll offsets are kept
 * per page() key, so each page keeps its own position.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Base for screens that edit values through labelled form rows. Rows own real AbstractWidgets
 * registered on the screen; rows that do not fit the panel are hidden and the panel scrolls
 * with the mouse wheel, showing a scrollbar when the rows overflow.
 */
@OnlyIn(Dist.CLIENT)
public abstract class FieldEditorScreen extends ScaledScreen {

    /**
     * Height of every row in pixels; it is also the scroll step per wheel notch, so one notch of
     * 1.0 moves exactly one row.
     */
    protected static final int ROW = 22;
    /**
     * Passed to a box when its text fails its row's check (BAD) or passes it (GOOD).
     */
    protected static final int BAD = 0xFFFF6B6B;
    protected static final int GOOD = 0xFFE0E0E0;

    /** One labelled line; a row may own several widgets placed on that line. */
    protected abstract class Row {
        final Component label;
        final List<AbstractWidget> widgets = new ArrayList<>();
        int y;
        boolean visible;
        /**
         * Stays true until the first place call, so the edit-box reset in place runs once per row
         * and not on every scroll.
         */
        boolean fresh = true;

        protected Row(Component label) { this.label = label; }

        int height() { return ROW; }

        /** Position this row's widgets for a row of the given width at x, y. */
        abstract void layout(int x, int y, int width);

        /**
         * Records position and visibility, then lets the subclass move its widgets; the show flag
         * is copied onto every widget, so rows outside the panel keep their widgets registered but
         * hidden.
         */
        void place(int x, int y, int width, boolean show) {
            this.y = y;
            this.visible = show;
            layout(x, y, width);
            for (AbstractWidget widget : widgets) {
                widget.f_93624_ = show;
                // On the first placement, move the cursor and selection of edit boxes to the start.
                if (fresh && widget instanceof EditBox eb) {
                    eb.m_94196_(0);
                    eb.m_94208_(0);
                }
            }
            fresh = false;
        }

        /** Only the label is painted here; every widget draws itself. */
        void draw(GuiGraphics g, int x, int width) {
            // Note and action rows pass a null label, so only labelled rows paint text in the left
            // column.
            if (label != null)
                UltraUi.plain(g, f_96547_, UltraUi.fit(f_96547_, label, labelWidth(width) - 4), x + 4, y + 6, 0xFFFFFFFF);
        }

        <T extends AbstractWidget> T add(T widget) {
            widgets.add(widget);
            // Widgets must be created through add to be laid out and hidden with their row.
            m_142416_(widget);
            return widget;
        }
    }

    protected final List<Row> rows = new ArrayList<>();
    /**
     * Entries are only ever put, never removed, so a page keeps its last offset when it is shown
     * again.
     */
    private final Map<String, Integer> scroll = new HashMap<>();
    protected int fx, fy, fw, fh;
    /** Called whenever a row commits a new value. */
    protected abstract void changed();

    /** Which page is showing, so scrolling is remembered per page. */
    protected abstract String page();

    /** Width of the label column; a row's widgets start to the right of it. */
    protected static int labelWidth(int width) {
        // For example a 300-pixel row gives max(80, 126) = 126, while a 150-pixel row gives 80
        // because 63 is below the floor.
        return Math.max(80, width * 42 / 100);
    }

    protected FieldEditorScreen(Component title) { super(title); }

    /**
     * Every box starts 60 by 16 at the origin; the row's layout moves and resizes it later. A null
     * value starts empty.
     */
    protected EditBox box(String value, int maxLength) {
        EditBox box = new UltraEditBox(f_96547_, 0, 0, 60, 16, Component.m_237119_());
        box.m_94199_(maxLength);
        box.m_94144_(value == null ? "" : value);
        return box;
    }

    /** A labelled text edit box, optionally limited to text matching `filter`. */
    protected void text(String label, Supplier<String> get, Consumer<String> set, int maxLength, String filter) {
        rows.add(new Row(Component.m_237115_(label)) {
            final EditBox box = add(box(get.get(), maxLength));
            {
                // The predicate uses String.matches, so the whole text must match the pattern, not
                // just part of it.
                if (filter != null) box.m_94153_(s -> s.matches(filter));
                // Text rows have no validity check; every change goes to the setter at once.
                box.m_94151_(value -> { set.accept(value); changed(); });
            }

            @Override
            void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                box.m_93674_(width - labelWidth(width) - 6);
            }
        });
    }

    /** A labelled number box that is only accepted inside [min, max]. */
    protected void number(String label, Supplier<Double> get, DoubleConsumer set, double min, double max, boolean integer) {
        rows.add(new Row(Component.m_237115_(label)) {
            final EditBox box;
            {
                double current = get.get();
                // Integer rows show the value cut by the long cast, so 3.9 shows as 3; other rows
                // go through trim.
                box = add(box(integer ? String.valueOf((long) current) : trim(current), 16));
                // The pattern allows an optional minus, digits and one point, and lets through
                // partial forms such as "-", "." or empty, which parseDouble rejects so they land
                // in the catch.
                box.m_94153_(s -> s.matches("-?[0-9]*\\.?[0-9]*"));
                box.m_94151_(value -> {
                    try {
                        double v = Double.parseDouble(value);
                        // With min 0, max 10 and integer set, 4 passes, 4.5 fails the rint test
                        // and 12 fails the range; a failing value is marked BAD and never reaches
                        // set, so the model keeps its last good value.
                        boolean ok = v >= min && v <= max && (!integer || v == Math.rint(v));
                        box.m_94202_(ok ? GOOD : BAD);
                        if (ok) { set.accept(v); changed(); }
                    } catch (NumberFormatException e) { box.m_94202_(BAD); }
                });
            }

            @Override
            void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                // Capped at 90 pixels so the range hint drawn after the box has room.
                box.m_93674_(Math.min(90, width - labelWidth(width) - 6));
            }

            @Override
            void draw(GuiGraphics g, int x, int width) {
                super.draw(g, x, width);
                Component range = Component.m_237113_(trim(min) + " - " + trim(max));
                // The hint starts 6 pixels after the box and is skipped entirely when it would
                // pass the row's right edge.
                int rx = box.m_252754_() + box.m_5711_() + 6;
                if (rx + UltraUi.width(f_96547_, range) < x + width)
                    UltraUi.plain(g, f_96547_, range, rx, y + 6, 0xFF95A1B8);
            }
        });
    }

    /** A hex colour: a typed #RRGGBB box with a live swatch. Empty means "inherit" when allowed. */
    protected void colour(String label, Supplier<String> get, Consumer<String> set, boolean allowEmpty) {
        rows.add(new Row(Component.m_237115_(label)) {
            final EditBox box = add(box(get.get(), 7));
            {
                // Up to six hex digits with an optional leading #; only the full #RRGGBB form is
                // committed.
                box.m_94153_(s -> s.matches("#?[0-9A-Fa-f]{0,6}"));
                box.m_94151_(value -> {
                    // An empty value counts only when allowEmpty; "#12ab" or "12AB34" without the
                    // # stay in the box but are marked BAD.
                    boolean ok = value.matches("#[0-9A-Fa-f]{6}") || (allowEmpty && value.isEmpty());
                    box.m_94202_(ok ? GOOD : BAD);
                    // The model gets the value upper-cased, so #a1b2c3 is stored as #A1B2C3.
                    if (ok) { set.accept(value.toUpperCase()); changed(); }
                });
            }

            @Override
            void layout(int x, int y, int width) {
                // The box starts 18 pixels past the label column to leave room for the 14-pixel
                // swatch drawn at the column start.
                box.m_252865_(x + labelWidth(width) + 18);
                box.m_253211_(y + 2);
                box.m_93674_(64);
            }

            @Override
            void draw(GuiGraphics g, int x, int width) {
                super.draw(g, x, width);
                int sx = x + labelWidth(width);
                String value = box.m_94155_();
                g.m_280509_(sx, y + 3, sx + 14, y + 17, 0xFF8D9BC6);
                // A complete value fills the swatch, made opaque by OR-ing in the alpha byte;
                // anything else shows a dash.
                if (value.matches("#[0-9A-Fa-f]{6}"))
                    g.m_280509_(sx + 1, y + 4, sx + 13, y + 16, 0xFF000000 | Integer.parseInt(value.substring(1), 16));
                else
                    UltraUi.plain(g, f_96547_, Component.m_237113_("-"), sx + 5, y + 6, 0xFF95A1B8);
                // The inherit hint sits 70 pixels from the box start, just past its fixed 64-pixel
                // width.
                if (value.isEmpty() && allowEmpty)
                    UltraUi.plain(g, f_96547_, Component.m_237115_("gui.cysator.form_editor.inherit"), box.m_252754_() + 70, y + 6, 0xFF95A1B8);
            }
        });
    }

    /** A boolean as a button that toggles between off and on. */
    protected void toggle(String label, Supplier<Boolean> get, Consumer<Boolean> set) {
        rows.add(new Row(Component.m_237115_(label)) {
            final UltraButton button;
            {
                boolean on = get.get();
                button = add(new UltraButton(0, 0, 60, 18,
                        Component.m_237115_(on ? "gui.cysator.form_editor.on" : "gui.cysator.form_editor.off"),
                        on ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
                            // Flips the value read from the getter at click time, not the captured
                            // on, so repeated clicks keep alternating.
                            set.accept(!get.get());
                            changed();
                            m_232761_();
                        }));
            }

            @Override
            void layout(int x, int y, int width) {
                button.m_252865_(x + labelWidth(width));
                button.m_253211_(y + 1);
            }
        });
    }

    /** A value with a chooser for the known options, plus free editing. Empty is accepted when allowed. */
    protected void pick(String label, Supplier<String> get, Consumer<String> set, List<String> options, boolean allowEmpty) {
        rows.add(new Row(Component.m_237115_(label)) {
            final EditBox box = add(box(get.get(), 96));
            final UltraButton more;
            {
                box.m_94151_(value -> {
                    // Unlike number and colour rows, unknown values are still committed; BAD only
                    // marks a value outside options.
                    boolean known = options.contains(value) || (allowEmpty && value.isEmpty());
                    box.m_94202_(known ? GOOD : BAD);
                    set.accept(value);
                    changed();
                });
                // The same check is applied to the starting value, so an unknown stored value is
                // marked before any edit.
                box.m_94202_(options.contains(get.get()) || (allowEmpty && get.get().isEmpty()) ? GOOD : BAD);
                more = add(new UltraButton(0, 0, 18, 16, Component.m_237113_("..."), UltraUi.Look.NORMAL, () -> {
                    List<String> choices = new ArrayList<>(options);
                    // Works on a copy so options is untouched; an empty choice is put first when
                    // allowed and not already listed.
                    if (allowEmpty && !choices.contains("")) choices.add(0, "");
                    // A chosen value goes to set and changed() directly, without passing through
                    // the box's check.
                    Minecraft.m_91087_().m_91152_(new ChoiceScreen(FieldEditorScreen.this, this.label, choices, value -> {
                        set.accept(value);
                        changed();
                    }));
                }));
            }

            @Override
            void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                // The box ends 28 pixels short of the right edge and the 18-pixel button starts 24
                // short, leaving a 4-pixel gap.
                box.m_93674_(width - labelWidth(width) - 28);
                more.m_252865_(x + width - 24);
                more.m_253211_(y + 2);
            }
        });
    }

    /** A comma-separated list edited as text, with a chooser that appends known options. */
    protected void stringList(String label, Supplier<List<String>> getList, Consumer<List<String>> setList, List<String> options) {
        Supplier<String> get = () -> String.join(", ", getList.get());
        Consumer<String> set = value -> {
            List<String> parts = new ArrayList<>();
            // Splitting on commas and trimming drops blank entries, so "a, ,b," gives [a, b];
            // duplicates are kept.
            for (String part : value.split(",")) if (!part.trim().isEmpty()) parts.add(part.trim());
            setList.accept(parts);
        };
        rows.add(new Row(Component.m_237115_(label)) {
            final EditBox box = add(box(get.get(), 512));
            final UltraButton plus;
            {
                box.m_94151_(value -> { set.accept(value); changed(); });
                plus = add(new UltraButton(0, 0, 18, 16, Component.m_237113_("+"), UltraUi.Look.NORMAL, () ->
                        Minecraft.m_91087_().m_91152_(new ChoiceScreen(FieldEditorScreen.this, this.label, options, value -> {
                            // Reads the current list back through getList, so a choice is joined
                            // with ", " or stored alone when the list is empty.
                            String now = get.get();
                            set.accept(now.isEmpty() ? value : now + ", " + value);
                            changed();
                        }))));
                if (options.isEmpty()) plus.locked(null);
            }

            @Override
            void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                box.m_93674_(width - labelWidth(width) - 28);
                plus.m_252865_(x + width - 24);
                plus.m_253211_(y + 2);
            }
        });
    }

    /** A single line of text, cut to fit the row. */
    protected void note(Component text, int colour) {
        rows.add(new Row(null) {
            @Override
            void layout(int x, int y, int width) {}

            @Override
            void draw(GuiGraphics g, int x, int width) {
                // Notes have no label column and use the full row width less 8.
                UltraUi.plain(g, f_96547_, UltraUi.fit(f_96547_, text, width - 8), x + 4, y + 6, colour);
            }
        });
    }

    /** A button row that runs the given action. */
    protected void action(Component caption, Runnable run) {
        rows.add(new Row(null) {
            // Action buttons have a fixed width of 110 and sit at the row's left edge instead of
            // after a label column.
            final UltraButton button = add(new UltraButton(0, 0, 110, 18, caption, UltraUi.Look.NORMAL, run));

            @Override
            void layout(int x, int y, int width) {
                button.m_252865_(x + 4);
                button.m_253211_(y + 1);
            }
        });
    }

    /** Lay the rows out for the current panel, clamping and remembering the scroll. */
    protected void placeRows() {
        // The stored offset is clamped between 0 and the content height minus the visible height
        // (fh less 4), then saved back, so wheel turns past either end don't build up; ten rows
        // (220) in an fh of 104 give a maximum of 120.
        int offset = scroll.getOrDefault(page(), 0);
        int content = contentHeight();
        int max = Math.max(0, content - (fh - 4));
        offset = Math.max(0, Math.min(max, offset));
        scroll.put(page(), offset);
        int y = fy + 2 - offset;
        for (Row row : rows) {
            // A row is shown only when it lies wholly inside the panel, so partly scrolled rows
            // hide their widgets.
            boolean visible = y >= fy && y + row.height() <= fy + fh;
            // Rows get fw minus 10 and end 8 pixels before the panel's right side, clear of the
            // scrollbar track at fw minus 6.
            row.place(fx + 2, y, fw - 10, visible);
            y += row.height();
        }
    }

    private int contentHeight() {
        int content = 0;
        for (Row row : rows) content += row.height();
        return content;
    }

    /** Draws the panel, the visible rows clipped to it, and a scrollbar inside the panel when the rows overflow. */
    protected void drawRows(GuiGraphics g) {
        UltraUi.inset(g, fx, fy, fw, fh);
        // Rows scroll under the panel border, not over it.
        UltraUi.scissor(g, fx + 1, fy + 1, fx + fw - 1, fy + fh - 1);
        // Only rows marked visible by the last placeRows are drawn, so placeRows must run after
        // any change to rows or fx, fy, fw and fh.
        for (Row row : rows) if (row.visible) row.draw(g, fx + 2, fw - 10);
        g.m_280618_();
        int content = contentHeight();
        int view = fh - 4;
        if (content > view) {
            int trackX = fx + fw - 6;
            // Handle length is view squared over content with a 12-pixel floor; for view 100 and
            // content 220 it is 45, and its top moves over the remaining 55 pixels as the offset
            // goes from 0 to 120.
            int handle = Math.max(12, view * view / content);
            int offset = scroll.getOrDefault(page(), 0);
            // The enclosing check makes content minus view positive, so this never divides by
            // zero.
            int handleY = fy + 2 + (int) ((view - handle) * ((float) offset / (content - view)));
            UltraUi.scrollbar(g, trackX, fy + 2, fh - 4, handleY, handle);
        }
    }

    protected static String trim(double value) {
        // Whole values below 1e15 print without a decimal point, so 5.0 shows as 5; larger ones
        // keep the Double form.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return String.valueOf((long) value);
        String s = String.valueOf(value);
        // Strings over 12 characters are rounded to six places and lose trailing zeros and a bare
        // point, so 0.30000000000000004 becomes 0.3; shorter strings are kept as they are.
        return s.length() > 12 ? String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX), y = toUiY(mouseY);
        if (UltraUi.inside(x, y, fx, fy, fw, fh)) {
            // A positive delta lowers the offset, so one notch of 1.0 moves 22 pixels back toward
            // the top; placeRows then clamps the result.
            scroll.put(page(), scroll.getOrDefault(page(), 0) - (int) (delta * ROW));
            placeRows();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

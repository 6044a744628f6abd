/*
 * Edits one quest's JSON in a four-tab, scrolling form and sends the result back to the server.
 * Each init clears `rows`, builds rows for the current tab only from the working copy `quest`, and
 * then placeRows positions them at the tab's scroll offset and hides any row outside the frame.
 * Typing writes straight into `quest` and sets `dirty`. Adding, removing or toggling also rebuilds
 * the screen, so row indices match the JSON again. Saving can pass through a first-change prompt
 * and then an impact check (request 5) before request 2 sends the quest, and the server callbacks
 * list, impact, problems and quest reset or advance that flow.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.SagaDataS2CPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One quest, four tabs, one scrolling page.
 *
 * The tabs are the quest's story, the rules for being offered it, its goals,
 * and what it pays. Warnings from the server are shown beside the row for the
 * field they name, and a tab that holds any warning is marked.
 */
@OnlyIn(Dist.CLIENT)
public class SagaQuestScreen extends SagaScreen {

    /**
     * The declaration order sets the left-to-right order of the tab buttons. The lower-cased names
     * form the tab translation keys, and showTab looks tabs up by their upper-cased names.
     */
    private enum Tab { STORY, RULES, GOALS, PAY }

    /** Remembered for the session, so a rebuilt screen stays on the same tab. */
    private static Tab tab = Tab.STORY;

    /**
     * Together with `file`, this names the quest in every request and filters the incoming impact
     * and quest packets, so replies about other quests are ignored.
     */
    private final String sagaId;
    private final String file;

    /** Working copy of the quest, shown everywhere while typing. */
    private JsonObject quest;
    /** The quest as last loaded or saved, to see whether its goals changed. */
    private JsonObject original;

    /**
     * Set by touch after any accepted edit. Cleared only by list and quest. While false, init
     * locks the save and undo buttons; while true, leaving asks for confirmation and the subtitle
     * gains a "*".
     */
    private boolean dirty;
    /** The undo and save buttons of the current build, which init locks while the quest is clean. */
    private final List<UltraButton> footer = new ArrayList<>();
    /**
     * True only between sending request 5 and getting its answer. impact does nothing unless it is
     * set, and send, problems and list all clear it.
     */
    private boolean checking;

    /** Everything drawn on the current tab. Rebuilt on every init, placed once the tab is built. */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Scroll offsets in pixels for each tab. The wheel handler can push a stored value out of
     * range, but placeRows clamps it back into range and stores it again before any row is placed.
     */
    private final Map<Tab, Integer> scroll = new EnumMap<>(Tab.class);
    /**
     * The frame rectangle, set at the start of init before any row is built, because the note and
     * kept rows and each warning's height measure wrapped text against fw.
     */
    private int fx, fy, fw, fh;

    /**
     * Both copies are deep copies of the caller's object. Edits never reach the caller's object,
     * and `original` stays independent of `quest` for the goal comparison in beforeSave.
     */
    public SagaQuestScreen(Screen parent, String sagaId, String file, JsonObject quest) {
        super(Component.m_237115_("gui.cysator.saga_editor.quest_title"), parent);
        this.sagaId = sagaId;
        this.file = file;
        this.quest = quest.deepCopy();
        this.original = quest.deepCopy();
    }

    /**
     * Looked up again from SagaClient.list() on every call, so the result follows the latest list
     * the client holds.
     */
    private JsonObject view() { return SagaNames.saga(SagaClient.list(), sagaId); }
    private JsonObject summary() { return SagaNames.questFile(view(), file); }
    private int questId() { return SagaNames.whole(quest, "id"); }

    /** Reading creates nothing, so there are no conditions until you put one there. */
    private JsonArray read(String block) {
        // Used for display and counting. Every change to requirements or prerequisites goes
        // through write, which guarantees the block exists first.
        return SagaNames.array(SagaNames.object(quest, block), "conditions");
    }

    /** Writing creates the block and its conditions list when they are missing. */
    private JsonArray write(String block) {
        // A missing block, or one whose value is not an object, is replaced by a new all-of block
        // with an empty conditions list.
        if (!quest.has(block) || !quest.get(block).isJsonObject()) {
            JsonObject b = new JsonObject();
            b.addProperty("operator", "AND");
            b.add("conditions", new JsonArray());
            quest.add(block, b);
        }
        JsonObject b = quest.getAsJsonObject(block);
        // Also repairs an existing block that has no conditions array, so callers can always add
        // to or remove from the returned array.
        if (!b.has("conditions") || !b.get("conditions").isJsonArray()) b.add("conditions", new JsonArray());
        return b.getAsJsonArray("conditions");
    }

    /**
     * The read-only form, used by the build methods. listW is the writing form that the add and
     * remove handlers use, so they always find an array under the key.
     */
    private JsonArray list(String key) { return SagaNames.array(quest, key); }
    private JsonArray listW(String key) {
        if (!quest.has(key) || !quest.get(key).isJsonArray()) quest.add(key, new JsonArray());
        return quest.getAsJsonArray(key);
    }

    /** Marks the quest as having unsaved edits, and unlocks save and undo that init locked. */
    private void touch() {
        dirty = true;
        for (UltraButton locked : footer) { locked.f_93623_ = true; locked.m_257544_(null); }
    }

    /**
     * Builds a condition with a type and one string property. Here it is used for DIMENSION
     * requirements.
     */
    private static JsonObject condition(String type, String key, String value) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty(key, value);
        return c;
    }

    /**
     * Text colours for number boxes: GOOD for a value in range, BAD for one out of range or
     * unparseable. BAD is also the colour of server warnings under each row.
     */
    private static final int GOOD = 0xFFE0E0E0;
    private static final int BAD = 0xFFFF6B6B;
    /**
     * Upper bound for item counts, shared by bring-item goals and item rewards.
     */
    private static final long MAX_STACK = 9999L;

    // -------------------------------------------------------------------- level and place requirements

    private int level() {
        // Only the first LEVEL condition counts. A quest without one shows 0.
        for (JsonElement e : read("requirements")) {
            if (e.isJsonObject() && "LEVEL".equals(SagaNames.text(e.getAsJsonObject(), "type")))
                return SagaNames.whole(e.getAsJsonObject(), "minLevel");
        }
        return 0;
    }

    /**
     * Updates the first LEVEL condition in place when there is one. Otherwise it puts a new LEVEL
     * condition at the front, so once the level box accepts a value a quest without a level rule
     * gains one, even when the value is 0.
     */
    private void setLevel(int value) {
        JsonArray conditions = write("requirements");
        for (JsonElement e : conditions) {
            if (e.isJsonObject() && "LEVEL".equals(SagaNames.text(e.getAsJsonObject(), "type"))) {
                e.getAsJsonObject().addProperty("minLevel", value);
                return;
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("type", "LEVEL");
        c.addProperty("minLevel", value);
        // Gson's JsonArray has no insert-at-index, so the list is rebuilt with the new condition
        // first and then put back in the block. For example, [DIMENSION] becomes [LEVEL 5,
        // DIMENSION].
        JsonArray moved = new JsonArray();
        moved.add(c);
        conditions.forEach(moved::add);
        quest.getAsJsonObject("requirements").add("conditions", moved);
    }

    /**
     * An empty string means no DIMENSION condition, which the where row shows as the anywhere
     * text.
     */
    private String place() {
        for (JsonElement e : read("requirements")) {
            if (e.isJsonObject() && "DIMENSION".equals(SagaNames.text(e.getAsJsonObject(), "type")))
                return SagaNames.text(e.getAsJsonObject(), "dimension");
        }
        return "";
    }

    private void setPlace(String dimension) {
        // The call to write happens first, so even clearing a place that was never set leaves a
        // requirements block with an empty list.
        JsonArray conditions = write("requirements");
        for (int i = 0; i < conditions.size(); i++) {
            JsonElement e = conditions.get(i);
            if (e.isJsonObject() && "DIMENSION".equals(SagaNames.text(e.getAsJsonObject(), "type"))) {
                // An empty dimension removes the first DIMENSION condition. Otherwise its
                // dimension is overwritten. Only the first match is touched, and the method
                // returns right away.
                if (dimension.isEmpty()) conditions.remove(i);
                else e.getAsJsonObject().addProperty("dimension", dimension);
                return;
            }
        }
        // A new DIMENSION condition is appended only when there was none and a non-empty dimension
        // was given.
        if (!dimension.isEmpty()) conditions.add(condition("DIMENSION", "dimension", dimension));
    }

    private boolean any() {
        // True only for an operator of exactly "OR". A missing block or operator reads as all-of.
        return "OR".equals(SagaNames.text(SagaNames.object(quest, "prerequisites"), "operator"));
    }

    /** Every warning about one field. */
    private List<Component> issues(String field) {
        List<Component> out = new ArrayList<>();
        // An exact match on the field name, scanning the inherited `problems` list. The order of
        // the warnings follows that list.
        for (SagaDataS2CPacket.Line line : problems) if (line.field().equals(field)) out.add(line.text());
        return out;
    }

    /** The tab a warning's field lives on, or null for a field no tab shows. */
    private Tab tabOf(String field) {
        // Matches by prefix, so indexed fields such as "goal:3" map to GOALS and "lock:0" maps to
        // RULES. A field matching no prefix marks no tab.
        if (field.startsWith("title") || field.startsWith("description")) return Tab.STORY;
        if (field.startsWith("level") || field.startsWith("where") || field.startsWith("lock")) return Tab.RULES;
        if (field.startsWith("goal")) return Tab.GOALS;
        if (field.startsWith("pay")) return Tab.PAY;
        return null;
    }

    /** Whole numbers without a decimal point; long fractions cut to six places. */
    private static String trim(double value) {
        // A whole value below 1e15 prints through a long cast: 3.0 gives "3". That bound keeps the
        // cast exact.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return String.valueOf((long) value);
        String s = String.valueOf(value);
        // Short forms are kept as they are. A long one such as 0.123456789012 (14 characters) goes
        // through "%.6f" to 0.123457, and trailing zeros and a bare dot are then stripped, so
        // 2.500000 becomes 2.5.
        return s.length() > 12
                ? String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "").replaceAll("[.]$", "")
                : s;
    }

    /**
     * Where the input column starts. It is at least 110 pixels, otherwise 32% of the row width: a
     * 466-pixel row gives 149.
     */
    private static int labelWidth(int width) { return Math.max(110, width * 32 / 100); }

    private EditBox box(String value, int max) {
        // Created at 0,0 with width 60. Each row's layout sets the real place and width. A null
        // value shows as empty text.
        EditBox box = new UltraEditBox(f_96547_, 0, 0, 60, 16, Component.m_237119_());
        box.m_94199_(max);
        box.m_94144_(value == null ? "" : value);
        return box;
    }

    private UltraButton small(Component label, Component why, Runnable press) {
        // An 18 by 16 button used for the "x" remove buttons. The tooltip is attached only when
        // `why` is non-null.
        UltraButton b = new UltraButton(0, 0, 18, 16, label, UltraUi.Look.NORMAL, press);
        if (why != null) b.m_257544_(Tooltip.m_257550_(why));
        return b;
    }

    /**
     * The base for everything drawn on a tab. A row registers its own widgets, reports its height
     * as base() plus its warnings, and gets y and visible from place, which content and draw then
     * read.
     */
    private abstract class Row {
        final List<AbstractWidget> widgets = new ArrayList<>();
        final List<Component> issues;
        int y;
        boolean visible;

        /**
         * Warnings are taken from `problems` once, when the row is built, so new warnings only
         * appear after a rebuild. Rows built with a null field never show any.
         */
        Row(String field) { issues = field == null ? List.of() : issues(field); }

        abstract int base();

        int height() {
            int lines = 0;
            // Each warning is wrapped at fw - 18 and costs 10 pixels per line. A base-22 row with
            // a two-line warning is 42 pixels tall.
            for (Component c : issues) lines += UltraUi.wrap(f_96547_, c, fw - 18).size();
            return base() + lines * 10;
        }

        abstract void layout(int x, int y, int width);

        void draw(GuiGraphics g, int x, int width) {
            // Warnings are stacked under the row's base area. Each paragraph call returns the y
            // where the next one starts.
            int yy = y + base();
            for (Component c : issues) {
                yy = UltraUi.paragraph(g, f_96547_, c, x + 4, yy - 1, width - 8, yy + 200, BAD);
            }
        }

        <T extends AbstractWidget> T add(T widget) {
            // A widget is kept in the row so place can show or hide it, and is registered on the
            // screen so it gets drawn and receives input.
            widgets.add(widget);
            SagaQuestScreen.this.m_142416_(widget);
            return widget;
        }

        /** Shows the row at its place and hides it otherwise, so scrolled rows are never clickable. */
        void place(int x, int y, int width, boolean visible) {
            this.y = y;
            this.visible = visible;
            // layout runs on every placement, including each scroll step, so widget positions
            // always follow the row's current y.
            layout(x, y, width);
            for (AbstractWidget w : widgets) {
                w.f_93624_ = visible;
                // Unfocused edit boxes are reset at every placement. The focused box is left
                // alone, so scrolling while typing does not disturb it.
                if (w instanceof EditBox b && !b.m_93696_()) {
                    b.m_94196_(0);
                    b.m_94208_(0);
                }
            }
        }
    }

    /** A text field that writes to the quest on every change. */
    private void text(String field, String label, String value, int max, Consumer<String> set) {
        Component caption = Component.m_237115_(label);
        rows.add(new Row(field) {
            final EditBox box = add(SagaQuestScreen.this.box(value, max));
            {
                // Every change is written, including an empty string.
                box.m_94151_(v -> { set.accept(v); touch(); });
            }

            @Override int base() { return 22; }

            // The box starts at the label column and stretches to 6 pixels short of the row's
            // right edge.
            @Override void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                box.m_93674_(width - labelWidth(width) - 6);
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.plain(g, f_96547_, caption, x + 4, y + 6, 0xFFFFFFFF);
                super.draw(g, x, width);
            }
        });
    }

    /** A number box with its allowed range drawn beside it; a value out of range turns the text red. */
    private void number(String field, Component caption, double value, double min, double max,
                         boolean whole, DoubleConsumer set, int boxWidth) {
        rows.add(new Row(field) {
            final EditBox box = add(SagaQuestScreen.this.box(
                    whole ? String.valueOf((long) value) : trim(value), 16));
            {
                // Only digits with at most one dot can be typed, so negative values cannot be
                // entered. An empty box is allowed but fails to parse and turns red.
                box.m_94153_(s -> s.matches("[0-9]*\\.?[0-9]*"));
                box.m_94151_(v -> {
                    try {
                        double d = Double.parseDouble(v);
                        // A value is written only when it lies in range and, for whole fields, has
                        // no fraction. For the level, "12.5" or "1000001" turns red and leaves the
                        // quest unchanged.
                        boolean ok = d >= min && d <= max && (!whole || d == Math.rint(d));
                        box.m_94202_(ok ? GOOD : BAD);
                        if (ok) { set.accept(d); touch(); }
                    } catch (NumberFormatException failure) {
                        box.m_94202_(BAD);
                    }
                });
            }

            @Override int base() { return 22; }

            @Override void layout(int x, int y, int width) {
                box.m_252865_(x + labelWidth(width));
                box.m_253211_(y + 2);
                box.m_93674_(Math.min(boxWidth, width - labelWidth(width) - 6));
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.plain(g, f_96547_, caption, x + 4, y + 6, 0xFFFFFFFF);
                Component range = Component.m_237110_("gui.cysator.saga_editor.range",
                        SagaNames.number((long) min), SagaNames.number((long) max));
                // The range is drawn 8 pixels right of the box, and only when it fits before the
                // row's right edge. On narrow rows it is dropped.
                int rx = box.m_252754_() + box.m_5711_() + 8;
                if (rx + UltraUi.width(f_96547_, range) < x + width) {
                    UltraUi.plain(g, f_96547_, range, rx, y + 6, 0xFF95A1B8);
                }
                super.draw(g, x, width);
            }
        });
    }

    /** A field set by a button, with an optional second button beside it. */
    private void value(String field, String label, Component shown, Runnable press,
                        Component extra, Runnable extraPress) {
        Component caption = Component.m_237115_(label);
        rows.add(new Row(field) {
            final UltraButton button = add(new UltraButton(0, 0, 60, 18, shown,
                    UltraUi.Look.NORMAL, press));
            final UltraButton more = extra == null ? null
                    : add(new UltraButton(0, 0, 60, 18, extra, UltraUi.Look.NORMAL, extraPress));

            @Override int base() { return 22; }

            @Override void layout(int x, int y, int width) {
                int moreWidth = more == null ? 0 : buttonWidth(f_96547_, extra) + 4;
                button.m_252865_(x + labelWidth(width));
                button.m_253211_(y + 1);
                button.m_93674_(width - labelWidth(width) - 6 - moreWidth);
                if (more != null) {
                    // The extra button is sized from its caption, right-aligned with the same
                    // 6-pixel margin the main button keeps.
                    more.m_93674_(moreWidth - 4);
                    more.m_252865_(x + width - 6 - (moreWidth - 4));
                    more.m_253211_(y + 1);
                }
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.plain(g, f_96547_, caption, x + 4, y + 6, 0xFFFFFFFF);
                super.draw(g, x, width);
            }
        });
    }

    /** A toggle button showing the label of its current state. */
    private void toggle(String label, boolean on, Component yes, Component no, Runnable flip) {
        Component caption = Component.m_237115_(label);
        rows.add(new Row(null) {
            final UltraButton button = add(new UltraButton(0, 0, 60, 18, on ? yes : no,
                    on ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, flip));

            @Override int base() { return 22; }

            @Override void layout(int x, int y, int width) {
                button.m_252865_(x + labelWidth(width));
                button.m_253211_(y + 1);
                button.m_93674_(Math.max(buttonWidth(f_96547_, yes), buttonWidth(f_96547_, no)) + 20);
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.plain(g, f_96547_, caption, x + 4, y + 6, 0xFFFFFFFF);
            }
        });
    }

    /** A line of explanation in the given colour, wrapped to the column. */
    private void note(Component text, int colour) {
        rows.add(new Row(null) {
            // The height comes from the wrapped line count at fw - 22, with a minimum of 14: three
            // lines give 36.
            @Override int base() { return Math.max(14, UltraUi.wrap(f_96547_, text, fw - 22).size() * 10 + 6); }

            @Override void layout(int x, int y, int width) {}

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.paragraph(g, f_96547_, text, x + 4, y + 3, width - 8, y + 400, colour);
            }
        });
    }

    /** A heading with a divider under it. */
    private void heading(String field, Component text) {
        // The lock heading passes the field "lock", so warnings filed under exactly that name
        // appear under it.
        rows.add(new Row(field) {
            @Override int base() { return 20; }

            @Override void layout(int x, int y, int width) {}

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.plain(g, f_96547_, text, x + 4, y + 8, 0xFFFFD35A);
                UltraUi.divider(g, x + 4, y + 18, width - 8);
                super.draw(g, x, width);
            }
        });
    }

    /** A single button, locked with a reason when not enabled. */
    private void action(Component caption, Runnable press, boolean enabled, Component why) {
        rows.add(new Row(null) {
            // The button is as wide as its caption needs. Every caller here passes enabled as
            // true, so `why` stays unused.
            final UltraButton button = add(new UltraButton(0, 0, buttonWidth(f_96547_, caption), 18,
                    caption, UltraUi.Look.NORMAL, press));
            {
                if (!enabled) button.locked(why);
            }

            @Override int base() { return 24; }

            @Override void layout(int x, int y, int width) {
                button.m_252865_(x + 4);
                button.m_253211_(y + 2);
            }
        });
    }

    // -------------------------------------------------------------------- story

    private void buildStory() {
        // Title and description are written straight into the quest as the user types, capped at
        // 80 and 600 characters.
        text("title", "gui.cysator.saga_editor.f.title",
                SagaNames.shown(SagaNames.text(quest, "title")), 80,
                v -> quest.addProperty("title", v));
        text("description", "gui.cysator.saga_editor.f.description",
                SagaNames.shown(SagaNames.text(quest, "description")), 600,
                v -> quest.addProperty("description", v));

        // The quest counts as secret only when the value is a primitive that reads as true. A
        // missing value reads as not secret.
        boolean secret = quest.has("secret") && quest.get("secret").isJsonPrimitive()
                && quest.get("secret").getAsBoolean();
        toggle("gui.cysator.saga_editor.f.secret", secret,
                Component.m_237115_("gui.cysator.saga_editor.yes"),
                Component.m_237115_("gui.cysator.saga_editor.no"),
                () -> {
                    // Writes the opposite of the value read when the tab was built, then rebuilds
                    // so the toggle reads the new value.
                    quest.addProperty("secret", !secret);
                    touch();
                    m_232761_();
                });

        note(Component.m_237115_("gui.cysator.saga_editor.story_note"), 0xFF95A1B8);
    }

    // -------------------------------------------------------------------- rules: level, place and locks

    private void buildRules() {
        // Whole levels from 0 to 1,000,000, stored through setLevel as an int.
        number("level", Component.m_237115_("gui.cysator.saga_editor.f.level"),
                level(), 0, 1_000_000, true, v -> setLevel((int) v), 100);

        String where = place();
        // With no place set, the button shows the anywhere text and there is no clear button. With
        // a place set, a second button clears it and rebuilds.
        value("where", "gui.cysator.saga_editor.f.where",
                Component.m_237113_(where.isEmpty()
                        ? Component.m_237115_("gui.cysator.saga_editor.anywhere").getString()
                        : SagaNames.place(where)),
                () -> Minecraft.m_91087_().m_91152_(new SagaPickScreen(this,
                        Component.m_237115_("gui.cysator.saga_editor.pick_place"),
                        Component.m_237115_("gui.cysator.saga_editor.pick_place_note"),
                        SagaChoices.places(SagaClient.list(), true), id -> {
                            // The picker's choice sets or replaces the first DIMENSION requirement
                            // and marks the quest dirty. No rebuild happens here.
                            setPlace(id);
                            touch();
                        })),
                where.isEmpty() ? null : Component.m_237115_("gui.cysator.saga_editor.anywhere"),
                () -> {
                    setPlace("");
                    touch();
                    m_232761_();
                });

        heading("lock", Component.m_237115_("gui.cysator.saga_editor.locks_heading"));

        // Only SAGA_QUEST locks are counted. `already` collects their "sagaId:questId" keys, which
        // are handed to the picker along with this quest's own saga and id.
        JsonArray locks = read("prerequisites");
        int count = 0;
        Set<String> already = new HashSet<>();
        for (int i = 0; i < locks.size(); i++) {
            JsonElement e = locks.get(i);
            if (e.isJsonObject() && "SAGA_QUEST".equals(SagaNames.text(e.getAsJsonObject(), "type"))) {
                count++;
                already.add(SagaNames.text(e.getAsJsonObject(), "sagaId") + ":"
                        + SagaNames.whole(e.getAsJsonObject(), "questId"));
            }
        }
        // The any-of/all-of toggle appears only with two or more quest locks. With a single lock
        // the operator changes nothing.
        if (count == 0) {
            note(Component.m_237115_("gui.cysator.saga_editor.no_locks"), 0xFF95A1B8);
        } else if (count > 1) {
            boolean any = any();
            toggle("gui.cysator.saga_editor.f.needs", any,
                    Component.m_237115_("gui.cysator.saga_editor.any_of"),
                    Component.m_237115_("gui.cysator.saga_editor.all_of"),
                    () -> {
                        // Only an existing prerequisites object is changed. With two or more locks
                        // counted it is always there. The flip inverts the value read at build
                        // time.
                        JsonObject block = quest.has("prerequisites") && quest.get("prerequisites").isJsonObject()
                                ? quest.getAsJsonObject("prerequisites") : null;
                        if (block != null) {
                            block.addProperty("operator", any ? "AND" : "OR");
                            touch();
                            m_232761_();
                        }
                    });
        }
        // Every object entry gets a row, including non-quest locks. The index is kept as both the
        // "lock:i" warning field and the position to remove, and non-objects are skipped without
        // shifting either.
        for (int i = 0; i < locks.size(); i++) {
            JsonElement e = locks.get(i);
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            int at = i;
            if ("SAGA_QUEST".equals(SagaNames.text(c, "type"))) lockRow("lock:" + i, c, at);
            else keptRow("lock:" + i, Component.m_237110_("gui.cysator.saga_editor.also_waits",
                            kindWords("lock", SagaNames.text(c, "type"))),
                    () -> {
                        write("prerequisites").remove(at);
                        touch();
                        m_232761_();
                    });
        }
        String own = sagaId;
        int ownId = questId();
        action(Component.m_237115_("gui.cysator.saga_editor.add_lock"), () -> Minecraft.m_91087_()
                        .m_91152_(new SagaPickScreen(this, Component.m_237115_("gui.cysator.saga_editor.pick_lock"),
                                Component.m_237115_("gui.cysator.saga_editor.pick_lock_note"),
                                SagaChoices.quests(SagaClient.list(), own, ownId, already), value -> {
                            // The picker returns "saga:quest", split at the last colon, so a saga
                            // id that contains colons still parses: "a:b:7" gives saga "a:b" and
                            // quest 7.
                            int colon = value.lastIndexOf(':');
                            JsonObject c = new JsonObject();
                            c.addProperty("type", "SAGA_QUEST");
                            c.addProperty("sagaId", value.substring(0, colon));
                            c.addProperty("questId", Integer.parseInt(value.substring(colon + 1)));
                            // write creates the prerequisites block if it is missing. This handler
                            // only marks the quest dirty and does not rebuild.
                            write("prerequisites").add(c);
                            touch();
                        })),
                true, null);

        // Hidden rules are shown, never lost.
        JsonArray rules = read("requirements");
        // The heading is added once, before the first requirement that is neither LEVEL nor
        // DIMENSION. Quests without such requirements show neither the heading nor any rows.
        boolean header = false;
        for (int i = 0; i < rules.size(); i++) {
            JsonElement e = rules.get(i);
            if (!e.isJsonObject()) continue;
            String type = SagaNames.text(e.getAsJsonObject(), "type");
            if (type.equals("LEVEL") || type.equals("DIMENSION")) continue;
            if (!header) {
                header = true;
                heading(null, Component.m_237115_("gui.cysator.saga_editor.also_heading"));
            }
            int at = i;
            // These rows carry the field "level", so warnings for that field appear under each of
            // them as well as under the level box.
            keptRow("level", Component.m_237110_("gui.cysator.saga_editor.also_needs",
                            kindWords("rule", type), detail(e.getAsJsonObject())),
                    () -> {
                        // Removes by the index captured at build time. The rebuild that follows
                        // recomputes every index.
                        write("requirements").remove(at);
                        touch();
                        m_232761_();
                    });
        }
    }

    private String detail(JsonObject c) {
        // The first present key in this order wins. A namespace prefix is stripped before
        // prettifying, so "minecraft:plains" is passed on as "plains". No matching key gives an
        // empty detail.
        for (String key : List.of("biome", "structure", "skill", "race", "class", "stat", "questId")) {
            if (c.has(key) && c.get(key).isJsonPrimitive())
                return SagaNames.pretty(c.get(key).getAsString().replaceAll("^[a-z0-9_.-]+:", ""));
        }
        return "";
    }

    /** Translated name of a condition, goal or reward type, with a generic fallback. */
    private Component kindWords(String group, String type) {
        // The key is "gui.cysator.saga_editor.<group>.<type in lower case>", so group "lock" with
        // type "SKILL" looks up "...lock.skill". The kind_unknown text is used when that key has
        // no translation.
        return Component.m_264568_("gui.cysator.saga_editor." + group + "."
                + type.toLowerCase(Locale.ROOT), Component.m_237115_(
                "gui.cysator.saga_editor.kind_unknown").getString());
    }

    /** A lock on another quest, named by its saga and quest, with a remove button. */
    private void lockRow(String field, JsonObject c, int at) {
        // The target is looked up in the client's saga list. Without a match, the missing_quest
        // text is shown; within the same saga, the stepped name is used; for another saga, the
        // saga name comes before the quest name.
        String saga = SagaNames.text(c, "sagaId");
        int id = SagaNames.whole(c, "questId");
        JsonObject targetSaga = SagaNames.saga(SagaClient.list(), saga);
        JsonObject target = SagaNames.quest(targetSaga, id);
        String name = target == null ? Component.m_237115_("gui.cysator.saga_editor.missing_quest").getString()
                : saga.equals(sagaId) ? SagaNames.stepped(targetSaga, target)
                : SagaNames.sagaName(targetSaga) + ":  " + SagaNames.questName(target);
        Component shown = Component.m_237110_("gui.cysator.saga_editor.waits_for", name);
        keptRow(field, shown, () -> {
            write("prerequisites").remove(at);
            touch();
            m_232761_();
        });
    }

    /**
     * A read-only line for data this screen cannot edit, with an "x" that removes it. The text
     * wraps at fw - 60 so it clears the button: two lines give max(22, 32) = 32.
     */
    private void keptRow(String field, Component text, Runnable remove) {
        rows.add(new Row(field) {
            final UltraButton button = add(small(Component.m_237113_("x"),
                    Component.m_237115_("gui.cysator.saga_editor.remove_row"), remove));

            @Override int base() {
                return Math.max(22, UltraUi.wrap(f_96547_, text, fw - 60).size() * 10 + 12);
            }

            @Override void layout(int x, int y, int width) {
                button.m_252865_(x + width - 24);
                button.m_253211_(y + 3);
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                UltraUi.paragraph(g, f_96547_, text, x + 8, y + 7, width - 44, y + 200, 0xFFD5DCEC);
                super.draw(g, x, width);
            }
        });
    }

    // -------------------------------------------------------------------- goals

    private void buildGoals() {
        // The goals are read without being created. An empty list shows a note, and the add
        // buttons below still appear.
        JsonArray goals = list("objectives");

        boolean parallel = quest.has("parallel_objectives") && quest.get("parallel_objectives").isJsonPrimitive()
                && quest.get("parallel_objectives").getAsBoolean();
        // The order toggle appears only with two or more goals. It flips parallel_objectives from
        // its build-time value and rebuilds.
        if (goals.size() > 1) {
            toggle("gui.cysator.saga_editor.f.order", parallel,
                    Component.m_237115_("gui.cysator.saga_editor.any_order"),
                    Component.m_237115_("gui.cysator.saga_editor.one_by_one"),
                    () -> {
                        quest.addProperty("parallel_objectives", !parallel);
                        touch();
                        m_232761_();
                    });
        }
        if (goals.isEmpty()) {
            note(Component.m_237115_("gui.cysator.saga_editor.no_goals"), 0xFF95A1B8);
        }

        // Non-object entries are skipped, but i still counts them, so "goal:i" and the removal
        // index both match the position in the JSON array.
        for (int i = 0; i < goals.size(); i++) {
            if (!goals.get(i).isJsonObject()) continue;
            JsonObject g = goals.get(i).getAsJsonObject();
            int at = i;
            String field = "goal:" + i;
            // Four goal types get editors. Any other type is kept as a read-only row with a remove
            // button.
            switch (SagaNames.text(g, "type")) {
                case "KILL" -> fightRow(field, g, at);
                // The pickers write the chosen id into the goal object `g` and mark the quest
                // dirty. The row's label changes only after a rebuild.
                case "TALK_TO" -> pickGoalRow(field, "gui.cysator.saga_editor.goal_talk",
                        SagaNames.person(SagaNames.text(g, "npcId")), at, false,
                        () -> Minecraft.m_91087_().m_91152_(new SagaPickScreen(this,
                                Component.m_237115_("gui.cysator.saga_editor.pick_person"), null,
                                SagaChoices.people(SagaClient.list()), id -> { g.addProperty("npcId", id); touch(); })),
                        null);
                case "ITEM" -> pickGoalRow(field, "gui.cysator.saga_editor.goal_bring",
                        SagaNames.item(SagaNames.text(g, "item")), at, true,
                        () -> Minecraft.m_91087_().m_91152_(new SagaPickScreen(this,
                                Component.m_237115_("gui.cysator.saga_editor.pick_item"), null,
                                SagaChoices.items(), id -> { g.addProperty("item", id); touch(); })), g);
                case "DIMENSION" -> pickGoalRow(field, "gui.cysator.saga_editor.goal_visit",
                        SagaNames.place(SagaNames.text(g, "dimension")), at, false,
                        () -> Minecraft.m_91087_().m_91152_(new SagaPickScreen(this,
                                Component.m_237115_("gui.cysator.saga_editor.pick_place"), null,
                                SagaChoices.places(SagaClient.list(), false), id -> { g.addProperty("dimension", id); touch(); })),
                        null);
                default -> keptRow(field, Component.m_237110_("gui.cysator.saga_editor.kept_goal",
                                kindWords("kind", SagaNames.text(g, "type"))),
                        () -> {
                            listW("objectives").remove(at);
                            touch();
                            m_232761_();
                        });
            }
        }
        // Buttons that add a fight, talk, bring or visit goal with starting values.
        rows.add(new Row(null) {
            final List<UltraButton> buttons = new ArrayList<>();
            {
                buttons.add(add(new UltraButton(0, 0, 60, 18,
                        Component.m_237115_("gui.cysator.saga_editor.add_fight"), UltraUi.Look.NORMAL, () -> {
                    // A new fight goal starts with one quest-spawned target at 1000 health and 10
                    // melee damage, counting only spawns made by the quest.
                    JsonObject kill = new JsonObject();
                    kill.addProperty("type", "KILL");
                    kill.addProperty("entity", "dragonminez:shadow_dummy");
                    kill.addProperty("count", 1);
                    kill.addProperty("health", 1000.0);
                    kill.addProperty("meleeDamage", 10.0);
                    kill.addProperty("kiDamage", 0.0);
                    kill.addProperty("spawn", "QUEST");
                    kill.addProperty("count_mode", "QUEST_SPAWNED_ONLY");
                    addGoal(kill);
                })));
                buttons.add(add(new UltraButton(0, 0, 60, 18,
                        Component.m_237115_("gui.cysator.saga_editor.add_talk"), UltraUi.Look.NORMAL, () -> {
                    List<SagaPickScreen.Choice> people = SagaChoices.people(SagaClient.list());
                    if (!people.isEmpty()) {
                        JsonObject talk = new JsonObject();
                        talk.addProperty("type", "TALK_TO");
                        talk.addProperty("npcId", people.get(0).value());
                        addGoal(talk);
                    }
                })));
                buttons.add(add(new UltraButton(0, 0, 60, 18,
                        Component.m_237115_("gui.cysator.saga_editor.add_bring"), UltraUi.Look.NORMAL, () -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "ITEM");
                    item.addProperty("item", "minecraft:diamond");
                    item.addProperty("count", 1);
                    addGoal(item);
                })));
                buttons.add(add(new UltraButton(0, 0, 60, 18,
                        Component.m_237115_("gui.cysator.saga_editor.add_visit"), UltraUi.Look.NORMAL, () -> {
                    JsonArray dims = SagaNames.array(SagaClient.list(), "dimensions");
                    if (!dims.isEmpty()) {
                        JsonObject visit = new JsonObject();
                        visit.addProperty("type", "DIMENSION");
                        visit.addProperty("dimension", dims.get(0).getAsString());
                        addGoal(visit);
                    }
                })));
            }

            @Override int base() { return 26; }

            @Override void layout(int x, int y, int width) {
                // Buttons run left to right from the row's left edge, each as wide as its caption,
                // with 6 pixels between them.
                int cx = x + 4;
                for (UltraButton b : buttons) {
                    int bw = buttonWidth(f_96547_, b.m_6035_());
                    b.m_93674_(bw);
                    b.m_252865_(cx);
                    b.m_253211_(y + 3);
                    cx += bw + 6;
                }
            }
        });
    }

    /**
     * Appends, marks the quest dirty and rebuilds, so the new goal's row appears at the end of the
     * list.
     */
    private void addGoal(JsonObject goal) {
        listW("objectives").add(goal);
        touch();
        m_232761_();
    }

    /**
     * A fight goal: fighter and count on the first line, health and damage
     * on the second, each caption measured so it sits left of its box.
     */
    private void fightRow(String field, JsonObject g, int at) {
        Component fightCaption = Component.m_237115_("gui.cysator.saga_editor.goal_fight");
        Component manyCaption = Component.m_237115_("gui.cysator.saga_editor.how_many");
        Component healthCaption = Component.m_237115_("gui.cysator.saga_editor.health");
        Component hitCaption = Component.m_237115_("gui.cysator.saga_editor.hit_damage");
        Component kiCaption = Component.m_237115_("gui.cysator.saga_editor.ki_damage");

        rows.add(new Row(field) {
            // The fighter picker is given the current entity only when it is a tag starting with
            // "#", and null otherwise.
            final UltraButton who = add(new UltraButton(0, 0, 60, 18,
                    Component.m_237113_(SagaNames.fighter(SagaNames.text(g, "entity"))), UltraUi.Look.NORMAL,
                    () -> Minecraft.m_91087_().m_91152_(new SagaPickScreen(SagaQuestScreen.this,
                            Component.m_237115_("gui.cysator.saga_editor.pick_fighter"),
                            Component.m_237115_("gui.cysator.saga_editor.pick_fighter_note"),
                            SagaChoices.fighters(SagaNames.text(g, "entity").startsWith("#")
                                    ? SagaNames.text(g, "entity") : null), id -> {
                                g.addProperty("entity", id);
                                touch();
                            }))));
            // Count is a whole number from 1 to 1000. Health is 1 up to 1e12, and both damage
            // values are 0 up to 1e11.
            final EditBox count = add(numberBox(g, "count", true, 1, 1000));
            final EditBox health = add(numberBox(g, "health", false, 1, 1_000_000_000_000.0));
            final EditBox hit = add(numberBox(g, "meleeDamage", false, 0, 100_000_000_000.0));
            final EditBox ki = add(numberBox(g, "kiDamage", false, 0, 100_000_000_000.0));
            final UltraButton remove = add(small(Component.m_237113_("x"),
                    Component.m_237115_("gui.cysator.saga_editor.remove_row"), () -> {
                        listW("objectives").remove(at);
                        touch();
                        m_232761_();
                    }));

            @Override int base() { return 52; }

            @Override void layout(int x, int y, int width) {
                Font f = f_96547_;
                int captionWidth = UltraUi.width(f, fightCaption) + 8;
                int manyWidth = UltraUi.width(f, manyCaption) + 6;
                // The first line is laid out right to left: remove at the edge, a 40-pixel count
                // box 6 pixels left of it, and the fighter button filling the rest but never
                // narrower than 60.
                remove.m_252865_(x + width - 24);
                remove.m_253211_(y + 2);
                count.m_93674_(40);
                count.m_252865_(remove.m_252754_() - 6 - 40);
                count.m_253211_(y + 2);
                who.m_252865_(x + 4 + captionWidth);
                who.m_253211_(y + 1);
                who.m_93674_(Math.max(60, count.m_252754_() - manyWidth - 6 - (x + 4 + captionWidth)));

                int cx = x + 4;
                int ly = y + 27;
                // Each entry is caption, box and box width. Every box starts 6 pixels after its
                // caption, and the next caption starts 14 pixels after the box.
                for (Object[] part : new Object[][] {{healthCaption, health, 74}, {hitCaption, hit, 64}, {kiCaption, ki, 64}}) {
                    Component caption = (Component) part[0];
                    EditBox box = (EditBox) part[1];
                    box.m_252865_(cx + UltraUi.width(f, caption) + 6);
                    box.m_253211_(ly - 3);
                    box.m_93674_((Integer) part[2]);
                    cx = box.m_252754_() + box.m_5711_() + 14;
                }
            }

            @Override void draw(GuiGraphics g2, int x, int width) {
                Font f = f_96547_;
                UltraUi.plain(g2, f, fightCaption, x + 4, y + 6, 0xFFFFFFFF);
                // Captions are right-aligned 6 pixels left of their boxes. They rely on layout
                // having placed the boxes, which place always does before a row is drawn.
                UltraUi.plain(g2, f, manyCaption, count.m_252754_() - UltraUi.width(f, manyCaption) - 6, y + 6, 0xFFFFFFFF);
                int ly = y + 27;
                UltraUi.plain(g2, f, healthCaption, health.m_252754_() - UltraUi.width(f, healthCaption) - 6, ly, 0xFFFFFFFF);
                UltraUi.plain(g2, f, hitCaption, hit.m_252754_() - UltraUi.width(f, hitCaption) - 6, ly, 0xFFFFFFFF);
                UltraUi.plain(g2, f, kiCaption, ki.m_252754_() - UltraUi.width(f, kiCaption) - 6, ly, 0xFFFFFFFF);
                super.draw(g2, x, width);
            }
        });
    }

    /** A digits-only box bound to one key of a JSON object; it writes the value while it is in range. */
    private EditBox numberBox(JsonObject target, String key, boolean whole, double min, double max) {
        double current = min;
        // A missing, non-primitive or unparseable value starts the box at min. For example, a
        // count stored as text starts at 1.
        try { if (target.has(key) && target.get(key).isJsonPrimitive()) current = target.get(key).getAsDouble(); }
        catch (RuntimeException unreadable) { current = min; }
        EditBox box = box(whole ? String.valueOf((long) current) : SagaQuestScreen.trim(current), 16);
        box.m_94153_(s -> s.matches("[0-9]*\\.?[0-9]*"));
        box.m_94151_(v -> {
            try {
                double d = Double.parseDouble(v);
                boolean ok = d >= min && d <= max && (!whole || d == Math.rint(d));
                box.m_94202_(ok ? GOOD : BAD);
                if (ok) {
                    // Whole values are written as longs, so "3" is stored as 3 and not 3.0. Health
                    // "2.5" is stored as 2.5.
                    if (whole) target.addProperty(key, (long) d);
                    else target.addProperty(key, d);
                    touch();
                }
            } catch (NumberFormatException failure) {
                box.m_94202_(BAD);
            }
        });
        return box;
    }

    /**
     * A goal row that points at something by name, never by its id: a person
     * to talk to, an item to bring back, a place to reach. The button names
     * it and opens a picker; items also get a count.
     */
    private void pickGoalRow(String field, String label, String shown, int at, boolean withCount,
                              Runnable pick, JsonObject countOwner) {
        Component caption = Component.m_237115_(label);
        Component many = Component.m_237115_("gui.cysator.saga_editor.how_many");
        rows.add(new Row(field) {
            final UltraButton what = add(new UltraButton(0, 0, 60, 18, Component.m_237113_(shown),
                    UltraUi.Look.NORMAL, pick));
            final EditBox count = withCount ? add(numberBox(countOwner, "count", true, 1, MAX_STACK)) : null;
            final UltraButton remove = add(small(Component.m_237113_("x"),
                    Component.m_237115_("gui.cysator.saga_editor.remove_row"), () -> {
                        listW("objectives").remove(at);
                        touch();
                        m_232761_();
                    }));

            @Override int base() { return 22; }

            @Override void layout(int x, int y, int width) {
                Font f = f_96547_;
                // The caption column is at least 56 pixels. Remove sits at the right edge, and the
                // optional 50-pixel count box sits left of it.
                int captionWidth = Math.max(56, UltraUi.width(f, caption) + 12);
                remove.m_252865_(x + width - 24);
                remove.m_253211_(y + 3);
                int right = remove.m_252754_() - 6;
                if (count != null) {
                    count.m_93674_(50);
                    count.m_252865_(right - 50);
                    count.m_253211_(y + 2);
                    // The how-many caption's width plus 12 is kept clear, so the picker button
                    // stops before it. The button is never narrower than 60.
                    right = count.m_252754_() - UltraUi.width(f, many) - 12;
                }
                what.m_252865_(x + 4 + captionWidth);
                what.m_253211_(y + 2);
                what.m_93674_(Math.max(60, right - (x + 4 + captionWidth)));
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                Font f = f_96547_;
                UltraUi.plain(g, f, caption, x + 4, y + 6, 0xFFFFFFFF);
                if (count != null) {
                    UltraUi.plain(g, f, many, count.m_252754_() - UltraUi.width(f, many) - 6, y + 6, 0xFFFFFFFF);
                }
                super.draw(g, x, width);
            }
        });
    }

    // -------------------------------------------------------------------- PAY what the quest hands over

    private void buildPay() {
        // Rewards are read without being created. An empty list shows a note, and the two add
        // buttons still follow.
        JsonArray pays = list("rewards");
        if (pays.isEmpty()) note(Component.m_237115_("gui.cysator.saga_editor.no_pay"), 0xFF95A1B8);

        for (int i = 0; i < pays.size(); i++) {
            if (!pays.get(i).isJsonObject()) continue;
            JsonObject r = pays.get(i).getAsJsonObject();
            int at = i;
            String field = "pay:" + i;
            String type = SagaNames.text(r, "type");
            // TPS rewards edit their amount (0 to 2e9). ITEM rewards edit their count (1 to
            // MAX_STACK) and get an item picker. Any other type is kept read-only with a remove
            // button.
            if ("TPS".equals(type)) {
                payRow(field, "gui.cysator.saga_editor.pay_tp", null, r, "amount", 0, 2_000_000_000L, at);
            } else if ("ITEM".equals(type)) {
                payRow(field, "gui.cysator.saga_editor.pay_item", SagaNames.item(SagaNames.text(r, "item")), r,
                        "count", 1, MAX_STACK, at);
            } else {
                keptRow(field, Component.m_237110_("gui.cysator.saga_editor.kept_pay", kindWords("paykind", type)), () -> {
                    listW("rewards").remove(at);
                    touch();
                    m_232761_();
                });
            }
        }
        // A new TP reward starts at 100, and a new item reward at one diamond. Both are appended,
        // mark the quest dirty and rebuild.
        action(Component.m_237115_("gui.cysator.saga_editor.add_tp"), () -> {
            JsonObject tp = new JsonObject();
            tp.addProperty("type", "TPS");
            tp.addProperty("amount", 100);
            listW("rewards").add(tp);
            touch();
            m_232761_();
        }, true, null);
        action(Component.m_237115_("gui.cysator.saga_editor.add_item"), () -> {
            JsonObject item = new JsonObject();
            item.addProperty("type", "ITEM");
            item.addProperty("item", "minecraft:diamond");
            item.addProperty("count", 1);
            listW("rewards").add(item);
            touch();
            m_232761_();
        }, true, null);
    }

    /** A reward on one line: its kind, its amount, and the item by name when it has one. */
    private void payRow(String field, String label, String itemName, JsonObject r, String key,
                         long min, long max, int at) {
        Component caption = Component.m_237115_(label);
        Component many = Component.m_237115_("gui.cysator.saga_editor.how_many");
        rows.add(new Row(field) {
            final UltraButton what = itemName == null ? null : add(new UltraButton(0, 0, 60, 18,
                    Component.m_237113_(itemName), UltraUi.Look.NORMAL, () -> Minecraft.m_91087_()
                    .m_91152_(new SagaPickScreen(SagaQuestScreen.this,
                            Component.m_237115_("gui.cysator.saga_editor.pick_item"), null,
                            SagaChoices.items(), id -> {
                                r.addProperty("item", id);
                                touch();
                            }))));
            final EditBox amount = add(numberBox(r, key, true, min, max));
            final UltraButton remove = add(small(Component.m_237113_("x"),
                    Component.m_237115_("gui.cysator.saga_editor.remove_row"), () -> {
                        listW("rewards").remove(at);
                        touch();
                        m_232761_();
                    }));

            @Override int base() { return 22; }

            @Override void layout(int x, int y, int width) {
                Font f = f_96547_;
                int captionWidth = Math.max(64, UltraUi.width(f, caption) + 12);
                remove.m_252865_(x + width - 24);
                remove.m_253211_(y + 3);
                // Without an item button, the amount box takes the caption column. With one, the
                // amount moves to the right edge beside the how-many caption, and the item button
                // fills the gap.
                if (what == null) {
                    amount.m_93674_(100);
                    amount.m_252865_(x + 4 + captionWidth);
                    amount.m_253211_(y + 2);
                } else {
                    amount.m_93674_(50);
                    amount.m_252865_(remove.m_252754_() - 6 - 50);
                    amount.m_253211_(y + 2);
                    int right = amount.m_252754_() - UltraUi.width(f, many) - 12;
                    what.m_252865_(x + 4 + captionWidth);
                    what.m_253211_(y + 2);
                    what.m_93674_(Math.max(60, right - (x + 4 + captionWidth)));
                }
            }

            @Override void draw(GuiGraphics g, int x, int width) {
                Font f = f_96547_;
                UltraUi.plain(g, f, caption, x + 4, y + 6, 0xFFFFFFFF);
                if (what != null) UltraUi.plain(g, f, many, amount.m_252754_() - UltraUi.width(f, many) - 6, y + 6, 0xFFFFFFFF);
                super.draw(g, x, width);
            }
        });
    }

    // -------------------------------------------------------------------- frame

    @Override
    protected void m_7856_() {
        // The frame is derived from left, top, w and h. With h 330, fh is 330 - 62 - 56 = 212,
        // which leaves room for the tabs above and for the status line and footer below.
        super.m_7856_();
        place(500, 330);
        // Rows from the previous build are dropped. Every init builds the current tab from the
        // working copy again.
        rows.clear();
        fx = left + 12;
        fy = top + 62;
        fw = w - 24;
        fh = h - 62 - 56;

        // The four tabs; one holding a warning is marked with "!".
        Tab[] tabs = Tab.values();
        // The tab width shares the inner width less 4-pixel gaps: w 500 gives (476 - 12) / 4 =
        // 116.
        int tabW = (w - 24 - (tabs.length - 1) * 4) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            // A tab is marked when any warning's field maps to it. The selected look wins over the
            // danger look.
            boolean bad = problems.stream().anyMatch(p -> tabOf(p.field()) == t);
            Component label = Component.m_237115_("gui.cysator.saga_editor.tab."
                    + t.name().toLowerCase(Locale.ROOT)).m_6881_().m_130946_(bad ? "  !" : "");
            m_142416_(new UltraButton(left + 12 + i * (tabW + 4), top + 40, tabW, 18, label,
                    tab == t ? UltraUi.Look.SELECTED : bad ? UltraUi.Look.DANGER : UltraUi.Look.NORMAL,
                    () -> { tab = t; m_232761_(); }));
        }

        // Only the current tab's rows are built, so warnings for other tabs show only as the "!"
        // mark.
        switch (tab) {
            case STORY -> buildStory();
            case RULES -> buildRules();
            case GOALS -> buildGoals();
            case PAY -> buildPay();
        }
        // Runs after every row exists, because clamping the offset needs the total content height.
        placeRows();

        // Footer: back, undo edits and save.
        int by = top + h - 28;
        Component back = Component.m_237115_("gui.cysator.saga_editor.back");
        Component revert = Component.m_237115_("gui.cysator.saga_editor.undo_edits");
        Component save = Component.m_237115_("gui.cysator.saga_editor.save");
        int saveWidth = buttonWidth(f_96547_, save);
        int revertWidth = buttonWidth(f_96547_, revert);
        m_142416_(new UltraButton(left + 12, by, buttonWidth(f_96547_, back), 18, back,
                UltraUi.Look.NORMAL, this::m_7379_));
        // Request 1 fetches the saved quest again.
        UltraButton revertButton = m_142416_(new UltraButton(left + w - 12 - saveWidth - 6 - revertWidth, by,
                revertWidth, 18, revert, UltraUi.Look.NORMAL,
                () -> SagaClient.request(1, sagaId, file, "")));
        UltraButton saveButton = m_142416_(new UltraButton(left + w - 12 - saveWidth, by, saveWidth, 18, save,
                UltraUi.Look.ACCENT, this::save));
        // With nothing edited, both buttons are locked with a reason. Back stays active.
        footer.clear();
        if (!dirty) {
            footer.add(revertButton.locked(Component.m_237115_("gui.cysator.saga_editor.nothing_changed")));
            footer.add(saveButton.locked(Component.m_237115_("gui.cysator.saga_editor.nothing_changed")));
        }
    }

    private boolean firstChange() {
        // True when the saga is known, is not marked "own", and has no true "edited" flag. Only
        // then does save ask for confirmation first.
        JsonObject saga = view();
        return saga != null && !"own".equals(SagaNames.text(saga, "owner"))
                && (!saga.has("edited") || !saga.get("edited").getAsBoolean());
    }

    private void save() {
        // After confirmation, or at once when no prompt is needed, the flow goes on to beforeSave.
        if (firstChange()) {
            Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                    Component.m_237115_("gui.cysator.saga_editor.first_save_title"),
                    Component.m_237115_("gui.cysator.saga_editor.first_save_ask"), List.of(),
                    Component.m_237115_("gui.cysator.saga_editor.first_save_yes"), UltraUi.Look.ACCENT,
                    this::beforeSave));
        } else beforeSave();
    }

    /** When the goals changed, asks the server for the save's impact first (request 5); otherwise saves at once. */
    private void beforeSave() {
        // Compared with Gson's structural equality. Both keys being absent counts as unchanged.
        // Title, rule and reward edits never trigger the impact check.
        boolean changed = !Objects.equals(quest.get("objectives"), original.get("objectives"))
                || !Objects.equals(quest.get("parallel_objectives"), original.get("parallel_objectives"));
        if (changed) {
            checking = true;
            SagaClient.request(5, sagaId, file, "");
        } else send();
    }

    /** Request 2 sends the edited quest to be saved. */
    private void send() {
        // Clears `checking` because a send closes any pending impact check. The whole working copy
        // is sent as JSON text.
        checking = false;
        SagaClient.request(2, sagaId, file, quest.toString());
    }

    private int contentHeight() {
        int total = 0;
        // The sum of all rows' heights, warnings included. placeRows uses it to clamp and the
        // scrollbar uses it to size.
        for (Row row : rows) total += row.height();
        return total;
    }

    private void placeRows() {
        int offset = scroll.getOrDefault(tab, 0);
        // The offset is clamped to 0 through content minus (fh - 4). Content 300 in a 212-pixel
        // frame allows up to 92.
        int max = Math.max(0, contentHeight() - (fh - 4));
        offset = Math.max(0, Math.min(max, offset));
        scroll.put(tab, offset);
        int y = fy + 2 - offset;
        for (Row row : rows) {
            // A row counts as visible only when it lies wholly inside the frame. A row cut off at
            // an edge is hidden with its widgets, so nothing half-clipped can be clicked.
            boolean visible = y >= fy && y + row.height() <= fy + fh;
            row.place(fx + 2, y, fw - 10, visible);
            y += row.height();
        }
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        // Only a wheel over the frame scrolls, using pointer coordinates converted by toUiX and
        // toUiY. Each unit of delta moves 22 pixels, and positive delta lowers the offset.
        if (UltraUi.inside(toUiX(pointerX), toUiY(pointerY), fx, fy, fw, fh)) {
            scroll.put(tab, scroll.getOrDefault(tab, 0) - (int) (delta * 22.0));
            placeRows();
            return true;
        }
        return super.m_6050_(pointerX, pointerY, delta);
    }

    // -------------------------------------------------------------------- packets

    @Override
    public void list(JsonObject data, Component message) {
        // A new list clears warnings and the pending check, and takes the working copy as the
        // saved state. From now on, changes to the goals are measured against it.
        problems = List.of();
        dirty = false;
        checking = false;
        original = quest.deepCopy();
        if (message != null) say(message);
        m_232761_();
    }

    @Override
    public void impact(JsonObject data) {
        // Ignored unless this screen asked for it and the file matches. A count above zero asks
        // for confirmation and names the number; otherwise the quest is sent at once.
        if (!checking || !file.equals(SagaNames.text(data, "file"))) return;
        checking = false;
        int active = SagaNames.whole(data, "active");
        if (active > 0) {
            Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                    Component.m_237115_("gui.cysator.saga_editor.active_save_title"),
                    Component.m_237110_("gui.cysator.saga_editor.active_save_ask", active), List.of(),
                    Component.m_237115_("gui.cysator.saga_editor.save"), UltraUi.Look.ACCENT, this::send));
        } else send();
    }

    @Override
    public void problems(List<SagaDataS2CPacket.Line> problems) {
        // Clears the pending check, so a save turned down with warnings does not leave a later
        // impact answer acting on its own.
        checking = false;
        super.problems(problems);
    }

    @Override
    public void quest(JsonObject data) {
        // The answer to request 1 for this saga and file. Both copies are replaced, and the dirty
        // state and warnings are cleared. An answer without a "quest" object changes nothing.
        if (!sagaId.equals(SagaNames.text(data, "saga")) || !file.equals(SagaNames.text(data, "file"))) return;
        if (data.has("quest")) {
            quest = data.getAsJsonObject("quest").deepCopy();
            original = data.getAsJsonObject("quest").deepCopy();
            dirty = false;
            problems = List.of();
            say(Component.m_237115_("gui.cysator.saga_editor.edits_undone"));
            m_232761_();
        }
    }

    // -------------------------------------------------------------------- paint

    @Override
    protected Component subtitle() {
        // A position above zero is put in front of the name: position 3 gives "3.   Name". A "*"
        // is added while there are unsaved edits.
        int at = SagaNames.position(view(), summary());
        Component name = Component.m_237113_((at > 0 ? at + ".   " : "") + SagaNames.questName(quest));
        return dirty ? name.m_6881_().m_130946_("  *") : name;
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my) {
        // Rows are drawn clipped to the frame's inside, and only rows marked visible by placeRows.
        // The clipping ends before the scrollbar and status are drawn.
        UltraUi.inset(g, fx, fy, fw, fh);
        UltraUi.scissor(g, fx + 1, fy + 1, fx + fw - 1, fy + fh - 1);
        for (Row row : rows) if (row.visible) row.draw(g, fx + 2, fw - 10);
        g.m_280618_();

        int content = contentHeight();
        int view = fh - 4;
        if (content > view) {
            // The handle is proportional to the visible share, with a minimum of 12: a 208-pixel
            // view over 416 pixels of content gives 104. Its y moves with offset / (content -
            // view).
            int handle = Math.max(12, view * view / content);
            int offset = scroll.getOrDefault(tab, 0);
            int handleY = fy + 2 + (int) ((view - handle) * ((float) offset / (content - view)));
            UltraUi.scrollbar(g, fx + fw - 6, fy + 2, fh - 4, handleY, handle);
        }
        status(g, left + 14, top + h - 52, w - 28);
    }

    // -------------------------------------------------------------------- leaving

    @Override
    public void m_7379_() {
        // Unsaved edits ask before leaving, with a danger-styled leave button. Without edits, the
        // parent screen opens directly.
        if (dirty) {
            Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                    Component.m_237115_("gui.cysator.saga_editor.unsaved_title"),
                    Component.m_237115_("gui.cysator.saga_editor.unsaved_ask"), List.of(),
                    Component.m_237115_("gui.cysator.saga_editor.leave"), UltraUi.Look.DANGER,
                    () -> Minecraft.m_91087_().m_91152_(parent)));
        } else Minecraft.m_91087_().m_91152_(parent);
    }

    // -------------------------------------------------------------------- static entry points

    /** Switches to a tab by its name and rebuilds an open quest screen. */
    public static void showTab(String page) {
        // Accepts names such as "goals" in any case. The choice is stored in the static tab, so it
        // also applies to the next quest screen opened. A name that matches no tab makes valueOf
        // throw.
        tab = Tab.valueOf(page.toUpperCase(Locale.ROOT));
        if (Minecraft.m_91087_().f_91080_ instanceof SagaQuestScreen screen) screen.m_232761_();
    }

    /**
     * Sets the first goal's entity to an id that does not exist and sends
     * the quest straight to the server, skipping the save prompts.
     */
    public static void auditBreak() {
        if (Minecraft.m_91087_().f_91080_ instanceof SagaQuestScreen screen) {
            // listW creates the goals list if it is missing. A list without an object first goal
            // is sent unchanged, and in every case the quest is marked dirty and goes out through
            // send, skipping firstChange and the impact check.
            JsonArray goals = screen.listW("objectives");
            if (!goals.isEmpty() && goals.get(0).isJsonObject()) {
                goals.get(0).getAsJsonObject().addProperty("entity", "nothing:there");
            }
            screen.touch();
            screen.send();
        }
    }
}

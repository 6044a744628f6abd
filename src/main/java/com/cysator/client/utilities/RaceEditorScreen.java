/*
 * Holds a private copy of one race's character JSON, stats JSON, name and description, and builds
 * editable rows over that copy for whichever tab is selected. Each row reads and writes the copy
 * through getter and setter lambdas, and changed() marks the copy as unsaved. Save sends all three
 * parts in one request. The server's answer comes back through race() or errors(), which reload
 * the copy or store the problems and then rebuild the widgets. Every rebuild clears the rows and
 * builds only the current tab, so no row outlives a switch of tab or class.
 */
package com.cysator.client.utilities;

import com.cysator.utilities.RaceEditing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Edits one race: its character, the stats of each class, and its name and description,
 * grouped into tabs.
 */
@OnlyIn(Dist.CLIENT)
public class RaceEditorScreen extends FieldEditorScreen implements UtilitiesClient.UtilitiesListener {
    /**
     * How long a success message stays visible after race() delivers it, in milliseconds: 6000
     * gives six seconds.
     */
    private static final long MESSAGE_MS = 6000L;

    /**
     * Declaration order is also the left-to-right order of the tab buttons. Each name, lowercased,
     * ends a translation key, and showTab maps a name back with valueOf.
     */
    private enum Tab { IDENTITY, NAMES, BODY, COLORS, CLASSES, COSTS }

    /** Remembered between opens. */
    private static Tab tab = Tab.IDENTITY;

    /**
     * The screen that closing returns to.
     */
    private final Screen parent;
    /**
     * The id of the race being edited. Save and revert use it as the request path, and the header
     * uses it in a translation key.
     */
    private String race;
    /**
     * Deep copies, so edits stay local until saved and a reload replaces them whole.
     */
    private JsonObject character;
    private JsonObject stats;
    private String name;
    private String desc;
    /**
     * The class whose stats the CLASSES tab shows. It is empty when the race has no classes, and
     * load() keeps it while the reloaded stats still contain it.
     */
    private String chosenClass = "";
    /**
     * Set by changed() and by auditEdit, and cleared by load(). It unlocks the revert button and
     * adds the star to the header.
     */
    private boolean dirty;
    /**
     * Problems from the last rejected save. While this list is non-empty, the success message is
     * hidden.
     */
    private List<Component> errors = List.of();
    private Component message;
    /**
     * The wall-clock time in milliseconds after which the success message stops drawing.
     */
    private long messageUntil;

    /**
     * The panel rectangle in UI coordinates, recomputed on every layout.
     */
    private int left;
    private int top;
    private int w;
    private int h;

    public RaceEditorScreen(Screen parent, JsonObject data) {
        super(Component.m_237115_("gui.cysator.race_editor.title"));
        this.parent = parent;
        load(data);
    }

    /**
     * The data must hold a "race" string, "character" and "stats" objects, and a "names" object
     * with "name" and "desc". If any is missing, Gson returns null here and the load throws.
     */
    private void load(JsonObject data) {
        this.race = data.get("race").getAsString();
        this.character = data.getAsJsonObject("character").deepCopy();
        this.stats = data.getAsJsonObject("stats").deepCopy();

        JsonObject names = data.getAsJsonObject("names");
        this.name = names.get("name").getAsString();
        this.desc = names.get("desc").getAsString();

        // If the selected class is no longer present, the first class in the object's key order is
        // chosen, or "" when there are none.
        List<String> classes = classes();
        if (!classes.contains(chosenClass)) {
            chosenClass = classes.isEmpty() ? "" : classes.get(0);
        }
        // Straight after a load, the copy matches what the server sent, so nothing is unsaved.
        this.dirty = false;
    }

    @Override
    protected void changed() {
        dirty = true;
    }

    @Override
    protected String page() {
        // While the CLASSES tab is open, the chosen class is added, for example "CLASSES:warrior",
        // so each class gets its own page key. Other tabs give just the tab name, such as "NAMES".
        return tab.name() + ((tab == Tab.CLASSES) ? ":" + chosenClass : "");
    }

    // ---- json access ----------------------------------------------------

    private String str(JsonObject o, String k) {
        // A missing key, or an object or array value, reads as "". A number reads as its text.
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Anything that is not a JSON number reads as 0.0, so the string "5" reads as 0.
     */
    private double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : 0.0;
    }

    private boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // A missing value or a non-boolean reads as false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    /**
     * Reading through this helper can change the JSON: a missing key, or one holding a non-object,
     * is replaced by an empty object. The returned object is the live child, so writes to it land
     * in the parent.
     */
    private JsonObject child(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) {
            o.add(k, new JsonObject());
        }
        return o.getAsJsonObject(k);
    }

    private List<String> classes() {
        List<String> out = new ArrayList<>();
        // Class names come back in the object's key order. If "classes" is missing or is not an
        // object, the list is empty.
        if (stats.has("classes") && stats.get("classes").isJsonObject()) {
            out.addAll(stats.getAsJsonObject("classes").keySet());
        }
        return out;
    }

    private List<String> catalogueList(String key) {
        List<String> out = new ArrayList<>();
        // Reads the catalogue from the latest kind-0 packet. A missing key gives an empty list.
        JsonObject c = UtilitiesClient.catalogue();
        if (c.has(key)) {
            for (JsonElement e : c.getAsJsonArray(key)) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    // ---- tabs -----------------------------------------------------------

    private void buildIdentity() {
        note(Component.m_237110_("gui.cysator.race_editor.id", race), 0xFF20E0FF);

        // The value is at most 32 characters of lowercase letters, digits and underscores. The
        // pattern also accepts the empty string.
        text("gui.cysator.race_editor.f.racialSkill",
                () -> str(character, "racialSkill"), v -> character.addProperty("racialSkill", v),
                32, "[a-z0-9_]*");
        pick("gui.cysator.race_editor.f.customModel",
                () -> str(character, "customModel"), v -> character.addProperty("customModel", v),
                catalogueList("models"), true);
        pick("gui.cysator.race_editor.f.auraType",
                () -> str(character, "auraType"), v -> character.addProperty("auraType", v),
                catalogueList("auraTypes"), false);

        // The list is read fresh from the array on every call, and a missing or non-array value
        // gives an empty list. The setter replaces the whole array.
        stringList("gui.cysator.race_editor.f.headBones", () -> {
            List<String> bones = new ArrayList<>();
            if (character.has("headBones") && character.get("headBones").isJsonArray()) {
                for (JsonElement e : character.getAsJsonArray("headBones")) {
                    bones.add(e.getAsString());
                }
            }
            return bones;
        }, bones -> {
            com.google.gson.JsonArray out = new com.google.gson.JsonArray();
            bones.forEach(out::add);
            character.add("headBones", out);
        }, List.of());

        // Each lambda captures its own loop value, so every toggle reads and writes only its own
        // flag.
        for (String flag : new String[]{"hasGender", "useVanillaSkin", "isLayered", "hasSaiyanTail"}) {
            toggle("gui.cysator.race_editor.f." + flag,
                    () -> bool(character, flag), v -> character.addProperty(flag, v));
        }
    }

    private void buildNames() {
        text("gui.cysator.race_editor.f.name", () -> name, v -> this.name = v, 48, null);
        text("gui.cysator.race_editor.f.desc", () -> desc, v -> this.desc = v, 600, null);
        note(Component.m_237115_("gui.cysator.race_editor.names_note"), 0xFF95A1B8);
    }

    private void buildBody() {
        JsonArray scaling = character.has("defaultModelScaling")
                && character.get("defaultModelScaling").isJsonArray()
                ? character.getAsJsonArray("defaultModelScaling") : null;
        // Any value that is not a three-element array is replaced by 0.9375 on every axis. This
        // writes into the copy while the tab is being built, without marking it unsaved.
        if (scaling == null || scaling.size() != 3) {
            scaling = new JsonArray();
            scaling.add(0.9375);
            scaling.add(0.9375);
            scaling.add(0.9375);
            character.add("defaultModelScaling", scaling);
        }
        // The loop variables are copied into final locals so the lambdas can capture them.
        JsonArray s = scaling;
        for (int axis = 0; axis < 3; axis++) {
            int i = axis;
            // The labels reuse the form editor's keys, ending in x, y or z. The allowed range is
            // 0.1 to 4.0.
            number("gui.cysator.form_editor.f.modelScaling" + "xyz".charAt(axis),
                    () -> s.get(i).getAsDouble(),
                    v -> s.set(i, new com.google.gson.JsonPrimitive(v)), 0.1, 4.0, false);
        }

        // Values are rounded to whole numbers when written, so 2.6 is stored as 3. The allowed
        // range is 0 to 64.
        for (String key : RaceEditing.DEFAULT_TYPES) {
            number("gui.cysator.race_editor.f." + key,
                    () -> num(character, key), v -> character.addProperty(key, (int) Math.round(v)),
                    0.0, 64.0, true);
        }
    }

    private void buildColours() {
        for (String key : RaceEditing.DEFAULT_COLOURS) {
            colour("gui.cysator.race_editor.f." + key,
                    () -> str(character, key), v -> {
                        // Clearing a colour removes the key instead of storing "".
                        if (v.isEmpty()) {
                            character.remove(key);
                        } else {
                            character.addProperty(key, v);
                        }
                    }, true);
        }
    }

    private void buildClasses() {
        List<String> classes = classes();
        // With no classes there is only a note, and child() is never reached, so stats does not
        // gain an empty "classes" object.
        if (classes.isEmpty()) {
            note(Component.m_237115_("gui.cysator.race_editor.no_classes"), 0xFF95A1B8);
            return;
        }

        // The class picker row: the arrows cycle through the classes, and the class name is drawn
        // between them.
        rows.add(new Row(Component.m_237115_("gui.cysator.race_editor.f.class")) {
            final com.cysator.client.ui.UltraButton previous = add(new com.cysator.client.ui.UltraButton(
                    0, 0, 18, 16, Component.m_237113_("<"), com.cysator.client.ui.UltraUi.Look.NORMAL,
                    () -> cycleClass(-1)));
            final com.cysator.client.ui.UltraButton next = add(new com.cysator.client.ui.UltraButton(
                    0, 0, 18, 16, Component.m_237113_(">"), com.cysator.client.ui.UltraUi.Look.NORMAL,
                    () -> cycleClass(1)));

            @Override
            void layout(int x, int y, int width) {
                previous.m_252865_(x + labelWidth(width));
                previous.m_253211_(y + 2);
                // The next arrow is placed 24 pixels in from the row's right edge, and the
                // previous arrow at the start of the value column.
                next.m_252865_(x + width - 24);
                next.m_253211_(y + 2);
            }

            @Override
            void draw(GuiGraphics g, int x, int width) {
                super.draw(g, x, width);
                Component shown = Component.m_264568_(
                        "class.dragonminez." + chosenClass, chosenClass);
                // The name is centred between the arrows, from 22 pixels past the value column
                // start to 28 pixels before the right edge.
                int from = x + labelWidth(width) + 22;
                int to = x + width - 28;
                com.cysator.client.ui.UltraUi.plain(g, f_96547_, shown,
                        from + (to - from - com.cysator.client.ui.UltraUi.width(f_96547_, shown)) / 2,
                        y + 6, 0xFFFFD35A);
            }
        });

        // This creates the classes/<chosen> path if it is missing. Every row below writes into
        // these live child objects.
        JsonObject c = child(child(stats, "classes"), chosenClass);

        JsonObject base = child(c, "baseStats");
        // Base stats are rounded to whole numbers from 0 to 10,000. The scaling values below are
        // stored unrounded, from 0 to 1,000.
        for (String stat : RaceEditing.BASE_STATS) {
            number("gui.cysator.race_editor.f.base_" + stat,
                    () -> num(base, stat), v -> base.addProperty(stat, (int) Math.round(v)), 0, 10_000, true);
        }
        JsonObject scaling = child(c, "statScaling");
        for (String stat : RaceEditing.SCALING) {
            number("gui.cysator.race_editor.f." + stat,
                    () -> num(scaling, stat), v -> scaling.addProperty(stat, v), 0, 1_000, false);
        }
        for (String key : RaceEditing.REGEN) {
            number("gui.cysator.race_editor.f." + key, () -> num(c, key), v -> c.addProperty(key, v), 0, 10_000, false);
        }
        number("gui.cysator.race_editor.f.tpCostMultiplier", () -> num(c, "tpCostMultiplier"),
                v -> c.addProperty("tpCostMultiplier", v), 0, 100, false);
        number("gui.cysator.race_editor.f.tpGainMultiplier", () -> num(c, "tpGainMultiplier"),
                v -> c.addProperty("tpGainMultiplier", v), 0, 100, false);

        JsonObject passive = child(c, "passive");
        // A missing "enabled" key counts as on, so only an explicit false turns the passive off.
        toggle("gui.cysator.race_editor.f.passive", () -> !passive.has("enabled") || bool(passive, "enabled"),
                v -> passive.addProperty("enabled", v));
        JsonObject values = child(passive, "values");
        // Only keys already present can be edited; none can be added or removed here. A value that
        // is not a number is listed as a note.
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            String key = e.getKey();
            if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isNumber()) {
                note(Component.m_237110_("gui.cysator.race_editor.not_number", key), 0xFF95A1B8);
                continue;
            }
            rows.add(new Row(Component.m_237113_(key)) {
                final EditBox box = add(box(FieldEditorScreen.trim(e.getValue().getAsDouble()), 16));
                {
                    // The filter also accepts partial input such as "-", "." or "-1." while
                    // typing. Text that fails to parse turns red and leaves the stored value
                    // unchanged.
                    box.m_94153_(candidate -> candidate.matches("-?[0-9]*\\.?[0-9]*"));
                    box.m_94151_(value -> {
                        try {
                            double v = Double.parseDouble(value);
                            // Values up to 1,000 in size are accepted. For example, 1500 turns red
                            // and is not stored. This row writes directly, so it calls changed()
                            // itself.
                            boolean ok = Math.abs(v) <= 1_000;
                            box.m_94202_(ok ? 0xFFE0E0E0 : 0xFFFF6B6B);
                            if (ok) {
                                values.addProperty(key, v);
                                changed();
                            }
                        } catch (NumberFormatException ignored) {
                            box.m_94202_(0xFFFF6B6B);
                        }
                    });
                }

                @Override
                void layout(int x, int y, int width) {
                    box.m_252865_(x + labelWidth(width));
                    box.m_253211_(y + 2);
                    // The box is capped at 90 pixels wide, or narrower if the row leaves less
                    // room.
                    box.m_93674_(Math.min(90, width - labelWidth(width) - 6));
                }
            });
        }
    }

    private void cycleClass(int delta) {
        List<String> classes = classes();
        if (classes.isEmpty()) {
            return;
        }
        // An unknown selection (indexOf gives -1) starts from index 0. floorMod wraps in both
        // directions: with three classes, going back from index 0 gives index 2.
        int index = Math.max(0, classes.indexOf(chosenClass));
        chosenClass = classes.get(Math.floorMod(index + delta, classes.size()));
        m_232761_(); // Rebuild this tab for the class just chosen.
    }

    private void buildCosts() {
        // child() adds an empty "formSkillsCosts" object to the copy if it is missing, just from
        // opening this tab.
        JsonObject costs = child(character, "formSkillsCosts");
        if (costs.size() == 0) {
            note(Component.m_237115_("gui.cysator.race_editor.no_costs"), 0xFF95A1B8);
        }
        for (Map.Entry<String, JsonElement> e : costs.entrySet()) {
            // Entries that are not objects are skipped without a note.
            if (!e.getValue().isJsonObject()) {
                continue;
            }
            JsonObject cost = e.getValue().getAsJsonObject();
            note(Component.m_237110_("gui.cysator.race_editor.cost_skill", e.getKey(),
                    Component.m_237115_("skill.dragonminez." + e.getKey())), 0xFFFFD35A);
            toggle("gui.cysator.race_editor.f.buyFromMaster",
                    () -> bool(cost, "buyFromMaster"), v -> cost.addProperty("buyFromMaster", v));
            rows.add(new Row(Component.m_237115_("gui.cysator.race_editor.f.prices")) {
                final EditBox box;
                {
                    List<String> parts = new ArrayList<>();
                    if (cost.has("prices") && cost.get("prices").isJsonArray()) {
                        for (JsonElement p : cost.getAsJsonArray("prices")) {
                            // Each existing price must be numeric, since getAsLong throws on
                            // anything else.
                            parts.add(String.valueOf(p.getAsLong()));
                        }
                    }
                    box = add(box(String.join(", ", parts), 600));
                    // Only digits, commas, spaces and minus signs can be typed.
                    box.m_94153_(s -> s.matches("[0-9, -]*"));
                    box.m_94151_(value -> {
                        JsonArray prices = new JsonArray();
                        boolean ok = true;
                        // The text is split on commas and empty parts are skipped, so "100,
                        // 200,,-1" gives [100, 200, -1]. If any part is outside -1 to
                        // 2,000,000,000 or fails to parse, as "5-" does, the box turns red and
                        // nothing is stored. Empty text stores an empty array.
                        for (String part : value.split(",")) {
                            String t = part.trim();
                            if (t.isEmpty()) {
                                continue;
                            }
                            try {
                                long v = Long.parseLong(t);
                                ok &= v >= -1 && v <= 2_000_000_000L;
                                prices.add(v);
                            } catch (NumberFormatException bad) {
                                ok = false;
                            }
                        }
                        box.m_94202_(ok ? 0xFFE0E0E0 : 0xFFFF6B6B);
                        if (ok) {
                            cost.add("prices", prices);
                            changed();
                        }
                    });
                }

                @Override
                void layout(int x, int y, int width) {
                    box.m_252865_(x + labelWidth(width));
                    box.m_253211_(y + 2);
                    box.m_93674_(width - labelWidth(width) - 6);
                }
            });
        }
    }

    // ---- layout ---------------------------------------------------------

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Rows are cleared on every rebuild, so only the current tab's rows exist.
        rows.clear();

        int uiW = getUiWidth();
        int uiH = getUiHeight();
        // The panel leaves a 10-pixel side margin and an 8-pixel vertical margin, clamped to
        // 320–480 wide and 220–290 high. A 400-wide UI gives w = 390, which is then centred.
        this.w = Math.max(320, Math.min(480, uiW - 10));
        this.h = Math.max(220, Math.min(290, uiH - 8));
        this.left = (uiW - w) / 2;
        this.top = (uiH - h) / 2;

        // The field area starts 58 pixels down, below the title and tab strip, and leaves 40
        // pixels at the bottom for the buttons and the message line.
        this.fx = left + 12;
        this.fy = top + 58;
        this.fw = w - 24;
        this.fh = h - 58 - 40;

        Tab[] tabs = Tab.values();
        // The six tabs share w - 24 pixels less a 2-pixel gap between each pair. With w = 480 that
        // gives (456 - 10) / 6 = 74.
        int tabW = (w - 24 - (tabs.length - 1) * 2) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            m_142416_(new com.cysator.client.ui.UltraButton(
                    left + 12 + i * (tabW + 2), top + 36, tabW, 18,
                    Component.m_237115_("gui.cysator.race_editor.tab." + t.name().toLowerCase(Locale.ROOT)),
                    (tab == t) ? com.cysator.client.ui.UltraUi.Look.SELECTED : com.cysator.client.ui.UltraUi.Look.NORMAL,
                    () -> {
                        // tab is static, so the chosen tab survives closing and reopening the
                        // editor.
                        tab = t;
                        m_232761_();
                    }));
        }

        switch (tab) {
            case IDENTITY -> buildIdentity();
            case NAMES -> buildNames();
            case BODY -> buildBody();
            case COLORS -> buildColours();
            case CLASSES -> buildClasses();
            case COSTS -> buildCosts();
        }
        placeRows();

        int by = top + h - 30;
        m_142416_(new com.cysator.client.ui.UltraButton(left + 12, by, 62, 18,
                Component.m_237115_("gui.cysator.angel_staff.back"), com.cysator.client.ui.UltraUi.Look.NORMAL, this::m_7379_));
        m_142416_(new com.cysator.client.ui.UltraButton(left + w - 12 - 70, by, 70, 18,
                Component.m_237115_("gui.cysator.form_editor.save"), com.cysator.client.ui.UltraUi.Look.ACCENT, this::save));
        com.cysator.client.ui.UltraButton revert = new com.cysator.client.ui.UltraButton(left + w - 12 - 70 - 74, by, 70, 18,
                Component.m_237115_("gui.cysator.form_editor.revert"), com.cysator.client.ui.UltraUi.Look.NORMAL,
                () -> UtilitiesClient.request(10, race, "", ""));
        if (!dirty) {
            revert.locked(Component.m_237115_("gui.cysator.form_editor.nothing_changed"));
        }
        m_142416_(revert);
    }

    private void save() {
        JsonObject request = new JsonObject();
        // The live copies are added as they are, and toString serialises them at once. The server
        // answers with action 11's result through race() or errors().
        request.add("character", character);
        request.add("stats", stats);
        JsonObject names = new JsonObject();
        names.addProperty("name", name);
        names.addProperty("desc", desc);
        request.add("names", names);

        UtilitiesClient.request(11, race, "", request.toString());
    }

    // ---- results --------------------------------------------------------

    @Override
    public void race(JsonObject data, Component message) {
        // The server's data replaces every local edit, including unsaved changes on other tabs.
        // Old errors are cleared and the message shows for six seconds.
        load(data);
        this.errors = List.of();
        this.message = message;
        this.messageUntil = Util.m_137550_() + MESSAGE_MS;
        m_232761_();
    }

    @Override
    public void errors(List<Component> errors) {
        // Setting messageUntil to 0 hides any earlier success message. Local edits are kept so
        // they can be corrected and saved again.
        this.errors = errors;
        this.messageUntil = 0L;
        m_232761_();
    }

    // ---- external audit hooks -------------------------------------------
    //
    // These act on whichever race editor is currently open and do nothing otherwise.

    /** Sets a top-level character field on the open editor and saves it. */
    public static void auditEdit(String field, Object value) {
        // This does nothing unless the current screen is a race editor.
        if (!(Minecraft.m_91087_().f_91080_ instanceof RaceEditorScreen editor)) {
            return;
        }
        // Numbers are stored as JSON numbers. Anything else, including booleans and null, is
        // stored as its String.valueOf text. The change is then saved at once.
        if (value instanceof Number number) {
            editor.character.addProperty(field, number);
        } else {
            editor.character.addProperty(field, String.valueOf(value));
        }
        editor.dirty = true;
        editor.save();
    }

    /** Opens a tab by name on the open editor. */
    public static void showTab(String page) {
        if (Minecraft.m_91087_().f_91080_ instanceof RaceEditorScreen editor) {
            // The name is matched case-insensitively. valueOf throws for a name that is not a tab.
            tab = Tab.valueOf(page.toUpperCase(Locale.ROOT));
            editor.m_232761_();
        }
    }

    // ---- paint ----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // The pointer is converted to UI coordinates and those are passed to super, so widgets are
        // tested for hovering in the same scaled space they are drawn in.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);

        com.cysator.client.ui.UltraUi.panel(g, com.cysator.client.ui.UltraUi.Theme.FORGE, left, top, w, h);
        com.cysator.client.ui.UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 11, 0xFFFFD35A);
        // A trailing " *" marks unsaved edits.
        com.cysator.client.ui.UltraUi.centered(g, f_96547_,
                Component.m_237115_("race.dragonminez." + race).m_130946_(dirty ? " *" : ""),
                left + w / 2, top + 23, 0xFF20E0FF);

        drawRows(g);

        // The message line sits between the back button and the revert/save pair: it starts 80
        // pixels in and is w - 240 pixels wide.
        int ey = top + h - 25;
        int ex = left + 80;
        int ew = w - 80 - 160;
        if (!errors.isEmpty()) {
            // With several errors, only the first is shown, together with a count of the rest.
            Component first = errors.size() > 1
                    ? Component.m_237110_("gui.cysator.form_editor.errors_more",
                    errors.get(0), errors.size() - 1)
                    : errors.get(0);
            com.cysator.client.ui.UltraUi.plain(g, f_96547_, com.cysator.client.ui.UltraUi.fit(f_96547_, first, ew),
                    ex, ey, 0xFFFF6B6B);
        } else if (message != null && Util.m_137550_() < messageUntil) {
            com.cysator.client.ui.UltraUi.plain(g, f_96547_, com.cysator.client.ui.UltraUi.fit(f_96547_, message, ew),
                    ex, ey, 0xFF74F5A2);
        }

        // Widgets are drawn after the panel and text so they appear on top.
        super.m_88315_(g, mx, my, partial);

        // Hovering over the message line shows every error, wrapped at 240 pixels, as a tooltip
        // drawn last so it sits above the widgets.
        if (!errors.isEmpty() && com.cysator.client.ui.UltraUi.inside(mx, my, ex, ey - 2, ew, 12)) {
            List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
            for (Component error : errors) {
                lines.addAll(f_96547_.m_92923_(error, 240));
            }
            g.m_280245_(f_96547_, lines, mx, my);
        }
        endUiScale(g);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent screen, and unsaved edits are dropped.
        Minecraft.m_91087_().m_91152_(parent);
    }
}

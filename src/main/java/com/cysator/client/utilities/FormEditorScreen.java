/*
 * Edits one form of a form group as a working JSON copy and sends that copy back to the server
 * when saved. The constructor's load call fills the fields from a group object: the path, race,
 * line, prices, the file's forms and the chosen form, or defaults when the form is new. Every edit
 * writes either the copy or the side fields (shown name, dodge, price) and then calls changed(),
 * which uses page() and a flag signature to decide whether the page is rebuilt. Simple mode lays
 * out fixed rows beside a live preview; all-settings mode lists FormGuide fields by section or by
 * search, with a flag count beside each section. Save, revert, try, undo and copy-look go out
 * through UtilitiesClient.request, and the answers come back through group() and errors(), which
 * either reload the copy or only show a message.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.cysator.client.ui.UltraUi.Look;
import com.cysator.utilities.FormEditing;
import com.cysator.utilities.FormGuide;
import com.cysator.utilities.FormLineMaker;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The form editor. <em>Simple</em> mode is the form, in order - name, how
 * strong, how it is got, what it needs, how it looks, where it goes;
 * <em>All settings</em> mode is the same form split into sections, with
 * search, and a count of flags beside each section.
 */
@OnlyIn(Dist.CLIENT)
public class FormEditorScreen extends GuidedScreen implements UtilitiesClient.UtilitiesListener {

    /**
     * Turns a fresh FormConfig.FormData into a JSON tree; that tree gives the defaults for new
     * forms, for a missing outline shader and for look fields that are not in the catalogue.
     */
    private static final Gson GSON = new Gson();

    /** Number fields that are stored as whole numbers. */
    private static final Set<String> WHOLE = Set.of("unlockOnSkillLevel", "auraLayer", "extraAuraLayer");

    /**
     * Screen shown again when the editor closes; the footer back button and m_7379_ both go there.
     */
    private final Screen parent;
    /**
     * True in all-settings mode. The footer toggle, showTab, auditSearch and the custom strength
     * chip all flip it and bump serial, so the page key changes and a fresh page is built.
     */
    private boolean all;
    /**
     * Section listed in all-settings mode while the search text is blank; choosing a section
     * button also clears the search.
     */
    private FormGuide.Section section = FormGuide.Section.NAME;
    /**
     * Search text. When it is not blank it replaces section filtering in matches, and it is part
     * of the page key, so each new query gives a different page.
     */
    private String query = "";

    /**
     * Copied from the group by load. Every request sends path. A null race means the shared list,
     * which hides the level, price, try and undo controls. groupName is lowercased so it can be
     * compared with option prefixes.
     */
    private String path, race, groupName, formType;
    /**
     * The line's prices, where index level minus one holds the price for that level. It is null
     * when the group has none, and then every price row and price value is turned off.
     */
    private JsonArray prices;
    /**
     * The group's file. Its forms map gives the keys already taken, and the saved level of each
     * form for lineInfo.
     */
    private JsonObject file = new JsonObject();
    /**
     * Passed to FormGuide.Line. master also adds the master note in whereRows for a level-1 form.
     */
    private boolean sellable, master;
    /**
     * Passed to FormGuide.Line and to FormGuide.describe; 80 is used when the group does not give
     * one.
     */
    private int baseline = 80;

    /**
     * The key the form had when loaded, or empty for a new form. Save, try and undo send it so the
     * server knows which entry is meant, and an empty value disables trying.
     */
    private String originalKey;
    /** The working copy; save sends it, the preview shows it. */
    private JsonObject form;
    /**
     * key is empty for a new form until save makes one from the shown name. The shown name is kept
     * outside the JSON copy and sent as its own request field.
     */
    private String key, displayName;
    /**
     * Stored as fractions and shown as percentages: a stored 0.02 shows as 2 in its row, and
     * typing 5 stores 0.05.
     */
    private double dodgeChance, dodgeStamina;
    /**
     * Cooldown in ticks, kept beside the form like the other dodge values and sent in the dodge
     * block on save.
     */
    private int dodgeCooldown;
    /**
     * Price to unlock, where -1 means there is no price: either the level is not on a list, or a
     * listed level is marked not for sale.
     */
    private long unlockCost = -1;

    /**
     * Set by any edit. It enables revert, blocks try, and makes a try or undo answer keep the
     * edits rather than reload.
     */
    private boolean dirty;
    /**
     * Starts true so the first tick pushes the loaded copy to the preview; the tick clears it
     * after applying.
     */
    private boolean previewDirty = true;
    /**
     * Whether the server reports the form as being tried; the undo button is enabled only while it
     * is true.
     */
    private boolean tried;
    /** Whether the last level change moved the price. */
    private boolean levelMoved;
    /** "try", "undo" or "" - what the last round trip was, so its answer can be said. */
    private String lastAction = "";
    /** The flags as last seen, so the page is rebuilt only when they change. */
    private String flagSignature = "";
    /**
     * pendingLook holds the path of the group asked for by copy-look, and lookFrom the form key
     * inside it. An answer whose path equals pendingLook is merged as a look and is not used to
     * reload.
     */
    private String pendingLook, lookFrom;
    /**
     * Server problems shown at the top of the rows. errors() replaces them; a normal answer or an
     * answer to try or undo clears them.
     */
    private List<Component> errors = List.of();

    /** The server's last answer, cleared by the next change. */
    private Component message;
    /** Part of the page key; bumped to force a fresh page. */
    private int serial;

    /**
     * Preview box for simple mode, placed right of the rows area during the build and reused by
     * the drawing code.
     */
    private int px, py, pw, ph;
    /**
     * Search box for all-settings mode, made again on every all-settings build and holding the
     * current query.
     */
    private EditBox search;
    /** Where counts sit once the columns are laid out: x, y and the number. */
    private final List<int[]> badges = new ArrayList<>();
    /**
     * The form fields a copy-look merge copies from the source form.
     */
    private static final List<String> LOOK_KEYS = FormLineMaker.LOOK;

    /**
     * Loads right away, so every field is filled before the first build. A null or unknown formKey
     * starts a new form.
     */
    public FormEditorScreen(Screen parent, JsonObject group, String formKey) {
        super(Component.m_237115_("gui.cysator.forms.edit.title"));
        this.parent = parent;
        load(group, formKey);
    }

    /**
     * Wraps translatable keys under gui.cysator.forms.; for example t("edit.save") looks up
     * gui.cysator.forms.edit.save with the given arguments.
     */
    private static Component t(String id, Object... args) {
        return Component.m_237110_("gui.cysator.forms." + id, args);
    }

    /**
     * Resets every per-form field from a group object, so the same method serves the first open
     * and each reload after a server answer. path and group must be present, since they are read
     * without a check; every other key has a fallback. The method ends with dirty false and the
     * preview marked for refresh.
     */
    private void load(JsonObject g, String formKey) {
        path = g.get("path").getAsString();
        race = g.has("race") ? g.get("race").getAsString() : null;
        groupName = g.get("group").getAsString().toLowerCase(Locale.ROOT);
        formType = g.has("formType") ? g.get("formType").getAsString() : "";
        prices = g.has("prices") ? g.getAsJsonArray("prices") : null;
        file = g.has("file") ? g.getAsJsonObject("file") : new JsonObject();
        sellable = g.has("sellable") && g.get("sellable").getAsBoolean();
        master = g.has("master") && g.get("master").getAsBoolean();
        baseline = g.has("baseline") ? g.get("baseline").getAsInt() : 80;

        // With no forms map, every key misses, so the form is treated as new.
        JsonObject forms = file.has("forms") ? file.getAsJsonObject("forms") : new JsonObject();
        originalKey = formKey == null ? "" : formKey;
        // The deep copy keeps edits out of the group's file object until the server accepts a
        // save.
        if (!originalKey.isEmpty() && forms.has(originalKey)) {
            form = forms.getAsJsonObject(originalKey).deepCopy();
            key = originalKey;
        } else {
            // A new form starts from the config defaults, not an empty object, one level above the highest in the line.
            form = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
            FormGuide.shippedMastery(form);
            // top is the highest saved level in the line. With saved levels 1, 2 and 3 a new form
            // gets level 4, while a new form on the shared list always gets 0.
            int top = 0;
            for (var e : forms.entrySet()) {
                top = Math.max(top, FormEditing.levelOf(e.getValue()));
            }
            form.addProperty("unlockOnSkillLevel", race == null ? 0 : top + 1);
            originalKey = key = "";
        }

        // Shown names and dodge values come from maps keyed by form key that sit beside the forms
        // map.
        JsonObject text = g.has("text") ? g.getAsJsonObject("text") : new JsonObject();
        displayName = text.has(key) ? text.get(key).getAsString() : "";
        JsonObject dodge = g.has("dodge") ? g.getAsJsonObject("dodge") : new JsonObject();
        if (dodge.has(key)) {
            JsonObject d = dodge.getAsJsonObject(key);
            dodgeChance = d.has("chance") ? d.get("chance").getAsDouble() : 0.0;
            dodgeStamina = d.has("staminaCost") ? d.get("staminaCost").getAsDouble() : 0.0;
            dodgeCooldown = d.has("cooldownTicks") ? d.get("cooldownTicks").getAsInt() : 0;
        } else {
            // Defaults used when the form has no dodge entry: no chance, a 2% stamina cost and a
            // 20-tick cooldown.
            dodgeChance = 0.0;
            dodgeStamina = 0.02;
            dodgeCooldown = 20;
        }

        // The price is the list entry at level minus one. With prices [1000, 5000], level 2 gives
        // 5000; level 0, or a level past the list, gives -1.
        int level = (int) num("unlockOnSkillLevel");
        unlockCost = prices != null && level >= 1 && level <= prices.size()
                ? prices.get(level - 1).getAsLong() : -1;
        // A new form placed just past the list gets a suggested price of 1.5 times the last price,
        // rounded to the nearest thousand. A last price of 30000 gives 45000, and 12345 gives
        // 18517.5, which rounds to 19000. An empty list or a non-positive last price gives 50000.
        if (originalKey.isEmpty() && prices != null && level == prices.size() + 1) {
            long last = prices.size() == 0 ? 0 : prices.get(prices.size() - 1).getAsLong();
            unlockCost = last > 0 ? Math.round(last * 1.5 / 1000) * 1000 : 50_000;
        }

        // A load counts as a clean state, whether it is a first open or a reload after save,
        // revert or try.
        dirty = false;
        previewDirty = true;
    }

    // ---- reading and writing the copy ----------------------------------

    private String str(String k) {
        // Gives an empty string for a missing or non-primitive value, so callers never get null. A
        // number or boolean reads as its text.
        JsonElement e = form.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * Gives 0 for a missing value or one that is not a number, so a string "5" reads as 0.
     */
    private double num(String k) {
        JsonElement e = form.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : 0.0;
    }

    /**
     * Same as num(k), but returns the caller's fallback in place of 0; numberValue uses this so a
     * missing multiplier reads as 1.
     */
    private double num(String k, double fallback) {
        JsonElement e = form.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : fallback;
    }

    /**
     * True only for a real JSON boolean true; a string "true" or a missing key reads as false.
     */
    private boolean bool(String k) {
        JsonElement e = form.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    /**
     * If outlineShader is missing or is not an object, it is replaced with the default shader from
     * a fresh FormData. The returned object is then edited in place, so even reading a shader
     * value can add the shader to the copy.
     */
    private JsonObject shader() {
        if (!form.has("outlineShader") || !form.get("outlineShader").isJsonObject()) {
            form.add("outlineShader", GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject().get("outlineShader"));
        }
        return form.getAsJsonObject("outlineShader");
    }

    /**
     * If the key is missing or is not an array, an empty array is written into the copy first. The
     * returned array is therefore always attached, and changes to it land in the form.
     */
    private JsonArray array(String k) {
        if (!form.has(k) || !form.get(k).isJsonArray()) form.add(k, new JsonArray());
        return form.getAsJsonArray(k);
    }

    /** Scaling is three numbers, but {@code modelScaling} may have been written with one or two. */
    private JsonArray scalingArray() {
        // Pads short scaling arrays in place, so [1.0] becomes [1.0, 0.9375, 0.9375] and the
        // padding stays in the copy.
        JsonArray s = array("modelScaling");
        while (s.size() < 3) s.add(0.9375);
        return s;
    }

    // ---- what things are called ----------------------------------------

    /** Who it is for - a race name, or the shared list. */
    private Component raceName() {
        return race == null ? t("stack_races") : FormNames.race(race);
    }

    /** The line it belongs to, in its own words. */
    private Component lineName() {
        return FormNames.line(race, groupName, formType);
    }

    /** What the form is called - its shown name, otherwise its key. */
    private Component formShown() {
        // A new form has no key, so it falls back to its name field, humanized.
        if (!displayName.isBlank()) return Component.m_237113_(displayName);
        return Component.m_237113_(key.isEmpty() ? FormNames.humanize(str("name")) : FormNames.humanize(key));
    }

    /** The line, described for what FormGuide needs to compare it with. */
    private FormGuide.Line lineInfo() {
        // Builds a new Line on every call. The level map is read from the file's saved forms, so a
        // level changed but not yet saved is not in it. The catalogue lists are turned into sets
        // for lookups.
        long[] list = null;
        if (prices != null) {
            list = new long[prices.size()];
            for (int i = 0; i < list.length; i++) list[i] = prices.get(i).getAsLong();
        }
        Map<String, Integer> levels = new LinkedHashMap<>();
        if (file.has("forms")) {
            for (var e : file.getAsJsonObject("forms").entrySet()) levels.put(e.getKey(), FormEditing.levelOf(e.getValue()));
        }
        return new FormGuide.Line(race, groupName, formType, list, sellable, master, baseline, 0.0,
                levels, FormNames.accepted(race), new HashSet<>(FormNames.catalogueList("auraTypes")),
                new HashSet<>(FormNames.catalogueList("animations")), new HashSet<>(FormNames.catalogueList("models")));
    }

    /**
     * A new form is reviewed with a null key, and the cost is -1 whenever the line has no price
     * list.
     */
    private List<FormGuide.Flag> flags() {
        return FormGuide.review(form, key.isEmpty() ? null : key, displayName,
                prices != null ? unlockCost : -1, lineInfo());
    }

    /**
     * Joins each flag's field, error state and text, so a change in wording or severity changes
     * the string. changed() compares these strings to skip rebuilds when nothing new is flagged.
     */
    private String signature(List<FormGuide.Flag> flags) {
        StringBuilder out = new StringBuilder();
        for (FormGuide.Flag f : flags) out.append(f.field()).append(f.error()).append(f.text().getString()).append('|');
        return out.toString();
    }

    /**
     * Marks the form changed, and rebuilds the page on the first change,
     * when the level moved the price, or when the flags say something new.
     */
    @Override
    protected void changed() {
        // Taken before dirty is set, so the first edit can be told apart from later ones.
        boolean wasDirty = dirty;
        dirty = true;
        previewDirty = true;
        message = null;
        // The flags are reviewed again on every edit; this signature is stored by whichever branch
        // rebuilds.
        String now = signature(flags());
        if (!wasDirty) {
            // The first change rebuilds so the footer shows the changed state.
            levelMoved = false;
            flagSignature = now;
            rebuildKeep();
        } else if (levelMoved) {
            levelMoved = false;
            flagSignature = now;
            rebuildKeep();
        } else if (!now.equals(flagSignature)) {
            flagSignature = now;
            rebuildKeep();
        }
    }

    @Override
    protected String page() {
        // Page key, for example ALLLOOKSaura3 or SIMPLE3. Bumping serial gives a new key even when
        // the mode, section and query are unchanged.
        return (all ? "ALL" + section.name() + query : "SIMPLE") + serial;
    }

    // ---- getting and setting ONE field ---------------------------------

    private void setNumber(String k, double v) {
        // Sends a typed value to where it is stored: the dodge fields, the price, the three
        // scaling entries, the shader thickness, or the form itself. The percent fields are
        // divided by 100, the reverse of numberValue.
        switch (k) {
            // The cast drops any fraction, so 1999.9 is stored as 1999.
            case "unlockCost" -> unlockCost = (long) v;
            case "dodgeChance" -> dodgeChance = v / 100.0;
            case "dodgeStamina" -> dodgeStamina = v / 100.0;
            case "dodgeCooldown" -> dodgeCooldown = (int) v;
            case "modelScalingx" -> scalingArray().set(0, new JsonPrimitive(v));
            case "modelScalingy" -> scalingArray().set(1, new JsonPrimitive(v));
            case "modelScalingz" -> scalingArray().set(2, new JsonPrimitive(v));
            case "outlineThickness" -> shader().addProperty("outlineThickness", v);
            // The level is rounded and stored, and then followLevel sets the price again. With
            // prices [1000, 5000], moving from level 1 to 2 changes the cost from 1000 to 5000, so
            // levelMoved becomes true and changed() rebuilds.
            case "unlockOnSkillLevel" -> {
                long before = unlockCost;
                form.addProperty(k, (int) Math.round(v));
                followLevel();
                levelMoved = before != unlockCost;
            }
            default -> {
                // Keys in WHOLE are stored as rounded ints; every other key is stored exactly as
                // typed.
                if (WHOLE.contains(k)) form.addProperty(k, (int) Math.round(v));
                else form.addProperty(k, v);
            }
        }
    }

    /**
     * Sets the price again from the level. A listed level takes its list price. The level just
     * past the list keeps a set price, or turns -1 into 0. Any other level, or no list at all,
     * gives -1. With a list of three prices, level 4 keeps the price and level 5 clears it.
     */
    private void followLevel() {
        int level = (int) num("unlockOnSkillLevel");
        if (prices != null && level >= 1 && level <= prices.size()) {
            unlockCost = prices.get(level - 1).getAsLong();
        } else if (prices != null && level == prices.size() + 1) {
            // The level just past the list keeps the price already set, or 0 if there was none.
            unlockCost = Math.max(0, unlockCost);
        } else {
            unlockCost = -1;
        }
    }

    /**
     * Values passed to FormGuide.meaning for keys stored outside the form, scaled the same way as
     * the number rows; every other key gives 0.
     */
    private double extra(String k) {
        return switch (k) {
            case "dodgeChance" -> dodgeChance * 100.0;
            case "dodgeCooldown" -> dodgeCooldown;
            case "modelScalingx" -> scalingArray().get(0).getAsDouble();
            case "modelScalingy" -> scalingArray().get(1).getAsDouble();
            case "modelScalingz" -> scalingArray().get(2).getAsDouble();
            default -> 0.0;
        };
    }

    /**
     * The value a number row starts with, read from the same place setNumber writes to, so the
     * percent fields show 100 times the stored fraction.
     */
    private double numberValue(String k) {
        return switch (k) {
            case "unlockCost" -> unlockCost;
            case "dodgeChance" -> dodgeChance * 100.0;
            case "dodgeStamina" -> dodgeStamina * 100.0;
            case "dodgeCooldown" -> dodgeCooldown;
            case "modelScalingx", "modelScalingy", "modelScalingz" -> extra(k);
            // A thickness that was never set shows as 1.5. Because shader() is called, the shader
            // object is added to the copy if it was missing.
            case "outlineThickness" -> shader().has("outlineThickness") ? shader().get("outlineThickness").getAsDouble() : 1.5;
            // Mastery defaults to 100 when the form does not say.
            case "maxMastery" -> num(k, 100);
            // A missing key that FormGuide knows and whose name ends in Multiplier reads as 1;
            // everything else reads as 0.
            default -> num(k, FormGuide.field(k) != null && k.endsWith("Multiplier") ? 1.0 : 0.0);
        };
    }

    /**
     * formRequisite is one comma-separated string, so "a.b, ,c.d" gives [a.b, c.d]. Every other
     * list is an array of strings.
     */
    private List<String> list(String k) {
        List<String> out = new ArrayList<>();
        if ("formRequisite".equals(k)) {
            for (String part : str("formRequisite").split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
        } else {
            // Empty entries are skipped when reading, so they never show as a list item.
            for (JsonElement e : array(k)) if (!e.getAsString().isEmpty()) out.add(e.getAsString());
        }
        return out;
    }

    /**
     * Writes the list back; formRequisite is joined with bare commas, so [a.b, c.d] becomes
     * "a.b,c.d".
     */
    private void setList(String k, List<String> values) {
        if ("formRequisite".equals(k)) form.addProperty("formRequisite", String.join(",", values));
        else {
            JsonArray out = new JsonArray();
            values.forEach(out::add);
            form.add(k, out);
        }
        // changed() rebuilds only on some conditions, so the extra rebuild makes sure the list
        // rows always show the new contents.
        changed();
        rebuildKeep();
    }

    // ---- building the screen -------------------------------------------

    @Override
    protected void m_7856_() {
        // Builds every widget and row again from the current state. The rows list is cleared first
        // so each build starts empty.
        super.m_7856_();
        rows.clear();
        pane(all ? 430 : 420, 262);
        footer(leftFoot(), rightFeet());

        if (all) {
            buildAllLayout();
        } else {
            // The preview column is 30% of the pane, kept between 96 and 140; a width of 420 gives
            // 126.
            pw = Math.max(96, Math.min(140, w * 30 / 100));
            // The rows area ends before the preview column, with an 8-pixel gap between them.
            area(38, 12, w - 24 - pw - 8);
            px = left + w - 12 - pw;
            py = fy;
            ph = fh;
            buildSimple();
        }
        // The signature is taken from the page just built, so later edits compare against the
        // flags now on screen.
        flagSignature = signature(flags());
        placeRows();
    }

    /**
     * The back button uses the same close path as m_7379_: it clears the preview and returns to
     * the parent.
     */
    private Foot leftFoot() {
        return Foot.of(Component.m_237115_("gui.cysator.angel_staff.back"), Look.NORMAL, this::m_7379_);
    }

    /**
     * Buttons built with new Foot take a last argument that gives the reason shown beside them; a
     * null reason leaves the button enabled.
     */
    private List<Foot> rightFeet() {
        List<Foot> feet = new ArrayList<>();
        // Revert reloads the saved copy under its original key, dropping an unsaved key edit; with
        // nothing changed it stays, with the reason shown.
        feet.add(dirty ? Foot.of(t("edit.revert"), Look.NORMAL, () -> { key = originalKey; UtilitiesClient.request(1, path, "", ""); })
                : new Foot(t("edit.revert"), Look.NORMAL, () -> {}, t("edit.nothing_changed")));
        // Switching mode keeps every edit, since only the flag and the page key change before the
        // rebuild.
        feet.add(Foot.of(all ? t("edit.simple") : t("edit.all"), Look.NORMAL, () -> { all = !all; serial++; m_232761_(); }));
        if (race != null) {
            // Trying needs a saved form with no unsaved changes.
            Component why = originalKey.isEmpty() ? t("edit.try_saved") : dirty ? t("edit.try_dirty") : null;
            // Action 7 asks the server to try the form saved under originalKey; the answer is told
            // apart in group() by lastAction.
            feet.add(new Foot(t("edit.try"), Look.NORMAL, () -> act(7, "try"), why));
            // Action 8 undoes the try and is enabled only once the server has reported the form as
            // being tried.
            feet.add(new Foot(t("edit.undo"), Look.NORMAL, () -> act(8, "undo"), tried ? null : t("done.not_tried")));
        }
        feet.add(Foot.of(t("edit.save"), Look.ACCENT, this::save));
        return feet;
    }

    /**
     * Records what was asked, so group() can tell a try or undo answer from a save, revert or look
     * answer.
     */
    private void act(int action, String what) {
        lastAction = what;
        UtilitiesClient.request(action, path, originalKey, "");
    }

    // ---- simple mode ---------------------------------------------------

    private void buildSimple() {
        // The simple page follows a fixed order: problems or message, name, strength, how the form
        // is got, requisite, look, where it goes, then flags.
        problemsAndMessage();

        heading(t("edit.name"));
        // For a new form the hint says that no id exists yet; otherwise it shows the key.
        textField("display", t("edit.shown_name"), displayName, 64, null,
                v -> displayName = v, key.isEmpty() ? t("edit.id_new") : t("edit.id", key));

        heading(t("edit.strength"));
        // One chip for each preset plus a last chip for custom, so index STRENGTHS.size() means
        // custom.
        List<Component> names = new ArrayList<>();
        for (FormGuide.Strength s : FormGuide.STRENGTHS) names.add(Component.m_237115_(s.nameKey()));
        names.add(t("strength.custom"));
        // The chips read the strength live; this only decides the custom note.
        int now = FormGuide.strengthOf(form);
        // When the numbers match no preset, strengthOf gives a negative value, and the custom chip
        // is the one selected.
        chips("strength", names, () -> FormGuide.strengthOf(form) < 0 ? FormGuide.STRENGTHS.size() : FormGuide.strengthOf(form),
                pick -> {
                    // Choosing a preset overwrites the strength numbers in the copy. Choosing
                    // custom opens all-settings mode on the strength section instead.
                    if (pick < FormGuide.STRENGTHS.size()) {
                        FormGuide.applyStrength(form, FormGuide.STRENGTHS.get(pick));
                        changed();
                        rebuildKeep();
                    } else {
                        all = true;
                        section = FormGuide.Section.STRENGTH;
                        serial++;
                        m_232761_();
                    }
                });
        // Says what the current numbers do to the form.
        dynamic(() -> FormGuide.describe(new FormGuide.Strength("custom",
                num("strMultiplier", 1.0), num("defMultiplier", 1.0), num("energyDrain", 0.0),
                num("speedMultiplier", 1.0), 0), baseline), 0xFF20E0FF, 2);
        // Numbers that match no preset count as custom.
        if (now < 0) line(t("edit.custom_note"), 0xFF95A1B8);

        // Level and price rows appear only for a race's own line; the level is a whole number from
        // 0 to 50.
        if (race != null) {
            heading(t("edit.getting"));
            numberField("unlockOnSkillLevel", t("edit.level"), num("unlockOnSkillLevel"),
                    0, 50, true,
                    v -> setNumber("unlockOnSkillLevel", v), t("edit.level_hint"));
            int level = (int) num("unlockOnSkillLevel");
            // The price row shows for a level on the price list, or the one just past it.
            if (prices != null && level >= 1 && level <= prices.size() + 1) {
                // The price allows -1, which marks a listed level as not for sale when saved.
                numberField("unlockCost", t("edit.price"), unlockCost, -1, 2_000_000_000, true,
                        v -> setNumber("unlockCost", v), t("edit.price_hint"));
                // This line reads the level and price each time it is drawn, so it changes as they
                // are typed without a rebuild.
                dynamic(() -> unlockCost < 0
                        ? t("edit.price_line_none", FormGuide.num((int) num("unlockOnSkillLevel")), lineName())
                        : t("edit.price_line", FormGuide.num((int) num("unlockOnSkillLevel")), lineName(),
                                FormGuide.num(unlockCost)), 0xFF20E0FF, 2);
            } else if (prices == null) {
                // Only a missing list gets a note; a level of 0, or more than one past the list,
                // shows neither a price row nor a note.
                line(t("edit.no_price_list", lineName()), 0xFF95A1B8);
            }
        } else {
            heading(t("edit.getting"));
            // The shared list has no level or price, so a note stands in their place.
            line(t("edit.stack_note"), 0xFF95A1B8);
        }

        heading(t("edit.requisite"));
        requisiteRows();

        heading(t("edit.look"));
        // On the shared list the button gets a note that explains copy-look for that list.
        buttonRow(t("edit.copy_look"), Look.NORMAL, this::pickLook,
                race == null ? t("edit.copy_look_stack") : null);
        // Aura, hair and eye colours; the eye colour sets both eyes.
        Component fromBase = t("edit.colour_own");
        colourRow("auraColor", t("create.aura"), () -> str("auraColor"), v -> form.addProperty("auraColor", v), true, fromBase);
        colourRow("hairColor", t("create.hair"), () -> str("hairColor"), v -> form.addProperty("hairColor", v), true, fromBase);
        // Only one eye row is shown, and it writes both eye colours, so they stay the same.
        colourRow("eye1Color", t("create.eyes"), () -> str("eye1Color"), v -> {
            form.addProperty("eye1Color", v);
            form.addProperty("eye2Color", v);
        }, true, fromBase);

        heading(t("edit.where"));
        whereRows();

        // Flags are reviewed again for this list; errors are drawn red and warnings amber.
        List<FormGuide.Flag> flags = flags();
        if (!flags.isEmpty()) {
            heading(t("edit.flags"));
            for (FormGuide.Flag f : flags) line(f.text(), f.error() ? 0xFFFF6B6B : 0xFFFFC857);
        }
        gap(6);
    }

    private void problemsAndMessage() {
        // Errors take priority; the server's message shows only when there are no errors.
        if (!errors.isEmpty()) {
            problems(errors);
            gap(4);
        } else if (message != null) {
            line(message, 0xFF74F5A2);
            gap(4);
        }
    }

    private void requisiteRows() {
        // Each stored reference is shown through FormNames.reference as a readable name, in stored
        // order.
        List<String> names = list("formRequisite");
        if (names.isEmpty()) line(t("edit.requisite_none"), 0xFFFFFFFF);
        else {
            List<String> shown = new ArrayList<>();
            for (String name : names) shown.add(FormNames.reference(race, name).getString());
            line(t("edit.requisite_list", String.join(", ", shown)), 0xFFFFFFFF);
        }
        buttonRow(t("edit.requisite_add"), Look.NORMAL, () -> addReference("formRequisite"), null);
        // Clearing writes an empty string through setList, which also runs changed and rebuilds.
        if (!names.isEmpty()) buttonRow(t("edit.requisite_clear"), Look.NORMAL, () -> setList("formRequisite", List.of()), null);
        // The mastery needed only matters once there is a required form.
        if (!names.isEmpty()) {
            // A decimal number from 0 to 100000, written straight into the copy.
            numberField("unlockOnMastery", t("edit.mastery_needed"), num("unlockOnMastery"), 0, 100_000,
                    false, v -> form.addProperty("unlockOnMastery", v), t("edit.mastery_hint"));
        }
    }

    private void addReference(String k) {
        // Copied, because the own-form entry is removed next and the list from FormNames may be
        // shared.
        List<String> options = new ArrayList<>(FormNames.referable(race));
        // A form may not require itself, so its own group.key reference is taken off the options.
        options.remove(groupName + "." + key);
        choose(t("edit.pick_form"), options,
                option -> FormNames.reference(race, option),
                option -> {
                    // The group is the text before the first dot; a dot at index 0 gives no group
                    // label.
                    int dot = option.indexOf('.');
                    return dot > 0 ? FormNames.line(race, option.substring(0, dot), "") : null;
                }, "", option -> {
                    List<String> now = new ArrayList<>(list(k));
                    // Adding an option that is already there leaves the list as it was, so a
                    // reference is never listed twice.
                    if (!now.contains(option)) now.add(option);
                    setList(k, now);
                });
    }

    /** Where it goes, in plain words, for the form as it is being edited. */
    private void whereRows() {
        // Describes where the form goes, in plain words. A level of 0 or less is given freely. A
        // listed level without a price is not sold. Any other level names its menu price, or "?"
        // when no price is known.
        if (race == null) {
            line(t("edit.where_stack"), 0xFFD5DCEC);
            return;
        }
        int level = (int) num("unlockOnSkillLevel");
        // Level 0, the default for the shared list, means the form is not bought.
        if (level <= 0) {
            line(t("edit.where_free", raceName()), 0xFFD5DCEC);
        } else {
            // For a level just past the list the price may be 0 or higher; a level further out has
            // -1 and shows "?".
            long price = unlockCost;
            // A listed level with no price is not sold.
            if (price < 0 && prices != null && level <= prices.size()) {
                line(t("edit.where_not_sold", raceName(), lineName(), level), 0xFFD5DCEC);
            } else {
                line(t("edit.where_menu", raceName(), lineName(), level,
                        price >= 0 ? FormGuide.num(price) : "?"), 0xFFD5DCEC);
            }
            // Added only for master lines, and only for level 1.
            if (master && level == 1) line(t("edit.where_master"), 0xFFD5DCEC);
        }
        // A mastery requirement is described only when a required form exists and the mastery is
        // above 0.
        if (!list("formRequisite").isEmpty() && num("unlockOnMastery") > 0) {
            line(t("edit.where_mastery", FormGuide.num(num("unlockOnMastery"))), 0xFFD5DCEC);
        }
    }

    private void pickLook() {
        // Options are "group.form" strings for every form in every group of this race, with each
        // group name lowercased.
        List<String> options = new ArrayList<>();
        for (JsonElement g : FormNames.groups(race)) {
            String group = g.getAsJsonObject().get("group").getAsString().toLowerCase(Locale.ROOT);
            for (JsonElement f : g.getAsJsonObject().getAsJsonArray("forms")) {
                options.add(group + "." + f.getAsString());
            }
        }
        choose(t("create.pick_look_title"), options,
                option -> {
                    int dot = option.indexOf('.');
                    return FormNames.form(race, option.substring(0, dot), option.substring(dot + 1));
                },
                option -> {
                    String group = option.substring(0, option.indexOf('.'));
                    for (JsonElement g : FormNames.groups(race)) {
                        if (g.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(group)) {
                            return FormNames.line(race, g.getAsJsonObject());
                        }
                    }
                    return null;
                },
                "", option -> {
                    // Every option was built with a dot, so the split always finds one.
                    int dot = option.indexOf('.');
                    String group = option.substring(0, dot);
                    // Remembered until the answer arrives, when it picks the source form inside
                    // the group the server returns.
                    lookFrom = option.substring(dot + 1);
                    for (JsonElement g : FormNames.groups(race)) {
                        if (g.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(group)) {
                            pendingLook = g.getAsJsonObject().get("path").getAsString();
                            // Asks for the source group's file with action 1; group() sees the
                            // path equal to pendingLook and merges the look rather than reloading.
                            UtilitiesClient.request(1, pendingLook, "", "");
                        }
                    }
                });
    }

    // ---- all-settings mode: columns ------------------------------------

    private void buildAllLayout() {
        // The side column fits the widest section label: label width plus 14, plus 18. It is at
        // least 96 and capped at 40% of the pane, though the cap never falls below 96. A label 90
        // wide gives 122 when the pane is 430.
        int widest = 0;
        for (FormGuide.Section s : FormGuide.Section.values()) {
            widest = Math.max(widest, UltraUi.width(f_96547_, t("section." + s.id())) + 14);
        }
        int sideW = Math.min(Math.max(96, widest + 18), Math.max(96, w * 40 / 100));
        badges.clear();
        List<FormGuide.Flag> flags = flags();
        int y = top + 40;
        for (FormGuide.Section s : FormGuide.Section.values()) {
            // A section's count covers flags whose field belongs to it; flags with no known field
            // are counted nowhere.
            int count = 0;
            for (FormGuide.Flag f : flags) {
                FormGuide.Field field = FormGuide.field(f.field());
                if (field != null && field.section() == s) count++;
            }
            Component label = t("section." + s.id());
            // Badge positions are saved here and drawn after the widgets, so the numbers sit on
            // top of the section buttons.
            if (count > 0) badges.add(new int[]{left + 12 + sideW - 14, y + 4, count});
            // A section shows as selected only when there is no search, since a search lists
            // fields from every section.
            m_142416_(new UltraButton(left + 12, y, sideW, 16, label,
                    query.isEmpty() && s == section ? Look.SELECTED : Look.NORMAL, () -> {
                        // Picking a section ends the search, so the section is browsed normally.
                        section = s;
                        query = "";
                        serial++;
                        m_232761_();
                    }));
            y += 18;
        }

        // The rows area sits right of the side column, starting below the search box.
        area(62, 12 + sideW + 8, w - 24 - sideW - 8);
        // A new box is made on every build. Its value is set before the responder is attached, so
        // filling it in does not start a rebuild.
        search = new UltraEditBox(f_96547_, fx, top + 40, fw, 16, t("edit.search"));
        search.m_94199_(40);
        search.m_94144_(query);
        // The hint shows only when the box is empty.
        search.m_94167_(query.isEmpty() ? t("edit.search_hint").getString() : null);
        // The responder rebuilds only when the text really differs from the stored query.
        search.m_94151_(v -> {
            if (!v.equals(query)) {
                query = v;
                // Rebuild, keeping focus and caret in the search box.
                serial++;
                rebuildKeepSearch();
            }
        });
        m_142416_(search);

        problemsAndMessage();
        // While browsing, a flag shows only in its field's section. While searching, every flag
        // with a known field shows. Flags with no field show in the NAME section only.
        for (FormGuide.Flag f : flags) {
            FormGuide.Field field = FormGuide.field(f.field());
            boolean here = field != null ? query.isBlank() ? field.section() == section : true
                    : section == FormGuide.Section.NAME;
            if (here) line(f.text(), f.error() ? 0xFFFF6B6B : 0xFFFFC857);
        }
        buildAll();
    }

    /** Rebuilds the page and puts focus and caret back in the search box. */
    private void rebuildKeepSearch() {
        // The caret position is read before the rebuild makes a new box, and is restored
        // afterwards.
        int caret = search.m_94207_();
        m_232761_();
        if (search != null) {
            m_7522_(search);
            search.m_93692_(true);
            // Clamped to the new box's text length, so the caret can never point past its end.
            search.m_94196_(Math.min(caret, search.m_94155_().length()));
            search.m_94208_(search.m_94207_());
        }
    }

    /**
     * A blank query filters by section. Otherwise the match is a case-insensitive substring test
     * on the key, the raw config key, the translated label and the description, so "drain" finds
     * energyDrain.
     */
    private boolean matches(FormGuide.Field f) {
        if (query.isBlank()) return f.section() == section;
        String q = query.toLowerCase(Locale.ROOT).strip();
        return f.key().toLowerCase(Locale.ROOT).contains(q)
                || f.raw().toLowerCase(Locale.ROOT).contains(q)
                || Component.m_237115_(f.labelKey()).getString().toLowerCase(Locale.ROOT).contains(q)
                || Component.m_237115_(f.descKey()).getString().toLowerCase(Locale.ROOT).contains(q);
    }

    private void buildAll() {
        // Fields come in FormGuide.FIELDS order. block and last track the current heading, so a
        // heading is added only where the group changes.
        String block = "";
        FormGuide.Section last = null;
        int shown = 0;
        for (FormGuide.Field f : FormGuide.FIELDS) {
            if (!matches(f)) continue;
            shown++;
            // Search results get section headings; block headings are only shown when browsing a section.
            if (!query.isBlank() && f.section() != last) {
                last = f.section();
                heading(t("section." + f.section().id()));
                block = "";
            }
            // block is reset at each section heading, so the block is tracked again for each
            // section.
            if (!f.block().equals(block)) {
                block = f.block();
                if (query.isBlank()) heading(t("block." + block));
            }
            addField(f);
        }
        // When neither the section nor the search gives any field, one note fills the list.
        if (shown == 0) line(t("edit.search_none"), 0xFF95A1B8);
        gap(6);
    }

    private Component hint(FormGuide.Field f, boolean withRange) {
        // The description comes first, then an optional range for number fields, then the raw
        // config key in a dim colour.
        MutableComponent out = Component.m_237115_(f.descKey()).m_6881_();
        // For example, a field with range 0 to 5 gets the range text with 0 and 5 after its
        // description.
        if (withRange && f.numeric()) out.m_130946_(" ").m_7220_(t("range", FormGuide.num(f.min()), FormGuide.num(f.max())));
        // The raw config key, dimmed.
        return out.m_7220_(Component.m_237113_("   " + f.raw()).m_130948_(Style.f_131099_.m_178520_(0x7F8AA3)));
    }

    private void addField(FormGuide.Field f) {
        // Sends each field kind to its own row builder; number kinds also show a live meaning line
        // for selected keys.
        String k = f.key();
        Component name = Component.m_237115_(f.labelKey());
        switch (f.kind()) {
            case TEXT -> textFor(f, name);
            case NUMBER, WHOLE -> {
                // The price cannot be edited without a price list or on the shared list, so only
                // its label and a note are shown.
                if ("unlockCost".equals(k) && (prices == null || race == null)) {
                    line(name, 0xFFFFFFFF);
                    line(race == null ? t("edit.stack_note") : t("edit.no_price_list", lineName()), 0xFF95A1B8);
                    return;
                }
                // Whole numbers are shown and kept as whole numbers, and setNumber rounds the
                // WHOLE keys again when they are stored.
                numberField(k, name, numberValue(k), f.min(), f.max(), f.kind() == FormGuide.Kind.WHOLE,
                        v -> setNumber(k, v), hint(f, true));
                // Some numbers get a live line saying what they mean.
                if (FormGuide.WITH_MEANING.contains(k) || "unlockOnSkillLevel".equals(k)) {
                    dynamic(() -> FormGuide.meaning(k, form, lineInfo(), extra(k)), 0xFF20E0FF, 2);
                }
            }
            case COLOUR, COLOUR_SET -> {
                // Plain COLOUR fields may be left empty and show the own-colour label; COLOUR_SET
                // fields pass false and no label.
                boolean empty = f.kind() == FormGuide.Kind.COLOUR;
                Component from = empty ? t("edit.colour_own") : null;
                colourRow(k, name, () -> colourOf(k), v -> setColour(k, v), empty, from);
                line(hint(f, false), 0xFF95A1B8);
            }
            case SWITCH -> {
                // Switches read and write through switchOf and setSwitch, so the outline switch
                // lands in the shader object.
                switchRow(k, name, () -> switchOf(k), v -> setSwitch(k, v));
                line(hint(f, false), 0xFF95A1B8);
            }
            case PICK -> pickFor(f, name);
            case FORMS -> formsFor(f, name);
            case SPECIAL -> specialFor(f, name);
        }
    }

    private void textFor(FormGuide.Field f, Component name) {
        String k = f.key();
        switch (k) {
            // The key allows only lowercase letters, digits and underscores, up to 32 characters,
            // and it is lowercased again when stored.
            case "key" -> textField(k, name, key, 32, "[a-z0-9_]*", v -> {
                key = v.toLowerCase(Locale.ROOT);
            }, hint(f, false));
            case "display" -> textField(k, name, displayName, 64, null,
                    v -> displayName = v, hint(f, false));
            // The hair code field allows up to 8192 characters, and a button fills it from the
            // player.
            case "forcedHairCode" -> {
                textField(k, name, str(k), 8192, null, v -> form.addProperty(k, v), hint(f, false));
                // The button does nothing when there is no player, or when the stats capability is
                // absent.
                buttonRow(t("edit.use_my_hair"), Look.NORMAL, () -> {
                    var mc = Minecraft.m_91087_();
                    if (mc.f_91074_ == null) return;
                    // Writes the player's current hair base as a code, then rebuilds so the field
                    // shows it.
                    StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(stats -> {
                        form.addProperty("forcedHairCode", HairManager.toCode(stats.getCharacter().getHairBase()));
                        changed();
                        rebuildKeep();
                    });
                }, null);
            }
            // extraFormLayer allows up to 200 characters; other text fields allow 64.
            default -> textField(k, name, str(k), k.equals("extraFormLayer") ? 200 : 64,
                    null, v -> form.addProperty(k, v), hint(f, false));
        }
    }

    private String colourOf(String k) {
        return switch (k) {
            // The outline colours live in the shader object and read as #7FFFFF when unset.
            case "outlinePrimary" -> shader().has("primaryColor") ? shader().get("primaryColor").getAsString() : "#7FFFFF";
            case "outlineSecondary" -> shader().has("secondaryColor") ? shader().get("secondaryColor").getAsString() : "#7FFFFF";
            default -> str(k);
        };
    }

    private void setColour(String k, String v) {
        switch (k) {
            case "outlinePrimary" -> shader().addProperty("primaryColor", v);
            case "outlineSecondary" -> shader().addProperty("secondaryColor", v);
            default -> form.addProperty(k, v);
        }
    }

    /**
     * The outline switch reads the shader's enabled value; if that is missing it reads as off, and
     * other switches use bool.
     */
    private boolean switchOf(String k) {
        if ("outlineEnabled".equals(k)) {
            JsonElement e = shader().get("enabled");
            return e != null && e.getAsBoolean();
        }
        return bool(k);
    }

    private void setSwitch(String k, boolean v) {
        // Writes into the shader object for the outline switch, and into the form for any other
        // key.
        if ("outlineEnabled".equals(k)) shader().addProperty("enabled", v);
        else form.addProperty(k, v);
    }

    // ---- pickers -------------------------------------------------------

    /** What a field's options are: a catalogue list, or a fixed short list. */
    private List<String> optionsFor(String k) {
        return switch (k) {
            case "hairType" -> FormNames.catalogueList("hairTypes");
            case "auraType", "extraAuraType" -> {
                List<String> auras = new ArrayList<>(FormNames.catalogueList("auraTypes"));
                // An empty entry means none.
                auras.add(0, "");
                yield auras;
            }
            case "customModel" -> {
                List<String> models = new ArrayList<>(FormNames.catalogueList("models"));
                // Models also get an empty first option for none, like auras and animations.
                models.add(0, "");
                yield models;
            }
            case "transformationAnimation" -> {
                List<String> animations = new ArrayList<>(FormNames.catalogueList("animations"));
                animations.add(0, "");
                yield animations;
            }
            // A fixed pair of options; any key not listed gets no options at all.
            case "formRequisiteType" -> List.of("all", "any");
            default -> List.of();
        };
    }

    /**
     * An empty option gets a per-key "none" label. Requisite types and hair types get translated
     * labels; other options show as raw text.
     */
    private Component optionName(String k, String option) {
        if (option.isEmpty()) return t("pick.empty." + k);
        if ("formRequisiteType".equals(k)) return t("pick.requisite." + option);
        if ("hairType".equals(k)) return t("pick.hair." + option);
        return Component.m_237113_(option);
    }

    /**
     * A pick row is a label, the current value, a choose button and the hint. Choosing writes the
     * option, calls changed and rebuilds.
     */
    private void pickFor(FormGuide.Field f, Component name) {
        String k = f.key();
        line(name, 0xFFFFFFFF);
        // Shows the current value through the same naming as the chooser options.
        line(optionName(k, str(k)), 0xFF20E0FF);
        // The chooser opens with the current value given as its starting choice.
        buttonRow(t("edit.choose"), Look.NORMAL, () -> choose(name, optionsFor(k),
                option -> optionName(k, option), null, str(k), option -> {
                    form.addProperty(k, option);
                    changed();
                    rebuildKeep();
                }), null);
        line(hint(f, false), 0xFF95A1B8);
    }

    private void formsFor(FormGuide.Field f, Component name) {
        // Works like the requisite rows, but for any FORMS field, with the same no-duplicate
        // adding.
        String k = f.key();
        line(name, 0xFFFFFFFF);
        List<String> names = list(k);
        List<String> shown = new ArrayList<>();
        for (String n : names) shown.add(FormNames.reference(race, n).getString());
        line(names.isEmpty() ? t("edit.list_empty") : Component.m_237113_(String.join(", ", shown)), 0xFF20E0FF);
        buttonRow(t("edit.requisite_add"), Look.NORMAL, () -> addReference(k), null);
        if (!names.isEmpty()) buttonRow(t("edit.requisite_clear"), Look.NORMAL, () -> setList(k, List.of()), null);
        line(hint(f, false), 0xFF95A1B8);
    }

    // ---- special ---------------------------------------------------------

    private void specialFor(FormGuide.Field f, Component name) {
        // Any special key other than the two named here is edited as durationItemCosts.
        switch (f.key()) {
            case "mobEffects" -> {
                line(name, 0xFFFFFFFF);
                effectRows();
                line(hint(f, false), 0xFF95A1B8);
            }
            case "triggerItemCosts" -> {
                line(name, 0xFFFFFFFF);
                itemRows("triggerItemCosts", "count", 1, 64);
                line(hint(f, false), 0xFF95A1B8);
            }
            // The amount here is in seconds, from 1 to 86400.
            default -> {
                line(name, 0xFFFFFFFF);
                itemRows("durationItemCosts", "durationSeconds", 1, 86_400);
                line(hint(f, false), 0xFF95A1B8);
            }
        }
    }

    private void itemRows(String fieldKey, String amountKey, int min, int max) {
        // Each cost object is edited in place in the form's array, so typing changes the copy with
        // no write-back step.
        JsonArray list = array(fieldKey);
        for (int i = 0; i < list.size(); i++) {
            JsonObject cost = list.get(i).getAsJsonObject();
            int index = i;
            // One row per cost: an item box, an amount box and a remove button, laid out by
            // layout.
            rows.add(new FieldEditorScreen.Row(null) {
                final EditBox item;
                final EditBox amount;
                final UltraButton remove;

                {
                    // A non-empty itemId wins. Otherwise a tag is shown with a leading '#', and a
                    // cost with neither shows an empty box.
                    String id = cost.has("itemId") && !cost.get("itemId").getAsString().isEmpty()
                            ? cost.get("itemId").getAsString()
                            : cost.has("itemTag") && !cost.get("itemTag").getAsString().isEmpty()
                                    ? "#" + cost.get("itemTag").getAsString() : "";
                    item = add(box(id, 128));
                    // A leading '#' means a tag: "#x" stores itemTag x and clears itemId. Any
                    // other text stores itemId and clears itemTag.
                    item.m_94151_(value -> {
                        if (value.startsWith("#")) {
                            cost.addProperty("itemTag", value.substring(1));
                            cost.addProperty("itemId", "");
                        } else {
                            cost.addProperty("itemId", value);
                            cost.addProperty("itemTag", "");
                        }
                        changed();
                    });
                    amount = add(box(String.valueOf(cost.has(amountKey) ? cost.get(amountKey).getAsInt() : 1), 6));
                    // Only digits can be typed, so the amount can never be negative.
                    amount.m_94153_(text -> text.matches("[0-9]*"));
                    amount.m_94151_(value -> {
                        try {
                            int v = Integer.parseInt(value);
                            // Out-of-range values are coloured red and not stored; an empty box
                            // fails parsing and is also red.
                            boolean ok = v >= min && v <= max;
                            amount.m_94202_(ok ? 0xFFE0E0E0 : 0xFFFF6B6B);
                            if (ok) {
                                cost.addProperty(amountKey, v);
                                changed();
                            }
                        } catch (NumberFormatException failure) {
                            amount.m_94202_(0xFFFF6B6B);
                        }
                    });
                    // The index is taken at build time; the rebuild after a removal makes the rows
                    // again with new indexes.
                    remove = add(new UltraButton(0, 0, 18, 16, Component.m_237113_("x"), Look.DANGER, () -> {
                        list.remove(index);
                        changed();
                        rebuildKeep();
                    }));
                }

                @Override
                void layout(int x, int y, int width) {
                    // The item box takes what is left after the amount and remove controls, but is
                    // never narrower than 40.
                    item.m_252865_(x + 4);
                    item.m_253211_(y + 2);
                    item.m_93674_(Math.max(40, width - 4 - 50 - 26));
                    amount.m_252865_(x + width - 72);
                    amount.m_253211_(y + 2);
                    amount.m_93674_(44);
                    remove.m_252865_(x + width - 24);
                    remove.m_253211_(y + 2);
                }
            });
        }
        // A new cost starts as one diamond with empty tag and nbt fields.
        buttonRow(t("edit.add_item"), Look.NORMAL, () -> {
            JsonObject cost = new JsonObject();
            cost.addProperty("itemId", "minecraft:diamond");
            cost.addProperty("itemTag", "");
            cost.addProperty("nbt", "");
            cost.addProperty(amountKey, 1);
            // Only count-based costs get consume set to true.
            if ("count".equals(amountKey)) cost.addProperty("consume", true);
            list.add(cost);
            changed();
            rebuildKeep();
        }, null);
    }

    private void effectRows() {
        // Effect ids are checked against the effects catalogue as they are typed.
        JsonArray effects = array("mobEffects");
        List<String> ids = FormNames.catalogueList("effects");
        for (int i = 0; i < effects.size(); i++) {
            JsonObject effect = effects.get(i).getAsJsonObject();
            int index = i;
            rows.add(new FieldEditorScreen.Row(null) {
                final EditBox id;
                final UltraButton more;
                final EditBox amplifier;
                final EditBox duration;
                final UltraButton remove;

                {
                    id = add(box(effect.has("effectId") ? effect.get("effectId").getAsString() : "", 96));
                    // An id that is not in the catalogue is coloured red but is still stored.
                    id.m_94202_(ids.contains(id.m_94155_()) ? 0xFFE0E0E0 : 0xFFFF6B6B);
                    id.m_94151_(value -> {
                        effect.addProperty("effectId", value);
                        id.m_94202_(ids.contains(value) ? 0xFFE0E0E0 : 0xFFFF6B6B);
                        changed();
                    });
                    // The + button opens a ChoiceScreen over the effects catalogue and returns to
                    // this editor; a choice rebuilds so the id box shows it.
                    more = add(new UltraButton(0, 0, 18, 16, Component.m_237113_("+"), Look.NORMAL,
                            () -> Minecraft.m_91087_().m_91152_(new ChoiceScreen(FormEditorScreen.this,
                                    t("edit.effect"), ids, value -> {
                                        effect.addProperty("effectId", value);
                                        changed();
                                        rebuildKeep();
                                    }))));
                    amplifier = add(box(String.valueOf(effect.has("amplifier") ? effect.get("amplifier").getAsInt() : 0), 3));
                    amplifier.m_94153_(s -> s.matches("[0-9]*"));
                    amplifier.m_94151_(value -> {
                        try {
                            int v = Integer.parseInt(value);
                            // The amplifier must be 0 to 255; digits only, so it is never
                            // negative.
                            boolean ok = v <= 255;
                            amplifier.m_94202_(ok ? 0xFFE0E0E0 : 0xFFFF6B6B);
                            if (ok) {
                                effect.addProperty("amplifier", v);
                                changed();
                            }
                        } catch (NumberFormatException failure) {
                            amplifier.m_94202_(0xFFFF6B6B);
                        }
                    });
                    duration = add(box(String.valueOf(effect.has("durationTicks") ? effect.get("durationTicks").getAsInt() : -1), 8));
                    // A leading minus may be typed, so -1 can be entered.
                    duration.m_94153_(s -> s.matches("-?[0-9]*"));
                    // -1 means endless; otherwise 1 to 1,000,000 ticks.
                    duration.m_94151_(value -> {
                        try {
                            int v = Integer.parseInt(value);
                            // -1 is allowed for endless, as are 1 to 1000000; 0 and other
                            // negatives are red and not stored.
                            boolean ok = v == -1 || v >= 1 && v <= 1_000_000;
                            duration.m_94202_(ok ? 0xFFE0E0E0 : 0xFFFF6B6B);
                            if (ok) {
                                effect.addProperty("durationTicks", v);
                                changed();
                            }
                        } catch (NumberFormatException failure) {
                            duration.m_94202_(0xFFFF6B6B);
                        }
                    });
                    remove = add(new UltraButton(0, 0, 18, 16, Component.m_237113_("x"), Look.DANGER, () -> {
                        effects.remove(index);
                        changed();
                        rebuildKeep();
                    }));
                }

                @Override
                void layout(int x, int y, int width) {
                    // The id box takes the width left after the + button, amplifier, duration and
                    // remove controls, with a minimum of 30.
                    int idW = Math.max(30, width - 4 - 22 - 34 - 50 - 26);
                    id.m_252865_(x + 4);
                    id.m_253211_(y + 2);
                    id.m_93674_(idW);
                    more.m_252865_(x + 4 + idW + 2);
                    more.m_253211_(y + 2);
                    amplifier.m_252865_(x + width - 104);
                    amplifier.m_253211_(y + 2);
                    amplifier.m_93674_(28);
                    duration.m_252865_(x + width - 72);
                    duration.m_253211_(y + 2);
                    duration.m_93674_(44);
                    remove.m_252865_(x + width - 24);
                    remove.m_253211_(y + 2);
                }
            });
        }
        // The add button is hidden once there are 16 effects.
        if (effects.size() < 16) {
            buttonRow(t("edit.add_effect"), Look.NORMAL, () -> {
                JsonObject effect = new JsonObject();
                effect.addProperty("effectId", "minecraft:speed");
                effect.addProperty("amplifier", 0);
                effect.addProperty("durationTicks", -1);
                effect.addProperty("ambient", false);
                effect.addProperty("visible", true);
                effect.addProperty("showIcon", true);
                effects.add(effect);
                changed();
                rebuildKeep();
            }, null);
        }
        line(t("edit.effects_columns"), 0xFF95A1B8);
    }

    // ---- driving the open editor ---------------------------------------

    /** Opens the named section on the open editor. */
    public static void showTab(String name) {
        // Does nothing unless this editor is the open screen.
        if (Minecraft.m_91087_().f_91080_ instanceof FormEditorScreen editor) {
            String n = name.toLowerCase(Locale.ROOT);
            // "identity" and "simple" open simple mode; every other name opens all-settings mode.
            editor.all = !n.equals("identity") && !n.equals("simple");
            editor.query = "";
            // Names are matched case-insensitively, so "Dodge" opens STRENGTH and an unknown name
            // opens NAME.
            editor.section = switch (n) {
                case "colors", "colours", "aura", "looks" -> FormGuide.Section.LOOKS;
                case "stats", "dodge", "buffs", "strength" -> FormGuide.Section.STRENGTH;
                case "drains", "costs" -> FormGuide.Section.COSTS;
                case "mastery" -> FormGuide.Section.MASTERY;
                case "shader", "advanced" -> FormGuide.Section.ADVANCED;
                default -> FormGuide.Section.NAME;
            };
            editor.serial++;
            editor.m_232761_();
        }
    }

    /** Sets a field on the open editor and saves. */
    public static void auditEdit(String field, Object value, String displayName) {
        // Writes straight into the form copy, then runs changed and saves at once.
        if (Minecraft.m_91087_().f_91080_ instanceof FormEditorScreen editor) {
            // Numbers are stored as JSON numbers; anything else is stored as its string form.
            if (value instanceof Number number) editor.form.addProperty(field, number);
            else editor.form.addProperty(field, String.valueOf(value));
            // A null name keeps the current shown name.
            if (displayName != null) editor.displayName = displayName;
            editor.changed();
            editor.save();
        }
    }

    /** Sets the shown name and applies a strength preset, without saving. */
    public static void auditTouch(String displayName, int strength) {
        // Sets state directly without changed(), so the message and flag signature are left as
        // they were.
        if (Minecraft.m_91087_().f_91080_ instanceof FormEditorScreen editor) {
            editor.displayName = displayName;
            if (strength >= 0) FormGuide.applyStrength(editor.form, FormGuide.STRENGTHS.get(strength));
            // Marked dirty so revert is enabled and try is blocked after the rebuild.
            editor.dirty = true;
            editor.previewDirty = true;
            editor.m_232761_();
        }
    }

    /** Switches to all settings and searches for the text. */
    public static void auditSearch(String text) {
        // The query goes through matches, so the page lists matching fields from every section.
        if (Minecraft.m_91087_().f_91080_ instanceof FormEditorScreen editor) {
            editor.all = true;
            editor.query = text;
            editor.serial++;
            editor.m_232761_();
        }
    }

    /** Fills the open editor with values that break several rules. */
    public static void auditBreak() {
        // Writes values into the copy and rebuilds without changed(), so the flags are recomputed
        // on the next build.
        if (Minecraft.m_91087_().f_91080_ instanceof FormEditorScreen editor) {
            editor.form.addProperty("unlockOnSkillLevel", 0);
            editor.form.addProperty("energyDrain", 0.45);
            editor.form.addProperty("speedMultiplier", 0.8);
            editor.form.addProperty("formRequisite", editor.groupName + ".nothing");
            editor.form.addProperty("unlockOnMastery", 0);
            editor.dirty = true;
            editor.m_232761_();
        }
    }

    // ---- saving ----------------------------------------------------------

    private void save() {
        // Saving needs either a key or a shown name; a new form with a blank name stops at an
        // error.
        String saveKey = key;
        if (saveKey.isEmpty()) {
            // The error is shown by rebuilding the page, and nothing is sent.
            if (displayName.isBlank()) {
                errors = List.of(t("err.form_empty"));
                serial++;
                m_232761_();
                return;
            }
            // A new form's key is made from its shown name, unique within the file.
            Set<String> used = new HashSet<>();
            if (file.has("forms")) used.addAll(file.getAsJsonObject("forms").keySet());
            // The made key is kept in key, so the reload after the answer looks the form up under
            // it, and a repeated save uses it again.
            saveKey = key = FormGuide.unique(displayName, used, 32, "form");
        }

        // The request carries the key, a deep copy of the form, the shown name and the dodge
        // block. The copy keeps later edits out of the request already built.
        JsonObject request = new JsonObject();
        request.addProperty("key", saveKey);
        request.add("form", form.deepCopy());
        request.addProperty("displayName", displayName);
        JsonObject dodge = new JsonObject();
        dodge.addProperty("chance", dodgeChance);
        dodge.addProperty("staminaCost", dodgeStamina);
        dodge.addProperty("cooldownTicks", dodgeCooldown);
        request.add("dodge", dodge);
        // Without a price list the price is always sent as -1.
        request.addProperty("unlockCost", prices != null ? unlockCost : -1L);
        // A listed level with no price is marked not for sale.
        int level = (int) num("unlockOnSkillLevel");
        if (prices != null && unlockCost < 0 && level >= 1 && level <= prices.size()) request.addProperty("notForSale", true);
        // Action 2 saves. originalKey tells the server which entry is replaced, or that the form
        // is new.
        UtilitiesClient.request(2, path, originalKey, request.toString());
    }

    // ---- answers from the server -----------------------------------------

    @Override
    public void group(JsonObject group, Component answer) {
        // A group with no path gets an empty string, which never equals a pending look path.
        String answered = group.has("path") ? group.get("path").getAsString() : "";

        // The answer to a copy-look request: merge the look fields into the form and keep the rest.
        if (pendingLook != null && answered.equals(pendingLook)) {
            pendingLook = null;
            // A missing forms map is treated as empty, so the merge finds nothing and no change is
            // made.
            JsonObject forms = group.getAsJsonObject("file").has("forms")
                    ? group.getAsJsonObject("file").getAsJsonObject("forms") : new JsonObject();
            // If the source form is not found, pendingLook is still cleared and the copy is left
            // as it was.
            if (lookFrom != null && forms.has(lookFrom) && forms.get(lookFrom).isJsonObject()) {
                JsonObject source = forms.getAsJsonObject(lookFrom);
                // Only look keys present in the source are copied, each as a deep copy so later
                // edits do not reach the answer.
                for (String k : LOOK_KEYS) if (source.has(k)) form.add(k, source.get(k).deepCopy());
                // Aura types, animations and models not in the catalogue fall back to the defaults.
                JsonObject defaults = GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
                for (String k : new String[]{"auraType", "extraAuraType"}) {
                    // Aura types are checked in lowercase; animations and models are checked
                    // exactly as written.
                    if (!str(k).isEmpty() && !FormNames.catalogueList("auraTypes").contains(str(k).toLowerCase(Locale.ROOT))) {
                        form.add(k, defaults.get(k).deepCopy());
                    }
                }
                if (!str("transformationAnimation").isEmpty()
                        && !FormNames.catalogueList("animations").contains(str("transformationAnimation"))) {
                    form.add("transformationAnimation", defaults.get("transformationAnimation").deepCopy());
                }
                // A model that is not in the catalogue is cleared to empty rather than set to the
                // default.
                if (!str("customModel").isEmpty() && !FormNames.catalogueList("models").contains(str("customModel"))) {
                    form.addProperty("customModel", "");
                }
                changed();
                rebuildKeep();
            }
            // A look answer leaves errors, message and lastAction untouched.
            return;
        }

        // A try or undo answer while there are unsaved edits keeps the edits and only shows the answer.
        boolean tryAnswer = "try".equals(lastAction) || "undo".equals(lastAction);
        if (tryAnswer && dirty) {
            message = answer;
            errors = List.of();
            // The server's word on whether the form is being tried wins; otherwise go by the action.
            tried = group.has("trying") ? group.get("trying").getAsBoolean() : "try".equals(lastAction);
            lastAction = "";
            serial++;
            m_232761_();
            return;
        }

        // Passing key lets a freshly saved new form reload under its made key. If the file lacks
        // that key, load treats the form as new again.
        String saved = key;
        // Reloading drops all unsaved edits, which is what revert relies on.
        load(group, saved);
        errors = List.of();
        message = answer;
        // The server's trying value wins when present. Otherwise try means true, undo means false,
        // and any other answer keeps the current value.
        tried = group.has("trying") ? group.get("trying").getAsBoolean()
                : "try".equals(lastAction) ? true
                : "undo".equals(lastAction) ? false : tried;
        lastAction = "";
        serial++;
        m_232761_();
    }

    @Override
    public void catalogue(JsonObject catalogue) {
    }

    @Override
    public void errors(List<Component> errors) {
        this.errors = errors;
        message = null;
        pendingLook = null;
        serial++;
        m_232761_();
    }

    // ---- the avatar ------------------------------------------------------

    @Override
    public void m_86600_() {
        // The preview gets the copy at most once per tick, however many edits happened since the
        // last one.
        super.m_86600_();
        if (previewDirty) {
            previewDirty = false;
            FormPreview.apply(race, previewForm());
        }
    }

    /** The form the preview shows. */
    private JsonObject previewForm() {
        // Returns the live copy itself, so the preview sees the same object the edits change.
        return form;
    }

    // ---- drawing ---------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int pointerX, int pointerY, float partial) {
        // Pointer positions are turned into UI coordinates before drawing, and those are passed on
        // to the widgets.
        m_280273_(graphics);
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(graphics);
        Component where = t("edit.where_title", raceName(), lineName(), formShown());
        // If the full title is wider than the pane minus 60, only the form's name is shown.
        if (UltraUi.width(f_96547_, where) > w - 60) where = formShown();
        shell(graphics, where);
        drawRows(graphics);

        if (!all) {
            UltraUi.inset(graphics, px, py, pw, ph);
            UltraUi.centered(graphics, f_96547_, t("create.preview"), px + pw / 2, py + 4, 0xFFFFD35A);
            // The preview scale is half the usable height minus 4, kept between 20 and 60; a box
            // 200 high gives 81, which is cut to 60.
            int scale = Math.max(20, Math.min(60, (ph - 30) / 2 - 4));
            UltraUi.scissor(graphics, px + 1, py + 14, px + pw - 1, py + ph - 1);
            FormPreview.render(graphics, px + pw / 2, py + ph - 10, scale, px + pw / 2 - mx, py + ph / 2 - my);
            graphics.m_280618_();
        }

        // Widgets are drawn with the converted pointer; the badges come after so they cover the
        // section buttons.
        super.m_88315_(graphics, mx, my, partial);
        // Flag counts are drawn over the section buttons.
        if (all) {
            // Each badge holds x, y and the count, saved by buildAllLayout.
            for (int[] badge : badges) {
                UltraUi.plain(graphics, f_96547_, Component.m_237113_(String.valueOf(badge[2])), badge[0], badge[1], 0xFFFFC857);
            }
        }
        endUiScale(graphics);
    }

    @Override
    public void m_7379_() {
        // The preview is cleared before leaving, so it does not keep showing this form.
        FormPreview.clear();
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

}

/*
 * Walks the player through making a new form line in five pages, WHAT, STRENGTH, LOOK, SUMMARY and
 * DONE, which are kept in step and built again by the init override each time the screen is
 * rebuilt. Input is kept in plain fields, and each build shows it as rows through GuidedScreen
 * helpers. Create sends one JSON request through UtilitiesClient, and the answers come back
 * through group or errors. A flag set before each request tells group which answer is expected.
 * Only the LOOK page shows a live model, which the per-tick method applies or clears.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraUi;
import com.cysator.utilities.FormGuide;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Step-by-step builder for a new line of forms: names, strength and price, look and colours, a summary,
 *  and finally the made line, which can be tried, undone or opened in the editor. */
@OnlyIn(Dist.CLIENT)
public class FormLineScreen extends GuidedScreen implements UtilitiesClient.UtilitiesListener {

    private static final Gson GSON = new Gson();
    /**
     * Upper bound on forms in a line; the form name and strength arrays are sized to match it.
     */
    private static final int MAX = 5;

    private enum Step { WHAT, STRENGTH, LOOK, SUMMARY, DONE }

    private final Screen browser;
    private Step step = Step.WHAT;

    // What you want
    private String race = "";
    private String name = "";
    private int count = 3;
    private final String[] formNames = {"", "", "", "", ""};
    /**
     * Each entry is an index into FormGuide.STRENGTHS, so by default form i starts at strength i.
     */
    private final int[] strength = {0, 1, 2, 3, 4};
    /**
     * A null entry means no price was typed, so price() falls back to the suggested price.
     */
    private final String[] priceText = new String[MAX];
    private final EditBox[] priceBoxes = new EditBox[MAX];
    // Look and colours
    private String lookGroup = "";
    private String lookForm = "";
    private JsonObject lookJson;
    private String aura = "", hair = "", eyes = "";
    // Built
    private boolean showErrors;
    /**
     * waiting blocks the summary buttons until the create answer or an error arrives. wantEditor
     * makes the next matching answer open the editor instead of showing a page. previewDirty asks
     * the next tick to apply the preview again.
     */
    private boolean waiting, wantEditor, previewDirty = true, previewShown, tried;
    private String madePath = "", validity = "", lastAction = "";
    /**
     * Raised on every page change or error, so page() returns a new key even when the step stays
     * the same.
     */
    private int serial;
    /**
     * Path of the group whose look answer is awaited; group() matches answers against it and then
     * clears it.
     */
    private String pendingLook;
    private List<Component> problems = List.of();
    private Component message;
    private final List<String> madeForms = new ArrayList<>();
    private WrapList races;
    /**
     * Snapshot taken while the race list is built, so the index a row click gives maps back to the
     * same race id.
     */
    private List<String> raceIds = List.of();
    // Look preview area
    private int px, py, pw, ph;

    public FormLineScreen(Screen browser, String race) {
        super(Component.m_237115_("gui.cysator.forms.create.title"));
        this.browser = browser;
        // Null or "*stack" become empty, and the next build then replaces the empty race with
        // defaultRace().
        this.race = race == null || "*stack".equals(race) ? "" : race;
    }

    private static Component t(String key, Object... a) {
        return Component.m_237110_("gui.cysator.forms." + key, a);
    }

    private String formName(int i) {
        return formNames[i].strip();
    }

    /** A price you typed, or the suggestion it came from. {@code -1} means what you typed is not a number. */
    private long price(int i) {
        if (priceText[i] == null) {
            // The suggestion depends on the strengths of all picked forms. For example, with count
            // 3 and strength {0,2,2,3,4}, picked is [0,2,2], and form 1 gets
            // defaultPrices([0,2,2])[1].
            int[] picked = new int[count];
            System.arraycopy(strength, 0, picked, 0, count);
            return FormGuide.defaultPrices(picked)[i];
        }
        try {
            return Long.parseLong(priceText[i]);
        } catch (NumberFormatException nope) {
            return -1L;
        }
    }

    private Component raceName() {
        return FormNames.race(race);
    }

    private String lineId() {
        // Passes the line name, the names of the race's existing groups, a limit of 32 and the
        // fallback "line" to FormGuide.unique.
        return FormGuide.unique(name, FormNames.groupNames(race), 32, "line");
    }

    private String skillId() {
        return FormGuide.skillId(name, FormNames.skillIds(), 32);
    }

    private List<String> formIds() {
        // Each id is added to used before the next form is named, so two forms in this line get
        // different ids from FormGuide.unique.
        Set<String> used = new HashSet<>();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String id = FormGuide.unique(formName(i), used, 32, "form");
            used.add(id);
            out.add(id);
        }
        return out;
    }

    /** The mistakes on the first page: one entry for the line name, then one per form; empty means none. */
    private List<String> whatErrors() {
        List<String> out = new ArrayList<>();
        // Slot 0 is always present and is either "name" or empty, so slot i+1 always belongs to
        // form i.
        out.add(name.isBlank() ? "name" : "");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Names are compared after strip and lower case. For example, "Kai" and " kai " give
            // "same" for the second one, and a blank name gives "empty".
            String n = formName(i).toLowerCase(Locale.ROOT);
            if (n.isEmpty()) out.add("empty");
            else if (!seen.add(n)) out.add("same");
            else out.add("");
        }
        return out;
    }

    private boolean priceErrors() {
        for (int i = 0; i < count; i++) {
            if (price(i) < 0L || price(i) > 2_000_000_000L) return true;
            // Only on the STRENGTH page are the live box texts checked too, because the boxes
            // stored in priceBoxes belong to that page's build.
            if (step == Step.STRENGTH && priceBoxes[i] != null
                    && parse(priceBoxes[i].m_94155_(), 0, 2_000_000_000d, true) == null) return true;
        }
        return false;
    }

    private JsonObject previewForm() {
        JsonObject form = lookJson != null ? lookJson.deepCopy()
                : GSON.toJsonTree(new FormConfig.FormData()).getAsJsonObject();
        if (!aura.isEmpty()) form.addProperty("auraColor", aura);
        if (!hair.isEmpty()) form.addProperty("hairColor", hair);
        if (!eyes.isEmpty()) {
            form.addProperty("eye1Color", eyes);
            form.addProperty("eye2Color", eyes);
        }
        return form;
    }

    @Override
    protected String page() {
        return step.name() + serial;
    }

    @Override
    protected void changed() {
        previewDirty = true;
        if (step == Step.WHAT || step == Step.STRENGTH) {
            // Example: errors ["", "", "same"] with no price errors give ",,samefalse". Any edit
            // that changes this string triggers a rebuild.
            String now = String.join(",", whatErrors()) + priceErrors();
            // Rebuild only when the set of mistakes has changed, so shown errors stay current.
            if (!now.equals(validity)) {
                validity = now;
                if (showErrors) rebuildKeep();
            }
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        rows.clear();
        pane(400, 254);
        // Checked on every build, so a race that has gone from FormNames.raceIds is swapped for
        // the player's own race or the first one listed.
        if (race.isEmpty() || !FormNames.raceIds().contains(race)) race = defaultRace();
        switch (step) {
            case WHAT -> buildWhat();
            case STRENGTH -> buildStrength();
            case LOOK -> buildLook();
            case SUMMARY -> buildSummary();
            case DONE -> buildDone();
        }
        placeRows();
    }

    private String defaultRace() {
        List<String> ids = FormNames.raceIds();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The race name is lower-cased before it is compared, and is used only when it is in
            // the known ids. Otherwise the first id is used, or an empty string when no race
            // exists.
            String own = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                    .map(d -> d.getCharacter().getRaceName()).orElse("");
            if (own != null && ids.contains(own.toLowerCase(Locale.ROOT))) return own.toLowerCase(Locale.ROOT);
        }
        return ids.isEmpty() ? "" : ids.get(0);
    }

    private Component stepTitle() {
        Component full = switch (step) {
            case WHAT -> t("create.step", 1, t("create.step1"));
            case STRENGTH -> t("create.step", 2, t("create.step2"));
            case LOOK -> t("create.step", 3, t("create.step3"));
            case SUMMARY -> t("create.summary_title");
            case DONE -> t("create.done_title");
        };
        // The fallback is used when the full title is wider than the pane minus 60. SUMMARY and
        // DONE have no short title and keep the full one.
        if (UltraUi.width(f_96547_, full) <= w - 60) return full;
        return switch (step) {          // Too wide: fall back to the short step title
            case WHAT -> t("create.step1");
            case STRENGTH -> t("create.step2");
            case LOOK -> t("create.step3");
            default -> full;
        };
    }

    private Foot back(Step to) {
        return Foot.of(Component.m_237115_("gui.cysator.angel_staff.back"), UltraUi.Look.NORMAL,
                () -> {
                    // A null target leaves for the browser screen, which is the back button on the
                    // first page.
                    if (to == null) leave();
                    else show(to);
                });
    }

    private void show(Step next) {
        step = next;
        // Errors are hidden again on each new page, so they only appear after Next has been
        // pressed there.
        showErrors = false;
        problems = List.of();
        serial++;
        // Triggers a rebuild, so init builds the page for the new step.
        m_232761_();
    }

    private void problemRows() {
        if (!problems.isEmpty()) {
            problems(problems);
            gap(4);
        }
    }

    // ---- What you want ----

    private void buildWhat() {
        footer(back(null),
                List.of(Foot.of(t("next"), UltraUi.Look.ACCENT, this::fromWhat)));
        // Example: w = 300 gives 102, which is under the 116 cap. The form fields start to the
        // right of this list width plus margins.
        int listW = Math.min(116, w * 34 / 100);
        area(40, 12 + listW + 8, w - 24 - listW - 8);
        raceIds = FormNames.raceIds();
        int listTop = top + 54;
        races = new WrapList(left + 12, listTop, listW, top + h - 6 - footerH - 4 - listTop,
                r -> {
                    // Looks belong to one race's groups, so changing the race drops the chosen
                    // look and its loaded JSON.
                    race = raceIds.get(r);
                    lookGroup = "";
                    lookForm = "";
                    lookJson = null;
                    previewDirty = true;
                });
        List<WrapList.Row> raceRows = new ArrayList<>();
        int chosen = -1;
        for (int i = 0; i < raceIds.size(); i++) {
            raceRows.add(new WrapList.Row(FormNames.race(raceIds.get(i)), null, -1, false));
            if (raceIds.get(i).equals(race)) chosen = i;
        }
        races.setRows(raceRows);
        races.select(chosen);
        List<String> errors = whatErrors();
        // Stored at build time so changed() compares later edits against the state that is now
        // shown.
        validity = String.join(",", errors) + priceErrors();
        problemRows();
        line(t("create.intro"), 0xFF95A1B8);
        textField("name", t("create.line_name"), name, 40, null, s -> name = s, null);
        if (showErrors && !errors.get(0).isEmpty()) line(t("err.name_empty"), 0xFFFF6B6B);
        gap(2);
        List<Component> numbers = new ArrayList<>();
        for (int i = 1; i <= MAX; i++) numbers.add(Component.m_237113_(String.valueOf(i)));
        line(t("create.how_many"), 0xFFFFFFFF);
        chips("count", numbers, () -> count - 1, c -> {
            // Chip index 0 stands for one form, so index c means c+1 forms.
            count = c + 1;
            rebuildKeep();
        }); // Rebuilt so the per-form rows below match the new count.
        for (int i = 0; i < count; i++) {
            int index = i;
            textField("form" + i, t("create.form_name", i + 1), formNames[i], 40, null, s -> formNames[index] = s, null);
            if (showErrors && !errors.get(i + 1).isEmpty()) {
                line(t("err." + ("same".equals(errors.get(i + 1)) ? "form_same" : "form_empty")), 0xFFFF6B6B);
            }
        }
    }

    private void fromWhat() {
        showErrors = true;
        // Stays on the page with errors shown when the race is empty or any slot from whatErrors
        // is not empty.
        boolean ok = race != null && !race.isEmpty() && whatErrors().stream().allMatch(String::isEmpty);
        if (ok) show(Step.STRENGTH);
        else rebuildKeep();
    }

    // ---- How strong ----

    private void buildStrength() {
        footer(back(Step.WHAT), List.of(Foot.of(t("next"), UltraUi.Look.ACCENT, this::fromStrength)));
        area(40, 12, w - 24);
        problemRows();
        line(t("create.intro2"), 0xFF95A1B8);
        List<Component> names = new ArrayList<>();
        for (FormGuide.Strength s : FormGuide.STRENGTHS) names.add(Component.m_237115_(s.nameKey()));
        for (int i = 0; i < count; i++) {
            int index = i;
            heading(t("create.form_title", i + 1, Component.m_237113_(formName(i))));
            chips("strength" + i, names, () -> strength[index], n -> {
                strength[index] = n;
                rebuildKeep(); // The suggested price and the readout follow the chip you just pressed.
            });
            line(FormGuide.describe(FormGuide.STRENGTHS.get(strength[i]), FormNames.baseline()), 0xFF20E0FF);
            // Only a warning; the next button does not check strength order.
            if (i > 0 && strength[i] < strength[i - 1]) line(t("create.weaker", i + 1), 0xFFFFC857);
            priceBoxes[i] = numberField("price" + i, t("create.price"), price(i), 0, 2_000_000_000d, true,
                    d -> priceText[index] = String.valueOf((long) d), t("create.price_hint"));
        }
        gap(4);
        line(t("create.order"), 0xFF95A1B8);
    }

    private void fromStrength() {
        showErrors = true;
        if (priceErrors()) {
            rebuildKeep();
            return;
        }
        show(Step.LOOK);
    }

    // ---- What it looks like ----

    private void buildLook() {
        footer(back(Step.STRENGTH), List.of(Foot.of(t("next"), UltraUi.Look.ACCENT, () -> show(Step.SUMMARY))));
        // The preview width is w*32/100 held between 96 and 132. For example, w = 400 gives 128,
        // and w = 250 gives 96.
        pw = Math.max(96, Math.min(132, w * 32 / 100));
        area(40, 12, w - 24 - pw - 8);
        px = left + w - 12 - pw;
        // Copied after area() so the preview box lines up with the row area beside it.
        py = fy;
        ph = fh;
        problemRows();
        line(t("create.intro3"), 0xFF95A1B8);
        heading(t("create.looks_like"));
        line(lookForm.isEmpty() ? t("create.plain") : lookName(lookGroup, lookForm), 0xFFFFFFFF);
        buttonRow(t("create.pick_look"), UltraUi.Look.NORMAL, this::pickLook, null);
        gap(4);
        heading(t("create.colours"));
        Component fromLook = t("create.from_look");
        colourRow("aura", t("create.aura"), () -> aura, s -> aura = s, true, fromLook);
        colourRow("hair", t("create.hair"), () -> hair, s -> hair = s, true, fromLook);
        colourRow("eyes", t("create.eyes"), () -> eyes, s -> eyes = s, true, fromLook);
    }

    private Component lookName(String group, String form) {
        return FormNames.form(race, group, form);
    }

    private void pickLook() {
        List<String> options = new ArrayList<>();
        // The empty option stands for a plain look. All other options are "group.form", with the
        // group in lower case.
        options.add("");
        for (JsonElement g : FormNames.groups(race)) {
            String group = g.getAsJsonObject().get("group").getAsString().toLowerCase(Locale.ROOT);
            for (JsonElement f : g.getAsJsonObject().getAsJsonArray("forms")) {
                options.add(group + "." + f.getAsString());
            }
        }
        choose(t("create.pick_look_title"), options,
                o -> {
                    if (o.isEmpty()) return t("create.plain");
                    int dot = o.indexOf('.');
                    // The split is at the first dot, so everything after it is the form key.
                    return lookName(o.substring(0, dot), o.substring(dot + 1));
                },
                o -> {
                    if (o.isEmpty()) return t("create.plain_detail");
                    String g = o.substring(0, o.indexOf('.'));
                    for (JsonElement x : FormNames.groups(race)) {
                        if (x.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(g)) {
                            return FormNames.line(race, x.getAsJsonObject());
                        }
                    }
                    return null;
                },
                lookForm.isEmpty() ? "" : lookGroup + "." + lookForm,
                o -> {
                    if (o.isEmpty()) {
                        lookGroup = "";
                        lookForm = "";
                        lookJson = null;
                        previewDirty = true;
                        return;
                    }
                    int dot = o.indexOf('.');
                    lookGroup = o.substring(0, dot);
                    lookForm = o.substring(dot + 1);
                    for (JsonElement x : FormNames.groups(race)) {
                        if (x.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(lookGroup)) {
                            pendingLook = x.getAsJsonObject().get("path").getAsString();
                            // The look JSON comes back later through group(), matched by
                            // pendingLook. Until then, lookJson keeps its earlier value.
                            UtilitiesClient.request(1, pendingLook, "", "");
                        }
                    }
                });
    }

    // ---- The summary ----

    private void whereLines() {
        line(t("sum.where", raceName(), Component.m_237113_(name.strip())), 0xFFD5DCEC);
        line(t("sum.order"), 0xFFD5DCEC);
    }

    private void buildSummary() {
        Component blocked = waiting ? t("sum.waiting") : null;
        footer(back(Step.LOOK), List.of(
                new Foot(t("sum.fine_tune"), UltraUi.Look.NORMAL, () -> create(true), blocked),
                new Foot(t("sum.create"), UltraUi.Look.ACCENT, () -> create(false), blocked)));
        area(40, 12, w - 24);
        problemRows();
        heading(t("sum.heading", Component.m_237113_(name.strip()), raceName()));
        List<String> ids = formIds();
        for (int i = 0; i < count; i++) {
            FormGuide.Strength s = FormGuide.STRENGTHS.get(strength[i]);
            line(t("sum.form", i + 1, Component.m_237113_(formName(i)),
                    Component.m_237115_(s.nameKey()), FormGuide.num(price(i))), 0xFFFFFFFF);
        }
        gap(4);
        heading(t("sum.where_title"));
        whereLines();
        line(t("sum.look", lookForm.isEmpty() ? t("create.plain") : lookName(lookGroup, lookForm)), 0xFFD5DCEC);
        gap(4);
        line(t("sum.ids", lineId(), skillId(), String.join(", ", ids)), 0xFF95A1B8);
        if (waiting) line(t("sum.waiting"), 0xFF20E0FF);
    }

    private JsonObject request() {
        // Payload: the line name, a forms array of name, strength index and price, an optional
        // look with a group path and form key, and the three colours. Empty colours are sent as
        // empty strings.
        JsonObject j = new JsonObject();
        j.addProperty("name", name.strip());
        JsonArray forms = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject f = new JsonObject();
            f.addProperty("name", formName(i));
            f.addProperty("strength", strength[i]);
            f.addProperty("price", price(i));
            forms.add(f);
        }
        j.add("forms", forms);
        // The look is added only if the chosen group is still listed for the race.
        if (!lookForm.isEmpty()) {
            for (JsonElement g : FormNames.groups(race)) {
                if (g.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(lookGroup)) {
                    JsonObject look = new JsonObject();
                    look.addProperty("path", g.getAsJsonObject().get("path").getAsString());
                    look.addProperty("form", lookForm);
                    j.add("look", look);
                }
            }
        }
        j.addProperty("aura", aura);
        j.addProperty("hair", hair);
        j.addProperty("eyes", eyes);
        return j;
    }

    private void create(boolean thenEdit) {
        // Set before the request so the footer is built with the blocked reason and the answer is
        // routed to the creation branch of group().
        waiting = true;
        wantEditor = thenEdit;
        problems = List.of();
        UtilitiesClient.request(6, race, "", request().toString());
        m_232761_();
    }

    // ---- The made line ----

    private void buildDone() {
        Component noTry = t("done.not_tried");
        footer(null, List.of(
                Foot.of(t("done.try"), UltraUi.Look.NORMAL, () -> act(7, "try")),
                new Foot(t("done.undo"), UltraUi.Look.NORMAL, () -> act(8, "undo"), tried ? null : noTry),
                Foot.of(t("done.edit"), UltraUi.Look.NORMAL, () -> {
                    // The editor opens once group() receives the re-read of madePath.
                    wantEditor = true;
                    UtilitiesClient.request(1, madePath, "", "");
                }),
                Foot.of(t("done.done"), UltraUi.Look.ACCENT, this::leaveMade)));
        area(40, 12, w - 24);
        problemRows();
        heading(t("done.heading", Component.m_237113_(name.strip())));
        if (message != null) line(message, 0xFF74F5A2);
        whereLines();
        line(t("done.try_note"), 0xFF95A1B8);
    }

    /** Asks the server to try or undo the made line; its answer comes back through {@link #group}. */
    private void act(int action, String what) {
        lastAction = what;
        problems = List.of();
        // Both try and undo name the first form key of the made line, or an empty string if none
        // came back.
        UtilitiesClient.request(action, madePath, madeForms.isEmpty() ? "" : madeForms.get(0), "");
    }

    private void leaveMade() {
        FormPreview.clear();
        // Only a FormBrowserScreen can be told which entry to select; any other browser screen is
        // just shown again.
        if (browser instanceof FormBrowserScreen list && !madeForms.isEmpty()) {
            list.select(race, madePath, madeForms.get(0));
        }
        Minecraft.m_91087_().m_91152_(browser);
    }

    private void leave() {
        FormPreview.clear();
        Minecraft.m_91087_().m_91152_(browser);
    }

    // ---- Server -> client ----

    @Override
    public void group(JsonObject group, Component answer) {
        // Answers are checked in a fixed order: first an awaited look, then a create answer, then
        // a re-read of the made line. An answer that fits none of these is ignored.
        String path = group.has("path") ? group.get("path").getAsString() : "";
        if (pendingLook != null && path.equals(pendingLook)) {
            pendingLook = null;
            JsonObject forms = group.getAsJsonObject("file").has("forms")
                    ? group.getAsJsonObject("file").getAsJsonObject("forms") : new JsonObject();
            // If the group has no such form, or the form entry is not an object, lookJson becomes
            // null and the preview falls back to default form data.
            lookJson = forms.has(lookForm) && forms.get(lookForm).isJsonObject()
                    ? forms.getAsJsonObject(lookForm).deepCopy() : null;
            previewDirty = true;
            return;
        }
        if (waiting) {
            waiting = false;
            madePath = path;
            madeForms.clear();
            JsonObject forms = group.getAsJsonObject("file").has("forms")
                    ? group.getAsJsonObject("file").getAsJsonObject("forms") : new JsonObject();
            // The keys follow the order of the JsonObject, and the first key is the form used for
            // try, undo and the editor.
            forms.keySet().forEach(madeForms::add);
            if (wantEditor) {
                wantEditor = false;
                FormPreview.clear();
                Minecraft.m_91087_().m_91152_(
                        new FormEditorScreen(browser, group, madeForms.isEmpty() ? null : madeForms.get(0)));
                return;
            }
            message = answer;            // The server's own sentence about the new line
            tried = group.has("trying") && group.get("trying").getAsBoolean();
            step = Step.DONE;
            serial++;
            m_232761_();
            return;
        }
        if (step == Step.DONE && path.equals(madePath)) { // The re-read after a try/undo or an edit request
            if (wantEditor) {
                wantEditor = false;
                FormPreview.clear();
                Minecraft.m_91087_().m_91152_(
                        new FormEditorScreen(browser, group, madeForms.isEmpty() ? null : madeForms.get(0)));
                return;
            }
            // When the answer has no "trying" field, the state is inferred from the last button:
            // "try" means it is being tried, and "undo" means it is not.
            tried = group.has("trying") ? group.get("trying").getAsBoolean() : "try".equals(lastAction);
            message = answer;
            m_232761_();
        }
    }

    @Override
    public void errors(List<Component> e) {
        // Clears every pending flag so the buttons work again and a late answer is not taken for
        // the failed request.
        waiting = false;
        wantEditor = false;
        pendingLook = null;
        problems = e;
        serial++;
        m_232761_();
    }

    // ---- Render ----

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (step == Step.LOOK) {
            // The preview is applied from the tick, and only when something changed, rather than
            // on every frame.
            if (previewDirty) {
                previewDirty = false;
                FormPreview.apply(race, previewForm());
                previewShown = true;
            }
        } else if (previewShown) {
            // Leaving the LOOK page clears the preview and marks it dirty, so coming back applies
            // it again.
            FormPreview.clear();
            previewShown = false;
            previewDirty = true;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        // Mouse positions are changed to UI coordinates before anything is drawn or hit-tested,
        // matching the scale started by beginUiScale.
        mx = (int) toUiX(mx);
        my = (int) toUiY(my);
        beginUiScale(g);
        shell(g, stepTitle());
        if (step == Step.WHAT) {
            UltraUi.plain(g, f_96547_, t("create.whose"), left + 14, top + 42, 0xFFFFFFFF);
            races.render(g, mx, my);
        }
        drawRows(g);
        if (step == Step.LOOK) {
            UltraUi.inset(g, px, py, pw, ph);
            UltraUi.centered(g, f_96547_, t("create.preview"), px + pw / 2, py + 4, 0xFFFFD35A);
            // The model scale is (ph - 30) / 2 - 4 held between 20 and 60. For example, ph = 200
            // gives 81, which is capped to 60, and ph = 80 gives 21.
            int scale = Math.max(20, Math.min(60, (ph - 30) / 2 - 4));
            // Clips the model to the inside of the box, below the title.
            UltraUi.scissor(g, px + 1, py + 14, px + pw - 1, py + ph - 1);
            FormPreview.render(g, px + pw / 2, py + ph - 10, scale, (px + pw / 2 - mx), (py + ph / 2 - my));
            g.m_280618_();
        }
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (super.m_6375_(mx, my, button)) return true;
        // Widgets get the click first. The race list only takes it on the first page, in UI
        // coordinates.
        return step == Step.WHAT && races != null && races.click(toUiX(mx), toUiY(my));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The race list is asked before the widgets, so scrolling over it moves the list.
        if (step == Step.WHAT && races != null && races.scroll(toUiX(mx), toUiY(my), delta)) return true;
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7043_() { // The game keeps running while this screen is open
        return false;
    }

    @Override
    public void m_7379_() {
        // Clears the preview the same way the back button does before the browser is shown again.
        leave();
    }

    // ---- Audit hooks ----

    public void auditFill(String lineName, String... formNamesIn) {
        name = lineName;
        // The count is held between 1 and 5. For example, seven names give count 5, and the extra
        // names are ignored.
        count = Math.max(1, Math.min(MAX, formNamesIn.length));
        for (int i = 0; i < count && i < formNamesIn.length; i++) formNames[i] = formNamesIn[i];
        m_232761_();
    }

    public void auditStep(String which) {
        // Step.valueOf throws IllegalArgumentException for a name that is not a step.
        show(Step.valueOf(which.toUpperCase(Locale.ROOT)));
    }

    public void auditNext() {
        // Runs the same check as the Next button, so errors show when the input is invalid.
        fromWhat();
    }

    public void auditLook(String group, String formKey) {
        lookGroup = group;
        lookForm = formKey;
        // Loads the look the same way as picking it in the chooser.
        for (JsonElement g : FormNames.groups(race)) {
            if (g.getAsJsonObject().get("group").getAsString().equalsIgnoreCase(group)) {
                pendingLook = g.getAsJsonObject().get("path").getAsString();
                UtilitiesClient.request(1, pendingLook, "", "");
            }
        }
        m_232761_();
    }

    public void auditCreate() {
        create(false);
    }

    public void auditTry(boolean on) {
        // true sends the try action and false sends undo, the same as the DONE page buttons.
        act(on ? 7 : 8, on ? "try" : "undo");
    }

    public void auditColours(String aura, String hair, String eyes) {
        this.aura = aura;
        this.hair = hair;
        this.eyes = eyes;
        // Only marks the preview as changed. The next tick on the LOOK page applies the new
        // colours.
        previewDirty = true;
        m_232761_();
    }
}

/*
 * Shows a three-column browser of races, the form lines inside the chosen race, and the forms of
 * the chosen line, with a summary strip and a row of footer actions. m_7856_ rebuilds everything
 * from three selection fields (race, groupPath, form) plus the current mode. Footer actions switch
 * the mode to ask a question, then send requests through UtilitiesClient. Answers come back
 * through the listener methods catalogue, group and errors, which update the message or selection
 * state before rebuilding. Opening the editor goes through pendingEdit: open stores the key, and
 * the next group answer carries it into FormEditorScreen.
 */
package com.cysator.client.utilities;

import com.cysator.client.ui.UltraEditBox;
import com.cysator.client.ui.UltraUi;
import com.cysator.utilities.FormGuide;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The forms browser - races, their lines and forms, with each form's level and price.
 * Edit, copy and delete send requests and refresh when the answer arrives.
 */
@OnlyIn(Dist.CLIENT)
public class FormBrowserScreen extends GuidedScreen implements UtilitiesClient.UtilitiesListener {

    /**
     * Pseudo-race id used for stacked forms. It is only added to the race list when
     * FormNames.groups returns at least one line for it.
     */
    private static final String STACK = "*stack";
    /**
     * How long a server answer stays in the strip before the summary from about() returns, in
     * milliseconds.
     */
    private static final long MESSAGE_MS = 7000L;

    /**
     * BROWSE shows the normal footer. The COPY modes add a name box. The DELETE modes only swap
     * the footer for a confirm button.
     */
    private enum Mode { BROWSE, COPY_LINE, COPY_FORM, DELETE, DELETE_LINE }

    private final Screen parent;

    private WrapList races;
    private WrapList lines;
    private WrapList forms;
    /**
     * Each list is index-aligned with the rows built for its WrapList, so a clicked row index maps
     * straight back to an id, path or key.
     */
    private List<String> raceIds = List.of();
    private List<String> linePaths = List.of();
    private List<String> formKeys = List.of();

    /** Race scope: a race id, or {@code *stack} for the stacked forms. */
    private String race = "";
    /** Open line's path, or empty when none is open in this race. */
    private String groupPath = "";
    /** Open form's key, or empty when none is open in this line. */
    private String form = "";

    /**
     * Reset to BROWSE by every selection change and by each confirm action, so a question never
     * outlives the selection it was about.
     */
    private Mode mode = Mode.BROWSE;
    private EditBox nameBox;
    /**
     * Key waiting for the next group answer: empty means a new form, null means no editor is
     * waiting.
     */
    private String pendingEdit;
    private String pendingNew;

    /**
     * Last server answer; it is shown only while the current time is before messageUntil.
     */
    private Component message;
    private long messageUntil;
    /**
     * Only the first error is shown in the strip, but any error takes priority over every other
     * strip text.
     */
    private List<Component> errors = List.of();

    private int colW;
    private int listTop;
    private int stripTop;
    private int stripH;
    private int stripLines = 4;

    public FormBrowserScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.forms.browser.title"));
        this.parent = parent;
    }

    private static Component t(String key, Object... args) {
        return Component.m_237110_("gui.cysator.forms." + key, args);
    }

    /**
     * Null when no line is open, or when FormNames has no line at groupPath for the current race.
     */
    private JsonObject group() {
        return groupPath.isEmpty() ? null : FormNames.group(race, groupPath);
    }

    /** The race scope for name lookups: {@code null} on the stacked pseudo-race. */
    private String raceKey() {
        return STACK.equals(race) ? null : race;
    }

    @Override
    protected void changed() {
    }

    @Override
    protected String page() {
        return "BROWSER";
    }

    /**
     * Each call recomputes lists, layout and footer from the selection fields, so it must validate
     * those fields first: they may name a race or line that no longer exists.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        rows.clear();
        pane(440, 258);

        raceIds = new ArrayList<>(FormNames.raceIds());
        // The stacked pseudo-race is listed last, and only when it has lines.
        if (FormNames.groups(STACK).size() > 0) raceIds.add(STACK);
        // Covers both a first open and a race that has vanished from the catalogue.
        if (race.isEmpty() || !raceIds.contains(race)) race = defaultRace();
        JsonArray groupArray = FormNames.groups(race);
        // A stale path, for example after a line was deleted, drops both the line and form
        // selection.
        if (!groupPath.isEmpty() && group() == null) { groupPath = ""; form = ""; }
        // With no line open, the first line of the race is opened, so the middle column is never
        // left unselected while lines exist.
        if (groupPath.isEmpty() && groupArray.size() > 0) groupPath = groupArray.get(0).getAsJsonObject().get("path").getAsString();
        // A form key that is not in the open line drops the form selection.
        JsonObject openLine = group();
        if (!form.isEmpty() && (openLine == null || !openLine.getAsJsonArray("forms").contains(new JsonPrimitive(form)))) form = "";

        // Built before the layout because footerH, used for stripTop below, is presumably set by
        // footer().
        buildFooter();

        // Three equal columns inside a 12-pixel margin on each side and two 8-pixel gaps. With w
        // of 440, colW is 400/3 = 133.
        colW = (w - 24 - 16) / 3;
        listTop = top + 54;
        int sw = w - 28;
        // Sized for whichever of the current strip text and the plain summary wraps to more lines
        // at this width.
        int needed = Math.max(UltraUi.wrap(f_96547_, stripText(), sw).size(), UltraUi.wrap(f_96547_, about(), sw).size());
        boolean asking = mode == Mode.COPY_LINE || mode == Mode.COPY_FORM;
        // At least 4 lines normally, or 2 while asking for a name, and never more than 8. For
        // example, needed 6 gives 6 lines and stripH 64. Asking with needed 1 gives 2 lines and
        // stripH 48, leaving room for the 16-high name box placed at stripTop+24.
        stripLines = Math.max(asking ? 2 : 4, Math.min(8, needed));
        stripH = asking ? stripLines * 10 + 28 : stripLines * 10 + 4;
        // Measured up from the footer so the lists always stop above the strip that explains the selection.
        stripTop = top + h - 6 - footerH - 4 - stripH;
        // Lists keep at least 40 pixels of height even when the strip would leave less.
        int listH = Math.max(40, stripTop - 4 - listTop);
        int x1 = left + 12;
        int x2 = x1 + colW + 8;
        int x3 = x2 + colW + 8;

        // Picking a race clears line and form; the rebuild then reopens that race's first line.
        races = new WrapList(x1, listTop, colW, listH, index -> { race = raceIds.get(index); groupPath = ""; form = ""; mode = Mode.BROWSE; m_232761_(); });
        List<WrapList.Row> raceRows = new ArrayList<>();
        int raceIndex = -1;
        for (int i = 0; i < raceIds.size(); i++) {
            String id = raceIds.get(i);
            int n = FormNames.groups(id).size();
            // The stacked pseudo-race is drawn in a different colour from the real races.
            raceRows.add(new WrapList.Row(FormNames.race(id), t("browser.n_lines", n), STACK.equals(id) ? 0xFF20E0FF : 0xFFFFFFFF, false));
            if (id.equals(race)) raceIndex = i;
        }
        races.setRows(raceRows);
        // An index of -1 is passed when the race is not found among the ids.
        races.select(raceIndex);

        List<String> paths = new ArrayList<>();
        List<WrapList.Row> lineRows = new ArrayList<>();
        int lineIndex = -1;
        for (JsonElement e : groupArray) {
            JsonObject g = e.getAsJsonObject();
            paths.add(g.get("path").getAsString());
            // raceKey() is null on the stacked pseudo-race, so names are looked up without a race
            // scope there.
            lineRows.add(new WrapList.Row(FormNames.line(raceKey(), g), t("browser.n_forms", g.getAsJsonArray("forms").size()), 0xFFFFFFFF, false));
            if (g.get("path").getAsString().equals(groupPath)) lineIndex = paths.size() - 1;
        }
        linePaths = paths;
        lines = new WrapList(x2, listTop, colW, listH, index -> { groupPath = linePaths.get(index); form = ""; mode = Mode.BROWSE; m_232761_(); });
        lines.setRows(lineRows);
        lines.select(lineIndex);

        JsonObject group = group();
        List<String> keys = new ArrayList<>();
        List<WrapList.Row> formRows = new ArrayList<>();
        int formIndex = -1;
        if (group != null) {
            // Lowercased with Locale.ROOT so the lookup key does not change with the player's
            // locale.
            String groupName = group.get("group").getAsString().toLowerCase(Locale.ROOT);
            JsonArray levels = group.has("levels") ? group.getAsJsonArray("levels") : new JsonArray();
            JsonArray formArray = group.getAsJsonArray("forms");
            for (int i = 0; i < formArray.size(); i++) {
                String key = formArray.get(i).getAsString();
                keys.add(key);
                // A form with no matching entry in the levels array is treated as level 0, which
                // formDetail shows as free.
                int level = i < levels.size() ? levels.get(i).getAsInt() : 0;
                formRows.add(new WrapList.Row(FormNames.form(raceKey(), groupName, key), formDetail(group, level), 0xFFFFFFFF, false));
                if (key.equals(form)) formIndex = keys.size() - 1;
            }
        }
        formKeys = keys;
        forms = new WrapList(x3, listTop, colW, listH, index -> { form = formKeys.get(index); mode = Mode.BROWSE; m_232761_(); });
        forms.setRows(formRows);
        forms.select(formIndex);

        // The name box exists only in the copy modes and is rebuilt each time. Its default text is
        // derived from the line name or the open form name.
        if (mode == Mode.COPY_LINE || mode == Mode.COPY_FORM) {
            nameBox = new UltraEditBox(f_96547_, left + 12, stripTop + stripLines * 10 + 4, w - 24, 16, t("browser.copy_name"));
            nameBox.m_94199_(40);
            Component base = mode == Mode.COPY_LINE && group != null ? FormNames.line(raceKey(), group)
                    : group != null ? FormNames.form(raceKey(), group.get("group").getAsString().toLowerCase(Locale.ROOT), form) : Component.m_237119_();
            nameBox.m_94144_(t("browser.copy_default", base).getString());
            m_142416_(nameBox);
            m_264313_(nameBox);
        } else {
            nameBox = null;
        }
    }

    /** Default race scope: the player's own race when it is listed, else the first one. */
    private String defaultRace() {
        // mc.f_91074_ may be null, so the stats lookup is skipped and the first listed race is
        // used instead.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            String own = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                    .map(stats -> stats.getCharacter().getRaceName())
                    .orElse("");
            // The stored race name is lowercased to match the race ids. A race that is not listed
            // falls back to the first id.
            if (own != null && raceIds.contains(own.toLowerCase(Locale.ROOT))) return own.toLowerCase(Locale.ROOT);
        }
        return raceIds.isEmpty() ? "" : raceIds.get(0);
    }

    /** What one form costs and at which level, read from the line's own price table. */
    private Component formDetail(JsonObject group, int level) {
        // Levels are resolved in this order: stacked forms, free at level 0 or below, then the
        // price table, indexed from level 1. With prices [100, -1, 500], level 3 reads 500 and
        // shows a price. Level 2 reads -1 and shows not sold. Level 4 is past the table and shows
        // the level only.
        if (STACK.equals(race)) return t("browser.stack_form");
        if (level <= 0) return t("browser.free");
        JsonArray prices = group.has("prices") ? group.getAsJsonArray("prices") : null;
        if (prices == null || level > prices.size()) return t("browser.level_only", level);
        long price = prices.get(level - 1).getAsLong();
        return price < 0 ? t("browser.level_not_sold", level) : t("browser.level_price", level, FormGuide.num(price));
    }

    private void buildFooter() {
        Foot back = Foot.of(Component.m_237115_("gui.cysator.angel_staff.back"), UltraUi.Look.NORMAL,
                () -> { if (mode != Mode.BROWSE) { mode = Mode.BROWSE; m_232761_(); } else Minecraft.m_91087_().m_91152_(parent); });

        // Line actions are disabled on the stacked pseudo-race, but adding a form only needs an
        // open line.
        boolean hasLine = group() != null && !STACK.equals(race);
        boolean hasForm = group() != null && !form.isEmpty();
        Component pickRace = t("browser.why_race");
        Component pickLine = t("browser.why_line");
        Component pickForm = t("browser.why_form");

        // Each Foot's last argument is null when the action is allowed, and otherwise one of the
        // why_ texts naming what to pick first.
        List<Foot> feet = new ArrayList<>();
        switch (mode) {
            case COPY_LINE -> feet.add(Foot.of(t("browser.copy_go"), UltraUi.Look.ACCENT, this::copy));
            case COPY_FORM -> feet.add(Foot.of(t("browser.copy_go"), UltraUi.Look.ACCENT, this::copy));
            case DELETE -> feet.add(Foot.of(t("browser.delete_go"), UltraUi.Look.DANGER, this::delete));
            case DELETE_LINE -> feet.add(Foot.of(t("browser.delete_line_go"), UltraUi.Look.DANGER, this::deleteLine));
            default -> {
                // A new line needs a real race, because the race id is handed to FormLineScreen.
                boolean raceOk = !STACK.equals(race) && !race.isEmpty();
                feet.add(new Foot(t("browser.new_line"), UltraUi.Look.ACCENT,
                        () -> Minecraft.m_91087_().m_91152_(new FormLineScreen(this, race)), raceOk ? null : pickRace));
                feet.add(new Foot(t("browser.copy_line"), UltraUi.Look.NORMAL, () -> ask(Mode.COPY_LINE), hasLine ? null : pickLine));
                feet.add(new Foot(t("browser.add_form"), UltraUi.Look.NORMAL, () -> open(""), group() != null ? null : pickLine));
                feet.add(new Foot(t("browser.edit"), UltraUi.Look.ACCENT, () -> open(form), hasForm ? null : pickForm));
                feet.add(new Foot(t("browser.copy_form"), UltraUi.Look.NORMAL, () -> ask(Mode.COPY_FORM), hasForm ? null : pickForm));
                feet.add(new Foot(t("browser.delete"), UltraUi.Look.DANGER, () -> ask(Mode.DELETE), hasForm ? null : pickForm));
                // Only lines marked as made in game can be deleted here.
                JsonObject chosen = group();
                boolean made = chosen != null && chosen.has("made") && chosen.get("made").getAsBoolean();
                // With no line open, the reason is why_line. With a line that lacks a true made
                // flag, the reason is why_made. Otherwise the button is enabled.
                feet.add(new Foot(t("browser.delete_line"), UltraUi.Look.DANGER, () -> ask(Mode.DELETE_LINE),
                        !hasLine ? pickLine : made ? null : t("browser.why_made")));
            }
        }
        footer(back, feet);
    }

    /**
     * Clears errors and the message so the question shows in the strip at once, given the priority
     * in stripText.
     */
    private void ask(Mode next) {
        mode = next;
        errors = List.of();
        message = null;
        m_232761_();
    }

    /** Selects a race and line, and optionally a form. */
    public void select(String raceId, String path, String formKey) {
        // No validation here; m_7856_ falls back to a default race or the first line when these
        // values are not present.
        race = raceId;
        groupPath = path;
        form = formKey == null ? "" : formKey;
        mode = Mode.BROWSE;
        m_232761_();
    }

    /** Opens the editor on a form once the line's data arrives. */
    public void edit(String formKey) {
        open(formKey);
    }

    /** Asks to delete the open form. */
    public void askDelete() {
        ask(Mode.DELETE);
    }

    /** {@code key} empty adds a new form; a key edits that form. The editor opens when the line arrives. */
    private void open(String key) {
        // Nothing is sent without an open line. The editor itself opens from group() when the
        // answer arrives, not here.
        if (groupPath.isEmpty()) return;
        pendingEdit = key;
        UtilitiesClient.request(1, groupPath, "", "");
    }

    private void copy() {
        // A blank or whitespace-only name keeps the copy mode open and shows an error instead of
        // sending.
        String text = nameBox == null ? "" : nameBox.m_94155_().strip();
        if (text.isEmpty()) { errors = List.of(t("browser.err_name")); return; }
        JsonObject payload = new JsonObject();
        // Copying a line sends only the name with request code 9. Copying a form also sends an id,
        // built by FormGuide.unique from the typed name and the keys already in this line, with
        // code 4 and the source form key.
        if (mode == Mode.COPY_LINE) {
            payload.addProperty("name", text);
            mode = Mode.BROWSE;
            UtilitiesClient.request(9, groupPath, "", payload.toString());
        } else {
            JsonObject group = group();
            Set<String> used = new HashSet<>();
            if (group != null) group.getAsJsonArray("forms").forEach(e -> used.add(e.getAsString()));
            payload.addProperty("id", FormGuide.unique(text, used, 32, "form"));
            payload.addProperty("name", text);
            mode = Mode.BROWSE;
            UtilitiesClient.request(4, groupPath, form, payload.toString());
        }
        m_232761_();
    }

    private void deleteLine() {
        mode = Mode.BROWSE;
        // The selection is cleared without waiting for the answer. The next rebuild then opens the
        // race's first remaining line.
        UtilitiesClient.request(12, groupPath, "", "");
        groupPath = "";
        form = "";
        m_232761_();
    }

    private void delete() {
        mode = Mode.BROWSE;
        UtilitiesClient.request(3, groupPath, form, "");
        // Only the form is cleared, so the same line stays open to show the result.
        form = "";
        m_232761_();
    }

    @Override
    public void catalogue(JsonObject catalogue) {
        m_232761_();
    }

    @Override
    public void group(JsonObject group, Component answer) {
        // A waiting edit takes the first group answer and leaves this screen, so no message or
        // selection change is applied for it.
        if (pendingEdit != null) {
            String key = pendingEdit;
            pendingEdit = null;
            Minecraft.m_91087_().m_91152_(new FormEditorScreen(this, group, key));
            return;
        }
        message = answer;
        // The answer stays visible for MESSAGE_MS from now.
        messageUntil = Util.m_137550_() + MESSAGE_MS;
        errors = List.of();
        // Select a newly arrived line instead of leaving none selected.
        String path = group.has("path") ? group.get("path").getAsString() : groupPath;
        // Only paths starting with races/ are adopted. An answer for a different line, such as a
        // fresh copy, becomes the open line with no form selected.
        if (!path.equals(groupPath) && path.startsWith("races/")) { groupPath = path; form = ""; }
        m_232761_();
    }

    @Override
    public void errors(List<Component> errors) {
        // Dropping pendingEdit stops a later answer from being taken as the editor's data after a
        // failed request. A zero messageUntil hides any earlier answer.
        pendingEdit = null;
        this.errors = errors;
        messageUntil = 0L;
        m_232761_();
    }

    /** What the current selection is, and what it costs. */
    private Component about() {
        JsonObject group = group();
        if (group == null) return STACK.equals(race) ? t("browser.about_stack") : t("browser.about_none");
        Component line = FormNames.line(raceKey(), group);
        if (!form.isEmpty()) {
            JsonArray keys = group.getAsJsonArray("forms");
            JsonArray levels = group.has("levels") ? group.getAsJsonArray("levels") : new JsonArray();
            // The last matching key with a level entry decides the level. A key with no level
            // stays at 0 and is reported as free.
            int level = 0;
            for (int i = 0; i < keys.size(); i++)
                if (keys.get(i).getAsString().equals(form) && i < levels.size()) level = levels.get(i).getAsInt();
            Component name = FormNames.form(raceKey(), group.get("group").getAsString().toLowerCase(Locale.ROOT), form);
            if (STACK.equals(race)) return t("browser.about_stack_form", name);
            JsonArray prices = group.has("prices") ? group.getAsJsonArray("prices") : null;
            if (level <= 0) return t("browser.about_free", name, FormNames.race(race));
            // A missing table, a level beyond it, or a negative price all read as having no price.
            if (prices == null || level > prices.size() || prices.get(level - 1).getAsLong() < 0)
                return t("browser.about_no_price", name, line, level);
            // A line whose sellable flag is false still shows its price, with different wording.
            if (group.has("sellable") && !group.get("sellable").getAsBoolean())
                return t("browser.about_unlisted", name, line, level, FormGuide.num(prices.get(level - 1).getAsLong()));
            return t("browser.about_form", name, line, level, FormGuide.num(prices.get(level - 1).getAsLong()));
        }
        if (STACK.equals(race)) return t("browser.about_stack");
        return t("browser.about_line", line, FormNames.race(race), group.getAsJsonArray("forms").size());
    }

    /** Priority: errors, then copy-name questions, then delete questions, then message, then about. */
    private Component stripText() {
        if (!errors.isEmpty()) return errors.get(0);
        if (mode == Mode.COPY_LINE) return t("browser.copy_line_ask");
        if (mode == Mode.COPY_FORM) return t("browser.copy_form_ask");
        if (mode == Mode.DELETE_LINE) { JsonObject line = group(); return t("browser.delete_line_ask", line == null ? Component.m_237119_() : FormNames.line(raceKey(), line)); }
        if (mode == Mode.DELETE) { JsonObject group = group(); Component name = group == null ? Component.m_237119_() : FormNames.form(raceKey(), group.get("group").getAsString().toLowerCase(Locale.ROOT), form); return t("browser.delete_ask", name); }
        // After the message time passes, the strip falls back to the summary without needing any
        // event.
        if (message != null && Util.m_137550_() < messageUntil) return message;
        return about();
    }

    /**
     * Follows the same priority order as stripText, so the colour always matches the text shown.
     */
    private int stripColour() {
        if (!errors.isEmpty()) return 0xFFFF6B6B;
        if (mode == Mode.COPY_LINE || mode == Mode.COPY_FORM) return 0xFFD5DCEC;
        if (mode == Mode.DELETE || mode == Mode.DELETE_LINE) return 0xFFFFC857;
        if (message != null && Util.m_137550_() < messageUntil) return 0xFF74F5A2;
        return 0xFF95A1B8;
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        this.m_280273_(g);
        // Converted once into the canvas's own units so every list under the pointer agrees with
        // the clicks that arrive through the overridden mouse handlers.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);
        shell(g, t("browser.sub"));
        int x1 = left + 12;
        UltraUi.plain(g, f_96547_, t("browser.races"), x1, top + 42, 0xFFFFFFFF);
        UltraUi.plain(g, f_96547_, t("browser.lines"), x1 + colW + 8, top + 42, 0xFFFFFFFF);
        UltraUi.plain(g, f_96547_, t("browser.forms"), x1 + 2 * (colW + 8), top + 42, 0xFFFFFFFF);
        races.render(g, mx, my);
        lines.render(g, mx, my);
        forms.render(g, mx, my);

        // The wrapped selection summary, cut at the strip's height.
        int sx = left + 14;
        int sw = w - 28;
        Component strip = stripText();
        int colour = stripColour();
        int y = stripTop;
        // While asking, text is cut above the name box; otherwise it may use the whole strip
        // height.
        int limit = mode == Mode.COPY_LINE || mode == Mode.COPY_FORM ? stripLines * 10 : stripH;
        for (var seq : UltraUi.wrap(f_96547_, strip, sw)) {
            // A row needs 9 pixels. With a limit of 40, rows at offsets 0, 10, 20 and 30 fit,
            // because 30+9 = 39, and the row at 40 is dropped.
            if (y + 9 > stripTop + limit) break;
            g.m_280649_(f_96547_, seq, sx, y, UltraUi.ink(colour), false);
            y += 10;
        }
        // Passed the converted coordinates, matching the lists drawn above inside the same scaled
        // canvas.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // The parent handlers get the click first, so footer buttons and the name box win over the
        // lists underneath.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        double x = toUiX(pointerX);
        double y = toUiY(pointerY);
        // Short-circuits, so at most one list handles a given click.
        return races.click(x, y) || lines.click(x, y) || forms.click(x, y);
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        double x = toUiX(pointerX);
        double y = toUiY(pointerY);
        // Each list reports whether it reacted, so only the one under the pointer scrolls.
        return races.scroll(x, y, delta) || lines.scroll(x, y, delta) || forms.scroll(x, y, delta) || super.m_6050_(pointerX, pointerY, delta);
    }

    @Override
    public void m_7379_() {
        // Closing always returns to the screen that opened the browser, whatever mode is active.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

/*
 * Shows one row per scene with its style buttons, description and run lengths, then a skip-hint
 * switch row and a key listing row, all inside a clipped, scrollable list. layout() rebuilds every
 * row from CutsceneClientState and needs the list bounds that m_7856_ sets first. It runs again
 * when a report arrives through refresh(), after a style is chosen, and after the switch is
 * toggled. Rows keep their geometry relative to the list, and both drawing and clicking place them
 * at listY + row.top - scroll, so the two must stay in step. Removing the screen forgets the
 * cached state, so the next opening waits for a fresh report.
 */
package com.cysator.client.cutscenes;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.cutscenes.CutsceneSettings;
import com.cysator.form.SceneTiming;
import com.cysator.multiverse.PodVoyage;
import com.cysator.net.CutsceneSettingC2SPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The cut-scene settings page: a style choice for each scene, the skip hint
 * switch, and the current key bindings, in one scrolling list.
 */
@OnlyIn(Dist.CLIENT)
public class CutsceneSettingsScreen extends ScaledScreen {

    /**
     * Scene codes for the two extra rows, kept clear of the real scene indices 0 to 4.
     */
    private static final int TOGGLE_HINT = 100;
    private static final int KEYS = 101;
    /**
     * Spacing used for row padding, between style buttons and between blocks of text.
     */
    private static final int GAP = 3;

    /** The screen returned to on close. */
    private final Screen parent;

    /** One clickable box in a row; x is relative to the list, y to the row's top. */
    private static final class Hit {
        final int x;
        final int y;
        final int w;
        final int h;
        final Component label;
        /**
         * A null press marks the box disabled: it is drawn with the DISABLED look, never
         * highlights, and clicks pass over it.
         */
        final Runnable press;
        /**
         * For a style button this marks the current mode; for a toggle it is the on state. toggle
         * draws a switch instead of a button.
         */
        final boolean chosen;
        final boolean toggle;

        Hit(int x, int y, int w, int h, Component label, Runnable press, boolean chosen, boolean toggle) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.label = label;
            this.press = press;
            this.chosen = chosen;
            this.toggle = toggle;
        }
    }

    /**
     * One block of the list, stacked and word-wrapped by {@link #layout} into the
     * list's current width. `height` is the row's own.
     */
    private static final class Row {
        /**
         * top is measured from the start of the content, before scrolling; textY and lengthY are
         * offsets from the row's top.
         */
        int top;
        int height;

        /** The scene index, or TOGGLE_HINT / KEYS for the extra rows. */
        int scene;
        List<FormattedCharSequence> name;
        List<FormattedCharSequence> text = new ArrayList<>();
        List<FormattedCharSequence> length = new ArrayList<>();
        int textY;
        int lengthY;
        final List<Hit> hits = new ArrayList<>();
    }

    private final List<Row> rows = new ArrayList<>();

    /**
     * Panel and list bounds in UI coordinates, set in m_7856_ and read by layout, drawing and
     * click handling.
     */
    private int left;
    private int top;
    private int w;
    private int h;
    private int listX;
    private int listY;
    private int listW;
    private int listH;

    /** Total height of everything, and how far the list has been scrolled through it. */
    private int content;
    /**
     * Kept between 0 and maxScroll() by layout and by the wheel handler.
     */
    private int scroll;

    /** Why no rows were built, when no world is loaded or the server has not said yet. */
    private Component note;

    /**
     * parent may be null, in which case closing the page leaves no screen open.
     */
    public CutsceneSettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.cutscenes.title"));
        this.parent = parent;
    }

    /** Asks the server for the current settings, when in a world, and opens the page. */
    public static void open(Screen parent) {
        Minecraft mc = Minecraft.m_91087_();
        // The request is sent only when there is a player and a connection. The page opens either
        // way and shows a note until the report arrives.
        if (mc.f_91074_ != null && mc.m_91403_() != null) {
            UltraNetwork.toServer(new CutsceneSettingC2SPacket(0, 0, 0));
        }
        mc.m_91152_(new CutsceneSettingsScreen(parent));
    }

    /** The report arrived while we waited, so build what we have. */
    public void refresh() {
        // Called by CutsceneClientState.receive when this page is already open.
        layout();
    }

    private static boolean inWorld() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.m_91403_() != null;
    }

    /** A length in ticks as seconds text. */
    private static String seconds(int soulTicks) {
        // Multiplies by 5 and divides by 100, giving a twentieth of a second per tick: 70 ticks
        // give 350 / 100 = 3.5, shown as "3.5", and 80 ticks give 4.0, shown as "4".
        return tenths(Math.round(soulTicks * 5.0F) / 100.0F);
    }

    /** A length in seconds to one decimal, without a trailing ".0". */
    private static String tenths(float seconds) {
        String value = String.format(Locale.ROOT, "%.1f", seconds);
        // Strips only an exact trailing ".0", so 4.0 becomes "4" while 3.5 stays "3.5".
        // Locale.ROOT keeps the decimal separator a dot.
        return value.endsWith(".0") ? value.substring(0, value.length() - 2) : value;
    }

    /** Two figures as one range, or a single figure when they are the same. */
    private static String range(float soulSeconds, float outSoulSeconds) {
        String a = tenths(soulSeconds);
        String b = tenths(outSoulSeconds);
        // Compares the formatted text, so two values that round to the same tenth show as a single
        // figure.
        return a.equals(b) ? a : a + " to " + b;
    }

    /** Total ticks of a pod voyage in the given mode: launch, flight and landing. */
    private static int voyageTicks(int mode) {
        return PodVoyage.launchTicks(mode) + PodVoyage.flightTicks(mode, false) + PodVoyage.landingTicks(mode);
    }

    /** The line telling how long a scene runs in each style. */
    private static Component lengths(int scene) {
        switch (scene) {
            // Scene 0 takes its lengths from SceneTiming and divides them by 1000 to get seconds,
            // unlike the tick counts used by the other scenes.
            case 0:
                // Range over every form, for the short and the full version.
                int brief = Integer.MAX_VALUE;
                // The minimums start at Integer.MAX_VALUE and the maximums at 0, so the first kind
                // sets both.
                int briefOut = 0;
                int soul = Integer.MAX_VALUE;
                int soulOut = 0;
                for (SceneTiming.Kind kind : SceneTiming.Kind.values()) {
                    brief = Math.min(brief, SceneTiming.length(kind, false));
                    briefOut = Math.max(briefOut, SceneTiming.length(kind, false));
                    soul = Math.min(soul, SceneTiming.length(kind, true));
                    soulOut = Math.max(soulOut, SceneTiming.length(kind, true));
                }
                return Component.m_237110_("gui.cysator.cutscenes.len.0",
                        range(brief / 1000.0F, briefOut / 1000.0F),
                        range(soul / 1000.0F, soulOut / 1000.0F));
            case 1:
                // Passes voyageTicks for modes 2, 0 and 1, in that order, as the message's three
                // arguments.
                return Component.m_237110_("gui.cysator.cutscenes.len.1", seconds(voyageTicks(2)),
                        seconds(voyageTicks(0)), seconds(voyageTicks(1)));
            case 2:
                // Fixed tick counts: 80, 200 and 70 read as 4, 10 and 3.5 seconds.
                return Component.m_237110_("gui.cysator.cutscenes.len.2", seconds(80),
                        seconds(200), seconds(70));
            case 3:
                // 100 and 250 ticks read as 5 and 12.5 seconds.
                return Component.m_237110_("gui.cysator.cutscenes.len.3",
                        seconds(100), seconds(250));
            default:
                // Scene 4, and any other index, gets a message with no arguments.
                return Component.m_237115_("gui.cysator.cutscenes.len.4");
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is at most 420 by 300, shrinks to leave margins on small screens, and is
        // centred.
        w = Math.min(420, getUiWidth() - 12);
        h = Math.min(300, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;

        // by is the top of the bottom button bar, which is 18 high and sits 10 above the panel's
        // bottom edge; the list ends 6 above it.
        int by = top + h - 10 - 18;
        listX = left + 12;
        listY = top + 40;
        listW = w - 24;
        // With a full 420 by 300 panel the list is 396 wide, and its height is by - 6 - listY.
        listH = by - 6 - listY;

        Component keys = Component.m_237115_("gui.cysator.cutscenes.controls");
        int keysW = Math.max(96, UltraUi.width(f_96547_, keys) + 16);
        // The controls button opens the key binding screen with this page as its parent. Its width
        // fits the label plus 16, but is never less than 96.
        m_142416_(new UltraButton(left + 12, by, keysW, 18, keys, UltraUi.Look.NORMAL, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(new KeyBindsScreen(this, mc.f_91066_));
        }));
        m_142416_(new UltraButton(left + w - 12 - 72, by, 72, 18, Component.m_237115_("gui.cysator.cutscenes.done"),
                UltraUi.Look.ACCENT, this::m_7379_));

        // Runs after listW is set, because the wrap width and the switch position both derive from
        // it.
        layout();
    }

    /** Builds the rows that fit the list as wide as it now is. */
    private void layout() {
        // Both note cases leave the rows empty and content at 0, so maxScroll is 0, no bar is
        // drawn and clicks in the list fall through.
        rows.clear();
        note = null;
        if (!inWorld()) {
            note = Component.m_237115_("gui.cysator.cutscenes.no_world");
            content = 0;
            return;
        }
        if (!CutsceneClientState.known()) {
            // Asked here too, as a page come back to (from Controls) has forgotten the state.
            UltraNetwork.toServer(new CutsceneSettingC2SPacket(0, 0, 0));
            note = Component.m_237115_("gui.cysator.cutscenes.asking");
            content = 0;
            return;
        }

        // Room for the row padding and the scrollbar.
        int textW = listW - 2 * GAP - 16;
        int y = 2;
        // Scenes 0 to 4 match the five slots in CutsceneClientState.
        for (int scene = 0; scene < 5; scene++) {
            y = addScene(scene, textW, y);
        }
        y = addHint(textW, y);
        y = addKeys(textW, y);
        // Adds 2 of bottom padding to match the 2 of top padding that y started with.
        content = y + 2;
        // Scroll is clamped again because the rebuilt content may be shorter than before, for
        // example after a shorter description.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int addScene(int scene, int textW, int y) {
        Row row = new Row();
        row.scene = scene;
        row.top = y;

        int mode = CutsceneClientState.mode(scene);
        String word = CutsceneSettings.word(scene, mode);

        row.name = UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.cutscenes.scene." + scene), textW);
        // Controls start below the name: 5 of padding, 10 per wrapped line but at least 12, then
        // 2, so a one-line name gives 5 + 12 + 2 = 19.
        int at = 5 + Math.max(row.name.size() * 10, 12) + 2;

        // Style buttons sit side by side and wrap onto more lines when the
        // list is too narrow to show them all at once.
        int[] options = CutsceneSettings.options(scene);
        List<Component> labels = new ArrayList<>();
        int widest = 0;
        for (int option : options) {
            Component label = Component.m_237115_(CutsceneSettings.modeKey(scene, option));
            labels.add(label);
            widest = Math.max(widest, UltraUi.width(f_96547_, label) + 16);
        }
        // Every button takes the widest label's width plus 16, and at least 40, so the buttons
        // line up in columns.
        int each = Math.max(40, widest);
        // Buttons per line is how many each + GAP slots fit in textW + GAP, clamped between 1 and
        // the option count: textW 374 and each 80 give 377 / 83 = 4.
        int perLine = Math.max(1, Math.min(options.length, (textW + GAP) / (each + GAP)));
        for (int i = 0; i < options.length; i++) {
            int option = options[i];
            int x = 9 + (i % perLine) * (each + GAP);
            int lineY = at + (i / perLine) * 17;
            // scene and option are captured per button, so each lambda chooses its own style; the
            // option equal to the current mode is drawn as chosen.
            row.hits.add(new Hit(x, lineY, each, 15, labels.get(i), () -> choose(scene, option),
                    option == mode, false));
        }
        // Ceiling division gives the line count: 5 options at 4 per line take (5 + 3) / 4 = 2
        // lines, or 34 units.
        at += ((options.length + perLine - 1) / perLine) * 17 + GAP;

        // The description key includes the word for the current mode, so the text follows
        // whichever style is chosen.
        row.text.addAll(UltraUi.wrap(f_96547_,
                Component.m_237115_("gui.cysator.cutscenes.desc." + scene + "." + word), textW));
        row.textY = at;
        at += row.text.size() * 10 + GAP;

        row.length.addAll(UltraUi.wrap(f_96547_, lengths(scene), textW));
        row.lengthY = at;
        at += row.length.size() * 10 + 2;

        // Scenes 2 and 3 get a preview button and scene 0 an again button, each adding 19 to the
        // row's height; the other scenes get none.
        if (scene == 2 || scene == 3) {
            Component label = Component.m_237115_("gui.cysator.cutscenes.preview");
            // Mode 3 has nothing to preview: the button is kept but disabled.
            boolean off = mode == 3;
            row.hits.add(new Hit(9, at + 2, UltraUi.width(f_96547_, label) + 18, 15, label,
                    off ? null : () -> preview(scene), false, false));
            at += 19;
        } else if (scene == 0) {
            Component label = Component.m_237115_("gui.cysator.cutscenes.again");
            row.hits.add(new Hit(9, at + 2, UltraUi.width(f_96547_, label) + 18, 15, label, this::again,
                    false, false));
            at += 19;
        }

        // Adds 5 of bottom padding; the returned value is where the next row begins.
        row.height = at + 5;
        rows.add(row);
        return y + row.height;
    }

    /** The skip hint switch, with a line saying how long the setting lasts. */
    private int addHint(int textW, int y) {
        Row row = new Row();
        row.scene = TOGGLE_HINT;
        row.top = y;

        // Narrower, so the name stays clear of the switch at the row's right.
        row.name = UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.cutscenes.hint_switch"),
                textW - 50);
        int at = 5 + Math.max(row.name.size() * 10, 12) + 1;
        // Which description is shown depends on SkipHint.persistent(), so it is read again on
        // every layout.
        row.text.addAll(UltraUi.wrap(f_96547_,
                Component.m_237115_(SkipHint.persistent()
                        ? "gui.cysator.cutscenes.hint_switch.desc"
                        : "gui.cysator.cutscenes.hint_switch.session"), textW));
        row.textY = at;
        at += row.text.size() * 10;
        row.height = at + 7;

        // The switch sits at a fixed x of listW - 56 and y 4, with an empty label. Its press only
        // flips SkipHint; the click handler adds the sound and the rebuild for toggles.
        row.hits.add(new Hit(listW - 56, 4, 32, 12, Component.m_237119_(),
                () -> SkipHint.setEnabled(!SkipHint.enabled()), SkipHint.enabled(), true));
        rows.add(row);
        return y + row.height;
    }

    /** Shows the keys currently bound to skip and length, plus a note on the length key. */
    private int addKeys(int textW, int y) {
        Row row = new Row();
        row.scene = KEYS;
        row.top = y;

        row.name = UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.cutscenes.keys"), textW);
        int at = 5 + Math.max(row.name.size() * 10, 12) + 2;
        row.textY = at;
        row.text.addAll(UltraUi.wrap(f_96547_,
                Component.m_237110_("gui.cysator.cutscenes.key.skip", CutsceneKeys.SKIP.m_90863_()), textW));
        row.text.addAll(UltraUi.wrap(f_96547_,
                Component.m_237110_("gui.cysator.cutscenes.key.length", CutsceneKeys.LENGTH.m_90863_()), textW));
        row.text.addAll(UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.cutscenes.key.length.note"), textW));
        at += row.text.size() * 10;
        row.height = at + 7;

        // This row has no hits; it only shows text.
        rows.add(row);
        return y + row.height;
    }

    // ---- Actions ----

    private void click() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    private void choose(int scene, int value) {
        // Choosing the style that is already set does nothing: no sound, no packet and no rebuild.
        if (CutsceneClientState.mode(scene) == value) {
            return;
        }
        click();
        // Applied locally at once, so the button responds before the server
        // confirms.
        CutsceneClientState.set(scene, value);
        // Action 1 carries the scene and the new value.
        UltraNetwork.toServer(new CutsceneSettingC2SPacket(1, scene, value));
        // Rebuilt so the chosen button and the description follow the new mode.
        layout();
    }

    /** Asks the server for a preview of the scene and closes the screen. */
    private void preview(int scene) {
        click();
        // Action 3 carries the scene. The screen is then set to none rather than returned to the
        // parent, and that removal also forgets the cached state.
        UltraNetwork.toServer(new CutsceneSettingC2SPacket(3, scene, 0));
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Sends the "again" request for the first scene. */
    private void again() {
        click();
        // Action 4, for scene 0; the page stays open.
        UltraNetwork.toServer(new CutsceneSettingC2SPacket(4, 0, 0));
    }

    // ---- Scrolling and drawing ----

    private int maxScroll() {
        // The list's inner height is listH - 2, so content up to that height fits without
        // scrolling: content 400 in a list 200 high allows 202 of scrolling.
        return Math.max(0, content - (listH - 2));
    }

    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        // The pointer is converted into UI coordinates before anything is drawn or tested.
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);

        beginUiScale(g);
        UltraUi.panel(g, UltraUi.Theme.ULTRA, left, top, w, h);

        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        UltraUi.centered(g, f_96547_, Component.m_237115_("gui.cysator.cutscenes.subtitle"),
                left + w / 2, top + 25, 0xFF95A1B8);

        drawList(g, mx, my);
        // The buttons below the list.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        UltraUi.inset(g, listX, listY, listW, listH);

        if (note != null) {
            UltraUi.paragraph(g, f_96547_, note, listX + 10, listY + 10, listW - 20,
                    listY + listH - 4, 0xFF95A1B8);
            return;
        }

        // With a bar, rows are narrowed by 9 instead of 4 to leave room for it.
        boolean bar = maxScroll() > 0;
        int innerW = listW - (bar ? 9 : 4);
        // Limits drawing to inside the list border, so rows partly scrolled out are cut at the
        // edge.
        UltraUi.scissor(g, listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);

        for (Row row : rows) {
            int y = listY + row.top - scroll;
            // Rows lying wholly above or below the visible list are skipped.
            if (y + row.height < listY || y > listY + listH) {
                continue;
            }
            UltraUi.row(g, listX + 2, y, innerW, row.height - 1, false, false);

            int ty = y + 6;
            for (FormattedCharSequence line : row.name) {
                g.m_280649_(f_96547_, line, listX + GAP * 3, ty, 0xFFFFFFFF, false);
                ty += 10;
            }
            ty = y + row.textY;
            for (FormattedCharSequence line : row.text) {
                g.m_280649_(f_96547_, line, listX + GAP * 3, ty, 0xFF95A1B8, false);
                ty += 10;
            }
            ty = y + row.lengthY;
            for (FormattedCharSequence line : row.length) {
                g.m_280649_(f_96547_, line, listX + GAP * 3, ty, 0xFF7FD4FF, false);
                ty += 10;
            }

            for (Hit hit : row.hits) {
                int hx = listX + 2 + hit.x;
                int hy = y + hit.y;
                // Hover needs a press, the pointer inside the box and the pointer inside the list,
                // so parts that are clipped away never light up.
                boolean over = hit.press != null && UltraUi.inside(mx, my, hx, hy, hit.w, hit.h) && inList(mx, my);
                if (hit.toggle) {
                    UltraUi.toggle(g, hx, hy, hit.w, hit.h, hit.chosen, over);
                    continue;
                }
                UltraUi.Look look = hit.press == null ? UltraUi.Look.DISABLED
                        : hit.chosen ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL;
                UltraUi.button(g, hx, hy, hit.w, hit.h, look, over);
                int colour = UltraUi.labelColour(look, over);
                int labelY = hy + (hit.h - 8) / 2;
                // White labels are drawn with centered; other colours use plain with a computed
                // left edge. Both centre the label on the button.
                if (colour == 0xFFFFFFFF) {
                    UltraUi.centered(g, f_96547_, hit.label, hx + hit.w / 2, labelY, colour);
                } else {
                    UltraUi.plain(g, f_96547_, hit.label,
                            hx + (hit.w - UltraUi.width(f_96547_, hit.label)) / 2, labelY, colour);
                }
            }

            UltraUi.horizontal(g, listX + 8, y + row.height - 1, innerW - 12, 1.0F,
                    UltraUi.argb(48, UltraUi.accent()), UltraUi.argb(0, UltraUi.second()));
        }
        g.m_280618_();

        if (bar) {
            int track = listH - 4;
            // The handle's length scales with the visible share, track squared over content, with
            // a minimum of 12: track 196 and content 392 give 98.
            int handle = Math.max(12, track * track / Math.max(track, content));
            // The handle moves in proportion to scroll over maxScroll. bar is true only when
            // maxScroll is above 0, so this never divides by zero.
            int handleY = listY + 2 + (int) ((track - handle) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, listX + listW - 5, listY + 2, track, handleY, handle);
        }
    }

    private boolean inList(double x, double y) {
        return UltraUi.inside(x, y, listX + 1, listY + 1, listW - 2, listH - 2);
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // The superclass gets the click first. Only left clicks on a built list go any further.
        if (super.m_6375_(pointerX, pointerY, button)) {
            return true;
        }
        if (button != 0 || note != null) {
            return false;
        }
        double x = toUiX(pointerX);
        double y = toUiY(pointerY);
        // Clicks outside the visible list are ignored, so a box scrolled past the edge cannot be
        // hit.
        if (!inList(x, y)) {
            return false;
        }
        for (Row row : rows) {
            int rowY = listY + row.top - scroll;
            for (Hit hit : row.hits) {
                // The hit test uses the same offsets as drawList: listX + 2 + hit.x across, and
                // the row's scrolled top + hit.y down.
                if (hit.press != null && UltraUi.inside(x, y, listX + 2 + hit.x, rowY + hit.y, hit.w, hit.h)) {
                    // choose, preview and again play their own click sound, so only the toggle
                    // gets one below.
                    hit.press.run();
                    // Rebuild so the switch shows what was just pressed.
                    if (hit.toggle) {
                        click();
                        layout();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        if (maxScroll() > 0 && inList(toUiX(pointerX), toUiY(pointerY))) {
            // Each wheel step scrolls 18 UI units. A positive delta lowers scroll, and the result
            // is clamped to the valid range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 18)));
            return true;
        }
        return super.m_6050_(pointerX, pointerY, delta);
    }

    /** Scrolls to the bottom of the list. */
    public void showEnd() {
        // Before layout has filled content, maxScroll is 0, so this has no effect.
        scroll = maxScroll();
    }

    @Override
    public void m_7379_() {
        // Returns to the parent, which may be null.
        Minecraft.m_91087_().m_91152_(parent);
    }

    /** Marks the cached state unknown when the screen is removed. */
    @Override
    public void m_7861_() {
        // Once forgotten, the next opening shows the asking note until a report comes, instead of
        // showing the old values.
        CutsceneClientState.forget();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

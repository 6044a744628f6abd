/*
 * Draws and handles the Interface page: a scaled panel with wrapping section tabs above a
 * scrollable list of rows and a Done button. The panel and list rectangles are computed when the
 * page builds its widgets. layout() then turns the current section into Row records, which
 * drawing, hit-testing and clicking all read. Client switches are flipped directly in
 * UltraClientConfig and HUD choices in HudSettings. Scene switches live in static fields that
 * receive() fills and that each click sends back to the server. Static fields also remember the
 * last section between openings, and nested event subscribers register a key mapping and the mod
 * list's config-screen factory.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudSettings;
import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.InterfaceSwitchC2SPacket;
import com.cysator.net.InterfaceSwitchesS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The client-side page that switches parts of Ultra on and off, grouped into section tabs. Besides the
 * client switches it shows the server's scene switches and the HUD's tracker and target-panel settings.
 *
 * Everything it draws and clicks is in the scaled UI space, so mouse positions are converted into that
 * space before any hit-testing.
 *
 * Rows are found by where they sit ({@link #rowAt}) and a click on one goes through {@link #flip}.
 *
 * @see InterfaceOptions the map of which switch shows in which section
 */
@OnlyIn(Dist.CLIENT)
public class InterfaceOptionsScreen extends ScaledScreen {
    /**
     * Registered in Registration.onKeys and polled every client tick by KeyWatch.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.cysator.interface",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.cysator");

    /**
     * Rows that depend on another switch. Each pair is { row, the switch it needs }; the row dims and says
     * why while that switch is off.
     */
    private static final String[][] NEEDS = {
            { "hud.chatAsNotices", "hud.notices" },
            { "hud.momentBanners", "hud.notices" },
    };

    /** The screen this page returns to when closed; null returns to the world. */
    private final Screen returnTo;

    /**
     * Rebuilt from scratch by layout(). Each Row's top is in content coordinates, so drawing
     * subtracts scroll.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Set in the constructor to a name from InterfaceOptions.sections(), and changed only by a tab
     * click.
     */
    private String section;
    private int left;
    private int top;
    private int w;
    private int h;
    /**
     * The list's rectangle in scaled UI coordinates. It is set while widgets are built and read by
     * layout, drawing and hit-testing.
     */
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Total height of all rows plus 2 pixels of padding at each end. maxScroll() compares it with
     * listH.
     */
    private int content;
    private int scroll;
    /**
     * When non-null, drawList shows only this message and no rows.
     */
    private Component note;

    /** One clickable line. The row is the unit of layout, scrolling and hit-testing on this page. */
    private static final class Row {
        String path;            // the switch (null for a scene or a HUD choice)
        int scene;              // 0 a switch / 1 transforms / 2 conquest / 3 fall scene / 4 HUD tracker / 5 HUD target
        List<FormattedCharSequence> name;
        List<FormattedCharSequence> text;
        int top;                // relative to the list's scrollable content
        int height;
        int control;            // the right-hand widget's width
    }

    public InterfaceOptionsScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.interface.title"));
        this.returnTo = parent;
        List<String> sections = InterfaceOptions.sections();
        // The remembered tab is used only if it still exists, because the more tab disappears once
        // every switch is mapped. Otherwise the page opens on the first tab.
        section = lastSection != null && sections.contains(lastSection) ? lastSection : sections.get(0);
    }

    // ============================== Interface ==============================

    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        // Whatever screen is current becomes the return target, so closing goes back to it.
        mc.m_91152_(new InterfaceOptionsScreen(mc.f_91080_));
    }

    /**
     * Open at a specific section, and leave that section selected afterwards. When this page is already
     * open, the new one closes to the world instead of back to the old page.
     */
    public static void open(String section) {
        // An unknown section name leaves lastSection unchanged, so the page opens on the previous
        // or the first tab.
        if (InterfaceOptions.sections().contains(section)) lastSection = section;
        Minecraft mc = Minecraft.m_91087_();
        Screen under = mc.f_91080_;
        // Without this check, closing a page opened over another instance would return to that
        // older instance.
        mc.m_91152_(new InterfaceOptionsScreen(under instanceof InterfaceOptionsScreen ? null : under));
    }

    /** The section last shown, so the page reopens on it. */
    private static String lastSection;

    /** Whether the server has reported the scene switches since the page last closed, and their values. */
    private static boolean scenesKnown;
    private static boolean sceneTransforms;
    private static boolean sceneConquest;
    /**
     * Holds 0, 1 or 2. flip() cycles it, and fallName() shows 0 as first, 1 as full and 2 as
     * brief.
     */
    private static int sceneFall;

    /** Takes the server's scene switches and rebuilds the page when it is showing the scenes tab. */
    public static void receive(InterfaceSwitchesS2CPacket packet) {
        // A packet that arrives while the page is closed still marks the scenes known, so the next
        // opening uses these values without asking.
        scenesKnown = true;
        sceneTransforms = packet.transformScenes();
        sceneConquest = packet.conquestScene();
        sceneFall = packet.blackHoleFall();
        // Only the scenes tab shows these values, so a page on another tab is left as it is.
        if (Minecraft.m_91087_().f_91080_ instanceof InterfaceOptionsScreen page && "scenes".equals(page.section)) {
            page.m_232761_();
        }
    }

    private static boolean inWorld() {
        Minecraft mc = Minecraft.m_91087_();
        // Both the player and a connection must exist, because scene values come from the server
        // and go back to it.
        return mc.f_91074_ != null && mc.m_91403_() != null;
    }

    private static Component nameOf(String path) {
        String key = InterfaceOptions.nameKey(path);
        // Falls back to a name derived from the path when the language has no key, so unmapped
        // switches in the more tab still get a readable label.
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(InterfaceOptions.fallbackName(path));
    }

    private static Component descriptionOf(String path) {
        String key = InterfaceOptions.descKey(path);
        return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(InterfaceOptions.fallbackDescription(path));
    }

    /** The switch that a row depends on, when that switch is currently off - null when no warning applies. */
    private static String needs(String path) {
        for (String[] pair : NEEDS) {
            // A row with no pair, or whose needed switch is on, gets null and so no warning or
            // dimming.
            if (pair[0].equals(path) && !UltraClientConfig.switchOn(pair[1])) return pair[1];
        }
        return null;
    }

    /**
     * Sizes and centres the panel, places the tabs, the list rectangle and the Done button, then
     * builds the rows. The scene switches are requested when the scenes tab opens without them.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel is at most 404 by 256 and keeps a 6 and 5 pixel margin on smaller UIs. The
        // next two lines centre it.
        w = Math.min(404, getUiWidth() - 12);
        h = Math.min(256, getUiHeight() - 10);
        left = (getUiWidth() - w) / 2;
        top = (getUiHeight() - h) / 2;

        // Tabs wrap onto further rows when they no longer fit in one line.
        List<String> sections = InterfaceOptions.sections();
        int widest = 0;
        for (String name : sections) {
            widest = Math.max(widest, UltraUi.width(f_96547_, Component.m_237115_(InterfaceOptions.sectionKey(name))) + 12);
        }
        int perRow = sections.size();
        while (perRow > 1 && (w - 24 - (perRow - 1) * 3) / perRow < widest) perRow = (perRow + 1) / 2;
        // Ceiling division, so a partly filled last row still counts.
        int tabRows = (sections.size() + perRow - 1) / perRow;
        int tabW = (w - 24 - (perRow - 1) * 3) / perRow;
        for (int i = 0; i < sections.size(); i++) {
            String name = sections.get(i);
            m_142416_(new UltraButton(left + 12 + (i % perRow) * (tabW + 3), top + 42 + (i / perRow) * 18, tabW, 16,
                    Component.m_237115_(InterfaceOptions.sectionKey(name)),
                    name.equals(section) ? UltraUi.Look.SELECTED : UltraUi.Look.NORMAL, () -> {
                        // Switching tabs resets scroll and remembers the choice for the next
                        // opening.
                        section = name;
                        lastSection = name;
                        scroll = 0;
                        m_232761_();
                    }));
        }

        // Top of the Done button: its 18-pixel height plus 10 pixels of margin above the panel's
        // bottom.
        int by = top + h - 10 - 18;
        listX = left + 12;
        // The list starts just below the last tab row, so wrapped tabs make the list shorter.
        listY = top + 42 + tabRows * 18 + 3;
        listW = w - 24;
        listH = by - 6 - listY;

        m_142416_(new UltraButton(left + w - 12 - 72, by, 72, 18, Component.m_237115_("gui.cysator.interface.done"),
                UltraUi.Look.ACCENT, this::m_7379_));

        // Must follow the list rectangle, because add() wraps text to widths taken from listW.
        layout();
        // Ask the server for the scene switches when they are not known yet.
        if ("scenes".equals(section) && inWorld() && !scenesKnown) {
            // Sends scene 0 with value 0. Until receive() marks the values known, layout() shows
            // the asking note.
            UltraNetwork.toServer(new InterfaceSwitchC2SPacket(0, 0));
        }
    }

    /** Build the rows of the current section and total the scrollable height they make. */
    private void layout() {
        rows.clear();
        note = null;
        // Descriptions wrap to the list width minus 22; names wrap narrower still in add().
        int textW = listW - 22;
        int y = 2;
        if ("scenes".equals(section)) {
            if (!inWorld()) {
                note = Component.m_237115_("gui.cysator.interface.scenes.no_world");
            } else if (!scenesKnown) {
                note = Component.m_237115_("gui.cysator.interface.scenes.asking");
            } else {
                // Scenes 1 to 3 are transforms, conquest and the fall scene. Only the fall scene
                // gets a cycling button, sized for its longest label.
                for (int scene = 1; scene <= 3; scene++) {
                    y = add(null, scene, Component.m_237115_("gui.cysator.interface.scene." + scene),
                            Component.m_237115_("gui.cysator.interface.scene." + scene + ".desc"),
                            null, scene == 3 ? choiceWidth(3) : 26, textW, y);
                }
            }
        } else {
            for (String path : InterfaceOptions.paths(section)) {
                String parentPath = needs(path);
                // A dependent row gets an extra line naming the switch it needs. add() appends it
                // to the description, which also makes the row taller.
                Component why = parentPath == null ? null
                        : Component.m_237110_("gui.cysator.interface.needs", nameOf(parentPath));
                y = add(path, 0, nameOf(path), descriptionOf(path), why, 26, textW, y);
            }
            // The HUD tab also carries the HUD's tracker and target-panel settings.
            if ("hud".equals(section)) {
                y = add(null, 4, Component.m_237115_("gui.cysator.interface.hud.tracker"),
                        Component.m_237115_("gui.cysator.interface.hud.tracker.desc"), null, choiceWidth(4), textW, y);
                y = add(null, 5, Component.m_237115_("gui.cysator.interface.hud.target"),
                        Component.m_237115_("gui.cysator.interface.hud.target.desc"), null, 26, textW, y);
            }
            // A section whose listed switches are all gone, and which adds no HUD rows, shows the
            // empty note instead.
            if (rows.isEmpty()) note = Component.m_237115_("gui.cysator.interface.empty");
        }
        // Scroll is re-clamped because the new rows may be shorter, for example after a tab change
        // or when a row loses its warning line.
        content = y + 2;
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int add(String path, int scene, Component name, Component description, Component why,
                    int control, int textW, int y) {
        Row row = new Row();
        row.path = path;
        row.scene = scene;
        row.control = control;
        // The name shares its line with the control, so it wraps narrower by the control width
        // plus 10.
        row.name = UltraUi.wrap(f_96547_, name, textW - control - 10);
        row.text = new ArrayList<>(UltraUi.wrap(f_96547_, description, textW));
        if (why != null) row.text.addAll(UltraUi.wrap(f_96547_, why, textW));
        row.top = y;
        // The height is 5 of padding, 10 per name line but at least 12 for the control, a 1-pixel
        // gap, 10 per text line and 5 more of padding. One name line and two text lines give
        // 5+12+1+20+5 = 43.
        row.height = 5 + Math.max(row.name.size() * 10, 12) + 1 + row.text.size() * 10 + 5;
        rows.add(row);
        // Returns the next row's top, so callers chain rows one after another.
        return y + row.height;
    }

    /** The label for a fall-scene mode on its cycling row. */
    private Component fallName(int mode) {
        return Component.m_237115_("gui.cysator.interface.fall." + (mode == 1 ? "full" : mode == 2 ? "brief" : mode == 3 ? "off" : "first"));
    }

    /** The label for a tracker mode on its cycling row. */
    private static Component trackerName(HudSettings.TrackerMode mode) {
        return Component.m_237115_("gui.cysator.interface.hud.tracker." + mode.name().toLowerCase(Locale.ROOT));
    }

    private Component choiceName(int which) {
        // Only scenes 3 and 4 reach here, from drawList. Any other value shows the fall label.
        return which == 4 ? trackerName(HudSettings.trackerMode()) : fallName(sceneFall);
    }

    /** The widest a cycling row can need, so every row of its kind shares one width. */
    private int choiceWidth(int which) {
        int widest = 0;
        if (which == 4) {
            for (HudSettings.TrackerMode mode : HudSettings.TrackerMode.values()) {
                widest = Math.max(widest, UltraUi.width(f_96547_, trackerName(mode)));
            }
        } else {
            for (int mode : new int[] { 0, 1, 2 }) widest = Math.max(widest, UltraUi.width(f_96547_, fallName(mode)));
        }
        // Capped at half the list width so a long label cannot squeeze the name. The 14 leaves
        // room around the text.
        return Math.min(listW / 2, widest + 14);
    }

    private int maxScroll() {
        // The 2 allows for the inset's border. Content that fits gives 0, which also hides the
        // scrollbar and disables wheel scrolling.
        return Math.max(0, content - (listH - 2));
    }

    private static void saveHudSettings() {
        // HudSettings.save is reached by reflection; when that fails the change lasts only for this session.
        try {
            // setAccessible lets the call reach save even when it is not public. Any failure is
            // logged and swallowed, so the change still holds in memory.
            Method save = HudSettings.class.getDeclaredMethod("save");
            save.setAccessible(true);
            save.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            CysaTor.LOGGER.warn("[Interface] the HUD's settings were changed for this session but could not be saved: {}",
                    unavailable.toString());
        }
    }

    private boolean on(Row row) {
        return switch (row.scene) {
            case 1 -> sceneTransforms;
            case 2 -> sceneConquest;
            // Cycling rows have no off state, so their names always draw in the bright colour.
            case 3, 4 -> true;
            case 5 -> HudSettings.targetPanel();
            default -> UltraClientConfig.switchOn(row.path);
        };
    }

    private Row rowAt(double x, double y) {
        boolean bar = maxScroll() > 0;
        // The hit area leaves out the 1-pixel border and, while scrolling, the scrollbar strip, so
        // clicks on the bar never flip a row.
        if (!UltraUi.inside(x, y, listX + 1, listY + 1, listW - (bar ? 8 : 2), listH - 2)) return null;
        // Converts the pointer to content coordinates, the space of Row.top. A pointer 40 below
        // listY with scroll 30 is 70 into the content.
        double inList = y - listY + scroll;
        for (Row row : rows) if (inList >= row.top && inList < row.top + row.height) return row;
        return null;
    }

    private void flip(Row row) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        if (row.scene == 0) {
            // Writes the inverted value through UltraClientConfig. Client switches send nothing to
            // the server.
            UltraClientConfig.setSwitch(row.path, !UltraClientConfig.switchOn(row.path));
            // Rebuild the rows so rows depending on this switch redraw.
            layout();
            return;
        }
        // The HUD settings are this client's own and are changed and saved here.
        if (row.scene == 4 || row.scene == 5) {
            HudSettings.TrackerMode mode = HudSettings.trackerMode();
            boolean target = HudSettings.targetPanel();
            if (row.scene == 4) {
                HudSettings.TrackerMode[] all = HudSettings.TrackerMode.values();
                // Steps to the next tracker mode and wraps from the last back to the first.
                mode = all[(mode.ordinal() + 1) % all.length];
            } else {
                target = !target;
            }
            // Both values are passed together, so the unchanged one is set again to its current
            // value.
            HudSettings.set(mode, target);
            saveHudSettings();
            return;
        }
        // The fall scene cycles through four modes; the other scenes are on or off.
        int value;
        if (row.scene == 3) {
            // Cycles 0, 1, 2, 3 and back to 0. Any other value also restarts at 0.
            value = sceneFall == 0 ? 1 : sceneFall == 1 ? 2 : sceneFall == 2 ? 3 : 0;
            // The local copy changes at once, so the row shows the new value without waiting for
            // the server.
            sceneFall = value;
        } else if (row.scene == 1) {
            sceneTransforms = !sceneTransforms;
            value = sceneTransforms ? 1 : 0;
        } else {
            sceneConquest = !sceneConquest;
            value = sceneConquest ? 1 : 0;
        }
        // Scene switches are kept by the server, so the page sends the new value there.
        UltraNetwork.toServer(new InterfaceSwitchC2SPacket(row.scene, value));
    }

    /**
     * Draws the background, then everything in scaled UI space. The pointer is converted first so
     * hover tests match the drawn positions.
     */
    @Override
    public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
        m_280273_(g);
        int mx = (int) toUiX(pointerX);
        int my = (int) toUiY(pointerY);
        beginUiScale(g);

        UltraUi.panel(g, UltraUi.Theme.ULTRA, left, top, w, h);
        UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
        UltraUi.centered(g, f_96547_, Component.m_237115_("gui.cysator.interface.subtitle"), left + w / 2, top + 25, 0xFF95A1B8);

        drawList(g, mx, my);

        // The hint wraps to at most two lines beside the Done button rather than running under it.
        List<FormattedCharSequence> hint = UltraUi.wrap(f_96547_, Component.m_237115_("gui.cysator.interface.hint"), w - 24 - 72 - 10);
        // Raises the hint 5 pixels per line so one or two lines centre on the Done button's row.
        // One line starts at top + h - 24.
        int hy = top + h - 10 - 9 - Math.min(2, hint.size()) * 5;
        for (int i = 0; i < Math.min(2, hint.size()); i++) {
            g.m_280649_(f_96547_, hint.get(i), left + 14, hy + i * 10, 0xFF95A1B8, false);
        }

        // Widgets get the converted pointer and draw over the list.
        super.m_88315_(g, mx, my, partial);
        endUiScale(g);
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        UltraUi.inset(g, listX, listY, listW, listH);
        boolean bar = maxScroll() > 0;
        // Rows narrow to leave room for the scrollbar when there is one.
        int innerW = listW - (bar ? 9 : 4);

        if (note != null) {
            UltraUi.paragraph(g, f_96547_, note, listX + 10, listY + 10, listW - 20, listY + listH - 4, 0xFF95A1B8);
            return;
        }

        // Hover uses the same rowAt as clicks, so the highlighted row is the one a click would
        // flip.
        Row hovered = rowAt(mx, my);
        // Clips row drawing to the list's interior, so partly scrolled rows are cut at its edges.
        UltraUi.scissor(g, listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        for (Row row : rows) {
            int y = listY + row.top - scroll;
            // Rows wholly outside the list are skipped. Partly visible ones are drawn and clipped.
            if (y + row.height < listY || y > listY + listH) continue;
            boolean under = row == hovered;
            boolean on = on(row);
            // Only switch rows can be dimmed. A dimmed row still toggles when clicked.
            boolean dim = row.scene == 0 && needs(row.path) != null;

            UltraUi.row(g, listX + 2, y, innerW, row.height - 1, false, under);
            int ty = y + 6;
            for (FormattedCharSequence line : row.name) {
                g.m_280649_(f_96547_, line, listX + 9, ty, dim ? 0xFF6C7587 : on ? 0xFFFFFFFF : 0xFFB9C2D6, false);
                ty += 10;
            }
            // The control is right-aligned, 7 pixels in from the row's right edge.
            int cx = listX + 2 + innerW - 7 - row.control;
            if (row.scene == 3 || row.scene == 4) {
                // Cycling rows get a button showing the current choice instead of a toggle.
                UltraUi.button(g, cx, y + 3, row.control, 14, UltraUi.Look.NORMAL, under);
                UltraUi.centered(g, f_96547_, choiceName(row.scene), cx + row.control / 2, y + 6, 0xFFFFFFFF);
            } else {
                UltraUi.toggle(g, cx, y + 4, row.control, 12, on, under);
            }
            // Matches the height formula in add(), so the description starts below the name or
            // below the 12-pixel minimum.
            ty = y + 5 + Math.max(row.name.size() * 10, 12) + 1;
            for (FormattedCharSequence line : row.text) {
                g.m_280649_(f_96547_, line, listX + 9, ty, dim ? 0xFF6C7587 : 0xFF95A1B8, false);
                ty += 10;
            }
            UltraUi.horizontal(g, listX + 8, y + row.height - 1, innerW - 12, 1.0F, UltraUi.argb(48, UltraUi.accent()), UltraUi.argb(0, UltraUi.second()));
        }
        g.m_280618_();

        if (bar) {
            int track = listH - 4;
            // The handle's length is the track times the visible fraction, but at least 12. A
            // track of 180 with content 360 gives 90.
            int handle = Math.max(12, track * track / Math.max(track, content));
            // Position follows scroll as a fraction of maxScroll. This runs only while bar is
            // true, so maxScroll is above 0 and never divides by zero.
            int handleY = listY + 2 + (int) ((track - handle) * ((float) scroll / maxScroll()));
            UltraUi.scrollbar(g, listX + listW - 5, listY + 2, track, handleY, handle);
        }
    }

    @Override
    public boolean m_6375_(double pointerX, double pointerY, int button) {
        // Widgets such as the tabs and Done get the click first.
        if (super.m_6375_(pointerX, pointerY, button)) return true;
        // Only the primary button flips rows, and the position is converted to UI space first.
        Row row = button == 0 ? rowAt(toUiX(pointerX), toUiY(pointerY)) : null;
        if (row == null) return false;
        flip(row);
        return true;
    }

    @Override
    public boolean m_6050_(double pointerX, double pointerY, double delta) {
        if (maxScroll() > 0 && UltraUi.inside(toUiX(pointerX), toUiY(pointerY), listX, listY, listW, listH)) {
            // Each wheel unit moves 18 pixels, clamped to the range 0 to maxScroll.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 18)));
            return true;
        }
        return super.m_6050_(pointerX, pointerY, delta);
    }

    /** Scroll the list to its end. */
    public void showEnd() {
        // Uses the current content height, so it only has effect after the rows are laid out.
        scroll = maxScroll();
    }

    @Override
    public void m_7379_() {
        // Back to the screen this page was opened over, or the world when there was none.
        Minecraft.m_91087_().m_91152_(returnTo);
    }

    @Override
    public void m_7861_() {
        // Forget the scene switches so the next opening asks the server again.
        scenesKnown = false;
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        /** Registers this page as the mod list's config screen. */
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The factory builds a new page over the mod list, which becomes the page's return
            // screen.
            ModList.get().getModContainerById("cysator").ifPresent(container ->
                    container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                            () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new InterfaceOptionsScreen(parent))));
        }

        @SubscribeEvent
        public static void onKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class KeyWatch {
        private KeyWatch() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs once per tick in the end phase, and only once a player exists.
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            // Drains every queued press. Each one opens the page only when no other screen is
            // showing, so presses made while a screen is open are consumed with no effect.
            while (KEY.m_90859_()) {
                if (mc.f_91080_ == null) {
                    open();
                }
            }
        }
    }
}

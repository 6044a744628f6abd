/*
 * Tracks, per frame, which DragonMineZ menu is being drawn, so restyling hooks elsewhere can ask
 * whether to act and in which theme. A highest-priority pre-render listener classifies the screen
 * by its class name through a per-class cache. It then sets the shared live, plain and machine
 * flags and the current family and screen. A lowest-priority post-render listener and the start of
 * each render tick clear them again. During the pass, hooks call on(), family(), theme() and
 * screen(), and report through hit() and failed(). It also offers cached reflective field reads, a
 * cursor hit test and the character's aura colour.
 */
package com.cysator.client.dmzlook;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The registry of DragonMineZ' menus that Dragon Ultra restyles.
 *
 * <p>While a DragonMineZ screen renders, this class knows which {@link Family} it
 * belongs to and whether the restyle is live; the {@link Hook}s that reshape its
 * draw calls read that state. Detection is by the screen's class name and is
 * cached per screen class.</p>
 *
 * <p>The first three failures are logged; the eighth switches the restyle off
 * for the rest of the session.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DmzLook {

    /** The menu families DragonMineZ has, kept at the level this look needs. */
    public enum Family {
        /** Character stats — Scouter. */
        STATS(UltraUi.Theme.SCOUTER, 0, false),
        /** Skills — Ki. */
        SKILLS(UltraUi.Theme.KI, 20, false),
        /** Quest tree — Saga. */
        QUESTS(UltraUi.Theme.SAGA, 60, false),
        /** Party — Party. */
        PARTY(UltraUi.Theme.PARTY, 120, false),
        /** The training hub — Time. The games themselves resolve to MINIGAME. */
        TRAINING(UltraUi.Theme.TIME, 140, false),
        /** The settings menu — Forge. */
        SETTINGS(UltraUi.Theme.FORGE, 100, false),
        /** Masters, their text and the technique creator — Ki. */
        MASTER(UltraUi.Theme.KI, -1, false),
        /** NPC dialogue — Saga. */
        DIALOGUE(UltraUi.Theme.SAGA, -1, false),
        /** Wishes — Shenron. */
        WISHES(UltraUi.Theme.SHENRON, -1, true),
        /** Space pod, instant transmission and our travel screen — Multiverse. */
        TRAVEL(UltraUi.Theme.MULTIVERSE, -1, true),
        /** Race choice, customization and hair. */
        CREATOR(UltraUi.Theme.SCOUTER, -1, false),
        /** The utility wheel — Ki. */
        RADIAL(UltraUi.Theme.KI, -1, false),
        /** A DragonMineZ mini-game. */
        MINIGAME(UltraUi.Theme.TIME, -1, false),
        /** Camera settings — Forge. */
        TOOLS(UltraUi.Theme.FORGE, -1, false),
        /** The config file screens and beta access: they get the plain look. */
        PLAIN(UltraUi.Theme.FORGE, -1, false),
        /** Machines — Forge. */
        MACHINE(UltraUi.Theme.FORGE, -1, false),
        /**
         * The fallback for a DragonMineZ screen whose simple name classify does not list, and what
         * family() returns outside a hooked screen.
         */
        OTHER(UltraUi.Theme.SCOUTER, -1, false);

        /** Which theme this family takes. */
        public final UltraUi.Theme theme;
        /** Where on the hub background this family's tab art starts, or -1 for none. */
        public final int tabU;
        /** Whether this menu keeps its own header, which must be left alone. */
        public final boolean headed;

        /**
         * Only the six hub families carry a tabU offset (STATS 0 up to TRAINING 140); every other
         * family passes -1.
         */
        Family(UltraUi.Theme theme, int tabU, boolean headed) {
            this.theme = theme;
            this.tabU = tabU;
            this.headed = headed;
        }
    }

    /**
     * The draw calls inside DragonMineZ' screens that may be restyled. Each one
     * counts its applications, which {@link #report()} sums up.
     */
    public enum Hook {
        /**
         * Each constant's position fixes its slot in HITS, because counts are indexed by ordinal.
         */
        SHEET_PANEL,
        SHEET_PLATE,
        SHEET_BUTTON,
        SHEET_ICON,
        SHEET_SWITCH,
        SHEET_TAB,
        SHEET_NAV,
        SHEET_DIALOGUE,
        SHEET_QUEST_PANEL,
        SHEET_CARD,
        NOEA_BUTTON,
        TOAST,
        LIST_ROW,
        LIST_OUTLINE,
        SCROLL_BAR,
        QUEST_GRID,
        QUEST_NODE,
        QUEST_BOX,
        QUEST_MODAL,
        FORMS_GRID,
        FORMS_NODE,
        FORMS_LINK,
        RADIAL_SECTOR,
        RADIAL_PANEL,
        MASTER_TEXT,
        RACE_PLATES,
        CREATOR_PROGRESS,
        CREATOR_BOX,
        SLIDER,
        GAME_TRACK,
        GAME_BAR,
        GAME_MARK,
        GAME_TARGET,
        HUD_TECHNIQUES,
        HUD_CLASH,
        HUD_CHARGE,
        QUEST_DIM,
        QUEST_LINK,
        STATS_HEXAGON,
        GAME_RING,
        PLAIN_PANE,
        PLAIN_BUTTON,
        PLAIN_FIELD,
        PLAIN_LABEL,
        LINK_BUTTON,
        MACHINE_PANEL,
        MACHINE_GAUGE
    }
    /**
     * One counter per Hook, sized from values() so a new constant gets a slot automatically;
     * counts are never reset during the session.
     */
    private static final int[] HITS = new int[Hook.values().length];

    /**
     * Keyed by class identity. It also stores null answers for foreign screens, which is why
     * familyOf tests containsKey rather than the fetched value.
     */
    private static final Map<Class<?>, Family> FAMILIES = new IdentityHashMap<>();
    /** The family of a screen that is not DragonMineZ': none, so the hooks stay off. */
    private static final Family NONE_MARK = null;
    /** On only while a DragonMineZ screen is being rendered with the restyle on. */
    public static boolean live;

    /** On for the plain screens and the machine screens. */
    public static boolean plain;

    /** On only while a machine screen is being rendered with the restyle on. */
    public static boolean machine;

    /**
     * Set by beforeScreen for the screen in its render pass, and null otherwise or for a foreign
     * screen. inMenu reads it directly, while family() maps null to OTHER.
     */
    private static Family family;
    /** The screen being drawn, kept so a hook inside it can read the menu's state. */
    private static Screen drawing;
    /**
     * Only ever increased. Since on() compares it with 8, the restyle stays off once it gets
     * there.
     */
    private static int failures;

    private DmzLook() {
    }

    /** True when a painting hook may act: not retired after repeated failures and
     * switched on in settings. */
    public static boolean on() {
        // The config is read on every call, so a toggle takes effect at the next pre-render event.
        return failures < 8 && UltraClientConfig.restyleDmzMenus();
    }

    /** The current screen's family ({@link Family#OTHER} outside a hooked screen). */
    public static Family family() {
        Family now = family;
        return now == null ? Family.OTHER : now;
    }

    /** The current screen's theme; harmless to call outside a hooked screen. */
    public static UltraUi.Theme theme() {
        return family().theme;
    }

    /** True while inside a DragonMineZ screen's render pass, whether or not the
     * restyle is on. */
    public static boolean inMenu() {
        return family != null;
    }

    /** The screen being drawn, or the current screen outside a render pass. */
    public static Screen screen() {
        // Falls back to the open screen so callers such as auraColour also work outside the render
        // events; the result may still be null.
        return drawing != null ? drawing : Minecraft.m_91087_().f_91080_;
    }

    /** Counts one application of a hook. */
    public static void hit(Hook hook) {
        HITS[hook.ordinal()]++;
    }

    /**
     * The recorded count for one hook; zero until hit is called for it.
     */
    public static int hits(Hook hook) {
        return HITS[hook.ordinal()];
    }

    /** Notes a failed application. The first three are logged; the eighth switches
     * the restyle off for the session. */
    public static void failed(String where, Throwable t) {
        // Post-increment means the test sees the old count, so failures 0, 1 and 2 are logged and
        // later ones are not.
        if (failures++ < 3) {
            CysaTor.LOGGER.error("[DmzLook] {} could not be drawn in glass; DragonMineZ' own look is used there", where, t);
        }
        // Equality rather than at-least, so the switch-off message appears once. Clearing the
        // flags stops hooks in the current pass, and on() keeps beforeScreen from setting them
        // again.
        if (failures == 8) {
            CysaTor.LOGGER.error("[DmzLook] the restyle of DragonMineZ' menus is switched off for this session after repeated failures");
            live = false;
            plain = false;
            machine = false;
        }
    }

    /** The family of a screen, by class name (cached per screen class). */
    public static Family familyOf(Screen screen) {
        // A null screen maps to null, the same as a foreign screen, so the hooks stay off.
        if (screen == null) {
            return null;
        }
        Class<?> type = screen.getClass();
        // containsKey is needed because null is a cached answer; a null check on get would
        // classify a foreign screen again every frame.
        if (FAMILIES.containsKey(type)) {
            return FAMILIES.get(type);
        }
        Family found = classify(type.getName());
        FAMILIES.put(type, found);
        return found;
    }

    /** Classifies by class <em>name</em>, without a screen instance. */
    public static Family familyOfName(String className) {
        return className == null ? null : classify(className);
    }

    /**
     * The one place a screen's class name meets a family; no class is loaded.
     */
    private static Family classify(String name) {
        // Our own travel screen is matched by its full name first, because the package test below
        // would turn it away.
        if (name.equals("com.cysator.client.TravelScreen")) {
            return Family.TRAVEL;
        }
        // Anything outside DragonMineZ' packages gets no family, which leaves live false.
        if (!name.startsWith("com.dragonminez.")) {
            return NONE_MARK;
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        // Package tests come before the name switch. For example,
        // com.dragonminez.client.gui.character.minigames.ControlGameScreen becomes MINIGAME, and
        // anything in the menu screens package becomes MACHINE whatever its name.
        if (name.contains(".minigames.")) {
            return Family.MINIGAME;
        }
        if (name.startsWith("com.dragonminez.client.init.menu.screens.")) {
            return Family.MACHINE;
        }
        // Only the simple name is compared. An unlisted DragonMineZ screen becomes OTHER and is
        // still restyled.
        return switch (simple) {
            case "CharacterStatsScreen" -> Family.STATS;
            case "SkillsMenuScreen" -> Family.SKILLS;
            case "QuestTreeScreen" -> Family.QUESTS;
            case "PartyMenuScreen" -> Family.PARTY;
            case "MinigamesScreen" -> Family.TRAINING;
            case "ConfigMenuScreen" -> Family.SETTINGS;
            case "MastersSkillsScreen", "TechniqueCreatorScreen" -> Family.MASTER;
            case "MasterTextScreen" -> Family.MASTER;
            case "QuestNPCDialogueScreen" -> Family.DIALOGUE;
            case "WishesScreen" -> Family.WISHES;
            case "SpacePodScreen", "InstantTransmissionScreen" -> Family.TRAVEL;
            case "RaceSelectionScreen", "CharacterCustomizationScreen", "HairEditorScreen" -> Family.CREATOR;
            case "UtilityMenuScreen" -> Family.RADIAL;
            case "OverShoulderCameraScreen" -> Family.TOOLS;
            case "DMZModConfigScreen", "DMZConfigEditScreen", "BetaAccessVerificationScreen" -> Family.PLAIN;
            default -> Family.OTHER;
        };
    }

    /**
     * Highest priority sets the state before other listeners run. receiveCanceled keeps it set
     * even if an earlier listener cancels the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void beforeScreen(ScreenEvent.Render.Pre event) {
        drawing = event.getScreen();
        family = familyOf(drawing);
        // live needs both a DragonMineZ family and on(). machine and plain are derived from live,
        // so all three are false whenever the restyle is off or retired.
        live = family != null && on();
        machine = live && family == Family.MACHINE;
        // Machine screens count as plain too: MACHINE sets both machine and plain, while PLAIN
        // sets plain only.
        plain = live
                && (machine || family == Family.PLAIN);
    }

    /**
     * Lowest priority lets every other post-render listener still see the state. receiveCanceled
     * makes a cancelled event clear it too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void afterScreen(ScreenEvent.Render.Post event) {
        clear();
    }

    /** A safety net: no frame inherits the last screen's state. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Clearing at the start of each render tick covers a pass whose post event never arrives,
        // so stale flags never reach the next frame.
        if (event.phase == TickEvent.Phase.START) {
            clear();
        }
    }

    private static void clear() {
        live = false;
        plain = false;
        machine = false;
        family = null;
        drawing = null;
        // DmzWidgets.field is reset here too, so it lives no longer than one screen pass.
        DmzWidgets.field = null;
    }

    /** Is the GUI rectangle (x1,y1)-(x2,y2), under the current pose, beneath the
     * cursor right now? The cursor's position is scaled from the window's pixels
     * to GUI coordinates. */
    public static boolean pointerOver(net.minecraft.client.gui.GuiGraphics g,
                                      float x1, float y1, float x2, float y2) {
        Minecraft mc = Minecraft.m_91087_();
        Window window = mc.m_91268_();
        // A zero window size would be a divisor below, so the test answers false instead; it does
        // the same without a mouse handler.
        if (window.m_85443_() <= 0 || window.m_85444_() <= 0 || mc.f_91067_ == null) {
            return false;
        }
        // The cursor is scaled by the ratio of the two window sizes. For example, a
        // 1920-pixel-wide window shown as 960 GUI units maps a cursor at 600 to 300.
        double px = mc.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_();
        double py = mc.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_();
        // The corners go through the current pose so a translated or scaled draw is tested where
        // it actually appears.
        org.joml.Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        Vector4f a = pose.transform(new Vector4f(x1, y1, 0f, 1f));
        Vector4f b = pose.transform(new Vector4f(x2, y2, 0f, 1f));
        // min and max keep the test correct if the pose flips an axis; the left and top edges are
        // inside, the right and bottom are not.
        return px >= Math.min(a.x(), b.x()) && px < Math.max(a.x(), b.x())
                && py >= Math.min(a.y(), b.y()) && py < Math.max(a.y(), b.y());
    }

    /** Fields found by name over the superclass chain, once; misses are cached as
     * {@link #MISSING} so a missing field costs one search, not one per frame. */
    private static final Map<String, java.lang.reflect.Field> PEEKS = new java.util.HashMap<>();
    /**
     * The marker PEEKS holds for lookups that found nothing; it is compared by identity and never
     * read.
     */
    private static final java.lang.reflect.Field MISSING;

    static {
        // Any field of this class serves as the "not found" marker.
        java.lang.reflect.Field marker = null;
        try {
            marker = DmzLook.class.getDeclaredField("failures");
        } catch (ReflectiveOperationException ignored) {
        }
        MISSING = marker;
    }

    /**
     * Reads an instance field by name, searching the owner's superclass chain.
     * Returns null when the owner is null or the field is missing or unreadable,
     * so every caller must keep working without it.
     */
    public static Object peek(Object owner, String field) {
        if (owner == null) {
            return null;
        }
        try {
            // The key is the runtime class name plus the field name, such as
            // "…CharacterStatsScreen#statsData", so classes sharing a field name are cached apart.
            java.lang.reflect.Field f = PEEKS.computeIfAbsent(
                    owner.getClass().getName() + "#" + field, key -> {
                        // Walks up from the runtime class and stops before Object. The nearest
                        // declaration wins when a subclass shadows a name.
                        for (Class<?> c = owner.getClass(); c != null && c != Object.class;
                             c = c.getSuperclass()) {
                            try {
                                java.lang.reflect.Field found = c.getDeclaredField(field);
                                found.setAccessible(true);
                                return found;
                            } catch (ReflectiveOperationException | RuntimeException ignored) {
                                // Not on this level — look one up.
                            }
                        }
                        // Caching a marker rather than null matters, because computeIfAbsent
                        // stores nothing for a null result and the search would repeat on every
                        // call.
                        return MISSING;
                    });
            return f == MISSING ? null : f.get(owner);
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }

    /** The aura colour of the character the drawn screen holds, parsed from its hex
     * digits; the theme's accent when there is none to read. */
    public static int auraColour() {
        try {
            // Only a screen with a StatsData in a field named statsData, holding a character,
            // yields a colour.
            if (peek(screen(), "statsData") instanceof StatsData stats
                    && stats.getCharacter() != null) {
                String hex = stats.getCharacter().getAuraColor();
                if (hex != null && !hex.isBlank()) {
                    String digits = hex.trim();
                    // One leading "#" or "0x" is stripped, so "#FF8800" and "0xFF8800" both give
                    // 0xFF8800. The mask drops any higher digits, so "80FF8800" also gives
                    // 0xFF8800.
                    digits = digits.startsWith("#") ? digits.substring(1)
                            : digits.startsWith("0x") ? digits.substring(2) : digits;
                    return (int) Long.parseLong(digits, 16) & 0xFFFFFF;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // No aura to read: fall back to the theme's accent.
        }
        // Also reached for digits that do not parse, since the NumberFormatException is caught
        // above.
        return theme().accent;
    }

    /**
     * How many times each hook was applied this session: the used hooks with their
     * counts, and the hooks never reached.
     */
    public static String report() {
        // Both lists are built in one pass in declaration order, giving for example "used: TOAST
        // 3, SLIDER 1 | never reached: SHEET_PANEL, …"; a comma goes before every entry but the
        // first.
        StringBuilder used = new StringBuilder();
        StringBuilder unused = new StringBuilder();
        for (Hook hook : Hook.values()) {
            int count = HITS[hook.ordinal()];
            if (count > 0) {
                used.append(used.length() == 0 ? "" : ", ").append(hook.name()).append(' ').append(count);
            } else {
                unused.append(unused.length() == 0 ? "" : ", ").append(hook.name());
            }
        }
        return "used: " + (used.length() == 0 ? "none" : used)
                + " | never reached: " + (unused.length() == 0 ? "none" : unused);
    }
}

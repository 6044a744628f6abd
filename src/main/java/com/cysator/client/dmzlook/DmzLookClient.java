/*
 * Carries out the look's server packet on the client. By action code it previews a notice or a HUD
 * element, opens a named DragonMineZ menu, sets or flips the restyle setting, or logs DmzLook's
 * hook report. To open a menu it builds the screen for a name, shows it, and then for some names
 * presses a tab button found through DmzLook.peek or sets a stats-screen field. Menus that need a
 * character, a known dragon or a config file either build preview data or give up when none
 * exists.
 */
package com.cysator.client.dmzlook;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.net.DmzLookS2CPacket;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client side of the DragonMineZ look's packet: previews, opening DragonMineZ'
 * menus, the restyle switch and the hook report.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzLookClient {

    private DmzLookClient() {
    }

    /**
     * The menus {@link #open(String)} knows.
     */
    public static final String[] MENUS = {
            "stats", "skills", "kiattacks", "forms", "strikes", "quests", "party",
            "training", "settings", "shop", "wishes", "pod", "transmission",
            "radial", "race", "customize", "hair", "creator", "master", "camera",
            "files", "fileedit", "beta", "hexagon",
            "control", "gravity", "memory", "precision", "rhythm"
    };

    /**
     * Unknown action codes are ignored, and the boolean from open is dropped here; code 4 passes
     * 6000 to the HUD preview.
     */
    public static void receive(DmzLookS2CPacket packet) {
        switch (packet.action()) {
            case 0 -> DmzNotices.preview(packet.what());
            case 1 -> open(packet.what());
            case 2 -> restyle(packet.what());
            case 3 -> CysaTor.LOGGER.info("[DmzLook] {}", DmzLook.report());
            case 4 -> DmzHud.preview(packet.what(), 6000);
            default -> {
            }
        }
    }

    /** Switches the look on ("on"), off ("off") or over (anything else), stores it
     * in the config and says so in the action bar. */
    public static void restyle(String state) {
        // A null state is read as the empty string, so it flips the setting like any other unknown
        // word.
        boolean on = switch (state == null ? "" : state) {
            case "on" -> true;
            case "off" -> false;
            default -> !UltraClientConfig.restyleDmzMenus();
        };
        // The config is written first; DmzLook.on() reads it each frame, so the change applies at
        // the next screen render.
        UltraClientConfig.setRestyleDmzMenus(on);
        Minecraft mc = Minecraft.m_91087_();
        // The action-bar message needs a player; without one the setting still changes.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(on ? "message.cysator.dmzlook.on"
                    : "message.cysator.dmzlook.off"), true);
        }
    }

    /** The local player's DragonMineZ character; null without a player or stats. */
    private static com.dragonminez.common.stats.character.Character character() {
        Minecraft mc = Minecraft.m_91087_();
        // Gives null without a player, and also when the stats capability is absent, through the
        // Optional's orElse.
        return mc.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                        .map(StatsData::getCharacter).orElse(null);
    }

    /**
     * Opens DragonMineZ' menu {@code menu} on this client; true only once one is
     * really on screen.
     */
    public static boolean open(String menu) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing opens without a local player, because several branches below read it.
        if (mc.f_91074_ == null || menu == null) {
            return false;
        }
        try {
            Screen screen;
            // Aliases share a screen: hexagon opens the stats screen and the three skill sections
            // open the skills screen, and both are adjusted once shown. A null result means no
            // screen can be built now.
            screen = switch (menu) {
                case "stats", "hexagon" -> new com.dragonminez.client.gui.character.CharacterStatsScreen();
                case "skills", "kiattacks", "forms", "strikes" -> new com.dragonminez.client.gui.character.SkillsMenuScreen();
                case "shop" -> new com.dragonminez.client.gui.MastersSkillsScreen("roshi", null);
                case "quests" -> new com.dragonminez.client.gui.character.QuestTreeScreen();
                case "party" -> new com.dragonminez.client.gui.character.PartyMenuScreen();
                case "training" -> new com.dragonminez.client.gui.character.MinigamesScreen();
                case "settings" -> new com.dragonminez.client.gui.character.ConfigMenuScreen();
                case "wishes" -> {
                    /* The first dragon the client knows wishes for, else Shenron. */
                    java.util.Map<String, ?> wishes =
                            com.dragonminez.common.wish.DragonWishRegistry.getClientWishes();
                    // Takes the first key of the client's wish map, in whatever order that map
                    // iterates; a null or empty map gives shenron.
                    String dragon = wishes != null && !wishes.isEmpty()
                            ? wishes.keySet().iterator().next() : "shenron";
                    yield new com.dragonminez.client.gui.WishesScreen(dragon, 1);
                }
                case "pod" -> new com.dragonminez.client.gui.SpacePodScreen();
                case "transmission" -> {
                    /* Three preview places and the player, all in the current dimension. */
                    String here = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
                    java.util.List<com.dragonminez.common.network.ITTargetEntry> lesson = java.util.List.of(
                            new com.dragonminez.common.network.ITTargetEntry(
                                    com.dragonminez.common.network.ITTargetEntry.Type.MASTER,
                                    "preview_1", net.minecraft.client.resources.language.I18n.m_118938_(
                                            "gui.cysator.dmzlook.preview.place1"), here, true),
                            new com.dragonminez.common.network.ITTargetEntry(
                                    com.dragonminez.common.network.ITTargetEntry.Type.MASTER,
                                    "preview_2", net.minecraft.client.resources.language.I18n.m_118938_(
                                            "gui.cysator.dmzlook.preview.place2"), here, true),
                            new com.dragonminez.common.network.ITTargetEntry(
                                    com.dragonminez.common.network.ITTargetEntry.Type.PARTY,
                                    mc.f_91074_.m_20148_().toString(),
                                    mc.f_91074_.m_7755_().getString(), here, true),
                            new com.dragonminez.common.network.ITTargetEntry(
                                    com.dragonminez.common.network.ITTargetEntry.Type.MASTER,
                                    "preview_3", net.minecraft.client.resources.language.I18n.m_118938_(
                                            "gui.cysator.dmzlook.preview.place3"), here, false));
                    yield new com.dragonminez.client.gui.InstantTransmissionScreen(lesson, 5);
                }
                case "radial" -> new com.dragonminez.client.gui.UtilityMenuScreen();
                // These screens need a character, so without stats they yield null and open
                // returns false.
                case "race" -> character() == null ? null
                        : new com.dragonminez.client.gui.character.RaceSelectionScreen(character());
                case "customize" -> character() == null ? null
                        : new com.dragonminez.client.gui.character.CharacterCustomizationScreen(null, character());
                case "hair" -> character() == null ? null
                        : new com.dragonminez.client.gui.HairEditorScreen(null, character());
                // Screens given mc.f_91080_ receive the screen that is open before this one
                // replaces it.
                case "creator" -> new com.dragonminez.client.gui.character.TechniqueCreatorScreen(mc.f_91080_);
                case "master" -> new com.dragonminez.client.gui.MasterTextScreen("roshi");
                case "camera" -> new com.dragonminez.client.gui.config.OverShoulderCameraScreen(mc.f_91080_);
                case "files" -> new com.dragonminez.client.gui.config.DMZModConfigScreen(mc.f_91080_);
                /* The first config file, alphabetically. */
                case "fileedit" -> {
                    java.util.List<String> profiles =
                            com.dragonminez.common.config.ConfigManager.getAvailableConfigFiles();
                    // Sorting ignores case, so from "Server" and "client" the second is chosen;
                    // with no config files there is no screen.
                    yield profiles == null || profiles.isEmpty() ? null
                            : new com.dragonminez.client.gui.config.DMZConfigEditScreen(mc.f_91080_,
                                    profiles.stream().sorted(String::compareToIgnoreCase).findFirst().get());
                }
                case "beta" -> new com.dragonminez.client.gui.BetaAccessVerificationScreen(
                        mc.f_91080_, mc.f_91074_.m_36316_().getName());
                case "control" -> new com.dragonminez.client.gui.character.minigames.ControlGameScreen();
                case "gravity" -> new com.dragonminez.client.gui.character.minigames.GravityGameScreen();
                case "memory" -> new com.dragonminez.client.gui.character.minigames.MemoryGameScreen();
                case "precision" -> new com.dragonminez.client.gui.character.minigames.PrecisionGameScreen();
                case "rhythm" -> new com.dragonminez.client.gui.character.minigames.RythmGameScreen();
                default -> null;
            };
            if (screen == null) {
                return false;
            }
            // The screen is shown before its tab is pressed, because showing a screen initialises
            // it and creates its buttons.
            mc.m_91152_(screen);
            /* The skills screen's sections are reached by pressing its own tab button. */
            String tabField = switch (menu) {
                case "kiattacks" -> "kiButton";
                case "forms" -> "formsButton";
                case "strikes" -> "stacksButton";
                default -> null;
            };
            // peek returns null for a missing field, and the pattern fails for a non-Button, so
            // the skills screen then stays on its default section.
            if (tabField != null && DmzLook.peek(screen, tabField) instanceof
                    net.minecraft.client.gui.components.Button tab) {
                tab.m_5691_();
            }
            if (menu.equals("hexagon")) {
                try {
                    // Unlike peek, getDeclaredField searches only the screen's own class. A
                    // failure is logged, but the menu still counts as opened.
                    java.lang.reflect.Field view = screen.getClass().getDeclaredField("useHexagonView");
                    view.setAccessible(true);
                    view.setBoolean(screen, true);
                } catch (ReflectiveOperationException | RuntimeException absent) {
                    CysaTor.LOGGER.warn("[DmzLook] the stats menu's hexagon could not be switched on: {}", absent.toString());
                }
            }
            // True once the screen was shown, even if the tab or hexagon step failed.
            return true;
        } catch (RuntimeException | LinkageError probe) {
            // LinkageError covers DragonMineZ classes or constructors that cannot be linked at
            // runtime. Either way a warning is logged and false is returned.
            CysaTor.LOGGER.warn("[DmzLook] could not open DragonMineZ' menu '{}': {}", menu, probe.toString());
            return false;
        }
    }
}

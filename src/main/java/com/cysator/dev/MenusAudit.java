/*
 * Builds a scripted list of audit steps that open the mod's menus and the NoeA menus one after
 * another, naming a screenshot for each, and hands every step to a caller-supplied Sink. script is
 * the single entry point: it resets the shot counter, adds a setup step, adds the kit, arena and
 * noea parts as the cysator.screenAudit property allows, and ends with a step that puts the scale
 * and the restyle switch back. Screenshot names are numbered by the shared shots counter when each
 * step is added, so the numbering follows the order in which steps are built, not the order in
 * which they run. Steps that change the GUI scale or a config switch are paired with later steps
 * that set them back. Several steps act on whatever screen the step before left open, so the order
 * of the added steps matters.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.client.AlienFeaturesScreen;
import com.butterjaffa.noeabosses.client.ArmBandFusionRequestScreen;
import com.butterjaffa.noeabosses.client.CommunityLinksScreen;
import com.butterjaffa.noeabosses.client.FormColorPickerScreen;
import com.butterjaffa.noeabosses.client.FusionDanceScreen;
import com.butterjaffa.noeabosses.client.FusionExpertScreen;
import com.butterjaffa.noeabosses.client.FusionRenameScreen;
import com.butterjaffa.noeabosses.client.NoeaBossConfigScreen;
import com.butterjaffa.noeabosses.client.SparringSelectionScreen;
import com.butterjaffa.noeabosses.client.SuperShenronWishScreen;
import com.butterjaffa.noeabosses.client.TournamentOfPowerRosterScreen;
import com.butterjaffa.noeabosses.client.UniverseEffectsScreen;
import com.butterjaffa.noeabosses.client.UniverseSenseScreen;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.client.ArenaLobbyScreen;
import com.cysator.client.ArenaPveScreen;
import com.cysator.client.BattleModeScreen;
import com.cysator.client.FighterSelectScreen;
import com.cysator.client.InterfaceOptions;
import com.cysator.client.InterfaceOptionsScreen;
import com.cysator.client.TournamentBoardScreen;
import com.cysator.client.TournamentSetupScreen;
import com.cysator.client.TravelScreen;
import com.cysator.client.utilities.ChoiceScreen;
import com.cysator.client.utilities.FormLineScreen;
import com.cysator.tournament.TournamentBoardS2CPacket;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The menu audit. Opens the mod's screens one by one and takes a screenshot
 * of each. A menu that throws while opening is logged and closed, and the run
 * goes on.
 *
 * <p>The run is split into the parts {@code kit}, {@code arena} and
 * {@code noea}; several of them are opened again at GUI scale two.
 */
public final class MenusAudit
{
    /**
     * Which parts of the menus to run: when it names no {@code menus_} part,
     * all of them run, otherwise only the parts named as {@code menus_<part>}.
     */
    private static final String PART = System.getProperty("cysator.screenAudit", "");

    /**
     * Count of screenshot names handed out so far. Only name increments it and only script resets
     * it, so the names from one script call run 01, 02, 03 and onward without gaps.
     */
    private static int shots;

    /**
     * The name for the next screenshot of a menu.
     */
    private static String name(String what)
    {
        // The pre-increment gives the first name after a reset the number 01: with shots at 0,
        // name("travel") returns menus_01_travel. The width of two is a minimum, so a hundredth
        // shot gives menus_100_... and names stay unique.
        return String.format(Locale.ROOT, "menus_%02d_%s", ++shots, what);
    }

    /**
     * Sets the GUI scale and resizes the display to it.
     */
    private static void scale(int guiScale)
    {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        // This call comes after the option is stored, so it works with the new scale. Each part
        // that goes to scale two later calls scale(0), so the next part starts from the same
        // setting.
        mc.m_5741_();
    }

    /**
     * Runs the supplier and opens the screen it returns. A null result is how suppliers that open
     * their own screen, as the arena and noea steps do, report back, and it is not treated as an
     * error.
     */
    private static void show(String what, Supplier<Screen> make)
    {
        try
        {
            Screen screen = make.get();
            if (screen != null)
                Minecraft.m_91087_().m_91152_(screen);
        }
        catch (RuntimeException | LinkageError failure)
        {
            // The menu's label fills the placeholder, and the trailing throwable is logged with
            // its stack trace.
            CysaTor.LOGGER.warn("[Audit] menu '{}' could not be opened", what, failure);
            // Passing null after a failure keeps the failed menu from staying on screen, so the
            // next step starts from a known state.
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * Adds a step that opens a screen and names the next shot for it.
     */
    private static void shot(Sink sink, String what, int wait, Supplier<Screen> make)
    {
        // The name is taken now, while the step is being added, not when it runs. The supplier is
        // deferred to the client task through show, so a throw from it is caught at run time.
        sink.step(wait, name(what), null, () -> show(what, make));
    }

    private static boolean part(String which)
    {
        // This is a plain substring test. With the property empty, or with no menus_ in it, every
        // part runs. With menus_arena only part("arena") is true, and with menus_kit,menus_noea
        // both kit and noea run. PART is read once when the class loads, so setting the property
        // later has no effect.
        return !PART.contains("menus_") || PART.contains("menus_" + which);
    }

    /**
     * Adds all the menu steps to the sink.
     */
    public static void script(Sink sink)
    {
        // Resetting here makes each built script number its shots from 01, even if script is
        // called more than once.
        shots = 0;
        // The first step takes no screenshot. Its server action builds the character and the stage
        // for the player before any menu is opened.
        sink.step(40, null, (ServerPlayer player) -> {
            AuditServer.character(player, "saiyan", "male", 0);
            AuditServer.stage(player);
            // make the player an operator
            player.f_8924_.m_6846_().m_5749_(player.m_36316_());
        }, () -> {
            // The client side sets a few options to fixed values and closes any open screen, so
            // every later shot starts from the same view.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
        });

        // The parts are added in a fixed order and share one counter, so leaving a part out shifts
        // the numbers of all later shots.
        if (part("kit")) kit(sink);
        if (part("arena")) arena(sink);

        // The NoeA menus, in both looks.
        if (part("noea")) noea(sink);

        // The closing step leaves the restyle switch on and the scale at 0 whichever parts ran.
        // These are the same values that both and the scale-two blocks restore.
        sink.step(10, null, null, () -> {
            UltraClientConfig.setSwitch("menus.restyleNoeaMenus", true);
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /**
     * The travel menu, the utility hub, the small forms and the interface
     * options.
     */
    private static void kit(Sink sink)
    {
        // The destinations are computed when the step runs, from the player the client holds at
        // that time.
        shot(sink, "travel", 30,
                () -> new TravelScreen(com.cysator.quest.TravelDestinations.whisDestinations(Minecraft.m_91087_().f_91074_)));

        // the travel menu after two presses of the down arrow
        sink.step(12, name("travel_chosen"), null, () -> {
            Minecraft mc = Minecraft.m_91087_();
            net.minecraft.client.gui.screens.Screen current = mc.f_91080_;
            // This step opens nothing. It sends two key presses to the travel menu still open from
            // the previous step, and does nothing if that menu failed to open and another screen
            // is current.
            if (current instanceof TravelScreen travel)
            {
                travel.m_7933_(264, 0, 0);
                travel.m_7933_(264, 0, 0);
            }
        });
        // the utility hub, opened from the server side
        sink.step(30, name("utilities_hub"), AuditServer::openUtilities, () -> Minecraft.m_91087_().m_91152_(null));

        // a free-text form
        shot(sink, "form_line_fields", 30, () -> new FormLineScreen(Minecraft.m_91087_().f_91080_, "human"));
        // a choice list
        shot(sink, "choice_list", 20, () -> new ChoiceScreen(Minecraft.m_91087_().f_91080_,
                Component.m_237113_("Effect"), java.util.List.of(
                "minecraft:speed", "minecraft:strength", "minecraft:regeneration", "minecraft:resistance",
                "minecraft:jump_boost"), value -> {}));

        // every section of the interface options page
        for (String section : InterfaceOptions.sections())
        {
            // There is one numbered shot per section, in the order sections returns them. Each
            // lambda captures its own loop value, so every step opens its own section.
            sink.step(14, name("interface_" + section), null, () -> InterfaceOptionsScreen.open(section));
        }
        // the end of the hud page
        sink.step(10, name("interface_hud_end"), null, () -> {
            InterfaceOptionsScreen.open("hud");
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            // The hud page is reopened before showEnd, so this shot does not depend on which
            // section the loop opened last.
            if (current instanceof InterfaceOptionsScreen page) page.showEnd();
        });
        sink.step(30, name("interface_scenes_answered"), null, () -> InterfaceOptionsScreen.open("scenes"));

        // the hud page with two switches off, turned back on in the next step
        sink.step(10, name("interface_switch_off"), null, () -> {
            // Both switches are turned off before the page opens, so the shot shows them off.
            UltraClientConfig.setSwitch("hud.momentBanners", false);
            UltraClientConfig.setSwitch("hud.notices", false);
            InterfaceOptionsScreen.open("hud");
        });
        // This step takes no screenshot. It turns the two switches back on so they are on for the
        // rest of the run.
        sink.step(6, null, null, () -> {
            UltraClientConfig.setSwitch("hud.notices", true);
            UltraClientConfig.setSwitch("hud.momentBanners", true);
        });

        // Scale two is set in the same task before the page opens, so the first s2 shot is already
        // at the new scale. The scale stays at two through the travel shot until the step after
        // it.
        sink.step(14, name("interface_menus_s2"), null, () -> {
            scale(2);
            InterfaceOptionsScreen.open("menus");
        });
        sink.step(14, name("interface_hud_s2"), null, () -> InterfaceOptionsScreen.open("hud"));
        shot(sink, "travel_s2", 14,
                () -> new TravelScreen(com.cysator.quest.TravelDestinations.whisDestinations(Minecraft.m_91087_().f_91074_)));
        // The scale goes back to 0 with no screen open before the arena part starts.
        sink.step(6, null, null, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    // ---------------------------------------------------------------- arena

    /**
     * At most the first fourteen roster ids.
     */
    private static java.util.List<String> someFighters()
    {
        java.util.List<String> all = TenkaichiRoster.ids();
        // Copying the subList into a new ArrayList detaches the result from the roster list. With
        // 20 ids this returns the first 14, with 5 ids all 5, and with none an empty list.
        return new java.util.ArrayList<>(all.subList(0, Math.min(14, all.size())));
    }

    private static java.util.List<Long> powers(java.util.List<String> fighters)
    {
        java.util.List<Long> out = new java.util.ArrayList<>();
        // There is one power per fighter, rising by 100000: three fighters give 100000, 200000 and
        // 300000. With at most 14 fighters the largest is 1400000, far inside long range.
        for (int i = 0; i < fighters.size(); i++) out.add(100_000L * (i + 1));
        return out;
    }

    /**
     * The roster screen, the players screen and the fighter selection, with
     * the given suffix on their shot names.
     */
    private static void arenaMenus(Sink sink, String suffix)
    {
        // The arena screens open themselves from the eras list, so each supplier returns null and
        // show only supplies the error handling.
        sink.step(30, name("arena_roster" + suffix), null, () -> show("roster", () -> {
            com.cysator.arena.v2.client.PveScreen.open(
                    com.cysator.arena.v2.TenkaichiRoster.eras());
            return null;
        }));
        sink.step(20, name("arena_players" + suffix), null, () -> show("players", () -> {
            com.cysator.arena.v2.client.PvpScreen.open(
                    com.cysator.arena.v2.TenkaichiRoster.eras());
            return null;
        }));
        sink.step(30, name("select_fighters" + suffix), null, () -> show("fighter select", () -> {
            java.util.List<String> fighters = someFighters();
            // The list is built once in this lambda, and the same list feeds open, powers and the
            // first id below.
            FighterSelectScreen.open("audit", fighters, powers(fighters));
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            // showForAudit is given the first id, so it is only called when the list is not empty.
            // An empty roster leaves the screen in its opening state.
            if (current instanceof FighterSelectScreen select && !fighters.isEmpty())
            {
                select.showForAudit(fighters.get(0));
            }
            return null;
        }));
    }

    /**
     * The arena menus, starting from the mode screen the server opens.
     */
    private static void arena(Sink sink)
    {
        // The mode screen comes from the server action, which sends an open packet with an empty
        // argument. The client task only passes null, so the previous part's screen is not left
        // over.
        sink.step(30, name("arena_mode"), (ServerPlayer player) -> V2Network.sendOpen(player, ""),
                () -> Minecraft.m_91087_().m_91152_(null));
        arenaMenus(sink, "");
        // The tournament and organiser screens also open themselves from the eras list and give no
        // screen back.
        sink.step(20, name("arena_tournament"), null, () -> show("tournament", () -> {
            com.cysator.arena.v2.client.TournamentScreen.open(
                    com.cysator.arena.v2.TenkaichiRoster.eras());
            return null;
        }));
        sink.step(20, name("arena_organiser"), null, () -> show("organiser", () -> {
            com.cysator.arena.v2.client.OrganiserScreen.open(
                    com.cysator.arena.v2.TenkaichiRoster.eras());
            return null;
        }));
        sink.step(24, name("select_battle_mode"), null, () -> show("battle mode", () -> {
            java.util.List<String> fighters = someFighters();
            BattleModeScreen.open("tournament_announcer", fighters, powers(fighters));
            return null;
        }));
        sink.step(24, name("select_lobbies"), null, () -> show("lobbies", () -> {
            ArenaLobbyScreen.open(ArenaLobbyScreen.Mode.DUEL);
            return null;
        }));
        sink.step(24, name("select_roster"), null, () -> show("arena roster", () -> {
            java.util.List<String> fighters = someFighters();
            ArenaPveScreen.open("tournament_announcer", fighters, powers(fighters));
            return null;
        }));
        sink.step(24, name("select_tournament_setup"), null, () -> show("tournament setup", () -> {
            java.util.List<String> fighters = someFighters();
            TournamentSetupScreen.open("tournament_announcer", "TENKAICHI", fighters, powers(fighters));
            return null;
        }));

        // the further states of the selection screens and the tournament board
        selectStates(sink, "");

        // the same menus at scale two
        sink.step(6, null, null, () -> scale(2));
        // Only the arenaMenus and selectStates groups are repeated at scale two. The steps between
        // them in this method run once, at the normal scale.
        arenaMenus(sink, "_s2");
        selectStates(sink, "_s2");
        sink.step(6, null, null, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /**
     * A running bracket whose first round has the given number of bouts,
     * halving each round, with some seats and winners left empty.
     */
    private static TournamentBoardS2CPacket draw(int firstRound)
    {
        // Fighter names come from the roster ids through FighterModels, or from numbered
        // placeholders when the roster is empty.
        java.util.List<String> names = someFighters();
        java.util.List<Integer> rounds = new java.util.ArrayList<>();
        java.util.List<String> lefts = new java.util.ArrayList<>();
        java.util.List<String> rights = new java.util.ArrayList<>();
        java.util.List<String> winners = new java.util.ArrayList<>();
        int round = 0;
        // Bouts halve by integer division until one remains. draw(8) makes rounds 0 to 3 with 8,
        // 4, 2 and 1 bouts, which is 15 entries in each list, and draw(16) makes 31. A first round
        // of 0 or less makes empty lists.
        for (int bouts = firstRound; bouts >= 1; bouts /= 2, round++)
        {
            for (int i = 0; i < bouts; i++)
            {
                // Bout i takes names 2i and 2i+1, wrapping around the roster. With 14 names, bout
                // 7 of the first round gets names 14 and 15, which wrap to names 0 and 1.
                String left = names.isEmpty() ? "Fighter " + (2 * i + 1)
                        : com.cysator.client.FighterModels.nameOf(names.get((2 * i) % names.size())).getString();
                String right = names.isEmpty() ? "Fighter " + (2 * i + 2)
                        : com.cysator.client.FighterModels.nameOf(names.get((2 * i + 1) % names.size())).getString();
                rounds.add(round);
                // Round 0 fills every left seat. Round 1 fills only the left seats of its first
                // half, which with 8 first-round bouts is bouts 0 and 1 of 4. Later rounds stay
                // empty.
                lefts.add(round == 0 ? left : round == 1 && i < bouts / 2 ? left : "");
                // Only round 0 has right seats, and bout 2 is left without one.
                rights.add(round == 0 ? (i == 2 ? "" : right) : "");
                // Winners are set only for the even bouts of round 0, each being its left fighter.
                // Bout 2 gets a winner even though its right seat is empty.
                winners.add(round == 0 && (i % 2 == 0) ? left : "");
            }
        }
        // The lists are parallel: entry k of rounds, lefts, rights and winners all describe the
        // same bout.
        return new TournamentBoardS2CPacket("TENKAICHI", "RUNNING", 0,
                rounds, lefts, rights, winners);
    }

    /**
     * Adds the further states of the selection screens, with the same suffix on each shot name. It
     * is called once with an empty suffix at normal scale and once with _s2 at scale two.
     */
    private static void selectStates(Sink sink, String suffix)
    {
        sink.step(20, name("select_battle_mode_players" + suffix), null, () -> show("battle mode, players", () -> {
            java.util.List<String> fighters = someFighters();
            BattleModeScreen.open("tournament_announcer", fighters, powers(fighters));
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof BattleModeScreen mode) mode.showForAudit(true);
            return null;
        }));
        sink.step(24, name("select_lobbies_team" + suffix), null, () -> show("team lobbies", () -> {
            ArenaLobbyScreen.open(ArenaLobbyScreen.Mode.TEAM);
            return null;
        }));
        sink.step(24, name("select_lobbies_tournament" + suffix), null, () -> show("tournament lobbies", () -> {
            ArenaLobbyScreen.open(ArenaLobbyScreen.Mode.TOURNAMENT);
            return null;
        }));
        sink.step(24, name("select_fighters_players" + suffix), null, () -> show("fighter select, players", () -> {
            java.util.List<String> fighters = someFighters();
            FighterSelectScreen.open("audit", fighters, powers(fighters));
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof FighterSelectScreen select) select.showPlayersForAudit(true);
            return null;
        }));
        sink.step(24, name("select_tournament_setup_filled" + suffix), null, () -> show("tournament setup, filled", () -> {
            java.util.List<String> fighters = someFighters();
            TournamentSetupScreen.open("tournament_announcer", "TENKAICHI", fighters, powers(fighters));
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof TournamentSetupScreen setup) setup.showForAudit(true, false);
            return null;
        }));
        // the same setup screen, now in its teams state
        sink.step(12, name("select_tournament_setup_teams" + suffix), null, () -> {
            // This step opens nothing. It switches the tournament setup screen left open by the
            // previous step into its teams state, and does nothing if another screen is current.
            net.minecraft.client.gui.screens.Screen current = Minecraft.m_91087_().f_91080_;
            if (current instanceof TournamentSetupScreen setup) setup.showForAudit(true, true);
        });
        // the tournament board with eight and with sixteen first-round bouts
        sink.step(20, name("select_board_8" + suffix), null, () -> show("tournament board, 8 bouts", () -> {
            // The board is shown from the packet draw builds, with eight first-round bouts here
            // and sixteen in the next step.
            TournamentBoardScreen.show(draw(8));
            return null;
        }));
        sink.step(20, name("select_board_16" + suffix), null, () -> show("tournament board, 16 bouts", () -> {
            TournamentBoardScreen.show(draw(16));
            return null;
        }));
        // The scale-two pass does not go through the body of arena, so the battle mode and roster
        // screens that arena adds directly at normal scale are added here for the _s2 run only.
        if (!suffix.isEmpty())
        {
            // the plain openings again, only in the suffixed run
            sink.step(20, name("select_battle_mode" + suffix), null, () -> show("battle mode", () -> {
                java.util.List<String> fighters = someFighters();
                BattleModeScreen.open("tournament_announcer", fighters, powers(fighters));
                return null;
            }));
            sink.step(24, name("select_roster" + suffix), null, () -> show("arena roster", () -> {
                java.util.List<String> fighters = someFighters();
                ArenaPveScreen.open("tournament_announcer", fighters, powers(fighters));
                return null;
            }));
        }
    }

    // ---------------------------------------------------------------- noea

    /**
     * Opens a screen with the NoeA restyle switch on for one shot, switches it
     * off for the next shot, then switches it back on.
     */
    private static void both(Sink sink, String what, Supplier<net.minecraft.client.gui.screens.Screen> make)
    {
        // One name serves the three steps, so the on and off shots share a number, for example
        // menus_05_noea_fusion_rename_on and menus_05_noea_fusion_rename_off. The third step uses
        // no name.
        String base = name("noea_" + what);
        sink.step(24, base + "_on", null, () -> {
            UltraClientConfig.setSwitch("menus.restyleNoeaMenus", true);
            // The switch is turned on before the screen is made, so the first shot shows the
            // restyled look.
            show(what, make);
        });
        // This step opens nothing. The screen from the step before stays open and is shot again
        // with the switch off.
        sink.step(8, base + "_off", null, () -> UltraClientConfig.setSwitch("menus.restyleNoeaMenus", false));
        // The switch goes back on, so every call to both leaves it on for whatever comes next.
        sink.step(2, null, null, () -> UltraClientConfig.setSwitch("menus.restyleNoeaMenus", true));
    }

    private static void noea(Sink sink)
    {
        // Closes whatever the arena part left open before the first NoeA menu.
        sink.step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null));
        both(sink, "fusion_rename", () -> new FusionRenameScreen(null, "Gogeta"));
        both(sink, "universe_effects", () -> new UniverseEffectsScreen());
        both(sink, "community_links", () -> new CommunityLinksScreen(null, true));
        both(sink, "fusion_dance", () -> new FusionDanceScreen());
        both(sink, "universe_sense", () -> new UniverseSenseScreen());
        both(sink, "colour_picker", () -> new FormColorPickerScreen(null,
                net.minecraft.network.chat.Component.m_237113_("Hair"), 0x55C8FF, colour -> {}));
        both(sink, "alien_features", () -> new AlienFeaturesScreen(null));
        both(sink, "fusion_request", () -> {
            // A fresh random id is used each time this step runs.
            ArmBandFusionRequestScreen.open(java.util.UUID.randomUUID(), "Dev", 30);
            return null;
        });

        // some of them again at scale two
        sink.step(6, null, null, () -> scale(2));
        // Only three of the menus are repeated at scale two, with _s2 in their names.
        both(sink, "fusion_rename_s2", () -> new FusionRenameScreen(null, "Gogeta"));
        both(sink, "universe_sense_s2", () -> new UniverseSenseScreen());
        both(sink, "colour_picker_s2", () -> new FormColorPickerScreen(null,
                net.minecraft.network.chat.Component.m_237113_("Hair"), 0x55C8FF, colour -> {}));
        // The scale goes back to 0 and the screen is closed before the menus below.
        sink.step(6, null, null, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });

        // menus that open themselves, so the supplier gives no screen back
        both(sink, "boss_settings", () -> {
            NoeaBossConfigScreen.open(0, 100, 1.0, 1.0);
            return null;
        });
        both(sink, "super_shenron_wish", () -> {
            SuperShenronWishScreen.open(0);
            return null;
        });
        both(sink, "sparring_list", () -> {
            SparringSelectionScreen.open(0, "", false);
            return null;
        });
        both(sink, "fusion_expert", () -> {
            FusionExpertScreen.open(0, 0L, 0, java.util.List.of(), java.util.List.of());
            return null;
        });
        both(sink, "tournament_roster", () -> {
            TournamentOfPowerRosterScreen.open(0, 0);
            return null;
        });

        // The part ends with no screen open.
        sink.step(6, null, null, () -> Minecraft.m_91087_().m_91152_(null));
    }

    /**
     * Takes the audit's steps: a wait, an optional screenshot name, an
     * optional server-side action and a client-side task.
     */
    @FunctionalInterface
    public interface Sink
    {
        /**
         * Callers pass null for screenshot when a step takes no shot, and null for act when it has
         * no server action. Every step in this class has a non-null task.
         */
        void step(int wait, String screenshot, Consumer<ServerPlayer> act, Runnable task);
    }

    /**
     * No instances are made; every member is static.
     */
    private MenusAudit()
    {
    }
}

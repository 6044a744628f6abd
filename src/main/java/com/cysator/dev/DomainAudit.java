/*
 * Runs a scripted tour of the sanctuaries, honour plates and deity screens, logging what it finds.
 * script hands an ordered list of steps to a Sink; each step has a tick count, an optional name, a
 * server action that takes the player and a client action, and the Sink decides when to run them.
 * Client actions use world, scale, await and plateReport, and server actions use watch, talk and
 * path. Two static fields carry state between steps. scaleBefore is read in the first step and
 * restored in the last, and askedAt is stamped in the first-arrival step and read by the two steps
 * after it, so the steps must run in the order given.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelPath;
import com.cysator.client.AtlasUniverseClient;
import com.cysator.client.divine.DomainPlate;
import com.cysator.divine.DomainState;
import com.cysator.divine.DomainTesting;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBoards;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.multiverse.MultiverseService;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Development-only audit script: walks a character through the sanctuaries,
 * the honour plates and the deity screens, one step at a time, and logs
 * what it finds along the way.
 */
public final class DomainAudit {

    /**
     * Never instantiated; everything here is static.
     */
    private DomainAudit() {}

    /**
     * Universe used by all of the first-arrival steps: it is rebuilt, arrived at, awaited and
     * logged.
     */
    private static final int FIRST_ARRIVAL = 2;

    /** The GUI scale the world was found at.  Put back when it leaves. */
    private static int scaleBefore;

    /** When the first arrival was asked for. */
    private static long askedAt;

    // -- the client end of every step ---------------------------------------------------

    /** Closes any screen, shows or hides the HUD, and resets camera and field of view. */
    private static void world(boolean hud) {
        // Each client step starts from this, so a screen, HUD state, camera or field of view left
        // by the step before does not carry into the next; the field of view is set to 80 every
        // time.
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(null);
        mc.f_91066_.f_92062_ = !hud;
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91066_.m_231837_().m_231514_(80);
        // Clearing plates here means a plate shown by one step never lingers into the next view.
        DomainPlate.clear();
    }

    /** Sets the GUI scale option and resizes the display so the screen is rebuilt at it. */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        // Changing the option alone would leave the current screen laid out at the old scale; the
        // resize rebuilds it, which the steps that switch scales on an open screen depend on.
        mc.m_5741_();
    }

    /**
     * Polls the integrated server until the condition holds for the audit's
     * player, or the timeout runs out.
     *
     * @return whether the condition held in time.
     */
    private static boolean await(String what, long timeoutMillis, Predicate<ServerPlayer> done) {
        Minecraft mc = Minecraft.m_91087_();
        IntegratedServer server = mc.m_91092_();
        // With no local server or no client player there is nothing to poll, so the condition
        // counts as not held and nothing is logged.
        if (server == null || mc.f_91074_ == null) return false;

        // The player is looked up by id on every poll rather than held, so each poll sees
        // whichever server player has this id now; if none does, that poll counts as false.
        UUID id = mc.f_91074_.m_20148_();
        long started = Util.m_137550_();
        // Polls about every 100 ms plus the server's answer time; with the 240_000 ms timeouts
        // used below, the calling thread can block for up to 240 s.
        while (Util.m_137550_() - started < timeoutMillis) {
            boolean ok = false;
            try {
                // Asked on the server thread and waited for.
                ok = Boolean.TRUE.equals(server.m_18691_(() -> {
                    ServerPlayer player = server.m_6846_().m_11259_(id);
                    return player != null && done.test(player);
                }).get(60, TimeUnit.SECONDS));
            } catch (Exception failure) {
                // A failed or timed-out ask (each waits at most 60 s) is logged and counts as not
                // held; the loop keeps polling until the overall timeout.
                CysaTor.LOGGER.error("[Audit] could not ask the server whether {}: {}",
                        what, failure.toString());
            }
            if (ok) {
                long waited = Util.m_137550_() - started;
                // Only waits over half a second are logged, so a condition that held at once stays
                // quiet.
                if (waited > 500) CysaTor.LOGGER.info("[Audit] waited {} ms until {}.", waited, what);
                return true;
            }
            // An interrupt ends the wait as a failure and sets the interrupt flag again so the
            // caller can still see it.
            try { Thread.sleep(100); } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Whole seconds only: 240_000 ms reports as 240 s, and any timeout under 1000 ms reports
        // as 0 s.
        CysaTor.LOGGER.error("[Audit] gave up after {} s waiting until {}.",
                timeoutMillis / 1000, what);
        return false;
    }

    /**
     * Waits until the sanctuary of a universe stands and logs whether it
     * stood already, was raised, or does not stand.
     */
    private static void standing(int universe) {
        // Standing means the sanctuary stands and the player is waiting on nothing; the result
        // picks one of three log texts, and wasRaised and raised are read on the calling thread
        // only after the wait.
        boolean stood = await("the sanctuary of Universe " + universe + " stands",
                240_000L,
                player -> DomainTesting.stands(player.f_8924_, universe)
                        && Sanctuaries.waitingFor(player) == 0);

        CysaTor.LOGGER.info("[Audit] The sanctuary of Universe {} ({}): {}",
                universe, Domains.of(universe).theme(),
                !stood ? "DOES NOT STAND"
                        : !DomainTesting.wasRaised(universe) ? "stood already"
                        : "raised - " + DomainTesting.raised(universe).getString());
    }

    // -- the server end --------------------------------------------------------------

    private static void watch(ServerPlayer player, int universe, String place) {
        // Spectator mode is set before the view is taken; a failed view is only logged, and the
        // step carries on.
        player.m_143403_(GameType.SPECTATOR);
        if (!DomainTesting.view(player, universe, place)) {
            CysaTor.LOGGER.error("[Audit] The sanctuary of Universe {} could not be looked at from '{}'.",
                    universe, place);
        }
    }

    private static void talk(ServerPlayer player, boolean god) {
        // With no god or angel near the player, the step logs and sends nothing.
        QuestNPCEntity who = god ? SanctuaryKeepers.godNear(player) : SanctuaryKeepers.angelNear(player);
        if (who == null) {
            CysaTor.LOGGER.error("[Audit] Nobody to talk to: no {} within reach of the audit's player.",
                    god ? "god" : "angel");
            return;
        }
        // The packet names the NPC by both its npc id and its entity id, with three empty lists
        // and false.
        NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(
                who.getNpcId(), List.of(), List.of(), List.of(), false, who.m_19879_()), player);
    }

    private static void path(ServerPlayer player, int office, String rank) {
        // A failed rank change is logged, but the path screen still opens.
        if (!DomainTesting.setDestroyerRank(player, office, rank)) {
            CysaTor.LOGGER.error("[Audit] The Destroyer rank {} of Universe {} could not be set.", rank, office);
        }
        // The screen always opens for Universe 6, whatever office the rank was just set in.
        DomainTesting.openDestroyerPath(player, 6);
    }

    private static boolean overlap(int[] first, int[] second) {
        // Boxes are left, top, right, bottom, and the tests are strict, so boxes that only share
        // an edge do not overlap: {0,0,10,10} and {10,0,20,10} fail on 10 < 10, while {0,0,10,10}
        // and {5,5,15,15} pass every test. A null box never overlaps.
        return first != null && second != null
                && first[0] < second[2] && second[0] < first[2]
                && first[1] < second[3] && second[1] < first[3];
    }

    /**
     * Logs the box of every plate on a range of screen sizes and on the live
     * window, flagging those that lie on the health bars, in the right-hand
     * strip, over the crosshair, off the screen or at a very small size.
     */
    private static void plateReport() {
        // Only the last row reads the live window size, and only that row is passed to boxFor as
        // live.
        Minecraft mc = Minecraft.m_91087_();
        // The screen actually in use goes last.
        int[][] sizes = {{320, 240}, {427, 240}, {480, 270}, {640, 360}, {854, 480},
                         {1280, 720}, {1920, 1080},
                         {mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_()}};
        // Each row supplies the first three arguments of boxFor, the middle one being the kind
        // printed in the log; every kind shown by the showNow steps below is measured, some with
        // other first or last arguments, and kinds 11, 13, 14 and 16 are measured only here.
        int[][] plates = {
                {6, 0, 0}, {11, 1, 0},
                {10, 2, 0},
                {11, 10, 0},
                {2, 11, 0},
                {9, 12, 40},
                {11, 13, 0},
                {5, 14, 0},
                {12, 20, 0},
                {8, 15, 0}, {3, 15, 0}, {4, 16, 102}, {5, 17, 0},
                {11, 21, 0},
                {11, 22, 11},
        };

        // Counts every missing box and every box with at least one flag, across all sizes, so a
        // plate wrong on three sizes counts three times.
        int problems = 0;
        for (int i = 0; i < sizes.length; i++) {
            boolean live = i == sizes.length - 1;
            int w = sizes[i][0];
            int h = sizes[i][1];
            // The health-bar box depends only on the width; when it is null the bars are not at
            // the top, and overlap then never flags.
            int[] hud = DomainPlate.healthBoxFor(w);

            StringBuilder line = new StringBuilder();
            for (int[] plate : plates) {
                int[] box = DomainPlate.boxFor(plate[0], plate[1], plate[2], w, h, live);
                // A missing box counts as a problem and skips the other checks.
                if (box == null) { line.append(" [kind ").append(plate[1]).append(": NOT SET]"); problems++; continue; }

                String wrong = "";
                if (overlap(box, hud)) wrong += " ON-HEALTH-BARS";
                // The right-hand strip starts 164 pixels from the right edge but never left of
                // 150: at width 320 the limit is max(150, 156) + 1 = 157, and at 1920 it is 1757,
                // so a right edge past that is flagged.
                if (box[2] > Math.max(150, w - 164) + 1) wrong += " IN-RIGHT-STRIP";
                // A plate must end no lower than 8 pixels above the middle: at height 240 its
                // bottom may be at most 112.
                if (box[3] > h / 2 - 8) wrong += " OVER-CROSSHAIR";
                // Only the left, top and right edges are checked against the screen; a low bottom
                // edge is caught by the crosshair test.
                if (box[0] < 0 || box[1] < 0 || box[2] > w) wrong += " OFF-SCREEN";
                // box[4] is the size printed as a percent, and anything below 60 is flagged.
                if (box[4] < 60) wrong += " VERY-SMALL";
                // A plate with several flags still adds only one problem.
                if (!wrong.isEmpty()) problems++;

                line.append(" [kind ").append(plate[1]).append(": ")
                        .append(box[0]).append(',').append(box[1]).append(" - ")
                        .append(box[2]).append(',').append(box[3])
                        .append(" at ").append(box[4]).append("%, ")
                        .append(box[5]).append(box[5] == 1 ? " line" : " lines")
                        .append(wrong).append(']');
            }

            CysaTor.LOGGER.info("[Audit] plates on {} x {}{} (health bars {}):{}",
                    w, h, live ? " - the real screen, HUD as it stands" : "",
                    hud == null ? "not at the top"
                            : hud[0] + "," + hud[1] + " - " + hud[2] + "," + hud[3],
                    line);
        }

        // The summary covers every size at once, and a NOT SET plate also turns it into an error.
        if (problems == 0) {
            CysaTor.LOGGER.info("[Audit] plates: on none of these screens does a plate lie on the"
                    + " health bars, in the right-hand strip or over the crosshair.");
        } else {
            CysaTor.LOGGER.error("[Audit] plates: {} placements are wrong - see the lines above.", problems);
        }
    }

    // -- the run ------------------------------------------------------------------------

    /** Hands every step of the audit, in order, to the sink. */
    public static void script(Sink sink) {
        // A fresh character with nothing on the paths.
        sink.step(30, null,
                player -> {
                    // Resets the character, empties the inventory, clears what forget clears and
                    // sets office 7's Destroyer rank to none; the last step repeats most of this
                    // to undo the run.
                    AuditServer.character(player, "human", "male", 0);
                    AuditServer.stage(player);
                    AuditServer.pathStage(player, 0);
                    player.m_150109_().m_6211_();
                    player.m_20331_(true);
                    DomainTesting.forget(player);
                    DomainTesting.setDestroyerRank(player, 7, "none");
                },
                () -> {
                    // The GUI scale is read before any step calls scale, so this step must run
                    // first for the last step to restore it.
                    scaleBefore = (int) Minecraft.m_91087_().f_91066_.m_231928_().m_231551_();
                    world(false);
                });

        // -- the sanctuaries -----------------------------------------------------------------

        for (int id = 1; id <= 12; id++) {
            // Only universes that Domains.ours accepts get steps; the copy into universe is needed
            // because the lambdas cannot capture the changing loop variable.
            if (!Domains.ours(id)) continue;
            int universe = id;
            // Two digits, so Universe 6 gives gods_u06; Locale.ROOT keeps the digits the same
            // under any system locale.
            String name = String.format(Locale.ROOT, "gods_u%02d", universe);

            // The first view of each sanctuary also blocks for up to 240 s until it stands or the
            // wait gives up.
            sink.step(110, name + "_air",
                    p -> watch(p, universe, "air"),
                    () -> { world(false); standing(universe); });
            sink.step(50, name + "_seat",
                    p -> watch(p, universe, "seat"),
                    () -> world(false));
            sink.step(40, name + "_pair",
                    p -> watch(p, universe, "pair"),
                    () -> world(false));
            // An unnamed step looks at the board once before the named step looks again and logs.
            sink.step(30, null,
                    p -> watch(p, universe, "board"),
                    () -> world(false));
            sink.step(30, name + "_board",
                    p -> {
                        watch(p, universe, "board");
                        // The seat board is checked only when the board itself is up; otherwise
                        // the log says NOT UP and says nothing of the seat.
                        CysaTor.LOGGER.info("[Audit] the board of Universe {}: {}", universe,
                                SanctuaryBoards.shown(p.m_284548_(), universe, "board").isEmpty()
                                        ? "NOT UP"
                                        : "up; over the seat: " + (SanctuaryBoards.shown(p.m_284548_(), universe, "seat").isEmpty() ? "NOT UP" : "up"));
                    },
                    () -> world(false));
        }

        // -- the first arrival ---------------------------------------------------------------

        sink.step(40, "gods_way_plate",
                player -> {
                    // Moves the player to 8.5, 200, 8.5 with angles 180 and 0 before the sanctuary
                    // of FIRST_ARRIVAL is rebuilt and arrived at.
                    player.m_8999_(player.f_8924_.m_129783_(),
                            8.5, 200.0, 8.5, 180.0f, 0.0f);
                    AuditServer.stage(player);
                    DomainTesting.rebuild(player.f_8924_, FIRST_ARRIVAL);
                    Sanctuaries.arrive(player, FIRST_ARRIVAL);
                },
                () -> {
                    world(true);
                    // askedAt is the client time the arrival was asked for; the next two steps
                    // report their elapsed times from it.
                    askedAt = Util.m_137550_();
                });

        sink.step(30, "gods_first_arrival", null,
                () -> {
                    // Set down means the player waits on nothing and is at site FIRST_ARRIVAL;
                    // either outcome is logged with the milliseconds since askedAt.
                    boolean down = await("the traveller is set down on the sanctuary of Universe "
                            + FIRST_ARRIVAL, 240_000L,
                            player -> Sanctuaries.waitingFor(player) == 0
                                    && Sanctuaries.siteOf(player) == FIRST_ARRIVAL);
                    CysaTor.LOGGER.info("[Audit] first arrival on the sanctuary of Universe {}"
                                    + " (taken down first, then raised as in play): {} {} ms after asking.",
                            FIRST_ARRIVAL, down ? "set down" : "NOT set down",
                            Util.m_137550_() - askedAt);
                });
        sink.step(110, "gods_first_arrival_whole", null,
                () -> {
                    // Waits again, up to another 240 s, for the rebuilt sanctuary to stand whole.
                    standing(FIRST_ARRIVAL);
                    CysaTor.LOGGER.info("[Audit] the sanctuary of Universe {} stood whole again"
                            + " {} ms after it was asked for.",
                            FIRST_ARRIVAL, Util.m_137550_() - askedAt);
                });
        sink.step(120, "gods_planet_u6",
                player -> {
                    player.m_143403_(GameType.SPECTATOR);
                    // Spectator mode first, then the player is taken to Universe 6's planet.
                    DomainTesting.toPlanet(player, 6);
                },
                () -> world(false));

        // -- the atlas -----------------------------------------------------------------------

        sink.step(50, "gods_atlas_u6",
                null, () -> { world(true); Minecraft.m_91087_().m_91152_(new GalaxyMapScreen()); });
        // Runs one step after the map screen opened, so the selection acts on the screen the
        // previous step set.
        sink.step(30, "gods_atlas_u6_picked",
                null, () -> AtlasUniverseClient.select(2));
        sink.step(60, null,
                player -> {
                    DomainTesting.view(player, 6, "arrival");
                    player.m_143403_(GameType.CREATIVE);
                },
                () -> {
                    world(true);
                    // Scale 3 is the base for the plate steps, and each scale detour below returns
                    // to it.
                    scale(3);
                });

        // -- the honour plates ---------------------------------------------------------------

        sink.step(12, "gods_plate_invited", null,
                () -> {
                    // The report runs at the first plate step of each scale, so its live row is
                    // taken at scale 3, then 2, then 4.
                    plateReport();
                    // All plate steps pass the same 1500L last argument except the opening plate,
                    // which passes 380L.
                    DomainPlate.showNow(6, 0, 0, 1500L);
                });
        sink.step(12, "gods_plate_arrived", null, () -> DomainPlate.showNow(11, 1, 0, 1500L));
        sink.step(12, "gods_plate_candidate", null, () -> DomainPlate.showNow(2, 10, 0, 1500L));
        sink.step(12, "gods_plate_trained", null, () -> DomainPlate.showNow(9, 12, 40, 1500L));
        sink.step(12, "gods_plate_oath", null, () -> DomainPlate.showNow(12, 20, 0, 1500L));
        sink.step(12, "gods_plate_way", null, () -> DomainPlate.showNow(10, 2, 0, 1500L));
        sink.step(12, "gods_plate_demand", null, () -> DomainPlate.showNow(3, 15, 0, 1500L));
        sink.step(12, "gods_plate_demand_met", null, () -> DomainPlate.showNow(6, 17, 0, 1500L));
        sink.step(12, "gods_plate_lesson", null, () -> DomainPlate.showNow(6, 21, 0, 1500L));
        sink.step(12, "gods_plate_lesson_learned", null, () -> DomainPlate.showNow(11, 22, 3, 1500L));
        sink.step(12, "gods_plate_opening", null, () -> DomainPlate.showNow(4, 1, 0, 380L));
        // The same plates again at the other GUI scales.
        for (int guiScale : new int[] {2, 4}) {
            String suffix = "_s" + guiScale;
            // Plates are cleared before the scale changes so none shown at the old scale carries
            // into the rebuilt screen.
            sink.step(20, null, null,
                    () -> {
                        DomainPlate.clear();
                        scale(guiScale);
                    });
            sink.step(12, "gods_plate_invited" + suffix, null,
                    () -> {
                        plateReport();
                        DomainPlate.showNow(6, 0, 0, 1500L);
                    });
            sink.step(12, "gods_plate_arrived" + suffix, null, () -> DomainPlate.showNow(11, 1, 0, 1500L));
            sink.step(12, "gods_plate_oath" + suffix, null, () -> DomainPlate.showNow(12, 20, 0, 1500L));
        }
        sink.step(10, null, null,
                () -> {
                    // Back to scale 3 for the steps that follow.
                    DomainPlate.clear();
                    scale(3);
                });

        // -- the god and the Destroyer Path --------------------------------------------------

        sink.step(40, null,
                player -> {
                    // The player is placed at Universe 6's god view in creative mode before the
                    // dialogue step; the angel section repeats this.
                    DomainTesting.view(player, 6, "god");
                    player.m_143403_(GameType.CREATIVE);
                    player.m_150110_().f_35935_ = true;
                    player.m_6885_();
                },
                () -> world(true));
        // Empty client actions mean world is not called, so nothing closes the screen between
        // these steps.
        sink.step(40, "gods_dialogue_god", player -> talk(player, true), () -> {});
        // Office 7 with none, then office 7 with candidate, then office 6 with candidate; the
        // screen that opens is always Universe 6's.
        sink.step(40, "gods_destroyer_u6_none", player -> path(player, 7, "none"), () -> {});
        sink.step(40, "gods_destroyer_u6_pledge", player -> path(player, 7, "candidate"), () -> {});
        sink.step(40, "gods_destroyer_u6_candidate", player -> path(player, 6, "candidate"), () -> {});
        // The candidate screen stays open and is only rescaled, to 2 and then 4, before going back
        // to 3.
        sink.step(30, "gods_destroyer_u6_candidate_s2", null, () -> scale(2));
        sink.step(30, "gods_destroyer_u6_candidate_s4", null, () -> scale(4));
        sink.step(10, null, null, () -> scale(3));

        // Half the demand held, then all of it supplied.
        sink.step(40, "gods_destroyer_u6_feast_half",
                player -> {
                    // The inventory is emptied first so only four of each item count toward the
                    // demand.
                    player.m_150109_().m_6211_();
                    player.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 4));
                    player.m_150109_().m_36054_(new ItemStack(Items.f_42580_, 4));
                    DomainTesting.actOnDemand(player);
                },
                () -> {});
        sink.step(40, "gods_destroyer_u6_feast_met",
                player -> {
                    // supplyDemand provides the rest before actOnDemand runs again; the inventory
                    // is emptied after the description is logged so the items do not carry into
                    // later steps.
                    DomainTesting.supplyDemand(player, 6);
                    DomainTesting.actOnDemand(player);
                    CysaTor.LOGGER.info("[Audit] {}",
                            DomainTesting.describeDemand(player, 6).getString());
                    player.m_150109_().m_6211_();
                },
                () -> {});
        sink.step(40, "gods_destroyer_u6_apprentice", player -> path(player, 6, "apprentice"), () -> {});
        sink.step(40, "gods_destroyer_u6_destroyer", player -> path(player, 6, "destroyer"), () -> {});

        // The Destroyer Path screen switched off in the client config, then back on.
        sink.step(10, null, null, () -> { Minecraft.m_91087_().m_91152_(null); UltraClientConfig.setDestroyerPathScreen(false); });
        sink.step(40, "gods_destroyer_u6_noea", player -> path(player, 6, "candidate"), () -> {});
        // The rank is set again without opening the screen, and the setting is turned back on for
        // the steps that follow.
        sink.step(10, null,
                player -> DomainTesting.setDestroyerRank(player, 6, "candidate"),
                () -> { Minecraft.m_91087_().m_91152_(null); UltraClientConfig.setDestroyerPathScreen(true); });

        // -- the angel -----------------------------------------------------------------------

        sink.step(30, null,
                player -> {
                    DomainTesting.view(player, 6, "angel");
                    player.m_143403_(GameType.CREATIVE);
                    player.m_150110_().f_35935_ = true;
                    player.m_6885_();
                    // Unlike the god view, this step also syncs DomainState to the player before
                    // the angel is sought.
                    DomainState.sync(player);
                },
                () -> world(true));
        sink.step(40, "gods_dialogue_angel", player -> talk(player, false), () -> {});
        sink.step(30, "gods_dialogue_angel_menu", null,
                () -> {
                    // Presses the dialogue's "more" button, if the screen has one.
                    Minecraft mc = Minecraft.m_91087_();
                    // The label to find is the translated text of this key with Universe 6's angel
                    // name filled in; buttons match only by exact text.
                    String ask = Component.m_237110_("gui.cysator.deity.more",
                            Domains.of(6).angel().display()).getString();
                    boolean pressed = false;
                    // Only the first matching button is pressed; with no screen open, the search
                    // is skipped and the fallback message is logged.
                    if (mc.f_91080_ != null) for (GuiEventListener child : mc.f_91080_.m_6702_()) {
                        if (child instanceof AbstractButton button && button.m_6035_().getString().equals(ask)) {
                            button.m_5691_();
                            pressed = true;
                            break;
                        }
                    }
                    if (!pressed) {
                        // Finding no button is logged as info, not as an error.
                        CysaTor.LOGGER.info("[Audit] Vados's dialogue shows her entries as a column"
                                + " on this screen: there is no single button to press.");
                    }
                });
        sink.step(40, "gods_angelpath_u6_new",
                player -> AngelPath.sendState(player, true, null), () -> {});
        sink.step(40, "gods_angelpath_u6_stage1",
                player -> {
                    // Compared with the step before, only the teacher and the attire change before
                    // the same state is sent.
                    DomainTesting.setAngelTeacher(player, 6);
                    AngelAttire.unlock(player);
                    AngelPath.sendState(player, true, null);
                },
                () -> {});
        sink.step(30, "gods_angelpath_u6_stage1_s2", null, () -> scale(2));
        sink.step(30, "gods_angelpath_u6_stage1_s4", null, () -> scale(4));
        sink.step(10, null, null, () -> scale(3));

        sink.step(50, "gods_multiverse_u6",
                player -> {
                    // Opens travel mode with the angel as source for Universe 6.
                    MultiverseService.open(player, MultiverseService.Mode.TRAVEL, MultiverseService.Source.ANGEL, 6, null);
                },
                () -> Minecraft.m_91087_().m_91152_(null));

        // -- back -------------------------------------------------------------------------------

        // Undo the audit's changes to the character and restore the GUI scale.
        sink.step(20, null,
                player -> {
                    // Undoes the first step's changes to rank, path stage, inventory and what
                    // forget clears, then returns the player in creative mode to the spot used for
                    // the first arrival.
                    DomainTesting.setDestroyerRank(player, 7, "none");
                    AuditServer.pathStage(player, 0);
                    player.m_150109_().m_6211_();
                    DomainTesting.forget(player);
                    player.m_143403_(GameType.CREATIVE);
                    player.m_8999_(player.f_8924_.m_129783_(),
                            8.5, 200.0, 8.5, 180.0f, 0.0f);
                    AuditServer.stage(player);
                },
                () -> { world(true); scale(scaleBefore); });
    }

    /** Receives each step: ticks to run, an optional name, and the server-side and client-side actions. */
    @FunctionalInterface
    public interface Sink {
        /**
         * name may be null, and onPlayer is null for client-only steps; every step here passes an
         * onClient, sometimes an empty one.
         */
        void step(int ticks, String name,
                  Consumer<ServerPlayer> onPlayer, Runnable onClient);
    }
}

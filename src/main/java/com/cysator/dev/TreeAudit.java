/*
 * Drives a scripted screenshot walk through the ascension tree screen by handing timed steps to a
 * Sink. Each step names a shot (or null), a wait in ticks, work on the server player and work on
 * the client. script first queues a setup step that builds the character and its progress and
 * resets the client view. Every later client step finds the open screen through screen() and only
 * logs its description when that screen is not showing. The static shots counter numbers the shots
 * in the order script asks for their names, so script resets it before each run.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.tree.AscensionClient;
import com.cysator.client.tree.AscensionScreen;
import com.cysator.tree.AscensionGraph;
import com.cysator.tree.AscensionNode;
import com.cysator.tree.AscensionService;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * A screenshot survey of the ascension tree: the whole tree and its chapters, a card's drawer, the
 * search, the achievement ladders before and after Claim all, the pinned goals on the HUD, and the
 * tree and ladders again at GUI scales 2 and 4.
 */
public final class TreeAudit {

    /**
     * Shared by all name calls and reset to 0 at the start of script. Only steps that ask for a
     * name advance it.
     */
    private static int shots;

    private TreeAudit() {}

    /**
     * The counter is incremented before formatting and padded to two digits. The first named step
     * gives "tree_01_overview", and the next named one "tree_02_forms_close".
     */
    private static String name(String what) {
        return String.format(java.util.Locale.ROOT, "tree_%02d_%s", ++shots, what);
    }

    private static void say(String line) {
        CysaTor.LOGGER.info("[Audit] tree: {}", line);
    }

    /**
     * Writes the GUI scale option and then calls the client's own method, so the change takes
     * effect before the next shot.
     */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        mc.m_5741_();
    }

    /**
     * Returns null whenever any other screen is open or none is. Every caller checks for null
     * before calling the audit methods.
     */
    private static AscensionScreen screen() {
        return Minecraft.m_91087_().f_91080_ instanceof AscensionScreen s ? s : null;
    }

    public static void script(Sink s) {
        // Resetting the counter keeps the file names of a repeated survey the same as the first
        // run's.
        shots = 0;

        // The save: a Saiyan with journal progress and 60000 TP to spend.
        s.step(40, null, p -> {
            // The character is created before any progress is given, so the journal progress and
            // training points below apply to the new Saiyan.
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            // Survival, invulnerable, and an operator for the run.
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            // Passes the player's profile to a server method, the step that makes the player an
            // operator for the run.
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            // Progress from an earlier take is cleared, then the run's own progress is given.
            com.cysator.journal.Journal.forget(p);
            com.cysator.tree.AscensionRecord.forget(p);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.DEFEAT, 60L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.DEFEAT_STRONG, 4L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.HITS, 130L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.KI_ATTACKS, 25L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.EVADES, 30L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.LANDINGS, 3L);
            com.cysator.journal.Journal.progress(p,
                    com.cysator.journal.Missions.Trigger.QUESTS, 12L);
            // The training points are only set when the player carries the stats capability;
            // otherwise this step leaves them unchanged.
            com.dragonminez.common.stats.StatsProvider
                    .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, p)
                    .ifPresent(d -> d.getResources().setTrainingPoints(60000.0F));
        }, () -> {
            // The client view starts clean: HUD shown, first person, FOV 70, no screen, auto scale.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
            scale(0);
        });
        // AscensionService.send is called with code 0 and an empty string, after which the client
        // steps look for the AscensionScreen. The later steps rely on this order.
        s.step(10, null, p -> AscensionService.send(p, 0, null, ""), null);

        // The whole tree, zoomed to fit.
        s.step(40, name("overview"), null, () -> {
            // The client tab field and the screen's own tab are both set to 0, so they agree
            // before the view is zoomed.
            AscensionClient.tab = 0;
            AscensionScreen sc = screen();
            if (sc != null) {
                sc.auditTab(0);
                sc.auditView(0, 0f);
                say("the whole tree fitted: " + sc.auditCounts());
            }
            say("six chapter columns under coloured titles, lane names, cards joined by lines, " +
                    "the minimap at the lower left, the header (TP, rewards ready) with nothing " +
                    "on anything");
        });

        // The Forms chapter at zoom 1.
        s.step(12, name("forms_close"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditView(0, 1f);
            say("the Forms chapter at zoom 1: cards of one size, a mark, at most two lines, a " +
                    "state mark at the corner, a bar at the foot, lit edges along what is owned");
        });

        // The Skills chapter at zoom 1.
        s.step(12, name("skills_close"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditView(1, 1f);
            say("the Skills chapter: masters as hubs with their lessons under them, two to a row");
        });

        // One card's drawer.
        s.step(12, name("drawer"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) {
                // auditSelect("") returns the name of the card it selected, which goes into the
                // log line. Later steps call it again with "" before the search and chapter views.
                String picked = sc.auditSelect("");
                say("the drawer for '" + picked + "': name wrapped whole, kind, state, bar, " +
                        "cost, needs ticked or crossed, Show me and Pin at the foot");
            }
        });

        // The search for 'super' over the whole tree, with the drawer closed.
        s.step(12, name("search"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) {
                sc.auditSelect("");
                int shown = sc.auditSearch("super");
                sc.auditView(0, 0f);
                say("'super' typed: " + shown + " cards match, the rest dim, a count in the " +
                        "corner of the map");
            }
        });

        // The divine paths at zoom 1, search cleared.
        s.step(12, name("gods_close"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) {
                sc.auditSearch("");
                sc.auditSelect("");
                sc.auditView(3, 1f);
            }
            say("the divine paths: God Ki, the Angel Path's seven stages and the Destroyer's " +
                    "three as chains; the stage next in line shows its objectives in the drawer");
        });

        // The Worlds chapter at zoom 1.
        s.step(12, name("worlds_close"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditView(4, 1f);
            say("the twelve universes four to a row, each with its rays; the lane's name over " +
                    "them");
        });

        // The achievement ladders.
        s.step(12, name("achievements"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) {
                sc.auditSelect("");
                sc.auditTab(1);
                say("ladders: the rail at the left, rows of pips, the real numbers, a Claim on " +
                        "rows with a step ready (" + sc.auditCounts() + ")");
            }
        });

        // The Legends chapter with its hidden ladders.
        s.step(12, name("achievements_legends"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditChapter(6);
            say("the Legends chapter: hidden ladders show ??? with a line saying a legend is " +
                    "not yet told");
        });
        // An unnamed step, so no shot is taken and the shot numbering is not advanced. It calls
        // auditChapter with -1 after the Legends view.
        s.step(6, null, null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditChapter(-1);
        });

        // Claim all, handled as the server handles the button.
        s.step(10, null, p -> AscensionService.handle(p, 3, ""), null);
        // The claim runs on the server in the step before. This step waits 20 ticks before the
        // claimed shot.
        s.step(20, name("claimed"), null, () -> say("after Claim all: the pips gold, TP in the " +
                "header risen, the card at the right of the world is gone behind the screen"));

        // The HUD: up to three nodes of this tree pinned through the real pin, the screen closed.
        s.step(10, null, p -> {
            // The graph is built from the server's own sample, so the pins pass through the same
            // service the screen's pin button uses.
            List<AscensionNode> all =
                    AscensionGraph.build(p, AscensionService.sample(p));
            int taken = 0;
            for (AscensionNode n : all) {
                // The first three nodes in the graph's order with state 1 and a kind other than 2
                // are pinned; later matches are skipped once three are taken.
                if (taken < 3 && n.state == 1 && n.kind != 2) {
                    AscensionService.pin(p, n.id);
                    taken++;
                }
            }
            // The server sends with code 2 while the client closes the screen in the same step, so
            // the HUD shot that follows shows the world.
            AscensionService.send(p, 2, null, "");
        }, () -> Minecraft.m_91087_().m_91152_(null));
        s.step(30, name("hud_pins"), null, () -> say("the world: the pinned goals under the " +
                "notice cards at the right - name, what it asks next, a bar; nothing on the " +
                "quest tracker"));

        // The tree and the ladders again at GUI scales 2 and 4.
        s.step(10, null, p -> AscensionService.send(p, 0, null, ""),
                () -> scale(2));
        // The scale was set to 2 in the step before, and the tree is reopened by the send in that
        // same step.
        s.step(30, name("tree_s2"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) {
                sc.auditTab(0);
                sc.auditView(0, 1f);
                sc.auditSelect("");
                say("the tree with its drawer at GUI scale 2");
            }
        });
        // Only the scale changes here; the tree, view and drawer set at scale 2 stay as they were.
        s.step(14, name("tree_s4"), null, () -> {
            scale(4);
            say("the tree with its drawer at GUI scale 4: the drawer is an overlay over the " +
                    "map, nothing cut");
        });
        s.step(14, name("achievements_s4"), null, () -> {
            AscensionScreen sc = screen();
            if (sc != null) sc.auditTab(1);
            say("the ladders at GUI scale 4");
        });
        s.step(14, name("achievements_s2"), null, () -> {
            scale(2);
            say("the ladders at GUI scale 2");
        });
        // The last step puts the scale back to 0 and closes the screen, so the client ends as the
        // setup step began.
        s.step(6, null, null, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /** One step of a survey: ticks to wait, the shot's name or null, server work, client work. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Implementations receive the steps in script order. A null server or client argument
         * means there is no work on that side, and a null shot means no screenshot is taken.
         */
        void step(int ticks, String shot, Consumer<ServerPlayer> server, Runnable client);
    }
}

/*
 * Builds the scripted screenshot tour of the journal as an ordered list of steps handed to a Sink.
 * A setup step puts the player in a known state and fixes the client view, a handful of shots
 * catch the pages while the career is still empty, seasoned() then deals in a long history, and
 * every page is shot again. Live scenes follow, each started by one server-side prepare and
 * followed by steps that only wait and shoot: a mark and bounty, a nemesis fight, a rank rise and
 * the omen's dawn. A teardown step undoes the setup values one by one.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.journal.JournalToasts;
import com.cysator.client.notify.UltraNotices;
import com.cysator.journal.Factions;
import com.cysator.journal.Journal;
import com.cysator.journal.JournalTest;
import com.cysator.journal.Missions;
import com.cysator.journal.Regalia;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * The scripted screenshot tour of the Kai's Journal. Each step waits a number of ticks, optionally names a
 * shot, prepares the server player and runs a client-side action.
 */
public final class JournalAudit {

    private JournalAudit() {
    }

    /**
     * Builds the history entirely through JournalTest, Journal and Regalia calls on the server
     * player, so it must run as a prepare callback and never on the client.
     */
    private static void seasoned(ServerPlayer player) {
        // A player with a history: ten landings across several universes, two banners, standing with four
        // factions, chronicle entries, renown, a grudge, two nemeses, relics, a pledge and a finished lesson.
        String[][] worlds = {{"7","Earth"},{"7","Namek"},{"7","Yardrat"},{"6","Sadala"},{"6","Pot-au-feu"},{"6","Zuno's Rock"},
                {"2","Pomp"},{"9","Vharn-3"},{"11","Netfis"},{"4","Monser"}};
        // Each pair is a universe number as text, then a world name, and i becomes the offset on
        // 8800L; for example i = 3 lands in universe 6 on Sadala with 8803L, and the ten landings
        // use 8800L through 8809L.
        for (int i = 0; i < worlds.length; i++)
            JournalTest.landing(player, Integer.parseInt(worlds[i][0]), 8800L + i, worlds[i][1]);
        JournalTest.banner(player, 9, true);
        JournalTest.banner(player, 6, false);
        // Standing is set for universes 6, 7, 9 and 11, the same numbers the landings and banners
        // use.
        JournalTest.setStanding(player, 6, 17);
        JournalTest.setStanding(player, 7, 9);
        JournalTest.setStanding(player, 9, 4);
        JournalTest.setStanding(player, 11, 31);            JournalTest.lightRay(player, 6, 4);
        JournalTest.chronicle(player, "rift", "9", "@" + Factions.of(9).key());
        JournalTest.chronicle(player, "trial");
        JournalTest.chronicle(player, "angel", "2");
        JournalTest.setRenown(player, 1650L);
        JournalTest.setGrudge(player, 4);
        JournalTest.teachNemesis(player, "iron_hide");
        JournalTest.teachNemesis(player, "guard_breaker");
        JournalTest.starmarks(player, 40);
        JournalTest.relic(player, 12); JournalTest.relic(player, 16);
        JournalTest.pledge(player, "tide");
        JournalTest.finishLesson(player);

        // After report, a block-progress call and setOut(1), one more landing in universe 6 is
        // made with 8899L, outside the 8800–8809 run used above.
        JournalTest.report(player);
        Journal.progress(player, Missions.Trigger.BLOCKS, 6L);
        JournalTest.setOut(player, 1);
        JournalTest.landing(player, 6, 8899L, "Champa's Rest");
        // These two totals are written straight into the journal's map under the Trigger enum
        // names, so they skip whatever Journal.progress would do with them.
        Journal.of(player).totals.put(Missions.Trigger.DEFEAT.name(), 2600L);
        Journal.of(player).totals.put(Missions.Trigger.EVENTS_WON.name(), 12L);
        Regalia.wear(player, "slayer");
    }

    /**
     * Clears both the toast cards and the notice lane, and is called at the close of each section
     * so a card raised in one scene does not show in the first shot of the next.
     */
    private static void quiet() {
        JournalToasts.clear();
        UltraNotices.clear();
    }

    /**
     * Logs the notice lane's describe() text with a label for when it was taken; the script calls
     * it just before and just after the journal is opened.
     */
    private static void log(String when) {
        CysaTor.LOGGER.info("[Audit] journal: {} the notice lane holds {}", when, UltraNotices.describe());
    }

    /**
     * Sets the page before opening, so the screen comes up already on that page; open(0) and
     * open(3) are the only pages used this way.
     */
    private static void open(int page) {
        com.cysator.client.journal.JournalScreen.page(page);
        com.cysator.client.journal.JournalScreen.open();
    }

    /**
     * One scripted step: the ticks to wait, a shot name or null for no shot, a server-side prepare
     * on the player (may be null) and a client-side action.
     */
    @FunctionalInterface
    public interface Sink {
        void step(int settleTicks, String shotName, Consumer<ServerPlayer> prepare, Runnable verify);
    }

    /**
     * Only queues steps in order through the sink; nothing here waits or runs the callbacks
     * itself, so each step's order in this method is its order in the tour.
     */
    public static void script(Sink sink) {
        // The 40-tick setup step takes no shot, and every value it sets here is set back in the
        // teardown step at the end.
        sink.step(40, null, p -> {
            AuditServer.character(p, "human", "male", 0);
            AuditServer.stage(p);
            AuditServer.field(p);
            // SURVIVAL is passed here and CREATIVE in teardown; the omen "quiet_sky" is likewise
            // replaced by an empty omen there.
            p.m_143403_(GameType.SURVIVAL);
            p.m_20331_(true);
            JournalTest.setOmen("quiet_sky");
            JournalTest.reset(p);
        }, () -> {
            // The client-side settings pair up with teardown: f_92062_ false here and true there,
            // THIRD_PERSON_BACK here and THIRD_PERSON_FRONT there, 80 here and 30 there.
            var mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            mc.f_91066_.m_231837_().m_231514_(80);
            // about(0, 0, -1) is the same selection the teardown restores, so the fresh pages
            // start from it.
            com.cysator.client.journal.JournalScreen.about(0, 0, -1);
            quiet();
        });

        // ── A fresh career: the pages before anything has happened ──
        sink.step(30, "journal_legend_new",      null, () -> open(0));
        // These three shots come after reset and before seasoned(), so pages 0, 1 and 3 show an
        // empty career.
        sink.step(30, "journal_disciplines_new", null, () -> com.cysator.client.journal.JournalScreen.page(1));
        sink.step(30, "journal_nemesis_unknown", null, () -> com.cysator.client.journal.JournalScreen.page(3));

        // ── The plates: the seasoned history is dealt in with the journal closed ──
        sink.step(10, null, null, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(null));
        // The step before this one passes null to m_91152_; seasoned() runs as this step's
        // prepare, and the two shots catch the plates 30 ticks in and again 70 ticks later.
        sink.step(30, "journal_plates_0", JournalAudit::seasoned, () -> {});
        sink.step(70, "journal_plates_1", null, () -> {});

        // ── The pages, one at a time ──
        sink.step(20, null, null, () -> log("before the journal is opened"));
        sink.step(30, "journal_legend", null, () -> open(0));
        // A 2-tick settle takes the log right after the legend shot, while the journal is still
        // open, so the lane can be compared with the log taken before opening.
        sink.step(2, null, null, () -> log("with the journal open (must be held, and no card in journal_legend)"));
        sink.step(30, "journal_disciplines", null, () -> com.cysator.client.journal.JournalScreen.page(1));
        // A second finishLesson between the disciplines shots, with no shot of its own, so the
        // following "ready" shot shows its result.
        sink.step(8, null, JournalTest::finishLesson, () -> {});
        sink.step(30, "journal_disciplines_ready", null, () -> com.cysator.client.journal.JournalScreen.page(1));
        sink.step(30, "journal_disciplines_reported", null, () -> com.cysator.client.journal.JournalScreen.request(3, 0));
        // about(0, 0, 10) is set before page(1) so the divine shot renders with that selection;
        // the later about(7, 0, -1) calls overwrite it.
        sink.step(30, "journal_disciplines_divine",  null, () -> {
            com.cysator.client.journal.JournalScreen.about(0, 0, 10);
            com.cysator.client.journal.JournalScreen.page(1);
        });
        // Two writs are posted, one in universe 7 and one in universe 6; the next shots pick them
        // with about(7, …) for home and about(6, …) for elsewhere.
        sink.step(8, null, p -> {
            JournalTest.postWrit(p, 7, 0, 0);
            JournalTest.postWrit(p, 6, 2, 4);
        }, () -> {});
        sink.step(30, "journal_writs_home", null, () -> { com.cysator.client.journal.JournalScreen.about(7, 0, -1); com.cysator.client.journal.JournalScreen.page(2); });
        sink.step(30, "journal_writs_elsewhere", null, () -> { com.cysator.client.journal.JournalScreen.about(6, 0, -1); com.cysator.client.journal.JournalScreen.page(2); });
        sink.step(30, "journal_writs_carried", null, () -> { com.cysator.client.journal.JournalScreen.about(7, 0, -1); com.cysator.client.journal.JournalScreen.request(5, 56); });
        sink.step(30, "journal_nemesis", null, () -> com.cysator.client.journal.JournalScreen.page(3));
        sink.step(30, "journal_voyages", null, () -> com.cysator.client.journal.JournalScreen.page(4));
        // The leaf is set before the page, and leaf(0) is restored together with page(0) when the
        // journal is closed after the hall shots.
        sink.step(30, "journal_regalia_titles", null, () -> { com.cysator.client.journal.JournalScreen.leaf(0); com.cysator.client.journal.JournalScreen.page(5); });
        sink.step(30, "journal_regalia_looks", null, () -> com.cysator.client.journal.JournalScreen.leaf(1));
        sink.step(30, "journal_regalia_bought", null, () -> com.cysator.client.journal.JournalScreen.request(12, 5));
        sink.step(30, "journal_hall",       null, () -> { com.cysator.client.journal.JournalScreen.about(7, 0, -1); com.cysator.client.journal.JournalScreen.page(6); });
        sink.step(30, "journal_hall_power",  null, () -> { com.cysator.client.journal.JournalScreen.about(7, 1, -1); com.cysator.client.journal.JournalScreen.page(6); });
        // The close step puts leaf and page back to 0, closes the screen and quiets both lanes, so
        // the live scenes start with no journal open.
        sink.step(10, null, null, () -> { com.cysator.client.journal.JournalScreen.leaf(0); com.cysator.client.journal.JournalScreen.page(0); net.minecraft.client.Minecraft.m_91087_().m_91152_(null); quiet(); });

        // ── A mark summoned and a bounty brought down, live ──
        sink.step(30, "journal_mark_track",     null, () -> {});
        // In each live scene only the first step changes the server; the steps after it pass null
        // and only wait out their ticks, e.g. the bounty scene waits 24 and then 90 ticks after
        // bountyFell.
        sink.step(30, "journal_mark_sighted",   JournalTest::summonMark, () -> {});
        sink.step(40, "journal_mark_fight",     null, () -> {});
        sink.step(24, "journal_writ_sealed",    AuditServer::bountyFell, () -> {});
        sink.step(90, "journal_writ_sealed_after", null, () -> {});
        sink.step(60, null, null, JournalAudit::quiet);

        // ── A nemesis called, hurt and beaten, live ──
        sink.step(14, "journal_nemesis_appears", AuditServer::rivalCall, () -> {});
        // The nemesis is hurt twice through rivalHurt, 0.56f for the surge shots and 5.0f for the
        // beaten shot, and page 3 is opened 70 ticks after that.
        sink.step(50, "journal_nemesis_fight", null, () -> {});
        sink.step(14, "journal_nemesis_surge_0", p -> AuditServer.rivalHurt(p, 0.56f), () -> {});
        sink.step(30, "journal_nemesis_surge_1", null, () -> {});
        sink.step(16, "journal_nemesis_beaten", p -> AuditServer.rivalHurt(p, 5.0f), () -> {});
        sink.step(70, "journal_nemesis_page_after", null, () -> open(3));
        sink.step(10, null, null, () -> { net.minecraft.client.Minecraft.m_91087_().m_91152_(null); quiet(); });

        // ── A rank rises ──
        sink.step(24, "journal_rank_plate_0", p -> JournalTest.setRank(p, 6), () -> {});
        // The rank plate is shot 24 and then 50 ticks after setRank(p, 6), and 80 more ticks pass
        // before the lanes are quieted.
        sink.step(50, "journal_rank_plate_1", null, () -> {});
        sink.step(80, null, null, JournalAudit::quiet);

        // ── The omen's dawn and its plate ──
        sink.step(24, "journal_omen_plate", JournalTest::dawn, () -> {});
        // The legend is opened again after the dawn so it can be compared with journal_legend_new
        // and journal_legend.
        sink.step(30, "journal_legend_after", null, () -> open(0));

        // teardown: restore the player and the client settings
        sink.step(10, null, p -> {
            // An empty omen and reset undo the setup's "quiet_sky" and the seasoned history, and
            // false and CREATIVE reverse the two player calls made at setup.
            JournalTest.setOmen("");
            JournalTest.reset(p);
            p.m_20331_(false);
            p.m_143403_(GameType.CREATIVE);
        }, () -> {
            var mc = net.minecraft.client.Minecraft.m_91087_();
            com.cysator.client.journal.JournalScreen.about(0, 0, -1);
            com.cysator.client.journal.JournalScreen.page(0);
            mc.m_91152_(null);
            quiet();
            mc.f_91066_.f_92062_ = true;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.m_231837_().m_231514_(30);
        });
    }
}

/*
 * Drives a scripted run of Destroyer ledger screenshots through a caller-supplied Sink. Each step
 * pairs an optional server action with an optional client action, a hold length and a shot name,
 * and the steps are handed to the sink strictly in call order. The first step saves the live
 * ledger and universe balance into static fields and fills them with sample data. Later steps page
 * through the ledger screen and the notices, which the server re-sends after each change. The last
 * step withdraws the player's decrees and puts the saved ledger, balance and rank back, so the
 * first and last steps must run as a pair.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.client.divine.DestroyerLedgerScreen;
import com.cysator.divine.DestroyerDecrees;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.DestroyerLedger;
import com.cysator.divine.DestroyerOrders;
import com.cysator.divine.DestroyerRest;
import com.cysator.divine.DestroyerTable;
import com.cysator.divine.DestroyerTournament;
import com.cysator.divine.DestroyerViews;
import com.cysator.divine.DestroyerWorlds;
import com.cysator.divine.UniverseBalance;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Screenshot script for the Destroyer ledger: sets up a test Destroyer of universe 7, walks through every ledger page and notice, repeats some pages at two GUI scales, then puts the ledger and the balance back. */
public final class DestroyerAudit {

    /**
     * One script step: onServer receives the player and onClient takes no argument, and the script
     * passes null for whichever side a step does not use; base is null on setup-only steps.
     */
    @FunctionalInterface
    public interface Sink { void step(int holdTicks, String base, Consumer<ServerPlayer> onServer, Runnable onClient); }

    private static final int UNIVERSE = 7;
    /**
     * Shot counter, reset at the start of each script and raised by name(); the final log line
     * reads it.
     */
    private static int shots;
    /**
     * Ledger snapshot and balance saved by the first step and read back by the last one; they are
     * static, so only one script run can be in flight.
     */
    private static CompoundTag keptLedger;
    private static double keptBalance;

    /**
     * The counter rises when the name is built, that is when script() calls s.step, so numbering
     * follows the order of the calls; the first shot is destroyer_01_path_button and the
     * graduation notice is destroyer_20_notice_graduation.
     */
    private static String name(String what) { return String.format(Locale.ROOT, "destroyer_%02d_%s", ++shots, what); }

    /**
     * Writes the value into a client option and then calls a client refresh; script() passes 2 and
     * 4 for the scaled shots and 0 at the end.
     */
    private static void scale(int value) {
        Minecraft client = Minecraft.m_91087_();
        client.f_91066_.m_231928_().m_231514_(value);
        client.m_5741_();
    }

    private static void page(int pageIndex, int entryIndex) {
        DestroyerLedgerScreen.pageForAudit(pageIndex, entryIndex);
    }

    private static void openLedger(ServerPlayer player) { DestroyerViews.send(player, UNIVERSE, true, null); }

    public static void script(Sink s) {
        // Reset so every run numbers its shots from 01 again.
        shots = 0;
        /* The live ledger and balance are kept aside, then filled with sample entries for the shots. */
        s.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            DestroyerLedger ledger = DestroyerLedger.get(p.f_8924_);
            // The snapshot and the saved balance are read before the rank is assigned and the
            // sample entries are recorded, so the restore at the end removes all of them.
            keptLedger = ledger.snapshot();
            keptBalance = UniverseBalance.get(p.f_8924_).value(UNIVERSE);
            DestroyerDomains.assign(p, UNIVERSE, DestroyerRank.DESTROYER);
            UniverseBalance bal = UniverseBalance.get(p.f_8924_);
            // Moves the balance by the difference to 50 rather than setting it; a current value of
            // 80 gives a delta of -30.
            bal.add(UNIVERSE, 50.0 - bal.value(UNIVERSE), "destroyer.test", "audit");
            ledger.record(UNIVERSE, "apprenticed", 0L, "", "Audit Pupil", 0);
            ledger.record(UNIVERSE, "erased", 4_000_000_001L, "Old Moon", "Audit Destroyer", 0);
            bal.add(UNIVERSE, -4.0, "destroyer.erase.rash", "Audit Destroyer");
            ledger.record(UNIVERSE, "spared", 4_000_000_002L, "Green Hill", "Audit Kai", 0);
            bal.add(UNIVERSE, 1.0, "destroyer.mercy", "Audit Kai");
            ledger.record(UNIVERSE, "tournament", 0L, "Universe 6", "Audit Pupil", 0);
            bal.add(UNIVERSE, -2.0, "destroyer.erase", "Audit Destroyer");
            DestroyerTable.addFavour(p.f_8924_, p.m_20148_(), UNIVERSE, 60, false);
            DestroyerTournament.score(p, UNIVERSE, 6, 2);
        }, () -> {
            /* Same view for every shot: GUI shown, first person, default FOV, no screen open. */
            Minecraft client = Minecraft.m_91087_();
            client.f_91066_.f_92062_ = false;
            client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            client.f_91066_.m_231837_().m_231514_(70);
            client.m_91152_(null);
        });

        s.step(20, name("path_button"), DestroyerDomains::show, null);
        // Setup step without a shot: the ledger is opened on the server while the client turns to
        // the first page.
        s.step(20, null, DestroyerAudit::openLedger, () -> page(0, 0));
        s.step(20, name("worlds_universe"), null, () -> page(0, 0));
        s.step(8, name("worlds_world"), null, () -> page(0, 1));
        /* Pass a decree on the first world that is neither guarded nor a ruin. */
        s.step(8, null, p -> {
            for (DestroyerWorlds.World world : DestroyerWorlds.of(p.f_8924_, UNIVERSE)) {
                if (!world.guarded() && !world.ruin()) { DestroyerDecrees.pass(p, world.id()); break; }
            }
            openLedger(p);
        }, null);
        s.step(20, name("worlds_sentence"), null, () -> page(0, 1));
        // Entry index 40 is chosen to land on a ruined world in the sample data.
        s.step(8, name("worlds_ruin"), null, () -> page(0, 40));
        s.step(8, name("worlds_guarded"), null, () -> page(0, 3));
        s.step(10, null, null, () -> page(1, 0));
        s.step(10, name("people_order"), null, () -> page(1, 0));
        // Takes order 0 and then re-sends the ledger, so the following shot shows the order as
        // taken.
        s.step(10, null, p -> { DestroyerOrders.take(p, 0); openLedger(p); }, () -> page(1, 0));
        s.step(20, name("people_order_taken"), null, () -> page(1, 0));
        s.step(8, name("people_person"), null, () -> page(1, 3));
        s.step(10, name("table_dish"), null, () -> page(2, 0));
        s.step(8, name("table_boon"), null, () -> page(2, 3));
        s.step(10, name("dreams_rest"), null, () -> page(3, 0));
        // Rest is triggered on the server and the ledger re-sent; the long 30-tick hold on the
        // next step gives the dream page time to appear.
        s.step(10, null, p -> { DestroyerRest.restNow(p, true); openLedger(p); }, null);
        s.step(30, name("dreams_dream"), null, () -> page(3, 1));
        /* The screen is closed so the dream notice can be shot. */
        s.step(8, null, null, () -> Minecraft.m_91087_().m_91152_(null));
        s.step(50, name("notice_dream"), null, null);
        // Reopens the ledger after the notice shot, since the screen was closed for it.
        s.step(10, null, DestroyerAudit::openLedger, null);
        s.step(20, name("hakai_orb"), null, () -> page(4, 0));
        s.step(8, name("hakai_energy"), null, () -> page(4, 3));
        s.step(8, name("hakai_ground"), null, () -> page(4, 4));
        s.step(8, name("contest_standings"), null, () -> page(5, 0));
        s.step(8, name("contest_rival"), null, () -> page(5, 1));
        /* The graduation notice is sent directly, with the screen closed. */
        s.step(10, null, p -> UltraNoticeS2CPacket.send(p, "destroyer_graduation", 0xFFD35A, 0,
                Component.m_237115_("notice.cysator.destroyer.graduation.head"),
                Component.m_237110_("notice.cysator.destroyer.graduation.line", Component.m_237113_("Beerus"),
                        Component.m_237113_("Universe 7")), 2, -1.0f), () -> Minecraft.m_91087_().m_91152_(null));
        s.step(70, name("notice_graduation"), null, null);

        /* The same three pages at GUI scales 2 and 4. */
        for (int gui : new int[]{2, 4}) {
            String tag = "_s" + gui;
            s.step(10, null, DestroyerAudit::openLedger, () -> scale(gui));
            s.step(24, name("worlds" + tag), null, () -> page(0, 1));
            s.step(14, name("people" + tag), null, () -> page(1, 0));
            s.step(14, name("table" + tag), null, () -> page(2, 0));
        }

        s.step(10, null, p -> {
            /* Withdraw the player's live decrees, then restore the kept ledger, balance and rank. */
            DestroyerLedger ledger = DestroyerLedger.get(p.f_8924_);
            for (DestroyerLedger.Decree d : ledger.decrees()) {
                // Only decrees that are live and whose byId matches this player's UUID are
                // withdrawn, so decrees made by anyone else are left alone.
                if (d.live() && p.m_20148_().equals(d.byId())) DestroyerDecrees.withdraw(p, d.planet());
            }
            // The null check covers a run in which the first step never stored a snapshot.
            if (keptLedger != null) ledger.restore(keptLedger);
            UniverseBalance bal = UniverseBalance.get(p.f_8924_);
            // The same difference trick as at the start brings the balance back to the saved
            // value.
            bal.add(UNIVERSE, keptBalance - bal.value(UNIVERSE), "destroyer.test", "audit");
            DestroyerDomains.assign(p, UNIVERSE, DestroyerRank.NONE);
            // shots is read when this runs, so once the whole script has been built it reports 26.
            CysaTor.LOGGER.info("[Audit] The Destroyer's ledger is put back ({} shots).", shots);
        }, () -> { scale(0); Minecraft.m_91087_().m_91152_(null); });
    }

    private DestroyerAudit() {}
}

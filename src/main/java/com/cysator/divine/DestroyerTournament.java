/*
 * Runs a two-round series between a Destroyer's universe and a rival universe, and keeps the
 * league record in the ledger's "tour" section. call checks the player, opens round one through
 * beginRound and stores a Series in SERIES under the player's UUID. A counted victory in
 * onSparVictory, or a dead bout found by onTick, goes through roundOver, which advances the round
 * and schedules the next step. onTick then opens round two, or removes the series and calls
 * finish, which writes points, head-to-head counts, the capped recent list and the cooldown stamp,
 * then pays rewards and sends notices. score reuses finish without sparring, while logout or
 * server stop drop a running series unsettled.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.cysator.CysaTor;
import com.cysator.journal.Regalia;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.sparring.SparringMatch;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Tournament of the Gods.
 *
 * The twelve universes contest a league. A Destroyer calls a two-round series against one rival:
 * the rival's Angel first, then its God, each a sparring match run with {@link SparringService}.
 * A round is won when that match's victory fires. Two rounds taken is a series win (three league
 * points); one taken is a draw (one point each); none taken is a series loss (three points to the
 * rival). The ledger keeps the league table, the head to heads, and the twelve most recent series.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerTournament {

    /**
     * WIN, DRAW and LOSS index FAVOUR and STARMARKS, are stored as "res" and end the result notice
     * keys, so these values and the array order must stay in step.
     */
    public static final int WIN = 0;
    public static final int DRAW = 1;
    public static final int LOSS = 2;

    /** Rounds in a series. */
    public static final int ROUNDS = 2;
    /** Energy a Destroyer wins back from a won series, as a percent of the cap. */
    public static final int WIN_ENERGY_PERCENT = 40;

    /** Favour earned by result: win, draw, loss. */
    private static final int[] FAVOUR = { 8, 3, 1 };

    /** Starmarks earned by result: win, draw, loss. */
    private static final int[] STARMARKS = { 2, 1, 0 };

    /** The most recent series kept on the record. */
    private static final int RECENT_KEPT = 12;

    /**
     * All state is static, so no instance is ever made.
     */
    private DestroyerTournament() {
    }

    /**
     * Prefixes every tournament message key so callers pass only the last part.
     */
    private static Component line(String key, Object... args) {
        return Component.m_237110_("destroyer.cysator.tournament." + key, args);
    }

    // ---------------------------------------------------------------------------------------
    // The league record
    // ---------------------------------------------------------------------------------------

    /** League points for a universe ("tour/points/<universe>"). */
    public static int points(MinecraftServer server, int universe) {
        // Universe keys are decimal strings, the same form finish writes them in.
        return DestroyerLedger.get(server).section("tour").m_128469_("points").m_128451_(String.valueOf(universe));
    }

    /** The standings, points descending then universe ascending, as [universe, points]. */
    public static List<int[]> standings(MinecraftServer server) {
        // Only universes 1 to 12 are listed, whatever the ledger holds.
        List<int[]> out = new ArrayList<>();
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            out.add(new int[] { u, points(server, u) });
        }
        // Negating points sorts highest first, and ties fall back to the lower universe number;
        // with 3 and 7 both on 6 points, 3 comes first.
        out.sort(Comparator.<int[]>comparingInt(row -> -row[1]).thenComparingInt(row -> row[0]));
        return out;
    }

    /** A universe's place in the standings, 1 to 12. */
    public static int place(MinecraftServer server, int universe) {
        // Counts only universes strictly ahead, so ties share a place: two leaders on 9 points are
        // both 1st, and the next is 3rd.
        int mine = points(server, universe);
        int place = 1;
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            if (u != universe && points(server, u) > mine) {
                place++;
            }
        }
        return place;
    }

    /** The universe leading the league besides {@code own}, or 0 when none is ahead. */
    public static int leader(MinecraftServer server, int own) {
        int best = 0;
        int bestPoints = 0;
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            if (u == own) {
                continue;
            }
            int p = points(server, u);
            if (p > bestPoints) {
                bestPoints = p;
                best = u;
            }
        }
        // Strict comparisons make the lowest-numbered of tied rivals the leader, and return 0 when
        // the best rival only ties own or every rival has 0 points.
        return bestPoints > points(server, own) ? best : 0;
    }

    /**
     * The key does not depend on order: pair(7, 3) and pair(3, 7) both give "3-7", so one compound
     * holds both sides.
     */
    private static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    /** Head to head, from {@code a}'s point of view: wins of a, wins of b. */
    public static int[] record(MinecraftServer server, int a, int b) {
        CompoundTag rec = DestroyerLedger.get(server).section("tour").m_128469_("rec").m_128469_(pair(a, b));
        int low = rec.m_128451_("low");
        int high = rec.m_128451_("high");
        // "low" counts wins of the smaller universe number, so the pair flips when a is the
        // larger; record(7, 3) returns wins of 7, then wins of 3.
        return a < b ? new int[] { low, high } : new int[] { high, low };
    }

    /**
     * The recent series, oldest first, as [epoch seconds, own, rival, result].
     */
    public static List<long[]> recent(MinecraftServer server) {
        List<long[]> out = new ArrayList<>();
        // Reads the list as compound entries (NBT type 10), matching what finish appends.
        ListTag list = DestroyerLedger.get(server).section("tour").m_128437_("recent", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // "at" is in seconds, and result is from the calling universe's side ("u").
            out.add(new long[] { e.m_128454_("at"), e.m_128451_("u"), e.m_128451_("r"), e.m_128451_("res") });
        }
        return out;
    }

    public static long lastAt(MinecraftServer server, UUID player) {
        CompoundTag p = DestroyerLedger.get(server).peek("tourPlayers", player);
        // The stamp is in milliseconds, unlike the seconds in recent; 0 means the player has never
        // finished a series, and call reads it as no cooldown.
        return p == null ? 0 : p.m_128454_("at");
    }

    // ---------------------------------------------------------------------------------------
    // Calling a series
    // ---------------------------------------------------------------------------------------

    private static final class Series {
        final int own;
        final int rival;
        int round;            // the round about to run, 0 or 1
        int wins;             // rounds won
        /**
         * boutAt is taken from the level's game time, while nextAt is compared with the server
         * tick count in onTick.
         */
        long boutAt = -1;     // the tick the current bout started at, -1 when none runs
        long nextAt = -1;     // the tick the next bout opens at, -1 when not between rounds

        Series(int own, int rival) {
            this.own = own;
            this.rival = rival;
        }
    }

    /**
     * Held in memory only, so it never outlives the server and is never saved to the ledger.
     */
    private static final Map<UUID, Series> SERIES = new HashMap<>();

    public static boolean running(ServerPlayer player) {
        return SERIES.containsKey(player.m_20148_());
    }

    /**
     * Call a series against {@code rival}: each round is the matching Deity's sparring fighter.
     *
     * @return a reason to refuse, or null once the series is called
     */
    public static Component call(ServerPlayer player, int rival) {
        // The checks run in this order, so the first failing one decides which refusal the player
        // sees.
        MinecraftServer server = player.f_8924_;
        if (!DestroyerOptions.tournament()) {
            return line("refuse.off");
        }
        int own = DestroyerDomains.universeOf(player);
        if (own == 0 || DestroyerDomains.rank(player) == DestroyerRank.NONE) {
            return line("refuse.path");
        }
        if (!Multiverse.valid(rival) || rival == own) {
            return line("refuse.rival");
        }
        if (!DestroyerTable.atTable(player, own)) {
            return line("refuse.far", Domains.of(own).god().display());
        }
        if (SERIES.containsKey(player.m_20148_())) {
            return line("refuse.running");
        }
        // Cooldown minus time since the last series. With a 30 minute cooldown and the last series
        // 10 minutes ago, 1,800,000 − 600,000 = 1,200,000 ms.
        long wait = DestroyerOptions.tournamentMinutes() * 60_000L
                - (System.currentTimeMillis() - lastAt(server, player.m_20148_()));
        if (lastAt(server, player.m_20148_()) > 0 && wait > 0) {
            // Rounds up to whole minutes: 1,200,000 ms shows as 20, and even 1 ms left shows as 1.
            return line("refuse.rest", (wait + 59_999L) / 60_000L);
        }
        if (DestroyerDomains.occupied(player)) {
            return Component.m_237115_("destroyer.cysator.refuse.busy");
        }
        Series series = new Series(own, rival);
        // The series joins SERIES only after the first bout starts, so a failed start leaves
        // nothing to clean up.
        Component fail = beginRound(player, series);
        if (fail != null) {
            return fail;
        }
        SERIES.put(player.m_20148_(), series);

        Domains.Domain mine = Domains.of(own);
        Domains.Domain theirs = Domains.of(rival);
        // The call notice names the rival's Angel, the first round's foe.
        UltraNoticeS2CPacket.send(player, "destroyer_tournament", 0xFFD35A, 2,
                Component.m_237115_("notice.cysator.destroyer.tournament.head"),
                Component.m_237110_("notice.cysator.destroyer.tournament.call",
                        new Object[] { Domains.name(own), Domains.name(rival), theirs.angel().display() }),
                1, -1.0f);
        CysaTor.LOGGER.info("[Destroyer] {} called a series: Universe {} ({}) against Universe {} ({}).",
                player.m_36316_().getName(), own, mine.god().name(), rival, theirs.god().name());
        return null;
    }

    /** Open the current round's bout. */
    private static Component beginRound(ServerPlayer player, Series series) {
        Domains.Domain rival = Domains.of(series.rival);
        // Round 0 is fought against the rival's Angel, round 1 against its God.
        Domains.Deity foe = series.round == 0 ? rival.angel() : rival.god();
        Component fail = SparringService.start(player, "tournament_announcer", foe.fighter(), TournamentPower.EVEN);
        if (fail != null) {
            return fail;
        }
        // onSparVictory matches a victory to this start time, and onTick measures the lost-bout
        // grace from it.
        series.boutAt = player.m_284548_().m_46467_();
        // Clearing nextAt stops onTick from opening another bout while this one runs.
        series.nextAt = -1;
        // Rounds are shown 1-based, so round 0 reads as "1 of 2".
        player.m_5661_(line("round", series.round + 1, ROUNDS, foe.display()), true);
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Settling a round
    // ---------------------------------------------------------------------------------------

    /**
     * Called on a sparring victory. Only the bout this series started counts; a victory in some
     * other spar is not a tournament round.
     */
    public static boolean onSparVictory(ServerPlayer player, SparringMatch match) {
        Series series = SERIES.get(player.m_20148_());
        // With no series, or between rounds (boutAt −1), the victory is not a round, and false
        // leaves it to the caller as an ordinary spar.
        if (series == null || series.boutAt < 0 || match == null) {
            return false;
        }
        // The bout must be the one this series called: the round's own fighter, started within 40 ticks of it.
        Domains.Domain rival = Domains.of(series.rival);
        String mine = series.round == 0 ? rival.angel().fighter() : rival.god().fighter();
        // Treats endsAt minus 12000 ticks as the match's start. A bout begun at tick 5000 with
        // endsAt 17020 gives 20, within 40, and counts; endsAt 17100 gives 100 and is ignored.
        if (!mine.equals(match.fighter()) || Math.abs(match.endsAt() - 12000L - series.boutAt) > 40) {
            return false;
        }
        // wins goes up before roundOver, which only advances the round and notifies.
        series.wins++;
        roundOver(player, series, true);
        return true;
    }

    private static void roundOver(ServerPlayer player, Series series, boolean won) {
        long now = player.f_8924_.m_129921_();
        // Clearing boutAt first means the same bout cannot be counted again, either as a victory
        // or as a loss.
        series.boutAt = -1;
        Domains.Domain rival = Domains.of(series.rival);
        Domains.Deity foe = series.round == 0 ? rival.angel() : rival.god();
        UltraNoticeS2CPacket.send(player, "destroyer_tournament", won ? 0x4CDB8D : 0xFF6D6D,
                won ? 1 : 3,
                Component.m_237110_("notice.cysator.destroyer.tournament.round_head",
                        new Object[] { series.round + 1 }),
                Component.m_237110_(won ? "notice.cysator.destroyer.tournament.round_won"
                        : "notice.cysator.destroyer.tournament.round_lost", new Object[] { foe.display() }));
        // round passes ROUNDS after the last bout, which tells onTick to finish instead of opening
        // a bout.
        series.round++;
        if (series.round >= ROUNDS) {
            // nextAt is on the server tick count; 20 ticks before scoring, 80 ticks (four seconds
            // at 20 ticks a second) before the next round.
            series.nextAt = now + 20; // a beat, then the scores
        } else {
            series.nextAt = now + 80; // four seconds before the next round
        }
    }

    /** Runs the series between bouts. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Acts once per tick at END, and skips all work when no series runs.
        if (event.phase != TickEvent.Phase.END || SERIES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Checks every 10th tick only, so a nextAt of now + 80 set on an odd tick fires at the
        // next multiple of 10 after it.
        if (now % 10 != 0) {
            return;
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(SERIES.keySet())) {
            Series series = SERIES.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            // An offline or dead player loses the series without finish, so no points, record or
            // cooldown are written.
            if (player == null || !player.m_6084_()) {
                SERIES.remove(id);
                continue;
            }
            if (series.boutAt >= 0) {
                // A bout that is no longer sparring without a victory is a lost round.
                if (player.m_284548_().m_46467_() - series.boutAt > 100
                        && !SparringService.isSparring(id)) {
                    roundOver(player, series, false);
                }
                // While a bout is live, the between-rounds schedule is not looked at.
                continue;
            }
            if (series.nextAt < 0 || now < series.nextAt) {
                continue;
            }
            // Removed before finish so a failure there cannot leave the series running.
            if (series.round >= ROUNDS) {
                SERIES.remove(id);
                finish(player, series);
                continue;
            }
            // If round two cannot start, the series is settled on the rounds already won: one win
            // before the failure gives a draw.
            Component fail = beginRound(player, series);
            if (fail != null) {
                SERIES.remove(id);
                player.m_5661_(fail, false);
                // Setting round to ROUNDS keeps the series in the same state a normal finish sees.
                series.round = ROUNDS;
                finish(player, series);
            }
        }
    }

    /**
     * Settle the series: league points, the ledger, the energy for a win, favour and starmarks,
     * and the news to both universes.
     */
    private static void finish(ServerPlayer player, Series series) {
        MinecraftServer server = player.f_8924_;
        // Two or more wins is a win, one a draw, none a loss; a larger count passed through score
        // still counts as a win.
        int result = series.wins >= 2 ? WIN : series.wins >= 1 ? DRAW : LOSS;
        DestroyerLedger ledger = DestroyerLedger.get(server);

        CompoundTag tour = ledger.section("tour");
        CompoundTag points = tour.m_128469_("points");
        String own = String.valueOf(series.own);
        String rival = String.valueOf(series.rival);
        switch (result) {
            case WIN -> points.m_128405_(own, points.m_128451_(own) + 3);
            case DRAW -> {
                points.m_128405_(own, points.m_128451_(own) + 1);
                points.m_128405_(rival, points.m_128451_(rival) + 1);
            }
            default -> points.m_128405_(rival, points.m_128451_(rival) + 3);
        }
        // The edited points compound is written back into tour.
        tour.m_128365_("points", points);

        CompoundTag rec = tour.m_128469_("rec");
        CompoundTag pair = rec.m_128469_(pair(series.own, series.rival));
        // Draws are left out of the head-to-head, which counts wins only.
        if (result != DRAW) {
            int winner = result == WIN ? series.own : series.rival;
            // When own 7 beats rival 3, the winner 7 is not the smaller number, so "high" is
            // raised.
            String key = winner == Math.min(series.own, series.rival) ? "low" : "high";
            pair.m_128405_(key, pair.m_128451_(key) + 1);
        }
        rec.m_128365_(pair(series.own, series.rival), pair);
        tour.m_128365_("rec", rec);

        ListTag recent = tour.m_128437_("recent", 10);
        CompoundTag e = new CompoundTag();
        e.m_128356_("at", System.currentTimeMillis() / 1000L);
        e.m_128405_("u", series.own);
        e.m_128405_("r", series.rival);
        e.m_128405_("res", result);
        recent.add(e);
        // Drops the oldest entries until twelve remain, keeping the list oldest first.
        while (recent.size() > RECENT_KEPT) {
            recent.remove(0);
        }
        tour.m_128365_("recent", recent);
        // This millisecond stamp starts the cooldown call checks, and score sets it too.
        ledger.of("tourPlayers", player.m_20148_()).m_128356_("at", System.currentTimeMillis());
        ledger.touch();

        String who = player.m_36316_().getName();
        ledger.record(series.own, "tournament", 0L, Domains.name(series.rival).getString(), who, result);
        // The rival's history holds the flipped result: a win here is a loss there, and a draw
        // stays a draw.
        ledger.record(series.rival, "tournament", 0L, Domains.name(series.own).getString(), who,
                result == WIN ? LOSS : result == LOSS ? WIN : DRAW);

        // Energy for a won series, then favour and starmarks by result.
        int energyGained = 0;
        DestroyerRank rank = DestroyerDomains.rank(player);
        // Energy is paid only for a won series and only at Apprentice or Destroyer rank.
        if (result == WIN && (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER)) {
            DestroyerProgressData data = DestroyerProgressData.get(player);
            if (!data.futureSchema()) {
                int cap = DestroyerRoleService.energyCap(rank);
                // With cap 100 and 80 energy, the target is min(100, 80 + 40) = 100, so 20 is
                // gained; Math.max(1, …) gives at least 1 when the percentage rounds to 0, as with
                // cap 2.
                int target = Math.min(cap, data.destructionEnergy()
                        + Math.max(1, cap * WIN_ENERGY_PERCENT / 100));
                energyGained = Math.max(0, target - data.destructionEnergy());
                // Saves and syncs only when energy actually rose, so a player already at the cap
                // gets no write and no energy chip.
                if (energyGained > 0) {
                    DestroyerProgressData.save(player,
                            data.energy(target, cap, player.m_284548_().m_46467_()));
                    DestroyerRoleService.sync(player, -1, false, "");
                }
            }
        }
        // Favour is always paid, even 1 for a loss.
        DestroyerTable.addFavour(server, player.m_20148_(), series.own, FAVOUR[result], false);
        if (STARMARKS[result] > 0) {
            // A failure granting starmarks is ignored so the notices and view refresh still run.
            try {
                Regalia.starmarks(player, STARMARKS[result]);
            } catch (RuntimeException ignored) {
            }
        }

        CysaTor.LOGGER.info("[Destroyer] Tournament of the Gods: {} for Universe {} against Universe {}: {} ({} of {} rounds).",
                who, series.own, series.rival, result == WIN ? "won" : result == DRAW ? "drawn" : "lost",
                series.wins, ROUNDS);

        // The result and the rewards, all in one banner.
        List<Component> chips = new ArrayList<>();
        chips.add(Component.m_237110_("notice.cysator.destroyer.chip.favour", new Object[] { FAVOUR[result] }));
        if (STARMARKS[result] > 0) {
            chips.add(Component.m_237110_("notice.cysator.destroyer.chip.starmarks",
                    new Object[] { STARMARKS[result] }));
        }
        if (energyGained > 0) {
            chips.add(Component.m_237110_("notice.cysator.destroyer.chip.energy", new Object[] { energyGained }));
        }
        // Colour and message keys follow the result, and the chips list only the rewards actually
        // given.
        UltraNoticeS2CPacket.send(player, "destroyer_tournament",
                result == WIN ? 0xFFD35A : result == DRAW ? 0x58B3FF : 0x95A1B8,
                result == LOSS ? 6 : 0,
                Component.m_237115_("notice.cysator.destroyer.tournament.result_head." + result),
                Component.m_237110_("notice.cysator.destroyer.tournament.result_line." + result,
                        new Object[] { Domains.name(series.own), Domains.name(series.rival), series.wins, ROUNDS }),
                1, -1.0f, chips.toArray(new Component[0]));
        // The rival universe hears of it too.
        for (ServerPlayer other : DestroyerDecrees.people(server, series.rival)) {
            // Players of the rival universe get a notice keyed by the result from the calling
            // universe's side.
            UltraNoticeS2CPacket.send(other, "destroyer_tournament_rival", 0x95A1B8, 6,
                    Component.m_237115_("notice.cysator.destroyer.tournament.head"),
                    Component.m_237110_("notice.cysator.destroyer.tournament.heard." + result,
                            new Object[] { who, Domains.name(series.own), Domains.name(series.rival) }));
        }
        // Refreshes the player's views after all ledger and reward changes.
        DestroyerViews.refresh(player);
    }

    /**
     * Records a finished series without live sparring, with the same accounting as a real one.
     */
    public static void score(ServerPlayer player, int own, int rival, int wins) {
        // Skips every check in call, never touches SERIES, yet still sets the player's cooldown
        // stamp.
        Series series = new Series(own, rival);
        series.wins = wins;
        // round is set to ROUNDS so the series has the same finished state onTick hands to finish.
        series.round = ROUNDS;
        finish(player, series);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops a running series without settling it.
        SERIES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Running series are dropped on stop, since they are never saved.
        SERIES.clear();
    }
}

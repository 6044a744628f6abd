/*
 * Keeps a persistent destroyer ledger in step with the world, driven by Forge server events. Every
 * 20 ticks it runs decrees, each player's orders and any away-reports that have come due. Every
 * 100 ticks it compares the bodies CelestialEnd reports ruined against the ledger's "erased" and
 * "mercy" sections, then rewrites player cards. New erasures go through noteErasure, which records
 * them, closes any decree, moves the universe balance and notifies players. Login compares a
 * card's lastSeen with the current time to build an away-report and queues its delivery in
 * REPORT_DUE, which logout and server stop clear.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.cysator.CysaTor;
import com.cysator.kai.KaiSeats;
import com.cysator.multiverse.CelestialEnd;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the destroyer ledger in step with the world.
 *
 * Every few heartbeats it compares the planets the engines report ruined with a record of what
 * has already gone, writes one entry for anything new, records as restored anything that is whole
 * again a minute after it was marked, notes Kai reprieves, and keeps the cards of everyone in a
 * post. A player returning after a long absence is sent a report of what happened meanwhile.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class DestroyerWatch {

    /**
     * An away-report is written only for absences of at least 3,600,000 ms (one hour). An
     * unchanged card is rewritten at most once per 60,000 ms.
     */
    private static final long REPORT_AFTER_MS = 60L * 60_000L;
    private static final long CARD_REFRESH_MS = 60_000L;

    /** Balance paid for an erasing, by the kind of body erased. */
    private static final double[] ERASE_WEIGHT = {3.0, 1.0, 2.0, 3.0, 4.0};

    /**
     * Player id mapped to the tick at or after which that player's away-report is shown. Entries
     * are added at login and removed when delivered, at logout, or at server stop.
     */
    private static final Map<UUID, Long> REPORT_DUE = new HashMap<>();

    private DestroyerWatch() {}

    @SubscribeEvent
    public static void onStarting(ServerStartingEvent event) {
        DestroyerOptions.reload();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each server tick does this work once rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();
        // Both schedules share one catch. An exception logs and abandons the rest of that cycle,
        // such as the remaining players' orders, and the next cycle starts afresh.
        try {
            // Once a second: decrees, orders and reports that have come due.
            if (tick % 20L == 3L) {
                if (DestroyerOptions.decrees()) DestroyerDecrees.tick(server);
                for (ServerPlayer hero : server.m_6846_().m_11314_()) DestroyerOrders.tick(hero);
                reports(server, tick);
            }
            // A tick with tick % 100 == 41 always has tick % 20 == 1, so the ledger poll never
            // falls on the same tick as the once-a-second block at remainder 3.
            if (tick % 100L == 41L && DestroyerOptions.ledger()) {
                worlds(server);
                cards(server);
            }
        } catch (RuntimeException weather) {
            CysaTor.LOGGER.error("[Destroyer] The ledger could not be kept this time.", weather);
        }
    }

    /**
     * A method of 4 gives 4.0, while -1 or 7 gives the default 3.0.
     */
    private static double weight(int method) {
        return method >= 0 && method < ERASE_WEIGHT.length ? ERASE_WEIGHT[method] : 3.0;
    }

    /**
     * Compares the records with what the world reports and writes down what has changed.
     */
    private static void worlds(MinecraftServer server) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        CompoundTag state = ledger.section("watch");
        // The watch section carries a "seeded" flag. Until it is set, the current ruins and
        // reprieves are only copied in as a baseline, so bodies ruined before the watch existed
        // are never announced.
        boolean first = !state.m_128471_("seeded");
        CompoundTag erased = ledger.section("erased");
        // Starts true on the first poll, so the seeded flag written at the end is always saved.
        boolean touched = first;
        long now = System.currentTimeMillis();
        DeepSpaceSavedData deep = DeepSpaceSavedData.get(server.m_129783_());

        // What is ruined now but was not before is an erasing.
        for (CelestialEnd.Remains body : CelestialEnd.remains(server)) {
            String key = String.valueOf(body.id());
            if (erased.m_128441_(key)) continue;
            // The universe is taken from the body's coordinates first, then by id. If both give 0,
            // the body is still marked so it is not examined again, but no erasure is reported.
            int universe = Multiverse.get(server).universeAt(body.x(), body.z());
            if (universe == 0) universe = Multiverse.get(server).universeOf(server, body.id());
            CompoundTag mark = new CompoundTag();
            mark.m_128405_("u", universe);
            // Each mark holds the universe under "u" and the millisecond it was first seen under
            // "at". The restore check below relies on both.
            mark.m_128356_("at", now);
            erased.m_128365_(key, mark);
            touched = true;
            // On the first poll the marks are only seeded, not reported.
            if (first || universe == 0) continue;
            noteErasure(server, universe, body.id(), body.name(), body.destroyer(), body.kind());
        }
        // What is whole again, and was marked more than a minute ago, is recorded as restored.
        List<String> restored = new ArrayList<>();
        // Keys are gathered into a list and removed only after this loop, so the section is not
        // changed while its key set is being iterated.
        for (String key : erased.m_128431_()) {
            CompoundTag mark = erased.m_128469_(key);
            long id;
            // A key that does not parse as a long is skipped and left in the section for good.
            try { id = Long.parseLong(key); } catch (NumberFormatException weird) { continue; }
            // A mark younger than 60,000 ms is never treated as restored, even if the deep-space
            // registry already calls the planet intact.
            if (now - mark.m_128454_("at") <= 60_000L) continue;
            if (deep.isPlanetDestroyed(id)) continue;
            restored.add(key);
            // Restorations are recorded only after seeding and only for marks with a known
            // universe. Unknown-universe marks are still dropped from the section.
            if (!first && mark.m_128451_("u") != 0)
                ledger.record(mark.m_128451_("u"), "restored", id, CelestialEnd.nameOf(server, id, 0), "", 0);
        }
        for (String key : restored) { erased.m_128473_(key); touched = true; }

        // Reprieves granted at the Kai's seat.
        CompoundTag mercy = ledger.section("mercy");
        try {
            KaiSeats seats = KaiSeats.get(server);
            // Starts as every reprieve already noted. Each reprieve still running removes its key,
            // so what remains after the loop is expired or withdrawn and is deleted.
            List<String> stale = new ArrayList<>(mercy.m_128431_());
            for (var entry : seats.spared().entrySet()) {
                KaiSeats.Spare spare = entry.getValue();
                // An expired reprieve is neither noted nor kept out of stale, so its old entry is
                // removed below.
                if (spare.until() <= now) continue;
                String key = String.valueOf(entry.getKey());
                stale.remove(key);
                if (mercy.m_128441_(key)) continue;
                // Stores the reprieve's end time under the planet id. A reprieve already noted is
                // not recorded or paid for again.
                mercy.m_128356_(key, spare.until());
                touched = true;
                if (first) continue;
                ledger.record(spare.universe(), "spared", entry.getKey(), spare.world(), spare.kaiName(), 0);
                // A reprieve raises the universe's balance.
                if (DestroyerOptions.balance())
                    UniverseBalance.get(server).add(spare.universe(), 1.0, "destroyer.mercy", spare.kaiName());
            }
            for (String key : stale) { mercy.m_128473_(key); touched = true; }
            if (first) state.m_128379_("seeded", true);
        } catch (RuntimeException no) {
            // the seats data could not be read, so seeding waits for a later poll
        }
        // The ledger is touched only when a mark, reprieve or seed flag actually changed.
        if (touched) ledger.touch();
    }

    /**
     * Records an erasing once and draws its consequence.
     *
     * Closes any live decree on the planet, moves the universe's balance and tells the universe's
     * online players how it happened.
     */
    public static void noteErasure(MinecraftServer server, int universe, long planet,
                                   String world, String who, int method) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        long now = System.currentTimeMillis();
        DestroyerLedger.Decree live = ledger.liveDecree(planet);
        // 0: no decree, 1: decree not yet standing, 2: under a standing sentence.
        int how = live == null ? 0 : (live.state() == 1 ? 2 : 1);
        ledger.record(universe, "erased", planet, world, who, how);
        if (live != null) ledger.put(live.with(2, now, ""));
        // The balance change is minus the method weight, plus 1 under a standing sentence or minus
        // 1 with no decree at all. For example, method 4 under a standing sentence gives -4 + 1 =
        // -3, and method 1 with no decree gives -1 - 1 = -2.
        double amount = -weight(method) + (how == 2 ? 1.0 : how == 0 ? -1.0 : 0.0);
        if (DestroyerOptions.balance())
            UniverseBalance.get(server).add(universe, amount,
                    how == 2 ? "destroyer.erase" : "destroyer.erase.rash", who);
        CysaTor.LOGGER.info("[Destroyer] {} (Universe {}) was erased by {}{}.",
                world, universe, who, how == 2 ? " under a standing sentence"
                : how == 1 ? " before the sentence stood" : " without a sentence");
        // Those of the universe who are online hear it at once.
        for (ServerPlayer at : DestroyerDecrees.people(server, universe))
            UltraNoticeS2CPacket.send(at, "destroyer_erased_" + planet, 0xFF6D6D, 6,
                    Component.m_237115_("notice.cysator.destroyer.erased.head"),
                    Component.m_237110_("notice.cysator.destroyer.erased.line_" + how,
                            world, who));
    }

    /**
     * Runs both polls immediately, without the tick schedule or the ledger option check that
     * onTick applies.
     */
    public static void pollNow(MinecraftServer server) {
        worlds(server);
        cards(server);
    }

    // ---- cards and the reports ----

    /** Brings every online player's card up to date. */
    private static void cards(MinecraftServer server) {
        long now = System.currentTimeMillis();
        DestroyerLedger ledger = DestroyerLedger.get(server);
        for (ServerPlayer hero : server.m_6846_().m_11314_()) {
            // Each player is refreshed in their own try, so one failure does not skip the players
            // after them.
            try { refresh(server, ledger, hero, now); } catch (RuntimeException weather) { /* next heartbeat */ }
        }
    }

    public static void refresh(MinecraftServer server, DestroyerLedger ledger, ServerPlayer hero, long now) {
        DestroyerRank rank = DestroyerDomains.rank(hero);
        int universe = DestroyerDomains.universeOf(hero);
        DestroyerLedger.Card prior = ledger.card(hero.m_20148_());
        // A player with no card and no rank gets no card, so only players who have held a rank
        // ever appear in the ledger.
        if (prior == null && rank == DestroyerRank.NONE) return;
        DestroyerProgressData progress = DestroyerProgressData.get(hero);
        String name = hero.m_36316_().getName();

        int was = prior == null ? 0 : prior.rank();
        int wasUniverse = prior == null ? 0 : prior.universe();
        // Any change of rank or universe against the stored card goes to promoted. A player's
        // first card has no prior, so nothing is recorded for it.
        if (prior != null && (was != rank.ordinal() || wasUniverse != universe))
            promoted(server, ledger, hero, was, wasUniverse, rank.ordinal(), universe);

        long tested = progress.trialPlanetId();
        // A judgement is recorded when the trial planet id differs from the one on the card. Its
        // value is 2 if the lowercased outcome contains "eras", otherwise 1. Ids of 0 and an
        // unknown universe are ignored.
        if (prior != null && tested != 0L && tested != prior.trialPlanet() && universe != 0) {
            String outcome = progress.trialPlanetOutcome() == null ? "" : progress.trialPlanetOutcome().toLowerCase(Locale.ROOT);
            ledger.record(universe, "judged", tested, CelestialEnd.nameOf(server, tested, 0), name,
                    outcome.contains("eras") ? 2 : 1);
        }

        // Every stored field is compared. Any difference, including a renamed player, forces an
        // immediate rewrite with lastSeen set to now.
        boolean same = prior != null && prior.rank() == rank.ordinal() && prior.universe() == universe
                && prior.training() == progress.trainingPoints() && prior.trials() == progress.trialsMask()
                && prior.energy() == progress.destructionEnergy() && prior.trialPlanet() == tested
                && name.equals(prior.name());
        // An unchanged card is rewritten at most once a minute.
        if (same && now - prior.lastSeen() < CARD_REFRESH_MS) return;
        ledger.put(new DestroyerLedger.Card(hero.m_20148_(), name, universe, rank.ordinal(),
                progress.trainingPoints(), progress.trialsMask(), progress.destructionEnergy(), now, tested));
    }

    private static void promoted(MinecraftServer server, DestroyerLedger ledger, ServerPlayer hero,
                                 int was, int wasUniverse, int now, int universe) {
        String name = hero.m_36316_().getName();
        // Checks run in this order. Rising to DESTROYER appoints and graduates, rising to
        // APPRENTICE apprentices, and going from ordinal 0 to CANDIDATE makes a candidate. Falling
        // to 0 records "left" in the former universe. A change of universe at the same rank
        // records nothing.
        if (now == DestroyerRank.DESTROYER.ordinal() && was < now) {
            ledger.record(universe, "appointed", 0L, "", name, was);
            graduation(server, hero, universe);
        } else if (now == DestroyerRank.APPRENTICE.ordinal() && was < now) {
            ledger.record(universe, "apprenticed", 0L, "", name, 0);
        } else if (now == DestroyerRank.CANDIDATE.ordinal() && was == 0) {
            ledger.record(universe, "candidate", 0L, "", name, 0);
        } else if (now == 0 && was > 0 && wasUniverse != 0) {
            ledger.record(wasUniverse, "left", 0L, "", name, was);
        }
    }

    private static void graduation(MinecraftServer server, ServerPlayer hero, int universe) {
        Domains.Domain domain = Domains.of(universe);
        // Without a domain for the universe, neither the player nor the universe hears of the
        // graduation.
        if (domain == null) return;
        String name = hero.m_36316_().getName();
        CysaTor.LOGGER.info("[Destroyer] {} graduated: Destroyer of Universe {}.", name, universe);
        UltraNoticeS2CPacket.send(hero, "destroyer_graduation", 0xFFD35A, 0,
                Component.m_237115_("notice.cysator.destroyer.graduation.head"),
                Component.m_237110_("notice.cysator.destroyer.graduation.line", domain.god().display(),
                        Domains.name(universe)), 2, -1.0F);
        // The graduate is skipped here because they already received their own notice above.
        for (ServerPlayer at : DestroyerDecrees.people(server, universe))
            if (!at.m_20148_().equals(hero.m_20148_()))
                UltraNoticeS2CPacket.send(at, "destroyer_graduation_" + universe, 0xFFD35A, 0,
                        Component.m_237115_("notice.cysator.destroyer.graduation_heard.head"),
                        Component.m_237110_("notice.cysator.destroyer.graduation_heard.line", name,
                                Domains.name(universe)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hero) || !DestroyerOptions.ledger()) return;
        MinecraftServer server = hero.f_8924_;
        try {
            DestroyerLedger ledger = DestroyerLedger.get(server);
            DestroyerLedger.Card prior = ledger.card(hero.m_20148_());
            long now = System.currentTimeMillis();
            // A report is due only for a player who held a rank in a known universe, has a real
            // last-seen stamp, and has been away at least REPORT_AFTER_MS. The report covers
            // prior.lastSeen up to now.
            if (prior != null && prior.rank() > 0 && prior.universe() != 0 && prior.lastSeen() > 0L
                    && now - prior.lastSeen() >= REPORT_AFTER_MS) {
                writeReport(server, ledger, hero.m_20148_(), prior.universe(), prior.lastSeen(), now);
                // Delivery is delayed by 160 ticks from login. reports() shows it on the first
                // once-a-second pass at or after that tick.
                REPORT_DUE.put(hero.m_20148_(), server.m_129921_() + 160L);
            }
            refresh(server, ledger, hero, now);
        } catch (RuntimeException weather) { /* next heartbeat */ }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hero) || !DestroyerOptions.ledger()) return;
        try {
            DestroyerLedger ledger = DestroyerLedger.get(hero.f_8924_);
            // Passing now plus CARD_REFRESH_MS makes the once-a-minute guard in refresh fail, so
            // changed data is always written. That card then carries a future lastSeen, which the
            // rewrite below replaces with the real logout time that later absence checks read.
            refresh(hero.f_8924_, ledger, hero, System.currentTimeMillis() + CARD_REFRESH_MS);
            DestroyerLedger.Card card = ledger.card(hero.m_20148_());
            if (card != null)
                ledger.put(new DestroyerLedger.Card(card.id(), card.name(), card.universe(), card.rank(),
                        card.training(), card.trials(), card.energy(), System.currentTimeMillis(), card.trialPlanet()));
        } catch (RuntimeException weather) { /* next heartbeat */ }
        // Removed even if the ledger work failed, so a queued report is never shown to a player
        // who has already left.
        REPORT_DUE.remove(hero.m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        REPORT_DUE.clear();
    }

    // ---- "while you were away" ----

    /** Rolls what has happened in a universe since the given moment into the report being built. */
    public static void writeReport(MinecraftServer server, DestroyerLedger ledger, UUID hero,
                                   int universe, long from, long to) {
        CompoundTag report = ledger.of("reports", hero);
        for (String kind : new String[]{"erased", "restored", "spared", "decreed", "pardoned",
                "stands", "appointed", "apprenticed", "tournament", "judged"}) report.m_128473_(kind);
        for (DestroyerLedger.Event event : ledger.since(universe, from)) {
            // Counts events by kind, so two erasures and one restoration give erased = 2 and
            // restored = 1.
            report.m_128405_(event.kind(), report.m_128451_(event.kind()) + 1);
        }
        double move = 0.0;
        // Only balance entries strictly after the starting moment count. Deltas of -3, +1 and -2
        // give a move of -4, stored rounded to an int.
        for (UniverseBalance.Entry entry : UniverseBalance.get(server).log(universe))
            if (entry.at() > from) move += entry.delta();
        report.m_128405_("move", (int) Math.round(move));
        report.m_128405_("universe", universe);
        report.m_128356_("since", from);
        report.m_128356_("at", to);
        ledger.touch();
    }

    /** The report written for this player, if there is one less than a day old. */
    public static CompoundTag report(MinecraftServer server, UUID hero) {
        CompoundTag report = DestroyerLedger.get(server).peek("reports", hero);
        // Returns null when no report exists, when it has no positive "at" stamp, or when that
        // stamp is more than 86,400,000 ms (one day) old.
        if (report == null || report.m_128454_("at") <= 0L) return null;
        // A report does not wait around forever to be opened.
        if (System.currentTimeMillis() - report.m_128454_("at") > 86_400_000L) return null;
        return report;
    }

    private static void reports(MinecraftServer server, long tick) {
        if (REPORT_DUE.isEmpty()) return;
        // Iterates a copy of the keys because due entries are removed inside the loop.
        for (UUID hero : new ArrayList<>(REPORT_DUE.keySet())) {
            if (tick < REPORT_DUE.get(hero)) continue;
            // The entry is dropped once due even if the player is offline, the report is missing,
            // or the domain is unknown, so each login queues at most one attempt.
            REPORT_DUE.remove(hero);
            ServerPlayer at = server.m_6846_().m_11259_(hero);
            CompoundTag report = report(server, hero);
            if (at == null || report == null) continue;
            int lines = 0;
            // The line count sums these kinds only, so "judged" events appear in the report but
            // not in this count. A total of 0 picks the quiet line.
            for (String kind : new String[]{"erased", "restored", "spared", "decreed", "pardoned",
                    "stands", "appointed", "apprenticed", "tournament"}) lines += report.m_128451_(kind);
            Domains.Domain domain = Domains.of(report.m_128451_("universe"));
            if (domain == null) continue;
            // Whole hours away, at least 1. A 90-minute absence shows 1 and a 5.5-hour absence
            // shows 5.
            long hours = Math.max(1L, (report.m_128454_("at") - report.m_128454_("since")) / 3_600_000L);
            List<Component> chips = new ArrayList<>();
            if (report.m_128451_("erased") > 0)
                chips.add(Component.m_237110_("notice.cysator.destroyer.chip.erased", report.m_128451_("erased")));
            if (report.m_128451_("restored") > 0)
                chips.add(Component.m_237110_("notice.cysator.destroyer.chip.restored", report.m_128451_("restored")));
            if (report.m_128451_("spared") > 0)
                chips.add(Component.m_237110_("notice.cysator.destroyer.chip.spared", report.m_128451_("spared")));
            // The balance chip shows the signed move, formatted as "+3" or "-4", and is left out
            // when the move is 0.
            if (report.m_128451_("move") != 0)
                chips.add(Component.m_237110_("notice.cysator.destroyer.chip.balance",
                        String.format(Locale.ROOT, "%+d", report.m_128451_("move"))));
            UltraNoticeS2CPacket.send(at, "destroyer_away", 0x58B3FF, 6,
                    Component.m_237115_("notice.cysator.destroyer.away.head"),
                    Component.m_237110_(lines == 0 ? "notice.cysator.destroyer.away.line_quiet"
                            : "notice.cysator.destroyer.away.line", domain.god().display(), hours, lines),
                    0, -1.0F, chips.toArray(new Component[0]));
        }
    }

    // ---- absence ----

    /** This universe's acting destroyer, if one is seated at all. */
    public static DestroyerRoleSavedData.Assignment holder(MinecraftServer server, int universe) {
        try {
            var seated = DestroyerRoleSavedData.get(server.m_129783_())
                    .appointed(DestroyerDomains.pool(universe));
            // Only the first appointment in the universe's pool counts as the holder. An empty
            // pool or any failure gives null.
            return seated.isEmpty() ? null : seated.get(0);
        } catch (RuntimeException no) {
            return null;
        }
    }

    /**
     * Whether the universe's seated destroyer is offline and was last seen longer ago than the
     * configured number of absence days.
     */
    public static boolean away(MinecraftServer server, int universe) {
        DestroyerRoleSavedData.Assignment held = holder(server, universe);
        // An online holder is never away, and neither is a universe with no holder.
        if (held == null || server.m_6846_().m_11259_(held.playerId()) != null) return false;
        DestroyerLedger.Card card = DestroyerLedger.get(server).card(held.playerId());
        // A holder without a card or last-seen stamp is not away. With absenceDays 7 the threshold
        // is 604,800,000 ms.
        return card != null && card.lastSeen() > 0L
                && System.currentTimeMillis() - card.lastSeen() > DestroyerOptions.absenceDays() * 86_400_000L;
    }
}

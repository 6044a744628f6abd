/*
 * Manages a Destroyer's sentences on planets: passing one on a world in their own universe,
 * withdrawing it, and ending it by mercy or once the announced time runs out. Each decree lives in
 * DestroyerLedger with a state (0 when passed, 1 when it stands, 3 when ended), and the periodic
 * tick moves state 0 decrees on. Every change goes to KaiApi, the ledger's record log and notices
 * to the universe's ranked players and its Kai seat holder. allows gates a planet-destroying
 * throw, so a Destroyer may only hit a world in their own universe once its sentence stands.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.kai.KaiApi;
import com.cysator.kai.KaiSeats;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DestroyerDecrees {

    private DestroyerDecrees() {}

    private static Component line(String key, Object... args) {
        return Component.m_237110_("destroyer.cysator.decree." + key, args);
    }

    private static void notice(ServerPlayer player, String id, int accent, int seal,
                               String head, String line, Object... args) {
        UltraNoticeS2CPacket.send(player, id, accent, seal,
                Component.m_237115_("notice.cysator.destroyer." + head + ".head"),
                Component.m_237110_("notice.cysator.destroyer." + head + "." + line, args));
    }

    /**
     * Online players in the universe holding any Destroyer rank; a player whose domain lookup
     * throws is left out rather than failing the whole scan.
     */
    public static List<ServerPlayer> people(MinecraftServer server, int universeId) {
        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                if (DestroyerDomains.universeOf(player) == universeId
                        && DestroyerDomains.rank(player) != DestroyerRank.NONE) in.add(player);
            } catch (RuntimeException ignored) {
                // players whose domain can't be read are left out
            }
        }
        return in;
    }

    /**
     * The online holder of the universe's Kai seat, or null when the seat is empty, the holder is
     * offline or the lookup throws.
     */
    public static ServerPlayer kai(MinecraftServer server, int universeId) {
        try {
            KaiSeats.Seat seat = KaiSeats.get(server).seat(universeId);
            return seat == null ? null : server.m_6846_().m_11259_(seat.holder());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Counts live decrees passed by this Destroyer, for the open limit checked in pass.
     */
    public static int openOf(MinecraftServer server, UUID destroyer) {
        int open = 0;
        for (DestroyerLedger.Decree d : DestroyerLedger.get(server).decrees())
            if (d.live() && destroyer.equals(d.byId())) open++;
        return open;
    }

    /**
     * Half as long again when the universe's table is pleased. Example: 10 decree minutes give
     * 600000 ms, or 900000 ms when pleased.
     */
    public static long announcedFor(MinecraftServer server, int universeId) {
        long ms = DestroyerOptions.decreeMinutes() * 60_000L;
        return DestroyerTable.pleased(server, universeId) ? ms + ms / 2 : ms;
    }

    /**
     * Returns null once the sentence is passed, otherwise the first refusal met.
     */
    public static Component pass(ServerPlayer player, long planet) {
        MinecraftServer server = player.f_8924_;
        if (!DestroyerOptions.decrees()) return line("refuse.off");
        DestroyerRank rank = DestroyerDomains.rank(player);
        int universe = DestroyerDomains.universeOf(player);
        // Universe 0 counts as no universe, so a Destroyer without one is refused like a lower
        // rank.
        if (rank != DestroyerRank.DESTROYER || universe == 0) return line("refuse.rank");

        DestroyerWorlds.World world = DestroyerWorlds.find(server, universe, planet);
        if (world == null) return line("refuse.not_yours", Domains.name(universe));
        if (world.guarded()) return line("refuse.guarded", world.name());
        if (world.ruin()) return line("refuse.ruin", world.name());

        DestroyerLedger ledger = DestroyerLedger.get(server);
        if (ledger.liveDecree(planet) != null) return line("refuse.already", world.name());
        // A planet already spared by a Kai can't be sentenced.
        if (DestroyerWorlds.mercy(server, planet) != null) return line("refuse.mercy", world.name());

        if (openOf(server, player.m_20148_()) >= DestroyerOptions.decreesOpen())
            return line("refuse.limit", DestroyerOptions.decreesOpen());

        long now = System.currentTimeMillis();
        long until = now + announcedFor(server, universe);
        String by = player.m_36316_().getName();
        // The new decree starts in state 0 with no end time or reason.
        ledger.put(new DestroyerLedger.Decree(planet, universe, world.name(), by, player.m_20148_(),
                now, until, 0, ""));
        ledger.record(universe, "decreed", planet, world.name(), by, 0);

        KaiApi.sentenceAnnounced(server, universe, planet, world.name(), until, by);

        CysaTor.LOGGER.info("[Destroyer] {} passed a sentence on {} (Universe {}), announced until +{} min.",
                by, world.name(), universe, (until - now) / 60_000L);
        // Notices show at least one minute, even for a shorter announcement.
        int minutes = (int) Math.max(1, (until - now) / 60_000L);
        for (ServerPlayer neighbor : people(server, universe))
            if (!neighbor.m_20148_().equals(player.m_20148_()))
                notice(neighbor, "destroyer_decree_" + planet, 0xFF6D6D, 0x06,
                        "decree", "line", by, world.name(), minutes);
        // The Kai gets the line_kai text only when not already notified as a ranked player of the
        // universe.
        ServerPlayer watcher = kai(server, universe);
        if (watcher != null && !people(server, universe).contains(watcher))
            notice(watcher, "destroyer_decree_" + planet, 0xFF6D6D, 0x06,
                    "decree", "line_kai", by, world.name(), minutes);
        notice(player, "destroyer_decree_" + planet, 0xFFD35A, 0x02,
                "decree_own", "line", world.name(), minutes);
        return null;
    }

    /**
     * Stores the decree in state 3 with the end time and state name, and clears the sentence
     * through KaiApi.
     */
    public static void end(MinecraftServer server, DestroyerLedger.Decree decree, String state, String byName) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        ledger.put(decree.with(3, System.currentTimeMillis(), state));
        KaiApi.sentenceCleared(server, decree.planet());
        // Mercy ends without a pardoned entry or balance gain; intercession is flagged 1 in the
        // record and other ends 0.
        if (!"mercy".equals(state)) {
            ledger.record(decree.universe(), "pardoned", decree.planet(),
                    decree.world(), byName == null ? "" : byName, "intercession".equals(state) ? 1 : 0);
            if (DestroyerOptions.balance())
                UniverseBalance.get(server).add(decree.universe(), 1.0, "destroyer.pardon", byName);
        }
        CysaTor.LOGGER.info("[Destroyer] The sentence on {} (Universe {}) ended: {}.",
                decree.world(), decree.universe(), state);
        for (ServerPlayer neighbor : people(server, decree.universe()))
            notice(neighbor, "destroyer_decree_" + decree.planet(), 0x4CDB8D, 0x00,
                    "pardon", state, decree.world(), byName == null ? "" : byName);
        ServerPlayer watcher = kai(server, decree.universe());
        if (watcher != null && !people(server, decree.universe()).contains(watcher))
            notice(watcher, "destroyer_decree_" + decree.planet(), 0x4CDB8D, 0x00,
                    "pardon", state, decree.world(), byName == null ? "" : byName);
    }

    public static Component withdraw(ServerPlayer player, long planet) {
        DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
        DestroyerLedger.Decree live = ledger.liveDecree(planet);
        if (live == null) return line("refuse.none");
        // Only the Destroyer who passed it, or a player with permission level 2, may withdraw.
        if (!player.m_20148_().equals(live.byId()) && !player.m_20310_(2))
            return line("refuse.not_by_you", live.by());
        end(player.f_8924_, live, "withdrawn", player.m_36316_().getName());
        return null;
    }

    public static void tick(MinecraftServer server) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        long now = System.currentTimeMillis();
        DeepSpaceSavedData space = DeepSpaceSavedData.get(server.m_129783_());
        for (DestroyerLedger.Decree decree : ledger.decrees()) {
            if (!decree.live()) continue;
            if (space.isPlanetDestroyed(decree.planet())) continue;
            // Mercy is only looked for while decrees are enabled; a spare ends the decree at once,
            // credited to the sparing Kai.
            KaiSeats.Spare mercy = DestroyerOptions.decrees()
                    ? DestroyerWorlds.mercy(server, decree.planet()) : null;
            if (mercy != null) {
                end(server, decree, "mercy", mercy.kaiName());
                continue;
            }
            // Once the announced time passes, a state 0 decree moves to state 1, which allows then
            // accepts. Example: with 5 grace minutes and a pending plea, it holds until 300000 ms
            // past until.
            if (decree.state() == 0 && now >= decree.until()) {
                long grace = DestroyerOptions.decreeGraceMinutes() * 60_000L;
                // a pending plea holds the sentence open for the grace period
                if (DestroyerWorlds.plea(server, decree.planet()) != null && now < decree.until() + grace)
                    continue;
                ledger.put(decree.with(1, now, ""));
                KaiApi.sentenceCleared(server, decree.planet());
                ledger.record(decree.universe(), "stands", decree.planet(),
                        decree.world(), decree.by(), 0);
                CysaTor.LOGGER.info("[Destroyer] The sentence on {} (Universe {}) stands.",
                        decree.world(), decree.universe());
                ServerPlayer by = decree.byId() == null ? null
                        : server.m_6846_().m_11259_(decree.byId());
                if (by != null) notice(by, "destroyer_decree_" + decree.planet(), 0xFFD35A, 0x00,
                        "stands", "line", decree.world());
                ServerPlayer watcher = kai(server, decree.universe());
                // The Kai is told separately unless they passed the sentence themselves.
                if (watcher != null && (by == null || !watcher.m_20148_().equals(by.m_20148_())))
                    notice(watcher, "destroyer_decree_" + decree.planet(), 0xFF6D6D, 0x06,
                            "stands", "line_kai", decree.world(), decree.by());
            }
        }
    }

    public static boolean allows(MinecraftServer server, ServerPlayer thrower, long planet) {
        // Everything is allowed when the option is off, an input is missing, the thrower is not a
        // Destroyer, the planet is guarded, it lies outside the thrower's universe, or a lookup
        // throws.
        if (!DestroyerOptions.decreeRequired() || thrower == null || server == null) return true;
        try {
            if (DestroyerDomains.rank(thrower) != DestroyerRank.DESTROYER) return true;
            if (DestroyerWorlds.guarded(planet)) return true;
            int own = DestroyerDomains.universeOf(thrower);
            int there = Multiverse.get(server).universeOf(server, planet);
            if (own == 0 || there != own) return true;
            DestroyerLedger.Decree live = DestroyerLedger.get(server).liveDecree(planet);
            // Inside their own universe a Destroyer needs the planet's live decree to be in state
            // 1.
            return live != null && live.state() == 1;
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}

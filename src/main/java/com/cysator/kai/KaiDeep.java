/*
 * Gathers everything the deep Kai panel shows for one player into a single KaiDeepS2CPacket. It
 * reads rank and universe from KaiProfile, then fills in creation rows, duty requests, link and
 * ritual status and lesson progress. A player whose universe is not 0 also gets that universe's
 * former holders, mercies, pleas, sentences and works. Rank 0 yields empty lists and zeros in the
 * rank-gated fields, and all text is clipped to fixed lengths.
 */
package com.cysator.kai;

import com.cysator.divine.UniverseBalance;
import com.cysator.net.KaiDeepS2CPacket;
import com.cysator.utilities.FormEditing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Builds the snapshot packet for the deep Kai panel. */
public final class KaiDeep {
    private static final long DAY_MS = 86_400_000L;

    private KaiDeep() {}

    /** Cuts the text to at most {@code max} characters; {@code null} becomes empty. */
    private static String clip(String s, int max) {
        // For example, clip("abcdef", 4) gives "abcd", and a string of length 4 or less comes back
        // unchanged.
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }

    public static KaiDeepS2CPacket build(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        int rank = KaiProfile.rank(player);
        int universe = KaiProfile.universe(player);
        // This one clock reading is used for every remaining-time and age figure below, so they
        // all agree with each other.
        long now = System.currentTimeMillis();
        var ub = UniverseBalance.get(server);
        // Universe 0 shows the balance of universe 7.
        int rankUb = universe == 0 ? 7 : universe;
        var seats = KaiSeats.get(server);
        var perk = KaiMentors.perkOf(player);
        boolean admin;
        // Any runtime failure from the permission check is treated as not an admin rather than
        // failing the whole snapshot.
        try { admin = FormEditing.allowed(player); }
        catch (RuntimeException e) { admin = false; }

        List<KaiDeepS2CPacket.CreationView> creations = new ArrayList<>();
        if (rank > 0) {
            Set<String> stars = KaiCreations.favourites(player);
            // Energy is compared with a 0.001 tolerance below, so 9.9995 energy is enough for a
            // price of 10.
            float energy = KaiService.energy(player);
            for (var c : KaiCreations.ALL) {
                int price = KaiCreations.price(player, c);
                int rest = KaiCreations.restLeft(player, c.id());
                boolean closed = KaiOptions.closed(c.id());
                // The first failing check gives the reason shown on the row.
                Component why = null;
                if (closed) why = KaiService.line("refuse.closed");
                else if (rank < c.rank()) why = KaiService.line("refuse.rank", KaiRank.of(c.rank()).title());
                else if (rest > 0) why = KaiService.line("refuse.rest", rest);
                else if (energy + 1.0E-3F < price) why = KaiService.line("refuse.energy", price);
                else if (KaiService.busy(player)) why = KaiService.line("refuse.busy");
                // A row is available exactly when no reason was found, and the reason Component
                // travels with the row.
                creations.add(new KaiDeepS2CPacket.CreationView(c.id(), c.rank(), price,
                        rest, why == null, why, stars.contains(c.id()), closed,
                        KaiCreations.madeCount(player, c.id())));
            }
        }
        List<KaiDeepS2CPacket.RequestView> requests = new ArrayList<>();
        if (rank > 0) for (var d : KaiDuties.views(player)) {
            requests.add(new KaiDeepS2CPacket.RequestView(d.id(), d.have(), d.target(), d.done(), d.energy()));
        }

        var link = KaiLinks.linkOf(player);
        boolean linkLive = false;
        String partner = "";
        if (link != null) {
            // The link stores both sides. When the viewer is the Kai, liveness is checked on the
            // viewer itself. Otherwise the Kai is looked up by UUID among online players, and an
            // offline Kai makes the link not live.
            boolean kaiSide = link.kai().equals(player.m_20148_());
            partner = kaiSide ? link.partnerName() : link.kaiName();
            var other = kaiSide ? player : server.m_6846_().m_11259_(link.kai());
            linkLive = other != null && KaiLinks.active(other);
        }
        // A value of -1 marks no ritual for rank 0. The target name is fetched only when the count
        // is 0 or more.
        int ritual = rank > 0 ? KaiLinks.ritualLeft(server, player.m_20148_()) : -1;
        String ritualName = ritual >= 0 ? KaiLinks.ritualTargetName(server, player.m_20148_()) : "";
        // The time is rounded up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and
        // a time already past clamps to 0.
        int gateLeft = (int) Math.max(0L, (KaiProfile.divineUntil(player) - now + 999L) / 1000L);
        int[] la = new int[3], lh = new int[3], lw = new int[3];
        // Lessons 1 to 3 fill indexes 0 to 2, and the two progress values go into lh and lw. At
        // rank 0 all three arrays stay zero.
        if (rank > 0) for (int l = 1; l <= 3; l++) {
            la[l - 1] = KaiLessons.state(player, l);
            int[] hw = KaiLessons.progress(player, l);
            lh[l - 1] = hw[0];
            lw[l - 1] = hw[1];
        }

        List<KaiDeepS2CPacket.FormerView> fv = new ArrayList<>();
        List<KaiDeepS2CPacket.MercyView> mv = new ArrayList<>();
        List<KaiDeepS2CPacket.PleaView> pv = new ArrayList<>();
        List<KaiDeepS2CPacket.SentenceView> sv = new ArrayList<>();
        List<KaiDeepS2CPacket.WorkView> wv = new ArrayList<>();
        if (universe != 0 && rank > 0) {
            // Former holders show whole days since their until time, floored and never negative.
            for (var f : seats.formerOf(universe)) {
                fv.add(new KaiDeepS2CPacket.FormerView(clip(f.name(), 32), f.deeds(), f.how(),
                        (int) Math.max(0L, (now - f.until()) / DAY_MS)));
            }
            for (var e : seats.spared().entrySet()) {
                var sp = e.getValue();
                // Mercies from other universes and expired ones are skipped. The time left is
                // rounded up to hours with a minimum of 1, so 1 ms gives 1 and 3,600,001 ms gives
                // 2.
                if (sp.universe() != universe || sp.until() <= now) continue;
                mv.add(new KaiDeepS2CPacket.MercyView(clip(sp.world(), 64), clip(sp.kaiName(), 32),
                        clip(sp.by(), 32), (int) Math.max(1L, (sp.until() - now + 3_600_000L - 1L) / 3_600_000L)));
            }
            for (var p : seats.pleasOf(universe)) {
                pv.add(new KaiDeepS2CPacket.PleaView(clip(p.world(), 64), clip(p.kaiName(), 32), p.result(),
                        (int) Math.max(0L, (now - p.at()) / DAY_MS)));
            }
            for (var s : seats.sentences().values()) {
                if (s.universe() != universe) continue;
                // The time left on a sentence is given in whole seconds, floored, and clamped to 0
                // once it has ended.
                sv.add(new KaiDeepS2CPacket.SentenceView(s.planet(), clip(s.world(), 64),
                        (int) Math.max(0L, (s.endsAt() - now) / 1000L), clip(s.by(), 32)));
            }
            for (var w : KaiWorks.worldsOf(server, universe)) {
                wv.add(new KaiDeepS2CPacket.WorkView(clip(w.world(), 64), w.design(), w.natives(),
                        w.attitude(), w.stage(), clip(w.kaiName(), 32)));
            }
        }

        // The link state is sent as 0 without a link and 2 with one. The per-tick rate is
        // multiplied by 20 to give a per-second figure, since the game runs at 20 ticks per
        // second.
        return new KaiDeepS2CPacket(
                rank > 0 ? KaiService.energy(player) : 0f, KaiService.capOf(player),
                rank > 0 ? (float) (KaiService.ratePerTick(player) * 20.0) : 0f,
                ub.band(rankUb).ordinal(), (int) Math.round(ub.value(rankUb)),
                perk == null ? -1 : perk.ordinal(), KaiOptions.flag("mentors"),
                creations, requests,
                rank > 0 ? KaiDuties.streak(player) : 0, rank > 0 ? KaiDuties.bestStreak(player) : 0,
                link == null ? 0 : 2, clip(partner, 48), linkLive,
                rank > 0 ? KaiLinks.restHours(player) : 0, ritual, clip(ritualName, 48),
                KaiLinks.awakenedToday(player), gateLeft,
                rank > 0 ? KaiLinks.restSeconds(player, "bless_at", 600000L) : 0,
                rank > 0 ? KaiLinks.restSeconds(player, "heal_at", 300000L) : 0,
                rank > 0 ? KaiLinks.restSeconds(player, "msg_at", 600000L) : 0,
                la, lh, lw, KaiService.leaveRestHours(player), fv, mv, pv, sv, wv, admin);
    }
}

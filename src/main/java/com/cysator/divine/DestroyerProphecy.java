/*
 * Picks and stores a god's "dreams". dream() gathers candidate dreams from live server state: the
 * strongest other player's battle power, the first living campaign world, recent erasures in the
 * ledger history, universe balance and the tournament leader. It drops the kind of the last kept
 * dream and chooses one by the hour and the god's UUID. keep() appends a dream to a per-god NBT
 * list on DestroyerLedger and stamps prophecyAt, which kept() and last() read back. dream() never
 * stores its result, so the last-kind avoidance only sees dreams passed to keep().
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.conquest.Campaign;
import com.cysator.conquest.ConquestData;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Destroyer's prophecy.
 *
 * A dream points at one thing worth the Destroyer's attention in his domain:
 * a fighter close to his power, a campaign fought in his universe, a world
 * erased in the last three days, an unbalanced universe, or a rival god
 * leading a tournament. When nothing applies he dreams quietly. Where the
 * target can be placed, a dream carries a direction (one of eight) and a
 * distance band, never precise coordinates.
 *
 * Pure logic over live state (players, campaigns, the ledger history, balance,
 * tournaments); only the kept dreams are stored on {@link DestroyerLedger}.
 */
public final class DestroyerProphecy {
    private DestroyerProphecy() {}

    /**
     * These kind strings are written into NBT by keep() and matched in words(); a stored kind that
     * matches no case falls to the quiet wording.
     */
    public static final String FIGHTER = "fighter";
    public static final String WAR = "war";
    public static final String ASHES = "ashes";
    public static final String SCALES = "scales";
    public static final String RIVAL = "rival";
    public static final String QUIET = "quiet";

    /** How recent an erased world must be to be dreamed of (real time). */
    private static final long DAYS_3 = 3L * 24 * 60 * 60 * 1000;
    /** How many dreams are kept — the freshest five. */
    private static final int KEPT = 5;

    /**
     * One dream. {@code direction}/{@code distance} are -1 when the dream
     * cannot be placed relative to the god. {@code subject} carries the note —
     * a campaign world's name, an erased world's, a scales band key, a rival
     * god's number — or "".
     */
    public record Dream(String kind, int universe, String subject, int direction, int distance, long at) {}

    /** The kept dreams of a god, oldest first. */
    public static List<Dream> kept(MinecraftServer server, UUID godUid) {
        List<Dream> out = new ArrayList<>();
        CompoundTag e = DestroyerLedger.get(server).peek("dreams", godUid);
        // A god with no "dreams" entry gets an empty list.
        if (e == null) return out;
        // 10 = compound tag type
        ListTag list = e.m_128437_("list", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag d = list.m_128728_(i);
            // Fields are read under the same keys keep() writes.
            out.add(new Dream(d.m_128461_("kind"), d.m_128451_("universe"), d.m_128461_("subject"),
                    d.m_128451_("direction"), d.m_128451_("distance"), d.m_128454_("at")));
        }
        return out;
    }

    /** Keep a dream (the last {@link #KEPT}), stamping when the prophecy was made. */
    static void keep(MinecraftServer server, UUID godUid, Dream d) {
        DestroyerLedger ledger = DestroyerLedger.get(server);
        CompoundTag e = ledger.of("dreams", godUid);
        ListTag list = e.m_128437_("list", 10);
        CompoundTag c = new CompoundTag();
        c.m_128359_("kind", d.kind());
        c.m_128405_("universe", d.universe());
        // A null subject is stored as "", so every dream read back by kept() has a string subject.
        c.m_128359_("subject", d.subject() == null ? "" : d.subject());
        c.m_128405_("direction", d.direction());
        c.m_128405_("distance", d.distance());
        c.m_128356_("at", d.at());
        list.add(c);
        while (list.size() > KEPT) list.remove(0);
        // The list is put back under "list" so the appended dream is stored on the entry even if
        // the list was freshly created.
        e.m_128365_("list", list);
        // prophecyAt always equals the at stamp of the newest kept dream, which last() returns.
        e.m_128356_("prophecyAt", d.at());
        ledger.touch();
    }

    /** When the last prophecy was made, in real millis (0 = never dreamed). */
    public static long last(MinecraftServer server, UUID godUid) {
        CompoundTag e = DestroyerLedger.get(server).peek("dreams", godUid);
        return e == null ? 0 : e.m_128454_("prophecyAt");
    }

    /** Octant (0-7) of the x/z offset: 0 = +x, rising by 45° towards +z. */
    private static int octant(double dx, double dz) {
        // atan2 gives -180..180 degrees; dx=0, dz=10 gives 90, so idx 2.
        double deg = Math.toDegrees(Math.atan2(dz, dx));
        int idx = (int) Math.round(deg / 45.0);
        // Normalises negative indices: -180 degrees gives idx -4, which becomes 4, the same octant
        // as +180.
        return ((idx % 8) + 8) % 8;
    }

    /** Distance band (0 to 3) from a distance in blocks. */
    private static int band(double blocks) {
        // Bands: under 800 is 0, 800-2999 is 1, 3000-8999 is 2, 9000 and up is 3; for example 2500
        // blocks gives 1.
        return blocks < 800 ? 0 : blocks < 3000 ? 1 : blocks < 9000 ? 2 : 3;
    }

    private static boolean inSpace(ServerPlayer p) {
        return p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE);
    }

    /**
     * Draw a dream from what is true <em>now</em>, in the Destroyer's domain
     * {@code u}. The kind of the last kept dream is struck when anything else
     * is available; the pick among the rest depends on the current hour and
     * the god's UUID.
     */
    public static Dream dream(MinecraftServer server, ServerPlayer god, int u) {
        // One timestamp serves the dream stamps, the three-day window and the hourly pick.
        long now = System.currentTimeMillis();
        List<Dream> cand = new ArrayList<>();

        // 1. The strongest other fighter, if at least 80% of the god's power.
        try {
            long own = BattlePowerApply.trueValue(god);
            ServerPlayer best = null;
            // bestV starts at 0, so a player whose value is 0 or less is never chosen.
            long bestV = 0;
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (p == god || p.m_5833_()) continue;
                long v = BattlePowerApply.trueValue(p);
                if (v > bestV) { bestV = v; best = p; }
            }
            // With own = 1000 the best must reach 800; when no one qualifies, no fighter candidate
            // is added.
            if (best != null && bestV >= own * 0.8) {
                int bu = MultiverseService.here(best);
                // A result of 0 from here() falls back to the god's own universe.
                if (bu == 0) bu = u;
                int dir = -1, dist = -1;
                // Placed only when both players share the same m_9236_().m_46472_() and the god is
                // in space; otherwise direction and distance stay -1.
                if (best.m_9236_().m_46472_().equals(god.m_9236_().m_46472_()) && inSpace(god)) {
                    dir = octant(best.m_20185_() - god.m_20185_(), best.m_20189_() - god.m_20189_());
                    // The m_20280_ value is square-rooted before banding.
                    dist = band(Math.sqrt(best.m_20280_(god)));
                }
                cand.add(new Dream(FIGHTER, bu, "", dir, dist, now));
            }
        } catch (RuntimeException ignored) { }

        // 2. The first campaign on a living world in this universe — placed only while in space.
        try {
            ConquestData cd = ConquestData.get(server);
            // "First" follows the campaigns map's iteration order; null or ruined worlds are
            // skipped.
            for (Map.Entry<Long, Campaign> en : cd.campaigns().entrySet()) {
                DestroyerWorlds.World w = DestroyerWorlds.find(server, u, en.getKey());
                if (w == null || w.ruin()) continue;
                int dir = -1, dist = -1;
                Multiverse.Planet p = Multiverse.get(server).find(server, u, en.getKey());
                // Without a planet or outside space the war dream is unplaced but still added.
                if (p != null && inSpace(god)) {
                    dir = octant(p.x() - god.m_20185_(), p.z() - god.m_20189_());
                    dist = band(Math.sqrt(god.m_20275_(p.x(), p.y(), p.z())));
                }
                cand.add(new Dream(WAR, u, w.name(), dir, dist, now));
                // Only one war candidate is ever added.
                break;
            }
        } catch (RuntimeException ignored) { }

        // 3. The latest world erased in his own domain within the three-day window.
        DestroyerLedger ledger = DestroyerLedger.get(server);
        DestroyerLedger.Event ash = null;
        for (DestroyerLedger.Event ev : ledger.history(u))
            if ("erased".equals(ev.kind()) && now - ev.at() <= DAYS_3) ash = ev;
        if (ash != null) cand.add(new Dream(ASHES, u, ash.world(), -1, -1, now));

        // 4. His universe, if its balance is not steady.
        UniverseBalance.Band band = UniverseBalance.get(server).band(u);
        // The band key becomes the subject and later the suffix of the scales translation key.
        if (band != UniverseBalance.Band.STEADY) cand.add(new Dream(SCALES, u, band.key(), -1, -1, now));

        // 5. A rival god leading the tournament, its number named plainly.
        int rival = DestroyerTournament.leader(server, u);
        // The dream's universe is the rival's number rather than u, so words() names the rival's
        // domain.
        if (rival != 0) cand.add(new Dream(RIVAL, rival, String.valueOf(rival), -1, -1, now));

        // Quiet is returned only when no source applies and never goes through the last-kind
        // filter.
        if (cand.isEmpty()) return new Dream(QUIET, u, "", -1, -1, now);

        // Avoid the kind he dreamed last, unless nothing else is left.
        List<Dream> prior = kept(server, god.m_20148_());
        String lastKind = prior.isEmpty() ? "" : prior.get(prior.size() - 1).kind();
        List<Dream> fresh = new ArrayList<>();
        for (Dream d : cand) if (!d.kind().equals(lastKind)) fresh.add(d);
        // With candidates [FIGHTER, ASHES] and last kind FIGHTER, the pool is [ASHES]; with only
        // [FIGHTER], the full list is used.
        List<Dream> pool = fresh.isEmpty() ? cand : fresh;
        // The hour count plus the UUID hash is masked to 31 bits so the index is non-negative;
        // hour 479990 with hash 5 gives 479995, which is 1 mod a pool of 3. The pick stays the
        // same within an hour while the pool is unchanged.
        int idx = (int) (((now / 3_600_000L) + god.m_20148_().hashCode()) & 0x7fffffff) % pool.size();
        return pool.get(idx);
    }

    /* ---- the plain words ---- */

    private static Component say(String key, Object... args) {
        // Every dream key shares this prefix, so "quiet" resolves to
        // destroyer.cysator.dream.quiet.
        return Component.m_237110_("destroyer.cysator.dream." + key, args);
    }

    /** The words of a dream addressed to the Destroyer standing in {@code godUniverse}. */
    public static Component words(Dream d, int godUniverse) {
        Domains.Domain dom = Domains.of(godUniverse);
        // An unknown domain yields an empty god name instead of failing.
        Component god = dom == null ? Component.m_237119_() : dom.god().display();
        // A dream counts as placed only when both direction and distance are non-negative; a
        // half-placed dream uses the far wording.
        boolean placed = d.direction() >= 0 && d.distance() >= 0;
        Component dir = placed ? Component.m_237115_("destroyer.cysator.compass." + d.direction()) : Component.m_237119_();
        Component dist = placed ? Component.m_237115_("destroyer.cysator.range." + d.distance()) : Component.m_237119_();
        return switch (d.kind()) {
            // The placed wording omits the universe; the far wording names the universe stored in
            // the dream.
            case FIGHTER -> placed
                    ? say("fighter.where", god, dist, dir)
                    : say("fighter.far", god, Domains.name(d.universe()));
            case WAR -> placed
                    ? say("war.where", god, d.subject(), dist, dir)
                    : say("war.far", god, d.subject());
            case ASHES -> say("ashes", god, d.subject());
            // The translation key is built from the stored band key, so each band needs its own
            // scales entry.
            case SCALES -> say("scales." + d.subject(), god);
            case RIVAL -> say("rival", god, Domains.name(d.universe()));
            // Covers QUIET and any stored kind not matched above.
            default -> say("quiet", god);
        };
    }
}

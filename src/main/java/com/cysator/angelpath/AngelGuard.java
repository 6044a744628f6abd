/*
 * Runs sanctuary guard posts: a qualified angel takes a post on a universe's sanctuary, the server
 * tick handler watches every player's sanctuary and tells each guardian posted there about new
 * arrivals, and the guardian answers through welcome or ask. An asked visitor then answers through
 * leave or stay, and holding a post also gates filing periodic reports that pay TP and starmarks.
 * The handshake state sits in static concurrent maps: arrivals are offered to guardians through
 * PENDING, and objections are offered to visitors through ASKED. Both are timed in server ticks,
 * while notice throttling, post time and report timing use wall-clock milliseconds.
 */
package com.cysator.angelpath;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.cysator.CysaTor;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.UniverseBalance;
import com.cysator.journal.Whereabouts;
import com.cysator.multiverse.Multiverse;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sanctuary posts: an angel of rank 2 or higher takes the post at the
 * sanctuary of a universe, is told when another player arrives there, and
 * may welcome them or ask them to leave. Holding a post also allows filing
 * periodic reports, which pay out Trial Points and starmarks.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelGuard {

    /**
     * One day in milliseconds, used to turn the report interval in days into wall-clock time.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * The tick handler does its work only on server ticks that are multiples of this value, which
     * is every 2 seconds at 20 ticks per second.
     */
    private static final int CHECK_EVERY = 40; // ticks

    /**
     * An arrival offered to a guardian; until is a server tick, not a millisecond time.
     */
    private record Pending(UUID visitor, String name, int universe, long until) {}

    /** A visitor who has been asked to leave, and by whom. */
    private record Asked(UUID guardian, String guardianName, int universe, long until) {}

    /**
     * The sanctuary site each player was in at the last check, with 0 meaning none, so that only a
     * change counts as an arrival.
     */
    private static final Map<UUID, Integer> LAST_SITE = new ConcurrentHashMap<>();
    /**
     * Key is guardian id, ">", visitor id; value is the millisecond time that guardian was last
     * told about that visitor.
     */
    private static final Map<String, Long> TOLD = new ConcurrentHashMap<>(); // guardian>visitor -> time
    /**
     * Keyed by guardian, so each guardian holds at most one pending visitor and a newer arrival
     * replaces an older one.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * Keyed by visitor, so a later objection from another guardian replaces the earlier one.
     */
    private static final Map<UUID, Asked> ASKED = new ConcurrentHashMap<>();

    private AngelGuard() {}

    public static boolean enabled() {
        // Both the career switch and the guard switch must be on.
        return AngelOptions.on("career.on") && AngelOptions.on("guard.on");
    }

    /** May this player take / fill a post at all? Rank 2+, after the entry stages. */
    public static boolean mayGuard(ServerPlayer p) {
        // Requires enabled(), the finished entry stages and a rank of at least 2.
        return enabled()
                && AngelCareer.finishedStages(p)
                && AngelCareer.rank(p) >= 2;
    }

    /** Is this universe one of ours, and so one that can be guarded? */
    public static boolean postable(int universe) {
        return Domains.ours(universe);
    }

    /** Takes the post in the sanctuary the angel stands in. */
    public static Component takePost(ServerPlayer p) {
        // Returns null on success and a refusal message otherwise; the checks run in this order,
        // so the first failing one is what the player sees.
        if (!enabled()) return Component.m_237115_("angelpath.cysator.guard.refuse.off");
        if (!mayGuard(p)) {
            return Component.m_237110_("angelpath.cysator.guard.refuse.rank",
                    AngelCareer.rankName(2));
        }
        int site = Sanctuaries.siteOf(p);
        // Site 0 means the player is not in any sanctuary.
        if (site == 0 || !postable(site)) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.site");
        }
        if (AngelCareer.post(p) == site) {
            return Component.m_237110_("angelpath.cysator.guard.refuse.same", Domains.name(site));
        }
        // The current time is stored as the post time, which reportRefusal later compares with the
        // last report time.
        AngelCareer.setPost(p, site, System.currentTimeMillis());
        p.m_284548_().m_5594_(null, p.m_20183_(),
                UltraSounds.STAFF_CHIME.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        AngelService.notice(p, "angel_post", 13483007, 2,
                Component.m_237115_("angelpath.cysator.notice.post.head"),
                Component.m_237110_("angelpath.cysator.notice.post.line",
                        Domains.name(site), Domains.of(site).god().display()));
        CysaTor.LOGGER.info("[AngelPath] {} took the post on the sanctuary of Universe {}.",
                p.m_36316_().getName(), site);
        return null;
    }

    public static Component leavePost(ServerPlayer p) {
        // A post of 0 means the player holds none, so there is nothing to leave.
        if (AngelCareer.post(p) == 0) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.no_post");
        }
        AngelCareer.setPost(p, 0, 0L);
        return null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase is used, so the work runs once per tick.
        if (e.phase != TickEvent.Phase.END || !enabled()) return;
        var server = e.getServer();
        if (server.m_129921_() % CHECK_EVERY != 0) return;
        long now = System.currentTimeMillis();
        long tick = server.m_129921_();
        // Expired offers and objections are dropped here, comparing their until against the server
        // tick count.
        PENDING.entrySet().removeIf(ent -> tick > ent.getValue().until());
        ASKED.entrySet().removeIf(ent -> tick > ent.getValue().until());

        for (var p : server.m_6846_().m_11314_()) {
            int site = Sanctuaries.siteOf(p);
            // The new site is stored before any skip, so a player who steps out is recorded as 0.
            // When they step back in, that counts as a fresh arrival; for example, the sites 0, 3,
            // 3 produce one notice, at the first 3.
            Integer last = LAST_SITE.put(p.m_20148_(), site);
            // Players outside any sanctuary, and those for which m_5833_ is true, are neither
            // reported nor refreshed.
            if (site == 0 || p.m_5833_()) continue;
            // An angel at their own post is no stranger; only refresh the post time.
            if (AngelCareer.post(p) == site) {
                // This keeps the post time moving while the angel stays at the post, and
                // reportRefusal requires that time to be later than the last report.
                AngelCareer.touchPost(p, now);
                continue;
            }
            // Only report an arrival, not a player who was already there.
            if (last != null && last == site) continue;
            for (var g : server.m_6846_().m_11314_()) {
                // Every other online player whose post is this site and who still qualifies to
                // guard is told.
                if (g == p || AngelCareer.post(g) != site || !mayGuard(g)) continue;
                tell(g, p, site, now, tick);
            }
        }
    }

    private static void tell(ServerPlayer g, ServerPlayer stranger, int site, long now, long tick) {
        // Uses the same key shape as TOLD and strangerForTest.
        String tkey = g.m_20149_() + ">" + stranger.m_20149_();
        long rest = AngelOptions.get("guard.noticeRestMinutes") * 60_000L;
        Long last = TOLD.get(tkey);
        // Example: with noticeRestMinutes at 10, rest is 600000 ms, so the same visitor
        // re-entering within ten minutes is ignored. In that case PENDING is also left untouched.
        if (last != null && now - last < rest) return;
        TOLD.put(tkey, now);
        // The offer stays open for askSeconds converted to ticks; for example, 30 seconds gives
        // tick + 600.
        PENDING.put(g.m_20148_(), new Pending(stranger.m_20148_(),
                stranger.m_36316_().getName(), site,
                tick + AngelOptions.get("guard.askSeconds") * 20L));

        String name = stranger.m_36316_().getName();
        MutableComponent line = Component.m_237110_("angelpath.cysator.guard.stranger",
                stranger.m_5446_(), Domains.name(site));
        line.m_130940_(ChatFormatting.AQUA);
        MutableComponent welcome = Component.m_237115_("angelpath.cysator.guard.welcome_link");
        welcome.m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                        "/cysator angel welcome")));
        MutableComponent ask = Component.m_237115_("angelpath.cysator.guard.ask_link");
        ask.m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131136_(true)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                        "/cysator angel ask")));
        // The chat line is followed by two clickable links that run the welcome and ask commands
        // for the guardian.
        g.m_5661_(line.m_7220_(Component.m_237113_(" ")).m_7220_(welcome)
                .m_7220_(Component.m_237113_(" ")).m_7220_(ask), false);
        // Also show the arrival as a notice on the guardian's board.
        AngelService.notice(g, "angel_stranger", 13483007, 4,
                Component.m_237115_("angelpath.cysator.notice.stranger.head"),
                Component.m_237110_("angelpath.cysator.notice.stranger.line",
                        name, Domains.name(site)));
        // Refreshes the guardian's view after the new pending entry and notice.
        AngelService.refresh(g);
    }

    /** Who is waiting for a word from the angel. */
    public static String waiting(ServerPlayer g) {
        Pending p = PENDING.get(g.m_20148_());
        // Returns the pending visitor's name while the offer is open, and an empty string when
        // there is none or it has expired.
        return p != null && g.f_8924_.m_129921_() <= p.until() ? p.name() : "";
    }

    public static Component welcome(ServerPlayer g) {
        // The offer is removed before checking, so a second click, or an expired offer, gets the
        // "nobody" refusal.
        Pending p = PENDING.remove(g.m_20148_());
        if (p == null || g.f_8924_.m_129921_() > p.until() || !mayGuard(g)) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.nobody");
        }
        var visitor = g.f_8924_.m_6846_().m_11259_(p.visitor());
        // The visit and deed are counted even if the visitor has gone offline or left the site;
        // only the greeting depends on them still being there.
        AngelCareer.addVisit(g);
        AngelJournal.deed(g, 1L);
        if (visitor != null && Sanctuaries.siteOf(visitor) == p.universe()) {
            visitor.m_5661_(Component.m_237110_(
                    "angelpath.cysator.guard.welcomed", g.m_5446_(),
                    Domains.of(p.universe()).angel().display()).m_130940_(ChatFormatting.AQUA), false);
        }
        AngelService.refresh(g);
        return null;
    }

    /**
     * The angel raises an objection: the visitor is asked to leave the
     * sanctuary and may either leave or stay.
     */
    public static Component ask(ServerPlayer g) {
        // Removing the offer first means a failed ask below still uses it up.
        Pending p = PENDING.remove(g.m_20148_());
        if (p == null || g.f_8924_.m_129921_() > p.until() || !mayGuard(g)) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.nobody");
        }
        var visitor = g.f_8924_.m_6846_().m_11259_(p.visitor());
        // An objection needs the visitor online and still in the same sanctuary.
        if (visitor == null || Sanctuaries.siteOf(visitor) != p.universe()) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.gone");
        }
        // The visitor gets the same askSeconds window, counted from now in ticks, to answer.
        long until = g.f_8924_.m_129921_() + AngelOptions.get("guard.askSeconds") * 20L;
        ASKED.put(visitor.m_20148_(), new Asked(g.m_20148_(),
                g.m_36316_().getName(), p.universe(), until));
        MutableComponent line = Component.m_237110_("angelpath.cysator.guard.asked",
                g.m_5446_(), Domains.name(p.universe()));
        line.m_130940_(ChatFormatting.AQUA);
        MutableComponent leave = Component.m_237115_("angelpath.cysator.guard.leave_link");
        leave.m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                        "/cysator angel leave")));
        MutableComponent stay = Component.m_237115_("angelpath.cysator.guard.stay_link");
        stay.m_130938_(s -> s.m_131140_(ChatFormatting.GRAY)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                        "/cysator angel stay")));
        // Sends the visitor the objection, followed by links that run the leave and stay commands.
        visitor.m_5661_(line.m_7220_(Component.m_237113_(" ")).m_7220_(leave)
                .m_7220_(Component.m_237113_(" ")).m_7220_(stay), false);
        AngelService.notice(visitor, "angel_asked", 13483007, 4,
                Component.m_237115_("angelpath.cysator.notice.asked.head"),
                Component.m_237110_("angelpath.cysator.notice.asked.line",
                        g.m_5446_(), Domains.name(p.universe())));
        // The visit and deed are only counted once the objection has reached the visitor.
        AngelCareer.addVisit(g);
        AngelJournal.deed(g, 1L);
        g.m_5661_(Component.m_237110_("angelpath.cysator.guard.ask_sent",
                visitor.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
        AngelService.refresh(g);
        return null;
    }

    /** The asked visitor leaves the sanctuary again. */
    public static Component leave(ServerPlayer visitor) {
        // The record is consumed even when it has expired, so any later attempt gets no_ask.
        Asked a = ASKED.remove(visitor.m_20148_());
        if (a == null || visitor.f_8924_.m_129921_() > a.until()) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.no_ask");
        }
        // The visitor must still be in the asked universe's sanctuary, and Sanctuaries.leave must
        // report success.
        if (Sanctuaries.siteOf(visitor) != a.universe() || !Sanctuaries.leave(visitor)) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.gone");
        }
        // The guardian is told only if they are still online.
        var g = visitor.f_8924_.m_6846_().m_11259_(a.guardian());
        if (g != null) {
            g.m_5661_(Component.m_237110_("angelpath.cysator.guard.left",
                    visitor.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
        }
        return null;
    }

    /** The asked visitor stays after all - for now. */
    public static void stay(ServerPlayer visitor) {
        // Unlike leave, stay does not check the deadline; it quietly does nothing when no
        // objection is stored.
        Asked a = ASKED.remove(visitor.m_20148_());
        if (a == null) return;
        var g = visitor.f_8924_.m_6846_().m_11259_(a.guardian());
        if (g != null) {
            g.m_5661_(Component.m_237110_("angelpath.cysator.guard.stays",
                    visitor.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Days until the next report is due at all. */
    public static int daysUntilReport(ServerPlayer p) {
        // The next report is due reportDays after the last report time.
        long next = AngelCareer.reportAt(p) + AngelOptions.get("guard.reportDays") * DAY_MS;
        long left = next - System.currentTimeMillis();
        // Rounds up to whole days. For example, 1 ms left gives 1, exactly one day gives 1, and
        // one day plus 1 ms gives 2. Anything at or past due gives 0.
        return left <= 0L ? 0 : (int) ((left + DAY_MS - 1L) / DAY_MS);
    }

    /** The reasons why no report can be filed yet - null if it may. */
    public static Component reportRefusal(ServerPlayer p) {
        if (!enabled()) return Component.m_237115_("angelpath.cysator.guard.refuse.off");
        if (!mayGuard(p)) {
            return Component.m_237110_("angelpath.cysator.guard.refuse.rank", AngelCareer.rankName(2));
        }
        if (AngelCareer.post(p) == 0) {
            return Component.m_237115_("angelpath.cysator.guard.refuse.no_post");
        }
        int days = daysUntilReport(p);
        if (days > 0) return Component.m_237110_("angelpath.cysator.guard.refuse.too_soon", days);
        // The angel must have been at the post since the last report.
        if (AngelCareer.postAt(p) <= AngelCareer.reportAt(p)) {
            return Component.m_237110_("angelpath.cysator.guard.refuse.not_seen",
                    Domains.name(AngelCareer.post(p)));
        }
        return null;
    }

    public static List<Component> summary(ServerPlayer p) {
        int universe = AngelCareer.post(p);
        List<Component> lines = new ArrayList<>();
        // Without a post the summary is empty.
        if (universe == 0) return lines;
        var server = p.f_8924_;
        UniverseBalance.Band band = UniverseBalance.get(server).band(universe);
        lines.add(Component.m_237110_("angelpath.cysator.report.balance",
                Domains.name(universe),
                Component.m_237115_("balance.cysator.band." + band.key())));
        // The state of their worlds.
        int alive = 0;
        int dead = 0;
        DeepSpaceSavedData dsd = DeepSpaceSavedData.get(server.m_129783_());
        for (Multiverse.Planet planet : Multiverse.get(server).known(universe)) {
            // Each known planet of the universe counts as dead if the deep-space data marks it
            // destroyed, and as alive otherwise.
            if (dsd.isPlanetDestroyed(planet.id())) dead++; else alive++;
        }
        lines.add(Component.m_237110_("angelpath.cysator.report.worlds", alive, dead));
        // The fighters in their domain.
        List<String> fighters = new ArrayList<>();
        for (var other : server.m_6846_().m_11314_()) {
            if (other == p) continue;
            // Lists at most three other players whose whereabouts are this universe, in
            // player-list order.
            if (Whereabouts.universe(other) == universe && fighters.size() < 3) {
                fighters.add(other.m_36316_().getName());
            }
        }
        lines.add(fighters.isEmpty()
                ? Component.m_237115_("angelpath.cysator.report.quiet")
                : Component.m_237110_("angelpath.cysator.report.fighters",
                        String.join(", ", fighters)));
        lines.add(Component.m_237110_("angelpath.cysator.report.visits",
                AngelCareer.visitsSinceReport(p)));
        return lines;
    }

    /** Files the report if it is due. */
    public static Component file(ServerPlayer p) {
        // All refusal rules live in reportRefusal, so the report is paid only when it returns
        // null.
        Component refusal = reportRefusal(p);
        if (refusal != null) return refusal;
        int universe = AngelCareer.post(p);
        // Example: with a base of 500 and a factor of 3 this gives 1500, and a base of 0 with a
        // positive factor still gives 1.
        long tp = Math.max(1L, AngelJournal.base(p)
                * AngelOptions.get("guard.reportTpFactor"));
        int marks = AngelOptions.get("guard.reportStarmarks");
        // A TP factor of 0 or less pays no TP.
        if (AngelOptions.get("guard.reportTpFactor") > 0) AngelJournal.pay(p, tp); else tp = 0L;
        AngelJournal.starmarks(p, marks);
        // Recording the report time restarts the reportDays interval and means the angel must
        // return to the post before the next report.
        AngelCareer.addReport(p, System.currentTimeMillis());
        AngelJournal.deed(p, 2L);

        p.m_284548_().m_5594_(null, p.m_20183_(),
                UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        List<Component> chips = new ArrayList<>();
        // Formats with grouping separators under Locale.ROOT, so 1500 shows as "+1,500 TP".
        if (tp > 0L) chips.add(Component.m_237113_("+" + String.format(java.util.Locale.ROOT, "%,d", tp) + " TP"));
        if (marks > 0) {
            chips.add(Component.m_237110_("angelpath.cysator.chip.starmarks", marks));
        }
        AngelService.notice(p, "angel_report", 13483007, 0,
                Component.m_237115_("angelpath.cysator.notice.report.head"),
                Component.m_237110_("angelpath.cysator.notice.report.line",
                        Domains.name(universe)),
                1, -1F, chips.toArray(new Component[0]));
        CysaTor.LOGGER.info("[AngelPath] {} filed the report of Universe {} ({} reports).",
                p.m_36316_().getName(), universe, AngelCareer.reports(p));
        return null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removes only entries keyed by this player: their pending offer as guardian and their
        // objection as visitor. Records that name them from another player's side simply expire,
        // and TOLD is kept so the notice rest still applies after a relog.
        UUID id = e.getEntity().m_20148_();
        LAST_SITE.remove(id);
        PENDING.remove(id);
        ASKED.remove(id);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // Emptying the static maps here keeps state from one server run out of the next while the
        // class stays loaded.
        clear();
    }

    public static void clear() {
        LAST_SITE.clear();
        TOLD.clear();
        PENDING.clear();
        ASKED.clear();
    }

    /** Test hook: handle the arrival as if the player had just entered the sanctuary. */
    public static void strangerForTest(ServerPlayer g, ServerPlayer stranger, int site) {
        // Forgets the earlier notice for this pair, so the rest period cannot suppress the test
        // arrival.
        TOLD.remove(g.m_20149_() + ">" + stranger.m_20149_());
        tell(g, stranger, site, System.currentTimeMillis(), g.f_8924_.m_129921_());
    }
}

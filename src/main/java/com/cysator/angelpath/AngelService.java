/*
 * Turns requests from the client's AngelPath book into calls on the career, teaching, table, guard
 * and arts rules, then rebuilds the whole career view and pushes it back as one
 * AngelCareerS2CPacket. handle drops repeated or stale requests by a per-player sequence number,
 * marks the player as watching for ten minutes, dispatches on the verb, and then calls send, which
 * has view assemble five pages plus the rank, the next-step hint and a flash message. objectives
 * defines the asks for every rank and is shared by canPromote, promote, next and the career page,
 * so the gate and the display read the same list. Two static maps keyed by player UUID hold the
 * last accepted sequence and the watching deadline, and logout clears both.
 */
package com.cysator.angelpath;

import com.cysator.CysaTor;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamber;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.staff.StaffRules;
import com.cysator.journal.Journal;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.AngelCareerS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The AngelPath server door — it hands the client's actions to the rules, and folds
 * the result into one career view pushed straight back.
 *
 * <p>Every request is re-checked on the server against the rules that govern it,
 * because a packet only says what the player <i>wants</i>.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelService {

    /** The career page ids the view carries. */
    public static final String PAGE_CAREER = "career", PAGE_ARTS = "arts",
            PAGE_TEACHING = "teaching", PAGE_TABLE = "table", PAGE_LEDGER = "ledger";

    /** The highest request number answered, per player — a reordered packet is heard once. */
    private static final Map<UUID, Long> LAST_SEQUENCE = new ConcurrentHashMap<>();
    /** Who is watching the book, and until when — a refresh then reaches them. */
    private static final Map<UUID, Long> VIEWING = new ConcurrentHashMap<>();
    /**
     * Six hundred thousand milliseconds, ten minutes: each accepted request pushes the watching
     * deadline this far ahead, and refresh only reaches players still inside it.
     */
    private static final long VIEW_MS = 600_000L;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private AngelService() {}

    /**
     * Every key is prefixed with "angelpath.cysator.", so t("rank.promoted", name) builds the
     * component for "angelpath.cysator.rank.promoted" with name as its argument.
     */
    private static Component t(String key, Object... args) {
        return Component.m_237110_("angelpath.cysator." + key, args);
    }

    /* ---- the door --------------------------------------------------------- */

    /**
     * One requested action from the book. Each verb re-derives the truth it needs
     * before it acts.
     */
    public static void handle(ServerPlayer player, String op, long arg, long sequence) {
        // A null verb or a sequence of zero or below is dropped before LAST_SEQUENCE is touched,
        // so it can neither reset nor advance the stored number.
        if (op == null || sequence <= 0) return;

        // Requests may repeat or arrive out of order: act on each sequence number once.
        boolean accepted = false;
        // A lambda cannot assign a local variable, so this one-element array carries out whether
        // compute stored the new number.
        final boolean[] fresh = {false};
        // compute on a ConcurrentHashMap runs atomically per key, so two requests from one player
        // cannot both pass. With 5 stored, sequence 5 or 3 returns 5 unchanged and fresh stays
        // false; sequence 6 stores 6 and sets fresh. A player with no entry is always accepted.
        LAST_SEQUENCE.compute(player.m_20148_(), (id, last) -> {
            if (last != null && sequence <= last) return last;
            fresh[0] = true;
            return sequence;
        });
        accepted = fresh[0];
        if (!accepted) return;
        // Only accepted requests extend the watching window; a rejected duplicate leaves it as it
        // was.
        VIEWING.put(player.m_20148_(), System.currentTimeMillis() + VIEW_MS);

        // flash is the message shown with the refreshed view, null meaning none; page is never
        // changed from -1 in this method.
        Component flash = null;
        int page = -1;
        boolean refresh = true;

        // Each verb hands the request to the rule that owns it, which does its own checks; its
        // returned component, a refusal or a result, becomes the flash.
        switch (op) {
            // "open" sends the bare view and returns, so the second send after the switch is
            // skipped.
            case "open" -> { send(player, null, -1, false); return; }
            case "promote" -> flash = promote(player);
            // The long arg is narrowed with an int cast, so values outside the int range wrap
            // before the rule sees them.
            case "offer" -> flash = AngelTeaching.offer(player, (int) arg);
            case "accept" -> flash = AngelTeaching.accept(player);
            // decline returns nothing used here, so the view is refreshed without a flash.
            case "decline" -> AngelTeaching.decline(player);
            // end is called with true, and the flash is set only when end reports it ended
            // something.
            case "end" -> { if (AngelTeaching.end(player, true)) flash = t("teach.ended_you"); }
            // serve returns a result object; only its message is kept as the flash.
            case "serve" -> { var served = AngelTable.serve(player, (int) arg); flash = served.message(); }
            case "word" -> flash = AngelTable.askEarly(player, (int) arg).message();
            // For the guard verbs a null return means the action went through, so a success
            // message is substituted; the post name is read after takePost, so it names the post
            // just taken.
            case "post" -> { flash = AngelGuard.takePost(player); if (flash == null) flash = t("guard.post_taken", Domains.name(AngelCareer.post(player))); }
            case "leave_post" -> { flash = AngelGuard.leavePost(player); if (flash == null) flash = t("guard.post_left"); }
            case "welcome" -> { flash = AngelGuard.welcome(player); if (flash == null) flash = t("guard.welcome_sent"); }
            case "ask" -> { flash = AngelGuard.ask(player); if (flash == null) flash = t("guard.ask_made"); }
            case "report" -> { flash = AngelGuard.file(player); if (flash == null) flash = t("report.filed"); }
            case "use" -> {
                // When Art.of finds no art for the arg, nothing is used and the flash stays null,
                // but the view is still sent. The arg comes from the art's ordinal, which artsPage
                // puts on each use act.
                var art = AngelArts.Art.of((int) arg);
                flash = art == null ? null : AngelArts.use(player, art);
            }
            // An unknown verb sends no reply, yet its sequence number has already been consumed
            // and the watching window extended.
            default -> { refresh = false; }
        }
        if (refresh) send(player, flash, page, false);
    }

    /* ---- the panel -------------------------------------------------------- */

    /** Sends a panel notice to the player. */
    public static void notice(ServerPlayer player, String kicker, int color, int glyph,
                              Component title, Component sub) {
        // The short form passes phase 0, progress -1f and no chips.
        notice(player, kicker, color, glyph, title, sub, 0, -1f);
    }

    public static void notice(ServerPlayer player, String kicker, int color, int glyph,
                              Component title, Component sub, int phase, float progress,
                              Component... chips) {
        // A null player or a null f_8906_ field sends nothing.
        if (player == null || player.f_8906_ == null) return;
        // Runtime failures while sending are swallowed so a lost notice cannot abort the caller;
        // promote, for one, calls this after the new rank is already written.
        try {
            UltraNoticeS2CPacket.send(player, kicker, color, glyph, title, sub, phase, progress, chips);
        } catch (RuntimeException ignored) { }
    }

    /** Pushes the career view to the player. */
    public static void send(ServerPlayer player, Component flash, int page, boolean force) {
        // With f_8906_ null the view is not even built, so none of the rules are queried.
        if (player.f_8906_ == null) return;
        // The force flag becomes the packet's open flag.
        var view = view(player, flash, page, force);
        UltraNetwork.toPlayer(player, view);
    }

    /** Re-push a watched book that has changed without being asked. */
    public static void refresh(ServerPlayer player) {
        // A player with no entry, or whose deadline has passed, gets nothing; expired entries stay
        // in the map until logout.
        Long until = VIEWING.get(player.m_20148_());
        if (until != null && System.currentTimeMillis() <= until) send(player, null, -1, false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing the stored sequence lets the next session start from any positive number;
        // clearing VIEWING stops refreshes aimed at a departed player.
        LAST_SEQUENCE.remove(event.getEntity().m_20148_());
        VIEWING.remove(event.getEntity().m_20148_());
    }

    /* ---- what the book reads ----------------------------------------------- */

    /** One ask and whether it is met. */
    private static AngelPath.Objective objective(String key, boolean met, String progress, Object... args) {
        // The translated text, the met flag and the progress string travel together; progress may
        // be empty when a count means nothing.
        return new AngelPath.Objective(t(key, args), met, progress);
    }

    private static String fraction(int have, int need) {
        // The shown count is capped at the need, so fraction(9, 6) gives "6/6" and fraction(2, 3)
        // gives "2/3"; only the text is capped, the met tests use the raw counts.
        return Math.min(have, need) + "/" + need;
    }

    /** The asks on the road to a rank — shown at every rung, met or not. */
    public static List<AngelPath.Objective> objectives(ServerPlayer player, int rank) {
        // Rank is read once up front, and the lesson count is read once and reused for every
        // lessons ask below.
        List<AngelPath.Objective> list = new ArrayList<>();
        int reached = AngelCareer.rank(player);
        int learned = Lessons.count(player);

        // Rank 0 asks only that stage seven be finished; each higher rank adds asks for the
        // features that are switched on, so a disabled feature removes its ask rather than
        // blocking the rank. Any rank other than 0, 1 or 2, including 3, takes the default branch.
        switch (rank) {
            // The met flag comes from finishedStages while the progress text comes from the stage
            // number; the two are separate reads.
            case 0 -> list.add(objective("rank.obj.stage", AngelCareer.finishedStages(player),
                    fraction(AngelPath.stage(player), 7), 7, AngelPathStage.of(7).title()));
            case 1 -> {
                list.add(objective("rank.obj.stage", AngelCareer.finishedStages(player),
                        fraction(AngelPath.stage(player), 7), 7, AngelPathStage.of(7).title()));
                if (Lessons.enabled())
                    list.add(objective("rank.obj.lessons", learned >= 3, fraction(learned, 3), 3));
                if (AngelTable.enabled())
                    list.add(objective("rank.obj.dishes", AngelCareer.dishCount(player) >= 3,
                            fraction(AngelCareer.dishCount(player), 3), 3));
            }
            case 2 -> {
                // The rank prerequisite has no count, so its progress string is empty.
                list.add(objective("rank.obj.rank", reached >= 1, "", AngelCareer.rankName(1)));
                // The teaching asks appear only while the "teach.on" option is set.
                if (AngelOptions.on("teach.on")) {
                    list.add(objective("rank.obj.taught", AngelCareer.taught(player) >= 6,
                            fraction(AngelCareer.taught(player), 6), 6));
                    list.add(objective("rank.obj.students", AngelCareer.students(player) >= 2,
                            fraction(AngelCareer.students(player), 2), 2));
                }
                if (Lessons.enabled())
                    list.add(objective("rank.obj.lessons", learned >= 6, fraction(learned, 6), 6));
                if (AngelTable.enabled())
                    list.add(objective("rank.obj.favour", AngelTable.step(player) >= 2,
                            fraction(AngelTable.step(player), 2), AngelTable.stepName(2)));
            }
            // The rank-3 asks: rank 2 reached, and guard reports and visits when "guard.on" is
            // set.
            default -> {
                list.add(objective("rank.obj.rank", reached >= 2, "", AngelCareer.rankName(2)));
                if (AngelOptions.on("guard.on")) {
                    list.add(objective("rank.obj.reports", AngelCareer.reports(player) >= 3,
                            fraction(AngelCareer.reports(player), 3), 3));
                    list.add(objective("rank.obj.visits", AngelCareer.visits(player) >= 5,
                            fraction(AngelCareer.visits(player), 5), 5));
                }
                if (Lessons.enabled())
                    list.add(objective("rank.obj.lessons", learned >= 8, fraction(learned, 8), 8));
                if (AngelTable.enabled())
                    list.add(objective("rank.obj.favour", AngelTable.step(player) >= 4,
                            fraction(AngelTable.step(player), 4), AngelTable.stepName(4)));
            }
        }
        return list;
    }

    private static boolean allMet(List<AngelPath.Objective> list) {
        // An empty list counts as not met. With the switch above every rank adds at least the
        // stage ask or the rank prerequisite, so the list is never empty.
        return !list.isEmpty() && list.stream().allMatch(AngelPath.Objective::met);
    }

    /* ---- promotion -------------------------------------------------------- */

    /** Everything the next rung asks is already true. */
    public static boolean canPromote(ServerPlayer player) {
        // The same gates promote uses, apart from StaffRules.busy, so a true result does not
        // promise promote will succeed.
        int rank = AngelCareer.rank(player);
        return AngelOptions.on("career.on")
                && AngelCareer.finishedStages(player) && rank < 3
                && allMet(objectives(player, rank + 1));
    }

    /**
     * The heir takes the next rank — the asks re-checked here, refusals returned with
     * their reasons. The rank pays TP and grants its title and deeds.
     */
    public static Component promote(ServerPlayer player) {
        // The refusals are checked in a fixed order and the first failing one is returned: career
        // off, stages unfinished, top rank, unmet asks, then busy.
        if (!AngelOptions.on("career.on")) return t("rank.refuse.off");
        if (!AngelCareer.finishedStages(player)) return t("rank.refuse.stages");
        int rank = AngelCareer.rank(player);
        if (rank >= 3) return t("rank.refuse.top");
        if (!allMet(objectives(player, rank + 1))) return t("rank.refuse.asks");
        // The busy check comes last, after every career condition has passed.
        Component refusal = StaffRules.busy(player);
        if (refusal != null) return refusal;

        int next = rank + 1;
        // The rank is written before any reward is paid, and the rewards below are all keyed on
        // the new rank.
        AngelCareer.setRank(player, next);

        // TP is the journal base times the new rank times the "rank.tpFactor" option, never below
        // zero. A base of 1,000, rank 2 and a factor of 5 give 10,000; a negative factor gives 0
        // and no payment.
        long tp = Math.max(0L, AngelJournal.base(player) * next
                * AngelOptions.get("rank.tpFactor"));
        if (tp > 0) AngelJournal.pay(player, tp);
        // Rank 1 and 2 have their own titles; anything else, which here is rank 3, gets the
        // emissary title.
        String title = switch (next) {
            case 1 -> "angel_instructor";
            case 2 -> "angel_guardian";
            default -> "angel_emissary";
        };
        AngelJournal.title(player, title);
        // The deed grows with the rank: 3 for rank 1, 6 for rank 2, 9 for rank 3.
        AngelJournal.deed(player, 3L * next);
        AngelAttire.sync(player);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                UltraSounds.ANGEL_PATH_ADVANCE.get(), SoundSource.PLAYERS, 1.4f, 1.0f);

        List<Component> chips = new ArrayList<>();
        // Locale.ROOT with %,d groups thousands with commas whatever the server locale, so 10000
        // becomes "+10,000 TP"; no chip is added when nothing was paid.
        if (tp > 0) chips.add(Component.m_237113_("+" + String.format(Locale.ROOT, "%,d", tp) + " TP"));
        // The notice uses phase 2 for the top rank and phase 1 otherwise.
        notice(player, "angel_rank", 0xCDBBFF, 0, t("notice.rank.head"),
                t("notice.rank.line", AngelCareer.rankName(next)),
                next >= 3 ? 2 : 1, -1f, chips.toArray(Component[]::new));
        CysaTor.LOGGER.info("[AngelPath] {} reached the rank of {} (rank {}).",
                player.m_36316_().getName(), next, next);
        // This message becomes the flash that handle sends with the refreshed view.
        return t("rank.promoted", AngelCareer.rankName(next));
    }

    /* ---- what comes next -------------------------------------------------- */

    /** The shortest true statement of what the career wants next. */
    public static Component next(ServerPlayer player) {
        // The stage path comes first: before stage 1 the hint is the oath, through stage 6 it is
        // the first unmet ask of the next stage, and only from stage 7 on does it turn to ranks.
        int stage = AngelPath.stage(player);
        if (stage < 1) return t("next.oath", AngelPath.teacherName(player));
        if (stage < 7) {
            // The loop returns on the first unmet ask, so the order of the objectives list decides
            // which one is named.
            for (var objective : AngelPath.objectives(player, stage + 1))
                if (!objective.met())
                    return t("next.stage", AngelPathStage.of(stage + 1).title(), objective.text());
            // Every ask of the next stage is met, so the hint sends the player to the teacher to
            // advance.
            return t("next.advance", AngelPathStage.of(stage + 1).title(), AngelPath.teacherName(player));
        }
        // Past stage 7 with the career switched off there is nothing more to ask.
        if (!AngelOptions.on("career.on")) return t("next.done");
        int rank = AngelCareer.rank(player);
        if (rank >= 3) return t("next.top");
        // Uses the same objectives the promotion gate checks, so the hint names an ask promote
        // would refuse on.
        for (var objective : objectives(player, rank + 1))
            if (!objective.met())
                return t("next.rank", AngelCareer.rankName(rank + 1), objective.text());
        return t("next.promote", AngelCareer.rankName(rank + 1));
    }

    /* ---- building the view ----------------------------------------------- */

    private static AngelCareerS2CPacket.Entry entry(String id, Component title, Component badge,
            int accent, boolean locked, List<Component> lines,
            List<AngelPath.Objective> objectives, List<AngelCareerS2CPacket.Act> acts) {
        return new AngelCareerS2CPacket.Entry(id, title, badge, accent, locked, lines, objectives, acts);
    }

    private static AngelCareerS2CPacket.Act act(String op, Component label, boolean primary,
                                                Component why, long arg) {
        // The act's enabled flag is derived from the reason: a non-null why both disables the act
        // and explains why.
        return new AngelCareerS2CPacket.Act(op, label, primary, why == null, why, arg);
    }

    public static AngelCareerS2CPacket view(ServerPlayer player, Component flash, int page,
                                            boolean open) {
        // The pages are always built in this order, career, arts, teaching, table, ledger, each
        // from fresh reads.
        List<AngelCareerS2CPacket.Page> pages = new ArrayList<>();
        pages.add(careerPage(player));
        pages.add(artsPage(player));
        pages.add(teachingPage(player));
        pages.add(tablePage(player));
        pages.add(ledgerPage(player));
        // Carries the rank, the career switch, the next-step hint, the pages, the page index, the
        // open flag and the flash.
        return new AngelCareerS2CPacket(AngelCareer.rank(player), AngelOptions.on("career.on"),
                next(player), pages, page, open, flash);
    }

    /* ---- the page itself -------------------------------------------------- */

    /** The rank ladder — the asks always shown, met or not, the act taken only when true. */
    private static AngelCareerS2CPacket.Page careerPage(ServerPlayer player) {
        List<AngelCareerS2CPacket.Entry> entries = new ArrayList<>();
        int rank = AngelCareer.rank(player);
        boolean heir = AngelCareer.finishedStages(player);
        boolean pathOn = AngelOptions.on("career.on");

        // One entry per rung, 0 to 3.
        for (int r = 0; r <= 3; r++) {
            List<AngelPath.Objective> asks = objectives(player, r);
            // Rung 0 is done once the stages are finished; higher rungs need that and the rank.
            // For an heir at rank 1, rungs 0 and 1 are done, 2 is next and 3 is locked; for a
            // non-heir, rung 0 is next and the rest are locked.
            boolean done = r == 0 ? heir : heir && rank >= r;
            boolean next = !done && (r == 0 || heir && rank == r - 1);
            Component badge = t(done ? "badge.done" : next ? "badge.next" : "badge.locked");
            List<Component> lines = new ArrayList<>();
            lines.add(t("rank." + r + ".desc"));
            lines.add(t("rank." + r + ".unlocks"));

            List<AngelCareerS2CPacket.Act> acts = new ArrayList<>();
            // Only a rung above 0 that is next gets a promote act; its reason checks just the
            // career switch and the asks, since being next already requires the stages and the
            // busy check is left to promote.
            if (r >= 1 && next) {
                Component why = !pathOn ? t("rank.refuse.off")
                        : !allMet(asks) ? t("rank.refuse.asks") : null;
                // The rung number rides as the arg, but handle calls promote without it, so the
                // server always promotes to the current rank plus one.
                acts.add(act("promote", t("rank.take", AngelCareer.rankName(r)), true, why, r));
            }
            entries.add(entry("rank" + r,
                    Component.m_237113_(r + ". ").m_7220_(AngelCareer.rankName(r)),
                    badge, done ? 1 : 0, !done && !next, lines, done ? List.of() : asks, acts));
        }

        entries.add(postEntry(player));
        entries.add(reportEntry(player));

        // Progress steps through 0, 1/3, 2/3 and 1 with the rank, and stays 0 for a player who has
        // not finished the stages.
        float progress = rank / 3f;
        return new AngelCareerS2CPacket.Page(PAGE_CAREER, entries, t("bar.service"), heir ? progress : 0f,
                AngelCareer.rankName(rank));
    }

    /** The guard post: take it, tend its visitors, leave it. */
    private static AngelCareerS2CPacket.Entry postEntry(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        List<AngelCareerS2CPacket.Act> acts = new ArrayList<>();
        int post = AngelCareer.post(player);
        boolean mayGuard = AngelGuard.mayGuard(player);

        lines.add(t("guard.desc"));
        // A post of 0 means none held.
        if (post != 0) {
            lines.add(t("guard.post", Domains.name(post), Domains.of(post).god().display()));
            String name = AngelGuard.waiting(player);
            // An empty name means nobody is waiting, and then only the leave act is offered.
            if (!name.isEmpty()) {
                lines.add(t("guard.waiting", name));
                acts.add(act("welcome", t("guard.welcome"), true, null, 0));
                acts.add(act("ask", t("guard.ask"), false, null, 0));
            } else {
                lines.add(t("guard.quiet"));
            }
            acts.add(act("leave_post", t("guard.leave_post"), false, null, 0));
        } else {
            int site = Sanctuaries.siteOf(player);
            // The rank refusal comes before the site refusal; a site of 0 or one that is not
            // postable refuses the post.
            Component why = !mayGuard ? t("guard.refuse.rank", AngelCareer.rankName(2))
                    : site == 0 || !AngelGuard.postable(site) ? t("guard.refuse.site") : null;
            acts.add(act("post", t("guard.take_post"), true, why, 0));
        }

        // The badge names the post when one is held, otherwise says whether guarding is open; the
        // entry is locked only when the player may not guard and holds no post.
        Component badge = post != 0 ? Domains.name(post)
                : t(mayGuard ? "badge.open" : "badge.locked");
        return entry("post", t("guard.title"), badge, post != 0 ? 4 : 0, !mayGuard && post == 0,
                lines, List.of(), acts);
    }

    /** The guard's report, filed by hand. */
    private static AngelCareerS2CPacket.Entry reportEntry(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        List<AngelCareerS2CPacket.Act> acts = new ArrayList<>();
        lines.add(t("report.desc", AngelOptions.get("guard.reportDays")));

        // The refusal is read once and drives the act's reason, the badge and the accent.
        Component refusal = AngelGuard.reportRefusal(player);
        if (AngelCareer.post(player) != 0) lines.addAll(AngelGuard.summary(player));
        lines.add(t("report.filed_count", AngelCareer.reports(player)));
        acts.add(act("report", t("report.file"), true, refusal, 0));

        // Ready with no refusal, wait when the player may guard but something else refuses, locked
        // otherwise.
        Component badge = refusal == null ? t("badge.ready")
                : t(AngelGuard.mayGuard(player) ? "badge.wait" : "badge.locked");
        return entry("report", t("report.title"), badge, refusal == null ? 1 : 0,
                !AngelGuard.mayGuard(player), lines, List.of(), acts);
    }

    /** The arts and the staff, each line stating its price and its wait. */
    private static AngelCareerS2CPacket.Page artsPage(ServerPlayer player) {
        List<AngelCareerS2CPacket.Entry> entries = new ArrayList<>();

        // The arts are listed in their declared order, and each one's ordinal is the arg its use
        // act carries back.
        for (var art : AngelArts.Art.values()) {
            boolean ok = AngelArts.unlocked(player, art);
            int wait = AngelArts.waitLeft(player, art);
            List<Component> lines = new ArrayList<>();
            lines.add(AngelArts.about(player, art));
            lines.add(t("art.price", AngelArts.costPct(player, art), AngelArts.waitSeconds(player, art)));
            if (!ok) lines.add(t("art.unlocks", AngelArts.requirement(art)));
            lines.addAll(AngelArts.variantsOf(player, art));

            Component badge;
            int accent = 1;
            Component refusal = null;
            // Badges are chosen in order: switched off, then locked, then waiting, then ready,
            // with accents 3, 0, 2 and 1.
            if (!AngelArts.enabled(art)) {
                badge = t("badge.off");
                accent = 3;
                refusal = t("art.refuse.off", art.title());
            } else if (!ok) {
                badge = t("badge.locked");
                accent = 0;
                refusal = t("art.refuse.locked", art.title(), AngelArts.requirement(art));
            } else if (wait > 0) {
                // The wait is divided by 20 rounding up, so 21 gives 2, 20 gives 1 and 1 gives 1;
                // a ready art never shows 0.
                badge = t("badge.seconds", (wait + 19) / 20);
                accent = 2;
                refusal = t("art.refuse.wait", art.title(), (wait + 19) / 20);
            } else {
                badge = t("badge.ready");
            }
            // Each art has exactly one act, disabled with the refusal chosen above.
            List<AngelCareerS2CPacket.Act> acts = List.of(
                    act("use", t("art.use"), true, refusal, art.ordinal()));
            entries.add(entry(art.id(), art.title(), badge, accent, !ok, lines, List.of(), acts));
        }

        // The staff follows the arts on the same page.
        entries.add(staffEntry(player));
        return new AngelCareerS2CPacket.Page(PAGE_ARTS, entries, null, 0f, null);
    }

    /** The staff's functions, each with the tier it needs, its price and its wait. */
    private static AngelCareerS2CPacket.Entry staffEntry(ServerPlayer player) {
        int tier = AngelStaffAccess.tier(player);
        List<Component> lines = new ArrayList<>();
        lines.add(t("staff.desc"));
        for (AngelStaff.Function fn : AngelStaff.Function.values()) {
            Component label = Component.m_237115_("gui.cysator.angel_staff.fn." + fn.id());
            // Integer division truncates, so a cooldown of 30 shows 1 and anything under 20 shows
            // 0.
            int seconds = fn.cooldown() / 20;
            // A function with no cost and no whole second of wait gets the shorter free line.
            lines.add(fn.costPct() <= 0 && seconds <= 0
                    ? t("staff.line_free", label, fn.tier())
                    : t("staff.line", label, fn.tier(), fn.costPct(), seconds));
        }
        // The badge shows the player's tier against the maximum; the entry is locked at tier 0 or
        // below and has no acts.
        return entry("staff", t("staff.title"), t("badge.power", tier, AngelStaff.maxTier()),
                4, tier <= 0, lines, List.of(), List.of());
    }

    /** The teaching page: the current course, and who could take one. */
    private static AngelCareerS2CPacket.Page teachingPage(ServerPlayer player) {
        List<AngelCareerS2CPacket.Entry> entries = new ArrayList<>();
        AngelTeaching.Status status = AngelTeaching.status(player);
        boolean may = AngelTeaching.mayTeach(player);

        List<Component> lines = new ArrayList<>();
        List<AngelCareerS2CPacket.Act> acts = new ArrayList<>();
        Component badge;
        int accent = 0;
        float fill = 0f;
        Component fillText = null;

        // Roles: 1 teaching, 2 studying, 3 offered a course, 4 waiting on a teacher.
        switch (status.role()) {
            // Teacher and student share one layout; only the opening line differs.
            case 1, 2 -> {
                boolean out = status.role() == 1;
                lines.add(t(out ? "teach.now_teacher" : "teach.now_student",
                        status.partner(), status.lesson(), status.lessons()));
                lines.add(AngelTeaching.ask(status.kind(), status.npc()));
                // Progress is multiplied by 100 and rounded, so 0.456 reads 46 percent; the same
                // value fills the page bar.
                lines.add(t("teach.percent", Math.round(status.progress() * 100)));
                acts.add(act("end", t("teach.end"), false, null, 0));
                badge = t("badge.lesson", status.lesson(), status.lessons());
                accent = 1;
                fill = status.progress();
                fillText = t("teach.percent", Math.round(status.progress() * 100));
            }
            case 3 -> {
                lines.add(t("teach.waiting_student", status.partner(), status.offerSeconds()));
                acts.add(act("accept", t("teach.accept"), true, null, 0));
                acts.add(act("decline", t("teach.decline"), false, null, 0));
                badge = t("badge.request");
                accent = 4;
            }
            case 4 -> {
                lines.add(t("teach.waiting_teacher", status.partner(), status.offerSeconds()));
                // Withdrawing a request uses the "end" verb too, so handle's end covers both
                // ending a course and withdrawing an ask.
                acts.add(act("end", t("teach.withdraw"), false, null, 0));
                badge = t("badge.asked");
                accent = 2;
            }
            default -> {
                // may chooses between the idle and locked text; both take the rank-1 name.
                lines.add(t(may ? "teach.idle" : "teach.locked", AngelCareer.rankName(1)));
                lines.add(t("teach.how", AngelOptions.get("teach.lessonsPerCourse")));
                badge = t(may ? "badge.open" : "badge.locked");
            }
        }

        lines.add(t("teach.numbers", AngelCareer.taught(player), AngelCareer.students(player),
                AngelCareer.graduated(player), AngelCareer.received(player)));
        if (may) {
            // The day index is whole days since the epoch, milliseconds divided by 86,400,000, so
            // it turns over at midnight UTC.
            long day = System.currentTimeMillis() / 86_400_000L;
            lines.add(t("teach.today", AngelCareer.paidToday(player, day),
                    AngelOptions.get("teach.dayCap")));
        }
        // The course entry is locked only when the player may not teach and has no course or
        // request under way.
        entries.add(entry("course", t("teach.title"), badge, accent,
                !may && status.role() == 0, lines, List.of(), acts));

        // Who may take you.
        if (may && status.role() == 0) {
            int shown = 0;
            for (var candidate : AngelTeaching.candidates(player)) {
                // The post-increment lets eight candidates through and breaks on the ninth.
                if (shown++ >= 8) break;
                List<AngelCareerS2CPacket.Act> offerAct = new ArrayList<>();
                // The candidate's m_19879_ value serves both as the offer's arg and in the entry
                // id, and the candidate's why becomes the act's refusal.
                offerAct.add(act("offer", t("teach.offer"), true, candidate.why(),
                        candidate.who().m_19879_()));
                List<Component> rows = new ArrayList<>();
                // A candidate in reach reads differently for a player and for anyone else; one out
                // of reach shows its reason instead.
                rows.add(candidate.ok()
                        ? t(
                                candidate.who() instanceof ServerPlayer
                                        ? "teach.candidate_ok" : "teach.candidate_npc")
                        : candidate.why());
                entries.add(entry("p" + candidate.who().m_19879_(), candidate.who().m_5446_(),
                        t(candidate.ok() ? "badge.in_reach" : "badge.not_now"),
                        candidate.ok() ? 1 : 0, !candidate.ok(), rows, List.of(), offerAct));
            }
            // Nobody listed, so a single locked placeholder keeps the page from being empty.
            if (shown == 0) {
                entries.add(entry("nobody", t("teach.nobody"), null, 0, true,
                        List.of(t("teach.nobody.line")), List.of(), List.of()));
            }
        }

        // The bar label appears only while teaching or studying; otherwise the fill stays 0.
        return new AngelCareerS2CPacket.Page(PAGE_TEACHING, entries,
                status.role() == 1 || status.role() == 2
                        ? t("bar.lesson") : null, fill, fillText);
    }

    /** The table: favour, early words, and the dishes that may be served. */
    private static AngelCareerS2CPacket.Page tablePage(ServerPlayer player) {
        List<AngelCareerS2CPacket.Entry> entries = new ArrayList<>();
        // The table is open only when the table feature and the career are both on.
        boolean open = AngelTable.enabled() && AngelOptions.on("career.on");
        int step = AngelTable.step(player);
        int favour = AngelTable.points(player);
        // Before stage 1 there is no teacher, so the universe-7 angel's name stands as the giver.
        Component giver = AngelPath.stage(player) < 1
                ? Component.m_237115_("domain.cysator.7.angel")
                : AngelPath.teacherName(player);

        List<Component> info = new ArrayList<>();
        info.add(t("table.desc", giver));
        info.add(t("table.points", favour, AngelCareer.dishCount(player)));
        int next = AngelTable.nextThreshold(step);
        // A negative threshold means the top step. Otherwise the line shows points still needed:
        // favour 40 and a next threshold of 60 show 20 to the next step.
        info.add(next < 0 ? t("table.top") : t("table.next", next - favour, AngelTable.stepName(step + 1)));
        info.add(t("table.discount", AngelTable.discountPercent(player)));
        info.add(t("table.early", AngelTable.earlyLeft(player)));
        if (!open) info.add(t("table.refuse.off"));
        entries.add(entry("favour", t("table.title", giver), AngelTable.stepName(step),
                step >= 3 ? 4 : 0, !open, info, List.of(), List.of()));

        // Lessons not yet learned, which may be asked for early.
        if (open && AngelTable.earlyLeft(player) > 0 && Lessons.enabled()) {
            for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
                if (Lessons.entry(universe) == null || Lessons.learned(player, universe)) continue;
                var domain = Domains.of(universe);
                List<Component> lines = List.of(
                        t("table.word.line", domain.angel().display(), Lessons.entry(universe).name()),
                        Lessons.entry(universe).ask());
                entries.add(entry("w" + universe, t("table.word", domain.angel().display()),
                        t("badge.universe", universe), 4, false, lines, List.of(),
                        List.of(act("word", t("table.ask_word"), true, null, universe))));
            }
        }

        if (open) {
            List<AngelTable.Offering> offerings = AngelTable.offerings(player);
            // Fresh dishes are refused before stage 1 and when not near the teacher, in that
            // order; known dishes are always refused with their own reason.
            Component refusal = AngelPath.stage(player) < 1 ? t("table.refuse.not_begun")
                    : !AngelPath.nearTeacher(player) ? t("table.refuse.far", giver) : null;
            int shown = 0;
            for (var offering : offerings) {
                // At most 24 offerings are listed.
                if (shown++ >= 24) break;
                List<Component> lines = List.of(
                        t(offering.fresh() ? "table.dish_new" : "table.dish_known", giver));
                entries.add(entry("f" + offering.slot(), offering.name(),
                        t(offering.fresh() ? "badge.new_dish" : "badge.known_dish"),
                        offering.fresh() ? 1 : 0, !offering.fresh(), lines, List.of(),
                        List.of(act("serve", t("table.serve"), true,
                                offering.fresh() ? refusal : t("table.refuse.known"), offering.slot()))));
            }
            if (shown == 0) {
                entries.add(entry("empty", t("table.empty"), null, 0, true,
                        List.of(t("table.empty.line")), List.of(), List.of()));
            }
        }

        int below = AngelTable.previousThreshold(step);
        // The bar fills across the current step: with the previous threshold at 20, the next at 60
        // and 40 favour, (40 - 20) / 40 gives 0.5. It is clamped to 0..1, the divisor is at least
        // 1, and the top step shows full.
        float fill = next < 0 ? 1f
                : Math.max(0f, Math.min(1f, (float) (favour - below) / Math.max(1, next - below)));
        return new AngelCareerS2CPacket.Page(PAGE_TABLE, entries, t("bar.favour"), fill,
                AngelTable.stepName(step));
    }

    /** The ledger: career, service, dishes, titles and the twelve angels. */
    private static AngelCareerS2CPacket.Page ledgerPage(ServerPlayer player) {
        List<AngelCareerS2CPacket.Entry> entries = new ArrayList<>();
        int stage = AngelPath.stage(player);
        int rank = AngelCareer.rank(player);

        // The career at a glance.
        List<Component> career = new ArrayList<>();
        // The stage line titles the current stage, stage 0 included.
        career.add(t("ledger.stage", stage, 7, AngelPathStage.of(stage).title()));
        career.add(t("ledger.rank", AngelCareer.rankName(rank)));
        career.add(t("ledger.staff", AngelStaffAccess.tier(player), AngelStaff.maxTier()));
        // The teacher is named only once the path has begun.
        if (stage >= 1) career.add(t("ledger.teacher", AngelPath.teacherName(player)));
        entries.add(entry("career", t("ledger.career"), AngelCareer.rankName(rank),
                4, stage < 1,
                career, List.of(), List.of()));

        List<Component> service = new ArrayList<>();
        service.add(t("ledger.taught", AngelCareer.taught(player), AngelCareer.students(player),
                AngelCareer.graduated(player)));
        service.add(t("ledger.received", AngelCareer.received(player)));
        service.add(t("ledger.visits", AngelCareer.visits(player), AngelCareer.reports(player)));
        int post = AngelCareer.post(player);
        service.add(post == 0 ? t("ledger.no_post") : t("ledger.post", Domains.name(post)));
        // Arts never used are left out of the service lines.
        for (var art : AngelArts.Art.values()) {
            if (AngelCareer.used(player, art.id()) > 0)
                service.add(t("ledger.art", art.title(), AngelCareer.used(player, art.id())));
        }
        entries.add(entry("service", t("ledger.service"), null, 0, false, service, List.of(), List.of()));

        // The dishes served, the last twelve listed.
        List<String> dishes = AngelCareer.dishes(player);
        List<Component> dishLines = new ArrayList<>();
        dishLines.add(t("ledger.dishes", dishes.size(), AngelTable.stepName(AngelTable.step(player))));
        // Only the last twelve dishes are listed: with 15 served, i runs from 3 to 14.
        for (int i = Math.max(0, dishes.size() - 12); i < dishes.size(); i++)
            dishLines.add(Component.m_237113_("- ").m_7220_(dishName(dishes.get(i))));
        entries.add(entry("dishes", t("ledger.table"), t("badge.count", dishes.size()), 0,
                dishes.isEmpty(), dishLines, List.of(), List.of()));

        // The titles the ranks grant.
        List<Component> titles = new ArrayList<>();
        // A rank title shows when the rank is reached or the journal already holds it, so a title
        // kept without the rank still appears.
        for (int r = 1; r <= 3; r++) {
            String title = switch (r) {
                case 1 -> "angel_instructor";
                case 2 -> "angel_guardian";
                default -> "angel_emissary";
            };
            if (rank >= r || AngelJournal.hasTitle(player, title))
                titles.add(Component.m_237113_("- ").m_7220_(
                        Component.m_237115_("regalia.cysator.title." + title)));
        }
        if (titles.isEmpty()) titles.add(t("ledger.titles.none"));
        entries.add(entry("titles", t("ledger.titles"), null, 0, rank <= 0, titles, List.of(), List.of()));

        // Each universe's angel and its lesson.
        int taught = stage >= 1 ? AngelPath.teacher(player) : 0;
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            var domain = Domains.of(universe);
            // Universe 7 is the home entry: its lessons are never checked, so it counts as known
            // only when it is also the teacher's universe.
            boolean home = universe == 7, given = universe == taught;
            boolean known = given || (!home && Lessons.learned(player, universe));
            List<Component> lines = new ArrayList<>();
            if (home) {
                lines.add(t("ledger.angel_home", domain.angel().display()));
            } else {
                var lesson = Lessons.entry(universe);
                // A universe with no lesson shows an empty name and no ask line.
                lines.add(t("ledger.lesson", lesson == null ? Component.m_237119_() : lesson.name()));
                if (lesson != null) lines.add(lesson.ask());
            }
            lines.add(t("ledger.gift", t("signature." + universe + ".gift")));
            lines.add(t("signature." + universe + ".line", domain.angel().display()));
            Component badge = given ? t("badge.teacher")
                    : home ? t("badge.home") : t(known ? "badge.learned" : "badge.not_yet");
            entries.add(entry("u" + universe, t("ledger.angel", universe, domain.angel().display()),
                    badge, known ? 1 : 0, !known, lines, List.of(), List.of()));
        }

        int count = Lessons.count(player);
        // The bar fills as the lesson count over 11, so 5 lessons fill about 0.45.
        return new AngelCareerS2CPacket.Page(PAGE_LEDGER, entries, t("bar.lessons"),
                count / 11f, t("bar.lessons_text", count, 11));
    }

    /** The item's display name, or the raw id when it is unknown. */
    private static Component dishName(String id) {
        // A malformed id makes the parse throw; the exception is swallowed and the raw id is shown
        // instead.
        try {
            ResourceLocation key = ResourceLocation.m_135820_(id);
            Item item = key == null ? null
                    : ForgeRegistries.ITEMS.getValue(key);
            // A missing item, or one equal to Items.f_41852_, counts as unknown and falls through
            // to the raw id.
            if (item != null && item != Items.f_41852_)
                return item.m_41466_();
        } catch (RuntimeException ignored) { }
        return Component.m_237113_(id);
    }

    /* ---- small reads the service and the screen share ---------------------- */

    /** Whether the player is near Whis's chamber. */
    public static boolean whisNear(ServerPlayer player) {
        // Delegates to GodChamber.nearWhis.
        return GodChamber.nearWhis(player);
    }

    /** The journal's base TP. */
    public static long journalBase(ServerPlayer player) {
        // Delegates to Journal.baseTp.
        return Journal.baseTp(player);
    }
}

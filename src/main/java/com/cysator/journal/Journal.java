/*
 * Keeps each player's Journal state, counts progress toward its pages, pays TP rewards and builds
 * the page packets sent to the client. State is loaded once per player id into a shared cache by
 * of(), which also upgrades old stores, sets the first day and settles breath. Changes mark the
 * state dirty, and flush() writes it back and records rankings on save, on logout and every 600
 * ticks. progress() is the entry point for counted activity; view() assembles a shared header plus
 * one page body.
 */
package com.cysator.journal;

import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.RosterRewardPolicy;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.JournalToastS2CPacket;
import com.cysator.net.JournalViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.quest.QuestReward;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Journal hub: per-player state, progress counting, TP payouts and the page views.
 *
 * Progress is only counted after a character is created.
 *
 * State is one NBT compound at {@code PlayerPersisted.CysaTorJournal}, kept in a per-player cache
 * and written back by {@link #flush} when it changes.
 *
 * Pages: LEGEND, DISCIPLINES, WRITS, NEMESIS, VOYAGES, REGALIA, HALL.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Journal {

    /**
     * Page indices as used by view() and the commands; any other number below PAGES falls to the
     * Legend body.
     */
    public static final int LEGEND = 0;
    public static final int DISCIPLINES = 1;
    public static final int WRITS = 2;
    public static final int NEMESIS = 3;
    public static final int VOYAGES = 4;
    public static final int REGALIA = 5;
    public static final int HALL = 6;
    /**
     * Upper bound for page numbers: view() treats any page not in 0..PAGES-1 as LEGEND.
     */
    public static final int PAGES = 7;

    private static final String ROOT = "CysaTorJournal";

    /** The layout generation this build writes; older stores are converted once in {@link #of}. */
    private static final int LAYOUT = 2;

    /** Per-player cache of the loaded state. */
    private static final Map<UUID, State> CACHE = new HashMap<>();

    /** Set while {@link #grantTp} pays, so the {@code TP_GAINED} progress it causes is not counted. */
    private static boolean granting;

    /** Offset in days added to {@link #today()}. */
    public static long dayShift;

    /** Stand-in fighter that {@link #fighter} resolves when no online player has the id. */
    public static ServerPlayer testFighter;

    private Journal() {
    }

    /** Local days since the epoch, plus {@link #dayShift}. */
    public static long today() {
        return LocalDate.now().toEpochDay() + dayShift;
    }

    // ============================== STATE ==============================

    /** One daily lesson: an id with a current count and a goal of at least 1. */
    public static final class Entry {
        public final String id;
        public final int goal;
        public int have;

        public Entry(String id, int goal) {
            this.id = id;
            // A stored or requested goal of 0 or less becomes 1, so done() always needs at least
            // one counted step.
            this.goal = Math.max(1, goal);
        }

        public boolean done() {
            return this.have >= this.goal;
        }
    }

    public static final class State {
        /** If this is below {@link #LAYOUT}, {@link #of} converts the store once and marks it
         *  current. A store without the key reads as 0. */
        int layout;
        /** The ticket total an old store held, until {@link #of} converts it. */
        int oldTickets;
        public String title = "";
        public int best;
        public final Map<String, Long> totals = new HashMap<>();

        public CompoundTag rival = new CompoundTag();
        public long renown;
        public final int[] rays = new int[13];
        public CompoundTag deeds = new CompoundTag();
        public ListTag lines = new ListTag();
        public long firstDay = Long.MIN_VALUE;

        // regimen: cycle id, grade, step, and the daily lesson.
        public String regimen = "";
        public int grade;
        public int step;
        public Entry lesson;
        // breath: banked sittings 0..3, and when the next one lands (epoch ms).
        public int breath = 3;
        public long breathAt;

        public CompoundTag seals = new CompoundTag();
        public CompoundTag writs = new CompoundTag();
        public CompoundTag voyages = new CompoundTag();
        public long relics;
        public int starmarks;
        public String trim = "";
        public String trail = "";

        public CompoundTag owned = new CompoundTag();
        public CompoundTag seen = new CompoundTag();
        public long omenDay = Long.MIN_VALUE;

        /** Not persisted; {@link #flush} only writes the state while this is set. */
        boolean dirty;

        public long total(Missions.Trigger trigger) {
            // Totals are keyed by the trigger's enum name, so renaming a constant orphans its
            // stored count; a trigger never counted reads 0.
            return this.totals.getOrDefault(trigger.name(), 0L);
        }

        void count(Missions.Trigger trigger, long amount) {
            // Adds to the running total, creating it on first use, and marks the state for the
            // next flush.
            this.totals.merge(trigger.name(), amount, Long::sum);
            this.dirty = true;
        }

        public void touch() {
            this.dirty = true;
        }
    }

    /** Reads the stored state from the player's persistent data. */
    private static State read(ServerPlayer player) {
        // The journal lives two levels down, under PlayerPersisted and then ROOT; write() and
        // forget() use the same path.
        CompoundTag tag = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
        State s = new State();
        s.layout = tag.m_128451_("V");
        s.title = tag.m_128461_("Title");
        s.best = tag.m_128451_("Best");
        s.oldTickets = tag.m_128451_("Tickets");
        CompoundTag totals = tag.m_128469_("Totals");
        for (String key : totals.m_128431_()) {
            s.totals.put(key, totals.m_128454_(key));
        }
        s.rival = tag.m_128469_("Rival").m_6426_();
        s.rival.m_128473_("Bounty"); // the bounty is no longer kept
        s.renown = tag.m_128454_("Renown");
        int[] rays = tag.m_128465_("Rays");
        // Copies at most 13 stored values: a shorter stored array leaves the remaining rays at 0,
        // a longer one is cut off.
        System.arraycopy(rays, 0, s.rays, 0, Math.min(rays.length, s.rays.length));
        s.deeds = tag.m_128469_("Deeds").m_6426_();
        s.lines = tag.m_128437_("Lines", 10).m_6426_();
        // A store without FirstDay gives MIN_VALUE, which of() then replaces with today().
        s.firstDay = tag.m_128441_("FirstDay") ? tag.m_128454_("FirstDay") : Long.MIN_VALUE;
        s.regimen = tag.m_128461_("Regimen");
        s.grade = tag.m_128451_("Grade");
        s.step = tag.m_128451_("Step");
        if (tag.m_128441_("Lesson")) {
            CompoundTag l = tag.m_128469_("Lesson");
            s.lesson = new Entry(l.m_128461_("Id"), l.m_128451_("Goal"));
            s.lesson.have = l.m_128451_("Have");
        }
        // Breath is clamped to 0..3 on load; a store without the key starts with all 3 sittings
        // banked.
        s.breath = tag.m_128441_("Breath") ? Math.max(0, Math.min(3, tag.m_128451_("Breath"))) : 3;
        s.breathAt = tag.m_128454_("BreathAt");
        s.seals = tag.m_128469_("Seals").m_6426_();
        s.writs = tag.m_128469_("Writs").m_6426_();
        s.voyages = tag.m_128469_("Voyages").m_6426_();
        s.relics = tag.m_128454_("Relics");
        s.starmarks = tag.m_128451_("Starmarks");
        s.trim = tag.m_128461_("Trim");
        s.trail = tag.m_128461_("Trail");
        s.owned = tag.m_128469_("Owned").m_6426_();
        s.seen = tag.m_128469_("Seen").m_6426_();
        s.omenDay = tag.m_128441_("OmenDay") ? tag.m_128454_("OmenDay") : Long.MIN_VALUE;
        return s;
    }

    private static void write(ServerPlayer player, State s) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("V", s.layout);
        tag.m_128359_("Title", s.title);
        tag.m_128405_("Best", s.best);
        CompoundTag totals = new CompoundTag();
        // Each trigger total is written as a long under its trigger name, mirroring how read()
        // loads them.
        s.totals.forEach(totals::m_128356_);
        tag.m_128365_("Totals", totals);
        tag.m_128365_("Rival", s.rival.m_6426_());
        tag.m_128356_("Renown", s.renown);
        tag.m_128385_("Rays", s.rays.clone());
        tag.m_128365_("Deeds", s.deeds.m_6426_());
        tag.m_128365_("Lines", s.lines.m_6426_());
        tag.m_128356_("FirstDay", s.firstDay);
        tag.m_128359_("Regimen", s.regimen);
        tag.m_128405_("Grade", s.grade);
        tag.m_128405_("Step", s.step);
        // With no lesson the key is left out entirely, so read() leaves lesson null on the next
        // load.
        if (s.lesson != null) {
            CompoundTag l = new CompoundTag();
            l.m_128359_("Id", s.lesson.id);
            l.m_128405_("Goal", s.lesson.goal);
            l.m_128405_("Have", s.lesson.have);
            tag.m_128365_("Lesson", l);
        }
        tag.m_128405_("Breath", s.breath);
        tag.m_128356_("BreathAt", s.breathAt);
        tag.m_128365_("Seals", s.seals.m_6426_());
        tag.m_128365_("Writs", s.writs.m_6426_());
        tag.m_128365_("Voyages", s.voyages.m_6426_());
        tag.m_128356_("Relics", s.relics);
        tag.m_128405_("Starmarks", s.starmarks);
        tag.m_128359_("Trim", s.trim);
        tag.m_128359_("Trail", s.trail);
        tag.m_128365_("Owned", s.owned.m_6426_());
        tag.m_128365_("Seen", s.seen.m_6426_());
        tag.m_128356_("OmenDay", s.omenDay);

        CompoundTag data = player.getPersistentData();
        CompoundTag play = data.m_128469_("PlayerPersisted");
        // The whole journal compound is replaced, so any key not written above is dropped from the
        // store.
        play.m_128365_(ROOT, tag);
        data.m_128365_("PlayerPersisted", play);
        // Cleared only after a full write, so flush() skips this state until something changes it
        // again.
        s.dirty = false;
    }

    public static State of(ServerPlayer player) {
        // Reads NBT only on the first access for this player id; later calls reuse the cached
        // object until logout, reload() or forget() drops it.
        State s = CACHE.computeIfAbsent(player.m_20148_(), id -> read(player));
        if (s.layout < LAYOUT) {
            s.layout = LAYOUT;
            // Conversion runs before oldTickets is zeroed, so Renown.convert sees the old ticket
            // total exactly once.
            Renown.convert(player, s, s.oldTickets);
            Rival.renamed(player, s);
            s.oldTickets = 0;
            s.dirty = true;
        }
        // A first day in the future, as after dayShift is lowered, is pulled back to today so day
        // counts stay non-negative.
        if (s.firstDay == Long.MIN_VALUE || s.firstDay > today()) {
            s.firstDay = today();
            s.dirty = true;
        }
        Regimens.breathe(s); // settle any breath due since the last look
        return s;
    }

    /** Persists a dirty store and records it on the rankings. */
    static void flush(ServerPlayer player) {
        State s = CACHE.get(player.m_20148_());
        // Rankings are only recorded on a real write; an unchanged state leaves both the NBT and
        // the rankings untouched.
        if (s != null && s.dirty) {
            write(player, s);
            Rankings.record(player, s);
        }
    }

    /** The cached state, or null if it is not loaded. */
    static State cached(UUID id) {
        return CACHE.get(id);
    }

    // ============================== GATES ==============================

    /** Whether the player has created a character, read from the stats capability. */
    public static boolean created(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    // ============================ PROGRESS =============================

    /** Counts only with the Journal on, after character creation, never for spectators, and never
     *  for our own reward. */
    public static void progress(ServerPlayer player, Missions.Trigger trigger, long amount) {
        // The && binds tighter than ||, so granting suppresses only TP_GAINED; other triggers
        // still count while a reward is being paid.
        if (amount <= 0 || player.m_5833_() || granting && trigger == Missions.Trigger.TP_GAINED) {
            return;
        }
        if (!SparkingServerConfig.journal()) {
            return;
        }
        if (!created(player)) {
            return;
        }
        State s = of(player);
        s.count(trigger, amount);
        Regimens.advance(player, s, trigger, amount);
        // After the generic count and regimen step, a few triggers feed other pages: landings
        // update whereabouts, event wins award renown for the current universe and advance writs,
        // dragon grants its deed.
        switch (trigger) {
            case LANDINGS -> Whereabouts.landed(player, s);
            case EVENTS_WON -> {
                Renown.award(player, Renown.Deed.EVENT, Integer.toString(Whereabouts.universe(player)));
                Writs.eventWon(player, s);
            }
            case DRAGON -> Renown.award(player, Renown.Deed.DRAGON);
            default -> {
            }
        }
    }

    public static void tournamentWon(ServerPlayer player) {
        // Renown is awarded even when progress() returned early, for example with the Journal off
        // or before character creation.
        progress(player, Missions.Trigger.TOURNAMENTS, 1L);
        Renown.award(player, Renown.Deed.TOURNAMENT);
    }

    // ============================== FOES ===============================

    /** The TP a foe is worth, from the player's true battle power (at least 100). */
    public static long foeTp(ServerPlayer player) {
        // Battle power below 100 is lifted to 100 before looking up the base reward, which is
        // tripled and rounded, with 1 as the floor.
        long power = Math.max(100L, BattlePowerApply.trueValue(player));
        return Math.max(1L, Math.round(RosterRewardPolicy.base(power) * 3.0));
    }

    /** {@link #foeTp} scaled by the configured journal pay percent. */
    public static long baseTp(ServerPlayer player) {
        // Example: foeTp of 301 at a pay percent of 50 gives 301 × 50 / 100 = 150.5, rounded to
        // 151; any result below 1 becomes 1.
        return Math.max(1L, Math.round(foeTp(player) * SparkingServerConfig.journalPayPercent()
                / 100.0));
    }

    /** A TP figure with grouping separators. */
    public static String figure(long tp) {
        // Locale.ROOT fixes the grouping to commas regardless of server locale, so 1234567 becomes
        // "1,234,567".
        return String.format(Locale.ROOT, "%,d", tp);
    }

    /** Pays TP through {@link QuestReward#exact}, capped at {@code Integer.MAX_VALUE}, with
     *  {@link #granting} set so the payout is not counted as progress. */
    public static void grantTp(ServerPlayer player, long tp) {
        if (tp <= 0) {
            return;
        }
        // The flag must be set before the payout so a TP_GAINED progress call raised inside it
        // returns early; finally resets it even if the payout throws.
        granting = true;
        try {
            QuestReward.exact(() -> StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(s -> {
                // Amounts above the int range are cut down: a 3,000,000,000 TP reward pays
                // 2,147,483,647. The stats sync then goes to the player and everyone tracking
                // them.
                s.getResources().addTrainingPoints(Math.min((long) Integer.MAX_VALUE, tp), false);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            }));
        } finally {
            granting = false;
        }
    }

    // ============================= DELIVERY =============================

    /** Sends a journal toast; null strings are sent as empty. */
    public static void toast(ServerPlayer player, int kind, String id, int amount, int colour, String line) {
        UltraNetwork.toPlayer(player,
                new JournalToastS2CPacket(kind, id == null ? "" : id, amount, colour, line == null ? "" : line));
    }

    private static CompoundTag head(ServerPlayer player, State s) {
        CompoundTag head = new CompoundTag();
        // Rank is 1-based: RANKS[rank - 1] is the threshold already reached, and RankNext is -1
        // once the last rank is held.
        int rank = Renown.rank(s);
        head.m_128356_("Renown", s.renown);
        head.m_128405_("Rank", rank);
        head.m_128356_("RankAt", Renown.RANKS[rank - 1]);
        head.m_128356_("RankNext", rank >= Renown.RANKS.length ? -1L : Renown.RANKS[rank]);
        head.m_128405_("Charted", Renown.charted(s));
        head.m_128405_("Breath", s.breath);
        // Seconds until the next sitting, 0 when all three are banked; for example breathAt 90,500
        // ms ahead gives 90, and a time already passed gives 0.
        head.m_128405_("BreathIn", s.breath >= 3
                ? 0 : (int) Math.max(0, (s.breathAt - System.currentTimeMillis()) / 1000));
        head.m_128405_("Starmarks", s.starmarks);
        head.m_128359_("Title", s.title);
        head.m_128405_("Day", Renown.day(s));
        head.m_128405_("Here", Whereabouts.universe(player));
        head.m_128359_("Omen", Omens.id(player.f_8924_));
        head.m_128379_("Ready", s.lesson != null && s.lesson.done()); // a finished lesson is waiting
        return head;
    }

    private static CompoundTag legend(ServerPlayer player, State s) {
        CompoundTag body = new CompoundTag();
        body.m_128385_("Rays", s.rays.clone());
        body.m_128365_("Lines", s.lines.m_6426_());
        // per-universe faction rank and world count, indexed 1..12
        int[] standing = new int[13];
        int[] worlds = new int[13];
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            standing[u] = Factions.rank(Writs.standing(s, u));
            worlds[u] = Whereabouts.worlds(s, u);
        }
        body.m_128385_("Standing", standing);
        body.m_128385_("Worlds", worlds);
        return body;
    }

    public static JournalViewS2CPacket view(ServerPlayer player, boolean open, int page, int mode, Component line) {
        State s = of(player);
        // An out-of-range page such as -1 or 9 opens the Legend, and the packet carries the page
        // actually shown so the client can follow it.
        int viewPage = page >= 0 && page < Journal.PAGES ? page : LEGEND;
        CompoundTag body = switch (viewPage) {
            case DISCIPLINES -> Regimens.view(player, s);
            case WRITS -> Writs.view(player, s, mode);
            case NEMESIS -> Rival.view(player, s);
            case VOYAGES -> Voyages.view(player, s);
            case REGALIA -> Regalia.view(player, s);
            case HALL -> Rankings.view(player, s, mode);
            default -> legend(player, s);
        };
        return new JournalViewS2CPacket(open, viewPage, head(player, s), body, line);
    }

    // ============================= SETTLE ==============================

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State s = of(player);
        // of() may have converted the store or set the first day; flushing here saves that before
        // anything else happens.
        flush(player); // persists any conversion done by of()
        // Recorded unconditionally, so the rankings hold this player even when flush() found
        // nothing dirty.
        Rankings.record(player, s);
        player.refreshDisplayName();
        Regalia.sync(player);
        // With the Journal off the state is still loaded, ranked and its regalia synced, but no
        // login progress, writs or omens run.
        if (!SparkingServerConfig.journal()) {
            return;
        }
        if (created(player)) {
            Whereabouts.seen(player, s);
            Writs.login(player, s);
            Omens.dawn(player, s, true);
            if (s.breath > 0 && !s.regimen.isEmpty()) {
                // Toast kind 3 reports the banked sittings, and only when a regimen has been
                // chosen.
                toast(player, 3, "", s.breath, 0, "");
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            flush(player);
            // Removed after the flush, so the next login reads the state back from NBT.
            CACHE.remove(player.m_20148_());
        }
    }

    /** Writes a dirty state when the player's data is saved. */
    @SubscribeEvent
    public static void onSave(PlayerEvent.SaveToFile event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            flush(player);
        }
    }

    /** Once per 30 s: settle breath and omens for online players with a loaded state, and flush
     *  every online player's dirty state. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs on the end phase of every 600th tick; at 20 ticks a second that is the 30 s the
        // comment above gives.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 600 != 0) {
            return;
        }
        boolean on = SparkingServerConfig.journal();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            State s = CACHE.get(player.m_20148_());
            // Players whose state was never loaded are skipped here; flush() below is a no-op for
            // them.
            if (s != null && on) {
                // breathe() returns how many sittings it banked; the toast is only sent when at
                // least one arrived and a regimen is set.
                int banked = Regimens.breathe(s);
                if (banked > 0 && !s.regimen.isEmpty()) {
                    toast(player, 3, "", s.breath, 0, "");
                }
                Omens.dawn(player, s, false);
            }
            flush(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The cache is emptied without writing; states are expected to have been flushed by the
        // logout and save handlers.
        CACHE.clear();
    }

    /** The online player with this id, else {@link #testFighter} if it has the id, else null. */
    static ServerPlayer fighter(MinecraftServer server, UUID id) {
        // With no server only the test fighter can match the id.
        ServerPlayer p = server == null ? null : server.m_6846_().m_11259_(id);
        if (p != null) return p;
        return Journal.testFighter != null && Journal.testFighter.m_20148_().equals(id) ? Journal.testFighter : null;
    }

    // ============================== EDGES ===============================

    /** Discards this player's journal, both cached and stored. */
    public static void forget(ServerPlayer player) {
        // The cache entry goes first so a later flush cannot write the old state back; the next
        // of() reads an empty store and runs the layout conversion on it.
        CACHE.remove(player.m_20148_());
        CompoundTag data = player.getPersistentData();
        CompoundTag play = data.m_128469_("PlayerPersisted");
        play.m_128473_(ROOT);
        data.m_128365_("PlayerPersisted", play);
    }

    /** Writes the cached state out and drops it, so the next access reads it back from NBT. */
    public static void reload(ServerPlayer player) {
        // Writes even when not dirty, which also clears the dirty flag, then drops the entry so
        // the next access reads the stored copy.
        State s = CACHE.get(player.m_20148_());
        if (s != null) {
            write(player, s);
        }
        CACHE.remove(player.m_20148_());
    }
}

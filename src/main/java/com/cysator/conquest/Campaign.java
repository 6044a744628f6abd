/*
 * Holds the full state of one conquest campaign as plain numbers, strings, ids and two small
 * record types, and converts it to and from a CompoundTag. The act in play is read from plan at
 * index step, and that index is clamped so a bad step never runs past the array. Tracked hostiles
 * live in the foes map keyed by entity id, and sites live in an ordered list. save writes each
 * persisted field under its own name, and load reads it back with the same key. load also
 * normalises the data: tier stays at least 1, an empty plan keeps the default, a wave caught
 * arriving is rolled back, and every loaded campaign starts paused.
 */
package com.cysator.conquest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * One conquest campaign fought over a planet.
 *
 * <p>A campaign runs the acts in its {@link #plan} in order. State is kept to plain fields and
 * lists of positions and ids, so the whole object round-trips through NBT without persisting any
 * entity.
 */
public final class Campaign {

    // ---------------------------------------------------------------------------------------
    // Acts. The plan is a sequence of these; a campaign runs them in order.
    // ---------------------------------------------------------------------------------------

    public static final int LANDFALL = 0;
    /**
     * Acts are stored in plan as plain ints, and the default plan leaves out DEFENCES, so that act
     * only runs when a plan names it.
     */
    public static final int DEFENCES = 1;
    public static final int CHAMPION = 2;
    public static final int CLAIM    = 3;

    /** Objective kinds. */
    public static final int HOLD    = 0;
    public static final int REPEL   = 1;
    public static final int DESTROY = 2;
    public static final int SLAY    = 3;
    public static final int DUEL    = 4;
    public static final int PLANT   = 5;

    /** Wave phases. */
    public static final int REST     = 0;
    /**
     * load compares waveState against this value to roll back a wave that was saved halfway
     * through arriving.
     */
    public static final int ARRIVING = 1;
    public static final int FIGHT    = 2;

    /** Roles of the hostiles a campaign tracks. */
    public static final int TROOP = 0, SQUAD = 1, LIEUTENANT = 2, THE_CHAMPION = 3, PROP = 4;

    /** Progress states. */
    public static final int DORMANT = 0, AWAKE = 1, DONE = 2;

    /** The planet this campaign is fought over — its key. */
    public final long planet;
    /** The faction, as an ordinal. */
    public int faction;
    /** The campaign's tier; never below {@code 1}. */
    public int tier = 1;
    /** The campaign's mode. */
    public int mode;
    /** The universe the planet answers to, and its population band. */
    public int universe = 7, band;
    /** The body kind and its palette. */
    public int bodyKind, palette;
    /** Seeds the composition of this campaign's force. */
    public long seed;
    /** The player to credit, if there is one. */
    public UUID leader;
    /**
     * Written on every save, unlike leader, which is only written when it is not null.
     */
    public String leaderName = "";
    /** The level the campaign is played in. */
    public String world = "";

    /**
     * Any takeover fails the liberation() test, whatever the mode or faction.
     */
    public boolean takeover;

    // ---------------------------------------------------------------------------------------
    // Progress.
    // ---------------------------------------------------------------------------------------

    /** The acts to run, and the index of the current one. */
    public int[] plan = {LANDFALL, CHAMPION, CLAIM};
    /**
     * Index into plan; act() and load both clamp it to 0..plan.length-1, so a step that overruns
     * keeps returning the last act.
     */
    public int step;
    public int objective;
    /**
     * load schedules a rolled-back wave as clock + 40, so nextAt is kept on the same tick scale as
     * clock.
     */
    public int clock;
    /** Hostiles put down this campaign. */
    public int kills;

    /** The assault area's anchor block. */
    public int zoneX, zoneY, zoneZ;

    /** Defensive wave progress. */
    public int wave, waves, waveState, waveSize;
    public int nextAt;

    /** Timed defence. */
    public int holdTicks, holdGoal;

    /**
     * Saved and loaded in list order, so each site keeps its position across a round trip.
     */
    public final List<Site> sites = new ArrayList<>();

    /** Every tracked hostile, by entity id. */
    public final Map<UUID, Foe> foes = new LinkedHashMap<>();

    /** Hostiles this campaign has written off. */
    public final Set<UUID> writtenOff = new HashSet<>();

    /** The champion, once spawned. */
    public UUID champion;
    /**
     * When no value has been set these stay empty strings, and load reads a missing key back as an
     * empty string.
     */
    public String championType = "";
    public String championTitle = "";
    public String championRole = "";
    public boolean shielded;
    public boolean called;
    public boolean surged;
    /**
     * championMissing, championWait and plantTicks are not written by save, so they restart at 0
     * after every load.
     */
    public int championMissing;
    public int championWait;
    public int pendingStatus;
    public boolean pendingHeroic;
    public boolean championFell;
    public int plantTicks;

    public int claimWait;

    /** The flag position for the claim. */
    public int flagX, flagY, flagZ;

    /** Set on load; the campaign starts out paused. */
    public boolean paused;
    /**
     * Not written by save, so it is 0 on every freshly loaded campaign.
     */
    public int absent;

    // ---------------------------------------------------------------------------------------
    // Scaling (see ConquestScaling).
    // ---------------------------------------------------------------------------------------

    public int kind;
    /**
     * turned is saved but turnAt is not, so after a load turned keeps its value while turnAt reads
     * 0.
     */
    public int turnAt;
    public boolean turned;
    /** Defaults to {@code 1} when absent from the saved tag. */
    public int scaling = 1;
    /**
     * load replaces both objects from their sub-tags; floor is stored under the key anchorFloor,
     * not floor.
     */
    public ConquestScaling.Anchor anchor = new ConquestScaling.Anchor(), floor = new ConquestScaling.Anchor();
    public double peakBlow;
    public String anchorName = "";
    public UUID anchorId;
    /**
     * Not written by save, so it starts at 0 after a load.
     */
    public int anchorStamp;

    // ---------------------------------------------------------------------------------------
    // The party.
    // ---------------------------------------------------------------------------------------

    /** Players counted as the campaign's party. */
    public final Set<UUID> party = new HashSet<>();

    /**
     * Not written by save, so it is null after a load and stays null until something assigns it.
     */
    public CompoundTag championFit;

    /** The most recent problem reported, and how many there have been. */
    public String lastTrouble = "";
    public int troubles;

    /**
     * Like lastTrouble and troubles, these counters and arrived are not saved, so each load starts
     * them from their initial values.
     */
    public int waveTries, summonTries, summonFails;
    public int waveMark;

    public int arrived;

    /**
     * Only planet is fixed here; every other field keeps its declared default until load or a
     * caller sets it.
     */
    public Campaign(long planet) {
        this.planet = planet;
    }

    /** The act now in the field. */
    public int act() {
        // The clamp sends an overrun step to the last act and a negative step to the first. For
        // example, plan {0, 2, 3} with step 5 gives index 2, which is 3 (CLAIM).
        return plan[Math.max(0, Math.min(plan.length - 1, step))];
    }

    /** The centre of the assault area's anchor block. */
    public Vec3 zone() {
        // Adds 0.5 on x and z to reach the block's horizontal centre but keeps y at the block's
        // base. For example, block (10, 64, -3) gives (10.5, 64, -2.5).
        return new Vec3(zoneX + 0.5, zoneY, zoneZ + 0.5);
    }

    public Vec3 flag() {
        // Uses the same centring as zone(), applied to the flag block.
        return new Vec3(flagX + 0.5, flagY, flagZ + 0.5);
    }

    /** Whether this campaign is a liberation: not a takeover, mode {@code 0}, faction {@code 2} or {@code 0}. */
    public boolean liberation() {
        // All three conditions must hold: faction 2, mode 0 and no takeover is a liberation, while
        // the same values with mode 1 are not.
        return !takeover && mode == 0 && (faction == 2 || faction == 0);
    }

    /** Tracked hostiles of a given role. */
    public int count(int role) {
        // Scans every tracked foe, so the cost grows with the size of the map; a role no foe has
        // gives 0.
        int n = 0;
        for (Foe f : foes.values()) {
            if (f.role == role) n++;
        }
        return n;
    }

    public int sitesDone() {
        // Counts only sites in state DONE; an empty site list gives 0.
        int n = 0;
        for (Site s : sites) {
            if (s.state == DONE) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Persistence.
    // ---------------------------------------------------------------------------------------

    public CompoundTag save() {
        // Optional ids (leader, site core, champion, anchorId) are written only when they are not
        // null, so load can test for the key and restore null.
        CompoundTag t = new CompoundTag();
        t.m_128356_("planet", planet);
        t.m_128405_("faction", faction);
        t.m_128405_("tier", tier);
        t.m_128405_("mode", mode);
        t.m_128405_("universe", universe);
        t.m_128405_("band", band);
        t.m_128405_("bodyKind", bodyKind);
        t.m_128405_("palette", palette);
        t.m_128356_("seed", seed);
        if (leader != null) t.m_128362_("leader", leader);
        t.m_128359_("leaderName", leaderName);
        t.m_128359_("world", world);
        t.m_128379_("takeover", takeover);
        t.m_128385_("plan", plan);
        t.m_128405_("step", step);
        t.m_128405_("objective", objective);
        t.m_128405_("clock", clock);
        t.m_128405_("kills", kills);
        t.m_128405_("zoneX", zoneX);
        t.m_128405_("zoneY", zoneY);
        t.m_128405_("zoneZ", zoneZ);
        t.m_128405_("wave", wave);
        t.m_128405_("waves", waves);
        t.m_128405_("waveState", waveState);
        t.m_128405_("waveSize", waveSize);
        t.m_128405_("nextAt", nextAt);
        t.m_128405_("holdTicks", holdTicks);
        t.m_128405_("holdGoal", holdGoal);
        ListTag sl = new ListTag();
        for (Site s : sites) {
            CompoundTag c = new CompoundTag();
            c.m_128405_("x", s.x);
            c.m_128405_("y", s.y);
            c.m_128405_("z", s.z);
            c.m_128405_("kind", s.kind);
            c.m_128405_("state", s.state);
            if (s.core != null) c.m_128362_("core", s.core);
            sl.add(c);
        }
        t.m_128365_("sites", sl);
        ListTag fl = new ListTag();
        // Each foe becomes a compound that carries its UUID as the id key. load puts the entries
        // back in list order, so the LinkedHashMap keeps its insertion order across a save and
        // load.
        for (Map.Entry<UUID, Foe> e : foes.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("id", e.getKey());
            c.m_128405_("role", e.getValue().role);
            c.m_128405_("site", e.getValue().site);
            c.m_128356_("at", e.getValue().at);
            c.m_128405_("unseen", e.getValue().unseen);
            fl.add(c);
        }
        t.m_128365_("foes", fl);
        ListTag wl = new ListTag();
        // Each id is wrapped in a compound under id, which is the shape load checks for before it
        // adds the id.
        for (UUID id : writtenOff) { CompoundTag c = new CompoundTag(); c.m_128362_("id", id); wl.add(c); }
        t.m_128365_("writtenOff", wl);
        if (champion != null) t.m_128362_("champion", champion);
        t.m_128359_("championType", championType);
        t.m_128359_("championTitle", championTitle);
        t.m_128359_("championRole", championRole);
        t.m_128379_("shielded", shielded);
        t.m_128379_("called", called);
        t.m_128379_("surged", surged);
        t.m_128405_("pendingStatus", pendingStatus);
        t.m_128379_("pendingHeroic", pendingHeroic);
        t.m_128379_("championFell", championFell);
        t.m_128405_("claimWait", claimWait);
        t.m_128405_("flagX", flagX);
        t.m_128405_("flagY", flagY);
        t.m_128405_("flagZ", flagZ);
        t.m_128405_("kind", kind);
        t.m_128379_("turned", turned);
        t.m_128405_("scaling", scaling);
        t.m_128365_("anchor", anchor.save());
        t.m_128365_("anchorFloor", floor.save());
        t.m_128347_("peakBlow", peakBlow);
        t.m_128359_("anchorName", anchorName);
        if (anchorId != null) t.m_128362_("anchorId", anchorId);
        ListTag pl = new ListTag();
        for (UUID id : party) { CompoundTag c = new CompoundTag(); c.m_128362_("id", id); pl.add(c); }
        t.m_128365_("party", pl);
        return t;
    }

    public static Campaign load(CompoundTag t) {
        Campaign c = new Campaign(t.m_128454_("planet"));
        c.faction = t.m_128451_("faction");
        // Clamped so a zero or missing tier reads back as 1, keeping the tier rule.
        c.tier = Math.max(1, t.m_128451_("tier"));
        c.mode = t.m_128451_("mode");
        // A tag without universe loads as 0, not the field default of 7.
        c.universe = t.m_128451_("universe");
        c.band = t.m_128451_("band");
        c.bodyKind = t.m_128451_("bodyKind");
        c.palette = t.m_128451_("palette");
        c.seed = t.m_128454_("seed");
        c.leader = t.m_128403_("leader") ? t.m_128342_("leader") : null;
        c.leaderName = t.m_128461_("leaderName");
        c.world = t.m_128461_("world");
        c.takeover = t.m_128471_("takeover");
        int[] plan = t.m_128465_("plan");
        // A missing or empty plan leaves the default three-act plan in place, so act() always has
        // an entry to return.
        if (plan.length > 0) c.plan = plan;
        // Clamped against the plan actually chosen. For example, a saved step of 4 with the
        // default three-act plan becomes 2.
        c.step = Math.max(0, Math.min(c.plan.length - 1, t.m_128451_("step")));
        c.objective = t.m_128451_("objective");
        c.clock = t.m_128451_("clock");
        c.kills = t.m_128451_("kills");
        c.zoneX = t.m_128451_("zoneX");
        c.zoneY = t.m_128451_("zoneY");
        c.zoneZ = t.m_128451_("zoneZ");
        c.wave = t.m_128451_("wave");
        c.waves = t.m_128451_("waves");
        c.waveState = t.m_128451_("waveState");
        c.waveSize = t.m_128451_("waveSize");
        c.nextAt = t.m_128451_("nextAt");
        c.holdTicks = t.m_128451_("holdTicks");
        c.holdGoal = t.m_128451_("holdGoal");
        // Asks for a list of compound tags (type 10); if the key is absent the list is empty and
        // the loop does nothing.
        ListTag sl = t.m_128437_("sites", 10);
        for (int i = 0; i < sl.size(); i++) {
            CompoundTag ct = sl.m_128728_(i);
            Site s = new Site();
            s.x = ct.m_128451_("x"); s.y = ct.m_128451_("y"); s.z = ct.m_128451_("z");
            s.kind = ct.m_128451_("kind"); s.state = ct.m_128451_("state");
            s.core = ct.m_128403_("core") ? ct.m_128342_("core") : null;
            c.sites.add(s);
        }
        ListTag fl = t.m_128437_("foes", 10);
        for (int i = 0; i < fl.size(); i++) {
            CompoundTag ft = fl.m_128728_(i);
            // An entry without an id is skipped, because the id is the only map key available.
            if (!ft.m_128403_("id")) continue;
            Foe f = new Foe();
            f.role = ft.m_128451_("role");
            f.site = ft.m_128451_("site");
            f.at = ft.m_128454_("at");
            f.unseen = ft.m_128451_("unseen");
            // If two entries share an id, the later one replaces the earlier in the map.
            c.foes.put(ft.m_128342_("id"), f);
        }
        ListTag wl = t.m_128437_("writtenOff", 10);
        for (int i = 0; i < wl.size(); i++) {
            if (wl.m_128728_(i).m_128403_("id")) c.writtenOff.add(wl.m_128728_(i).m_128342_("id"));
        }
        c.champion = t.m_128403_("champion") ? t.m_128342_("champion") : null;
        c.championType = t.m_128461_("championType");
        c.championTitle = t.m_128461_("championTitle");
        c.championRole = t.m_128461_("championRole");
        c.shielded = t.m_128471_("shielded");
        c.called = t.m_128471_("called");
        c.surged = t.m_128471_("surged");
        c.pendingStatus = t.m_128451_("pendingStatus");
        c.pendingHeroic = t.m_128471_("pendingHeroic");
        c.championFell = t.m_128471_("championFell");
        c.claimWait = t.m_128451_("claimWait");
        c.flagX = t.m_128451_("flagX");
        c.flagY = t.m_128451_("flagY");
        c.flagZ = t.m_128451_("flagZ");
        c.kind = t.m_128451_("kind");
        c.turned = t.m_128471_("turned");
        // The key check separates a missing value, which becomes 1, from a stored 0, which is
        // kept.
        c.scaling = t.m_128441_("scaling") ? t.m_128451_("scaling") : 1;
        c.anchor = ConquestScaling.Anchor.load(t.m_128469_("anchor"));
        c.floor = ConquestScaling.Anchor.load(t.m_128469_("anchorFloor"));
        c.peakBlow = t.m_128459_("peakBlow");
        c.anchorName = t.m_128461_("anchorName");
        c.anchorId = t.m_128403_("anchorId") ? t.m_128342_("anchorId") : null;
        ListTag pl = t.m_128437_("party", 10);
        for (int i = 0; i < pl.size(); i++) {
            if (pl.m_128728_(i).m_128403_("id")) c.party.add(pl.m_128728_(i).m_128342_("id"));
        }
        // A wave caught mid-arrival is rolled back and sent again shortly after loading.
        if (c.waveState == ARRIVING) {
            // For example, wave 3 saved while arriving at clock 500 becomes wave 2, resting, with
            // nextAt 540; wave 0 stays 0 because of the max.
            c.waveState = REST;
            c.wave = Math.max(0, c.wave - 1);
            c.nextAt = c.clock + 40;
        }
        c.paused = true; // campaigns always load paused
        return c;
    }

    /** The block position packed into a long. */
    static long pack(BlockPos pos) {
        // Delegates to BlockPos's own packed-long encoding of x, y and z.
        return pos.m_121878_();
    }

    // ---------------------------------------------------------------------------------------
    // Sub-records.
    // ---------------------------------------------------------------------------------------

    /** One hostile's ledger entry. */
    public static final class Foe {
        /** One of the {@code TROOP}/{@code SQUAD}/{@code LIEUTENANT}/{@code THE_CHAMPION}/{@code PROP} roles. */
        public int role;
        /** Which site it belongs to, or {@code -1}. */
        public int site = -1;
        public long at;
        public int unseen;
    }

    /** One site. */
    public static final class Site {
        public int x, y, z;
        public int kind;
        public int state;
        public UUID core;
        /**
         * Not written by save, so it restarts at 0 on every load.
         */
        public int waited;

        /**
         * Centres on x and z only, like zone() and flag().
         */
        public Vec3 centre() {
            return new Vec3(x + 0.5, y, z + 0.5);
        }
    }
}

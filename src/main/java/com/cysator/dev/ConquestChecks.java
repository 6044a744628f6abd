/*
 * Runs the conquest self-test once against a live server, then logs either one summary line or the
 * list of everything that failed. run calls four checks in a fixed order: the kinds of a world and
 * their rules, a campaign saved and loaded back, the scaling of foes by tier and party, and a live
 * campaign driven through Conquest's test hooks by a fake player standing on a planet of Noea's
 * surface dimension. Every check appends its failures to one shared problems list. Any exception
 * aborts the whole run with a single error line instead. The live campaign and the planet's mark
 * are dropped again in a finally block.
 */
package com.cysator.dev;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.conquest.Campaign;
import com.cysator.conquest.Conquest;
import com.cysator.conquest.ConquestData;
import com.cysator.conquest.ConquestKinds;
import com.cysator.conquest.ConquestScaling;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Self-test of the conquest campaigns: the kinds of a world, a campaign's saved form, the
 * scaling of its foes, and a live campaign run act by act on a fake player.
 */
public final class ConquestChecks {

    private ConquestChecks() {}

    /** A planet id no generated world has; the saved-data round trips use it and drop it again. */
    private static final long SCRATCH = 0x7E57_C0DE_0000_0001L;

    /**
     * Checks add to problems without stopping each other. Only a thrown Throwable ends the run
     * early, logged with its stack trace, so a partly run test never prints the success summary.
     */
    public static void run(MinecraftServer server) {
        var problems = new ArrayList<String>();
        String live;
        try {
            kinds(server, problems);
            saved(problems);
            scaling(problems);
            live = live(server, problems);
        } catch (Throwable e) {
            CysaTor.LOGGER.error("[SelfTest] Conquest could not be exercised: {}", e.toString(), e);
            return;
        }
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Conquest: the {} kinds of a world answer to their names and fit only "
                + "their factions, a forced kind is kept and wins over the roll; a campaign is saved and loaded "
                + "back whole and paused; foes grow with the tier and the party; {}", ConquestKinds.count(), live);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Conquest: {}", problems);
        }
    }

    /** The kinds: names both ways, which factions they fit, the roll, and a forced kind. */
    private static void kinds(MinecraftServer server, List<String> problems) {
        for (int kind = 0; kind < ConquestKinds.count(); kind++) {
            String key = ConquestKinds.key(kind);
            if (ConquestKinds.byKey(key) != kind || ConquestKinds.byKey(key.toUpperCase(java.util.Locale.ROOT)) != kind) {
                problems.add("the kind " + kind + " does not answer to its name '" + key + "'");
            }
        }
        if (ConquestKinds.byKey("no such kind") != -1 || !"none".equals(ConquestKinds.key(-1))) {
            problems.add("an unknown kind is taken for a known one");
        }
        // Saiyans take over worlds of factions 0 and 2, the elite only those of faction 2.
        if (!ConquestKinds.fits(ConquestKinds.SAIYAN, 0) || !ConquestKinds.fits(ConquestKinds.SAIYAN, 2)
                || ConquestKinds.fits(ConquestKinds.SAIYAN, 1) || !ConquestKinds.fits(ConquestKinds.ELITE, 2)
                || ConquestKinds.fits(ConquestKinds.ELITE, 0) || !ConquestKinds.fits(ConquestKinds.NONE, 3)) {
            problems.add("a kind fits a faction it must not, or misses one it must");
        }
        // The roll is the same every time, and only universes 6 and 7 roll a kind at all.
        for (long planet = 1; planet <= 40; planet++) {
            int first = ConquestKinds.natural(99L, planet, 2, 7);
            if (first != ConquestKinds.natural(99L, planet, 2, 7)) {
                problems.add("the kind a world rolls changes between two rolls");
                break;
            }
            if (ConquestKinds.natural(99L, planet, 2, 3) != ConquestKinds.NONE
                    || ConquestKinds.natural(99L, planet, 1, 7) != ConquestKinds.NONE) {
                problems.add("a world outside universes 6 and 7, or of faction 1, rolled a kind");
                break;
            }
        }
        // A forced kind is kept in the saved data and wins over the roll; one that does not fit is none.
        ConquestData data = ConquestData.get(server);
        int was = data.forcedKind(SCRATCH);
        try {
            data.forceKind(SCRATCH, ConquestKinds.ELITE);
            if (data.forcedKind(SCRATCH) != ConquestKinds.ELITE
                    || ConquestKinds.of(server, 5L, SCRATCH, 2, 3) != ConquestKinds.ELITE
                    || ConquestKinds.of(server, 5L, SCRATCH, 0, 7) != ConquestKinds.NONE) {
                problems.add("a forced kind is not kept, or does not win over the roll (kept "
                    + data.forcedKind(SCRATCH) + ")");
            }
        } finally {
            data.forceKind(SCRATCH, was);
        }
        // Faction colours wrap round.
        if (Conquest.colour(-1) != Conquest.colour(4) || Conquest.colour(7) != Conquest.colour(2)) {
            problems.add("the faction colours do not wrap round");
        }
    }

    /** A campaign saved and loaded back keeps what it was doing, and comes back paused. */
    private static void saved(List<String> problems) {
        Campaign c = new Campaign(SCRATCH);
        c.faction = 2;
        c.tier = 4;
        c.universe = 6;
        c.plan = new int[] {Campaign.LANDFALL, Campaign.DEFENCES, Campaign.CHAMPION, Campaign.CLAIM};
        c.step = 2;
        c.wave = 3;
        c.waves = 5;
        c.leader = UUID.fromString("c0c0c0c0-0001-4a1b-8c11-5e7a0a1e5e05");
        c.leaderName = "Tester";
        c.champion = UUID.fromString("c0c0c0c0-0002-4a1b-8c11-5e7a0a1e5e05");
        c.championType = "dragonminez:saga_nappa";
        c.kind = ConquestKinds.SAIYAN;
        c.scaling = ConquestScaling.PARTY;
        Campaign back = Campaign.load(c.save());
        if (back.planet != SCRATCH || back.faction != 2 || back.tier != 4 || back.universe != 6
                || !java.util.Arrays.equals(back.plan, c.plan) || back.step != 2 || back.act() != Campaign.CHAMPION
                || back.wave != 3 || back.waves != 5 || !c.leader.equals(back.leader)
                || !"Tester".equals(back.leaderName) || !c.champion.equals(back.champion)
                || !c.championType.equals(back.championType) || back.kind != ConquestKinds.SAIYAN
                || back.scaling != ConquestScaling.PARTY) {
            problems.add("a saved campaign comes back changed (act " + back.act() + ", step " + back.step
                + ", tier " + back.tier + ", champion " + back.champion + ")");
        }
        if (!back.paused) {
            problems.add("a loaded campaign is not paused until someone is back on its world");
        }
        // A campaign saved without a tier keeps the first tier.
        var untiered = c.save();
        untiered.m_128473_("tier");
        if (Campaign.load(untiered).tier != 1) {
            problems.add("a campaign without a tier does not load on tier 1");
        }
    }

    /** Foes grow with the world's tier and with the size of the party. */
    private static void scaling(List<String> problems) {
        double last = 0;
        for (int tier = 1; tier <= 10; tier++) {
            double health = ConquestScaling.tierHealth(tier);
            if (health <= last || ConquestScaling.tierDamage(tier) < 1.0) {
                problems.add("foes do not grow with the tier (tier " + tier + ": health x" + health + ")");
                break;
            }
            last = health;
        }
        if (ConquestScaling.tierHealth(0) != ConquestScaling.tierHealth(1)
                || ConquestScaling.tierHealth(40) != ConquestScaling.tierHealth(10)) {
            problems.add("a tier outside 1 to 10 is not held to its bounds");
        }
        // A champion has more health against more fighters, and more than a trooper.
        double alone = ConquestScaling.health(Campaign.THE_CHAMPION, 3, 1, 500.0);
        double four = ConquestScaling.health(Campaign.THE_CHAMPION, 3, 4, 500.0);
        double trooper = ConquestScaling.health(Campaign.TROOP, 3, 1, 500.0);
        if (!(four > alone) || !(alone > trooper) || trooper <= 0) {
            problems.add("a champion's health does not grow with the party or stand above a trooper's ("
                + Math.round(trooper) + ", " + Math.round(alone) + ", " + Math.round(four) + ")");
        }
    }

    /** Lays (or, with give false, takes away) a stone floor 41 by 41 round a centre. */
    private static void floor(ServerLevel level, BlockPos centre, boolean give) {
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                level.m_7731_(centre.m_7918_(x, 0, z), (give ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 2);
            }
        }
    }

    /** A live campaign, begun and driven act by act through the test hooks, on a fake player. */
    private static String live(MinecraftServer server, List<String> problems) {
        ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) {
            return "a live campaign was not exercised (no planet surface here)";
        }
        FakePlayer fighter = FakePlayerFactory.get(surface,
            new GameProfile(UUID.fromString("c0c0c0c0-0003-4a1b-8c11-5e7a0a1e5e05"), "[cysator-conquest-test]"));
        // Off a planet there is nothing to begin.
        fighter.getPersistentData().m_128473_("NoeaDeepSpacePlanetId");
        if (Conquest.planetOf(fighter) != Long.MIN_VALUE || Conquest.testStart(fighter, 1)) {
            problems.add("a campaign was begun by someone standing on no planet");
        }
        fighter.getPersistentData().m_128356_("NoeaDeepSpacePlanetId", SCRATCH);
        fighter.m_7678_(0.5, 120.0, 0.5, 0f, 0f);
        fighter.m_21153_(fighter.m_21233_());
        BlockPos floor = null;
        try {
            Conquest.testReset(fighter);
            if (!Conquest.testStart(fighter, 1)) {
                return "a live campaign was not exercised (Noea gave no mission on the test world)";
            }
            Campaign c = Conquest.campaign(server, SCRATCH);
            if (c == null || c.step != 0 || !Conquest.describe(fighter).contains("act 1 of " + c.plan.length)) {
                problems.add("a begun campaign does not stand at its first act: " + Conquest.describe(fighter));
                return "a live campaign did not begin at its first act";
            }
            int acts = c.plan.length;
            // The fighter stands in the landing zone on a floor wide enough for the foes to land
            // on, so the campaign's clock runs and the zone counts as held.
            floor = new BlockPos(c.zoneX, 119, c.zoneZ);
            floor(surface, floor, true);
            fighter.m_7678_(c.zoneX + 0.5, 120.0, c.zoneZ + 0.5, 0f, 0f);
            // Each objective done moves the campaign on by one act.
            for (int act = 1; act < acts; act++) {
                int before = c.step;
                Conquest.testObjective(fighter);
                Conquest.pump(fighter, 60);
                c = Conquest.campaign(server, SCRATCH);
                if (c == null || c.step != before + 1) {
                    problems.add("the objective of act " + (before + 1) + " was done, yet the campaign "
                        + (c == null ? "ended" : "stands at act " + (c.step + 1)) + ": " + Conquest.describe(fighter));
                    return "a live campaign did not move on act by act";
                }
            }
            // The claim ends the campaign and hands the world to the claimer: Noea's data names
            // them its owner, and the mark follows through Noea's completion hook.
            Conquest.testClaim(fighter);
            Conquest.pump(fighter, 200);
            String owner = DeepSpaceSavedData.get(server.m_129783_()).getPlanetOwner(SCRATCH);
            boolean marked = ConquestData.get(server).mark(SCRATCH) != null;
            if (Conquest.campaign(server, SCRATCH) != null || !marked && !fighter.m_36316_().getName().equals(owner)) {
                problems.add("a claimed world keeps its campaign, or is not the claimer's: " + Conquest.describe(fighter));
            }
            return "a live campaign of " + acts + " acts began at its first act, moved on one act for each objective done, "
                + "and its claim ended it and gave the world to the claimer" + (marked ? " (marked)" : "");
        } finally {
            if (floor != null) floor(surface, floor, false);
            Conquest.testReset(fighter);
            ConquestData.get(server).forget(SCRATCH);
            fighter.getPersistentData().m_128473_("NoeaDeepSpacePlanetId");
        }
    }
}

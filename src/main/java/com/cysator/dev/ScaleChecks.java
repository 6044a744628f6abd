/*
 * Exercises the foe-scaling rules end to end by logging one self-test result. Four made-up
 * fighters are built from fixed builds, and every foe spec from world events, rivals, bounties,
 * the chambers and sparring is measured against each of them. Next come the campaign's rank
 * constants and the training pay, and last a real entity is spawned in a server level, fitted,
 * grown, surged and struck through hurt events. Every stage appends readable text to one shared
 * problems list. run logs a single info summary when that list stays empty and a single error
 * listing it otherwise.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.battlepower.FoeScale;
import com.cysator.conquest.ConquestScaling;
import com.cysator.divine.GodChamberWaves;
import com.cysator.form.SparkingServerConfig;
import com.cysator.journal.Bounties;
import com.cysator.journal.Rival;
import com.cysator.sparring.SparringService;
import com.cysator.sparring.SparringStats;
import com.cysator.world.WorldEvents;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Self-test of foe scaling: the foe families measured against four fighters, the campaign's
 * ranks, the pay of training under 100 %, and one live foe fitted, followed, surged and struck.
 */
public final class ScaleChecks {

    /** Four fighters: a fresh trainee, a Super Saiyan, a Super Saiyan Blue, a Blue Evolved. */
    private static final String[] NAMES = {
        "a new fighter (level 150)", "a Super Saiyan of level 500",
        "a Super Saiyan Blue of level 1500", "a Blue Evolved at the cap (level 10000)"};
    /** { level, blow multiplier, guard multiplier } of each fighter. */
    private static final double[][] BUILDS = {
        {150, 1.00, 1.0}, {500, 1.50, 1.3125}, {1500, 5.25, 4.00}, {10000, 6.25, 4.75}};
    /** The guard constant every test fighter is measured with. */
    private static final double K = 792.0;

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private ScaleChecks() {
    }

    /**
     * Runs the stages in a fixed order: table, campaign, pay, then live. Live goes last because it
     * needs the level that server.m_129783_() returns, and it spawns entities there.
     */
    public static void run(MinecraftServer server) {
        List<String> problems = new ArrayList<>();
        int rows;
        String live;
        // Any throwable from any stage abandons the whole test. It logs one error and nothing
        // else, so problems already collected are not reported.
        try {
            rows = table(problems);
            campaign(problems);
            pay(problems);
            live = live(server.m_129783_(), problems);
        } catch (Throwable failure) {
            CysaTor.LOGGER.error("[SelfTest] Foe scaling could not be exercised: {}", failure.toString());
            return;
        }
        // The success line fills in the row count from table and the sentence that live returns.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Foe scaling: {} foes of five families "
                    + "(world events, nemesis and champions, marks and gangs, the chambers, a matched spar) "
                    + "against four fighters from level 150 to the cap - none falls to one basic blow, "
                    + "each takes the blows its family promises (an event's soldier 3 to 6, an officer 14 to 20, "
                    + "the nemesis 24 to 70, a mark 25 to 41, a chamber foe 5 at 100 % and 20 at 400 %, "
                    + "a matched spar 32), its blow costs the share the rule says after the fighter's guard "
                    + "and never more than the cap; by the old formula the same foes fall to one punch late; "
                    + "the campaign's ranks are the numbers they were; training under 100 % pays in proportion; "
                    + "{}.", rows, live);
        } else {
            // All problems go out together as one list in a single error line.
            CysaTor.LOGGER.error("[SelfTest] Foe scaling: {}", problems);
        }
    }

    /**
     * Derives a fighter from BUILDS. For index 0 (level 150, both multipliers 1.0) the blow is 1 +
     * 150·1.4 = 211, health is 20 + 150·1.8 = 290, and guard is 150·0.24 = 36. Raw is 150·3.14 +
     * 247.5 = 718.5, so the power term is 1200·7.185^1.2, about 12,800.
     */
    private static FoeScale.Measure fighter(int index) {
        double[] b = BUILDS[index];
        double blow = 1.0 + b[0] * 1.4 * b[1];
        double health = 20.0 + b[0] * 1.8;
        // Guard multipliers below 1 are raised to 1, so guard never falls under level·0.24.
        double guard = b[0] * 0.24 * Math.max(1.0, b[2]);
        double raw = b[0] * (1.4 * b[1] + b[1] + 0.24 * b[2] + 0.5 * b[1]) + 0.5 * b[0] * 3.3;
        // The id is built from the index, so each fighter gets a distinct, repeatable UUID. K is
        // shared by all four.
        return new FoeScale.Measure(new UUID(0, index), NAMES[index], blow, health, guard, K,
                1200.0 * Math.pow(raw / 100.0, 1.2));
    }

    /**
     * Checks one spec against all four fighters and appends one problem per failed rule per
     * fighter.
     */
    private static void row(String what, FoeScale.Spec spec, double least, double most, List<String> problems) {
        for (int f = 0; f < BUILDS.length; f++) {
            FoeScale.Measure m = fighter(f);
            String who = "for " + NAMES[f] + " " + what;
            // The blow count for a single fighter is the same for every row of the loop. It must
            // lie within least..most with 0.01 slack and must always be above 1, so no foe falls
            // to one basic blow.
            double blows = spec.blows(1);
            if (blows < least - 0.01 || blows > most + 0.01 || blows <= 1.0) {
                problems.add(who + " takes " + (Math.round(blows * 10) / 10.0) + " basic blows (wanted "
                        + least + " to " + most + ")");
            }
            // Turns the spec's raw blow into the share of this fighter's health lost after guard.
            // That share must sit within 2 % (relative) of the share the spec promises.
            double raw = spec.raw(m.health(), m.guard(), m.k());
            double share = FoeScale.mitigated(raw, m.guard(), m.k()) / m.health();
            if (Math.abs(share - spec.share()) > spec.share() * 0.02) {
                problems.add(who + "'s blow costs " + (Math.round(share * 1000) / 10.0)
                        + " % of their health after their guard (wanted "
                        + (Math.round(spec.share() * 1000) / 10.0) + " %)");
            }
            // The dealt share is capped by the spec's cap. Since 1/dealt < 5 means dealt > 0.2,
            // any capped share above a fifth, which is fewer than five blows to fell the fighter,
            // is reported. The message prints 1/dealt to one decimal.
            double dealt = Math.min(share, spec.cap());
            if (dealt > 0.45 + 1.0E-9 || 1.0 / dealt < 5.0) {
                problems.add(who + " brings them down in " + (Math.round(10 / dealt) / 10.0)
                        + " blows (cap " + spec.cap() + ")");
            }
        }
    }

    /**
     * Returns how many foe rows were checked. Each row is checked against four fighters, and the
     * fixed formula checks at the end are not counted.
     */
    private static int table(List<String> problems) {
        int rows = 0;
        // The event power setting, measured against 70 %, is undone so the table holds at any setting.
        double set = Math.max(0.1, SparkingServerConfig.eventPowerPercent() / 70.0);
        for (WorldEvents.Kind kind : WorldEvents.Kind.values()) {
            for (int wave = 1; wave <= 3; wave++) {
                // Dividing by the clamped setting cancels the configured event power. A setting of
                // 140 gives set = 2, so the spec is scaled by 0.5 and by about 0.707. Settings
                // under 7 are treated as 7 because of the 0.1 floor.
                row("a foe of wave " + wave + " of " + kind,
                        WorldEvents.spec(kind, wave, false).times(1.0 / set, 1.0 / Math.sqrt(set)), 3, 6, problems);
                rows++;
            }
            row("the officer of " + kind,
                    WorldEvents.spec(kind, 3, true).times(1.0 / set, 1.0 / Math.sqrt(set)), 14, 20, problems);
            rows++;
        }
        // Three fighters must multiply an event's foes by exactly 1.7, within 1e-9. One fighter
        // must leave them at exactly 1.
        if (Math.abs(WorldEvents.numbers(3) - 1.7) > 1.0E-9 || WorldEvents.numbers(1) != 1.0) {
            problems.add("three fighters bring " + WorldEvents.numbers(3)
                    + " times an event's foes");
        }

        // The nemesis at each Grudge, also after two surges of a fifth, and growing with the Grudge.
        for (int grudge = 1; grudge <= 15; grudge++) {
            // The flag is true at Grudge 5, 10 and 15. Those rows therefore measure the boosted
            // nemesis within the same 24..45 window.
            FoeScale.Spec nemesis = Rival.nemesis(grudge, grudge % 5 == 0);
            row("the nemesis at Grudge " + grudge, nemesis, 24, 45, problems);
            // Two surges of a fifth scale both spec factors by 1.44. The allowed window widens to
            // 34..70 blows.
            row("the nemesis at Grudge " + grudge + " after two surges", nemesis.times(1.2 * 1.2, 1.2 * 1.2), 34, 70, problems);
            rows += 2;
        }
        // Grudge 11 must need more than 1.4 times Grudge 1's blows. The boosted nemesis at Grudge
        // 5 must need more than the plain one.
        if (!(Rival.nemesis(11, false).blows(1) > Rival.nemesis(1, false).blows(1) * 1.4)
                || !(Rival.nemesis(5, true).blows(1) > Rival.nemesis(5, false).blows(1))) {
            problems.add("the nemesis does not grow with the Grudge (Grudge 1: "
                    + Rival.nemesis(1, false).blows(1) + " blows, Grudge 11: "
                    + Rival.nemesis(11, false).blows(1) + ")");
        }

        // The faction champion at each standing.
        for (int rank = 0; rank <= 4; rank++) {
            row("a faction's champion at standing " + rank, Rival.champion(rank), 35, 50, problems);
            rows++;
        }

        // Marks and their hirelings at each tier.
        for (int tier = 0; tier <= 2; tier++) {
            row("a mark of tier " + (tier + 1), Bounties.mark(tier), 25, 41, problems);
            row("a mark's hireling of tier " + (tier + 1), Bounties.hireling(tier), 4, 5, problems);
            rows += 2;
        }

        // The chambers: the God Ki trial's waves, every training step, the angel drill's last wave.
        for (int wave = 1; wave <= 5; wave++) {
            row("a foe of the God Ki trial's wave " + wave, GodChamberWaves.spec(100, wave), 5, 6, problems);
            rows++;
        }
        for (int pct : GodChamberWaves.POWER_STEPS) {
            // Training steps have a single target: 5 blows scaled by the step, so 100 % gives 5
            // and 400 % gives 20. A step giving 1 blow or fewer still fails the above-one rule in
            // row.
            row("a training foe at " + pct + " %", GodChamberWaves.spec(pct, 1),
                    5.0 * pct / 100.0, 5.0 * pct / 100.0, problems);
            rows++;
        }
        row("a foe of the last angel drill's eighth wave", GodChamberWaves.spec(200, 8), 13, 14, problems);

        row("the opponent of a matched spar", SparringService.MATCHED, 32, 32, problems);
        // Counts both the angel drill row and the matched spar row.
        rows += 2;

        // The old formula: a foe at a late fighter's battle power has no more health than one of its blows.
        FoeScale.Measure late = fighter(2);
        // The late fighter is the level 1500 Blue. Its blow is 1 + 1500·1.4·5.25 = 11,026. Under
        // the old SparringStats formula, a foe at this fighter's rounded power must have no more
        // health than that blow, or the success message's claim about the old formula no longer
        // holds.
        if (SparringStats.health(Math.round(late.power())) > late.blow()) {
            problems.add("the table's premise moved: the old formula gives a foe at the late fighter's "
                    + "battle power " + Math.round(SparringStats.health(Math.round(late.power())))
                    + " health against a blow of " + Math.round(late.blow()));
        }

        // A grown blow is followed by the power 0.8 of its growth; a fallen one is not followed.
        if (Math.abs(FoeScale.followed(100.0, 525.0) - 100.0 * Math.pow(5.25, 0.8)) > 1.0E-6
                || FoeScale.followed(100.0, 40.0) != 100.0) {
            // 5.25^0.8 is about 3.768, so a blow grown from 100 to 525 must be followed to about
            // 376.8. A blow that fell to 40 must leave 100 exactly.
            problems.add("a blow grown from 100 to 525 is followed to " + FoeScale.followed(100.0, 525.0)
                    + ", one fallen to 40 to " + FoeScale.followed(100.0, 40.0));
        }
        // Against three fighters fodder takes 5.6 blows and a duellist 70.4.
        if (Math.abs(FoeScale.Spec.of(FoeScale.Grade.FODDER).blows(3) - 5.6) > 1.0E-6
                || Math.abs(FoeScale.Spec.of(FoeScale.Grade.DUELLIST).blows(3) - 70.4) > 1.0E-6
                || FoeScale.Spec.of(FoeScale.Grade.DUELLIST).share() != FoeScale.Grade.DUELLIST.share) {
            // Fodder against three must need 5.6 blows and a duellist 70.4, both within 1e-6. A
            // duellist spec must carry its grade's share unchanged.
            problems.add("three fighters give fodder " + FoeScale.Spec.of(FoeScale.Grade.FODDER).blows(3)
                    + " blows and a duellist " + FoeScale.Spec.of(FoeScale.Grade.DUELLIST).blows(3));
        }
        return rows;
    }

    /**
     * Pins ConquestScaling's constants so that any change to a rank's numbers is reported.
     */
    private static void campaign(List<String> problems) {
        // Each rank's expected blows, share, cap, power share and health multiplier for three.
        int[] ranks = {0, 1, 5, 2, 6, 3, 4};
        // The arrays run parallel to ranks, indexed by position and not by rank number. Rank 4
        // expects a share and power share of 0.0.
        double[] blows = {4.0, 5.0, 9.0, 14.0, 32.0, 90.0, 22.0};
        double[] share = {0.03, 0.035, 0.05, 0.065, 0.072, 0.085, 0.0};
        double[] cap = {0.09, 0.12, 0.15, 0.18, 0.2, 0.26, 0.09};
        double[] power = {0.30, 0.38, 0.60, 0.80, 0.95, 1.15, 0.0};
        double[] three = {1.4, 1.4, 2.2, 2.2, 2.2, 2.2, 2.2};
        for (int i = 0; i < ranks.length; i++) {
            // Every value but party health must match exactly. Party health for three is allowed
            // 1e-9 of slack.
            if (ConquestScaling.blows(ranks[i]) != blows[i]
                    || ConquestScaling.share(ranks[i]) != share[i]
                    || ConquestScaling.cap(ranks[i], false) != cap[i]
                    || ConquestScaling.powerShare(ranks[i]) != power[i]
                    || Math.abs(ConquestScaling.partyHealth(ranks[i], 3) - three[i]) > 1.0E-9) {
                problems.add("a campaign's rank " + ranks[i] + " is no longer what it was: "
                        + ConquestScaling.blows(ranks[i]) + " blows, " + ConquestScaling.share(ranks[i])
                        + " a blow, cap " + ConquestScaling.cap(ranks[i], false) + ", power "
                        + ConquestScaling.powerShare(ranks[i]) + ", x" + ConquestScaling.partyHealth(ranks[i], 3)
                        + " for three");
            }
        }
        // A surged rank 3 must cap at exactly 0.30, against 0.18 unsurged.
        if (ConquestScaling.cap(3, true) != 0.30) {
            problems.add("a surged champion's cap is " + ConquestScaling.cap(3, true)
                    + ", the campaign follows 0.8");
        }
    }

    /**
     * Checks three battle powers. The first is close to the new fighter's derived power.
     */
    private static void pay(List<String> problems) {
        // Under 100 % training pays in proportion; at or above it the matched pay equals the old one.
        for (long power : new long[]{12_800L, 982_000L, 11_600_000L}) {
            long full = GodChamberWaves.perFoe(power, 100, true);
            for (int pct : GodChamberWaves.POWER_STEPS) {
                long matched = GodChamberWaves.perFoe(power, pct, true);
                long legacy = GodChamberWaves.perFoe(power, pct, false);
                // Below 100 %, matched pay may exceed the proportional share of the full pay by at
                // most 1 TP to allow for rounding. For full = 1000 at 50 %, the limit is 501.
                if (pct < 100 && matched > Math.round(full * pct / 100.0) + 1L) {
                    problems.add("training at " + pct + " % pays " + matched + " TP a foe against "
                            + full + " at 100 % (battle power " + power + ")");
                }
                // At 100 % and above, matched and legacy pay must be exactly equal.
                if (pct >= 100 && matched != legacy) {
                    problems.add("training at " + pct + " % pays " + matched + " TP a foe matched and "
                            + legacy + " not");
                }
                // No step pays much more per blow than 100 % does.
                double blows = GodChamberWaves.spec(pct, 1).blows(1);
                // Pay is compared per blow. A step may pay at most 1.26 times what 100 % pays for
                // each of its blows.
                if (matched / blows > full / GodChamberWaves.spec(100, 1).blows(1) * 1.26) {
                    problems.add("training at " + pct + " % pays " + matched + " TP for " + blows
                            + " blows - better than 100 % (" + full + " for 5)");
                }
            }
        }
    }

    /**
     * Returns a sentence for the success log. Any failure appends to problems and returns a short
     * fallback text instead.
     */
    private static String live(ServerLevel level, List<String> problems) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cysator", "saga_rival_a");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        // A null type or a non-living result skips the whole live stage with one problem.
        Entity made = type == null ? null : type.m_20615_(level);
        if (!(made instanceof LivingEntity foe)) {
            problems.add("no body to fit (" + id + ")");
            return "no live foe";
        }
        // The finally at the end calls m_146870_ on the foe on every path, including early returns
        // and exceptions.
        try {
            // Both config factors are read here, and the expected numbers below are scaled by
            // them.
            double setHealth = SparkingServerConfig.scalingFoeHealth();
            FoeScale.Measure mid = fighter(1) /* the Super Saiyan of level 500 */;
            FoeScale.Spec spec = Rival.nemesis(1, false);
            // Fitting must succeed and FoeScale must then report ownership of the body. Otherwise
            // the remaining steps have nothing to measure.
            if (!FoeScale.fit(foe, spec, mid, 1, 0.0) || !FoeScale.owns(foe)) {
                problems.add("a nemesis' body could not be fitted");
                return "no live foe";
            }
            // The expected health is the level 500 fighter's blow of 1051, times the nemesis'
            // blows for one fighter, times the configured health factor.
            double wanted = mid.blow() * spec.blows(1) * setHealth;
            double raw = spec.raw(mid.health(), mid.guard(), mid.k()) * SparkingServerConfig.scalingFoeDamage();
            // The fitted health must be within 1 % of wanted. The two health readings must be
            // within 1.0 of each other, so the foe starts full. The damage attribute must be
            // within 1 % of the expected raw blow.
            if (Math.abs(foe.m_21233_() - wanted) > wanted * 0.01
                    || Math.abs(foe.m_21223_() - foe.m_21233_()) > 1.0f
                    || Math.abs(foe.m_21133_(Attributes.f_22281_) - raw) > raw * 0.01) {
                problems.add("fitted: health " + foe.m_21223_() + " of " + foe.m_21233_()
                        + " (wanted " + wanted + "), blow " + foe.m_21133_(Attributes.f_22281_)
                        + " (wanted " + raw + ") [" + FoeScale.describe(foe) + "]");
            }

            // Struck by the same fighter 5.25 times stronger, the foe follows the growth and keeps
            // its health bar at half.
            foe.m_21153_(foe.m_21233_() * 0.5f);
            // The grown measure keeps id and health and scales blow by 5.25, guard by 3 and power
            // by 6. The shared id makes this the same fighter growing.
            FoeScale.Measure grown = new FoeScale.Measure(mid.id(), mid.name(), mid.blow() * 5.25,
                    mid.health(), mid.guard() * 3, mid.k(), mid.power() * 6);
            // met reports whether the foe rose. Rising is required here.
            boolean rose = FoeScale.met(foe, grown);
            // Following at the 0.8 power means health should grow by about 3.77 times, not 5.25
            // times.
            double followed = wanted * Math.pow(5.25, 0.8);
            // Because growth is followed at a lower power, the foe may need fewer of the grown
            // blows. At least 70 % of the spec's blow count must remain.
            double blowsLeft = foe.m_21233_() / grown.blow();
            // The check also requires the health ratio to stay at 0.5 and the blow attribute not
            // to drop below its fitted value.
            if (!rose || Math.abs(foe.m_21233_() - followed) > followed * 0.01
                    || Math.abs(foe.m_21223_() / foe.m_21233_() - 0.5f) > 0.01f
                    || blowsLeft < spec.blows(1) * 0.7
                    || foe.m_21133_(Attributes.f_22281_) < raw) {
                problems.add("struck by the same fighter 5.25 times stronger: rose " + rose
                        + ", health " + foe.m_21223_() + " of " + foe.m_21233_() + " (wanted "
                        + followed + " at half), " + blowsLeft + " of the new blows");
            }
            // A second, weaker fighter adds three fifths to its health and leaves its blow alone.
            float before = foe.m_21233_();
            double blow = foe.m_21133_(Attributes.f_22281_);
            // The level 150 fighter hits for 211, far below the grown 1051·5.25, so it counts as a
            // weaker second fighter.
            FoeScale.Measure friend = fighter(0);
            FoeScale.met(foe, friend);
            // A second fighter must multiply health by exactly 1.6 within 1 %. The blow attribute
            // must stay exactly as it was.
            if (Math.abs(foe.m_21233_() - before * 1.6f) > before * 0.01f
                    || foe.m_21133_(Attributes.f_22281_) != blow) {
                problems.add("a second, weaker fighter: health " + before + " -> " + foe.m_21233_()
                        + " (wanted x1.6), blow " + blow + " -> " + foe.m_21133_(Attributes.f_22281_));
            }
            // The number does not move down: weaker fighters again leave it where it stood.
            before = foe.m_21233_();
            // The || short-circuits, so the first met returning true stops the other call. Any
            // rise or any change in health is reported.
            if (FoeScale.met(foe, mid) || FoeScale.met(foe, friend) || foe.m_21233_() != before) {
                problems.add("it followed someone down: " + before + " -> " + foe.m_21233_());
            }
            // A surge raises health by a fifth, raises the blow, and lifts the cap by 0.02.
            double cap = FoeScale.cap(foe);
            // The surge must scale health by 1.2 within 1 % and raise the blow. The cap must rise
            // by between 0.008 and 0.032.
            FoeScale.surge(foe, 1.2, 0.02);
            if (Math.abs(foe.m_21233_() - before * 1.2f) > before * 0.01f
                    || foe.m_21133_(Attributes.f_22281_) <= blow
                    || Math.abs(FoeScale.cap(foe) - cap - 0.02) > 0.012) {
                problems.add("a surge: health " + before + " -> " + foe.m_21233_() + ", blow " + blow + " -> "
                        + foe.m_21133_(Attributes.f_22281_) + ", cap " + cap + " -> " + FoeScale.cap(foe));
            }

            // A test player given DragonMineZ stats of its own.
            FakePlayer striker = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("5b0f7c1e-2a3d-4e4f-8a5b-6c7d8e9fa0b1"), "[cysator-scale-test]"));
            // The stats are set only when the capability is present. Otherwise the player's
            // measure may stay below the threshold, and the strike below is skipped.
            StatsProvider.get(StatsCapability.INSTANCE, striker).ifPresent(data -> {
                data.getCharacter().setRace("human");
                data.getStatus().setHasCreatedCharacter(true);
                data.getStats().setStrength(400);
                data.getStats().setResistance(300);
            });
            // This measure of the player decides both whether the player strike runs and the
            // health it must reach.
            FoeScale.Measure own = FoeScale.measure(striker);
            // A foe fitted to a fighter of blow 2, struck by the test player through a real hurt
            // event, must rise to that player.
            Entity second = type.m_20615_(level);
            // This default suffix stays in the summary unless the player strike below actually
            // runs.
            String struck = "; (the test's player has no DragonMineZ strength here: a real blow's look was not exercised)";
            if (second instanceof LivingEntity small) {
                try {
                    // The weak fighter has blow 2, health 40, no guard and zero power, so almost
                    // any real blow out-hits it.
                    FoeScale.Measure weak = new FoeScale.Measure(new UUID(0, 99), "nobody",
                            2.0, 40.0, 0.0, K, 0);
                    FoeScale.fit(small, FoeScale.Spec.of(FoeScale.Grade.FODDER), weak, 1, 0.0);
                    float was = small.m_21233_();
                    // The strike runs only when the player's measured blow is above 2.6.
                    if (own.blow() > 2.6) /* only when the test player out-hits the foe's own fighter */ {
                        // The hurt event comes from a player damage source built from the level's
                        // sources, so onHurt treats it as that player striking.
                        FoeScale.onHurt(new LivingHurtEvent(small,
                                level.m_269111_().m_269075_(striker), 1.0f));
                        // The lower bound uses the following rule checked in table. For a player
                        // blow of 102, followed gives 2·51^0.8, about 46.5, times 4 is about 186,
                        // and that is then scaled by the health factor.
                        double least = FoeScale.followed(2.0, own.blow()) * 4 * setHealth;
                        if (small.m_21233_() < least * 0.99 || small.m_21233_() <= was
                                || small.m_21233_() <= own.blow()) {
                            problems.add("a player's blow (a LivingHurtEvent) did not make the foe look at them: health "
                                    + was + " -> " + small.m_21233_() + ", wanted " + least + " for a blow of "
                                    + own.blow());
                        }
                        struck = "; struck by a player (blow " + Math.round(own.blow())
                                + ") in a real event a foe made for a blow of 2 rose from " + Math.round(was)
                                + " to " + Math.round(small.m_21233_()) + " health";
                    }
                } finally {
                    // The second foe is removed whether or not the strike ran or failed.
                    small.m_146870_();
                }
            }
            // The foe's hardest blow at the player costs no more than its cap of the player's health.
            LivingHurtEvent blowAtPlayer = new LivingHurtEvent(striker,
                    level.m_269111_().m_269333_(foe), 1e9f);
            // The event starts at 1e9 and onHurt must lower it. An amount still at or above 1e9 is
            // reported.
            FoeScale.onHurt(blowAtPlayer);
            // The cost is the lowered amount after the player's guard. It must stay within 2 %
            // plus 0.05 of the cap share of the player's health.
            float cost = FoeScale.afterGuard(striker, blowAtPlayer.getAmount());
            if (blowAtPlayer.getAmount() >= 1e9f
                    || cost > FoeScale.cap(foe) * striker.m_21233_() * 1.02f + 0.05f) {
                problems.add("its hardest blow costs a player " + cost + " of " + striker.m_21233_()
                        + " health (cap " + FoeScale.cap(foe) + ", raw " + blowAtPlayer.getAmount() + ")");
            }
            // The sentence repeats the measured numbers, rounded, and is inserted into run's
            // success line.
            return "a live nemesis fitted to a level 500 Super Saiyan (" + Math.round(wanted)
                    + " health) rose by four fifths of the gain when that fighter struck it 5.25 times "
                    + "stronger, its health bar still at half, took three fifths more for a second "
                    + "fighter, followed nobody down, surged by a fifth" + struck + ", and its hardest "
                    + "blow costs a player " + (Math.round(cost * 10) / 10.0f) + " of "
                    + Math.round(striker.m_21233_()) + " health";
        } finally {
            // Removes the fitted nemesis on every exit path.
            foe.m_146870_();
        }
    }
}

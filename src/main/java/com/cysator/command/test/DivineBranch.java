/*
 * Registers the Brigadier test subcommands for the god chamber, god ki, the time chamber, the
 * Angel Path, the Destroyer Path, the Sanctuaries and the angel staff, all hung under the test
 * root passed to attach. Most executors resolve the player through TestArgs. Before changing
 * anything they save the character or the position with TestKit.keepCharacter or keepPlace and
 * mark the changed area with TestKit.changed. They then act through DomainTesting,
 * GodChamberWaves, AngelPath and related types and answer with a TestSay reply whose send result
 * is the command result. A static block registers a TestKit reset hook that puts back the
 * Destroyer office saved by keepOffice, so keepOffice must run before any rank change. Commands
 * that move the player refuse while TestKit.busy reports something.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.DestroyerAdminService;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.AngelPathStage;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffBond;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.DomainTesting;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamber;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.divine.TimeChamber;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Test commands for the god chamber, the time chamber, god ki, the Angel Path, the Destroyer Path
 * and the Divine Sanctuaries.
 *
 * <p>A Destroyer rank given by a test is remembered and put back when the character is reset.</p>
 */
public final class DivineBranch {

    /**
     * Key that godKi removes from the PlayerPersisted compound when god ki is switched off; no
     * other method here reads it.
     */
    private static final String TRIAL_RECORD = "cysator_god_trial";

    /** The Destroyer ranks a test can assign. */
    private static final String[] RANKS = {"none", "candidate", "apprentice", "destroyer"};

    /** The places a Sanctuary can show you. */
    private static final String[] PLACES = {
            "arrival", "seat",
            "ring", "air",
            "god", "angel",
            "pair", "board"
    };

    /** Seatboard plates, by the word used on the command line. */
    private static final String[] PLATES = {
            "invited", "arrived", "way", "candidate", "pledged", "trained", "apprentice",
            "resigned", "oath", "demand", "demand_step", "demand_met", "lesson", "learned"
    };

    /** The Angel Path stages offered as drill commands. */
    private static final int[] DRILLS = {2, 3, 4, 7};

    static {
        // The hook receives the player, its TestKit record, a flag that is true when the character
        // itself is being reset, and the list that collects report lines. It acts only when a
        // character reset meets a remembered office.
        TestKit.onReset((player, record, character, done) -> {
            if (character && record.destroyerKept) {
                // A remembered universe that Multiverse.valid rejects falls back to universe 7.
                // That includes the 0 that keepOffice stores when the office could not be read.
                int universe = Multiverse.valid(record.destroyerUniverse) ? record.destroyerUniverse : 7;
                // A report line is added only when the rank change succeeds; a refused change adds
                // nothing.
                if (DomainTesting.setDestroyerRank(player, universe, record.destroyerRank)) {
                    done.add(TestSay.text("reset.destroyer", record.destroyerRank, universe));
                }
                // The flag is cleared whether or not the rank was put back, so the next keepOffice
                // call captures a fresh earliest state instead of being skipped.
                record.destroyerKept = false;
            }
        });
    }

    /**
     * The class holds only static builders and is never instantiated.
     */
    private DivineBranch() {
    }

    /** Adds the chamber, Angel Path, Destroyer Path, Sanctuary and staff commands to the test root. */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        // Each helper adds its own literals to the same test node, and the staff literal is added
        // last.
        chambers(test);
        angelPath(test);
        destroyerPath(test);
        sanctuary(test);
        test.then(Commands.m_82127_("staff").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            // grantForPath's result only chooses between the given and opened headings; the staff
            // screen opens in both cases.
            boolean gave = AngelStaffBond.grantForPath(p);
            AngelStaff.open(p);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK,
                            gave ? "staff.given" : "staff.opened")
                    .line("staff.what").chatOnly().send();
        }));
    }

    private static StatsData stats(ServerPlayer p) {
        // Yields null when the player has no stats capability, which godKi reports as a missing
        // character.
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static int refuseBusy(CommandSourceStack src, ServerPlayer p) {
        // Shared refusal for busy players: the first line is TestKit.busy's own description of
        // what occupies the player, and the second points to the test stop command.
        return TestSay.reply(src).title(TestSay.Tone.FAIL, "busy.title")
                .line(TestKit.busy(p)).line(TestSay.text("busy.how", TestSay.test("stop"))).send();
    }

    private static void chambers(LiteralArgumentBuilder<CommandSourceStack> test) {
        // The chamber literal gathers all of its subcommands first and is attached to test only at
        // the end of this method.
        var chamber = Commands.m_82127_("chamber");

        chamber.then(Commands.m_82127_("enter").executes(ctx ->
                enter(ctx.getSource(), TestArgs.self(ctx))));

        chamber.then(Commands.m_82127_("leave").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            if (!GodChamberRealm.isIn(p)) {
                return TestSay.info(ctx.getSource(), "chamber.not_in");
            }
            // The run is stopped before the player leaves, so no waves keep spawning for someone
            // outside the realm. Every stop call in this class passes false.
            GodChamberWaves.stop(p, false);
            GodChamberRealm.leave(p);
            return TestSay.ok(ctx.getSource(), "chamber.left");
        }));

        // Trial setup: the first argument true marks a trial, then 5 foes per wave, 5 waves, the
        // last index in ENEMIES as the enemy and 100 percent power, in the same order training()
        // uses.
        chamber.then(Commands.m_82127_("trial").executes(ctx ->
                run(ctx.getSource(), TestArgs.self(ctx), new GodChamberWaves.Config(true, 5, 5,
                        GodChamberWaves.ENEMIES.size() - 1, 100))));

        // Bare training uses 4 foes per wave, 3 waves, the last listed enemy and 100 percent
        // power. The nested each (1–8), waves (0–30) and power (25–400) arguments replace those
        // values, and an optional enemy word picks the foe.
        chamber.then(Commands.m_82127_("training").executes(ctx ->
                run(ctx.getSource(), TestArgs.self(ctx), new GodChamberWaves.Config(false, 4, 3,
                        GodChamberWaves.ENEMIES.size() - 1, 100)))
                .then(Commands.m_82129_("each", IntegerArgumentType.integer(1, 8))
                        .then(Commands.m_82129_("waves", IntegerArgumentType.integer(0, 30))
                                .then(Commands.m_82129_("power", IntegerArgumentType.integer(25, 400))
                                        .suggests((c, b) -> {
                                            // POWER_STEPS only feeds tab completion; the argument
                                            // still accepts any whole number from 25 to 400.
                                            for (int step : GodChamberWaves.POWER_STEPS) {
                                                b.suggest(step);
                                            }
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> run(ctx.getSource(), TestArgs.self(ctx),
                                                training(ctx, GodChamberWaves.ENEMIES.size() - 1)))
                                        .then(TestArgs.word("enemy", () -> GodChamberWaves.ENEMIES)
                                                .executes(ctx -> {
                                                    // The typed word must match an ENEMIES entry
                                                    // exactly, and its list position becomes the enemy
                                                    // number in the config. For example, with three
                                                    // names the third gives 2, the same enemy as the
                                                    // default.
                                                    int foe = GodChamberWaves.ENEMIES.indexOf(
                                                            TestArgs.word(ctx, "enemy"));
                                                    // An unknown word gives -1, and the reply repeats
                                                    // the word and lists every valid name.
                                                    if (foe < 0) {
                                                        return TestSay.fail(ctx.getSource(),
                                                                "chamber.no_enemy",
                                                                TestArgs.word(ctx, "enemy"),
                                                                String.join(", ", GodChamberWaves.ENEMIES));
                                                    }
                                                    return run(ctx.getSource(), TestArgs.self(ctx),
                                                            training(ctx, foe));
                                                }))))));

        var drill = Commands.m_82127_("drill");
        // One literal is made per DRILLS entry ("2", "3", "4", "7"). Each lambda captures its own
        // stage number.
        for (int one : DRILLS) {
            drill.then(Commands.m_82127_(String.valueOf(one)).executes(ctx -> {
                AngelPath.Drill job = AngelPath.drillFor(one);
                // drillFor can return null for a stage that has no drill; that is answered with a
                // failure and no run starts.
                if (job == null) {
                    return TestSay.fail(ctx.getSource(), "chamber.no_drill", one);
                }
                // The six-argument config takes its foe count, wave count and power from the drill
                // and adds the stage number as the drill value. run and status use that value to
                // treat the run as a drill.
                return run(ctx.getSource(), TestArgs.self(ctx), new GodChamberWaves.Config(false,
                        job.perWave(), job.waves(), GodChamberWaves.ENEMIES.size() - 1,
                        job.powerPct(), one));
            }));
        }
        chamber.then(drill);

        chamber.then(Commands.m_82127_("clear").executes(ctx ->
                clear(ctx.getSource(), TestArgs.self(ctx))));

        chamber.then(Commands.m_82127_("win").executes(ctx ->
                win(ctx.getSource(), TestArgs.self(ctx))));

        // Stops the run but leaves the player in the chamber; chamber leave both stops the run and
        // moves the player out.
        chamber.then(Commands.m_82127_("stop").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            if (!GodChamberWaves.running(p)) {
                return TestSay.info(ctx.getSource(), "chamber.no_run");
            }
            GodChamberWaves.stop(p, false);
            return TestSay.ok(ctx.getSource(), "chamber.stopped");
        }));

        chamber.then(Commands.m_82127_("status").executes(ctx ->
                status(ctx.getSource(), TestArgs.self(ctx))));

        test.then(chamber);

        // Turning god ki off needs the extra confirm literal, while turning it on runs directly.
        test.then(Commands.m_82127_("godki")
                .then(Commands.m_82127_("on").executes(ctx ->
                        godKi(ctx.getSource(), TestArgs.self(ctx), true)))
                .then(Commands.m_82127_("off")
                        .then(Commands.m_82127_("confirm").executes(ctx ->
                                godKi(ctx.getSource(), TestArgs.self(ctx), false)))));

        test.then(Commands.m_82127_("timechamber")
                .then(Commands.m_82127_("enter").executes(ctx ->
                        timeEnter(ctx.getSource(), TestArgs.self(ctx))))
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    ServerPlayer p = TestArgs.self(ctx);
                    if (!TimeChamber.isIn(p)) {
                        return TestSay.info(ctx.getSource(), "timechamber.not_in");
                    }
                    // As with the god chamber, any run is stopped before the player leaves the
                    // time chamber.
                    GodChamberWaves.stop(p, false);
                    TimeChamber.leave(p);
                    return TestSay.ok(ctx.getSource(), "timechamber.left");
                })));
    }

    /**
     * Reads the each, waves and power arguments, so it may only be called from the branch where
     * all three are declared.
     */
    private static GodChamberWaves.Config training(CommandContext<CommandSourceStack> ctx, int enemy) {
        return new GodChamberWaves.Config(false,
                IntegerArgumentType.getInteger(ctx, "each"),
                IntegerArgumentType.getInteger(ctx, "waves"),
                enemy,
                IntegerArgumentType.getInteger(ctx, "power"));
    }

    private static int enter(CommandSourceStack src, ServerPlayer p) {
        // A player already inside gets an info answer rather than a failure, and nothing changes.
        if (GodChamberRealm.isIn(p)) {
            return TestSay.info(src, "chamber.in_already");
        }
        // The busy check comes after the inside check, so a player already in the chamber is never
        // refused as busy.
        if (TestKit.busy(p) != null) {
            return refuseBusy(src, p);
        }
        // A false result from enter means the realm could not be entered, reported as the chamber
        // missing.
        if (!GodChamberRealm.enter(p)) {
            return TestSay.fail(src, "chamber.missing");
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "chamber.entered")
                .line(TestSay.text("chamber.entered.how", TestSay.test("chamber trial"), TestSay.test("chamber leave")))
                .send();
    }

    /** Enters the chamber if needed and starts a run there. */
    private static int run(CommandSourceStack src, ServerPlayer p, GodChamberWaves.Config config) {
        // A player can have only one run. A second request is refused with a pointer to chamber
        // stop, even if the player is outside the realm.
        if (GodChamberWaves.running(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "busy.chamber")
                    .line(TestSay.text("busy.how", TestSay.test("chamber stop"))).send();
        }

        // Records whether this call moved the player in, which chooses the start delay below.
        boolean entered = false;
        if (!GodChamberRealm.isIn(p)) {
            if (TestKit.busy(p) != null) {
                return refuseBusy(src, p);
            }
            if (!GodChamberRealm.enter(p)) {
                return TestSay.fail(src, "chamber.missing");
            }
            entered = true;
        }

        // God ki ownership is read before any wave starts, so the reply reflects what the player
        // held when the command was issued.
        boolean owned = GodChamber.hasGodKi(p);

        // The waves start a few ticks later, and later still when the player was only just moved in.
        TestKit.later(p, entered ? 10 : 1, pl -> {
            // The delayed task checks again that the player is inside and has no run, so a player
            // who left or started another run during the delay gets no extra run.
            if (GodChamberRealm.isIn(pl) && !GodChamberWaves.running(pl)) {
                GodChamberWaves.start(pl, config);
            }
        });

        // The reply key is chosen in this order: a trial with god ki gives chamber.trial.owned, a
        // trial without it gives chamber.trial, a drill value above 0 gives chamber.drill, and
        // anything else gives chamber.training.
        String key = config.trial() ? owned ? "chamber.trial.owned" : "chamber.trial"
                : config.drill() > 0 ? "chamber.drill" : "chamber.training";
        // A trial started while god ki is already owned gets a warning tone and a line explaining
        // why; a trial without god ki gets the line saying what the trial is.
        var reply = TestSay.reply(src).title(config.trial() && owned ? TestSay.Tone.WARN : TestSay.Tone.OK,
                        key, config.drill(), config.waves(), config.perWave(), config.powerPct())
                .lineIf(config.trial() && owned, "chamber.trial.owned.why")
                .lineIf(config.trial() && !owned, "chamber.trial.what");
        // Flags a drill that is not the player's next stage. For example, drill 4 at stage 3
        // passes (3 + 1 = 4), but drill 4 at stage 2 adds the note with the current stage.
        reply.lineIf(config.drill() > 0 && config.drill() != AngelPath.stage(p) + 1,
                "chamber.drill.other", AngelPath.stage(p));
        reply.lineIf(p.m_7500_(), "event.creative");
        return reply.line(TestSay.text("chamber.run.how", TestSay.test("chamber clear"),
                        TestSay.test("chamber stop"), TestSay.test("chamber leave")))
                .send();
    }

    private static int clear(CommandSourceStack src, ServerPlayer p) {
        // Clearing only works during a run; otherwise the reply points to chamber training.
        if (!GodChamberWaves.running(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "chamber.no_run")
                    .line(TestSay.text("chamber.no_run.how", TestSay.test("chamber training"))).send();
        }
        // Counts only foes that were found alive, whether the hit or the fallback removal finished
        // them.
        int dropped = 0;
        for (UUID id : GodChamberWaves.foesForTest(p)) {
            // Each foe id is looked up in the level the player is in now; ids not found there are
            // skipped.
            Entity entity = p.m_284548_().m_8791_(id);
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                // The field is zeroed first, then a hit is dealt with a damage source built from
                // the player and an amount of fifty times a value read from the entity. Anything
                // still alive after the hit is removed by the following call.
                living.f_19802_ = 0;
                living.m_6469_(p.m_269291_().m_269075_(p), living.m_21233_() * 50.0F);
                if (living.m_6084_()) {
                    living.m_6074_();
                }
                dropped++;
            }
        }
        // Zero means the current wave's foes have not appeared yet, so the answer is an info line
        // rather than a failure.
        if (dropped == 0) {
            return TestSay.info(src, "chamber.clear.coming");
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "chamber.cleared", dropped)
                .line("chamber.cleared.next").send();
    }

    private static int win(CommandSourceStack src, ServerPlayer p) {
        // No status and no running run are both treated as having nothing to win.
        GodChamberWaves.Status st = GodChamberWaves.status(p);
        if (st == null || !GodChamberWaves.running(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "chamber.no_run")
                    .line(TestSay.text("chamber.no_run.how", TestSay.test("chamber trial"))).send();
        }
        // Mode 1 is a trial and mode 2 a drill; any other mode is training, the same reading
        // status uses.
        boolean trial = st.mode() == 1;
        // Ownership is read before completion so the reply can tell whether this win is what
        // granted god ki.
        boolean owned = GodChamber.hasGodKi(p);
        // The character is saved before completeForTest changes it, so a later reset can undo the
        // win.
        boolean kept = TestKit.keepCharacter(p);
        // A false result is reported as an endless run, which can only be ended with chamber stop.
        if (!GodChamberWaves.completeForTest(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "chamber.win.endless")
                    .line(TestSay.text("chamber.win.endless.how", TestSay.test("chamber stop"))).send();
        }
        // Marks the changed area by mode: godki for a trial, angelpath for a drill, and nothing
        // for training.
        if (trial) {
            TestKit.changed(p, "godki");
        } else if (st.mode() == 2) {
            TestKit.changed(p, "angelpath");
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "chamber.won", st.waves())
                .lineIf(trial && !owned && GodChamber.hasGodKi(p), "chamber.won.godki")
                .lineIf(st.mode() == 2, "chamber.won.drill")
                .line("chamber.won.paid").lineIf(kept, "character.kept").send();
    }

    private static int status(CommandSourceStack src, ServerPlayer p) {
        // A null status means no run; the record line below is sent either way, with god ki
        // ownership, the attempt count and the best wave.
        GodChamberWaves.Status st = GodChamberWaves.status(p);
        var reply = TestSay.reply(src);
        if (st == null) {
            reply.title(TestSay.Tone.INFO, "chamber.no_run");
        } else {
            // The mode picks the status key suffix, for example mode 2 gives chamber.status.drill.
            String which = st.mode() == 1 ? "trial"
                    : st.mode() == 2 ? "drill" : "training";
            reply.title(TestSay.Tone.INFO, "chamber.status." + which,
                    st.wave(), st.waves(), st.alive(), st.cleared(), st.earnedTp());
        }
        reply.line("chamber.status.record",
                GodChamber.hasGodKi(p) ? TestSay.text("word.owned") : TestSay.text("word.not_owned"),
                GodChamberWaves.attempts(p), GodChamberWaves.bestWave(p));
        return reply.send();
    }

    private static int godKi(CommandSourceStack src, ServerPlayer p, boolean on) {
        StatsData data = stats(p);
        if (data == null) {
            return TestSay.fail(src, "character.missing");
        }
        // Asking for the state already held answers with info and changes nothing. The character
        // is not saved in that case either.
        if (on == GodChamber.hasGodKi(data)) {
            return TestSay.info(src, on ? "godki.have" : "godki.have_not");
        }
        // The character is saved and the area marked before the skill changes, so a reset can
        // restore the earlier state.
        boolean kept = TestKit.keepCharacter(p);
        TestKit.changed(p, "godki");
        if (on) {
            // Switching on registers the skill at level 1 and sets level 1; switching off sets
            // level 0 rather than removing the skill.
            data.getSkills().registerDefaultSkill("godkienhancement", 1);
            data.getSkills().setSkillLevel("godkienhancement", 1);
        } else {
            data.getSkills().setSkillLevel("godkienhancement", 0);
            // Turning it off also forgets the recorded god trial.
            CompoundTag root = p.getPersistentData();
            // Fetches the PlayerPersisted compound, removes the trial key and writes the compound
            // back under the same name.
            CompoundTag per = root.m_128469_("PlayerPersisted");
            per.m_128473_(TRIAL_RECORD);
            root.m_128365_("PlayerPersisted", per);
        }
        // Sends the new stats to the player and to those tracking them, so clients see the skill
        // change at once.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        return TestSay.reply(src).title(TestSay.Tone.OK, on ? "godki.on" : "godki.off")
                .lineIf(!on, "godki.off.what")
                .lineIf(!on && AngelPath.stage(p) >= 7, "godki.off.angel")
                .lineIf(kept, "character.kept").send();
    }

    private static int timeEnter(CommandSourceStack src, ServerPlayer p) {
        if (TimeChamber.isIn(p)) {
            return TestSay.info(src, "timechamber.in_already");
        }
        if (TestKit.busy(p) != null) {
            return refuseBusy(src, p);
        }
        // Without a Popo nearby, a temporary one is spawned in front of the player for the request.
        Entity popo = null;
        // A temporary entity is spawned only when TimeChamber finds no Popo near the player.
        if (!TimeChamber.nearPopo(p)) {
            // If the registry lacks this id, type stays null and the request goes ahead with no
            // spawned entity.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", "master_popo");
            @SuppressWarnings("unchecked")
            EntityType<? extends Entity> type = ForgeRegistries.ENTITY_TYPES.containsKey(id)
                    ? (EntityType<? extends Entity>) ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
            popo = type == null ? null : TestKit.own(p, type.m_20615_(p.m_284548_()));
            if (popo != null) {
                // Uses the player's vector with its vertical part zeroed. If it is nearly zero in
                // length it falls back to +z, otherwise it is normalised, so the entity lands two
                // blocks out on flat ground, turned 180 degrees from the player's yaw.
                Vec3 ahead = p.m_20154_().m_82542_(1, 0, 1);
                ahead = ahead.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : ahead.m_82541_();
                popo.m_7678_(p.m_20185_() + ahead.f_82479_ * 2.0, p.m_20186_(),
                        p.m_20189_() + ahead.f_82481_ * 2.0,
                        p.m_146908_() + 180.0F, 0);
                // When the entity is a Mob, a flag is set on it before it is added to the level.
                if (popo instanceof Mob mob) {
                    mob.m_21557_(true);
                }
                p.m_284548_().m_7967_(popo);
            }
        }
        // The finally block removes the temporary entity even if request throws, so it never
        // outlives the request.
        try {
            TimeChamber.request(p);
        } finally {
            if (popo != null) {
                popo.m_146870_();
            }
        }
        // Success is judged only by whether the player ended up inside the time chamber
        // afterwards.
        if (!TimeChamber.isIn(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "timechamber.refused")
                    .line("timechamber.refused.why").send();
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "timechamber.entered")
                .line(TestSay.text("timechamber.entered.how", TestSay.test("timechamber leave")))
                .chatOnly().send();
    }

    // =======================================================================================
    // Angel Path
    // =======================================================================================

    private static void angelPath(LiteralArgumentBuilder<CommandSourceStack> test) {
        // With no argument only the caller finishes the path; with a selector, every selected
        // player does.
        var angel = Commands.m_82127_("angelpath")
                .executes(ctx -> angelEnd(ctx.getSource(), List.of(TestArgs.self(ctx))))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(ctx -> angelEnd(ctx.getSource(),
                                EntityArgument.m_91477_(ctx, "players"))));

        // Stage 0 clears the path entirely, and 1 to 7 set it directly.
        angel.then(Commands.m_82127_("stage")
                .then(Commands.m_82129_("stage", IntegerArgumentType.integer(0, 7))
                        .executes(ctx -> angelStage(ctx.getSource(), TestArgs.target(ctx),
                                IntegerArgumentType.getInteger(ctx, "stage")))
                        .then(TestArgs.player()
                                .executes(ctx -> angelStage(ctx.getSource(), TestArgs.target(ctx),
                                        IntegerArgumentType.getInteger(ctx, "stage"))))));

        angel.then(Commands.m_82127_("teacher")
                .then(TestArgs.universe().executes(ctx -> {
                    ServerPlayer p = TestArgs.self(ctx);
                    int teacher = TestArgs.universe(ctx);
                    // The character is saved and the area marked even when the teacher change is
                    // then refused.
                    boolean kept = TestKit.keepCharacter(p);
                    TestKit.changed(p, "angelpath");
                    if (!DomainTesting.setAngelTeacher(p, teacher)) {
                        return TestSay.reply(ctx.getSource())
                                .title(TestSay.Tone.FAIL, "angelpath.teacher.refused", teacher)
                                .line("angelpath.teacher.refused.why").send();
                    }
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.OK, "angelpath.teacher",
                                    AngelPath.teacherName(p), teacher, AngelPath.stage(p))
                            .lineIf(kept, "character.kept").send();
                })));

        var drill = Commands.m_82127_("drill");
        for (int one : DRILLS) {
            drill.then(Commands.m_82127_(String.valueOf(one)).executes(ctx -> {
                ServerPlayer p = TestArgs.self(ctx);
                // Only the next stage can be completed. For example, at stage 3 only drill 4 is
                // accepted; any other number is refused with a hint to set stage one - 1 first.
                if (one != AngelPath.stage(p) + 1) {
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.FAIL, "angelpath.drill.not_next", one, AngelPath.stage(p))
                            .line(TestSay.text("angelpath.drill.not_next.how", TestSay.test("angelpath stage " + (one - 1))))
                            .send();
                }
                boolean kept = TestKit.keepCharacter(p);
                TestKit.changed(p, "angelpath");
                // The drill is recorded as done and the new state is sent to the client, without
                // starting a run.
                AngelPath.drillCompleted(p, one);
                AngelPath.sendState(p, false, null);
                return TestSay.reply(ctx.getSource())
                        .title(TestSay.Tone.OK, "angelpath.drill", one)
                        .lineIf(kept, "character.kept").send();
            }));
        }
        angel.then(drill);

        angel.then(Commands.m_82127_("menu").executes(ctx -> {
            DomainTesting.openAngelPath(TestArgs.self(ctx));
            return TestSay.reply(ctx.getSource())
                    .title(TestSay.Tone.OK, "angelpath.menu").chatOnly().send();
        }));

        // The attire subcommands pass 0 for on, 1 for off and 2 for hue to attire().
        angel.then(Commands.m_82127_("attire")
                .then(Commands.m_82127_("on").executes(ctx ->
                        attire(ctx.getSource(), TestArgs.self(ctx), 0)))
                .then(Commands.m_82127_("off").executes(ctx ->
                        attire(ctx.getSource(), TestArgs.self(ctx), 1)))
                .then(Commands.m_82127_("hue").executes(ctx ->
                        attire(ctx.getSource(), TestArgs.self(ctx), 2))));

        test.then(angel);
    }

    private static int angelEnd(CommandSourceStack src, Collection<ServerPlayer> targets) {
        // Each target gets its own reply, and the command result is the number of targets.
        for (ServerPlayer target : targets) {
            boolean kept = TestKit.keepCharacter(target);
            TestKit.changed(target, "angelpath");
            // The universe is read before finish changes the path, from the Sanctuary site or a
            // nearby god or angel.
            int serving = universeHere(target);
            List<String> given = AngelPath.finish(target);

            // Outside universe 7, the teacher comes from the universe the player stands in.
            if (serving != 0 && serving != 7) {
                AngelPath.setTeacher(target, serving);
                DomainTesting.chart(target, serving);
            }

            TestSay.reply(src).title(TestSay.Tone.OK, "angelpath.finished",
                            target.m_36316_().getName(), String.join(", ", given))
                    .lineIf(kept, "character.kept").send();
        }
        return targets.size();
    }

    /**
     * Writes the stage straight into the player's persisted NBT instead of going through the
     * path's own progression.
     */
    private static int angelStage(CommandSourceStack src, ServerPlayer target, int stage) {
        boolean kept = TestKit.keepCharacter(target);
        TestKit.changed(target, "angelpath");
        CompoundTag root = target.getPersistentData();
        CompoundTag per = root.m_128469_("PlayerPersisted");
        // Stage 0 or below removes the whole path compound rather than storing a zero stage.
        if (stage <= 0) {
            per.m_128473_("cysator_angel_path");
        } else {
            // Reuses the existing path compound so its other entries survive, updates the stage
            // and writes it back.
            CompoundTag path = per.m_128469_("cysator_angel_path");
            path.m_128405_("stage", stage);
            per.m_128365_("cysator_angel_path", path);
        }
        root.m_128365_("PlayerPersisted", per);

        // Setting the stage tag alone sets no teacher, so take it from the universe the player is in.
        int serving = universeHere(target);
        // Unlike angelEnd, universe 7 is accepted here; only 0, meaning no universe found, skips
        // setting the teacher.
        if (stage > 0 && serving != 0) {
            AngelPath.setTeacher(target, serving);
            DomainTesting.chart(target, serving);
        }
        // Sends the new state to the client after both the NBT and the teacher are set.
        AngelPath.sendState(target, false, null);

        return TestSay.reply(src)
                .title(TestSay.Tone.OK, stage <= 0 ? "angelpath.stage.none" : "angelpath.stage",
                        target.m_36316_().getName(), stage,
                        AngelPathStage.of(stage).title())
                .lineIf(stage > 0, "angelpath.stage.what")
                .lineIf(stage > 0, TestSay.text("angelpath.stage.teacher",
                        AngelPath.teacherName(target), AngelPath.teacher(target)))
                .lineIf(kept, "character.kept").send();
    }

    private static int attire(CommandSourceStack src, ServerPlayer p, int what) {
        boolean kept = TestKit.keepCharacter(p);
        TestKit.changed(p, "angelpath");
        // On always unlocks; off and hue are refused until the attire is unlocked.
        if (what == 0) {
            AngelAttire.unlock(p);
        } else if (!AngelAttire.unlocked(p)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "angelpath.attire.locked")
                    .line(TestSay.text("angelpath.attire.locked.how", TestSay.test("angelpath attire on"))).send();
        } else if (what == 1) {
            // Off toggles only while the attire is worn, so repeating off never puts it back on.
            if (AngelAttire.worn(p)) {
                AngelAttire.toggle(p);
            }
        } else {
            // Hue moves one step each time it is used.
            AngelAttire.shiftHue(p, 1);
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "angelpath.attire." + (what == 0 ? "on" : what == 1 ? "off" : "hue"))
                .lineIf(kept, "character.kept").send();
    }

    // =======================================================================================
    // Destroyer Path
    // =======================================================================================

    private static void destroyerPath(LiteralArgumentBuilder<CommandSourceStack> test) {
        var destroyer = Commands.m_82127_("destroyerpath")
                .executes(ctx -> noeaDestroyer(ctx.getSource(), List.of(TestArgs.self(ctx))))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(ctx -> noeaDestroyer(ctx.getSource(),
                                EntityArgument.m_91477_(ctx, "players"))));

        // destroyerpath under <universe> [rank] [player]
        var under = Commands.m_82127_("under");
        // A universe with no rank word assigns the destroyer rank to the caller.
        var universe = TestArgs.universe().executes(ctx -> office(ctx, "destroyer"));
        // Each rank word takes an optional player; without one, TestArgs.target picks the target.
        for (String rank : RANKS) {
            universe.then(Commands.m_82127_(rank)
                    .executes(ctx -> office(ctx, rank))
                    .then(TestArgs.player().executes(ctx -> office(ctx, rank))));
        }
        under.then(universe);
        destroyer.then(under);

        destroyer.then(Commands.m_82127_("menu")
                .executes(ctx -> destroyerMenu(ctx.getSource(), TestArgs.self(ctx), 0))
                .then(TestArgs.universe().executes(ctx -> destroyerMenu(ctx.getSource(),
                        TestArgs.self(ctx), TestArgs.universe(ctx)))));

        test.then(destroyer);
    }

    /** Remembers what office, if any, before the first assignment. Only the earliest state holds. */
    private static boolean keepOffice(ServerPlayer p) {
        TestKit.Record record = TestKit.of(p);
        // Returns false once an office is already kept, so later assignments never overwrite the
        // first saved state.
        if (record.destroyerKept) {
            return false;
        }
        // When the office can't be read, remember no office.
        try {
            // The rank name is lowercased so it matches the words in RANKS. For example, a rank
            // named DESTROYER is saved as "destroyer", which the reset hook passes back to
            // setDestroyerRank.
            record.destroyerRank = DestroyerDomains.rank(p).name().toLowerCase(Locale.ROOT);
            record.destroyerUniverse = DestroyerDomains.universeOf(p);
        } catch (RuntimeException unresolved) {
            record.destroyerRank = "none";
            record.destroyerUniverse = 0;
        }
        // Set only after both fields are filled, which is what the reset hook checks before
        // restoring.
        record.destroyerKept = true;
        return true;
    }

    private static int noeaDestroyer(CommandSourceStack src, Collection<ServerPlayer> targets) {
        int done = 0;
        for (ServerPlayer target : targets) {
            boolean kept = TestKit.keepCharacter(target);
            // The office is saved before any assignment so the reset hook can put back the earlier
            // rank.
            keepOffice(target);
            TestKit.changed(target, "destroyer");
            int serving = universeHere(target);
            // In universe 7, or when no universe is found, the rank goes through
            // DestroyerAdminService. It counts when assign returns more than 0, and any reply is
            // left to that service.
            if (serving == 0 || serving == 7) {
                done += DestroyerAdminService.assign(src, target, DestroyerRank.DESTROYER) > 0 ? 1 : 0;
                continue;
            }
            // Elsewhere the rank is set in the universe the player stands in. A refusal sends no
            // reply and is not counted.
            if (DomainTesting.setDestroyerRank(target, serving, "destroyer")) {
                TestSay.reply(src).title(TestSay.Tone.OK, "destroyerpath.rank.destroyer",
                                target.m_36316_().getName(), Domains.plainTitle(serving))
                        .line("destroyerpath.rank.what")
                        .line(TestSay.text("destroyerpath.rank.how", TestSay.test("destroyerpath menu " + serving)))
                        .lineIf(kept, "character.kept").send();
                done++;
            }
        }
        return done;
    }

    /** The universe the player stands in: the Sanctuary site, else that of a god or angel nearby; 0 if none. */
    private static int universeHere(ServerPlayer p) {
        // The Sanctuary site wins when it is a valid universe; nearby keepers are consulted only
        // otherwise.
        int spot = Sanctuaries.siteOf(p);
        if (Multiverse.valid(spot)) {
            return spot;
        }
        // A god nearby is preferred over an angel.
        QuestNPCEntity keeper = SanctuaryKeepers.godNear(p);
        if (keeper == null) {
            keeper = SanctuaryKeepers.angelNear(p);
        }
        // The keeper's NPC id is mapped to a domain; an id with no domain gives 0.
        Domains.Domain standing = keeper == null ? null : Domains.byNpc(keeper.getNpcId());
        return standing == null ? 0 : standing.universe();
    }

    private static int office(CommandContext<CommandSourceStack> ctx, String rank)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = TestArgs.target(ctx);
        int universe = TestArgs.universe(ctx);
        boolean kept = TestKit.keepCharacter(target);
        // Saves the office before changing it, as noeaDestroyer does.
        keepOffice(target);
        TestKit.changed(target, "destroyer");
        if (!DomainTesting.setDestroyerRank(target, universe, rank)) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "destroyerpath.refused",
                            target.m_36316_().getName(), rank, universe)
                    .line("destroyerpath.refused.why").send();
        }
        // The reply key is built from the rank word, for example destroyerpath.rank.apprentice.
        // The rank "none" leaves out the line saying what the rank is.
        return TestSay.reply(src).title(TestSay.Tone.OK, "destroyerpath.rank." + rank,
                        target.m_36316_().getName(), Domains.plainTitle(universe))
                .lineIf(!rank.equals("none"), "destroyerpath.rank.what")
                .line(TestSay.text("destroyerpath.rank.how", TestSay.test("destroyerpath menu " + universe)))
                .lineIf(kept, "character.kept").send();
    }

    /**
     * Universe 0 is passed when the menu command has no universe argument.
     */
    private static int destroyerMenu(CommandSourceStack src, ServerPlayer p, int universe) {
        DomainTesting.openDestroyerPath(p, universe);
        return TestSay.reply(src).title(TestSay.Tone.OK, "destroyerpath.menu").chatOnly().send();
    }

    // =======================================================================================
    // Sanctuary
    // =======================================================================================

    private static void sanctuary(LiteralArgumentBuilder<CommandSourceStack> test) {
        var sanctuary = Commands.m_82127_("sanctuary");

        sanctuary.then(Commands.m_82127_("go")
                .then(TestArgs.universe().executes(ctx -> go(ctx.getSource(), TestArgs.self(ctx),
                        TestArgs.universe(ctx), false))
                        .then(Commands.m_82127_("whole").executes(ctx -> go(ctx.getSource(), TestArgs.self(ctx),
                                TestArgs.universe(ctx), true)))));

        var view = TestArgs.universe();
        // view takes one literal per PLACES entry after the universe argument.
        for (String place : PLACES) {
            view.then(Commands.m_82127_(place).executes(ctx -> view(ctx.getSource(), TestArgs.self(ctx),
                    TestArgs.universe(ctx), place)));
        }
        sanctuary.then(Commands.m_82127_("view").then(view));

        sanctuary.then(Commands.m_82127_("raise")
                .then(TestArgs.universe().executes(ctx -> raise(ctx.getSource(), TestArgs.universe(ctx)))));

        // Rebuilding needs the confirm literal after the universe.
        sanctuary.then(Commands.m_82127_("rebuild")
                .then(TestArgs.universe().then(Commands.m_82127_("confirm").executes(ctx -> {
                    int universe = TestArgs.universe(ctx);
                    // A false result means the universe has no Sanctuary, answered by noSanctuary.
                    if (!DomainTesting.rebuild(ctx.getSource().m_81377_(), universe)) {
                        return noSanctuary(ctx.getSource(), universe);
                    }
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.OK, "sanctuary.rebuilding", universe)
                            .line(TestSay.text("sanctuary.raising.how", TestSay.test("sanctuary raise " + universe)))
                            .send();
                }))));

        sanctuary.then(Commands.m_82127_("planet")
                .then(TestArgs.universe().executes(ctx -> {
                    ServerPlayer p = TestArgs.self(ctx);
                    int universe = TestArgs.universe(ctx);
                    if (TestKit.busy(p) != null) {
                        return refuseBusy(ctx.getSource(), p);
                    }
                    // The position is saved before the player is moved, so it can be restored
                    // later.
                    boolean kept = TestKit.keepPlace(p);
                    if (!DomainTesting.toPlanet(p, universe)) {
                        return noSanctuary(ctx.getSource(), universe);
                    }
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.OK, "sanctuary.planet", Domains.plainTitle(universe))
                            .line("sanctuary.planet.what").lineIf(kept, "place.kept").send();
                })));

        sanctuary.then(Commands.m_82127_("chart")
                .then(Commands.m_82127_("all").executes(ctx -> chart(ctx.getSource(), TestArgs.self(ctx), 0)))
                .then(TestArgs.universe().executes(ctx -> chart(ctx.getSource(), TestArgs.self(ctx),
                        TestArgs.universe(ctx)))));
        sanctuary.then(Commands.m_82127_("forget").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            boolean kept = TestKit.keepCharacter(p);
            TestKit.changed(p, "charts");
            DomainTesting.forget(p);
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "sanctuary.forgot")
                    .lineIf(kept, "character.kept").send();
        }));

        sanctuary.then(Commands.m_82127_("invite")
                .then(TestArgs.universe().executes(ctx -> {
                    ServerPlayer p = TestArgs.self(ctx);
                    int universe = TestArgs.universe(ctx);
                    // Universes Domains.ours rejects are refused before anything is saved or
                    // changed.
                    if (!Domains.ours(universe)) {
                        return noSanctuary(ctx.getSource(), universe);
                    }
                    boolean kept = TestKit.keepCharacter(p);
                    TestKit.changed(p, "charts");
                    DomainTesting.invite(p, universe);
                    return TestSay.reply(ctx.getSource())
                            .title(TestSay.Tone.OK, "sanctuary.invited", Domains.plainTitle(universe))
                            .lineIf(kept, "character.kept").chatOnly().send();
                })));

        // Each plate word takes an optional value from 0 to 999; without one, 40 is passed.
        var plate = TestArgs.universe();
        for (String name : PLATES) {
            plate.then(Commands.m_82127_(name)
                    .executes(ctx -> plate(ctx.getSource(), TestArgs.self(ctx), TestArgs.universe(ctx), name, 40))
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 999))
                            .executes(ctx -> plate(ctx.getSource(), TestArgs.self(ctx),
                                    TestArgs.universe(ctx), name,
                                    IntegerArgumentType.getInteger(ctx, "value")))));
        }
        sanctuary.then(Commands.m_82127_("plate").then(plate));

        sanctuary.then(Commands.m_82127_("board").then(TestArgs.universe().executes(ctx -> {
            int universe = TestArgs.universe(ctx);
            // A null board means the universe has no Sanctuary.
            Component board = DomainTesting.seatBoard(ctx.getSource().m_81377_(), universe);
            if (board == null) {
                return noSanctuary(ctx.getSource(), universe);
            }
            return TestSay.reply(ctx.getSource())
                    .title(TestSay.Tone.INFO, "sanctuary.board", Domains.plainTitle(universe))
                    .line(board)
                    .line(TestSay.text("sanctuary.board.how", TestSay.test("sanctuary view " + universe + " board")))
                    .chatOnly().send();
        })));

        sanctuary.then(Commands.m_82127_("status")
                .executes(ctx -> TestSay.reply(ctx.getSource())
                        .title(TestSay.Tone.INFO, "sanctuary.status")
                        .line(DomainTesting.describe(TestArgs.self(ctx))).send()));

        sanctuary.then(Commands.m_82127_("leave").executes(ctx -> {
            ServerPlayer p = TestArgs.self(ctx);
            if (!Sanctuaries.isIn(p)) {
                return TestSay.info(ctx.getSource(), "sanctuary.not_in");
            }
            // Being inside does not guarantee the move out works, so a false result is reported
            // separately.
            if (!Sanctuaries.leave(p)) {
                return TestSay.fail(ctx.getSource(), "sanctuary.leave.failed");
            }
            return TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "sanctuary.left")
                    .line("sanctuary.left.what").send();
        }));

        test.then(sanctuary);
    }

    private static int noSanctuary(CommandSourceStack src, int universe) {
        // Universe 7 gets its own refusal that points to a travel command instead of the general
        // no-Sanctuary text.
        if (universe == 7) {
            return TestSay.reply(src).title(TestSay.Tone.FAIL, "sanctuary.seven")
                    .line(TestSay.text("sanctuary.seven.how", TestSay.command("/cysator travel beerus_planet"))).send();
        }
        return TestSay.reply(src).title(TestSay.Tone.FAIL, "sanctuary.none", universe)
                .line("sanctuary.none.why").send();
    }

    private static int go(CommandSourceStack src, ServerPlayer p, int universe, boolean whole) {
        if (TestKit.busy(p) != null) {
            return refuseBusy(src, p);
        }
        // Whether the Sanctuary already stands is read before going, which picks the reply line.
        boolean stands = DomainTesting.stands(p.f_8924_, universe);
        boolean kept = TestKit.keepPlace(p);
        // Only keepPlace's result is shown in the reply; the character is saved too, but its
        // result is ignored.
        TestKit.keepCharacter(p);
        TestKit.changed(p, "charts");
        if (!DomainTesting.goToSanctuary(p, universe, whole)) {
            return noSanctuary(src, universe);
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "sanctuary.going", Domains.plainTitle(universe))
                .line(stands ? "sanctuary.going.stands" : whole ? "sanctuary.going.whole" : "sanctuary.going.raising")
                .line(TestSay.text("sanctuary.going.how", TestSay.test("sanctuary view " + universe + " air"),
                        TestSay.test("sanctuary leave")))
                .lineIf(kept, "place.kept").send();
    }

    private static int view(CommandSourceStack src, ServerPlayer p, int universe, String place) {
        if (TestKit.busy(p) != null) {
            return refuseBusy(src, p);
        }
        // As in go, the standing check, position save and character save all happen before the
        // view is attempted.
        boolean stands = DomainTesting.stands(p.f_8924_, universe);
        boolean kept = TestKit.keepPlace(p);
        TestKit.keepCharacter(p);
        TestKit.changed(p, "charts");
        if (!DomainTesting.view(p, universe, place)) {
            return noSanctuary(src, universe);
        }
        return TestSay.reply(src).title(TestSay.Tone.OK, "sanctuary.view", place, Domains.plainTitle(universe))
                .lineIf(!stands, "sanctuary.going.whole").lineIf(kept, "place.kept").send();
    }

    private static int raise(CommandSourceStack src, int universe) {
        // A negative result means the universe has no Sanctuary.
        long percent = DomainTesting.raise(src.m_81377_(), universe);
        if (percent < 0) {
            return noSanctuary(src, universe);
        }
        Component took = DomainTesting.raised(universe);
        // For example, 60 gives the raising heading plus the line to raise again. 100 or more
        // gives the raised heading, followed by DomainTesting.raised's text if wasRaised is true,
        // otherwise the raised-before line.
        return TestSay.reply(src).title(TestSay.Tone.OK, percent >= 100 ? "sanctuary.raised" : "sanctuary.raising",
                        universe, percent)
                .lineIf(percent < 100, "sanctuary.raising.what")
                .line(percent < 100 ? TestSay.text("sanctuary.raising.how", TestSay.test("sanctuary raise " + universe))
                        : DomainTesting.wasRaised(universe) ? took : TestSay.text("sanctuary.raised.before"))
                .send();
    }

    private static int chart(CommandSourceStack src, ServerPlayer p, int universe) {
        // Universe 0 stands for all universes and skips the Domains.ours check.
        if (universe != 0 && !Domains.ours(universe)) {
            return noSanctuary(src, universe);
        }
        boolean kept = TestKit.keepCharacter(p);
        TestKit.changed(p, "charts");
        DomainTesting.chart(p, universe);
        return TestSay.reply(src).title(TestSay.Tone.OK,
                        universe == 0 ? "sanctuary.charted.all" : "sanctuary.charted", universe)
                .lineIf(kept, "character.kept").send();
    }

    private static int plate(CommandSourceStack src, ServerPlayer p, int universe, String name, int value) {
        // Maps the command word to a plate number. "oath", and any other word not listed, falls to
        // 20.
        int plate = switch (name) {
            case "invited" -> 0;
            case "arrived" -> 1;
            case "way" -> 2;
            case "candidate" -> 10;
            case "pledged" -> 11;
            case "trained" -> 12;
            case "apprentice" -> 13;
            case "resigned" -> 14;
            case "demand" -> 15;
            case "demand_step" -> 16;
            case "demand_met" -> 17;
            case "lesson" -> 21;
            case "learned" -> 22;
            default -> 20;
        };
        // 40 is the default value; these two plates get their own defaults instead.
        if (name.equals("demand_step") && value == 40) {
            // An explicit value of 40 is treated the same as no value, so typing 40 for these two
            // plates also gives 203 or 3.
            value = 203;
        } else if (name.equals("learned") && value == 40) {
            value = 3;
        }
        // The universe is checked after the mapping; a universe with no domain is refused before
        // any plate is set.
        if (Domains.of(universe) == null) {
            return noSanctuary(src, universe);
        }
        DomainTesting.plate(p, universe, plate, value);
        return TestSay.reply(src).title(TestSay.Tone.OK, "sanctuary.plate", name, Domains.plainTitle(universe))
                .line("sanctuary.plate.option").chatOnly().send();
    }
}

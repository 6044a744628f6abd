/*
 * Adds the `journal` subtree of the Brigadier test command, where each leaf changes one part of a
 * player's journal and then reports what happened. Most leaves resolve the calling player with
 * TestArgs.self, call keep before handing the change to JournalTest, and answer through a TestSay
 * reply builder that adds the "character.kept" line when keep reported a snapshot. The static
 * arrays map literal names to the integer indices that JournalTest receives, so their order is
 * part of the command's meaning. A static initializer registers a stop hook with TestKit once,
 * when the class is first loaded, and attach builds the whole subtree before adding it to the
 * parent node.
 */
package com.cysator.command.test;

import com.cysator.EntitySweep;
import com.cysator.journal.Journal;
import com.cysator.journal.JournalTest;
import com.cysator.journal.Omens;
import com.cysator.journal.Regimens;
import com.cysator.journal.Renown;
import com.cysator.journal.Rival;
import com.cysator.multiverse.MultiverseService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The `journal` test branch: sets and triggers the parts of the player's journal by hand.
 * Most leaves write the calling player's own record; `omen` and `day` affect everybody.
 */
public final class JournalBranch {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private JournalBranch() {}

    /**
     * The position of each name is the page number sent to JournalTest.open and is also read back
     * to title the reply, so reordering entries changes which page each literal opens; the bare
     * `open` uses index 0, "legend".
     */
    private static final String[] PAGES = { "legend", "disciplines", "writs", "nemesis", "voyages", "regalia", "hall" };
    /**
     * The index of each name is the writ kind passed to JournalTest.postWrit, and the name itself
     * is echoed in the reply title.
     */
    private static final String[] WRITS = {
            "mark", "banner", "vigil", "survey", "proving" };
    /**
     * Serves both as the suggestion list for `nemesis teach` and as the list printed when
     * JournalTest.teachNemesis refuses an answer.
     */
    private static final String[] ANSWERS = {
            "ki_ward", "iron_hide", "slipstream", "guard_breaker", "sure_hand", "leash", "answering_fire" };

    static {
        // Stopping removes every living entity still tagged as this player's nemesis.
        TestKit.onStop((p, out) -> {
            // Players for whom Rival.fighting is false skip the entity scan entirely and add
            // nothing to the stop output.
            if (!Rival.fighting(p)) return;
            // EntitySweep discards the matching entities and counts them, so the stop report is
            // written only when at least one was found. The tag is read only after m_128403_
            // confirms it is present, and its value must equal p.m_20148_(), so entities tagged
            // for a different player are left untouched.
            int heads = EntitySweep.sweep(p.m_284548_().m_8583_(),
                    entity -> entity instanceof LivingEntity
                            && entity.getPersistentData().m_128403_("cysator_rival")
                            && entity.getPersistentData().m_128342_("cysator_rival").equals(p.m_20148_()));
            // A single line is added however many entities matched, whether that is one or twenty.
            if (heads > 0) out.add(TestSay.text("stopped.nemesis"));
        });
    }

    /**
     * Builds every journal leaf on the local `journal` node; nothing becomes reachable until it is
     * attached to `test` at the very end.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        LiteralArgumentBuilder<CommandSourceStack> journal = Commands.m_82127_("journal");

        // `open` only shows a page, so it does not keep the character.
        LiteralArgumentBuilder<CommandSourceStack> open = Commands.m_82127_("open")
                .executes(c -> open(c.getSource(), TestArgs.self(c), 0, 0));
        // Each page literal captures its own final copy of the loop index for the lambdas; `about`
        // accepts 0 to 12 and defaults to 0 when it is left out.
        for (int i = 0; i < PAGES.length; i++) {
            final int page = i;
            open.then(Commands.m_82127_(PAGES[i])
                    .executes(c -> open(c.getSource(), TestArgs.self(c), page, 0))
                    .then(Commands.m_82129_("about", IntegerArgumentType.integer(0, 12))
                            .executes(c -> open(c.getSource(), TestArgs.self(c), page,
                                    IntegerArgumentType.getInteger(c, "about")))));
        }
        journal.then(open);

        // Renown is bounded to 0..1,000,000. The rank shown in the title is computed from the
        // journal after setRenown has run, so it reflects the new amount.
        journal.then(Commands.m_82127_("renown").then(Commands.m_82129_("amount", LongArgumentType.longArg(0L, 1_000_000L))
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    long amount = LongArgumentType.getLong(c, "amount");
                    // keep runs before the journal is written, so any kept character predates this
                    // change.
                    boolean kept = keep(p);
                    JournalTest.setRenown(p, amount);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.renown", amount,
                                    Renown.rank(Journal.of(p)))
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        // The upper bound follows Renown.RANKS.length, so adding a rank to that table widens this
        // argument with no change here.
        journal.then(Commands.m_82127_("rank").then(Commands.m_82129_("rank",
                        IntegerArgumentType.integer(1, Renown.RANKS.length))
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    int rank = IntegerArgumentType.getInteger(c, "rank");
                    boolean kept = keep(p);
                    JournalTest.setRank(p, rank);
                    // The rank is read back from the journal instead of echoing the argument. For
                    // example, asking for 12 and landing on 11 gives now < rank, which adds the
                    // extra line.
                    int now = Renown.rank(Journal.of(p));
                    // The rank reached can fall short of the one asked for; say so when it does.
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.rank", now)
                            .lineIf(now < rank, "journal.rank.twelfth")
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        // A deed is chronicled as if it happened; `with` carries its arguments.
        journal.then(Commands.m_82127_("deed").then(TestArgs.word("deed", JournalBranch::deeds)
                .executes(c -> deed(c.getSource(), TestArgs.self(c), TestArgs.word(c, "deed"), ""))
                .then(Commands.m_82129_("with", StringArgumentType.greedyString())
                        .executes(c -> deed(c.getSource(), TestArgs.self(c),
                                TestArgs.word(c, "deed"), StringArgumentType.getString(c, "with"))))));

        // The ray argument runs from 0 to 5, and the suggestion labels are indexed by those same
        // integers.
        journal.then(Commands.m_82127_("ray").then(TestArgs.universe()
                .then(Commands.m_82129_("ray", IntegerArgumentType.integer(0, 5))
                        .suggests((c, b) -> {
                            // Entry i labels integer i, so this array has to stay in step with the
                            // 0..5 range; 5 is labelled "all".
                            String[] rays = { "landed", "banner", "standing", "relic", "champion", "all" };
                            for (int i = 0; i < rays.length; i++) b.suggest(i, TestSay.text("journal.ray." + rays[i]));
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            ServerPlayer p = TestArgs.self(c);
                            boolean kept = keep(p);
                            JournalTest.lightRay(p, TestArgs.universe(c), IntegerArgumentType.getInteger(c, "ray"));
                            return TestSay.reply(c.getSource())
                                    .title(TestSay.Tone.OK, "journal.ray", TestArgs.universe(c))
                                    .lineIf(kept, "character.kept")
                                    .send();
                        }))));

        // Without a name the landing receives an empty string, which landing() turns into a
        // generated name.
        journal.then(Commands.m_82127_("landing")
                .then(TestArgs.universe()
                        .executes(c -> landing(c.getSource(), TestArgs.self(c), TestArgs.universe(c), ""))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(c -> landing(c.getSource(), TestArgs.self(c),
                                        TestArgs.universe(c), StringArgumentType.getString(c, "name"))))));

        // `rift` and `jump` both reach crossing(), differing only in the boolean flag.
        journal.then(Commands.m_82127_("crossing")
                .then(Commands.m_82127_("rift").executes(c -> crossing(c.getSource(), TestArgs.self(c), true)))
                .then(Commands.m_82127_("jump").executes(c -> crossing(c.getSource(), TestArgs.self(c), false))));
        // `freed` and `taken` reach banner() with true and false for the same universe argument.
        journal.then(Commands.m_82127_("banner")
                .then(TestArgs.universe()
                        .then(Commands.m_82127_("freed").executes(c ->
                                banner(c.getSource(), TestArgs.self(c), TestArgs.universe(c), true)))
                        .then(Commands.m_82127_("taken").executes(c ->
                                banner(c.getSource(), TestArgs.self(c), TestArgs.universe(c), false)))));

        // The count may be anywhere from -3 to 3. The title shows the journal's breath value after
        // the grant rather than the count that was requested.
        journal.then(Commands.m_82127_("breath")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(-3, 3)).executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = keep(p); 
                    JournalTest.grantBreath(p, IntegerArgumentType.getInteger(c, "count"));
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.breath", Journal.of(p).breath)
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        // Regimen ids come from Regimens.ALL through regimens(), both for suggestions and for the
        // error list.
        journal.then(Commands.m_82127_("pledge").then(TestArgs.word("regimen", JournalBranch::regimens)
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    String regimen = TestArgs.word(c, "regimen");
                    // An unknown regimen is rejected before keep is called, so a failed pledge
                    // neither snapshots the character nor marks the journal changed.
                    if (Regimens.of(regimen) == null) {
                        return TestSay.fail(c.getSource(), "journal.pledge.unknown", regimen,
                                String.join(", ", regimens()));
                    }
                    boolean kept = keep(p);
                    return said(c.getSource(), "journal.pledge", JournalTest.pledge(p, regimen), kept, regimen);
                })));

        // keep runs before finishLesson, so the journal is marked changed even when no lesson was
        // pending. The failure reply suggests a pledge command to start one.
        journal.then(Commands.m_82127_("lesson").executes(c -> {
            ServerPlayer p = TestArgs.self(c);
            boolean kept = keep(p);
            if (!JournalTest.finishLesson(p)) {
                return TestSay.reply(c.getSource())
                        .title(TestSay.Tone.FAIL, "journal.lesson.none")
                        .line(TestSay.text("journal.lesson.none.how", TestSay.test("journal pledge tide")))
                        .send();
            }
            return TestSay.reply(c.getSource())
                    .title(TestSay.Tone.OK, "journal.lesson")
                    .line("journal.pays")
                    .lineIf(kept, "character.kept")
                    .send();
        }));
        // said shows a warning tone and a fallback line when JournalTest.report returns null.
        journal.then(Commands.m_82127_("report").executes(c -> {
            ServerPlayer p = TestArgs.self(c);
            boolean kept = keep(p);
            return said(c.getSource(), "journal.report", JournalTest.report(p), kept);
        }));

        // --- The Writ Board -----------------------------------------------------------
        LiteralArgumentBuilder<CommandSourceStack> writ = Commands.m_82127_("writ");
        // Each writ kind gets its own literal. Universe defaults to 0, meaning the player's
        // current one, and place defaults to 1.
        LiteralArgumentBuilder<CommandSourceStack> post = Commands.m_82127_("post");
        for (int i = 0; i < WRITS.length; i++) {
            final int kind = i;
            post.then(Commands.m_82127_(WRITS[i])
                    .executes(c -> postWrit(c.getSource(), TestArgs.self(c), kind, 0, 1))
                    .then(TestArgs.universe()
                            .executes(c -> postWrit(c.getSource(), TestArgs.self(c), kind,
                                    TestArgs.universe(c), 1))
                            .then(Commands.m_82129_("place", IntegerArgumentType.integer(1, 3))
                                    .executes(c -> postWrit(c.getSource(), TestArgs.self(c), kind,
                                            TestArgs.universe(c), IntegerArgumentType.getInteger(c, "place"))))));
        }
        writ.then(post);
        // Shares postWrit's defaults: universe 0 resolves to the current universe and place runs
        // from 1 to 3.
        writ.then(Commands.m_82127_("take")
                .executes(c -> takeWrit(c.getSource(), TestArgs.self(c), 0, 1))
                .then(TestArgs.universe()
                        .executes(c -> takeWrit(c.getSource(), TestArgs.self(c), TestArgs.universe(c), 1))
                        .then(Commands.m_82129_("place", IntegerArgumentType.integer(1, 3))
                                .executes(c -> takeWrit(c.getSource(), TestArgs.self(c),
                                        TestArgs.universe(c), IntegerArgumentType.getInteger(c, "place"))))));
        // This leaf never calls keep, so summoning the mark neither snapshots the character nor
        // marks the journal changed. On failure it points to the post and take commands.
        writ.then(Commands.m_82127_("mark").executes(c -> {
            ServerPlayer p = TestArgs.self(c);
            return JournalTest.summonMark(p)
                    ? TestSay.ok(c.getSource(), "journal.writ.mark")
                    : TestSay.reply(c.getSource())
                            .title(TestSay.Tone.FAIL, "journal.writ.mark.none")
                            .line(TestSay.text("journal.writ.mark.none.how",
                                    TestSay.test("journal writ post mark"), TestSay.test("journal writ take")))
                            .send();
        }));
        // keep runs before sealWrit, so even the "no writ" failure has already marked the journal
        // changed.
        writ.then(Commands.m_82127_("seal").executes(c -> {
            ServerPlayer p = TestArgs.self(c);
            boolean kept = keep(p);
            return JournalTest.sealWrit(p)
                    ? TestSay.reply(c.getSource()).title(TestSay.Tone.OK, "journal.writ.sealed")
                            .line("journal.pays").lineIf(kept, "character.kept").send()
                    : TestSay.fail(c.getSource(), "journal.writ.none");
        }));
        // A null result from dropWrit produces said's warning reply instead of an OK line.
        writ.then(Commands.m_82127_("drop").executes(c -> {
            ServerPlayer p = TestArgs.self(c);
            boolean kept = keep(p);
            return said(c.getSource(), "journal.writ.dropped", JournalTest.dropWrit(p), kept);
        }));
        journal.then(writ);

        // Points range from 0 to 60, and the suggestions offer five named thresholds; any other
        // value in range is still accepted.
        journal.then(Commands.m_82127_("standing").then(TestArgs.universe()
                .then(Commands.m_82129_("points", IntegerArgumentType.integer(0, 60))
                        .suggests((c, b) -> {
                            // points and names pair by index, so both arrays must keep the same
                            // length and order.
                            int[] points = { 0, 3, 8, 16, 30 };
                            String[] names = { "stranger", "known", "trusted", "sworn", "bearer" };
                            for (int i = 0; i < points.length; i++) b.suggest(points[i],
                                    TestSay.text("journal.standing." + names[i]));
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            ServerPlayer p = TestArgs.self(c);
                            boolean kept = keep(p);
                            JournalTest.setStanding(p, TestArgs.universe(c), IntegerArgumentType.getInteger(c, "points"));
                            return TestSay.reply(c.getSource())
                                    .title(TestSay.Tone.OK, "journal.standing", TestArgs.universe(c),
                                            IntegerArgumentType.getInteger(c, "points"))
                                    .lineIf(kept, "character.kept")
                                    .send();
                        }))));

        // --- Champion, Nemesis, voyage -------------------------------------------------
        journal.then(Commands.m_82127_("champion")
                .executes(c -> champion(c.getSource(), TestArgs.self(c), 0))
                .then(TestArgs.universe()
                        .executes(c -> champion(c.getSource(), TestArgs.self(c), TestArgs.universe(c)))));
        // callNemesis returns null on success and otherwise a component explaining the refusal,
        // which becomes the second line of the failure reply.
        journal.then(Commands.m_82127_("nemesis")
                .then(Commands.m_82127_("call").executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = keep(p);
                    Component why = JournalTest.callNemesis(p);
                    if (why != null) {
                        return TestSay.reply(c.getSource())
                                .title(TestSay.Tone.FAIL, "journal.nemesis.refused").line(why)
                                .line("journal.nemesis.refused.how").send();
                    }
                    // The extra "event.creative" line appears only when p.m_7500_() is true. The
                    // reply then points at the `stop` command that clears the nemesis.
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.nemesis.called")
                            .lineIf(p.m_7500_(), "event.creative")
                            .line(TestSay.text("journal.nemesis.how", TestSay.test("stop")))
                            .lineIf(kept, "character.kept")
                            .send();
                }))
                .then(Commands.m_82127_("grudge")
                        .then(Commands.m_82129_("grudge", IntegerArgumentType.integer(1, 60)).executes(c -> {
                            ServerPlayer p = TestArgs.self(c);
                            // Grudge runs from 1 to 60. Multiples of five add the reckoning line,
                            // so 15 shows it and 14 does not.
                            int grudge = IntegerArgumentType.getInteger(c, "grudge");
                            boolean kept = keep(p);
                            JournalTest.setGrudge(p, grudge);
                            return TestSay.reply(c.getSource())
                                    .title(TestSay.Tone.OK, "journal.nemesis.grudge", grudge)
                                    .lineIf(grudge % 5 == 0, "journal.nemesis.reckoning")
                                    .lineIf(kept, "character.kept")
                                    .send();
                        })))
                .then(Commands.m_82127_("teach").then(TestArgs.word("answer", ANSWERS).executes(c -> {
                    // The answer is matched against ANSWERS by JournalTest.teachNemesis; keep has
                    // already run when an answer is refused.
                    ServerPlayer p = TestArgs.self(c);
                    String answer = TestArgs.word(c, "answer");
                    boolean kept = keep(p);
                    return JournalTest.teachNemesis(p, answer)
                            ? TestSay.reply(c.getSource())
                                    .title(TestSay.Tone.OK, "journal.nemesis.taught", answer)
                                    .lineIf(kept, "character.kept")
                                    .send()
                            : TestSay.fail(c.getSource(), "journal.nemesis.no_answer", answer,
                                    String.join(", ", ANSWERS));
                }))));
        // The voyage value, 0 to 7, goes straight to JournalTest.setOut, and said reports whatever
        // line comes back.
        journal.then(Commands.m_82127_("voyage").then(Commands.m_82129_("voyage", IntegerArgumentType.integer(0, 7))
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = keep(p);
                    return said(c.getSource(), "journal.voyage",
                            JournalTest.setOut(p, IntegerArgumentType.getInteger(c, "voyage")), kept);
                })));

        // --- The Regalia ---------------------------------------------------------------
        journal.then(Commands.m_82127_("relic").then(Commands.m_82129_("relic",
                        IntegerArgumentType.integer(0, 20))
                .executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    int relic = IntegerArgumentType.getInteger(c, "relic");
                    boolean kept = keep(p);
                    // fresh selects both the tone and the key: a new relic gives OK with
                    // "journal.relic", while one already held gives INFO with "journal.relic.had".
                    boolean fresh = JournalTest.relic(p, relic);
                    return TestSay.reply(c.getSource())
                            .title(fresh ? TestSay.Tone.OK : TestSay.Tone.INFO,
                                    fresh ? "journal.relic" : "journal.relic.had", relic)
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        // --- Starmarks -----------------------------------------------------------------
        journal.then(Commands.m_82127_("starmarks").then(Commands.m_82129_("amount",
                        IntegerArgumentType.integer(-100_000, 100_000))
                .executes(c -> {
                    // The amount, from -100,000 to 100,000, is passed unchanged to
                    // JournalTest.starmarks and echoed in the reply.
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = keep(p);
                    JournalTest.starmarks(p, IntegerArgumentType.getInteger(c, "amount"));
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.starmarks", IntegerArgumentType.getInteger(c, "amount"))
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        // --- Day, omen, dawn, reset ----------------------------------------------------
        journal.then(Commands.m_82127_("day")
                .then(Commands.m_82129_("days", IntegerArgumentType.integer(-400, 400))
                        .executes(c -> day(c.getSource(), IntegerArgumentType.getInteger(c, "days"), false))
                        .then(Commands.m_82127_("confirm")
                                .executes(c -> day(c.getSource(), IntegerArgumentType.getInteger(c, "days"), true)))));

        // A fixed omen applies to everybody; `own` lets the omen follow its own course again.
        journal.then(Commands.m_82127_("omen")
                .then(TestArgs.word("omen", JournalBranch::omens).executes(c -> {
                    // No keep here, since the omen is fixed through TestKit rather than in one
                    // player's journal. Any id outside omens() is refused along with the list of
                    // valid choices.
                    String omen = TestArgs.word(c, "omen");
                    if (!omen.equals("own") && !omens().contains(omen)) {
                        return TestSay.fail(c.getSource(), "journal.omen.unknown", omen, String.join(", ", omens()));
                    }
                    // The returned flag decides between the "fixed" and "own" titles and whether
                    // the everybody line is added.
                    boolean fixed = TestKit.fixOmen(omen);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, fixed ? "journal.omen.fixed" : "journal.omen.own", omen)
                            .lineIf(fixed, "journal.everybody")
                            .line(TestSay.text("journal.omen.how", TestSay.test("journal dawn")))
                            .send();
                })));
        // Runs the dawn only for the caller, without keep and without marking the journal changed.
        journal.then(Commands.m_82127_("dawn").executes(c -> {
            JournalTest.dawn(TestArgs.self(c));
            return TestSay.ok(c.getSource(), "journal.dawn");
        }));
        // Bare `reset` has no executes, so the literal `confirm` must be typed before anything is
        // reset.
        journal.then(Commands.m_82127_("reset")
                .then(Commands.m_82127_("confirm").executes(c -> {
                    ServerPlayer p = TestArgs.self(c);
                    boolean kept = keep(p);
                    JournalTest.reset(p);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.OK, "journal.reset")
                            .line(TestSay.text("journal.reset.how", TestSay.test("reset character")))
                            .lineIf(kept, "character.kept")
                            .send();
                })));

        test.then(journal);
    }

    /** Keeps the character before its journal is changed, and marks the journal as changed. */
    private static boolean keep(ServerPlayer p) {
        // The snapshot result is returned to the caller, but the journal is marked changed whether
        // or not a snapshot was made.
        boolean kept = TestKit.keepCharacter(p);
        TestKit.changed(p, "journal");
        return kept;
    }

    /**
     * Collects the ids of every Renown.Deed, which feed both deed suggestions and the list shown
     * for an unknown deed.
     */
    private static List<String> deeds() {
        List<String> out = new ArrayList<>();
        for (Renown.Deed d : Renown.Deed.values()) out.add(d.id);
        return out;
    }

    private static List<String> regimens() {
        List<String> out = new ArrayList<>();
        for (Regimens.Regimen r : Regimens.ALL) out.add(r.id());
        return out;
    }

    /**
     * "own" is appended after the real omen ids, so it is suggested and also passes the validity
     * check.
     */
    private static List<String> omens() {
        List<String> out = new ArrayList<>();
        for (Omens.Omen o : Omens.Omen.values()) out.add(o.id());
        out.add("own");
        return out;
    }

    /** Replies with the given line, or with a warning when there is none. */
    private static int said(CommandSourceStack src, String key, Component line, boolean kept, Object... args) {
        // A null line switches the title tone to WARN, and the args fill the title key in either
        // case.
        TestSay.Reply reply = TestSay.reply(src)
                .title(line == null ? TestSay.Tone.WARN : TestSay.Tone.OK, key, args);
        if (line == null) reply.line("journal.silent"); else reply.line(line);
        return reply.lineIf(kept, "character.kept").send();
    }

    // --- Leaves --------------------------------------------------------------------

    private static int open(CommandSourceStack src, ServerPlayer p, int page, int about) {
        // Opening only shows a page, so keep is skipped and the reply goes to chat only.
        JournalTest.open(p, page, about);
        return TestSay.reply(src).title(TestSay.Tone.OK, "journal.opened", PAGES[page]).chatOnly().send();
    }

    private static int deed(CommandSourceStack src, ServerPlayer p, String deed, String with) {
        boolean kept = keep(p);
        // A blank `with` becomes an empty array. Without that guard, trimming "   " and splitting
        // would give one empty argument. A value like "  a  b " yields ["a", "b"].
        String[] args = with.isBlank() ? new String[0] : with.trim().split("\\s+");
        // A negative result means the deed id was unknown, and zero means it was chronicled but
        // paid nothing. keep has already run in both of these cases.
        int paid = JournalTest.chronicle(p, deed, args);
        if (paid < 0) return TestSay.fail(src, "journal.deed.unknown", deed, String.join(", ", deeds()));
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, "journal.deed", deed, paid)
                .lineIf(paid == 0, "journal.deed.nothing")
                .lineIf(kept, "character.kept")
                .send();
    }

    private static int landing(CommandSourceStack src, ServerPlayer p, int universe, String name) {
        boolean kept = keep(p);
        // An empty or blank name is replaced with "Test World " plus 100 added to a value drawn
        // from p.m_217043_(); a given name is trimmed.
        String shown = name.isBlank() ? "Test World " + (100 + p.m_217043_().m_188503_(900)) : name.trim();
        // The id places a fixed constant in the bits above 16 and the low 16 bits of the name's
        // hashCode below them. The mask keeps a negative hash from spreading into the upper bits,
        // so the same name always gives the same id, and names whose hashes agree in their low 16
        // bits share one.
        JournalTest.landing(p, universe, (0x7E57L << 16) | (shown.hashCode() & 0xFFFFL), shown);
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, "journal.landing", shown, universe)
                .line("journal.landing.what")
                .lineIf(kept, "character.kept")
                .send();
    }

    /**
     * The title shows MultiverseService.here(p) read after the crossing, so it names where the
     * player ended up.
     */
    private static int crossing(CommandSourceStack src, ServerPlayer p, boolean rift) {
        boolean kept = keep(p);
        JournalTest.crossing(p, rift);
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, rift ? "journal.crossing.rift" : "journal.crossing.jump",
                        MultiverseService.here(p))
                .lineIf(kept, "character.kept")
                .send();
    }

    private static int banner(CommandSourceStack src, ServerPlayer p, int universe, boolean freed) {
        boolean kept = keep(p);
        JournalTest.banner(p, universe, freed);
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, freed ? "journal.banner.freed" : "journal.banner.taken", universe)
                .lineIf(kept, "character.kept")
                .send();
    }

    private static int postWrit(CommandSourceStack src, ServerPlayer p, int kind, int universe, int place) {
        // A universe of 0 means none was given, so the current universe is used, raised to at
        // least 1; if here returns 0, the writ goes to universe 1.
        int u = universe > 0 ? universe : Math.max(1, MultiverseService.here(p));
        boolean kept = keep(p);
        // Place is 1-based on the command line but 0-based for JournalTest, so place 1 becomes
        // slot 0.
        JournalTest.postWrit(p, u, place - 1, kind);
        // The follow-up commands are built with the resolved universe and the 1-based place, so
        // they can be run exactly as shown.
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, "journal.writ.posted", WRITS[kind], u, place)
                .line(TestSay.text("journal.writ.posted.how",
                        TestSay.test("journal writ take " + u + " " + place),
                        TestSay.test("journal open writs " + u)))
                .lineIf(kept, "character.kept")
                .send();
    }

    private static int takeWrit(CommandSourceStack src, ServerPlayer p, int universe, int place) {
        // Resolves the universe the same way as postWrit, and converts place to 0-based before
        // calling takeWrit.
        int u = universe > 0 ? universe : Math.max(1, MultiverseService.here(p));
        boolean kept = keep(p);
        return said(src, "journal.writ.taken", JournalTest.takeWrit(p, u, place - 1), kept, u, place);
    }

    private static int champion(CommandSourceStack src, ServerPlayer p, int universe) {
        // Same default as the writ leaves: an omitted universe means the current one, with a
        // minimum of 1.
        int u = universe > 0 ? universe : Math.max(1, MultiverseService.here(p));
        boolean kept = keep(p);
        // A non-null result is the refusal reason. Nothing further is reported in that case,
        // although keep has already run.
        Component why = JournalTest.champion(p, u);
        if (why != null) {
            return TestSay.reply(src)
                    .title(TestSay.Tone.FAIL, "journal.champion.refused", u).line(why)
                    .send();
        }
        return TestSay.reply(src)
                .title(TestSay.Tone.OK, "journal.champion", u)
                .lineIf(p.m_7500_(), "event.creative")
                .line(TestSay.text("journal.nemesis.how", TestSay.test("stop")))
                .lineIf(kept, "character.kept")
                .send();
    }

    /**
     * Rolls the day for the whole server, so while other players are online it asks for
     * `confirm` before doing so.
     */
    private static int day(CommandSourceStack src, int days, boolean confirmed) {
        // Takes the count from m_11309_ and subtracts one when the source has a player. A lone
        // player calling therefore gets 0 and proceeds, while a player with one other online gets
        // 1 and must confirm.
        int others = src.m_81377_().m_6846_().m_11309_() - (src.m_230896_() == null ? 0 : 1);
        if (others > 0 && !confirmed) {
            return TestSay.reply(src)
                    .title(TestSay.Tone.FAIL, "journal.day.others", others)
                    .line("journal.everybody")
                    .line(TestSay.text("journal.day.confirm", TestSay.test("journal day " + days + " confirm")))
                    .send();
        }
        // The shift returned by TestKit.rollDay is shown beside the requested number of days.
        long shift = TestKit.rollDay(days);
        TestSay.Reply reply = TestSay.reply(src)
                .title(TestSay.Tone.OK, "journal.day", days, shift)
                .line("journal.everybody")
                .line(TestSay.text("journal.day.how", TestSay.test("reset")));
        // Run the dawn for the calling player, if there is one.
        ServerPlayer p = src.m_230896_();
        // The dawn runs only after the day has been rolled, and it is skipped when the source has
        // no player.
        if (p != null) JournalTest.dawn(p);
        return reply.send();
    }
}

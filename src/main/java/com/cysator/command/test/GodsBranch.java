/*
 * Adds the "demand" and "lesson" command trees under a test node, for reading and changing the
 * gods' per-universe state on the command's own player. A universe is checked with Domains.of and
 * Domains.ours before any change, and universe 7 gets its own refusal. Each handler that changes
 * state calls TestKit.keepCharacter first, then a DomainTesting action, then TestKit.changed only
 * if the action succeeded. It reports through TestSay and adds a character.kept line when
 * keepCharacter returned true.
 */
package com.cysator.command.test;

import com.cysator.divine.DomainTesting;
import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator driving of the gods' demands and lessons: read them, set them,
 * supply a demand and have one acted on or a lesson asked.
 */
public final class GodsBranch {
	private GodsBranch() {}

	/**
	 * Registers both trees on test, so it is called once per test node.
	 */
	public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
		// -- the demand --------------------------------------------------
		LiteralArgumentBuilder<CommandSourceStack> demand = Commands.m_82127_("demand");
		// status with no universe passes 0, which demandStatus reads as every universe.
		demand.then(Commands.m_82127_("status")
				.executes(context -> demandStatus(context.getSource(), TestArgs.self(context), 0))
				.then(TestArgs.universe()
						.executes(context -> demandStatus(context.getSource(), TestArgs.self(context), TestArgs.universe(context)))));
		// met and open share demandSet and differ only in the flag passed.
		demand.then(Commands.m_82127_("met")
				.then(TestArgs.universe()
						.executes(context -> demandSet(context.getSource(), TestArgs.self(context), TestArgs.universe(context), true))));
		demand.then(Commands.m_82127_("open")
				.then(TestArgs.universe()
						.executes(context -> demandSet(context.getSource(), TestArgs.self(context), TestArgs.universe(context), false))));
		demand.then(Commands.m_82127_("supply")
				.then(TestArgs.universe().executes(context -> {
					ServerPlayer player = TestArgs.self(context);
					int universe = TestArgs.universe(context);
					// Only a universe with a domain of ours has a demand.
					if (Domains.of(universe) == null || !Domains.ours(universe)) {
						return noDemand(context.getSource(), universe);
					}
					// A failed supply still describes the demand and points to act or met as other
					// routes.
					if (!DomainTesting.supplyDemand(player, universe)) {
						return TestSay.reply(context.getSource())
								.title(TestSay.Tone.FAIL, "demand.supply.none", Domains.plainTitle(universe))
								.line(DomainTesting.describeDemand(player, universe))
								.line(TestSay.text("demand.supply.none.how", TestSay.test("demand act"), TestSay.test("demand met " + universe)))
								.send();
					}
					return TestSay.reply(context.getSource())
							.title(TestSay.Tone.OK, "demand.supplied", Domains.plainTitle(universe))
							.line(DomainTesting.describeDemand(player, universe))
							.line("demand.supplied.what")
							.line(TestSay.text("demand.supplied.how", TestSay.test("sanctuary view " + universe + " god"), TestSay.test("demand act")))
							.send();
				})));
		// Acts on the character's demands once.
		demand.then(Commands.m_82127_("act")
				.executes(context -> {
					ServerPlayer player = TestArgs.self(context);
					// keepCharacter runs before the action whatever its outcome; its result only
					// decides whether the character.kept line is added.
					boolean kept = TestKit.keepCharacter(player);
					// A false return from actOnDemand means nobody acted, so changed is not
					// called.
					if (!DomainTesting.actOnDemand(player)) {
						return TestSay.reply(context.getSource())
								.title(TestSay.Tone.FAIL, "demand.act.nobody")
								.line(TestSay.text("demand.act.nobody.how", TestSay.test("sanctuary view 6 god")))
								.send();
					}
					// Reached only after a successful action, tagged with what changed.
					TestKit.changed(player, "demands");
					return TestSay.reply(context.getSource())
							.title(TestSay.Tone.OK, "demand.acted")
							.line("demand.acted.what")
							.lineIf(kept, "character.kept")
							.send();
				}));
		test.then(demand);

		// -- the lessons -------------------------------------------------
		LiteralArgumentBuilder<CommandSourceStack> lesson = Commands.m_82127_("lesson");
		// Read-only, so it has no keepCharacter or changed call.
		lesson.then(Commands.m_82127_("status")
				.executes(context -> TestSay.reply(context.getSource())
						.title(TestSay.Tone.INFO, "lesson.status")
						.line(DomainTesting.describeLessons(TestArgs.self(context)))
						.send()));
		// One loop builds both learn and forget. Each lambda captures its own learned value, and
		// "all" passes universe 0.
		for (boolean learned : new boolean[] {true, false}) {
			lesson.then(Commands.m_82127_(learned ? "learn" : "forget")
					.then(Commands.m_82127_("all")
							.executes(context -> lessonSet(context.getSource(), TestArgs.self(context), 0, learned)))
					.then(TestArgs.universe()
							.executes(context -> lessonSet(context.getSource(), TestArgs.self(context), TestArgs.universe(context), learned))));
		}
		lesson.then(Commands.m_82127_("ask")
				.executes(context -> {
					ServerPlayer player = TestArgs.self(context);
					boolean kept = TestKit.keepCharacter(player);
					// Same pattern as demand act: a false return skips changed and points to a
					// sanctuary view.
					if (!DomainTesting.askLesson(player)) {
						return TestSay.reply(context.getSource())
								.title(TestSay.Tone.FAIL, "lesson.ask.nobody")
								.line(TestSay.text("lesson.ask.nobody.how", TestSay.test("sanctuary view 6 angel")))
								.send();
					}
					TestKit.changed(player, "lessons");
					return TestSay.reply(context.getSource())
							.title(TestSay.Tone.OK, "lesson.asked")
							.line("lesson.asked.what")
							.lineIf(kept, "character.kept")
							.send();
				}));
		test.then(lesson);
	}

	/**
	 * Universe 7 gets a dedicated refusal with a reason line; any other universe gets a one-line
	 * failure naming it.
	 */
	private static int noDemand(CommandSourceStack source, int universe) {
		return universe == 7
				? TestSay.reply(source).title(TestSay.Tone.FAIL, "demand.seven").line("demand.seven.why").send()
				: TestSay.fail(source, "demand.none", universe);
	}

	private static int demandStatus(CommandSourceStack source, ServerPlayer player, int asked) {
		// A single universe says only that one. Asking about none says all
		// twelve, the one the player stands in first.
		if (asked > 0) {
			return TestSay.reply(source).title(TestSay.Tone.INFO, "demand.status", asked)
					.line(DomainTesting.describeDemand(player, asked))
					.line(TestSay.text("demand.status.how", TestSay.test("demand met " + asked), TestSay.test("demand supply " + asked),
							TestSay.test("demand act")))
					.send();
		}
		// here may fall outside 1 to 12; then nothing is listed first, and the loop below still
		// lists all twelve.
		int here = MultiverseService.here(player);
		// chatOnly is set only on this all-universes reply.
		TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.INFO, "demand.status.all").chatOnly();
		if (Multiverse.valid(here)) reply.line(DomainTesting.describeDemand(player, here));
		for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
			// Skips here, since it was already listed first.
			if (universe != here) reply.line(DomainTesting.describeDemand(player, universe));
		}
		return reply.send();
	}

	/**
	 * Domains is checked before keepCharacter, so an unknown or foreign universe changes nothing.
	 * A false return from setDemand gets the same no-demand reply.
	 */
	private static int demandSet(CommandSourceStack source, ServerPlayer player, int universe, boolean met) {
		if (Domains.of(universe) == null || !Domains.ours(universe)) return noDemand(source, universe);
		boolean kept = TestKit.keepCharacter(player);
		if (!DomainTesting.setDemand(player, universe, met)) return noDemand(source, universe);

		TestKit.changed(player, "demands");
		return TestSay.reply(source)
				.title(TestSay.Tone.OK, met ? "demand.met" : "demand.opened", Domains.plainTitle(universe))
				.line(DomainTesting.describeDemand(player, universe))
				.line(TestSay.text("demand.set.how", TestSay.test("destroyerpath under " + universe + " candidate"), TestSay.test("destroyerpath menu " + universe)))
				.lineIf(kept, "character.kept")
				.send();
	}

	private static int lessonSet(CommandSourceStack source, ServerPlayer player, int universe, boolean learned) {
		// Universe 0 stands for every universe.
		if (universe != 0 && (Domains.of(universe) == null || !Domains.ours(universe))) {
			return universe == 7
					? TestSay.reply(source).title(TestSay.Tone.FAIL, "lesson.seven").line("lesson.seven.why").send()
					: TestSay.fail(source, "lesson.none", universe);
		}
		boolean kept = TestKit.keepCharacter(player);
		// This failure always uses lesson.none, even for universe 0 or 7.
		if (!DomainTesting.setLesson(player, universe, learned)) return TestSay.fail(source, "lesson.none", universe);

		TestKit.changed(player, "lessons");
		// Forget all gives lesson.forgotten.all and learn 3 gives lesson.learned; the ".all" keys
		// get an empty string as their title argument.
		String key = (learned ? "lesson.learned" : "lesson.forgotten") + (universe == 0 ? ".all" : "");
		return TestSay.reply(source)
				.title(TestSay.Tone.OK, key, universe == 0 ? "" : Domains.plainTitle(universe))
				.line(DomainTesting.describeLessons(player))
				.lineIf(kept, "character.kept")
				.send();
	}
}

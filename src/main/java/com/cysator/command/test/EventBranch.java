/*
 * Builds the operator "event" command tree under a given test node and runs each subcommand
 * against one player's world events. attach registers one literal per WorldEvents.Kind, plus win,
 * withdraw, stop, list, status, natural, landing and call. Each handler checks state through
 * WorldEvents, acts, then builds a TestSay reply whose int result becomes the command's return
 * value. key and name turn a kind into a translation key and text, foes finds the entities tagged
 * to a player, and seconds converts tick counts for display. Every kind except an ambush always
 * runs with universe 7.
 */
package com.cysator.command.test;

import com.cysator.multiverse.MultiverseService;
import com.cysator.world.WorldEvents;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Operator driving of world events: start one for a player, read what is
 * running, settle or stop it, roll a natural event now, schedule an ambush
 * and handle the call.
 */
public final class EventBranch {
	/**
	 * Only static helpers, so no instances are made.
	 */
	private EventBranch() {}

	/**
	 * Each call adds a fresh "event" literal to test, so it is meant to be called once per tree.
	 */
	public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
		LiteralArgumentBuilder<CommandSourceStack> event = Commands.m_82127_("event");

		// One literal per kind, named by key(kind). The value 7 passed as asked is ignored by
		// start for these kinds, and the same lambda serves both the bare form and the form with a
		// player.
		for (WorldEvents.Kind kind : WorldEvents.Kind.values()) {
			// An ambush takes an optional universe, so it gets its own branch below.
			if (kind == WorldEvents.Kind.AMBUSH) continue;
			event.then(Commands.m_82127_(key(kind))
					.executes(context -> start(context, kind, 7))
					.then(TestArgs.player()
							.executes(context -> start(context, kind, 7))));
		}
		// An asked value of 0 makes start fall back to the player's current universe, while a
		// given universe is passed straight through, optionally followed by a player.
		event.then(Commands.m_82127_(key(WorldEvents.Kind.AMBUSH))
				.executes(context -> start(context, WorldEvents.Kind.AMBUSH, 0))
				.then(TestArgs.universe()
						.executes(context -> start(context, WorldEvents.Kind.AMBUSH, TestArgs.universe(context)))
						.then(TestArgs.player()
								.executes(context -> start(context, WorldEvents.Kind.AMBUSH, TestArgs.universe(context))))));
		// win, withdraw, stop and status always act on the command's own player from
		// TestArgs.self, unlike the start branches, which read their player through
		// TestArgs.target.
		event.then(Commands.m_82127_("win")
				.executes(context -> win(context.getSource(), TestArgs.self(context))));
		// withdraw and stop share end and differ only in the WorldEvents call made and the message
		// sent.
		event.then(Commands.m_82127_("withdraw")
				.executes(context -> end(context.getSource(), TestArgs.self(context), true)));
		event.then(Commands.m_82127_("stop")
				.executes(context -> end(context.getSource(), TestArgs.self(context), false)));
		event.then(Commands.m_82127_("list").executes(context -> list(context.getSource())));
		event.then(Commands.m_82127_("status")
				.executes(context -> status(context.getSource(), TestArgs.self(context))));
		// Rolls for a natural event now; "dice" passes the dice flag.
		event.then(Commands.m_82127_("natural")
				.executes(context -> natural(context.getSource(), TestArgs.self(context), false))
				.then(Commands.m_82127_("dice")
						.executes(context -> natural(context.getSource(), TestArgs.self(context), true))));
		// Schedules an ambush from the given universe.
		event.then(Commands.m_82127_("landing")
				.then(TestArgs.universe()
						.executes(context -> landing(context.getSource(), TestArgs.self(context), TestArgs.universe(context)))));
		// Calls an event for the player; "reset" clears the call state.
		event.then(Commands.m_82127_("call")
						.executes(context -> call(context.getSource(), TestArgs.self(context)))
				.then(Commands.m_82127_("reset")
						.executes(context -> callReset(context.getSource(), TestArgs.self(context)))));
		test.then(event);
	}

	/**
	 * The lowercase enum name in the root locale, so AMBUSH becomes "ambush". This string is both
	 * the command literal and part of the translation key, so renaming a kind changes both.
	 */
	public static String key(WorldEvents.Kind kind) {
		return kind.name().toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Takes a key rather than a kind, so callers pass key(kind); the match on "ambush" relies on
	 * key lowercasing. The universe is raised to at least 1, so 0 or -3 shows as 1.
	 */
	public static Component name(String key, int universe) {
		// An ambush names its universe; every other event's name is fixed.
		return key.equals("ambush")
				? Component.m_237110_("event.cysator.ambush.name", Math.max(1, universe))
				: Component.m_237115_("event.cysator." + key + ".name");
	}

	/** The running event's translated name, or null when nothing is running. */
	public static Component running(ServerPlayer player) {
		// A status with a null kind is how describe signals that no event is running.
		WorldEvents.Status status = WorldEvents.describe(player);
		if (status.kind() == null) return null;
		return name(key(status.kind()), status.universe());
	}

	/** Every living entity tagged as an event foe of this player. */
	public static List<LivingEntity> foes(ServerPlayer player) {
		List<LivingEntity> foes = new ArrayList<>();
		// Scans every entity in that collection on each call, so the cost grows with the number of
		// loaded entities.
		for (Entity entity : player.m_284548_().m_8583_()) {
			// A foe must be living, pass the m_6084_ check and hold a cysator_event_foe entry
			// equal to this player's m_20148_ value. Entities tagged for other players are
			// skipped.
			if (entity instanceof LivingEntity living && living.m_6084_() && living.getPersistentData().m_128403_("cysator_event_foe")
					&& living.getPersistentData().m_128342_("cysator_event_foe").equals(player.m_20148_())) {
				foes.add(living);
			}
		}
		return foes;
	}

	/** Rounded up, so ten real ticks left reads one second rather than nothing. */
	private static int seconds(int ticks) {
		// Adds 19 before integer division: 10 ticks gives 29/20 = 1, 20 gives 1, and 21 gives 2.
		// Negative input ends at 0: -30 gives -11/20 = 0, and -40 gives -1, which is raised to 0.
		return Math.max(0, (ticks + 19) / 20);
	}

	/**
	 * asked is read only for AMBUSH, where a value of 0 or less means no universe was given.
	 */
	private static int start(CommandContext<CommandSourceStack> context, WorldEvents.Kind kind, int asked) throws CommandSyntaxException {
		CommandSourceStack source = context.getSource();
		ServerPlayer player = TestArgs.target(context);
		// An ambush with no universe given uses the one the player stands in,
		// and never less than 1.
		int universe = kind != WorldEvents.Kind.AMBUSH ? 7 : (asked > 0 ? asked : Math.max(1, MultiverseService.here(player)));

		// A running event is reported before anything else.
		if (WorldEvents.running(player)) {
			// This is checked before the m_6084_ and m_5833_ checks, so a player with a running
			// event always gets the running message first.
			return TestSay.reply(source).title(TestSay.Tone.FAIL, "event.running", player.m_36316_().getName())
					.line(TestSay.text("event.running.how", TestSay.test("event stop")))
					.send();
		}
		// If either check fails, the command refuses with event.spectator before WorldEvents.start
		// is reached.
		if (!player.m_6084_() || player.m_5833_()) {
			return TestSay.fail(source, "event.spectator", player.m_36316_().getName());
		}
		// A false return from WorldEvents.start is reported as a refusal, naming the event and
		// universe that were asked for.
		if (!WorldEvents.start(player, kind, universe)) {
			return TestSay.fail(source, "event.refused", name(key(kind), universe));
		}
		TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.OK, "event.started", name(key(kind), universe), player.m_36316_().getName());
		reply.line("event.started.what");
		// The creative note is added only when the m_7500_ check holds.
		reply.lineIf(player.m_7500_(), "event.creative");
		reply.line(TestSay.text("event.started.how", TestSay.test("event win"), TestSay.test("event stop")));
		return reply.send();
	}

	/**
	 * Settles the running event by killing every tagged foe at once.
	 */
	private static int win(CommandSourceStack source, ServerPlayer player) {
		if (!WorldEvents.running(player)) {
			return TestSay.reply(source).title(TestSay.Tone.FAIL, "event.none")
					.line(TestSay.text("event.none.how", TestSay.test("event invasion")))
					.send();
		}
		List<LivingEntity> foes = foes(player);
		// The event is running but has no live foes yet, so nothing is killed and the reply says
		// more are coming.
		if (foes.isEmpty()) return TestSay.info(source, "event.win.coming");
		for (LivingEntity foe : foes) {
			// Each kill goes through m_6074_ on the foe itself. The count reported is the size of
			// the list taken before the kills.
			foe.m_6074_();
		}
		return TestSay.reply(source).title(TestSay.Tone.OK, "event.win", foes.size())
				.line("event.win.next")
				.send();
	}

	/**
	 * A true withdraw calls WorldEvents.withdraw, and false calls WorldEvents.stop; when nothing
	 * is running, neither is called.
	 */
	private static int end(CommandSourceStack source, ServerPlayer player, boolean withdraw) {
		if (!WorldEvents.running(player)) {
			return TestSay.info(source, "event.none");
		}
		if (withdraw) WorldEvents.withdraw(player);
		else WorldEvents.stop(player);
		return TestSay.ok(source, withdraw ? "event.withdrew" : "event.stopped");
	}

	/**
	 * Walks every player in the server's player list, adds one line per running event and counts
	 * them.
	 */
	private static int list(CommandSourceStack source) {
		TestSay.Reply reply = TestSay.reply(source);
		int running = 0;
		for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_()) {
			WorldEvents.Status status = WorldEvents.describe(player);
			if (status.kind() == null) continue;
			running++;
			reply.line("event.list.line", player.m_36316_().getName(), name(key(status.kind()), status.universe()), status.world(),
					player.m_20183_().m_123341_(), player.m_20183_().m_123342_(), player.m_20183_().m_123343_(),
					status.wave(), status.waves(), status.standing());
		}
		// With no events, the collected reply is dropped and a plain info message is sent instead.
		if (running == 0) return TestSay.info(source, "event.list.none");
		// The title is set after the lines and carries the count, so two players with events give
		// a title with 2.
		return reply.title(TestSay.Tone.INFO, "event.list.title", running).send();
	}

	/**
	 * Always sends a reply: the event if any, then the natural-event switch, open-earth and fight
	 * state, nearness, the next check and each active timer.
	 */
	private static int status(CommandSourceStack source, ServerPlayer player) {
		WorldEvents.Status status = WorldEvents.describe(player);
		TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.INFO, "event.status.title", player.m_36316_().getName());

		if (status.kind() == null) {
			reply.line("event.status.none");
		} else {
			reply.line("event.status.running", name(key(status.kind()), status.universe()), status.wave(), status.waves(),
					status.standing(), status.coming(), status.defeated(), seconds(status.endsIn()));
		}

		// The minutes value is formatted with no decimals, which rounds half up, so 2.5 reads 3.
		if (status.enabled()) reply.line("event.status.switch.on", String.format(java.util.Locale.ROOT, "%.0f", status.minutes()));
		else reply.line("event.status.switch.off");

		if (status.openEarth()) reply.line("event.status.open");
		else {
			reply.line("event.status.not_open");
			reply.lineIf(status.inFight(), "event.status.fight");
		}
		reply.lineIf(status.nearOther(), "event.status.near");

		// A negative nextCheckIn means unknown; zero or more is shown as rounded-up seconds.
		if (status.nextCheckIn() < 0) reply.line("event.status.next.unknown");
		else reply.line("event.status.next", seconds(status.nextCheckIn()));

		// The quiet and call lines appear only while their value is positive. The ambush line
		// treats any negative as none, so an ambush due in 0 ticks still shows.
		reply.lineIf(status.quietFor() > 0, "event.status.quiet", seconds(status.quietFor()));
		reply.lineIf(status.callRestFor() > 0, "event.status.call", seconds(status.callRestFor()));
		reply.lineIf(status.ambushIn() >= 0, "event.status.ambush", status.ambushUniverse(), seconds(status.ambushIn()));

		reply.line(TestSay.text("event.status.how", TestSay.test("event natural"), TestSay.test("event call reset")));
		return reply.send();
	}

	private static int natural(CommandSourceStack source, ServerPlayer player, boolean dice) {
		// The status is read before rolling, so the quiet time, switch and fight flags explain why
		// the roll went as it did rather than the state it left.
		WorldEvents.Status before = WorldEvents.describe(player);
		WorldEvents.Roll roll = WorldEvents.rollNow(player, dice);
		return switch (roll) {
			case STARTED -> {
				// Read again after the roll; if the event has already ended, the "gone" text is
				// shown in place of its name.
				net.minecraft.network.chat.Component came = running(player);
				TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.OK, "event.natural.started",
						came == null ? TestSay.text("event.natural.gone") : came);
				reply.line(dice ? "event.natural.started.dice" : "event.natural.started.what");
				// In the started case, this line appears only when the switch was off before the
				// roll.
				reply.lineIf(!before.enabled(), "event.status.switch.off");
				yield reply.line(TestSay.text("event.started.how", TestSay.test("event win"), TestSay.test("event stop"))).send();
			}
			// The quiet time comes from the snapshot taken before the roll.
			case QUIET -> TestSay.reply(source).title(TestSay.Tone.FAIL, "event.natural.quiet", seconds(before.quietFor()))
					.line(TestSay.text("event.natural.quiet.how", TestSay.test("event call reset")))
					.send();
			case NOT_OPEN_EARTH -> TestSay.reply(source).title(TestSay.Tone.FAIL, "event.natural.not_open_earth")
					.line("event.status.not_open")
					.lineIf(before.inFight(), "event.status.fight")
					.line(TestSay.text("event.natural.anyway", TestSay.test("event invasion")))
					.send();
			// The minutes are shown as at least 1, so 0.3 reads 1 rather than 0.
			case DICE_SAID_NO -> TestSay.reply(source).title(TestSay.Tone.INFO, "event.natural.dice_said_no",
							String.format(java.util.Locale.ROOT, "%.0f", Math.max(1.0, before.minutes())))
					.line(TestSay.text("event.natural.dice_said_no.how", TestSay.test("event natural dice"), TestSay.test("event natural")))
					.send();
			case RUNNING -> TestSay.reply(source).title(TestSay.Tone.FAIL, "event.running", player.m_36316_().getName())
					.line(TestSay.text("event.running.how", TestSay.test("event stop")))
					.send();
			// Any other roll result builds its title key from its lowercased name, so a value FOO
			// reads event.natural.foo; a new result needs a matching translation.
			default -> TestSay.reply(source).title(TestSay.Tone.FAIL, "event.natural." + roll.name().toLowerCase(java.util.Locale.ROOT))
					.line(TestSay.text("event.natural.anyway", TestSay.test("event invasion")))
					.send();
		};
	}

	/**
	 * Schedules an ambush from universe for the command's own player, after the same m_6084_ and
	 * m_5833_ refusal as start.
	 */
	private static int landing(CommandSourceStack source, ServerPlayer player, int universe) {
		if (!player.m_6084_() || player.m_5833_()) {
			return TestSay.fail(source, "event.spectator", player.m_36316_().getName());
		}
		// A negative tick count from ambushSoon is reported as an event already running.
		int ticks = WorldEvents.ambushSoon(player, universe);
		if (ticks < 0) {
			return TestSay.reply(source).title(TestSay.Tone.FAIL, "event.running", player.m_36316_().getName())
					.line(TestSay.text("event.running.how", TestSay.test("event stop")))
					.send();
		}
		// The chance is shown as a whole percent, so 0.35 becomes 35. The home note appears only
		// for universe 7.
		return TestSay.reply(source).title(TestSay.Tone.OK, "event.landing", universe, seconds(ticks))
				.line("event.landing.what", Math.round(com.cysator.form.SparkingServerConfig.ambushChance() * 100.0))
				.lineIf(universe == 7, "event.landing.home")
				.lineIf(player.m_7500_(), "event.creative")
				.line(TestSay.text("event.landing.how", TestSay.test("stop")))
				.send();
	}

	/**
	 * Calls an event for the player and reports whether one started, along
	 * with what the call itself said.
	 */
	private static int call(CommandSourceStack source, ServerPlayer player) {
		// The running state is sampled before and after the call, so came is true only when this
		// call started the event; an event that was already running counts as refused.
		boolean before = WorldEvents.running(player);
		net.minecraft.network.chat.Component said = WorldEvents.call(player);
		boolean came = !before && WorldEvents.running(player);
		// The call's own text is always shown; the hint only appears on refusal.
		return TestSay.reply(source).title(came ? TestSay.Tone.OK : TestSay.Tone.FAIL, came ? "event.call.came" : "event.call.refused")
				.line(said)
				.lineIf(!came, TestSay.text("event.call.refused.how", TestSay.test("event status"), TestSay.test("event call reset")))
				.send();
	}

	/** Clears the player's call state, if there was any to clear. */
	private static int callReset(CommandSourceStack source, ServerPlayer player) {
		// The boolean from resetCall chooses between confirming the reset and saying there was
		// nothing to clear.
		return WorldEvents.resetCall(player)
				? TestSay.reply(source).title(TestSay.Tone.OK, "event.call.reset")
						.line(TestSay.text("event.call.reset.how", TestSay.test("event call")))
						.send()
				: TestSay.info(source, "event.call.reset.nothing");
	}
}

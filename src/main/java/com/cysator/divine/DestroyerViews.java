/*
 * Builds an NBT snapshot of one universe's Destroyer state for a single player and sends it in a
 * DestroyerViewS2CPacket. send picks the universe to show, falling back to the player's home
 * universe, then calls build inside a try so that any failure while building or sending is logged
 * once and otherwise dropped. build reads balance, seat, worlds, ledger history, roster, orders,
 * table, tournament, dreams, Hakai settings and Kai appeals from their stores and writes each into
 * its own key or sub-tag. rosterRanks and rowId read a built view back.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.butterjaffa.noeabosses.V095ServerPolicySnapshot;
import com.cysator.CysaTor;
import com.cysator.kai.KaiSeats;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.DestroyerViewS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Assembles the Destroyer ledger view of one universe for a player and sends
 * it to them.
 *
 * The view is built fresh on every send; nothing is cached.
 */
public final class DestroyerViews {

	// How many of the latest history entries and balance moves the view carries.
	private static final int HISTORY_SHOWN = 30;
	private static final int MOVES_SHOWN = 8;

	/**
	 * Set by the first failed send and never reset, so each later failure passes without a log
	 * line.
	 */
	private static boolean WARNED;

	/**
	 * Only static members, so no instances are made.
	 */
	private DestroyerViews() {
	}

	/** The player's home universe, or universe 7 when it cannot be looked up yet. */
	public static int homeOf(ServerPlayer player) {
		// Any RuntimeException from the lookup counts as "not ready" and gives the fixed fallback
		// universe rather than failing the caller.
		try {
			return Sanctuaries.home(player);
		} catch (RuntimeException notReady) {
			return 7;
		}
	}

	/** Re-sends the view of the player's home universe without opening it. */
	public static void refresh(ServerPlayer player) {
		send(player, homeOf(player), false, null);
	}

	/**
	 * Send the view for one universe, falling back to the player's home
	 * universe when the given one is not valid. Only the first failure is logged.
	 */
	public static void send(ServerPlayer player, int universe, boolean open, Component message) {
		// Nothing is sent when there is no player or its f_8906_ field is null.
		if (player == null || player.f_8906_ == null) {
			return;
		}
		// A universe that Multiverse.valid rejects, for example 0, is replaced by homeOf(player),
		// so the packet always carries some universe.
		int shown = Multiverse.valid(universe) ? universe : homeOf(player);
		// build runs inside the try, so an exception thrown while assembling the tag is handled
		// the same way as a send failure.
		try {
			UltraNetwork.toPlayer(player, new DestroyerViewS2CPacket(
					open, build(player, shown), message));
		} catch (RuntimeException failure) {
			if (!WARNED) {
				WARNED = true;
				CysaTor.LOGGER.warn("[Destroyer] The ledger could not be sent: {}",
						failure.toString());
			}
		}
	}

	/** The key of the band a universe's balance currently falls in. */
	private static String bandKey(MinecraftServer server, int universe) {
		return UniverseBalance.get(server).band(universe).key();
	}

	/**
	 * Reads each subsystem in turn and writes one top-level key or sub-tag per section; timestamps
	 * are turned from milliseconds into seconds, and one `now` read is used throughout so every
	 * section shares the same clock.
	 */
	public static CompoundTag build(ServerPlayer player, int universe) {
		MinecraftServer server = player.f_8924_;
		long now = System.currentTimeMillis();
		CompoundTag out = new CompoundTag();
		DestroyerLedger ledger = DestroyerLedger.get(server);

		// These defaults stand if the role lookup throws, so rank stays NONE and own stays 0.
		DestroyerRank rank = DestroyerRank.NONE;
		int own = 0;
		try {
			rank = DestroyerDomains.rank(player);
			own = DestroyerDomains.universeOf(player);
		} catch (RuntimeException ignored) {
			// Without role data the view is built with no rank and no own universe.
		}

		out.m_128405_("universe", universe);
		out.m_128405_("own", own);
		out.m_128405_("rank", rank.ordinal());
		// own of 0 means no universe, so a player without one never sees "mine" as true.
		out.m_128379_("mine", own != 0 && own == universe);
		out.m_128356_("now", now / 1000L);

		// Enabled features, one bit each.
		int flags = (DestroyerOptions.ledger() ? 1 : 0)
				| (DestroyerOptions.decrees() ? 2 : 0)
				| (DestroyerOptions.table() ? 4 : 0)
				| (DestroyerOptions.orders() ? 8 : 0)
				| (DestroyerOptions.tournament() ? 16 : 0)
				| (DestroyerOptions.nap() ? 32 : 0)
				| (DestroyerOptions.prophecy() ? 64 : 0)
				| (DestroyerOptions.decreeRequired() ? 128 : 0)
				| (DestroyerOptions.balance() ? 256 : 0);
		// One bit per enabled feature; with only the ledger and table enabled the value is 1 | 4 =
		// 5.
		out.m_128405_("options", flags);
		out.m_128405_("decreeMinutes", DestroyerOptions.decreeMinutes());
		out.m_128405_("absenceDays", DestroyerOptions.absenceDays());

		// ---- The balance of the universe and its latest moves ----
		UniverseBalance balance = UniverseBalance.get(server);
		CompoundTag bal = new CompoundTag();
		// The balance is rounded to the nearest whole number, for example 42.5 gives 43 and 42.4
		// gives 42.
		bal.m_128405_("value", (int) Math.round(balance.value(universe)));
		bal.m_128359_("band", bandKey(server, universe));
		ListTag moves = new ListTag();
		List<UniverseBalance.Entry> log = balance.log(universe);
		// Only the last MOVES_SHOWN entries are sent: a log of 20 entries starts at index 12, and
		// a log of 5 starts at 0.
		for (int i = Math.max(0, log.size() - MOVES_SHOWN); i < log.size(); i++) {
			UniverseBalance.Entry entry = log.get(i);
			CompoundTag move = new CompoundTag();
			move.m_128356_("at", entry.at() / 1000L);
			// The delta keeps one decimal place, so 1.26 is sent as 1.3.
			move.m_128347_("d", Math.round(entry.delta() * 10.0) / 10.0);
			move.m_128359_("r", entry.reason());
			move.m_128359_("w", entry.who());
			moves.add(move);
		}
		bal.m_128365_("moves", moves);
		out.m_128365_("balance", bal);

		// ---- The seat holder ----
		DestroyerRoleSavedData.Assignment holder = DestroyerWatch.holder(server, universe);
		CompoundTag seat = new CompoundTag();
		seat.m_128359_("holder", holder == null ? "" : holder.lastKnownName());
		// The holder counts as online only if the server's player list finds their id.
		seat.m_128379_("online", holder != null && server.m_6846_()
				.m_11259_(holder.playerId()) != null);
		seat.m_128379_("away", DestroyerWatch.away(server, universe));
		// Whether the viewing player is the one holding the seat.
		seat.m_128379_("you", holder != null && holder.playerId().equals(player.m_20148_()));
		if (holder != null) {
			DestroyerLedger.Card card = ledger.card(holder.playerId());
			// "seen" is written only when there is a holder, and is 0 when the ledger has no card
			// for them.
			seat.m_128356_("seen", card == null ? 0L : card.lastSeen() / 1000L);
		}
		out.m_128365_("seat", seat);

		// ---- Every world of the universe, with its live decree if any ----
		ListTag worlds = new ListTag();
		for (DestroyerWorlds.World world : DestroyerWorlds.of(server, universe)) {
			CompoundTag one = new CompoundTag();
			one.m_128356_("id", world.id());
			one.m_128359_("name", world.name());
			one.m_128405_("kind", world.kind());
			one.m_128405_("tier", world.tier());
			one.m_128405_("life", world.life());
			one.m_128405_("health", world.health());
			one.m_128405_("rot", world.rot());
			one.m_128405_("flags", world.flags());
			one.m_128405_("buildings", world.buildings());
			one.m_128405_("stage", world.stage());
			one.m_128356_("mercy", world.mercyUntil() / 1000L);
			DestroyerLedger.Decree decree = ledger.lastDecree(world.id());
			// A decree the ledger holds but no longer reports as live is sent like no decree at
			// all.
			if (decree != null && decree.live()) {
				one.m_128405_("decree", decree.state());
				one.m_128356_("until", decree.until() / 1000L);
				one.m_128359_("by", decree.by());
			} else {
				// -1 tells the receiver there is no live decree, so "until" and "by" are left out.
				one.m_128405_("decree", -1);
			}
			worlds.add(one);
		}
		out.m_128365_("worlds", worlds);

		// ---- The latest ledger history of the universe ----
		ListTag history = new ListTag();
		List<DestroyerLedger.Event> events = ledger.history(universe);
		// The same tail window as the balance moves, here the last HISTORY_SHOWN events.
		for (int i = Math.max(0, events.size() - HISTORY_SHOWN); i < events.size(); i++) {
			DestroyerLedger.Event event = events.get(i);
			CompoundTag one = new CompoundTag();
			one.m_128356_("at", event.at() / 1000L);
			one.m_128359_("kind", event.kind());
			one.m_128356_("planet", event.planet());
			one.m_128359_("world", event.world());
			one.m_128359_("who", event.who());
			one.m_128405_("extra", event.extra());
			history.add(one);
		}
		out.m_128365_("history", history);

		// ---- Their decrees ----
		out.m_128405_("decreesOpen", DestroyerDecrees.openOf(server, player.m_20148_()));
		out.m_128405_("decreesLimit", DestroyerOptions.decreesOpen());
		// Decrees are offered only in the player's own universe, at DESTROYER rank, and with the
		// decrees option on.
		out.m_128379_("canDecree", own != 0 && own == universe
				&& rank == DestroyerRank.DESTROYER && DestroyerOptions.decrees());
		out.m_128356_("announceSeconds", DestroyerDecrees.announcedFor(server, universe) / 1000L);

		// ---- Everyone holding a rank in this universe, highest rank first, then by name ----
		ListTag roster = new ListTag();
		List<CompoundTag> rows = new ArrayList<>();
		// If the role data throws, the rows gathered so far are still sorted and sent, so the
		// roster may be empty or partial.
		try {
			DestroyerRoleSavedData roles = DestroyerRoleSavedData.get(server.m_129783_());
			for (DestroyerRoleSavedData.Assignment assignment : roles.assignments()) {
				if (assignment.rank() == DestroyerRank.NONE) {
					continue;
				}
				// Each assignment's pool decides its universe, and only holders from the viewed
				// universe are listed.
				if (Domains.byPool(assignment.poolId()).universe() != universe) {
					continue;
				}
				DestroyerLedger.Card card = ledger.card(assignment.playerId());
				ServerPlayer online = server.m_6846_().m_11259_(assignment.playerId());
				CompoundTag one = new CompoundTag();
				one.m_128362_("id", assignment.playerId());
				one.m_128359_("name", assignment.lastKnownName());
				one.m_128405_("rank", assignment.rank().ordinal());
				one.m_128405_("training", card == null ? -1 : card.training());
				one.m_128405_("trials", card == null ? 0 : card.trials());
				one.m_128379_("online", online != null);
				// Online players show the current time; offline ones show their card's last-seen
				// time, or 0 without a card.
				one.m_128356_("seen", online != null ? now / 1000L
						: (card == null ? 0L : card.lastSeen() / 1000L));
				// Their active order, if any.
				DestroyerOrders.Order order = DestroyerOrders.active(server, assignment.playerId());
				one.m_128359_("order", order == null ? "" : order.kind());
				one.m_128405_("done", DestroyerOrders.total(server, assignment.playerId()));
				rows.add(one);
			}
		} catch (RuntimeException ignored) {
		}
		// The rank is negated so higher ordinals come first, and ties are broken by the
		// lower-cased name in Locale.ROOT so that case does not change the order.
		rows.sort(Comparator
				.comparingInt((CompoundTag row) -> -row.m_128451_("rank"))
				.thenComparing(row -> row.m_128461_("name").toLowerCase(Locale.ROOT)));
		for (CompoundTag row : rows) {
			roster.add(row);
		}
		out.m_128365_("roster", roster);

		// ---- Today's orders for this universe, and which is theirs ----
		ListTag orders = new ListTag();
		List<DestroyerOrders.Order> today = DestroyerOrders.of(server, universe, now);
		DestroyerOrders.Order active = DestroyerOrders.active(server, player.m_20148_());
		int done = DestroyerOrders.doneMask(server, player.m_20148_());
		for (DestroyerOrders.Order order : today) {
			CompoundTag one = new CompoundTag();
			one.m_128405_("slot", order.slot());
			one.m_128359_("kind", order.kind());
			one.m_128356_("planet", order.planet());
			one.m_128359_("item", order.item());
			one.m_128405_("need", order.need());
			// An order is the player's own only if both its slot and its kind match their active
			// order.
			boolean mine = active != null && active.slot() == order.slot() && active.kind().equals(order.kind());
			// 1 = the player's active order, 2 = already done, 0 = open.
			one.m_128405_("state", mine ? 1 : ((done & (1 << order.slot())) != 0 ? 2 : 0));
			one.m_128405_("got", mine ? DestroyerOrders.got(server, player.m_20148_()) : 0);
			one.m_128359_("by", mine ? DestroyerOrders.by(server, player.m_20148_()) : "");
			if (order.kind().equals("watch")) {
				DestroyerWorlds.World world = DestroyerWorlds.find(server, universe, order.planet());
				// "?" is sent when no world matches the order's planet.
				one.m_128359_("world", world == null ? "?" : world.name());
			}
			if (order.kind().equals("fetch")) {
				// How many of the wanted item the player is carrying.
				one.m_128405_("carried", DestroyerTable.carried(player, order.item()));
			}
			orders.add(one);
		}
		out.m_128365_("orders", orders);

		// ---- The table of this universe ----
		out.m_128379_("atTable", own != 0 && DestroyerTable.atTable(player, own));
		CompoundTag table = new CompoundTag();
		ListTag menu = new ListTag();
		for (String item : DestroyerTable.menu(universe, now)) {
			CompoundTag one = new CompoundTag();
			one.m_128359_("item", item);
			one.m_128405_("served", DestroyerTable.served(server, universe, item));
			one.m_128405_("carried", DestroyerTable.carried(player, item));
			menu.add(one);
		}
		table.m_128365_("menu", menu);
		table.m_128405_("need", DestroyerOptions.dishesNeeded());
		table.m_128379_("pleased", DestroyerTable.pleased(server, universe));
		// Favour and weekly room are only shown for the player's own universe.
		table.m_128405_("favour", own == universe
				? DestroyerTable.favour(server, player.m_20148_(), universe) : 0);
		table.m_128405_("cap", 100);
		table.m_128405_("room", own == universe
				? DestroyerTable.weeklyRoom(server, player.m_20148_(), universe) : 0);
		table.m_128405_("perDish", DestroyerOptions.favourPerDish());
		table.m_128365_("costs", new IntArrayTag(DestroyerTable.COSTS));
		out.m_128365_("table", table);

		// ---- The tournament standing ----
		CompoundTag tour = new CompoundTag();
		// The arrays have 13 slots so universe u sits at index u for 1 to 12; index 0 stays 0.
		int[] points = new int[13];
		for (int u = 1; u <= Multiverse.COUNT; u++) {
			points[u] = DestroyerTournament.points(server, u);
		}
		tour.m_128365_("points", new IntArrayTag(points));
		tour.m_128405_("place", DestroyerTournament.place(server, universe));

		// Wins and losses of this universe against each of the others.
		int[] wins = new int[13];
		int[] losses = new int[13];
		for (int u = 1; u <= Multiverse.COUNT; u++) {
			// The viewed universe does not play itself, so its own index stays 0 in wins and
			// losses.
			if (u == universe) {
				continue;
			}
			// Per the assignments below, index 0 of the tally is wins and index 1 is losses
			// against u.
			int[] tally = DestroyerTournament.record(server, universe, u);

			wins[u] = tally[0];
			losses[u] = tally[1];
		}
		tour.m_128365_("wins", new IntArrayTag(wins));
		tour.m_128365_("losses", new IntArrayTag(losses));

		// Recent tournament results.
		ListTag recent = new ListTag();
		for (long[] r : DestroyerTournament.recent(server)) {
			CompoundTag e = new CompoundTag();

			// The first element is copied as it is, with no division by 1000.
			e.m_128356_("at", r[0]);

			e.m_128405_("u", (int) r[1]);
			e.m_128405_("r", (int) r[2]);
			e.m_128405_("res", (int) r[3]);

			recent.add(e);
		}
		tour.m_128365_("recent", recent);

		// Seconds until the player may enter the tournament again, rounded up.
		long readyAt = DestroyerTournament.lastAt(server, player.m_20148_());
		long cooldown = DestroyerOptions.tournamentMinutes() * 60000L;
		long wait = cooldown - (now - readyAt);
		// The wait is rounded up to whole seconds: a 5-minute cooldown with 299,500 ms gone leaves
		// 500 ms, sent as 1. A readyAt of 0 or less means no earlier entry, and the rest is then
		// 0.
		tour.m_128356_("rest", readyAt <= 0 || wait <= 0 ? 0L : (wait + 999L) / 1000L);
		tour.m_128379_("running", DestroyerTournament.running(player));
		out.m_128365_("tour", tour);

		// ---- The dreams they have kept, and whether they may dream now ----
		CompoundTag dreams = new CompoundTag();
		ListTag kept = new ListTag();
		for (DestroyerProphecy.Dream d : DestroyerProphecy.kept(server, player.m_20148_())) {
			CompoundTag e = new CompoundTag();
			e.m_128359_("kind", d.kind());
			e.m_128405_("universe", d.universe());
			e.m_128359_("subject", d.subject());
			e.m_128405_("direction", d.direction());
			e.m_128405_("distance", d.distance());
			e.m_128356_("at", d.at() / 1000L);
			kept.add(e);
		}
		dreams.m_128365_("list", kept);
		long took = DestroyerProphecy.last(server, player.m_20148_());
		long drawn = DestroyerOptions.prophecyMinutes() * 60000L;
		long cool = drawn - (now - took);
		// The same rounding-up rule as the tournament rest, with the prophecy cooldown and last
		// dream time.
		dreams.m_128356_("wait", took <= 0 || cool <= 0 ? 0L : (cool + 999L) / 1000L);

		// Seconds until the player may nap again, rounded up.
		CompoundTag napper = ledger.peek("dreams", player.m_20148_());
		// With no "dreams" record in the ledger for the player, the nap is ready at once.
		long napReady = napper == null ? 0L
				: napper.m_128454_("napAt") + DestroyerOptions.napMinutes() * 60000L;
		long napWait = napReady - now;
		// A missing record, a napAt of 0 or less, or a time already passed all give 0; otherwise
		// 1,200 ms left is sent as 2 seconds.
		dreams.m_128356_("napWait", napper == null || napper.m_128454_("napAt") <= 0 || napWait <= 0
				? 0L : (napWait + 999L) / 1000L);
		dreams.m_128405_("napSeconds", DestroyerOptions.napSeconds());
		dreams.m_128405_("napPercent", DestroyerOptions.napEnergyPercent());
		out.m_128365_("dreams", dreams);

		// ---- Hakai settings and the player's destruction energy ----
		CompoundTag tech = new CompoundTag();
		try {
			// If the policy snapshot cannot be read, only "cost" is written, as -1, and the other
			// Hakai keys are left out.
			var policy = V095ServerPolicySnapshot.current();
			tech.m_128405_("cost", policy.destroyerHakaiEnergyCost());
			tech.m_128347_("damage", policy.destroyerHakaiDamage());
			tech.m_128379_("pvp", policy.destroyerPvpHakai());
			tech.m_128379_("environmental", policy.destroyerEnvironmentalHakai());
			tech.m_128405_("apprenticeCap", policy.destroyerApprenticeEnergyCap());
			tech.m_128405_("appointedCap", policy.destroyerAppointedEnergyCap());
		} catch (RuntimeException notReady) {
			tech.m_128405_("cost", -1);
		}
		try {
			var progress = DestroyerProgressData.get(player);
			tech.m_128405_("energy", progress.destructionEnergy());
			// NONE and CANDIDATE get an energy cap of 0; if the progress data throws, only energy
			// 0 is written and energyCap is left out.
			tech.m_128405_("energyCap", rank == DestroyerRank.NONE || rank == DestroyerRank.CANDIDATE
					? 0 : DestroyerRoleService.energyCap(rank));
		} catch (RuntimeException notReady) {
			tech.m_128405_("energy", 0);
		}
		out.m_128365_("tech", tech);

		// ---- Their last report, if one is open ----
		CompoundTag report = DestroyerWatch.report(server, player.m_20148_());
		if (report != null) {
			// The "report" key exists only while the player has an open report.
			out.m_128365_("report", report.m_6426_());
		}

		// ---- Kai appeals in this universe, each as "world|kai|id" ----
		ListTag pleas = new ListTag();
		try {
			for (Map.Entry<Long, KaiSeats.Appeal> a : KaiSeats.get(server).appeals().entrySet()) {
				if (a.getValue().universe() == universe) {
					// Each appeal becomes one string of world, Kai name and appeal key joined by
					// "|".
					pleas.add(StringTag.m_129297_(a.getValue().world() + "|"
							+ a.getValue().kaiName() + "|" + String.valueOf(a.getKey())));
				}
			}
		} catch (RuntimeException ignored) {
		}
		out.m_128365_("pleas", pleas);
		return out;
	}

	/** Name → rank lookup from the roster of a built view. */
	public static Map<String, Integer> rosterRanks(CompoundTag view) {
		// 10 is the NBT compound tag type, so each roster row is read as a compound; when two rows
		// share a name, the later row's rank wins.
		Map<String, Integer> out = new HashMap<>();
		ListTag roster = view.m_128437_("roster", 10);
		for (int i = 0; i < roster.size(); i++) {
			out.put(roster.m_128728_(i).m_128461_("name"),
					roster.m_128728_(i).m_128451_("rank"));
		}
		return out;
	}

	/** The player id of a roster row, or null if the row has none. */
	public static UUID rowId(CompoundTag row) {
		// Rows without an "id" entry give null rather than an error.
		return row.m_128403_("id") ? row.m_128342_("id") : null;
	}

}

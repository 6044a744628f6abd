/*
 * Runs the server side of the Ascension ladders. At server start the table is loaded. After that,
 * player requests enter through handle, which throttles them and dispatches by op to a view
 * rebuild, a claim, pin or unpin, or the master locator, and then usually answers with a fresh
 * view packet. Per-ladder progress lives in AscensionRecord as two counts: claimed, the number of
 * steps already paid, and told, how far the ready card has announced. It also holds a pin list
 * capped at three node ids. A staggered server tick runs upkeep, which announces newly reached
 * steps once and periodically drops pins whose node is gone or owned.
 */
package com.cysator.tree;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Regalia;
import com.cysator.net.AscensionCardS2CPacket;
import com.cysator.net.AscensionViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Ascension Tree's server side: turns the counters into claims, keeps the pins up to date, and
 * sends the server-decided cards (ready, claimed, goal reached). Only TP and Starmarks are paid
 * out, plus titles and shop looks that resolve against the live catalogs.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AscensionService {

	/* ===== anti-flood ===== */

	/** Minimum gap in milliseconds between two requests of one player. */
	private static final long GAP_MS = 120L;
	/**
	 * Time of the last accepted request per player UUID, read and written only by handle. Rejected
	 * requests do not update it.
	 */
	private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

	/** The ready-scan runs every 100 ticks, staggered by a cheap per-player hash. */
	private static final int EVERY = 100;

	private AscensionService() {}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// The table is loaded before the example is written, and the log line reads the values
		// that were just loaded.
		AscensionTable.load();
		AscensionTable.writeExample();
		CysaTor.LOGGER.info("[Ascension] {} ladders of {} steps; the table pays at most {} TP at "
				+ "scale {}.{}", AscensionTable.ladders().size(),
				AscensionTable.totalSteps(), AscensionTable.totalTp(),
				AscensionTable.tpScale(),
				AscensionTable.enabled() ? "" : " Switched off by config/cysator/ascension.json.");
	}

	/** Whether {@code id} is a seam or trail look of kind 7 (a look a purchase can grant). */
	public static boolean shopLook(String id) {
		// Both catalogs are scanned, and a match needs the same id and kind 7. The first match
		// returns.
		for (Regalia.Look l : Regalia.SEAMS) if (l.id().equals(id) && l.kind() == 7) return true;
		for (Regalia.Look l : Regalia.TRAILS) if (l.id().equals(id) && l.kind() == 7) return true;
		return false;
	}

	/** Reads the counters of one player once; the stats data may be null. */
	public static AscensionCounters.Sample sample(ServerPlayer sp) {
		// A missing stats capability becomes null here, so every caller of data() must check for
		// null, as view does when it reads TP.
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
		return new AscensionCounters.Sample(sp, Journal.of(sp), data);
	}

	/** The number of steps of {@code l} whose goal the counter has reached. */
	public static int reached(AscensionTable.Ladder l, long counter) {
		// Counts every step whose goal the counter meets, without stopping at the first unmet one.
		// For goals 10, 50 and 100 and a counter of 60 the result is 2. Callers use it as the
		// exclusive upper index of the steps to pay or announce.
		int n = 0;
		for (AscensionTable.Step s : l.steps()) if (counter >= s.goal()) n++;
		return n;
	}

	/** The map view, pin list included — one build per request. Mode 2 shows only the pinned nodes. */
	public static AscensionViewS2CPacket view(ServerPlayer sp, int mode, Component note,
			String pinnedNew) {
		// One sample feeds both the graph build and every ladder, so the whole view reflects a
		// single read of the counters.
		AscensionCounters.Sample s = sample(sp);
		List<AscensionNode> nodes = AscensionTable.enabled()
				? AscensionGraph.build(sp, s) : List.of();

		List<String> pins = new ArrayList<>();
		// Stored pins are kept only if their node exists in this build. When the table is disabled
		// the node list is empty, so no pins are sent, but the stored list is left untouched.
		for (String p : AscensionRecord.pins(sp)) if (nodes.stream()
				.anyMatch(nd -> nd.id.equals(p))) pins.add(p);

		List<AscensionViewS2CPacket.LadderView> views = new ArrayList<>();
		int ready = 0; long readyTp = 0L;
		for (AscensionTable.Ladder l : AscensionTable.ladders()) {
			long counter = s.read(l.counter());
			// Steps below this watermark have been paid.
			int told = AscensionRecord.claimed(sp, l.id());
			int ceil = reached(l, counter);
			List<AscensionViewS2CPacket.StepView> steps = new ArrayList<>();
			for (int i = 0; i < l.steps().size(); i++) {
				AscensionTable.Step st = l.steps().get(i);
				// A title or look that does not resolve against the live catalogs is sent as an
				// empty string, so the client never shows a reward that claim would skip.
				boolean titled = !st.title().isEmpty() && Regalia.title(st.title()) != null;
				boolean merched = !st.look().isEmpty() && shopLook(st.look());
				steps.add(new AscensionViewS2CPacket.StepView(st.goal(), AscensionTable.pay(st),
						st.marks(), titled ? st.title() : "", merched ? st.look() : ""));
				// Steps in the window from told up to ceil are ready. With told 1 and ceil 3,
				// steps 1 and 2 each add one to ready and add their pay to readyTp.
				if (i >= told && i < ceil) {
					ready++; readyTp += AscensionTable.pay(st);
				}
			}
			// The claimed count is clamped, so a stored watermark larger than the ladder shows as
			// a full ladder.
			views.add(new AscensionViewS2CPacket.LadderView(l.id(), l.chapter(), l.hidden(),
					counter, Math.min(told, l.steps().size()), steps));
		}

		AscensionNode nearest = AscensionGraph.nearest(nodes);
		// Without stats data the TP shown is 0.
		long tp = s.data() == null ? 0L : s.data().getResources().getTrainingPoints();
		List<AscensionNode> shown = nodes;
		// Mode 2 filters only the nodes down to the pinned ones. The pin list and all ladder views
		// are still sent in full.
		if (mode == 2) {
			shown = new ArrayList<>();
			for (AscensionNode nd : nodes) if (pins.contains(nd.id)) shown.add(nd);
		}
		// An empty id tells the client that there is no nearest node.
		return new AscensionViewS2CPacket(mode, tp, ready, readyTp,
				AscensionTable.enabled(), AscensionTable.tpScale(),
				nearest == null ? "" : nearest.id, pins, shown, views, note, pinnedNew);
	}

	public static void send(ServerPlayer sp, int mode, Component note, String pinnedNew) {
		UltraNetwork.toPlayer(sp, view(sp, mode, note, pinnedNew));
	}

	/* ===== claims ===== */

	/** What one claim paid: the number of steps, the TP and the Starmarks. */
	public record Paid(int steps, long tp, int marks) {}

	/**
	 * Claims every reached, unclaimed step of {@code ladder} in order, and advances the watermark
	 * to the ceiling in one write. Titles and looks are granted by id; a reference that does not
	 * resolve against the live catalogs is simply not handed over.
	 */
	public static Paid claim(ServerPlayer sp, String ladderId) {
		// An unknown id, a disabled table or a player without a created journal all yield an empty
		// Paid and change nothing.
		AscensionTable.Ladder l = AscensionTable.ladder(ladderId);
		if (l == null || !AscensionTable.enabled() || !Journal.created(sp))
			return new Paid(0, 0L, 0);

		AscensionCounters.Sample s = sample(sp);
		int told = AscensionRecord.claimed(sp, l.id());
		int ceil = reached(l, s.read(l.counter()));
		// Nothing is claimed when the watermark is at or above the reached count. A counter that
		// has dropped below earlier goals therefore never takes anything back.
		if (told >= ceil) return new Paid(0, 0L, 0);

		// The watermark first: a crash between the two writes costs the grant, never doubles it.
		AscensionRecord.setClaimed(sp, l.id(), ceil);

		// Running totals for the card, summed only from what was actually granted.
		long tp = 0L; int marks = 0;
		Journal.State state = Journal.of(sp);
		// Pays the steps from the old watermark up to ceil, in ladder order.
		for (int i = told; i < ceil; i++) {
			AscensionTable.Step st = l.steps().get(i);
			long pay = AscensionTable.pay(st);
			// TP goes through Journal.grantTp and only when the step pays a positive amount.
			if (pay > 0L) { Journal.grantTp(sp, pay); tp += pay; }
			// Starmarks are added to the journal state directly, and touch is called after each
			// change to that state.
			if (st.marks() > 0) { state.starmarks += st.marks(); marks += st.marks(); state.touch(); }
			if (!st.title().isEmpty() && Regalia.title(st.title()) != null) {
				// A title is stored under its id with a title_ prefix and is also set as a record
				// flag.
				state.owned.m_128379_("title_" + st.title(), true);
				AscensionRecord.setFlag(sp, "title_" + st.title());
				state.touch();
			}
			if (!st.look().isEmpty() && shopLook(st.look())) {
				// A look is stored under its bare id, with no prefix.
				state.owned.m_128379_(st.look(), true);
				state.touch();
			}
		}
		// Raising told to at least ceil keeps upkeep from announcing steps that were just claimed.
		// The max keeps a told count that was already higher.
		AscensionRecord.setTold(sp, l.id(), Math.max(AscensionRecord.told(sp, l.id()), ceil));
		return new Paid(ceil - told, tp, marks);
	}

	/** Sends one notice card to the player. */
	static void card(ServerPlayer sp, UltraNoticeS2CPacket base) {
		UltraNetwork.toPlayer(sp, new AscensionCardS2CPacket(base));
	}

	private static Component ladderName(String id) {
		// Uses a per-ladder translation key, with the humanized id as fallback text.
		return Component.m_264568_("ascension.cysator.ladder." + id, humanize(id));
	}

	/**
	 * Splits on underscores, skips empty parts, upper-cases the first letter of each part and
	 * joins the parts with single spaces. For example, iron_will becomes Iron Will and __a becomes
	 * A.
	 */
	private static String humanize(String s) {
		StringBuilder out = new StringBuilder();
		for (String part : s.split("_"))
			if (!part.isEmpty()) out.append(out.length() > 0 ? " " : "")
					.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		return out.toString();
	}

	private static void claimedCard(ServerPlayer sp, AscensionTable.Ladder l, Paid paid) {
		// A chip is added only for a nonzero TP or Starmark amount.
		List<Component> chips = new ArrayList<>();
		if (paid.tp() > 0L) chips.add(Component.m_237110_("gui.cysator.ascension.chip.tp",
				Journal.figure(paid.tp())));
		if (paid.marks() > 0) chips.add(Component.m_237110_("gui.cysator.ascension.chip.marks",
				paid.marks()));
		// The tier follows the TP paid. 2500 TP gives tier 1, 10000 or more gives 2, and anything
		// below 2000 gives 0.
		int tier = paid.tp() >= 10000L ? 2 : (paid.tp() >= 2000L ? 1 : 0);
		card(sp, new UltraNoticeS2CPacket("ascension_claim", 0xFFD35A,
				0,
				Component.m_237115_("gui.cysator.ascension.card.claimed"),
				ladderName(l.id()), chips, -1.0F, tier));
	}

	/* ===== inbound ===== */

	public static void handle(ServerPlayer sp, int op, String arg) {
		long now = System.currentTimeMillis();
		// A request that arrives within GAP_MS of this player's last accepted request is dropped
		// without a reply.
		Long last = LAST.get(sp.m_20148_());
		if (last != null && now - last < GAP_MS) return;
		LAST.put(sp.m_20148_(), now);
		// A null argument or one longer than 96 characters becomes empty, so no later step sees
		// null. Pin rejects the empty id.
		String a = arg == null || arg.length() > 96 ? "" : arg;

		switch (op) {
			// Op 0 passes the argument through as pinnedNew in a mode 0 view.
			case 0 -> send(sp, 0, null, a);
			case 1 -> send(sp, 1, null, "");
			case 2 -> {
				// The ladder is looked up here as well, so the claimed card can name it.
				AscensionTable.Ladder l = AscensionTable.ladder(a);
				Paid paid = l == null ? new Paid(0, 0L, 0) : claim(sp, a);
				if (paid.steps() > 0) claimedCard(sp, l, paid);
				// The nothing-ready note is attached only when no step was paid.
				send(sp, 1, paid.steps() > 0 ? null
						: Component.m_237115_("gui.cysator.ascension.nothing_ready"), "");
			}
			case 3 -> {
				// Op 3 claims every ladder in table order and sums what each claim paid.
				int cSteps = 0; long cTp = 0L; int cMarks = 0;
				for (AscensionTable.Ladder l : AscensionTable.ladders()) {
					Paid paid = claim(sp, l.id());
					cSteps += paid.steps(); cTp += paid.tp(); cMarks += paid.marks();
				}
				if (cSteps > 0) {
					List<Component> chips = new ArrayList<>();
					chips.add(Component.m_237110_("gui.cysator.ascension.chip.tp", Journal.figure(cTp)));
					if (cMarks > 0) chips.add(Component.m_237110_("gui.cysator.ascension.chip.marks", cMarks));
					// Unlike a single claim, the claim-all card always carries a TP chip and has a
					// tier of at least 1. The tier is 2 from 10000 TP.
					card(sp, new UltraNoticeS2CPacket("ascension_claim", 0xFFD35A,
							0,
							Component.m_237115_("gui.cysator.ascension.card.claimed_all"),
							Component.m_237110_("gui.cysator.ascension.card.steps", cSteps),
							chips, -1.0F, cTp >= 10000L ? 2 : 1));
				}
				send(sp, 1, cSteps > 0 ? null
						: Component.m_237115_("gui.cysator.ascension.nothing_ready"), "");
			}
			// The pin result is ignored, and a view is sent whether or not the pin was accepted.
			case 4 -> { pin(sp, a); send(sp, 1, null, ""); }
			case 5 -> {
				List<String> pins = new ArrayList<>(AscensionRecord.pins(sp));
				// Removes the first match only. An unknown id changes nothing, but the list is
				// still written back.
				pins.remove(a);
				AscensionRecord.setPins(sp, pins);
				send(sp, 1, null, "");
			}
			// Show answers with a card only and sends no view.
			case 6 -> show(sp, a);
			// Unknown ops are ignored, yet they have already used up this player's throttle slot.
			default -> { }
		}
	}

	/**
	 * Pins a node under the cap of three, dropping the oldest pin. Accepts only a node that is
	 * real and not owned.
	 */
	public static boolean pin(ServerPlayer sp, String nodeId) {
		// An empty id or a disabled table is rejected before the graph is built.
		if (nodeId.isEmpty() || !AscensionTable.enabled()) return false;
		List<AscensionNode> nodes = AscensionGraph.build(sp, sample(sp));
		// The node must exist in a freshly built graph, and an owned node cannot be pinned.
		AscensionNode nd = nodes.stream().filter(n -> n.id.equals(nodeId)).findFirst().orElse(null);
		if (nd == null || nd.owned()) return false;
		List<String> pins = new ArrayList<>(AscensionRecord.pins(sp));
		// A node that is already pinned returns true without changing its position.
		if (pins.contains(nodeId)) return true;
		while (pins.size() >= 3) pins.remove(0);
		// The oldest pins have been dropped down to two, so the new id becomes the newest. Pinning
		// d onto a, b, c gives b, c, d.
		pins.add(nodeId);
		AscensionRecord.setPins(sp, pins);
		return true;
	}

	/* ===== "show it on the map": the nearest Master of a node ===== */

	/** The master id that offers a skill, read from the dragonminez skills config. */
	private static String masterOf(String skill) {
		// With no config or no offerings map, the result is an empty master id, which show then
		// rejects.
		SkillsConfig cfg = ConfigManager.getSkillsConfig();
		if (cfg == null || cfg.getSkillOfferings() == null) return "";
		// The first master whose offerings contain the skill, ignoring case, wins. Its key is
		// lower-cased to match the entity path.
		for (var e : cfg.getSkillOfferings().entrySet())
			for (String s : e.getValue()) if (s.equalsIgnoreCase(skill)) return e.getKey().toLowerCase(Locale.ROOT);
		return "";
	}

	private static void show(ServerPlayer sp, String nodeId) {
		// Strips the master: prefix (7 characters) or the skill: prefix (6 characters). Any other
		// id yields an empty string.
		String master = nodeId.startsWith("master:")
				? nodeId.substring(7)
				: nodeId.startsWith("skill:")
						? masterOf(nodeId.substring(6)) : "";
		// The pattern limits the id before it is placed in a registry path and a translation key.
		// An empty id fails here.
		if (!master.matches("[a-z0-9_]{1,40}")) return;
		ServerLevel level = sp.m_284548_();
		MastersEntity near = null;
		double best = Double.MAX_VALUE;
		// Only masters in the player's current level are searched, and the registry path must
		// equal master_ plus the id.
		for (MastersEntity m : level.m_143280_(
				EntityTypeTest.m_156916_(MastersEntity.class), x -> true)) {
			ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_());
			if (key == null || !key.m_135815_().equals("master_" + master)) continue;
			// Distances are compared squared, which is why the card takes the square root of the
			// best one.
			double d = m.m_20280_(sp);
			if (d < best) { best = d; near = m; }
		}
		Component name = Component.m_264568_("entity.dragonminez.master_" + master, humanize(master));
		Component body;
		// When no matching master is in this level, the far text is sent without a distance.
		if (near == null) {
			body = Component.m_237110_("gui.cysator.ascension.show.far", name);
		} else {
			// The sectors run clockwise. dx 0 and dz -10 give atan2 0, which is sector 0. dx 10
			// and dz 0 give π/2, divided by π/4 that is 2, east. dx -10 and dz 0 give -2, which
			// floorMod turns into 6.
			double dx = near.m_20185_() - sp.m_20185_(), dz = near.m_20189_() - sp.m_20189_();
			// one of eight compass sectors, 0 pointing north (negative z)
			int sector = (int) Math.floorMod(Math.round(
					Math.atan2(dx, -dz) / (Math.PI / 4)), 8);
			// The distance is shown in whole blocks, rounded.
			body = Component.m_237110_("gui.cysator.ascension.show.near", name,
					(int) Math.round(Math.sqrt(best)),
					Component.m_237115_("gui.cysator.ascension.compass." + sector));
		}
		card(sp, new UltraNoticeS2CPacket("ascension_show", 0x58B3FF,
				6,
				Component.m_237115_("gui.cysator.ascension.show.head"), body,
				List.of(), -1.0F, 0));
	}

	/* ===== login and upkeep ===== */

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer sp)) return;
		// A pinned-only view is pushed at login, and only when the table is enabled, pins exist
		// and the journal is created.
		if (AscensionTable.enabled() && !AscensionRecord.pins(sp).isEmpty() && Journal.created(sp))
			send(sp, 2, null, "");
	}

	/**
	 * Runs the ready-scan for each player every {@link #EVERY} ticks, staggered across players by a
	 * cheap per-player hash.
	 */
	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent e) {
		// Only the END phase runs, and nothing runs while the table is disabled.
		if (e.phase != TickEvent.Phase.END || !AscensionTable.enabled()) return;
		int tick = e.getServer().m_129921_();
		for (ServerPlayer sp : e.getServer().m_6846_().m_11314_()) {
			// Each player's hash maps to an offset from 0 to 99, so the player is visited once
			// every 100 ticks at a fixed phase. An offset of 30 fires at ticks 70, 170, 270 and so
			// on.
			if ((tick + Math.floorMod(sp.m_20148_().hashCode(), EVERY)) % EVERY != 0) continue;
			// A failing player is logged at debug level and skipped, so the scan still reaches the
			// rest of the players.
			try { upkeep(sp, tick); } catch (RuntimeException ex) {
				CysaTor.LOGGER.debug("[Ascension] Upkeep for {} failed: {}",
						sp.m_36316_().getName(), ex.toString());
			}
		}
	}

	private static void upkeep(ServerPlayer sp, int tick) {
		if (!Journal.created(sp)) return;
		AscensionCounters.Sample s = sample(sp);

		/* count the newly reached steps that were neither announced nor claimed, and remember
		 * that the card went out */
		int told = 0; long tp = 0L;
		for (AscensionTable.Ladder l : AscensionTable.ladders()) {
			int ceil = reached(l, s.read(l.counter()));
			// The start index is the larger of told and claimed, so steps that are already
			// announced or paid are never announced again. With told 1, claimed 2 and ceil 4,
			// steps 2 and 3 are announced, which counts two steps.
			int prev = AscensionRecord.told(sp, l.id());
			int told0 = AscensionRecord.claimed(sp, l.id());
			if (ceil > Math.max(prev, told0)) {
				for (int i = Math.max(prev, told0); i < ceil; i++) tp += AscensionTable.pay(l.steps().get(i));
				told += ceil - Math.max(prev, told0);
				// Recording ceil means the card for these steps goes out only once.
				AscensionRecord.setTold(sp, l.id(), ceil);
			}
		}
		if (told > 0) {
			List<Component> chips = new ArrayList<>();
			if (tp > 0L) chips.add(Component.m_237110_("gui.cysator.ascension.chip.tp", Journal.figure(tp)));
			card(sp, new UltraNoticeS2CPacket("ascension_ready", 0x4CDB8D,
					1,
					Component.m_237115_("gui.cysator.ascension.card.ready"),
					Component.m_237110_("gui.cysator.ascension.card.ready_steps", told),
					chips, -1.0F, 0));
		}

		/* the pin refresh — once a cycle (ten seconds) */
		List<String> pins = AscensionRecord.pins(sp);
		// The phase is fixed, so tick modulo 200 alternates between runs and the refresh happens
		// every 200 ticks. With offset 30 it runs at tick 70, is skipped at 170 and runs again at
		// 270.
		if (pins.isEmpty() || tick % 200 >= 100) return;
		// Reuses the sample taken above, so the pins are judged on the same counters as the ready
		// count.
		List<AscensionNode> nodes = AscensionGraph.build(sp, s);
		// Removals go to a copy, so the loop can keep iterating over the original list.
		List<String> keep = new ArrayList<>(pins);
		for (String pin : pins) {
			AscensionNode nd = nodes.stream().filter(n -> n.id.equals(pin)).findFirst().orElse(null);
			if (nd == null) keep.remove(pin); // the node no longer exists: drop quietly
			else if (nd.owned()) {
				keep.remove(pin);
				card(sp, new UltraNoticeS2CPacket("ascension_goal", 0xFFD35A,
						0,
						Component.m_237115_("gui.cysator.ascension.card.goal"),
						Component.m_237115_("gui.cysator.ascension.card.goal_line"),
						List.of(), -1.0F, 1));
			}
		}
		// The pin list is written only if something was dropped.
		if (keep.size() != pins.size()) AscensionRecord.setPins(sp, keep);
		// A pinned-only view is pushed on every refresh, even when the pins did not change.
		send(sp, 2, null, "");
	}
}

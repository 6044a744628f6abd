/*
 * Runs each player's per-universe errand board: posting seeded errands into three slots, letting
 * the player carry one, counting progress and sealing it for rewards. All state lives in the
 * player's Journal.State writs tag, with a "U<universe>" section holding "S<slot>" errands, a
 * "Posted" counter and "Standing", plus a top-level "Active" tag naming the carried universe and
 * slot. take writes Active only after the kind's start succeeds. Bounties, world events, landings
 * and champion fights then call back in to seal through sealed. carried is the one gate that
 * checks Active, and it clears stale entries, so callers never trust the raw tag.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;
import com.cysator.net.BountyTrackS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.world.WorldEvents;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Writs: the per-universe errand board in the journal.
 *
 * Each universe has {@link #SLOTS} posted errands. A player carries at most one at a time;
 * sealing it pays Tp, starmarks and faction standing, and the slot is re-posted once the
 * refill time has passed.
 *
 * <ul>
 *   <li>kind 0: bounty, handled by {@link Bounties}</li>
 *   <li>kind 1: banner, sealed from {@link #banner}</li>
 *   <li>kind 2: vigil, starts a world event and is sealed from {@link #eventWon}</li>
 *   <li>kind 3: survey, counts distinct planets landed on</li>
 *   <li>kind 4: proving, a fight with the faction's champion</li>
 * </ul>
 *
 * @see Bounties
 */
public final class Writs {

	/** Errands posted per universe. */
	public static final int SLOTS = 3;

	// Tp multiplier per tier and per kind
	 private static final int[] PAY = {8, 13, 20};
	/**
	 * Indexed by kind (0 to 4), so banners and provings pay more than bounties, vigils and surveys
	 * less.
	 */
	private static final double[] KIND_PAY = {1.0, 1.2, 0.8, 0.7, 1.5};

	/** Starmarks and faction standing points each tier pays when sealed. */
	private static final int[] STARMARKS = {1, 2, 3};
	/**
	 * Both tables are indexed by tier, so a tier 2 errand adds 3 starmarks and 3 standing points.
	 */
	private static final int[] POINTS = {1, 2, 3};

	/** Syllables for generated lesser mark names. */
	private static final String[] STONE = {"Feld", "Garn", "Pyr", "Talc", "Shal",
		"Bas", "Gran", "Flin", "Cher", "Tuff", "Dol", "Mic", "Slat", "Marl",
		"Skar", "Horn"};

	/**
	 * A lesser name is one STONE syllable plus one END syllable, for example "Garn" + "ek" gives
	 * "Garnek".
	 */
	private static final String[] END = {"ar", "ek", "on", "is", "or",
		"ax", "eth", "une"};

	/** Number of epithet variants a {@code #N} name suffix can select. */
	private static final int EPITHETS = 6;

	/** Cooldown between vigils a player calls. */
	private static final long VIGIL_REST_MS = 8 * 60 * 1_000L;

	/**
	 * Unseeded, used only for the vigil event roll; errand contents come from the seeded Random in
	 * post instead.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Static helpers only; never instantiated.
	 */
	private Writs() {
	}

	// ------------------------------------------------------------------ wording

	/** Display name of a mark: a lesser name with its {@code #N} epithet, or the figure's own key. */
	public static Component markName(int figure, String name) {
		// A null or empty name means the mark has no lesser name and falls through to the figure
		// key below.
		if (name != null && !name.isEmpty()) {
			int i = name.indexOf('#');
			int epithet = 0;
			try {
				// The suffix is reduced with floorMod, so "Garnek#8" gives epithet 2 and
				// "Garnek#-1" gives 5; a name with no '#' or a non-numeric suffix uses epithet 0.
				epithet = i < 0 ? 0 : Math.floorMod(Integer.parseInt(name.substring(i + 1)), EPITHETS);
			} catch (NumberFormatException ignored) {
				// no numeric suffix: epithet 0
				epithet = 0;
			}
			// The lesser name without its "#N" suffix is passed as the translation argument.
			return Component.m_237110_("writ.cysator.mark.lesser." + epithet,
				new Object[]{i < 0 ? name : name.substring(0, i)});
		}
		// The figure is clamped into Bounties.MARKS, so an out-of-range stored figure shows the
		// first or last mark rather than failing.
		return Component.m_237115_("writ.cysator.mark." + Bounties.MARKS[Mth.m_14045_(figure, 0, Bounties.MARKS.length - 1)]);
	}

	// ------------------------------------------------------------------ state

	/** Whether errands require being in the faction's universe. */
	private static boolean beyond() {
		// Read on every call, so a config change takes effect on the next take or view.
		return SparkingServerConfig.writsBeyondEarth();
	}

	/** Time after sealing before a slot is re-posted, at least one minute. */
	private static long refill() {
		// Config hours become milliseconds, for example 0.5 hours gives 1,800,000 ms; zero or tiny
		// values are raised to 60,000 ms.
		return Math.max(60_000L, Math.round(SparkingServerConfig.writHours() * 3_600_000.0));
	}

	/** {@code State.writs} section for a universe, created if missing. */
	private static CompoundTag board(Journal.State state, int universe) {
		// Each universe gets its own section, for example universe 3 uses "U3".
		String key = "U" + universe;
		// Creating the section first means callers can write into the returned tag and it is
		// stored in writs.
		if (!state.writs.m_128441_(key)) state.writs.m_128365_(key, new CompoundTag());
		return state.writs.m_128469_(key);
	}

	/** The player's standing with a universe. */
	public static int standing(Journal.State state, int universe) {
		// Unlike board, this does not create the section; a universe never touched reads as
		// standing 0.
		return state.writs.m_128469_("U" + universe).m_128451_("Standing");
	}

	// ------------------------------------------------------------------ the posted errands

	/**
	 * Post a fresh errand into a slot.
	 *
	 * @param kinds a kind to force, or -1 to pick one
	 */
	private static CompoundTag post(ServerPlayer player, Journal.State state, int universe, int tier, int kinds) {
	    // The slot number doubles as the tier, so slot 0 is tier 0 and slot 2 is tier 2.
	    CompoundTag board = board(state, universe);

	    // The counter grows on every posting, so each re-post gets a new seed while the same count
	    // always rebuilds the same errand.
	    int posted = board.m_128451_("Posted") + 1;
	    board.m_128405_("Posted", posted);
	    // seeded from player, universe and posting count so the same posting rolls the same errand
	    Random random = new Random(player.m_20148_().getMostSignificantBits() ^ (universe * -7046029254386353131L)
	            ^ (posted * -3335678366873096957L));

	    // mostly the slot's own wanted kind, sometimes any the faction wants
	    Factions.Faction faction = Factions.of(universe);
	    // wants must be non-empty, or both the random pick and the modulo below throw.
	    int[] wants = faction.wants();
	    // Two times in three the kind is wants[tier % length], for example tier 2 with three wants
	    // picks wants[2]; otherwise any wanted kind is drawn.
	    int kind = wants[random.nextInt(3) == 0 ? random.nextInt(wants.length) : tier % wants.length];

	    // no two open slots with the same non-bounty kind
	    for (int slot = 0; slot < SLOTS; slot++) {
	        CompoundTag writ = board.m_128469_("S" + slot);
	        // An open slot is posted (not empty) and unsealed; when one other such slot already
	        // has this kind, the new errand falls back to a bounty, which may repeat.
	        if (slot != tier && kind != 0 && !writ.m_128456_() && writ.m_128454_("SealedAt") <= 0 && writ.m_128451_("Kind") == kind) {
	        	kind = 0;
	        }
	    }

	    // top slot becomes a proving once standing is high enough and the champion is not yet bested
	    if (tier == 2 && Factions.rank(board.m_128451_("Standing")) >= 3 && (state.rays[universe] & 0x10) == 0) {
	    	// 0x10 equals the value championBested passes to Renown.ray, so once that bit is set
	    	// the top slot stops becoming a proving.
	    	kind = 4;
	    }
	    // vigils need world events enabled
	    if (kind == 2 && !SparkingServerConfig.worldEvents()) {
	    	// Each fallback lands on kind 0, so a bounty is the kind that is always available.
	    	kind = 0;
	    }
	    // banners and surveys need travel beyond the home universe
	    if ((kind == 1 || kind == 3) && !Writs.beyond()) {
	    	kind = 0;
	    }
	    // A forced kind skips all the filters above, including the world-event and beyond checks.
	    if (kinds >= 0 && kinds < Factions.KINDS.length) {
	    	kind = kinds;
	    }

	    CompoundTag writ = new CompoundTag();
	    writ.m_128405_("Kind", kind);
	    writ.m_128405_("Tier", tier);
	    // The figure is drawn even when a lesser name is set; markName ignores it in that case.
	    writ.m_128405_("Figure", random.nextInt(Bounties.MARKS.length));
	    // Tier 2 errands always get an empty name and so show the figure's own mark; lower tiers
	    // get a generated "Syllables#N" name two times in three.
	    writ.m_128359_("Name", tier == 2 || random.nextInt(3) == 0
	    		? "" : STONE[random.nextInt(STONE.length)] + END[random.nextInt(END.length)] + "#" + random.nextInt(EPITHETS));
	    // surveys need several planets, everything else one completion
	    writ.m_128405_("Goal", kind == 3 ? (tier >= 2 ? 3 : 2) : 1);
	    writ.m_128405_("Have", 0);
	    writ.m_128356_("PostedAt", System.currentTimeMillis());
	    writ.m_128356_("SealedAt", 0L);
	    // Writing at "S" + tier replaces whatever the slot held, sealed or not.
	    board.m_128365_("S" + tier, writ);
	    // touch marks the journal state changed; post itself sends nothing to the client.
	    state.touch();
	    return writ;
	}

	/** The errand in a slot, posting a new one if the slot is empty or its refill time has passed. */
	private static CompoundTag slot(ServerPlayer player, Journal.State state, int universe, int tier) {
	    CompoundTag board = board(state, universe);
	    CompoundTag writ = board.m_128469_("S" + tier);
	    long sealed = writ.m_128454_("SealedAt");
	    // An open or carried errand never expires here; only a missing slot or one sealed at least
	    // refill() ago is re-posted.
	    if (!board.m_128441_("S" + tier) || (sealed > 0 && System.currentTimeMillis() >= sealed + refill())) {
	    	writ = post(player, state, universe, tier, -1);
	    }
	    return writ;
	}

	/** Tp an errand pays this player. */
	private static long pay(ServerPlayer player, CompoundTag writ) {
	    // Both indices are clamped, so a corrupted tag still prices without an array error.
	    int tier = Mth.m_14045_(writ.m_128451_("Tier"), 0, 2);
	    int kind = Mth.m_14045_(writ.m_128451_("Kind"), 0, KIND_PAY.length - 1);
	    // For example, base 100 Tp at tier 1 for a bounty with an omen factor of 1.0 gives 100 ×
	    // 13 × 1.0 × 1.0 = 1300; the result is never below 1.
	    return Math.max(1L, Math.round(
	    		Journal.baseTp(player) * PAY[tier] * KIND_PAY[kind] * Omens.writPay(player.f_8924_, kind)));
	}

	// ------------------------------------------------------------------ notice-board

	/** Carried errand if its slot still holds it unsealed; otherwise clears the stale Active tag. */
	private static CompoundTag carried(ServerPlayer player, Journal.State state) {
	    // With no Active tag nothing is carried and nothing is cleaned up.
	    if (!state.writs.m_128441_("Active")) return null;
	    CompoundTag active = state.writs.m_128469_("Active");
	    int universe = active.m_128451_("U");
	    CompoundTag writ = state.writs.m_128469_("U" + universe).m_128469_("S" + active.m_128451_("Slot"));
	    // a bounty errand only counts as carried while the hunt is running
	    if (!Factions.valid(universe) || writ.m_128456_() || writ.m_128454_("SealedAt") > 0
	        || (writ.m_128451_("Kind") == 0 && !Bounties.hunting(player))) {
	        // Active is dropped when the universe is invalid, the slot is empty, the slot was
	        // already sealed, or a bounty's hunt is no longer running, so a finished or abandoned
	        // errand stops counting as carried.
	        state.writs.m_128473_("Active");
	        state.touch();
	        return null;
	    }
	    return active;
	}

	private static CompoundTag carriedWrit(Journal.State state, CompoundTag active) {
	    // Assumes active came from carried, which already checked that this slot exists and is
	    // unsealed.
	    return state.writs.m_128469_("U" + active.m_128451_("U")).m_128469_("S" + active.m_128451_("Slot"));
	}

	/** Sends the tracker for the carried errand, or clears it when none is carried. */
	static void track(ServerPlayer player, Journal.State state) {
	    // Going through carried means a stale Active is cleared and the client tracker is reset
	    // instead of showing it.
	    CompoundTag active = carried(player, state);
	    if (active == null) {
	    	UltraNetwork.toPlayer(player, BountyTrackS2CPacket.none());
	        return;
	    }

	    CompoundTag writ = carriedWrit(state, active);

	    // bounties are tracked by Bounties itself
	    if (writ.m_128451_("Kind") != 0) {
	        // Have and Goal give the client the progress count, for example 1 of 2 planets on a
	        // survey.
	        UltraNetwork.toPlayer(player, new BountyTrackS2CPacket(
	            true, writ.m_128451_("Kind"), "", "", active.m_128451_("U"),
	            0, 0, 0, "", writ.m_128451_("Have"), writ.m_128451_("Goal")));
	    }
	}

	/** Starts a vigil world event; returns a refusal message, or null when it started. */
	private static Component vigil(ServerPlayer player, Journal.State state, int universe) {
	    // A vigil is refused while another world event or rival fight is running for this player.
	    if (WorldEvents.running(player) || Rival.fighting(player)) {
	    	return Component.m_237115_("writ.cysator.busy").m_130940_(ChatFormatting.GRAY);
	    }
	    // A vigil is also refused when either player check fails or when the level's namespace is
	    // "cysator".
	    if (!player.m_6084_() || player.m_5833_()
	        || "cysator".equals(player.m_9236_().m_46472_().m_135782_().m_135827_())) {
	        return Component.m_237115_("writ.cysator.not_here").m_130940_(ChatFormatting.GRAY);
	    }
	    long now = System.currentTimeMillis();
	    long called = state.writs.m_128454_("VigilAt");
	    // The called <= now check ignores a VigilAt stamped in the future; the remaining time
	    // rounds up, so 90 seconds left shows as 2 minutes.
	    if (called > 0 && called <= now && now < called + VIGIL_REST_MS) {
	    	// minutes left, rounded up
	    	return Component.m_237110_("writ.cysator.vigil.rest", new Object[]{(called + VIGIL_REST_MS - now + 59_999) / 60_000})
	    			.m_130940_(ChatFormatting.GRAY);
	    }
	    WorldEvents.Kind kind = WorldEvents.Kind.AMBUSH;
	    // Only universe 7 in the overworld rolls the event kind; everywhere else a vigil is an
	    // ambush.
	    if (universe == 7 && player.m_9236_().m_46472_().equals(Level.f_46428_)) {
	        int roll = RANDOM.nextInt(10); // 50% invasion, 30% raid, 20% outbreak
	        kind = roll < 5 ? WorldEvents.Kind.INVASION : roll < 8 ? WorldEvents.Kind.RAID : WorldEvents.Kind.OUTBREAK;
	    }
	    // WorldEvents.start can still refuse, and that counts as busy without starting the
	    // cooldown.
	    if (!WorldEvents.start(player, kind, universe)) {
	    	return Component.m_237115_("writ.cysator.busy").m_130940_(ChatFormatting.GRAY);
	    }
	    // The cooldown is stamped only after an event actually started.
	    state.writs.m_128356_("VigilAt", now);
	    state.touch();
	    return null;
	}

	/** Takes the errand in a slot; returns the message to show, or null for an invalid slot. */
	public static Component take(ServerPlayer player, int universe, int slot) {
	    // An invalid universe or slot returns null so the caller can tell it apart from a refusal
	    // message.
	    if (!Factions.valid(universe) || slot < 0 || slot >= SLOTS) {
	    	return null;
	    }

	    Journal.State state = Journal.of(player);
	    // Fetching through slot may re-post an expired sealed slot before the checks below.
	    CompoundTag writ = slot(player, state, universe, slot);
	    if (writ.m_128454_("SealedAt") > 0) {
	    	return Component.m_237115_("writ.cysator.sealed_already").m_130940_(ChatFormatting.GRAY);
	    }

		// only one errand at a time
	    CompoundTag active = carried(player, state);
	    // same means the player is re-taking the errand already carried.
	    boolean same = active != null && active.m_128451_("U") == universe && active.m_128451_("Slot") == slot;
	    if (active != null && !same) {
	    	return Component.m_237115_("writ.cysator.one_at_a_time").m_130940_(ChatFormatting.GRAY);
	    }

		// vigils and provings may be retried while carried
	    int kind = writ.m_128451_("Kind");
	    // Bounties, banners and surveys already carried only report that; vigils and provings
	    // start their event again.
	    if (same && kind != 2 && kind != 4) {
	    	return Component.m_237115_("writ.cysator.carried").m_130940_(ChatFormatting.GRAY);
	    }

	    Component faction = Component.m_237115_(Factions.of(universe).key());
	    // When beyond() is on, the player must be in the faction's universe; the message passes
	    // the faction name and universe number.
	    if (Writs.beyond() && Whereabouts.universe(player) != universe) {
	    	return Component.m_237110_("writ.cysator.go_there", new Object[]{faction, universe}).m_130940_(ChatFormatting.GRAY);
	    }

	    Component told;
	    switch (kind) {
	        case 0 -> {
	        	// The Bounties.start message is returned even when the hunt is refused, so the
	        	// player sees why.
	        	told = Bounties.start(player, universe, slot,
	            writ.m_128451_("Tier"), writ.m_128451_("Figure"), writ.m_128461_("Name"));
	            // Whether the hunt began is read from Bounties.hunting, not from the returned
	            // message.
	            if (!Bounties.hunting(player)) {
	            	return told; // hunt refused -- nothing is carried
	            }
	        }
	        case 2 -> {
	        	Component refusal = vigil(player, state, universe);
	            if (refusal != null) {
	            	return refusal;
	            }
	            told = Component.m_237115_("writ.cysator.vigil.begun").m_130940_(ChatFormatting.GOLD);
	        }
	        case 4 -> {
	            // Rival.champion returns null when the fight starts, otherwise the refusal to
	            // show.
	            Component refusal = Rival.champion(player, universe);
	            if (refusal != null) {
	            	return refusal;
	            }
	            told = Component.m_237115_("writ.cysator.proving.begun").m_130940_(ChatFormatting.GOLD);
	        }
	        default -> told = Component.m_237110_("writ.cysator.taken", new Object[]{faction}).m_130940_(ChatFormatting.GOLD);
	    }

	    // Active is written only after the kind-specific start succeeded, so a refused take leaves
	    // nothing carried.
	    CompoundTag carry = new CompoundTag();
	    carry.m_128405_("U", universe);
	    carry.m_128405_("Slot", slot);
	    state.writs.m_128365_("Active", carry);
	    state.touch();
	    // Sends the tracker for the new errand, then saves the journal.
	    track(player, state);
	    Journal.flush(player);
	    return told;
	}

	/** Drops the carried errand, ending any running bounty; null when nothing is carried. */
	public static Component drop(ServerPlayer player) {
	    Journal.State state = Journal.of(player);
	    // carried also clears a stale Active, so a lapsed errand gives null here, not a dropped
	    // message.
	    if (Writs.carried(player, state) == null) {
	    	return null;
	    }
	    // Ending the bounty first keeps Bounties from holding a hunt for an errand that is no
	    // longer carried.
	    Bounties.drop(player);
	    state.writs.m_128473_("Active");
	    state.touch();
	    UltraNetwork.toPlayer(player, BountyTrackS2CPacket.none());
	    Journal.flush(player);
	    return Component.m_237115_("writ.cysator.dropped").m_130940_(ChatFormatting.GRAY);
	}

	/** Clears the carried errand without sealing its slot, optionally notifying the player. */
	static void lapsed(ServerPlayer player, boolean told) {
	    Journal.State state = Journal.of(player);
	    // The slot stays posted and unsealed, so the same errand can be taken again.
	    state.writs.m_128473_("Active");
	    state.touch();
	    if (told) {
	    	Journal.toast(player, 20, "", 0, 0, "");
	    }
	}

	/** Seals a slot's errand and pays out, if it is posted and not yet sealed. */
	private static void sealed(ServerPlayer player, Journal.State state, int universe, int slot) {
	    CompoundTag board = board(state, universe);
	    CompoundTag writ = board.m_128469_("S" + slot);
	    // Returns early when the slot is empty or already sealed, so later calls for the same slot
	    // pay nothing.
	    if (writ.m_128456_() || writ.m_128454_("SealedAt") > 0) {
	    	return;
	    }

	    int tier = Mth.m_14045_(writ.m_128451_("Tier"), 0, 2);
	    int kind = Mth.m_14045_(writ.m_128451_("Kind"), 0, Factions.KINDS.length - 1);

	    long tp = Writs.pay(player, writ);
	    // Stamping SealedAt first makes any re-entrant call from the grants below return at the
	    // guard.
	    writ.m_128356_("SealedAt", System.currentTimeMillis());
	    writ.m_128405_("Have", writ.m_128451_("Goal"));
	    // Active is cleared without checking that it pointed at this slot.
	    state.writs.m_128473_("Active");

	    // The rank is taken before and after adding points, so crossing a rank threshold triggers
	    // the rank-up block once.
	    state.starmarks += STARMARKS[tier];
	    int before = Factions.rank(board.m_128451_("Standing"));
	    board.m_128405_("Standing", board.m_128451_("Standing") + POINTS[tier]);
	    int after = Factions.rank(board.m_128451_("Standing"));

	    state.touch();
	    Factions.Faction faction = Factions.of(universe);

	    Journal.grantTp(player, tp);
	    Journal.progress(player, Missions.Trigger.BOUNTIES, 1L);
	    Renown.award(player, Renown.Deed.WRIT, new String[]{"@" + faction.key(), "@writ.cysator.kind." + Factions.KINDS[kind],
	    			Integer.toString(universe)});
	    // Tp is capped at Integer.MAX_VALUE for the toast; the last argument joins universe and
	    // starmarks with a unit separator.
	    Journal.toast(player, 9, Factions.KINDS[kind], (int) Math.min(Integer.MAX_VALUE, tp), 0, universe + "\u001F" + STARMARKS[tier]);

	    // rank went up
	    if (after > before) {
	    	// The number combines universe and new rank, for example universe 3 reaching rank 2
	    	// sends 26.
	    	Journal.toast(player, 13, "", universe * 8 + after, 0, "");
	    	Renown.award(player, Renown.Deed.STANDING, new String[]{"@" + faction.key(), "@writ.cysator.standing." + after});
	    	if (after >= 2) {
	    		// Reaching rank 2 or higher sets ray value 4, the same value setStanding uses.
	    		Renown.ray(player, state, universe, 4);
	    	}
	    	Regalia.sync(player);
	    }
	    // Clears the client tracker, since nothing is carried after sealing.
	    UltraNetwork.toPlayer(player, BountyTrackS2CPacket.none());
	    Rival.afterWrit(player);
	    Journal.flush(player);
	}

	/** A bounty's mark was felled: seal its slot. */
	static void markFelled(ServerPlayer player, int universe, int slot) {
	    // The slot is sealed even if Active no longer names it, since sealed itself checks only
	    // the slot.
	    sealed(player, Journal.of(player), universe, slot);
	}

	/** Seals a carried banner errand for this universe. */
	static void banner(ServerPlayer player, Journal.State state, int universe) {
	    CompoundTag active = Writs.carried(player, state);
	    // Only a carried banner in this same universe is sealed; other kinds or universes are
	    // ignored.
	    if (active != null && active.m_128451_("U") == universe
	        && Writs.carriedWrit(state, active).m_128451_("Kind") == 1) {
	    	sealed(player, state, universe, active.m_128451_("Slot"));
	    }
	}

	/** A world event was won: seals a carried vigil. */
	static void eventWon(ServerPlayer player, Journal.State state) {
	    CompoundTag active = Writs.carried(player, state);
	    // No universe check: whichever universe the carried vigil belongs to is sealed.
	    if (active != null && Writs.carriedWrit(state, active).m_128451_("Kind") == 2) {
	    	sealed(player, state, active.m_128451_("U"), active.m_128451_("Slot"));
	    }
	}

	/** Counts a newly landed-on planet towards a carried survey. */
	static void landed(ServerPlayer player, Journal.State state, int universe, long planet) {
	    CompoundTag active = Writs.carried(player, state);
	    // A planet id of 0 is never counted.
	    if (active == null || active.m_128451_("U") != universe || planet == 0) {
	    	return;
	    }

	    CompoundTag writ = Writs.carriedWrit(state, active);
	    if (writ.m_128451_("Kind") != 3) {
	    	return;
	    }

	    // each planet counts once
	    long[] seen = writ.m_128467_("Seen");
	    // Seen holds every planet already counted for this errand, so landing twice on one planet
	    // adds nothing.
	    for (long s : seen) {
	    	if (s == planet) {
	    		return;
	    	}
	    }

	    long[] next = Arrays.copyOf(seen, seen.length + 1);
	    next[seen.length] = planet;
	    writ.m_128388_("Seen", next);
	    // The step comes from Omens.survey and is capped at Goal, for example Have 1, Goal 2 and
	    // step 2 gives 2.
	    writ.m_128405_("Have", Math.min(writ.m_128451_("Goal"), writ.m_128451_("Have") + Omens.survey(player.f_8924_)));
	    state.touch();
	    // Reaching the goal seals at once; otherwise the tracker is refreshed with the new count.
	    if (writ.m_128451_("Have") >= writ.m_128451_("Goal")) {
	    	sealed(player, state, universe, active.m_128451_("Slot"));
	    } else {
	    	track(player, state);
	    }
	}

	/** A universe's champion was beaten: award it once and seal a carried proving. */
	static void championBested(ServerPlayer player, int universe) {
	    Journal.State state = Journal.of(player);
	    // Mission progress counts every champion win, including repeat wins.
	    Journal.progress(player, Missions.Trigger.CHAMPIONS, 1L);
	    // the award is given only the first time the ray is set
	    if (Renown.ray(player, state, universe, 16)) {
	    	Renown.award(player, Renown.Deed.CHAMPION, new String[]{"@" + Factions.of(universe).key(), Integer.toString(universe)});
	    }
	    CompoundTag active = carried(player, state);
	    // The proving is sealed only when the carried errand belongs to the beaten champion's
	    // universe.
	    if (active != null && active.m_128451_("U") == universe && carriedWrit(state, active).m_128451_("Kind") == 4) {
	    	sealed(player, state, universe, active.m_128451_("Slot"));
	    }
	}

	// ------------------------------------------------------------------ page

	/** The board page for a universe (the asked one if valid, else the player's current one). */
	static CompoundTag view(ServerPlayer player, Journal.State state, int asked) {
	    int here = Whereabouts.universe(player);
	    // An invalid asked universe falls back to the one the player is in now.
	    int universe = Factions.valid(asked) ? asked : here;
	    CompoundTag page = new CompoundTag();
	    page.m_128405_("U", universe);
	    page.m_128379_("Beyond", Writs.beyond());

	    // Indexed by universe id 1 to 12; index 0 is left as 0.
	    int[] standing = new int[13];
	    for (int id = 1; id <= 12; id++) {
	    	standing[id] = Writs.standing(state, id);
	    }
	    page.m_128385_("Standing", standing);
	    page.m_128385_("Rays", state.rays.clone());

	    CompoundTag active = carried(player, state);
	    page.m_128405_("ActiveU", active == null ? 0 : active.m_128451_("U"));
	    page.m_128405_("ActiveSlot", active == null ? -1 : active.m_128451_("Slot"));
	    ListTag list = new ListTag();
	    long now = System.currentTimeMillis();
	    for (int slot = 0; slot < Writs.SLOTS; slot++) {
	        // Building the page goes through slot, so viewing can re-post expired slots and change
	        // saved state.
	        CompoundTag writ = slot(player, state, universe, slot);
	        CompoundTag row = new CompoundTag();
	        int kind = writ.m_128451_("Kind");
	        int tier = Mth.m_14045_(writ.m_128451_("Tier"), 0, 2);
	        // mine marks the row that the carried errand points at.
	        boolean mine = active != null && active.m_128451_("U") == universe && active.m_128451_("Slot") == slot;
	        row.m_128405_("Kind", kind);
	        row.m_128405_("Tier", tier);
	        row.m_128405_("Figure", writ.m_128451_("Figure"));
	        row.m_128359_("Name", writ.m_128461_("Name"));
	        row.m_128405_("Goal", writ.m_128451_("Goal"));
	        row.m_128405_("Have", writ.m_128451_("Have"));
	        // rewards
	        row.m_128356_("Tp", Writs.pay(player, writ));
	        row.m_128405_("Marks", STARMARKS[tier]);
	        row.m_128405_("Points", POINTS[tier]);
	        // 2 sealed, 1 carried, 0 open
	        row.m_128405_("Status", writ.m_128454_("SealedAt") > 0 ? 2 : (mine ? 1 : 0));
	        // seconds until the slot is re-posted
	        row.m_128405_("Refill", writ.m_128454_("SealedAt") > 0
	        		? (int) Math.max(0, (writ.m_128454_("SealedAt") + Writs.refill() - now) / 1_000) : 0);
	        // Provings show the champion's power, every other kind the bounty power for the tier.
	        row.m_128356_("Power", kind == 4 ? Rival.championPower(player, state, universe) : Bounties.power(player, tier));
	        row.m_128405_("Gang", Bounties.gang(player.f_8924_, tier));
	        // The away value is filled only for the player's own carried bounty.
	        row.m_128405_("Away", mine && kind == 0 ? Bounties.away(player) : 0);
	        list.add(row);
	    }
	    page.m_128365_("Board", list);
	    page.m_128359_("Champion", Factions.of(universe).champion());
	    return page;
	}

	/** Re-sends the tracker after login. */
	static void login(ServerPlayer player, Journal.State state) {
	    // track runs only when an Active tag exists; carried inside it still clears a stale one.
	    if (state.writs.m_128441_("Active")) {
	    	track(player, state);
	    }
	}

	// ------------------------------------------------------------------ ops

	/** Re-posts a slot (kind -1 picks one), dropping the errand first if it is the carried one. */
	public static void post(ServerPlayer player, int universe, int slot, int kind) {
	    if (!Factions.valid(universe) || slot < 0 || slot >= SLOTS) {
	    	return;
	    }
	    Journal.State state = Journal.of(player);
	    CompoundTag active = carried(player, state);
	    // Dropping first ends any hunt and clears the tracker before the slot is replaced.
	    if (active != null && active.m_128451_("U") == universe && active.m_128451_("Slot") == slot) {
	    	drop(player);
	    }
	    // A kind outside Factions.KINDS is treated like -1 and rolled normally.
	    post(player, state, universe, slot, kind);
	}

	/** Sets a player's standing with a universe, clamped at 0. */
	public static void setStanding(ServerPlayer player, int universe, int points) {
	    if (!Factions.valid((universe))) {
	    	return;
	    }
	    Journal.State state = Journal.of(player);
	    // The stored value is clamped at 0, but the rank check below uses the raw points.
	    board(state, universe).m_128405_("Standing", Math.max(0, points));
	    state.touch();
	    // No rank-up toast or award is sent here, only the ray and a regalia sync.
	    if (Factions.rank(points) >= 2) {
	    	Renown.ray(player, state, universe, 4);
	    }
	    Regalia.sync(player);
	}

	/**
	 * Seals the carried errand as if completed, ending any running bounty.
	 *
	 * @return whether an errand was carried
	 */
	public static boolean sealCarried(ServerPlayer player) {
	    Journal.State state = Journal.of(player);
	    CompoundTag active = Writs.carried(player, state);
	    if (active == null) {
	    	return false;
	    }
	    int universe = active.m_128451_("U");
	    int slot = active.m_128451_("Slot");
	    // The hunt is ended before sealing, so a bounty is sealed even though its mark was never
	    // felled.
	    Bounties.drop(player);
	    sealed(player, state, universe, slot);
	    return true;
	}
}

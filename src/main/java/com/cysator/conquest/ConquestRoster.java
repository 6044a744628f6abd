/*
 * Chooses which registered entity types a conquest faction puts on a planet (troopers, leaders,
 * one champion) from fixed id lists, skipping any id the Forge entity registry lacks. Every choice
 * goes through find and first, which walk a list from a rotated start until some id resolves.
 * leader falls back to trooper, and champion falls back to the universe list, then faction lists,
 * then leader and trooper. Troopers come from Noea's non-public builder by reflection when it
 * answers, cached in shared static fields. Band and champion picks are derived from the seed and
 * planet, so one world always gets the same ones.
 */
package com.cysator.conquest;

import com.butterjaffa.noeabosses.DeepSpacePlanetBuilder;
import com.cysator.CysaTor;

import java.lang.reflect.Method;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which entities each conquest faction fields: troopers, leaders and champions,
 * resolved from the entity registry by id. Ids that are not registered are
 * skipped, and where nothing of a list is registered the piece simply does not
 * appear.
 */
public final class ConquestRoster {

	private ConquestRoster() {}

	/** An entity type, its registry id, and the label it is reported under. */
	public record Pick(EntityType<?> type, String id, String label) {}

	/**
	 * The main character a faction sends into a world.
	 *
	 * <p>{@code role} is only what the report calls him ("boss" or "defender");
	 * nothing here restricts him by it.</p>
	 */
	public record Champion(Pick pick, String role, String title) {}

	/** Troops, captains, lords and names of the pirate bands, indexed by band. */
	private static final String[][] BAND_TROOPS = {
			{"cysator:saga_outlaw_gunner", "cysator:saga_outlaw_ronin", "cysator:saga_outlaw_phantom"},
			{"saga_slug_soldier"},
			{"cysator:saga_heeter_soldier"},
			{"cysator:saga_outlaw_ronin", "cysator:saga_outlaw_gunner", "cysator:saga_outlaw_crusher"},
	};
	/**
	 * Rows line up with BAND_TROOPS, BAND_LORD and BAND_NAME by band index, so all four must keep
	 * the same length and order.
	 */
	private static final String[][] BAND_CAPTAINS = {
			{"saga_zangya", "saga_gokua", "saga_bido", "saga_bujin"},
			{"saga_slug_soldier"},
			{"cysator:saga_macki", "cysator:saga_oil"},
			{"cysator:saga_outlaw_crusher", "cysator:saga_outlaw_phantom"},
	};
	/**
	 * Its length, four, sets the range of band(), so adding a band means adding a row to every
	 * band array.
	 */
	private static final String[] BAND_LORD = {"saga_bojack", "saga_slug", "cysator:saga_elec",
			"cysator:saga_outlaw_warlord"};
	private static final String[] BAND_NAME = {"pirates", "slug", "heeters", "outlaws"};

	/**
	 * Resolve an entity id, accepting either a full id or a bare path, which is taken
	 * as being in the {@code dragonminez} namespace. Null when it is not registered.
	 */
	public static EntityType<?> find(String id) {
		// An id containing a colon is parsed whole; otherwise the whole string becomes a path
		// under dragonminez, so "saga_cui" becomes dragonminez:saga_cui.
		ResourceLocation key = id.indexOf(':') >= 0 ? ResourceLocation.m_135820_(id)
				: ResourceLocation.fromNamespaceAndPath("dragonminez", id);
		// A null key counts as unregistered, so callers only ever see a real type or null.
		return key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key) ? null
				: ForgeRegistries.ENTITY_TYPES.getValue(key);
	}

	/** The id of a type, or {@code ""} if it resolves to nothing. */
	public static String idOf(EntityType<?> type) {
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
		// Picks therefore carry the registry's full id even when they were found by a bare path.
		return key == null ? "" : key.toString();
	}

	/** The first id in {@code ids} that is actually registered, rotated by {@code i} so a planet gets variety. */
	static Pick first(String label, int i, String... ids) {
		// Each id is tried at most once, so an all-unregistered list ends after ids.length lookups
		// and returns null.
		for (int k = 0; k < ids.length; k++) {
			// floorMod keeps the start in range for any i, including negatives: with three ids, i
			// = 4 tries ids 1, 2, 0, and i = -1 tries 2, 0, 1.
			String id = ids[Math.floorMod(i + k, ids.length)];
			EntityType<?> type = find(id);
			if (type != null) return new Pick(type, idOf(type), label);
		}
		return null;
	}

	/**
	 * Noea's {@code DeepSpacePlanetBuilder.encounterType(faction, index)}, reached by
	 * reflection because it is not public. It is looked up once; after any failure it
	 * stays null and the own lists below are used instead.
	 */
	private static Method noeaTroops;
	/**
	 * Set before the lookup, so a failed getDeclaredMethod is attempted and logged only once.
	 */
	private static boolean noeaTroopsLooked;

	/**
	 * Returns null whenever Noea gives nothing, so callers fall back to their own lists.
	 */
	private static EntityType<?> noeaTroop(int faction, int i) {
		try {
			if (!noeaTroopsLooked) {
				noeaTroopsLooked = true;
				Method m = DeepSpacePlanetBuilder.class.getDeclaredMethod("encounterType", int.class, int.class);
				m.setAccessible(true);
				noeaTroops = m;
			}
			if (noeaTroops == null) return null;
			// Negative indexes are clamped to 0 before being passed on. A null or non-type result
			// is returned or thrown as is, and a thrown cast lands in the catch below.
			return (EntityType<?>) noeaTroops.invoke(null, faction, Math.max(0, i));
		} catch (ReflectiveOperationException | RuntimeException reason) {
			CysaTor.LOGGER.warn("[Conquest] Noea's list of a world's troops is not reachable ({}); using DMZ Ultra's own.", reason.toString());
			// Clearing the cached method makes every later call return null at the check above
			// without logging again.
			noeaTroops = null;
			return null;
		}
	}

	/** Which pirate band a conquest of {@code planet} draws from, fixed per seed and planet. */
	public static int band(long seed, long planet) {
		// The planet is multiplied and xored into the seed, then scrambled by mix, so neighbouring
		// planets don't land on neighbouring bands. floorMod on a long keeps the result in 0 to 3
		// even when the mixed value is negative.
		return (int) Math.floorMod(mix(seed ^ (planet * -7046029254386353131L)), (long) BAND_LORD.length);
	}

	/**
	 * Any int maps to a name, with negatives wrapped, so the band need not come from band().
	 */
	public static String bandName(int band) {
		return BAND_NAME[Math.floorMod(band, BAND_NAME.length)];
	}

	/**
	 * Spreads every input bit across the output with shift-xor and multiply rounds, so small input
	 * differences change the band.
	 */
	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * -4658895280553007687L;
		z = (z ^ (z >>> 27)) * -7723592293110705685L;
		return z ^ (z >>> 31);
	}

	/**
	 * Faction codes used by every method here; any other value is handled as a default case that
	 * differs per method.
	 */
	public static final int SAIBAMAN = 0;
	public static final int PEACEFUL = 1;
	public static final int FRIEZA = 2;
	public static final int ABANDONED = 3;
	public static final int EARTH = 4;

	/**
	 * The faction that arrives against a world held by {@code faction}, or {@code -1}
	 * when none does. {@code universe} is not consulted.
	 */
	public static int arrival(int faction, int universe) {
		// Frieza and Saibamen answer each other; Earth, abandoned and unknown codes all draw the
		// abandoned bands, and peaceful worlds draw nobody.
		return switch (faction) {
			case FRIEZA -> SAIBAMAN;
			case PEACEFUL -> -1;
			case SAIBAMAN -> FRIEZA;
			case EARTH -> ABANDONED;
			default -> ABANDONED;
		};
	}

	/**
	 * One of whatever {@code faction} owns a world like this with, for the planet that
	 * is already theirs — Noea's own troops where her builder gives one, and a pick of
	 * ours otherwise. A band without a registered trooper falls back to Saibamen.
	 */
	public static Pick trooper(int faction, int band, int index) {
		// Scavengers rotate through the band's troop list by index, like every other list here.
		if (faction == ABANDONED) {
			Pick scavenger = first("abandoned.scavenger", index, BAND_TROOPS[Math.floorMod(band, BAND_TROOPS.length)]);
			if (scavenger != null) return scavenger;
			// From here on the abandoned world is handled entirely as Saibamen, including the
			// label and the faction sent to Noea.
			faction = SAIBAMAN;
		}

		String label;
		// Unknown faction codes fall to the Saibaman label and the Saibaman list below.
		if (faction == PEACEFUL) label = "peaceful.militia";
		else if (faction == FRIEZA) label = "frieza.trooper";
		else if (faction == EARTH) label = "earth.defender";
		else label = "saibaman.sprout";

		// Noea's answer wins over our lists, so for these factions those lists are used only when
		// her builder is unreachable or returns nothing.
		EntityType<?> noea = noeaTroop(faction, index);
		if (noea != null) return new Pick(noea, idOf(noea), label);

		Pick pick = switch (faction) {
			case FRIEZA -> first(label, index,
					"saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03");
			case EARTH -> first(label, index, "saga_krillin", "saga_yamcha", "saga_tien_early", "saga_kid_gohan");
			case PEACEFUL -> first(label, index, "noeabosses:alien_inhabitant");
			default -> first(label, index,
					"saga_saibaman1", "saga_saibaman2", "saga_saibaman3",
					"saga_saibaman4", "saga_saibaman5", "saga_saibaman6");
		};
		return pick;
	}

	/**
	 * The leader of {@code faction}'s troops on a planet that is already theirs; where
	 * the faction has no leader of its own, one of its troopers under a leader's label.
	 */
	public static Pick leader(int faction, int band, int tier, int index) {
		// Frieza's leaders grow with tier: Cui alone through tier 3, a three-id list for tiers 4
		// to 6, and a four-id list from tier 7.
		Pick chosen = switch (faction) {
			case FRIEZA -> tier <= 3
					? first("frieza.leader", index, "saga_cui")
					: tier <= 6
							? first("frieza.leader", index, "cysator:saga_rof_tagoma", "cysator:saga_rof_shisami", "saga_cui")
							: first("frieza.leader", index, "saga_dore", "saga_neiz", "saga_salza", "cysator:saga_rof_shisami");
			case ABANDONED -> first("abandoned.captain", index, BAND_CAPTAINS[Math.floorMod(band, BAND_CAPTAINS.length)]);
			default -> null;
		};
		// Saibaman, Earth, peaceful and unknown factions always reach the trooper fallback, and so
		// do the two above when no listed id is registered.
		if (chosen != null) return chosen;

		// For abandoned worlds this may be a Saibaman body when the band has no registered
		// trooper, yet it is still labelled abandoned.captain.
		Pick body = trooper(faction, band, index);
		if (body == null) return null;
		String label = switch (faction) {
			case FRIEZA -> "frieza.leader";
			case EARTH -> "earth.captain";
			case PEACEFUL -> "peaceful.warden";
			case ABANDONED -> "abandoned.captain";
			default -> "saibaman.guard";
		};
		// Only the label changes; the type and id are those of the trooper.
		return new Pick(body.type(), body.id(), label);
	}

	/**
	 * One main character for a finished world of {@code faction}, or {@code null} when
	 * nobody fitting is registered. Peaceful, Earth and abandoned worlds get a
	 * "defender", the others a "boss".
	 *
	 * <p>Where the universe has been mapped (see {@link #ofUniverse}) the named
	 * character it contains takes precedence over the faction's fallback below.</p>
	 */
	public static Champion champion(int faction, int band, int universe, int tier, long seed, long planet) {
		// Unknown faction codes count as a boss.
		String role = faction != PEACEFUL && faction != EARTH && faction != ABANDONED ? "boss" : "defender";

		// A named person of this universe's own is tried before any faction fallback.
		Pick known = ofUniverse(faction, universe, tier);
		if (known != null) return new Champion(known, role, "universe");

		// Seeded from seed and planet, so one world always gets the same champion. Draws are taken
		// in a fixed order, so adding a draw before one changes every later result.
		Random r = new Random(seed ^ planet ^ 0x5A17B055L);

		// Turles leads from tier 6 on, Nappa before that; a trooper if neither is registered.
		if (faction == SAIBAMAN) {
			// Index 0 means the first id is tried first, so the tier only decides the order of the
			// two.
			Pick bido = tier >= 6 ? first("champion", 0, "saga_turles", "saga_nappa") : first("champion", 0, "saga_nappa", "saga_turles");
			// Index 5 is passed to trooper, where it rotates the list and goes to Noea's builder.
			if (bido == null) bido = trooper(SAIBAMAN, band, 5);
			return bido == null ? null : new Champion(new Pick(bido.type(), bido.id(), "champion"), role, "planter");
		}
		if (faction == FRIEZA) {
			// Values 0 to 99: 0 (1 in 100) gives the overlord, 1 to 13 (13) Dodoria, 14 to 27 (14)
			// Zarbon, and 28 to 99 (72) the five-member list.
			int fancy = r.nextInt(100);
			Pick pick; String title;
			if (fancy == 0) { pick = first("champion", 0, "saga_frieza_first", "saga_frieza_base"); title = "overlord"; }
			else if (fancy < 14) { pick = first("champion", 0, "saga_dodoria"); title = "commander"; }
			else if (fancy < 28) { pick = first("champion", 0, "saga_zarbon"); title = "commander"; }
			else {
				// This second draw only happens on the last branch, so it changes nothing for the
				// other Frieza outcomes.
				int pick_ = r.nextInt(5);
				pick = first("champion", pick_, "saga_guldo", "saga_recoome", "saga_burter", "saga_jeice", "saga_ginyu");
				title = pick_ == 4 ? "captain" : "ginyu";
			}
			// leader itself falls back to a Frieza trooper, so null comes back only when neither
			// is registered.
			if (pick == null) { pick = leader(FRIEZA, band, tier, 0); title = "commander"; }
			return pick == null ? null : new Champion(new Pick(pick.type(), pick.id(), "champion"), role, title);
		}
		if (faction == ABANDONED) {
			int b = Math.floorMod(band, BAND_LORD.length);
			Pick gang = first("champion", 0, BAND_LORD[b]);
			if (gang == null) gang = leader(ABANDONED, band, tier, 0);
			if (gang == null) gang = trooper(ABANDONED, band, 0);
			// The title uses the wrapped band index, so band 2 gives warlord_heeters whichever
			// fallback supplied the body.
			return gang == null ? null : new Champion(new Pick(gang.type(), gang.id(), "champion"), role, "warlord_" + BAND_NAME[b]);
		}
		if (faction == EARTH) {
			// One draw from 0 to 5 selects Noea's Earth encounter; without her builder the fixed
			// pair below is used.
			EntityType<?> noea = noeaTroop(EARTH, r.nextInt(6));
			Pick hero = noea != null ? new Pick(noea, idOf(noea), "champion")
					: first("champion", 0, "saga_goku_mid_base", "saga_krillin");
			return hero == null ? null : new Champion(hero, role, "earth");
		}

		// Peaceful worlds and unknown faction codes end here.
		Pick guardian = first("champion", 0, "noeabosses:alien_inhabitant");
		return guardian == null ? null : new Champion(guardian, role, "guardian");
	}

	/**
	 * The named character of {@code universe} for a world of {@code faction}, or
	 * {@code null} for peaceful and Earth worlds, for universes with no list, and when
	 * none of the list is registered.
	 */
	private static Pick ofUniverse(int faction, int universe, int tier) {
		if (faction == PEACEFUL || faction == EARTH) return null;
		// Tiers up to 3 start at index 0, 4 to 6 at 1, and 7 or more at 2, so tier 5 tries index 1
		// and then 0.
		int step = tier <= 3 ? 0 : tier <= 6 ? 1 : 2;
		// Three per universe, weakest first; the tier decides how far up to start.
		String[] ids = switch (universe) {
			case 2 -> new String[]{"cysator:saga_u2_rozie", "cysator:saga_u2_kakunsa", "cysator:saga_u2_ribrianne"};
			case 3 -> new String[]{"cysator:saga_u3_biarra", "cysator:saga_u3_narirama", "cysator:saga_u3_paparoni"};
			case 4 -> new String[]{"cysator:saga_u4_shosa", "cysator:saga_u4_ganos", "cysator:saga_u4_ganos_true"};
			case 6 -> faction == FRIEZA
					? new String[]{"cysator:saga_u6_frost", "cysator:saga_u6_frost", "cysator:saga_u6_frost_final"}
					: new String[]{"cysator:saga_u6_botamo", "cysator:saga_u6_magetta", "cysator:saga_hit"};
			case 9 -> new String[]{"cysator:saga_u9_lavender", "cysator:saga_u9_basil", "cysator:saga_u9_bergamo"};
			case 10 -> new String[]{"cysator:saga_u10_napapa", "cysator:saga_u10_murichim", "cysator:saga_u10_obni"};
			case 11 -> new String[]{"cysator:saga_u11_kahseral", "cysator:saga_tk_dyspo", "cysator:saga_tk_toppo"};
			default -> null;
		};
		if (ids == null) return null;
		// The loop only steps down, so a stronger entry is never chosen in place of a missing
		// weaker one.
		for (int k = step; k >= 0; k--) { // start at the tier's one; if it isn't registered, fall back to the next weaker one
			EntityType<?> type = ConquestRoster.find(ids[k]);
			if (type != null) return new Pick(type, idOf(type), "champion");
		}
		return null;
	}
}

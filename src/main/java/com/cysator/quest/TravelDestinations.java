/*
 * Builds the list of travel targets a quest NPC offers a player, as Target records holding a
 * label, a key and an icon index. Both targetsFor overloads first decide which NPC is asking. One
 * does this by name substring and the other by entity checks. They then add either the single time
 * machine target or delegate to ferryTargets. ferryTargets always adds four base places, then adds
 * the rest according to completed quest keys and the player's current place. Every entry point
 * returns a new list, which is empty for null input.
 */
package com.cysator.quest;

import com.cysator.arena.ExpoLevel;
import com.cysator.arena.NullRealm;
import com.cysator.multiverse.SpaceAccess;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.quest.QuestUnlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The travel destinations the ferrying NPCs (Trunks, Whis and Zeno) offer a player, depending on
 * the quests the player has completed.
 */
public final class TravelDestinations {

	/**
	 * Machine and multiverse continue the icon index sequence after ICON_VOID, so every target in
	 * the menu has a distinct index from 0 to 8.
	 */
	private static final int ICON_MACHINE = 7;
	private static final int ICON_MULTIVERSE = 8;

	/**
	 * These strings are what a chosen Target carries back in its key field; the methods here place
	 * them unchanged.
	 */
	public static final String MULTIVERSE = "multiversum";
	public static final String MACHINE = "maschine";

	private static final ResourceLocation MASTER_TRUNKS =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "master_trunks");
	private static final ResourceLocation MASTER_WHIS =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

	/**
	 * Quest keys checked through QuestUnlocks.isCompleted: BET gates the arena and, together with
	 * the space access quest, the multiverse; TO_BLACK gates both the Expo and the void;
	 * ARRIVAL_FROM_FUTURE gates the time machine.
	 */
	private static final String BET = "u7vsu6_saga:1";
	private static final String TO_BLACK = "black_saga:12";
	private static final String ARRIVAL_FROM_FUTURE = "black_saga:1";

	private static final ResourceLocation ARENA =
			ResourceLocation.fromNamespaceAndPath("cysator", "universal_arena");

	/** Icon indices for the travel menu. */
	private static final int ICON_EARTH = 0;
	private static final int ICON_FUTURE_EARTH = 1;
	private static final int ICON_OTHERWORLD = 2;
	private static final int ICON_PALACE = 3;
	private static final int ICON_EXPO = 4;
	private static final int ICON_ARENA = 5;
	private static final int ICON_VOID = 6;

	public static final String SOIL = "erde";
	public static final String FUTURE = "zukunft";
	public static final String PALACE = "palast";
	public static final String OTHERWORLD = "jenseits";
	public static final String TOURNAMENT = "turnier";
	public static final String NULL_REALM_ID = "nullreich";
	public static final String EXPO = "expo";

	/** Not offered by the ferrymen. */
	public static final String DESTROYER = "zerstoererplanet";

	private TravelDestinations() {}

	/**
	 * Matching is by substring of the lowercased id, so any id containing trunks gets only the
	 * time machine, even if it also contains whis; an id matching none of the names yields an
	 * empty list.
	 */
	public static List<Target> targetsFor(String npcId, Player player) {
		List<Target> result = new ArrayList<>();
		if (npcId == null || player == null) return result;

		String id = npcId.toLowerCase(Locale.ROOT);
		if (id.contains("trunks")) {
			// The time machine opens with the Black Saga.
			if (QuestUnlocks.isCompleted(player, ARRIVAL_FROM_FUTURE)) {
				result.add(new Target("Time Machine", MACHINE, ICON_MACHINE));
			}
		} else if (id.contains("whis") || id.contains("zeno")) {
			// Zeno offers the same places as Whis.
			ferryTargets(result, player);
		}
		return result;
	}

	public static List<Target> whisDestinations(Player player) {
		List<Target> result = new ArrayList<>();
		if (player != null) ferryTargets(result, player);
		return result;
	}

	/**
	 * The multiverse opens once both the tournament quest and the space access quest are done.
	 */
	public static boolean offersMultiverse(Player player) {
		return QuestUnlocks.isCompleted(player, BET)
				&& QuestUnlocks.isCompleted(player, SpaceAccess.questKey());
	}

	/**
	 * Appends in menu order, with the four unconditional places first and the gated ones after. A
	 * gated place is left out while the player is already in it, so a player standing in the arena
	 * after finishing BET sees no arena entry.
	 */
	private static void ferryTargets(List<Target> into, Player player) {
		into.add(new Target("Earth", SOIL, ICON_EARTH));
		into.add(new Target("Future Earth", FUTURE, ICON_FUTURE_EARTH));
		into.add(new Target("Zeno's Palace", PALACE, ICON_PALACE));
		into.add(new Target("Other World", OTHERWORLD, ICON_OTHERWORLD));
		// The arena is compared through m_135782_() against a ResourceLocation, while the Expo and
		// void below compare m_46472_() directly with their DIMENSION constants.
		if (QuestUnlocks.isCompleted(player, BET)
				&& !player.m_9236_().m_46472_().m_135782_().equals(ARENA)) {
			into.add(new Target("U7vsU6 Arena", TOURNAMENT, ICON_ARENA));
		}
		if (QuestUnlocks.isCompleted(player, TO_BLACK)) {
			if (!player.m_9236_().m_46472_().equals(ExpoLevel.DIMENSION)) {
				into.add(new Target("Zeno Expo", EXPO, ICON_EXPO));
			}
			if (!player.m_9236_().m_46472_().equals(NullRealm.DIMENSION)) {
				into.add(new Target("World of Void", NULL_REALM_ID, ICON_VOID));
			}
		}
		if (offersMultiverse(player)) {
			into.add(new Target("Multiverse", MULTIVERSE, ICON_MULTIVERSE));
		}
	}

	/**
	 * Unlike the String overload, this one decides by exact registry key or exact NPC id; trunks
	 * is checked first and returns at once, so a trunks match never gets ferry targets.
	 */
	public static List<Target> targetsFor(Entity entity, Player player) {
		List<Target> result = new ArrayList<>();
		if (entity == null || player == null) return result;
		if (isTrunks(entity)) {
			if (QuestUnlocks.isCompleted(player, ARRIVAL_FROM_FUTURE)) {
				result.add(new Target("Time Machine", MACHINE, ICON_MACHINE));
			}
			return result;
		}
		if (isWhis(entity) || isZeno(entity)) ferryTargets(result, player);
		return result;
	}

	public static boolean isTrunks(Entity entity) {
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return MASTER_TRUNKS.equals(key)
				|| (entity instanceof QuestNPCEntity npc && "trunks".equals(npc.getNpcId()));
	}

	public static boolean isWhis(Entity entity) {
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return MASTER_WHIS.equals(key)
				|| (entity instanceof QuestNPCEntity npc && "whis".equals(npc.getNpcId()));
	}

	/**
	 * Zeno has no registry key check, so only a QuestNPCEntity whose id is exactly zeno counts.
	 */
	public static boolean isZeno(Entity entity) {
		return entity instanceof QuestNPCEntity npc && "zeno".equals(npc.getNpcId());
	}

	/** Whether this entity offers travel. */
	public static boolean isFerryman(Entity entity) {
		return isTrunks(entity) || isWhis(entity) || isZeno(entity);
	}

	public record Target(String label, String key, int symbol) {}
}

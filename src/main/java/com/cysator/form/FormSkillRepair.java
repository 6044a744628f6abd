/*
 * Cleans up a player's saved skills at login, using the live SkillsConfig stack list as the set of
 * skills to inspect. ensure removes each stack skill the player holds at level 0, drops
 * namekiandivine, and moves an Ultra Instinct level above 2 into trueultrainstinct. If anything
 * changed, it sends one StatsSyncS2C to the player and to everyone tracking them. The repair runs
 * at every login, and a second run finds nothing left to change.
 */
package com.cysator.form;

import com.cysator.CysaTor;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Repairs player skill data on login.
 *
 * <p>A stack skill sitting at level 0 is removed so that a purchase is not
 * swallowed by a cap of 0, the retired {@code namekiandivine} skill is dropped,
 * and a third Ultra Instinct level is moved to the True Ultra Instinct skill.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class FormSkillRepair {

	/**
	 * Stack skill names already warned about, shared by all players for the life of the process,
	 * so the detailed warning appears once per name rather than once per player.
	 */
	private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

	private FormSkillRepair() {
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Nothing happens if the player has no stats capability.
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> ensure(player, data));
	}

	/**
	 * Public entry point for the repair; a null player, data or skills object, or a missing stack
	 * list, makes it do nothing.
	 */
	public static void ensure(ServerPlayer player, StatsData data) {
		if (player == null || data == null || data.getSkills() == null) {
			return;
		}
		SkillsConfig skills = ConfigManager.getSkillsConfig();
		if (skills == null || skills.getStackSkills() == null) {
			return;
		}
		List<String> freed = new ArrayList<>();
		for (String name : skills.getStackSkills()) {
			Skill skill = data.getSkills().getSkill(name);
			// Only skills the player already holds at level 0 or below are removed; missing skills
			// and skills with levels are kept.
			if (skill == null || skill.getLevel() > 0) {
				continue;
			}
			// Set.add returns false for a name already reported, which suppresses the repeated
			// warning.
			if (REPORTED.add(name)) {
				SkillsConfig.SkillCosts costs = skills.getSkillCosts(name);
				CysaTor.LOGGER.warn(
						"[FormSkills] Stack skill '{}' sits at level 0 with maxLevel {}. "
								+ "The server sees costs {} for it. If that list is empty or null, "
								+ "DMZ computed maxLevel 0 and every purchase is swallowed.",
						name, skill.getMaxLevel(), costs == null ? null : costs.getCosts());
			}
			// Dropping the dead level-0 entry so a later purchase is not swallowed.
			data.getSkills().removeSkill(name);
			// maxLevel is read from the Skill object still held after it was removed from the
			// player's data.
			freed.add(name + " (dead entry, maxLevel " + skill.getMaxLevel() + ")");
		}
		// Retired skill still present in older saves.
		if (data.getSkills().hasSkill("namekiandivine")) {
			data.getSkills().removeSkill("namekiandivine");
			freed.add("namekiandivine (retired in 1.3.2)");
		}

		// Migration is tracked apart from freed, so it gets its own log line but shares the single
		// sync below.
		boolean migrated = migrateTrueUltraInstinct(data);

		if (!freed.isEmpty() || migrated) {
			// One sync covers every change, so the client's copy matches the repaired data.
			NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		}
		if (!freed.isEmpty()) {
			CysaTor.LOGGER.info("[FormSkills] {} had {} freed. "
					+ "A stack skill capped at level 0 swallows the purchase price.",
					player.m_36316_().getName(), freed);
		}
		if (migrated) {
			CysaTor.LOGGER.info("[TrueUI] {} had their third Ultra Instinct level turned "
					+ "into the True Ultra Instinct skill.",
					player.m_36316_().getName());
		}
	}

	private static boolean migrateTrueUltraInstinct(StatsData data) {
		Skill ultra = data.getSkills().getSkill(FormSkillRegistry.ULTRA_INSTINCT);
		// Level 2 or lower needs no change. Example: level 3 becomes level 2 with max 2, and
		// trueultrainstinct is set to level 1.
		if (ultra == null || ultra.getLevel() <= 2) {
			return false;
		}
		ultra.setMaxLevel(2);
		ultra.setLevel(2);
		Skill own = data.getSkills().getSkill("trueultrainstinct");
		if (own != null) {
			// An existing trueultrainstinct entry is capped at 1 before its level is set to 1.
			own.setMaxLevel(1);
		}
		data.getSkills().setSkillLevel("trueultrainstinct", 1);
		return true;
	}
}

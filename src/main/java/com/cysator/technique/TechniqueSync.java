/*
 * On player login, server side only, re-applies the TechniqueCatalog template to every learned ki
 * technique whose id the catalog lists. Bought size and speed levels are kept by reading them
 * before the template runs and adding their bonus back afterward. A count of updated techniques is
 * logged, and any runtime failure is logged instead of leaving the handler.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class TechniqueSync {

	private TechniqueSync() {
	}

	@SubscribeEvent
	public static void onRegister(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		// A client-side level returns early, so reconciliation runs only on the server.
		if (player == null || player.m_9236_().m_5776_()) {
			return;
		}

		reconcile(player);
	}

	private static void reconcile(Player player) {
		try {
			StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
			if (stats == null || stats.getTechniques() == null) {
				return;
			}

			Map<String, TechniqueData> learned = stats.getTechniques().getUnlockedTechniques();
			if (learned == null || learned.isEmpty()) {
				return;
			}

			int renewed = 0;
			for (String id : TechniqueCatalog.ids()) {
				// A catalog id that the player never learned gives null, which fails the
				// instanceof test. Learned entries that are not KiAttackData are also skipped.
				if ((Object) learned.get(id) instanceof KiAttackData ki) {
					Consumer<KiAttackData> blueprint = TechniqueCatalog.template(id);
					if (blueprint == null) {
						continue;
					}

					// Both levels are read before the template is applied, because the comment
					// below notes that it resets size and speed.
					int sizeLevels = ki.getSizeLevel();
					int speedLevels = ki.getSpeedLevel();

					blueprint.accept(ki);

					// the template resets size and speed, so the bought levels are added back on top
					if (sizeLevels > 0) {
						// Each size level adds 0.1. For example, size level 3 on a template size
						// of 1.0 gives 1.3.
						ki.setSize(ki.getSize() + sizeLevels * 0.1F);
					}
					if (speedLevels > 0) {
						// Each speed level adds 0.05. For example, speed level 4 on a template
						// speed of 1.0 gives 1.2.
						ki.setSpeed(ki.getSpeed() + speedLevels * 0.05F);
					}
					renewed++;
				}
			}
			if (renewed > 0) {
				CysaTor.LOGGER.info("[Technique] {} learned techniques of {} brought up to the catalog state (experience and levels unchanged).",
					renewed, player.m_36316_().getName());
			}
		} catch (RuntimeException ex) {
			// Any RuntimeException is caught and only its toString is logged, so an exception
			// never propagates out of the login event handler. Techniques already updated before
			// the failure keep their new values.
			CysaTor.LOGGER.error("[Technique] Reconciliation failed: {}", ex.toString());
		}
	}
}

/*
 * Every 20 player ticks on the client, checks whether FormInstaller's additions, prices and skill
 * registration are all present, and reinstalls whichever part is missing. lastPresent holds the
 * previous result, so the available and gone messages are logged only when the state changes, not
 * on every check.
 */
package com.cysator.form;

import com.cysator.CysaTor;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-registers the form additions and skill prices on the client when they
 * have gone missing, for example after DMZ's config sync.
 *
 * <p>Checked once every 20 player ticks on the client side.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class FormSyncFixer {

	/**
	 * Static, so the count runs across every PlayerTickEvent that reaches this handler, not per
	 * player.
	 */
	private static int tickCounter = 0;
	private static boolean lastPresent = false;

	private FormSyncFixer() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.player == null) {
			return;
		}
		if (!event.player.m_9236_().m_5776_()) {
			return;
		}
		if (++tickCounter % 20 != 0) {
			return;
		}

		boolean present = FormInstaller.additionsPresent()
				&& FormInstaller.pricesPresent()
				&& FormInstaller.skillRegistered();

		// When everything is present, nothing is reinstalled, and only the first success after a
		// failure is logged.
		if (present) {
			// Log the recovery only once.
			if (!lastPresent) {
				CysaTor.LOGGER.info("[Sync] Forms and prices are available on the client.");
				lastPresent = true;
			}
			return;
		}

		if (lastPresent) {
			CysaTor.LOGGER.info("[Sync] Gone on the client (config sync) - registering again.");
		}
		lastPresent = false;
		// Presence is queried again for each part; registerSkills handles both missing prices and
		// a missing registration.
		if (!FormInstaller.additionsPresent()) {
			FormInstaller.installAdditions();
		}
		if (!FormInstaller.pricesPresent() || !FormInstaller.skillRegistered()) {
			FormInstaller.registerSkills();
		}
	}
}

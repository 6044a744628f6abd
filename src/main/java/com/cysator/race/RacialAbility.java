/*
 * Reads the player's race name from the stats capability, lowercases it, and starts the ability of
 * the matching race; a player failing the m_6084_ or m_5833_ checks gets nothing.
 */
package com.cysator.race;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dispatches the racial ability key to the ability of the player's race. Races without one get a
 * message instead.
 */
public final class RacialAbility {

	private RacialAbility() {}

	public static void activate(ServerPlayer player) {
		if (player == null || !player.m_6084_() || player.m_5833_()) return;
		String race = StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(s -> s.getCharacter().getRaceName()).orElse("").toLowerCase(Locale.ROOT);
		switch (race) {
			case "taimujin" -> TimeSkip.activate(player);
			case "saiyan" -> ZenkaiSurge.activate(player);
			case "angel" -> AngelGrace.activate(player);
			case "sphinxian" -> SphinxRiddle.activate(player);
			default -> player.m_5661_(Component.m_237115_("message.cysator.racial.no_key"), true);
		}
	}
}

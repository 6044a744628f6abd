/*
 * Polls each server player's persistent data after their tick to notice a rise in the tournament
 * title count stored under NOEA_TITLES. Each new title is credited through Journal.tournamentWon.
 * The last count seen is kept under SEEN inside the PlayerPersisted compound, so comparisons carry
 * over between checks.
 */
package com.cysator.journal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Watches the NoeaWorld tournament title count and records new titles in the journal. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class NoeaTournamentWatch {

    private static final String NOEA_TITLES = "NoeaWorldTournamentTitles";
    private static final String SEEN = "cysator_noea_titles_seen";

    private NoeaTournamentWatch() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server players is handled, so each player is checked once per
        // tick at most.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.f_19797_ % 20 != 0) return;

        int titles = player.getPersistentData().m_128451_(NOEA_TITLES);
        CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
        boolean firstObservation = !kept.m_128441_(SEEN);
        int seen = kept.m_128451_(SEEN);
        // An unchanged count returns here without writing anything back.
        if (!firstObservation && titles == seen) return;

        // A lower count is stored too, so after a drop from 5 to 2 only titles above 2 are
        // credited later.
        kept.m_128405_(SEEN, titles);
        player.getPersistentData().m_128365_("PlayerPersisted", kept);
        // The first observation only records the count; later gains are credited, at most three per check.
        if (firstObservation || !Journal.created(player)) return;
        // Gains above three are recorded but not credited: going from 4 to 9 credits three wins
        // and stores 9, so the other two are never counted. Without a journal, the count is still
        // stored and the gains are lost.
        for (int won = seen; won < titles && won < seen + 3; won++) Journal.tournamentWon(player);
    }
}

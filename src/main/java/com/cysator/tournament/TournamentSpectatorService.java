/*
 * Moves eliminated fighters into the stands, or into a flying, invulnerable adventure-mode state
 * when there is no seat, and later restores them. toStands and toSpectator both call remember
 * first. remember records the player's earlier mode and flags once, on the participant and on the
 * player's persistent data, so release can undo everything after several switches. A server tick
 * handler walks all saved tournaments every 20 ticks. It seats players who were offline or
 * unseated, and turns those who strayed past the leash into spectators.
 */
package com.cysator.tournament;

import com.cysator.net.UltraNoticeS2CPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Looks after the people in the stands.
 *
 * <p>A fighter who is out is given a seat in the stands, or made a spectator
 * when there is none. Once a second the seats are checked: a player who has
 * wandered too far from theirs is made a spectator.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TournamentSpectatorService {

    /** Once a second is plenty; a body does not run around that fast. */
    private static final int EVERY = 20;

    /**
     * One shared counter for all tournaments, raised only on END-phase ticks.
     */
    private static int tick;

    private TournamentSpectatorService() {}

    /** Moves a fighter to the stands and out of the way of the fight. */
    public static void toStands(TournamentState state, TournamentParticipant who, ServerLevel level) {
        // Status is set first, so even an offline player is in STANDS, and the watchdog seats them
        // when they return.
        who.status(TournamentParticipant.Status.STANDS);
        if (!who.isPlayer()) {
            // A creature has nowhere to be put - it simply stands where it fell.
            state.touched();
            return;
        }

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
        if (player == null) {
            state.touched();
            return; // Offline; the tick check seats them once they are back.
        }

        BlockPos seat = TournamentSeats.free(state, level);
        if (seat == null) {
            // This tournament has no stands. Keep them safe as a spectator instead.
            toSpectator(state, who, player);
            return;
        }
        who.seat(seat);
        remember(state, who, player);
        WayBack.remember(player);
        // The player is centred on the block with +0.5 on x and z, facing the ring with a pitch of
        // 0.
        player.m_8999_(level, seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5,
                TournamentSeats.facing(seat, state.ringCentre()), 0f);
        // Everyone arrives at the stands at full health, whatever the fight did to them.
        player.m_21153_(player.m_21233_());

        UltraNoticeS2CPacket.tell(player, "tournament", 0x95A1B8, 3,
                "notice.cysator.tournament.out", "notice.cysator.tournament.out.line");
        state.touched();
    }

    /** Keeps the game mode and abilities the player had before being seated - once. */
    private static void remember(TournamentState state, TournamentParticipant who, ServerPlayer player) {
        // Only the first call records anything. A survival player who is seated and later made a
        // spectator keeps "survival" as the earlier mode, not adventure.
        if (who.priorMode() == null) {
            // Stored as a string. release turns it back into a game mode and falls back to
            // survival if it cannot be matched.
            who.priorMode(player.f_8941_.m_9290_().m_46405_());
            who.rememberBody(player.m_20147_(), player.m_20068_(),
                    player.m_150110_().f_35936_, player.m_150110_().f_35935_);

            // Also stored on the player so it survives a logout.
            CompoundTag mark = new CompoundTag();
            mark.m_128359_("mode", who.priorMode());
            mark.m_128379_("invulnerable", who.priorInvulnerable());
            mark.m_128379_("weightless", who.priorNoGravity());
            mark.m_128379_("ableToFly", who.priorMayFly());
            mark.m_128379_("flying", who.priorFlying());
            player.getPersistentData().m_128365_("cysator_watching", mark);
            state.touched();
        }
    }

    /** Returns a fighter to what they were, wherever that was. */
    public static void release(TournamentParticipant who, ServerPlayer player, ServerLevel level) {
        // No recorded earlier mode means the player was never seated or made a spectator, or was
        // already released. Nothing is undone, so calling this twice is harmless.
        if (who.priorMode() == null) return;

        if (player == null) {
            // The player is offline; note what they are owed so it can be restored later.
            TournamentDebts.note(level, who.playerId(), who.priorMode(),
                    who.priorInvulnerable(), who.priorNoGravity(), who.priorMayFly(), who.priorFlying());
        } else {
            // All five recorded values are restored, mirroring the five that toSpectator
            // overrides.
            player.m_143403_(GameType.m_46402_(who.priorMode(), GameType.SURVIVAL));
            player.m_20331_(who.priorInvulnerable());
            player.m_20242_(who.priorNoGravity());
            player.m_150110_().f_35936_ = who.priorMayFly();
            player.m_150110_().f_35935_ = who.priorFlying();
            player.m_6885_();

            // Dropped only once the player has actually been restored online.
            player.getPersistentData().m_128473_("cysator_watching");
        }
        // Clearing the mode makes release run only once and lets remember record afresh next time.
        // Clearing the seat frees it for TournamentSeats.free.
        who.priorMode(null);
        who.seat(null);
    }

    // ---- Watchdog ----

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // With the END filter this passes on ticks 20, 40, 60 and so on, which is once a second at
        // the normal tick rate.
        if (++tick % EVERY != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Null before the server's main level exists, in which case the whole pass is skipped.
        TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
        if (saved == null) return;

        // all() returns a copy, so nothing done in the loop can disturb the iteration.
        for (TournamentState state : saved.all()) {
            ServerLevel level = server.m_129880_(state.arenaLevel());
            // Tournaments whose arena level is not loaded are skipped until it is.
            if (level == null) continue;
            for (TournamentParticipant who : state.participants()) seat(state, who, level);
        }
    }

    private static void seat(TournamentState state, TournamentParticipant who, ServerLevel level) {
        if (!who.isPlayer()) return;
        if (who.status() != TournamentParticipant.Status.STANDS) return;

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
        // Offline players are left alone. Their STANDS status makes the check repeat each pass
        // until they log in.
        if (player == null) return;
        if (who.seat() == null) {
            // Could not be seated at the time; try again now there may be room.
            toStands(state, who, level);
            return;
        }
        // Distance is only checked inside the arena level. A player in another dimension is left
        // as they are.
        if (player.m_9236_() != level) return;

        // Squared distances avoid a square root. LEASH 12 gives 144, so a player 11 blocks from
        // the seat (121) stays, and one exactly 12 blocks away (144) is made a spectator.
        if (player.m_20183_().m_123331_(who.seat()) < TournamentSeats.LEASH * TournamentSeats.LEASH) return;

        // They left the stands: keep them watching as a spectator instead.
        toSpectator(state, who, player);
    }

    private static void toSpectator(TournamentState state, TournamentParticipant who, ServerPlayer player) {
        // Must run before the mode changes below, so the mode recorded is the one the player had
        // before watching.
        remember(state, who, player);
        who.status(TournamentParticipant.Status.SPECTATOR);

        player.m_143403_(GameType.ADVENTURE);
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_6885_();

        // Sent on every conversion, including from the watchdog, so the player sees why their mode
        // changed.
        UltraNoticeS2CPacket.tell(player, "tournament", 0x58B3FF, 6,
                "notice.cysator.tournament", "notice.cysator.tournament.watching");
        state.touched();
    }
}

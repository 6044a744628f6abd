/*
 * Blocks players from breaking and placing blocks, and removes blocks from explosions, wherever a
 * tournament ring in a running phase covers the position. Each check rebuilds the list of running
 * rings from the TournamentSavedData of the server's m_129783_ level, and keeps only those whose
 * arenaLevel is the event's level. Guarded.covers decides whether a position belongs to a ring.
 * The handlers use HIGHEST priority, so the cancellation happens before listeners of lower
 * priority run.
 */
package com.cysator.arena;

import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentSavedData;
import com.cysator.tournament.TournamentState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps tournament rings intact while a fight is underway: players can neither
 * break nor place blocks there, and explosions leave the ring's blocks alone.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class RingGuard {

    /** How many blocks past the ring's bounds still count as the arena. */
    private static final int PAST_THE_EDGE = 6;
    /**
     * Radius of the sphere used when a ring has no bounds.
     */
    private static final double VOID_REACH = 48.0;
    /**
     * Cap on the distance from the centre. It is compared squared, like every m_123331_ result
     * here.
     */
    private static final double TOO_FAR = 256.0;

    private RingGuard() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server players are checked; other breakers are not stopped here.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!guarded(player.m_284548_(), event.getPos())) return;
        event.setCanceled(true);
        tell(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement by non-player entities is not checked.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!guarded(player.m_284548_(), event.getPos())) return;
        event.setCanceled(true);
        tell(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The ring list is built once per explosion, not once for each affected block.
        List<Guarded> rings = ringsIn(level);
        if (rings.isEmpty()) return;
        // Only the blocks of a running ring are taken out of the blast;
        // entities are still affected as usual.
        event.getAffectedBlocks().removeIf(at -> {
            for (Guarded ring : rings) {
                if (ring.covers(at)) return true;
            }
            return false;
        });
    }

    private static List<Guarded> ringsIn(ServerLevel level) {
        // The tournament data is read from one level of the server, whatever level the event is
        // in; without that data nothing is guarded.
        TournamentSavedData saved = TournamentSavedData.of(level.m_7654_().m_129783_());
        if (saved == null) return List.of();
        List<Guarded> out = new ArrayList<>(1);
        for (TournamentState state : saved.all()) {
            if (state.ringCentre() == null) continue;
            if (!level.m_46472_().equals(state.arenaLevel())) continue;
            if (!underway(state)) continue;
            // TournamentArena.bounds may return null, which switches covers to the sphere test.
            out.add(new Guarded(state.ringCentre(),
                    TournamentArena.bounds(level, state.ringCentre())));
        }
        return out;
    }

    /** Whether a running ring covers this position. */
    private static boolean guarded(ServerLevel level, BlockPos at) {
        // Null level or position counts as unguarded rather than failing.
        if (level == null || at == null) return false;
        for (Guarded ring : ringsIn(level)) {
            if (ring.covers(at)) return true;
        }
        return false;
    }

    private static boolean underway(TournamentState state) {
        // Only these three phases protect a ring; in any other phase its blocks can be changed.
        return state.phase() == TournamentState.Phase.COUNTDOWN
                || state.phase() == TournamentState.Phase.FIGHTING
                || state.phase() == TournamentState.Phase.BETWEEN;
    }

    private static void tell(ServerPlayer player) {
        // Shown with the flag true, and sent on every cancelled attempt.
        player.m_5661_(Component.m_237113_(
                "Not while a fight is on - the ring decides who is out.")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * One running ring. Covers its bounds widened by {@value #PAST_THE_EDGE} blocks,
     * or, without bounds, a sphere of {@value #VOID_REACH} blocks around the centre.
     */
    private record Guarded(BlockPos centre, BoundingBox footprint) {

        /**
         * Example: a footprint with x from 0 to 20 covers x = -6..26, with the same widening on y
         * and z. All six bounds are inclusive.
         */
        boolean covers(BlockPos at) {
            // Positions far from the centre never belong to the ring.
            if (at.m_123331_(centre) > TOO_FAR * TOO_FAR) return false;
            if (footprint == null) return at.m_123331_(centre) <= VOID_REACH * VOID_REACH;
            return at.m_123341_() >= footprint.m_162395_() - PAST_THE_EDGE
                    && at.m_123341_() <= footprint.m_162399_() + PAST_THE_EDGE
                    && at.m_123343_() >= footprint.m_162398_() - PAST_THE_EDGE
                    && at.m_123343_() <= footprint.m_162401_() + PAST_THE_EDGE
                    && at.m_123342_() >= footprint.m_162396_() - PAST_THE_EDGE
                    && at.m_123342_() <= footprint.m_162400_() + PAST_THE_EDGE;
        }
    }
}

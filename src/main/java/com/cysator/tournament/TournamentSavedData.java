/*
 * Keeps one tournament per ring and saves all of them in world data as a list under "running". The
 * map key is the arena level plus the ring centre. of fetches the single instance, and load
 * rebuilds it from a save. claim and release are the only ways a ring gains or loses its
 * tournament. Each state held is passed through watch, so the state's own changes mark this data
 * dirty.
 */
package com.cysator.tournament;

import com.cysator.CysaTor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The tournaments that currently exist, held against the arena so that a
 * restart does not throw a running tournament away.
 *
 * <p>Nothing here does any fighting. It keeps one tournament per ring, stored
 * with the overworld's data.
 */
public final class TournamentSavedData extends SavedData {

    /**
     * Storage name. If it changes, existing saves load as an empty set.
     */
    private static final String NAME = "cysator_tournaments";

    /**
     * Keyed by TournamentState.key. A LinkedHashMap, so save order and the order all() returns
     * follow the order of claims.
     */
    private final Map<String, TournamentState> running = new LinkedHashMap<>();

    /**
     * Returns null instead of throwing when the level, its server or the server's main level is
     * missing. Callers such as the tick watchdog skip on null.
     */
    public static TournamentSavedData of(ServerLevel level) {
        if (level == null) return null;
        MinecraftServer server = level.m_7654_();
        if (server == null || server.m_129783_() == null) return null;

        // Whatever level is passed, the data is fetched from the same server level, so rings in
        // every dimension share one map. If nothing is stored yet, a fresh empty instance is made.
        return server.m_129783_().m_8895_()
                .m_164861_(TournamentSavedData::load, TournamentSavedData::new, NAME);
    }

    private static TournamentSavedData load(CompoundTag tag) {
        TournamentSavedData data = new TournamentSavedData();
        // 10 is the compound tag type.
        ListTag list = tag.m_128437_("running", 10);
        // Unreadable entries are skipped with a warning, and so are entries whose ring is already
        // taken. The first entry read for a key wins: two saved states for one ring keep the
        // earlier one.
        for (int i = 0; i < list.size(); i++) {
            TournamentState state = TournamentState.load(list.m_128728_(i));
            if (state == null) {
                CysaTor.LOGGER.warn("[Tournament] a saved tournament could not be read and was dropped.");
                continue;
            }
            TournamentState already = data.running.putIfAbsent(state.arenaKey(), state);
            if (already != null) {
                CysaTor.LOGGER.warn("[Tournament] two saved tournaments claim {} - keeping {}, dropping {}.",
                        state.arenaKey(), already.id(), state.id());
                continue;
            }
            // Only kept states are watched, so a dropped duplicate never marks the data dirty.
            data.watch(state);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The whole list is rebuilt on every save, so a released tournament is simply absent from
        // the next write.
        ListTag list = new ListTag();
        for (TournamentState state : running.values()) {
            list.add(state.save());
        }
        tag.m_128365_("running", list);
        return tag;
    }

    /** Marks this data dirty whenever the tournament reports a change. */
    private void watch(TournamentState state) {
        state.watchedBy(this::m_77762_);
    }

    /**
     * Returns a copy, so callers can keep iterating while claim or release changes the map.
     */
    public List<TournamentState> all() {
        return new ArrayList<>(running.values());
    }

    public TournamentState at(ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        return running.get(TournamentState.key(arenaLevel, ringCentre));
    }

    /** Whether a ring is free to have a tournament held in it. */
    public boolean isFree(ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        return !running.containsKey(TournamentState.key(arenaLevel, ringCentre));
    }

    /**
     * Safe to call twice for one ring. If the ring is occupied, the existing tournament comes back
     * whatever kind was asked for, so callers must compare kind or id to know whether they made
     * it.
     */
    public TournamentState claim(ResourceKey<Level> arenaLevel, BlockPos ringCentre, TournamentState.Kind kind) {
        String key = TournamentState.key(arenaLevel, ringCentre);
        TournamentState already = running.get(key);
        if (already != null) return already;

        // A fresh random id tells this tournament apart from any later one in the same ring, and
        // release depends on that.
        TournamentState made = new TournamentState(UUID.randomUUID(), kind, arenaLevel, ringCentre);
        running.put(key, made);
        watch(made);
        // Marked dirty here because adding to the map is not a change the state itself reports.
        m_77762_();
        return made;
    }

    /** Frees the ring, but only if this very tournament still holds it. */
    public boolean release(TournamentState state) {
        if (state == null) return false;
        TournamentState holding = running.get(state.arenaKey());
        // Because of the id check, a stale reference to an earlier tournament in the same ring
        // cannot free a newer one.
        if (holding == null || !holding.id().equals(state.id())) return false;

        running.remove(state.arenaKey());
        m_77762_();
        return true;
    }
}

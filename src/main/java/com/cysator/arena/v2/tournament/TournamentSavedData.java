/*
 * Holds at most one tournament in the server's saved data and gives it a listener, so every change
 * to the tournament marks this data for saving. of fetches or creates the data under a fixed name,
 * load rebuilds it from tags, and the save override writes the tournament back.
 */
package com.cysator.arena.v2.tournament;

import com.cysator.CysaTor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the at-most-one active tournament. A finished tournament is not restored on load and can
 * be cleared from the slot.
 */
public final class TournamentSavedData extends SavedData {

  private static final String NAME = "cysator_v2_tournament";

  private Tournament current;

  public static TournamentSavedData of(MinecraftServer server) {
    // Returns null while the server or the level it reads from is not available, so callers must
    // check.
    if (server == null || server.m_129783_() == null) {
      return null;
    }
    return server.m_129783_().m_8895_().m_164861_(TournamentSavedData::load, TournamentSavedData::new, NAME);
  }

  /** Restores the saved tournament; an unreadable one is dropped rather than breaking the world load. */
  private static TournamentSavedData load(CompoundTag tag) {
    TournamentSavedData data = new TournamentSavedData();
    if (tag.m_128441_("tournament")) {
      Tournament tournament = Tournament.load(tag.m_128469_("tournament"));
      if (tournament == null) {
        CysaTor.LOGGER.warn("[Arena v2] the saved tournament could not be read and was dropped.");
      } else if (tournament.phase() != Tournament.Phase.DONE) {
        data.current = tournament;
        // Watching is set up here and in set, so both loaded and newly set tournaments report
        // their changes.
        tournament.watch(data::m_77762_);
      }
    }
    return data;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    if (current != null) {
      tag.m_128365_("tournament", current.save());
    }
    return tag;
  }

  public Tournament current() {
    return current;
  }

  public void set(Tournament tournament) {
    // Null clears the slot, and the replaced tournament keeps its listener.
    current = tournament;
    if (tournament != null) {
      tournament.watch(this::m_77762_);
    }
    m_77762_();
  }

  /** Clears the slot once the tournament reaches {@code DONE}. */
  public void clearIfDone() {
    if (current != null && current.phase() == Tournament.Phase.DONE) {
      current = null;
      m_77762_();
    }
  }
}

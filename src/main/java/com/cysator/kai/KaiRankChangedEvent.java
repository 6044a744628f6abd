/*
 * Carries a rank change for one server player on the event bus. It holds the rank before and
 * after, as numbers, and the universe the change happened in, all fixed when the event is built.
 */
package com.cysator.kai;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * A player's rank changed.
 */
public class KaiRankChangedEvent extends Event
{
    private final ServerPlayer player;
    private final int oldRank;
    private final int newRank;
    private final int universe;

    /**
     * Ranks are raw numbers, not KaiRank values. KaiRank.of converts them and clamps them to the
     * valid range.
     */
    public KaiRankChangedEvent(ServerPlayer player, int oldRank, int newRank, int universe) {
        this.player = player;
        this.oldRank = oldRank;
        this.newRank = newRank;
        this.universe = universe;
    }

    public ServerPlayer player() {
        return this.player;
    }

    public int oldRank() {
        return this.oldRank;
    }

    public int newRank() {
        return this.newRank;
    }

    public int universe() {
        return this.universe;
    }
}

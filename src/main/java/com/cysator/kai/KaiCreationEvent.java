/*
 * Carries a Kai creation through the Forge event bus. Because the event is cancelable, a listener
 * can cancel it, and its four values are fixed at construction and exposed only through read-only
 * accessors.
 */
package com.cysator.kai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Cancelable Forge event describing a Kai creation: who makes it, which one, where,
 * and for which universe.
 */
@Cancelable
public class KaiCreationEvent extends Event {
    private final ServerPlayer kai;
    private final String creation;
    private final BlockPos centre;
    private final int universe;

    /**
     * No argument is checked, so a null player, id or position passes through to listeners
     * unchanged.
     */
    public KaiCreationEvent(ServerPlayer kai, String creation, BlockPos centre, int universe) {
        this.kai = kai;
        this.creation = creation;
        this.centre = centre;
        this.universe = universe;
    }

    /** The Kai player making the creation. */
    public ServerPlayer kai() { return kai; }

    /** The creation id. */
    public String creation() { return creation; }

    /** Where it is built. */
    public BlockPos centre() { return centre; }

    /** The universe number. */
    public int universe() { return universe; }
}

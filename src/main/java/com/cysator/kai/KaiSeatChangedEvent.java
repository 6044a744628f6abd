/*
 * Carries a change of the Seat's holder within one universe on the event bus. The previous and new
 * holders are identified by UUID, and no field changes after construction.
 */
package com.cysator.kai;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * The Seat changed hands.
 */
public class KaiSeatChangedEvent extends Event
{
    private final int universe;
    private final UUID oldHolder;
    private final UUID newHolder;

    public KaiSeatChangedEvent(int universe, UUID oldHolder, UUID newHolder) {
        this.universe = universe;
        this.oldHolder = oldHolder;
        this.newHolder = newHolder;
    }

    public int universe() {
        return this.universe;
    }

    public UUID oldHolder() {
        return this.oldHolder;
    }

    public UUID newHolder() {
        return this.newHolder;
    }
}

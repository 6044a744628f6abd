/*
 * Holds the single latest status packet for client screens: accept replaces it whole, and last
 * returns that same object, which TournamentScreen compares by reference to notice a change.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.net.StatusS2CPacket;

import java.util.List;

/**
 * The last status pushed to this client, read by the interface.
 *
 * <p>Until the first one arrives it holds a free-play status.
 */
public final class V2ClientState {

    private static StatusS2CPacket last = new StatusS2CPacket(
        "FREE", 0, false, 0, 0L, List.of(), null,
        false, "", "", "", "",
        null);

    private V2ClientState() {}

    /** Replace the state. */
    public static void accept(StatusS2CPacket status) { last = status; }

    public static StatusS2CPacket last() { return last; }
}

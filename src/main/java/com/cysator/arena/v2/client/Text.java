/*
 * Formats short strings for the arena screens: standing words the player's place from the status
 * state, and compact shortens large counts to one decimal with a K, M or B suffix.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.client.ArenaLook;

import java.util.Locale;

/**
 * Small formatting helpers shared by the arena screens.
 */
final class Text {

    private Text() {
    }

    /**
     * The player's own position - "In line: #2" / "In a lobby: #1 in line" - or the
     * ring's state when the player is not in line.
     */
    static String standing(final StatusS2CPacket status) {
        return switch (status.state()) {
            case "QUEUED" -> ArenaLook.words("In line: #%s", status.position());
            case "LOBBY" -> ArenaLook.words("In a lobby: #%s in line", status.position());
            case "FIGHTING" -> ArenaLook.words("You are fighting");
            default -> ArenaLook.words(status.ringBusy() ? "Ring busy - you would wait" : "Ring free");
        };
    }

    /** {@code compact(520000000) = "520.0M"}; small values come out plain. */
    static String compact(final long value) {
        // Thresholds are checked largest first and start where one decimal would round up to
        // 1000 of the smaller unit, so 999950 prints as 1.0M. Values below 1000, negatives
        // included, print plain.
        if (value >= 999_950_000L) {
            return String.format(Locale.ROOT, "%.1fB", value / 1e9);
        }
        if (value >= 999_950L) {
            return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        }
        if (value >= 1_000L) {
            return String.format(Locale.ROOT, "%.1fK", value / 1e3);
        }
        return String.valueOf(value);
    }
}

/*
 * Identifies a match by a random UUID and prints only its first eight characters.
 */
package com.cysator.arena.v2;

import java.util.UUID;

/** Identity of a single match. */
public record MatchId(UUID value) {

    public static MatchId fresh() {
        return new MatchId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString().substring(0, 8);
    }
}

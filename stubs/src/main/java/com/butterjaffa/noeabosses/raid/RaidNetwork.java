/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.raid), which cannot be had here: the raid requests a client sends. */
package com.butterjaffa.noeabosses.raid;

import java.util.UUID;

public final class RaidNetwork {
    public enum Action { CREATE, JOIN, START, LEAVE }

    /** A raid request: what to do, at which difficulty, whose raid to join (null for one's own) and against which boss. */
    public record Request(Action action, RaidDifficulty difficulty, UUID leader, RaidBoss boss) {}

    private RaidNetwork() {}
}

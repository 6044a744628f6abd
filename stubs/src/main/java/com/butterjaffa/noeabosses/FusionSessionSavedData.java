/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the saved fusion sessions (only the record of one session). */
package com.butterjaffa.noeabosses;

import java.util.List;
import java.util.UUID;

public final class FusionSessionSavedData {
    private FusionSessionSavedData() {}

    /** One fusion session: its id and method, its members, when it wears off, and whether it never does. */
    public record Session(String id, FusionMethod method, List<UUID> members, long expiresGameTime, boolean permanent) {}
}

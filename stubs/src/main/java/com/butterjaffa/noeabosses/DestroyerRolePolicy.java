/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: who may begin the Destroyer path, with the reasons why not. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.List;

public final class DestroyerRolePolicy {
    public record Eligibility(boolean eligible, List<String> reasons) {
        public String firstReason() { return reasons.isEmpty() ? "" : reasons.get(0); }
    }

    private DestroyerRolePolicy() {}

    public static Eligibility eligibility(boolean alive, boolean sanctuaryCharted, boolean buuSagaDone, boolean godKi,
                                          boolean fused, boolean busy, V095ServerPolicySnapshot policy) {
        List<String> reasons = new ArrayList<>();
        if (!alive) reasons.add("You must be alive.");
        if (!sanctuaryCharted) reasons.add("Chart this universe's sanctuary first.");
        if (!buuSagaDone) reasons.add("Finish the Buu Saga first.");
        if (!godKi) reasons.add("You need god ki.");
        if (fused) reasons.add("You cannot pledge while fused.");
        if (busy) reasons.add("You are busy with a match.");
        return new Eligibility(reasons.isEmpty(), List.copyOf(reasons));
    }
}

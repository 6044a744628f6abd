/* Stand-in for Minecraft (net.minecraft.advancements), which cannot be had here: advancements as plain holders of their criteria and progress. */
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has met. */
public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    /** True when every criterion is met (and there is at least one). */
    public boolean isDone() { return !advancement.getCriteria().isEmpty() && done.containsAll(advancement.getCriteria()); }

    public Iterable<String> getCompletedCriteria() { return new ArrayList<>(done); }

    public List<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>(advancement.getCriteria());
        out.removeAll(done);
        return out;
    }

    /** Marks a criterion met; false when it is not one of the advancement's or was met already. */
    public boolean grant(String criterion) { return advancement.getCriteria().contains(criterion) && done.add(criterion); }

    /** Marks a criterion not met; false when it was not met. */
    public boolean revoke(String criterion) { return done.remove(criterion); }
}

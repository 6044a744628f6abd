/* Stand-in for Minecraft (net.minecraft.advancements), which cannot be had here: advancements as plain holders of their criteria and progress. */
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** An advancement: its id and the names of its criteria (all must be met). */
public class Advancement {
    private final ResourceLocation id;
    private final Set<String> criteria;

    public Advancement(ResourceLocation id, Set<String> criteria) {
        this.id = id;
        this.criteria = new LinkedHashSet<>(criteria);
    }

    public ResourceLocation getId() { return id; }

    public Set<String> getCriteria() { return criteria; }

    @Override public String toString() { return "Advancement[" + id + "]"; }
}

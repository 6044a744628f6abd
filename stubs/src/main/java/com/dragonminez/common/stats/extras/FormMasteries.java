/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here:
   mastery per form group and form, saved as NBT. */
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class FormMasteries {
    private final Map<String, Map<String, Double>> masteries = new LinkedHashMap<>();

    public double getMastery(String group, String form) {
        Map<String, Double> g = masteries.get(group);
        Double v = g == null ? null : g.get(form);
        return v == null ? 0.0 : v;
    }
    /** Sets the mastery, held to 0..max. */
    public void setMastery(String group, String form, double value, double max) {
        masteries.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(form, Math.max(0.0, Math.min(max, value)));
    }
    public Map<String, Map<String, Double>> getAllMasteries() { return masteries; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        masteries.forEach((g, forms) -> {
            CompoundTag gt = new CompoundTag();
            forms.forEach(gt::m_128347_);
            t.m_128365_(g, gt);
        });
        return t;
    }
    public void load(CompoundTag t) {
        masteries.clear();
        for (String g : t.m_128431_()) {
            CompoundTag gt = t.m_128469_(g);
            for (String f : gt.m_128431_()) setMastery(g, f, gt.m_128459_(f), Double.MAX_VALUE);
        }
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here:
   named bonus splits per stat (id, operation, amount), summed into the stat's bonus. */
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public class BonusStats {
    private final Map<String, Map<String, Double>> splits = new LinkedHashMap<>();

    /** Adds (or, when replace is set, replaces) a bonus named id on stat; "+" adds, "*" adds amount-1. */
    public void addBonusSplit(String stat, String id, String operation, double amount, boolean replace) {
        Map<String, Double> s = splits.computeIfAbsent(stat, k -> new LinkedHashMap<>());
        double v = "*".equals(operation) ? amount - 1.0 : amount;
        if (replace || !s.containsKey(id)) s.put(id, v); else s.merge(id, v, Double::sum);
    }
    public void removeBonusSplit(String stat, String id) { Map<String, Double> s = splits.get(stat); if (s != null) s.remove(id); }
    /** Removes every bonus on stat whose id starts with prefix. */
    public void clearBonusSplit(String stat, String prefix) { Map<String, Double> s = splits.get(stat); if (s != null) s.keySet().removeIf(k -> k.startsWith(prefix)); }
    public double getBonus(String stat) { Map<String, Double> s = splits.get(stat); return s == null ? 0.0 : s.values().stream().mapToDouble(Double::doubleValue).sum(); }
}

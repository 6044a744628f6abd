/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here:
   named cooldowns in ticks, saved as NBT. */
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Cooldowns {
    private final Map<String, Integer> cooldowns = new LinkedHashMap<>();

    public int getCooldown(String id) { return cooldowns.getOrDefault(id, 0); }
    public void setCooldown(String id, int ticks) { if (ticks <= 0) cooldowns.remove(id); else cooldowns.put(id, ticks); }
    public boolean hasCooldown(String id) { return getCooldown(id) > 0; }
    public void tick() { cooldowns.replaceAll((k, v) -> v - 1); cooldowns.values().removeIf(v -> v <= 0); }

    public CompoundTag save() { CompoundTag t = new CompoundTag(); cooldowns.forEach(t::m_128405_); return t; }
    public void load(CompoundTag t) { cooldowns.clear(); for (String k : t.m_128431_()) setCooldown(k, t.m_128451_(k)); }
}

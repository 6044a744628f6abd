/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here:
   timed effects on a player (id, power, ticks left), saved as NBT. */
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Effects {
    private final Map<String, double[]> effects = new LinkedHashMap<>();

    public void addEffect(String id, double power, int ticks) { effects.put(id, new double[] {power, ticks}); }
    public boolean hasEffect(String id) { return effects.containsKey(id); }
    public double getEffectPower(String id) { double[] e = effects.get(id); return e == null ? 0.0 : e[0]; }
    public void removeEffect(String id) { effects.remove(id); }
    /** One tick: counts every effect down and drops those that ran out. */
    public void tick() { effects.values().removeIf(e -> --e[1] <= 0); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        effects.forEach((k, e) -> { CompoundTag et = new CompoundTag(); et.m_128347_("Power", e[0]); et.m_128405_("Ticks", (int) e[1]); t.m_128365_(k, et); });
        return t;
    }
    public void load(CompoundTag t) {
        effects.clear();
        for (String k : t.m_128431_()) addEffect(k, t.m_128469_(k).m_128459_("Power"), t.m_128469_(k).m_128451_("Ticks"));
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.extras), which cannot be had here:
   timed bonuses to a stat (e.g. "PWR", "HP_REGEN") as a fraction, held while they last. */
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecondaryStatEffects {
    private final Map<String, double[]> bonuses = new LinkedHashMap<>();

    public void apply(String stat, double amount, int ticks) { bonuses.put(stat, new double[] {amount, ticks}); }
    public double get(String stat) { double[] b = bonuses.get(stat); return b == null ? 0.0 : b[0]; }
    public void tick() { bonuses.values().removeIf(b -> --b[1] <= 0); }
}

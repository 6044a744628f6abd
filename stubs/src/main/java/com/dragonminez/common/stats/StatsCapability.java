/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats), which cannot be had here:
   the capability key under which every player's StatsData is found. */
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;

public class StatsCapability {
    public static final Capability<StatsData> INSTANCE = new Capability<>();
}

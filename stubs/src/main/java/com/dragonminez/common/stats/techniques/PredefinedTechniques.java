/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here:
   the registries of ready-made techniques, filled by whoever installs into them. */
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = new LinkedHashMap<>();
    public static final Map<String, StrikeAttackData> STRIKE_REGISTRY = new LinkedHashMap<>();
    public static final List<String> STRIKE_IDS = new ArrayList<>();
}

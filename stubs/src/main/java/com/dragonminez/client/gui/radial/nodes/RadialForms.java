/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: the radial forms node builder (a mixin target). */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.List;

public class RadialForms {

    /** The Super Saiyan forms' nodes (none here). */
    private static List<RadialNode> superForms(StatsData data) { return List.of(); }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial), which cannot be had here: one entry of the radial (form) menu. */
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface RadialNode {
    Component label(StatsData d);
    void onSelect(StatsData d);
    default String faceText(StatsData d) { return ""; }
    default ResourceLocation icon(StatsData d) { return null; }
    default int iconTint(StatsData d) { return 0xFFFFFF; }
    default boolean active(StatsData d) { return false; }
    default int labelColor(StatsData d) { return 0xFFFFFF; }
    default String orderKey() { return ""; }
    default List<RadialNode> children(StatsData d) { return List.of(); }
}

package com.cysator.client.majin;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A radial wedge that offers further selectable tiles while it is sparking. An opt-in side
 * interface for utility menu slots.
 */
public interface SparkingRadialSlot {

    /** The sparking tiles for this player. Empty hides them. */
    List<RadialNode> sparkingChildren(StatsData d);

    /** The icon shown on the parent wedge. */
    ResourceLocation sparkingIcon(StatsData d);
}

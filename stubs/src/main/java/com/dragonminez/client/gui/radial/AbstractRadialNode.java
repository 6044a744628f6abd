/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial), which cannot be had here: the base of the radial menu's entries (children built on demand). */
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractRadialNode implements RadialNode {
    /** The icon of an entry that has none of its own. */
    protected static final ResourceLocation PLACEHOLDER = new ResourceLocation("dragonminez", "textures/gui/radial/placeholder.png");

    /** The menu's click sound (no sound is played in the stand-in). */
    protected void playClick() { }

    protected List<RadialNode> buildChildren(StatsData d) { return List.of(); }

    @Override
    public List<RadialNode> children(StatsData d) { return buildChildren(d); }
}

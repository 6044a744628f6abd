/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: the power-release entry. */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ReleaseNode extends AbstractRadialNode {
    @Override
    public Component label(StatsData d) {
        return Component.m_237110_("gui.dragonminez.radial.release", d == null ? 0 : d.getResources().getPowerRelease());
    }
    @Override public void onSelect(StatsData d) { }

    public List<RadialNode> buildOptions(StatsData d) { return buildChildren(d); }
}

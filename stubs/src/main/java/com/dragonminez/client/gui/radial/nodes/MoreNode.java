/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: a "more" entry holding the entries that did not fit. */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.List;
import net.minecraft.network.chat.Component;

public class MoreNode extends AbstractRadialNode {
    private final String id;
    private final List<RadialNode> options;

    public MoreNode(String id, List<RadialNode> options) { this.id = id; this.options = options; }

    public List<RadialNode> options() { return options; }

    @Override public Component label(StatsData d) { return Component.m_237115_("gui.dragonminez.radial.more"); }
    @Override public void onSelect(StatsData d) { }
    @Override public List<RadialNode> children(StatsData d) { return options; }
    @Override public String orderKey() { return id; }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: the head entry of a form group, opening the group's forms. */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;
import java.util.List;

public class FormGroupHeadNode extends FormSelectNode {
    private final List<RadialNode> rest;

    public FormGroupHeadNode(String race, String group, String form, boolean stack, List<RadialNode> rest) {
        super(race, group, form, stack);
        this.rest = rest;
    }

    @Override
    public List<RadialNode> children(StatsData d) { return rest; }
}

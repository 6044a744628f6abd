/*
 * A radial form node that selects its form when clicked and always offers the same sub-form nodes
 * as children, fixed when the node is built and independent of stats.
 */
package com.cysator.client.radial;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

/**
 * A {@link FormSelectNode} whose children are a fixed list of sub-forms.
 */
public class FormWithSubMenuNode extends FormSelectNode {

    private final List<RadialNode> subForms;

    /**
     * @param race     Race id of the form.
     * @param group    Group id under which the form appears.
     * @param form     Form id to select when this node is clicked.
     * @param subForms Sub-forms shown under this node.
     */
    public FormWithSubMenuNode(String race, String group, String form, List<RadialNode> subForms) {
        super(race, group, form, false);
        // An unmodifiable copy, so later edits to the caller's list never reach the menu; a null
        // list or a null entry throws here.
        this.subForms = List.copyOf(subForms);
    }

    @Override
    protected List<RadialNode> buildChildren(StatsData stats) {
        // Always the fixed sub-form list, whatever the stats.
        return subForms;
    }
}

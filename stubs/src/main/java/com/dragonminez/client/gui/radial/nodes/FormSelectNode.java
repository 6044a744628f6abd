/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial.nodes), which cannot be had here: a radial entry that selects a form of a group. */
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;

public class FormSelectNode extends AbstractRadialNode {
    private final String race, group, form;
    private final boolean stack;

    public FormSelectNode(String race, String group, String form, boolean stack) {
        this.race = race; this.group = group; this.form = form; this.stack = stack;
    }

    @Override
    public Component label(StatsData d) { return Component.m_237115_("race.dragonminez." + race + ".form." + group + "." + form); }

    /** Selects this form (or stack form) as the next transformation. */
    @Override
    public void onSelect(StatsData d) {
        if (d == null) return;
        if (stack) { d.getCharacter().setSelectedStackFormGroup(group); d.getCharacter().setSelectedStackForm(form); }
        else { d.getCharacter().setSelectedFormGroup(group); d.getCharacter().setSelectedForm(form); }
    }

    @Override
    public boolean active(StatsData d) {
        if (d == null) return false;
        return stack ? group.equals(d.getCharacter().getSelectedStackFormGroup()) && form.equals(d.getCharacter().getSelectedStackForm())
                : group.equals(d.getCharacter().getSelectedFormGroup()) && form.equals(d.getCharacter().getSelectedForm());
    }

    @Override
    public String orderKey() { return group + "." + form; }
}

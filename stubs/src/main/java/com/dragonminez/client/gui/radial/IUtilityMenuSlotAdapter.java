/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.radial), which cannot be had here: the adapter of a utility-menu slot to a radial node (a mixin target). */
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IUtilityMenuSlotAdapter implements RadialNode {
    /** The slot this node shows. */
    private final com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot slot;

    public IUtilityMenuSlotAdapter(com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot slot) { this.slot = slot; }

    /** The slot's tile label, and its left click. */
    @Override public Component label(StatsData d) { return slot.render(d).getLabel(); }
    @Override public void onSelect(StatsData d) { slot.handle(d, false); }

    /** The node's icon (none here). */
    public ResourceLocation icon(StatsData data) { return null; }
}

/*
 * Builds one tile of the absorption wheel from a stored entry, or, when the entry is null, the
 * tile that reverts to the player's own body. Every getter branches on that null first. The worn
 * flag is fixed at construction and drives both the active state and the label colour. Selecting
 * the tile sends its index to SparkingNetwork.
 */
package com.cysator.client.majin;

import com.cysator.divine.SparkingNetwork;
import com.cysator.majin.AbsorptionOutfits;
import com.cysator.majin.AbsorptionState;
import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One stored absorption on the Majin Energy wheel: a tile naming an absorbed enemy, with the stat
 * it grants shown on its face. A null entry is the revert tile.
 */
public final class AbsorptionEntryNode extends AbstractRadialNode {
    /**
     * Sent to the server on select and used to build orderKey.
     */
    private final int index;
    private final AbsorptionState.Entry entry;
    private final boolean worn;

    public AbsorptionEntryNode(int index, AbsorptionState.Entry entry, boolean worn) {
        this.index = index;
        this.entry = entry;
        this.worn = worn;
    }
    @Override public Component label(StatsData d) {
        return entry == null ? Component.m_237115_("gui.cysator.absorb.revert")
                : Component.m_237113_(entry.name());
    }
    @Override public String faceText(StatsData d) {
        if (entry == null) return null;
        // The largest gain it grants, if any; otherwise the armour set it wears, so an
        // outfit-only absorption is still legible on its tile.
        int best = 0;
        // best starts at 0, so an entry with no gains, or only non-positive ones, falls through to
        // the outfit name; for example, gains {0, 3, 5} give "+5".
        for (int v : entry.gain()) best = Math.max(best, v);
        if (best > 0) return "+" + best;
        String loadout = com.cysator.majin.AbsorptionOutfits.outfitFor(entry.source(), entry.race());
        // Removes every "_armor" and turns underscores into spaces, so "red_gi_armor" becomes "red
        // gi"; with no outfit the face stays blank.
        return loadout == null ? null
                : loadout.replace("_armor", "").replace('_', ' ');
    }
    @Override public net.minecraft.resources.ResourceLocation icon(StatsData d) { return PLACEHOLDER; }
    @Override public int iconTint(StatsData d) {
        // Tint the generic glyph with the absorbed body's colour so each entry still reads at a glance.
        return entry == null ? 0xFFFFFFFF : entry.body();
    }
    @Override public boolean active(StatsData d) { return worn; }
    @Override public int labelColor(StatsData d) { return worn ? 0x2BFF00 : 0xFFFFFF; }
    @Override public void onSelect(StatsData d) {
        // Stored entries send their index; the revert tile sends -1.
        SparkingNetwork.requestAbsorption(entry == null ? -1 : index);
        playClick();
    }
    @Override public String orderKey() {
        // Compared as strings, the zero padding keeps entry 2 ("002") before entry 10 ("010") for
        // indices up to 999, and "zzz" sorts the revert tile after every entry.
        return "absorb:" + (entry == null ? "zzz" : String.format("%03d", index));
    }
}

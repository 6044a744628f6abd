/* Stand-in for Minecraft (net.minecraft.server.packs.repository), which cannot be had here: the packs the game
   knows, and those selected for use. */
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<Pack> selected = new ArrayList<>();

    /** The selected packs, in order. */
    public Collection<Pack> m_10524_() { return selected; }
}

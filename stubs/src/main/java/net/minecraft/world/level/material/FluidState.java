/* Stand-in for Minecraft (net.minecraft.world.level.material), which cannot be had here: the fluid in a block
   (this plain server has no fluids: every block's fluid is empty). */
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean m_76178_() { return this == EMPTY; }
    public boolean isEmpty() { return m_76178_(); }
    public boolean m_205070_(TagKey<Fluid> tag) { return false; }
}

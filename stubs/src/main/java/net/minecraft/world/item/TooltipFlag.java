/* Stand-in for Minecraft (net.minecraft.world.item), which cannot be had here: whether tooltips are advanced. */
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;   // normal
    TooltipFlag f_256730_ = () -> true;    // advanced

    boolean m_7050_();
}

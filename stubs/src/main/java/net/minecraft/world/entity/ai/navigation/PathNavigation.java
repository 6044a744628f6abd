/* Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation), which cannot be had here: a mob's path finding (not rebuilt). */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    public void m_26573_() {}
}

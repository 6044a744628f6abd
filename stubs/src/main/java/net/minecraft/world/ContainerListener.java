/* Stand-in for Minecraft (net.minecraft.world), which cannot be had here: told when a container changes. */
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container);
}

/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: fog calls that do nothing. */
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    public static void m_109017_() {}
}

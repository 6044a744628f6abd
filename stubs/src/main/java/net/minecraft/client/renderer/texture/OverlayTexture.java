/* Stand-in for Minecraft (net.minecraft.client.renderer.texture), which cannot be had here: the overlay coordinates packed as the game packs them (u | v << 16). */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118088_(float whiteness) { return (int) (whiteness * 15.0F); }
    public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }
    public static int m_118093_(int u, int v) { return u | v << 16; }
}

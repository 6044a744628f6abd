/* Stand-in for Minecraft (net.minecraft.client.renderer.texture), which cannot be had here: a texture over a NativeImage (upload does nothing). */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public DynamicTexture(int width, int height, boolean clear) { this.pixels = new NativeImage(width, height, clear); }

    public void m_117988_(NativeImage pixels) {
        if (this.pixels != null && this.pixels != pixels) this.pixels.close();
        this.pixels = pixels;
    }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}

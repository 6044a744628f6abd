/* Stand-in for Minecraft (net.minecraft.client.renderer.texture), which cannot be had here: a texture (no GPU: the GL calls do nothing). */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    public void m_117960_(boolean blur, boolean mipmap) {}
    public void m_117966_() {}
    public void m_117964_() {}
    @Override public void close() {}
}

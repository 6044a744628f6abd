/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: a vertex buffer that keeps nothing. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;

    public BufferBuilder(int capacity) {}

    public static class RenderedBuffer {
        public void m_231200_() {}
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { building = true; }

    public boolean m_85732_() { return building; }

    public RenderedBuffer m_231175_() {
        building = false;
        return new RenderedBuffer();
    }

    public RenderedBuffer m_231168_() { return m_231175_(); }

}

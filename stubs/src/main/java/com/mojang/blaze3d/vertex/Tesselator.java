/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: the shared buffer; drawing does nothing. */
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

    public Tesselator() {}

    public Tesselator(int capacity) {}

    public static Tesselator m_85913_() { return INSTANCE; }

    public BufferBuilder m_85915_() { return builder; }

    public void m_85914_() { builder.m_231175_(); }
}

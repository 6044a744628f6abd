/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: uploads nothing. */
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {}
}

/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: the client's buffers (plain). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
}

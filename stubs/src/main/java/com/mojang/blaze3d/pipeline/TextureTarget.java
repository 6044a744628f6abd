/* Stand-in for Minecraft (com.mojang.blaze3d.pipeline), which cannot be had here: an off-screen frame buffer (nothing drawn). */
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        m_83941_(width, height, clearError);
    }
}

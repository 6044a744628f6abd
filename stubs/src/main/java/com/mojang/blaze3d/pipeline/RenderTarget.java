/* Stand-in for Minecraft (com.mojang.blaze3d.pipeline), which cannot be had here: a frame buffer's sizes and ids (nothing drawn). */
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    /**
     * Only stores the sizes, unlike Minecraft, which also rebuilds the frame buffer and its
     * textures.
     */
    public void m_83941_(int width, int height, boolean clearError) {
        f_83915_ = f_83917_ = width;
        f_83916_ = f_83918_ = height;
    }

    public void m_83947_(boolean setViewport) {}
    public void m_83930_() {}
    public void m_83956_() {}
    public void m_83963_() {}
    public void m_83936_(int filter) {}
    public void m_83954_(boolean clearError) {}
    public void m_83931_(float r, float g, float b, float a) {}
    public int m_83975_() { return 0; }
    public int m_83980_() { return 0; }
}

/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: takes vertices and does nothing with them. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Every method here is a do-nothing default; in the game many of them are abstract.
 */
public interface VertexConsumer {
    default VertexConsumer m_5483_(double x, double y, double z) { return this; }
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }
    default VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    default VertexConsumer m_7421_(float u, float v) { return this; }
    default VertexConsumer m_7122_(int u, int v) { return this; }
    default VertexConsumer m_86008_(int overlay) { return this; }
    default VertexConsumer m_85969_(int light) { return this; }
    default VertexConsumer m_5601_(float x, float y, float z) { return this; }
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) { return this; }
    default void m_5752_() {}
    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {}
}

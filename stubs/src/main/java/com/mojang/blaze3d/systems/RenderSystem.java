/* Stand-in for Minecraft (com.mojang.blaze3d.systems), which cannot be had here: render state calls that do nothing;
 * the matrices are kept so that code reading them computes. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class RenderSystem {
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {}
    public static void blendFunc(int src, int dst) {}
    public static void blendFuncSeparate(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void enablePolygonOffset() {}
    public static void disablePolygonOffset() {}
    public static void polygonOffset(float factor, float units) {}
    public static void clear(int mask, boolean checkError) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static void setShaderTexture(int unit, int texture) {}
    public static void setShaderLights(Vector3f first, Vector3f second) {}
    /**
     * Takes a copy of the stack's top matrix as the game does, but sends nothing on to any shader.
     */
    public static void applyModelViewMatrix() { modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    /**
     * Runs the action as it stands; the game first switches Fabulous graphics to Fancy for the
     * call.
     */
    public static void runAsFancy(Runnable action) { action.run(); }
}

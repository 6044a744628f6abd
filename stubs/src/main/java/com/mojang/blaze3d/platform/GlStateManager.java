/* Stand-in for Minecraft (com.mojang.blaze3d.platform), which cannot be had here: GL state calls that do nothing. */
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

/**
 * Every call is empty, unlike Minecraft's, which goes to OpenGL; _readPixels leaves its buffer
 * unfilled.
 */
public class GlStateManager {
    public enum SourceFactor { ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ZERO }
    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA, SRC_ALPHA, ZERO }

    public static void _glBindFramebuffer(int target, int framebuffer) {}
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}
    public static void _pixelStore(int name, int value) {}
    public static void _readPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {}
    public static void _texParameter(int target, int name, int value) {}
    public static void _texParameter(int target, int name, float value) {}
    public static void _viewport(int x, int y, int width, int height) {}
}

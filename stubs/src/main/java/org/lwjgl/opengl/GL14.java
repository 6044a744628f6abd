/* Stand-in for LWJGL OpenGL (org.lwjgl.opengl), which cannot be had here: OpenGL 1.4's constants, and calls that do nothing. */
package org.lwjgl.opengl;

public class GL14 extends GL11 {
    public static final int GL_FUNC_ADD = 0x8006;

    public static void glBlendEquation(int mode) {}
    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}
}

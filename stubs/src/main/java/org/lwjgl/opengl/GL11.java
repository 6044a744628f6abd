/* Stand-in for LWJGL OpenGL (org.lwjgl.opengl), which cannot be had here: OpenGL's constants, and calls that do nothing. */
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_ZERO = 0;
    public static final int GL_ONE = 1;
    public static final int GL_SRC_ALPHA = 0x0302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    public static final int GL_CULL_FACE = 0x0B44;
    public static final int GL_DEPTH_TEST = 0x0B71;
    public static final int GL_DEPTH_WRITEMASK = 0x0B72;
    public static final int GL_BLEND = 0x0BE2;
    public static final int GL_PACK_ALIGNMENT = 0x0D05;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_RGBA = 0x1908;

    /** No GL state is kept: nothing is enabled. */
    public static boolean glIsEnabled(int cap) { return false; }
    public static void glEnable(int cap) {}
    public static void glDisable(int cap) {}
    public static boolean glGetBoolean(int name) { return false; }
    public static int glGetInteger(int name) { return 0; }
    public static void glColorMask(boolean r, boolean g, boolean b, boolean a) {}
}

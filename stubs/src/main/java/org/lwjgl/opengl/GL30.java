/* Stand-in for LWJGL OpenGL (org.lwjgl.opengl), which cannot be had here: OpenGL 3.0's constants, and calls that do nothing. */
package org.lwjgl.opengl;

public class GL30 extends GL14 {
    public static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
    public static final int GL_FRAMEBUFFER = 0x8D40;

    public static void glGenerateMipmap(int target) {}
}

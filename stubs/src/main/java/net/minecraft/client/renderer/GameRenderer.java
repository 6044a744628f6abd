/* Stand-in for Minecraft (net.minecraft.client.renderer), which cannot be had here: the game renderer's camera and shaders (plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();

    public Camera m_109153_() { return camera; }

    public static ShaderInstance m_172811_() { return null; }
    public static ShaderInstance m_172820_() { return null; }
}

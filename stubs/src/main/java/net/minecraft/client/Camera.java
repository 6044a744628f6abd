/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the camera's place and axes (the host may move it). */
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private boolean detached;
    private boolean initialized;
    private FogType fluid = FogType.NONE;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Host-facing: puts the camera at a place. */
    public void setPosition(Vec3 position, boolean detached) {
        this.position = position;
        this.detached = detached;
        this.initialized = true;
    }

    public Vec3 m_90583_() { return position; }
    public boolean m_90593_() { return initialized; }
    public boolean m_90594_() { return detached; }
    public FogType m_167685_() { return fluid; }
    public Vector3f m_253058_() { return forwards; }
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }
}

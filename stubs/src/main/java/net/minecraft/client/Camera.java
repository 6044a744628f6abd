/* Stand-in for Minecraft (net.minecraft.client), which cannot be had here: the camera's place and axes (the host may move it). */
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private boolean f_90560_;
    private boolean initialized;
    private FogType fluid = FogType.NONE;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Host-facing: puts the camera at a place. */
    public void setPosition(Vec3 position, boolean detached) {
        this.position = position;
        this.f_90560_ = detached;
        this.initialized = true;
    }

    public Vec3 m_90583_() { return position; }
    public boolean m_90593_() { return initialized; }
    public boolean m_90594_() { return f_90560_; }
    public FogType m_167685_() { return fluid; }
    public Vector3f m_253058_() { return forwards; }
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }

    private float yRot, xRot;

    /** setup: the camera at the entity's eyes, turned as it looks. */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.f_90560_ = detached;
        m_90572_(entity.m_146908_(), entity.m_146909_());
        m_90584_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    /** setRotation (yaw, pitch); the axes are not turned here. */
    protected void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** setPosition (CameraAngleAccessor reaches it through the mixin). */
    protected void setPosition(Vec3 position) { m_90584_(position.f_82479_, position.f_82480_, position.f_82481_); }

    /** setPosition */
    protected void m_90584_(double x, double y, double z) { this.position = new Vec3(x, y, z); }

    /** move: along the camera's forward, up and left axes. */
    protected void m_90568_(double forward, double up, double side) {
        this.position = position.m_82520_(forwards.x() * forward + this.up.x() * up + left.x() * side,
                forwards.y() * forward + this.up.y() * up + left.y() * side, forwards.z() * forward + this.up.z() * up + left.z() * side);
    }
}

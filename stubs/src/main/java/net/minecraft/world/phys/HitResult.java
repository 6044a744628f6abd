/* Stand-in for Minecraft (net.minecraft.world.phys), which cannot be had here: what a ray hit and where. */
package net.minecraft.world.phys;

public abstract class HitResult {
    /** What was hit. */
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) { this.f_82445_ = location; }

    public Vec3 m_82450_() { return f_82445_; }
    public abstract Type m_6662_();
    public Type getType() { return m_6662_(); }
}

/* Stand-in for Minecraft (net.minecraft.world.phys), which cannot be had here: an immutable 3D vector with real arithmetic. */
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0, 0.0, 0.0);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    /** The coordinates under their readable names (some of the mod's files use them). */
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.f_82479_ = this.x = x; this.f_82480_ = this.y = y; this.f_82481_ = this.z = z; }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    /** The unit vector looking along the given pitch and yaw (degrees). */
    public static Vec3 m_82498_(float pitch, float yaw) {
        // Uses Math's double sine and cosine, where Minecraft uses its float lookup-table Mth
        // functions, so results can differ in the last digits.
        double cy = Math.cos(-yaw * (Math.PI / 180.0) - Math.PI), sy = Math.sin(-yaw * (Math.PI / 180.0) - Math.PI);
        double cp = -Math.cos(-pitch * (Math.PI / 180.0)), sp = Math.sin(-pitch * (Math.PI / 180.0));
        return new Vec3(sy * cp, sp, cy * cp);
    }

    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    public Vec3 add(double x, double y, double z) { return m_82520_(x, y, z); }
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
    public Vec3 subtract(Vec3 v) { return m_82546_(v); }
    public Vec3 m_82546_(Vec3 v) { return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public Vec3 m_82490_(double f) { return new Vec3(f_82479_ * f, f_82480_ * f, f_82481_ * f); }
    public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }
    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }
    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }
    public Vec3 m_82537_(Vec3 v) {
        return new Vec3(f_82480_ * v.f_82481_ - f_82481_ * v.f_82480_, f_82481_ * v.f_82479_ - f_82479_ * v.f_82481_, f_82479_ * v.f_82480_ - f_82480_ * v.f_82479_);
    }
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    public double m_165925_() { return Math.sqrt(f_82479_ * f_82479_ + f_82481_ * f_82481_); }
    public double m_82531_(double x, double y, double z) { double a = x - f_82479_, b = y - f_82480_, c = z - f_82481_; return a * a + b * b + c * c; }
    public double m_82557_(Vec3 v) { return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }
    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t, f_82480_ + (to.f_82480_ - f_82480_) * t, f_82481_ + (to.f_82481_ - f_82481_) * t);
    }
    /** Rotated about the Y axis by the angle in radians. */
    public Vec3 m_82524_(float a) {
        // Same formula as Minecraft, but with double Math.cos and Math.sin instead of the float
        // Mth table, so results can differ slightly.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }
    public double m_7096_() { return f_82479_; }
    public double m_7098_() { return f_82480_; }
    public double m_7094_() { return f_82481_; }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0
                && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }
    @Override
    public int hashCode() { return java.util.Objects.hash(f_82479_, f_82480_, f_82481_); }
    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}

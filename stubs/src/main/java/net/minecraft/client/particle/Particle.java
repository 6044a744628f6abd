/* Stand-in for Minecraft (net.minecraft.client.particle), which cannot be had here: a particle's state and tick (not drawn). */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_172258_ = 0.98F;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107209_ = this.f_107212_ = x;
        this.f_107210_ = this.f_107213_ = y;
        this.f_107211_ = this.f_107214_ = z;
        // Fixed at 20 ticks here; the game gives each particle a random lifetime instead.
        this.f_107225_ = 20;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        // The velocity is kept exactly as given; the game adds random spread and rescales it.
        this.f_107215_ = dx;
        this.f_107216_ = dy;
        this.f_107217_ = dz;
    }

    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        // Position gains the velocity directly, with no collision or ground slowdown as the game's
        // move applies.
        f_107212_ += f_107215_;
        f_107213_ += f_107216_;
        f_107214_ += f_107217_;
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    public abstract ParticleRenderType m_7556_();

    protected int m_6355_(float partialTick) { return 15728880; }

    public void m_107274_() { f_107220_ = true; }

    public void m_172260_(double dx, double dy, double dz) { f_107215_ = dx; f_107216_ = dy; f_107217_ = dz; }

}

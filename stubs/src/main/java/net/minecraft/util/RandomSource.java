/* Stand-in for Minecraft (net.minecraft.util), which cannot be had here: a source of random numbers over java.util.Random. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int m_188503_(int bound) { return r.nextInt(bound); }
            @Override public long m_188505_() { return r.nextLong(); }
            @Override public double m_188500_() { return r.nextDouble(); }
            @Override public float m_188501_() { return r.nextFloat(); }
            @Override public boolean m_188499_() { return r.nextBoolean(); }
        };
    }

    /**
     * Only these five draws exist here; the game's interface also has seeding, ranged ints,
     * Gaussians and forking.
     */
    int m_188503_(int bound);
    long m_188505_();
    double m_188500_();
    float m_188501_();
    boolean m_188499_();
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the picture of one body's end, as sent to a client. */
package com.butterjaffa.noeabosses;

public record CelestialDestructionPacket(long id, long seed, double x, double y, double z, float radius,
                                         int kind, int palette, int age) {
    public boolean valid() {
        return radius > 0.0F && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && age >= 0;
    }

    public CelestialDestructionPacket atAge(int age) {
        return new CelestialDestructionPacket(id, seed, x, y, z, radius, kind, palette, age);
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the look of a black hole (its seed from where it hangs); drawing is not rebuilt. */
package com.butterjaffa.noeabosses.client;

public final class BlackHoleVisual {
    private BlackHoleVisual() {}

    public static long seed(double x, double z) {
        long h = Double.doubleToLongBits(Math.floor(x)) * 31L + Double.doubleToLongBits(Math.floor(z));
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
        return h ^ (h >>> 33);
    }
}

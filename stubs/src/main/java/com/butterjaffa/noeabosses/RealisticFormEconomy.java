/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the TP prices of a form group's stages, scaled while realistic progression is on. */
package com.butterjaffa.noeabosses;

public final class RealisticFormEconomy {
    private RealisticFormEconomy() {}

    /** The prices of each stage; active and story scale them by the multiplier. */
    public static Integer[] prices(String race, String skill, Integer[] prices, boolean active, boolean story,
                                   double multiplier) {
        if (prices == null) return new Integer[0];
        Integer[] out = prices.clone();
        if (active && story) {
            for (int i = 0; i < out.length; i++) {
                if (out[i] != null) out[i] = (int) Math.min(Integer.MAX_VALUE, Math.round(out[i] * multiplier));
            }
        }
        return out;
    }
}

/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the drawing of a body's end; drawing is not rebuilt, so it does nothing. */
package com.butterjaffa.noeabosses.client;

public final class CelestialDestructionVisual {
    private CelestialDestructionVisual() {}
}

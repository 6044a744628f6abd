/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the ways two fighters fuse. */
package com.butterjaffa.noeabosses;

public enum FusionMethod {
    DANCE, POTARA
}

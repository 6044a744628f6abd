/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the ranks on the Destroyer path, lowest first. */
package com.butterjaffa.noeabosses;

public enum DestroyerRank {
    NONE, CANDIDATE, APPRENTICE, DESTROYER
}

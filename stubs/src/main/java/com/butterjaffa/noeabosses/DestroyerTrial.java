/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the three Destroyer trials, each a bit of the trials mask with the training it needs. */
package com.butterjaffa.noeabosses;

public enum DestroyerTrial {
    CONTROL(20), JUDGMENT(50), RESTRAINT(80);

    private final int requiredTraining;

    DestroyerTrial(int requiredTraining) { this.requiredTraining = requiredTraining; }

    public int bit() { return 1 << ordinal(); }

    public int requiredTraining() { return requiredTraining; }

    public boolean completed(int mask) { return (mask & bit()) != 0; }

    /** The first trial not yet done, or null when all are. */
    public static DestroyerTrial next(int mask) {
        for (DestroyerTrial t : values()) if (!t.completed(mask)) return t;
        return null;
    }
}

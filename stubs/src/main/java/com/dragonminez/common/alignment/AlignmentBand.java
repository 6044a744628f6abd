/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.alignment), which cannot be had here: a player's alignment band. */
package com.dragonminez.common.alignment;

public enum AlignmentBand {
    EVIL, NEUTRAL, GOOD;

    /** The band of an alignment value 0..100: below 34 evil, above 66 good. */
    public static AlignmentBand fromValue(int alignment) {
        return alignment < 34 ? EVIL : alignment > 66 ? GOOD : NEUTRAL;
    }
}

/*
 * Lists the Kai ranks from none to elder, where each rank's number is simply its position in the
 * declaration. Maps numbers back to ranks and to translatable titles.
 */
package com.cysator.kai;

import net.minecraft.network.chat.Component;

/**
 * The fixed rank titles, in order. A rank's number is its ordinal.
 */
public enum KaiRank
{
    NONE,
    ATTENDANT,
    DISCIPLE,
    TRAINEE,
    KEEPER,
    SUPREME,
    ELDER;

    /** The last rank. */
    public static final int LAST = 6;

    /**
     * These thresholds are plain numbers matched to ordinals: 4 is KEEPER, 5 is SUPREME and 3 is
     * TRAINEE. Reordering the constants silently shifts what they mean.
     */
    public static final int FIRST_KEEPER = 4;

    /** The rank the Seat wears. */
    public static final int SEAT = 5;

    public static final int FIRST_COAT = 3;

    public int number() {
        return ordinal();
    }

    /** The rank for a number, clamped to the valid range. */
    public static KaiRank of(int number) {
        KaiRank[] all = KaiRank.values();
        // The index is clamped, so of(7) yields ELDER and of(-1) yields NONE instead of throwing.
        return all[Math.max(0, Math.min(LAST, number))];
    }

    public Component title() {
        // KEEPER gives the key kai.cysator.rank.4.name, so title keys follow the ordinal, not the
        // constant's name.
        return Component.m_237115_("kai.cysator.rank." + ordinal() + ".name");
    }
}

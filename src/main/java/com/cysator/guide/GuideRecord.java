/*
 * Keeps each player's tour answer and offer count as two integers in a compound of its own, nested
 * under the player's persisted data tag. Reads go through kept and clamp whatever is stored to the
 * known range, so a stray value never leaks out. Writes go through keep, which puts the chain of
 * compounds back from the inside out. forget drops the whole compound, which resets both values at
 * once.
 */
package com.cysator.guide;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Where the tour's answer is kept: on the player, under the persisted part of
 * his data, together with how many times the offer was shown to him.
 */
public final class GuideRecord {

    private static final String ROOT = "CysaTorGuide";
    private static final String ANSWER = "Answer";
    private static final String ASKED = "Asked";

    /** No answer given yet. */
    public static final int NONE = 0;
    /** He took the tour. */
    public static final int TAKEN = 1;
    /** He declined it for good. */
    public static final int SKIPPED = 2;

    private GuideRecord() { }

    private static CompoundTag kept(Player player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(ROOT);
    }

    /**
     * Each level is written back into its parent, innermost first, rather than relying on the
     * looked-up compounds being the ones already stored.
     */
    private static void keep(Player player, String key, int value) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag ours = persisted.m_128469_(ROOT);
        ours.m_128405_(key, value);
        persisted.m_128365_(ROOT, ours);
        data.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** What he said to the tour question before. {@link #NONE} if never answered. */
    public static int answer(Player player) {
        if (player == null) return NONE;
        int kept = kept(player).m_128451_(ANSWER);
        // A stored 1 or 2 comes back as it is. Any other number, such as 7 or -1, reads as NONE,
        // so offerDue goes on treating the player as unanswered.
        return kept == TAKEN || kept == SKIPPED ? kept : NONE;
    }

    /** Lock the answer in. Anything but the two known ones reads back as none. */
    public static void setAnswer(Player player, int answer) {
        keep(player, ANSWER, answer == TAKEN || answer == SKIPPED ? answer : NONE);
    }

    /** How many times the offer has been counted for him, whatever came of it. */
    public static int asked(Player player) {
        // A null player or a negative stored count reads as zero.
        return player == null ? 0 : Math.max(0, kept(player).m_128451_(ASKED));
    }

    /** Set how many times the offer has been counted; never below zero. */
    public static void setAsked(Player player, int times) {
        keep(player, ASKED, Math.max(0, times));
    }

    /** Wipe the record. */
    public static void forget(Player player) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128473_(ROOT);
        data.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }
}

/*
 * Persists one player's ascension progress inside the player's persistent data, under ROOT within
 * "PlayerPersisted". It holds per-ladder counts for claimed steps and for reported steps, one-shot
 * named flags, and an ordered pin list of at most MOST_PINS ids. Every setter follows the same
 * order: read the root, change one child, then call save(). forget() drops the whole root.
 */
package com.cysator.tree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

/**
 * What this player has already claimed, kept in the player's persisted entity data.
 *
 * <p>Stored as a compound of ladder ID to claimed-step count, so a single count per ladder
 * is kept rather than a list of booleans.
 */
public final class AscensionRecord {

    public static final String ROOT = "CysaTorAscension";
    private static final String CLAIMED = "Claimed";
    /** How far each ladder has been reported, independently of actually claiming it. */
    private static final String TOLD = "Told";
    private static final String FLAGS = "Flags";

    private AscensionRecord() {}

    private static CompoundTag root(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
    }

    /**
     * Writes root back under ROOT, then writes "PlayerPersisted" back into the persistent data, so
     * the edit is set at each level.
     */
    private static void save(Player player, CompoundTag root) {
        CompoundTag tag = player.getPersistentData();
        CompoundTag persisted = tag.m_128469_("PlayerPersisted");
        persisted.m_128365_(ROOT, root);
        tag.m_128365_("PlayerPersisted", persisted);
    }

    public static int claimed(Player player, String ladderId) {
        // Clamped at 0, so callers always get a step count of at least zero.
        return Math.max(0, root(player).m_128469_(CLAIMED).m_128451_(ladderId));
    }

    public static void setClaimed(Player player, String ladderId, int steps) {
        CompoundTag root = root(player);
        CompoundTag claimed = root.m_128469_(CLAIMED);
        // Negative step counts are stored as 0.
        claimed.m_128405_(ladderId, Math.max(0, steps));
        root.m_128365_(CLAIMED, claimed);
        save(player, root);
    }

    /**
     * Kept in its own compound, so raising the claimed count does not move this count, and the
     * reverse holds too.
     */
    public static int told(Player player, String ladderId) {
        return Math.max(0, root(player).m_128469_(TOLD).m_128451_(ladderId));
    }

    public static void setTold(Player player, String ladderId, int steps) {
        CompoundTag root = root(player);
        CompoundTag told = root.m_128469_(TOLD);
        told.m_128405_(ladderId, Math.max(0, steps));
        root.m_128365_(TOLD, told);
        save(player, root);
    }

    /** One-shot "did I already do this" marker, by name. */
    public static boolean flag(Player player, String flagId) {
        return root(player).m_128469_(FLAGS).m_128471_(flagId);
    }

    /**
     * Flags can only be set to true here. Only forget() clears them.
     */
    public static void setFlag(Player player, String flagId) {
        CompoundTag root = root(player);
        CompoundTag flags = root.m_128469_(FLAGS);
        flags.m_128379_(flagId, true);
        root.m_128365_(FLAGS, flags);
        save(player, root);
    }

    /** How many pins a player may keep. */
    public static final int MOST_PINS = 3;

    private static final String PINS = "Pins";

    /** The ids this player pinned, in order, at most {@link #MOST_PINS}. */
    public static List<String> pins(Player player) {
        List<String> out = new ArrayList<>();
        // 8 is the string tag type.
        ListTag list = root(player).m_128437_(PINS, 8);
        // Reading stops at MOST_PINS even if more entries are stored, and the stored order is
        // kept.
        for (int i = 0; i < list.size() && out.size() < MOST_PINS; i++) {
            out.add(list.m_128778_(i));
        }
        return out;
    }

    public static void setPins(Player player, List<String> ids) {
        CompoundTag root = root(player);
        ListTag list = new ListTag();
        // Ids past MOST_PINS are dropped. The whole list is replaced, not merged with the stored
        // one.
        for (int i = 0; i < ids.size() && i < MOST_PINS; i++) {
            list.add(StringTag.m_129297_(ids.get(i)));
        }
        root.m_128365_(PINS, list);
        save(player, root);
    }

    /** Reset one player's claim state entirely. */
    public static void forget(Player player) {
        // Removes ROOT from "PlayerPersisted", which clears claims, reported counts, flags and
        // pins together, then writes "PlayerPersisted" back.
        CompoundTag tag = player.getPersistentData();
        CompoundTag persisted = tag.m_128469_("PlayerPersisted");
        persisted.m_128473_(ROOT);
        tag.m_128365_("PlayerPersisted", persisted);
    }
}

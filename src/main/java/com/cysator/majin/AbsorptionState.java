/*
 * Holds a player's absorbed entries and the index of the worn one, stored as a compound tag in the
 * player's persistent data. Each call to of parses a fresh copy. Changes made through add, cycle,
 * setActive or deactivate, or to the list returned by entries, persist only once saveTo writes the
 * whole snapshot back. The constructor and the setters keep the active index either NONE or a
 * valid list position. Entry carries one absorption's look and its gain array, which read and
 * write convert to and from tags.
 */
package com.cysator.majin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Everything a player has absorbed and what is currently worn, stored in persistent data under
 * {@link #TAG}.
 *
 * One entry is active at a time; stats from ALL entries stay applied (see
 * {@link AbsorptionPower}), only the look belongs to the active one.
 */
public final class AbsorptionState {
    public static final String TAG = "cysator_absorb";

    /** Active index meaning "wearing the own body". */
    public static final int NONE = -1;

    /** NBT keys. */
    private static final String LIST = "list";
    private static final String ACTIVE = "active";
    private static final String RACE = "race";
    private static final String NAME = "name";
    private static final String HAIR = "hair";
    private static final String BODY = "body";
    private static final String AURA = "aura";
    private static final String SOURCE = "source";
    private static final String GAIN = "gain";

    /** Index order of {@link Entry#gain}. */
    public static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    /**
     * Mutable and returned directly by entries(), so callers share it with this object.
     */
    private final List<Entry> entries;
    private int active;

    private AbsorptionState(List<Entry> entries, int active) {
        this.entries = entries;
        // A stored index that no longer fits the list, such as 3 with two entries, is read back as
        // NONE instead of failing later in activeEntry.
        this.active = (active >= 0 && active < entries.size()) ? active : NONE;
    }

    /** Reads the player's state; absent reads as empty. */
    public static AbsorptionState of(Player player) {
        return read(player.getPersistentData().m_128469_(TAG));
    }

    /** Parses a snapshot. */
    public static AbsorptionState read(CompoundTag root) {
        List<Entry> entries = new ArrayList<>();
        // 10 is the compound tag type.
        ListTag list = root.m_128437_(LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            entries.add(Entry.read(list.m_128728_(i)));
        }
        // With no active key stored, the state starts on the own body.
        return new AbsorptionState(entries, root.m_128441_(ACTIVE) ? root.m_128451_(ACTIVE) : NONE);
    }

    /** Writes the snapshot. */
    public CompoundTag write() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            list.add(entry.write());
        }
        root.m_128365_(LIST, list);
        // NONE is written as -1 and comes back as NONE through the constructor's range check.
        root.m_128405_(ACTIVE, active);
        return root;
    }

    public void saveTo(Player player) {
        player.getPersistentData().m_128365_(TAG, write());
    }

    public List<Entry> entries() {
        return entries;
    }

    public int activeIndex() {
        return active;
    }

    /** The worn entry, or null when showing the own body. */
    public Entry activeEntry() {
        // Needs no bounds check, because every path that sets active keeps it NONE or within the
        // list.
        return active == NONE ? null : entries.get(active);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Files an absorption and switches to it. */
    public void add(Entry entry) {
        entries.add(entry);
        // The new entry becomes active at once, so a fresh absorption is worn immediately.
        active = entries.size() - 1;
    }

    /** Advances the active index: last entry wraps to the own body, then back to the first. */
    public void cycle() {
        if (entries.isEmpty()) {
            active = NONE;
        } else {
            // Example with two entries: NONE → 0 → 1 → NONE. From NONE, -1 + 1 = 0 selects the
            // first entry.
            active = (active + 1 >= entries.size()) ? NONE : active + 1;
        }
    }

    /** Put the own body back on, keeping the list and its stats. */
    public void deactivate() {
        active = NONE;
    }

    /** Put one entry back on; an out-of-range index falls back to the own body. */
    public void setActive(int index) {
        active = (index >= 0 && index < entries.size()) ? index : NONE;
    }

    /**
     * @param source the absorbed entity's id path
     */
    public record Entry(String race, String name, String source, int hair, int body, int aura, int[] gain) {
        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(RACE, race);
            tag.m_128359_(NAME, name);
            tag.m_128359_(SOURCE, source);
            tag.m_128405_(HAIR, hair);
            tag.m_128405_(BODY, body);
            tag.m_128405_(AURA, aura);
            // A null gain is stored as six zeros, so the tag always holds a full-length array.
            tag.m_128385_(GAIN, gain == null ? new int[STATS.length] : gain);
            return tag;
        }

        public static Entry read(CompoundTag tag) {
            int[] gain = tag.m_128465_(GAIN);
            return new Entry(
                    tag.m_128461_(RACE), tag.m_128461_(NAME), tag.m_128461_(SOURCE),
                    tag.m_128451_(HAIR), tag.m_128451_(BODY), tag.m_128451_(AURA),
                    gain.length == STATS.length ? gain : new int[STATS.length]
            );
        }
    }
}

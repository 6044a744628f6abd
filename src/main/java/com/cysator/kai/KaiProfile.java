/*
 * Stores a player's Kai progress on the player's persisted data: rank, universe, energy readings,
 * deed tallies, test flags, the Seat, paid ranks, the garden, the coat and arbitrary keyed values.
 * Every getter goes through read, which hands back a detached empty compound when nothing is
 * stored, so a read never creates data. Every setter goes through write, which builds the
 * persisted and Kai compounds on demand. The guided and divine timestamps live beside the Kai
 * compound, so whole-profile operations must touch both it and the OUTSIDE keys. snapshot and
 * restore are a pair: restore clears first and then copies back only the keys snapshot would have
 * captured.
 */
package com.cysator.kai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * The player's relationship to Kai.
 *
 * <p>One compound ({@code cysator_kai}) is stored on the player's persisted data, with two sibling keys
 * ({@link #GUIDED} and {@link #DIVINE}) kept beside it. {@link #erase}, {@link #snapshot} and
 * {@link #restore} all cover the compound and those siblings together.</p>
 */
public final class KaiProfile
{
    /**
     * Key of the Kai compound inside the persisted compound. GUIDED and DIVINE are keys at that
     * same level, not inside it.
     */
    public static final String ROOT = "cysator_kai";
    public static final String GUIDED = "cysator_kai_guided";
    public static final String DIVINE = "cysator_kai_divine";

    /** Sibling keys stored beside the {@link #ROOT} compound rather than inside it. */
    private static final String[] OUTSIDE = {GUIDED, DIVINE};

    // --------------------------------------------------------------------- the deeds
    public static final String SOW     = "sow";
    /**
     * Each deed name becomes a counter key with a d_ prefix, so SOW is counted under d_sow.
     * Renaming a constant leaves its stored tally under the old key.
     */
    public static final String RESTOCK = "restock";
    public static final String REGROW  = "regrow";
    public static final String WATCH   = "watch";
    public static final String GUIDE   = "guide";
    public static final String REBUILD = "rebuild";
    public static final String APPEAL  = "appeal";
    public static final String MAKE    = "make";
    public static final String GATHER   = "gather";
    public static final String BLESS    = "bless";
    public static final String HEAL     = "heal";

    /**
     * Only static helpers; never instantiated.
     */
    private KaiProfile() {
    }

    // --------------------------------------------------------------------- storage

    /** The player's persisted compound, or an empty throwaway one when it is absent and not to be created. */
    private static CompoundTag persisted(Player player, boolean create) {
        // Kai data sits one level down, under Player.PERSISTED_NBT_TAG, not directly in the
        // persistent data.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(Player.PERSISTED_NBT_TAG)) {
            // Reads must not leave an empty compound behind. Without create, a fresh unattached
            // compound is returned, and anything put into it is lost.
            if (!create) {
                return new CompoundTag();
            }
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /** The Kai compound, or an empty throwaway one when there is nothing to read. */
    private static CompoundTag read(Player player) {
        // If either level is missing, the result is empty and detached, so getters fall back to
        // their default, e.g. 0 for a rank never set.
        return persisted(player, false).m_128469_(ROOT);
    }

    /** The Kai compound, made live so it may be written to. */
    private static CompoundTag write(Player player) {
        CompoundTag persisted = persisted(player, true);
        // The compound is created only on the first write, which is why exists stays false until
        // something has been stored.
        if (!persisted.m_128441_(ROOT)) {
            persisted.m_128365_(ROOT, new CompoundTag());
        }
        return persisted.m_128469_(ROOT);
    }

    // --------------------------------------------------------------------- whole-profile, for exclusion

    /** Whether the player has a Kai compound at all. */
    public static boolean exists(Player player) {
        return persisted(player, false).m_128441_(ROOT);
    }

    /** Erase the Kai compound and its {@link #OUTSIDE} siblings. */
    public static void erase(Player player) {
        // Passing create=true means erasing a player with no persisted compound leaves an empty
        // one behind, but never a Kai compound.
        persisted(player, true).m_128473_(ROOT);

        for (String key : OUTSIDE) {
            persisted(player, true).m_128473_(key);
        }
    }

    /**
     * Build a copy of every key we hold on this player — the Kai compound and its {@link #OUTSIDE} siblings.
     * The paired {@link #restore} puts exactly these back.
     */
    public static CompoundTag snapshot(Player player) {
        CompoundTag persisted = persisted(player, false);
        CompoundTag copy = new CompoundTag();
        if (persisted.m_128441_(ROOT)) {
            // Each value is copied, so later changes to the live profile do not alter the
            // snapshot, and the snapshot's later changes do not alter the profile.
            copy.m_128365_(ROOT, persisted.m_128423_(ROOT).m_6426_());
        }
        for (String key : OUTSIDE) {
            if (persisted.m_128441_(key)) {
                copy.m_128365_(key, persisted.m_128423_(key).m_6426_());
            }
        }
        return copy;
    }

    /**
     * Put this player's Kai data back exactly as captured, replacing any current one. A null or empty
     * snapshot leaves them with none.
     */
    public static void restore(Player player, CompoundTag snapshot) {
        CompoundTag persisted = persisted(player, true);
        // Clearing first means keys absent from the snapshot end up absent rather than keeping
        // their current values.
        persisted.m_128473_(ROOT);
        for (String key : OUTSIDE) {
            persisted.m_128473_(key);
        }
        // A null snapshot stops here, leaving the player with no Kai data at all.
        if (snapshot != null) {
            if (snapshot.m_128441_(ROOT)) {
                persisted.m_128365_(ROOT, snapshot.m_128423_(ROOT).m_6426_());
            }
            for (String key : OUTSIDE) {
                if (snapshot.m_128441_(key)) {
                    persisted.m_128365_(key, snapshot.m_128423_(key).m_6426_());
                }
            }
        }
    }

    // --------------------------------------------------------------------- rank

    /** The stored rank, clamped to the valid range. */
    public static int rank(Player player) {
        // The value is clamped on read as well as on write, so a stored 9 reads as 6 and a stored
        // -2 reads as 0.
        return Math.max(0, Math.min(KaiRank.LAST, read(player).m_128451_("rank")));
    }

    /** Store a rank, clamped to the valid range. */
    public static void setRank(Player player, int rank) {
        write(player).m_128405_("rank", Math.max(0, Math.min(KaiRank.LAST, rank)));
    }

    // --------------------------------------------------------------------- universe and clock

    public static int universe(Player player) {
        return read(player).m_128451_("universe");
    }

    public static void setUniverse(Player player, int universe) {
        write(player).m_128405_("universe", universe);
    }

    public static long began(Player player) {
        // A start time never set reads as 0.
        return read(player).m_128454_("began");
    }

    public static void setBegan(Player player, long real) {
        write(player).m_128356_("began", real);
    }

    // --------------------------------------------------------------------- energy (ki)

    /** The last recorded energy reading. */
    public static float energyRaw(Player player) {
        return read(player).m_128457_("energy");
    }

    /** The game time the last reading was taken. */
    public static long energyAt(Player player) {
        return read(player).m_128454_("energyAt");
    }

    /** Whether a reading has ever been recorded. */
    public static boolean energyKnown(Player player) {
        // This checks whether the key is present, not its value, so a reading taken at game time 0
        // still counts as known.
        return read(player).m_128441_("energyAt");
    }

    /** Record a reading and when it was taken, as one write. */
    public static void setEnergy(Player player, float energy, long gameTime) {
        CompoundTag kai = write(player);
        // Both keys go into the same compound in one call, so the energy and its time always
        // describe the same reading.
        kai.m_128350_("energy", energy);
        kai.m_128356_("energyAt", gameTime);
    }

    // --------------------------------------------------------------------- deeds

    public static int count(Player player, String deed) {
        return read(player).m_128451_("d_" + deed);
    }

    /** A deed counted, capped at one million. */
    public static void add(Player player, String deed) {
        CompoundTag kai = write(player);
        // The current count is read, incremented and clamped. At 999,999 the next add stores
        // 1,000,000, and further adds keep it there.
        kai.m_128405_("d_" + deed, Math.min(1_000_000, kai.m_128451_("d_" + deed) + 1));
    }

    /** The creation deeds tallied together. */
    public static int creation(Player player) {
        return count(player, SOW) + count(player, RESTOCK) + count(player, REGROW) + count(player, MAKE);
    }

    /** Every deed except gathering, tallied together. */
    public static int deeds(Player player) {
        // GATHER is the only deed left out. Each tally is capped at one million, so the ten summed
        // here top out at ten million, well inside int.
        return creation(player) + count(player, WATCH) + count(player, GUIDE)
            + count(player, REBUILD) + count(player, APPEAL)
            + count(player, BLESS) + count(player, HEAL);
    }

    // --------------------------------------------------------------------- the great tests

    public static boolean calmDone(Player player) {
        return read(player).m_128471_("calm");
    }

    public static void setCalmDone(Player player, boolean done) {
        write(player).m_128379_("calm", done);
    }

    public static boolean trialWon(Player player) {
        return read(player).m_128471_("trial");
    }

    public static void setTrialWon(Player player, boolean won) {
        write(player).m_128379_("trial", won);
    }

    // --------------------------------------------------------------------- the Seat

    /** Since when the Seat has been held, or 0 when it is not. */
    public static long seatSince(Player player) {
        return read(player).m_128454_("seatSince");
    }

    /** The deed count recorded when the Seat was taken. */
    public static int seatDeeds(Player player) {
        return read(player).m_128451_("seatDeeds");
    }

    public static void setSeat(Player player, long since, int deedsSince) {
        CompoundTag kai = write(player);
        kai.m_128356_("seatSince", since);
        kai.m_128405_("seatDeeds", deedsSince);
    }

    public static void clearSeat(Player player) {
        CompoundTag kai = write(player);
        // Removing both keys makes seatSince read 0 again, which is the "not held" value.
        kai.m_128473_("seatSince");
        kai.m_128473_("seatDeeds");
    }

    // --------------------------------------------------------------------- the bill

    /** Whether this rank has been paid for; one bit per rank. */
    public static boolean paid(Player player, int rank) {
        // Bit n marks rank n. Rank 3 tests mask 8, so a stored 8 | 16 = 24 means ranks 3 and 4 are
        // paid.
        return (read(player).m_128451_("paid") & (1 << rank)) != 0;
    }

    public static void setPaid(Player player, int rank) {
        CompoundTag kai = write(player);
        // The OR keeps the bits of ranks already paid. Only erase or restore removes a bit.
        kai.m_128405_("paid", kai.m_128451_("paid") | (1 << rank));
    }

    // --------------------------------------------------------------------- the garden

    public static boolean gardenSet(Player player) {
        // The garden counts as set when the dimension key is present. The coordinates alone cannot
        // mark it, since 0,0,0 is a real place.
        return read(player).m_128441_("gardenDim");
    }

    public static String gardenDimension(Player player) {
        return read(player).m_128461_("gardenDim");
    }

    public static int[] gardenAt(Player player) {
        CompoundTag kai = read(player);
        // A new array is built on each call, in x, y, z order. An unset garden gives 0, 0, 0.
        return new int[] {kai.m_128451_("gx"), kai.m_128451_("gy"), kai.m_128451_("gz")};
    }

    public static long gardenSince(Player player) {
        return read(player).m_128454_("gardenSince");
    }

    public static void setGarden(Player player, String dimension, int x, int y, int z, long since) {
        CompoundTag kai = write(player);
        // All five fields are written together, so the place and the start time always belong to
        // the same garden.
        kai.m_128359_("gardenDim", dimension);
        kai.m_128405_("gx", x);
        kai.m_128405_("gy", y);
        kai.m_128405_("gz", z);
        kai.m_128356_("gardenSince", since);
    }

    /** Update only when the garden began, leaving its place as it is. */
    public static void setGardenSince(Player player, long since) {
        write(player).m_128356_("gardenSince", since);
    }

    // --------------------------------------------------------------------- the watching

    public static long watchedAt(Player player) {
        return read(player).m_128454_("watchedAt");
    }

    public static void setWatchedAt(Player player, long gameTime) {
        write(player).m_128356_("watchedAt", gameTime);
    }

    // --------------------------------------------------------------------- the coat

    public static boolean coatPutAway(Player player) {
        return read(player).m_128471_("coatOff");
    }

    public static void setCoatPutAway(Player player, boolean off) {
        write(player).m_128379_("coatOff", off);
    }

    /** The chosen hue, or {@code -1} when none is set. */
    public static int coatHue(Player player) {
        CompoundTag kai = read(player);
        // Presence decides, so a stored hue of 0 is returned as 0 rather than taken as unset.
        return kai.m_128441_("coatHue") ? kai.m_128451_("coatHue") : -1;
    }

    /** A negative hue clears the stored one. */
    public static void setCoatHue(Player player, int hue) {
        CompoundTag kai = write(player);
        // Any negative value removes the key, so coatHue then reports -1.
        if (hue < 0) {
            kai.m_128473_("coatHue");
        } else {
            kai.m_128405_("coatHue", hue);
        }
    }

    // --------------------------------------------------------------------- generic reads and writes

    public static int getInt(Player player, String key) {
        // The generic accessors share the Kai compound with the named ones. A key like rank or
        // d_sow written here is seen by them too, without their clamps.
        return read(player).m_128451_(key);
    }

    public static void putInt(Player player, String key, int value) {
        write(player).m_128405_(key, value);
    }

    public static long getLong(Player player, String key) {
        return read(player).m_128454_(key);
    }

    public static void putLong(Player player, String key, long value) {
        write(player).m_128356_(key, value);
    }

    public static double getDouble(Player player, String key) {
        return read(player).m_128459_(key);
    }

    public static void putDouble(Player player, String key, double value) {
        write(player).m_128347_(key, value);
    }

    public static String getString(Player player, String key) {
        return read(player).m_128461_(key);
    }

    public static void putString(Player player, String key, String value) {
        // A null becomes an empty string, so a later getString cannot tell a null write from an
        // empty one.
        write(player).m_128359_(key, value == null ? "" : value);
    }

    public static boolean getBoolean(Player player, String key) {
        return read(player).m_128471_(key);
    }

    public static void putBoolean(Player player, String key, boolean value) {
        write(player).m_128379_(key, value);
    }

    public static boolean has(Player player, String key) {
        return read(player).m_128441_(key);
    }

    public static void remove(Player player, String key) {
        // Checking first stops a removal from creating an empty Kai compound, which would make
        // exists true.
        if (exists(player)) {
            write(player).m_128473_(key);
        }
    }

    /**
     * Read a named sub-compound of the Kai compound, created first when {@code live} is set.
     */
    public static CompoundTag section(Player player, String key, boolean live) {
        // With live false, the sub-compound may belong to a detached compound, so callers should
        // only read from it.
        CompoundTag kai = live ? write(player) : read(player);
        if (live && !kai.m_128441_(key)) {
            kai.m_128365_(key, new CompoundTag());
        }
        return kai.m_128469_(key);
    }

    // --------------------------------------------------------------------- the Guided and Divine life

    /** Stored beside the Kai compound, under its own key. */
    public static long guidedAt(Player player) {
        // This reads through persisted(false), so a player with nothing stored gets 0 and nothing
        // is created.
        return persisted(player, false).m_128454_(GUIDED);
    }

    public static void setGuidedAt(Player player, long millis) {
        // The key sits beside ROOT, and erase, snapshot and restore still cover it through
        // OUTSIDE.
        persisted(player, true).m_128356_(GUIDED, millis);
    }

    /** Stored beside the Kai compound, under its own key. */
    public static long divineUntil(Player player) {
        return persisted(player, false).m_128454_(DIVINE);
    }

    public static void setDivineUntil(Player player, long at) {
        persisted(player, true).m_128356_(DIVINE, at);
    }
}

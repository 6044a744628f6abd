/*
 * Keeps the angel career record as one compound under the player's persisted data, reached through
 * read for lookups and write for changes. read never adds tags, so a missing record reads as
 * zeros, empty lists and absent keys. write creates the persisted tag and the record on demand and
 * returns the stored compound, so setters change it in place. Most counters are capped at CAP, and
 * the student, pairing and dish collections are bounded. snapshot and restore copy the whole
 * record out and back in.
 */
package com.cysator.angelpath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The angel's career record: rank, counters, students, dishes, post and
 * reports, kept under its own tag in the player's persisted data.
 */
public final class AngelCareer {

    public static final String ROOT = "cysator_angel_career";

    /** Her rank, [0, 3]. */
    public static final int INSTRUCTOR = 1, GUARDIAN = 2, EMISSARY = 3, LAST = EMISSARY;

    private AngelCareer() {}

    /**
     * With create false, a missing persisted tag yields a detached empty compound, so lookups on a
     * player without data leave the player untouched.
     */
    private static CompoundTag persisted(Player player, boolean create) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128441_(Player.PERSISTED_NBT_TAG)) {
            if (!create) return new CompoundTag();
            persistent.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return persistent.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    private static CompoundTag read(Player player) {
        return persisted(player, false).m_128469_(ROOT);
    }

    /**
     * Returns the compound that is actually stored, creating it first, so every change made
     * through it persists.
     */
    private static CompoundTag write(Player player) {
        CompoundTag persistent = persisted(player, true);
        if (!persistent.m_128441_(ROOT)) persistent.m_128365_(ROOT, new CompoundTag());
        return persistent.m_128469_(ROOT);
    }

    // region Whole record

    /** Whether the record exists at all. */
    public static boolean exists(Player player) {
        return persisted(player, false).m_128441_(ROOT);
    }

    /** Drops the whole record. */
    public static void erase(Player player) {
        // Uses create true, so erasing on a player without data still adds an empty persisted tag.
        persisted(player, true).m_128473_(ROOT);
    }

    /** A copy of the whole record, or null if there is none. */
    public static CompoundTag snapshot(Player player) {
        CompoundTag bag = persisted(player, false);
        // The copy keeps callers from changing the live record through the snapshot.
        return bag.m_128441_(ROOT) ? bag.m_128469_(ROOT).m_6426_() : null;
    }

    /** Replaces the record with a copy of the snapshot, or removes it when null. */
    public static void restore(Player player, CompoundTag snapshot) {
        CompoundTag bag = persisted(player, true);
        // Removing first means a null snapshot leaves no record, while a non-null one is copied so
        // later changes to it do not reach the player.
        bag.m_128473_(ROOT);
        if (snapshot != null) bag.m_128365_(ROOT, snapshot.m_6426_());
    }

    // endregion

    // region Rank

    public static int rank(Player player) {
        // Clamped on read as well as on write, so a stored 5 reads as 3 and -2 reads as 0.
        return Mth.m_14045_(read(player).m_128451_("rank"), 0, LAST);
    }

    public static void setRank(Player player, int rank) {
        write(player).m_128405_("rank", Mth.m_14045_(rank, 0, LAST));
    }

    /** Whether the player has reached the seventh stage of the path. */
    public static boolean finishedStages(Player player) {
        return AngelPath.stage(player) >= 7;
    }

    public static Component rankName(int rank) {
        // The rank is clamped before it forms the key, e.g. 9 yields
        // angelpath.cysator.rank.3.name.
        return Component.m_237115_("angelpath.cysator.rank." + Mth.m_14045_(rank, 0, LAST) + ".name");
    }

    // endregion

    // region Counters

    public static int taught(Player player) {
        return read(player).m_128451_("taught");
    }

    public static int graduated(Player player) {
        return read(player).m_128451_("graduated");
    }

    public static int received(Player player) {
        return read(player).m_128451_("received");
    }

    public static void addTaught(Player player, int guarded) {
        CompoundTag data = write(player);
        // Adds the given amount in one step and caps the total, e.g. 999990 plus 20 stores
        // 1000000.
        data.m_128405_("taught", Math.min(CAP, data.m_128451_("taught") + guarded));
    }

    public static void addGraduated(Player player) {
        CompoundTag data = write(player);
        data.m_128405_("graduated", Math.min(CAP, data.m_128451_("graduated") + 1));
    }

    public static void addReceived(Player player) {
        CompoundTag data = write(player);
        data.m_128405_("received", Math.min(CAP, data.m_128451_("received") + 1));
    }

    /** Upper bound for the counters. */
    private static final int CAP = 1000000;

    // endregion

    // region Students

    public static int students(Player player) {
        return read(player).m_128437_("students", Tag.TAG_STRING).size();
    }

    public static void addStudent(Player player, String student) {
        CompoundTag data = write(player);
        // The list is put back afterwards because it may be a fresh empty one when the key was
        // absent.
        ListTag students = data.m_128437_("students", Tag.TAG_STRING);
        // Duplicates are ignored by exact string match, and nothing is written in that case.
        for (int i = 0; i < students.size(); i++)
            if (students.m_128778_(i).equals(student)) return;
        // Past MAX_STUDENTS, new names are dropped without notice, though the list is still
        // written back.
        if (students.size() < MAX_STUDENTS) students.add(StringTag.m_129297_(student));
        data.m_128365_("students", students);
    }

    private static final int MAX_STUDENTS = 64;

    /** When this student was last paired, 0 if never. */
    public static long pairAt(Player player, String student) {
        // A student with no entry reads as 0.
        return read(player).m_128469_("pairs").m_128454_(student);
    }

    public static void setPairAt(Player player, String student, long now) {
        CompoundTag data = write(player);
        CompoundTag pairs = data.m_128469_("pairs");
        pairs.m_128356_(student, now);
        // Eviction happens only when the put added a new key; updating a student already present
        // keeps the count at MAX_PAIRS or less.
        if (pairs.m_128440_() > MAX_PAIRS) {
            // Over the limit: forget the oldest pairing other than this one.
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            for (String key : pairs.m_128431_()) {
                long at = pairs.m_128454_(key);
                // The current student is excluded so the pairing just stored always survives; on
                // equal times the first key seen wins, and 33 entries drop back to 32.
                if (at < oldestAt && !key.equals(student)) {
                    oldest = key;
                    oldestAt = at;
                }
            }
            if (oldest != null) pairs.m_128473_(oldest);
        }
        data.m_128365_("pairs", pairs);
    }

    private static final int MAX_PAIRS = 32;

    /** The count paid on the given day, 0 when the stored day is another one. */
    public static int paidToday(Player player, long day) {
        CompoundTag data = read(player);
        // A count stored for another day reads as 0 without being cleared.
        return data.m_128454_("day") == day ? data.m_128451_("paidToday") : 0;
    }

    public static void addPaidToday(Player player, long day) {
        CompoundTag data = write(player);
        // A new day resets the count before the increment, e.g. stored day 5 with 3 paid, then a
        // call for day 6 stores day 6 with 1.
        if (data.m_128454_("day") != day) {
            data.m_128356_("day", day);
            data.m_128405_("paidToday", 0);
        }
        data.m_128405_("paidToday", data.m_128451_("paidToday") + 1);
    }

    /** When she last guided, 0 if never. */
    public static long guidedAt(Player player) {
        return read(player).m_128454_("guidedAt");
    }

    public static void setGuidedAt(Player player, long now) {
        write(player).m_128356_("guidedAt", now);
    }

    // endregion

    // region Dishes

    public static List<String> dishes(Player player) {
        ListTag list = read(player).m_128437_("dishes", Tag.TAG_STRING);
        List<String> out = new ArrayList<>(list.size());
        // Copies into a new list, so changes to the returned list are not stored.
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    public static int dishCount(Player player) {
        return read(player).m_128437_("dishes", Tag.TAG_STRING).size();
    }

    public static boolean served(Player player, String creator) {
        ListTag list = read(player).m_128437_("dishes", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) if (list.m_128778_(i).equals(creator)) return true;
        return false;
    }

    /** Records a new dish; false if it was already served or the list is full. */
    public static boolean addDish(Player player, String creator) {
        // Checked through read first, so a duplicate creator returns false without creating the
        // record.
        if (served(player, creator)) return false;
        CompoundTag data = write(player);
        ListTag list = data.m_128437_("dishes", Tag.TAG_STRING);
        // Past MAX_DISHES, further creators are refused with false, the same result as a
        // duplicate.
        if (list.size() >= MAX_DISHES) return false;
        list.add(StringTag.m_129297_(creator));
        data.m_128365_("dishes", list);
        return true;
    }

    public static int feastPoints(Player player) {
        return read(player).m_128451_("feast");
    }

    public static void addFeastPoints(Player player, int points) {
        CompoundTag data = write(player);
        // Points are added as given, with no cap.
        data.m_128405_("feast", data.m_128451_("feast") + points);
    }

    /** The times of recent dishes. */
    public static long[] recentDishes(Player player) {
        // An absent key gives an empty array.
        return read(player).m_128467_("recent");
    }

    public static void setRecentDishes(Player player, long[] days) {
        write(player).m_128388_("recent", days);
    }

    private static final int MAX_DISHES = 160;

    // endregion

    // region Early finishes

    public static int early(Player player) {
        return read(player).m_128451_("early");
    }

    public static void addEarly(Player player) {
        CompoundTag data = write(player);
        data.m_128405_("early", data.m_128451_("early") + 1);
    }

    // endregion

    // region Post, visits and reports

    /** The universe she is posted to, 0 if none. */
    public static int post(Player player) {
        return read(player).m_128451_("post");
    }

    /** Records the post and when it was taken. */
    public static void setPost(Player player, int dimension, long now) {
        CompoundTag data = write(player);
        // Sets post and postAt together; touchPost later moves only postAt.
        data.m_128405_("post", dimension);
        data.m_128356_("postAt", now);
    }

    /** When she took the post. */
    public static long postAt(Player player) {
        return read(player).m_128454_("postAt");
    }

    /** Refreshes the post's timestamp. */
    public static void touchPost(Player player, long now) {
        write(player).m_128356_("postAt", now);
    }

    public static int visits(Player player) {
        return read(player).m_128451_("visits");
    }

    /** Visits since her last report. */
    public static int visitsSinceReport(Player player) {
        return read(player).m_128451_("visitsWeek");
    }

    public static void addVisit(Player player) {
        CompoundTag data = write(player);
        // Each visit counts toward the lifetime total and toward visits since the last report;
        // only addReport clears the latter.
        data.m_128405_("visits", Math.min(CAP, data.m_128451_("visits") + 1));
        data.m_128405_("visitsWeek", Math.min(CAP, data.m_128451_("visitsWeek") + 1));
    }

    public static int reports(Player player) {
        return read(player).m_128451_("reports");
    }

    /** When she last reported, 0 if never. */
    public static long reportAt(Player player) {
        return read(player).m_128454_("reportAt");
    }

    public static void setReportAt(Player player, long now) {
        // Moves reportAt without counting a report or resetting the visits since the report.
        write(player).m_128356_("reportAt", now);
    }

    /** Counts a report, stamps its time and restarts the visits since the report. */
    public static void addReport(Player player, long gameTime) {
        CompoundTag data = write(player);
        data.m_128405_("reports", Math.min(CAP, data.m_128451_("reports") + 1));
        data.m_128356_("reportAt", gameTime);
        // Only the visits since the report restart; lifetime visits are kept.
        data.m_128405_("visitsWeek", 0);
    }

    /** How often an art has been used. */
    public static int used(Player player, String creator) {
        return read(player).m_128469_("used").m_128451_(creator);
    }

    public static void addUsed(Player player, String creator) {
        CompoundTag data = write(player);
        CompoundTag used = data.m_128469_("used");
        // Each art name keys its own counter inside the used compound, which is put back so a
        // freshly made one is stored.
        used.m_128405_(creator, Math.min(CAP, used.m_128451_(creator) + 1));
        data.m_128365_("used", used);
    }

    // endregion
}

/*
 * Keeps a 0 to 100 balance value for each of 12 universes in overworld saved data, together with a
 * short log of recent changes. A stored value drifts back toward 50 at one point per hour, counted
 * from its last change. This is computed on each read, so add settles the drifted value before
 * applying a delta. Universes never changed read as 50 and are not saved.
 */
package com.cysator.divine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class UniverseBalance extends SavedData {
    private static final String NAME = "cysator_universe_balance";

    /**
     * Value that stored amounts drift toward, and the default for universes with no entry.
     */
    public static final double NEUTRAL = 50.0;

    public static final double MIN = 0.0;
    public static final double MAX = 100.0;

    private static final double DRIFT_PER_HOUR = 1.0;
    /**
     * One hour in milliseconds; drift uses wall-clock time, so it continues while the server is
     * offline.
     */
    private static final long HOUR = 3_600_000L;

    public enum Band {
        STARVED("starved"),
        WANING("waning"),
        STEADY("steady"),
        THRIVING("thriving"),
        OVERFLOWING("overflowing");

        private final String key;

        Band(String key) {
            this.key = key;
        }

        public String key() {
            return this.key;
        }
    }

    /**
     * Maximum log entries kept per universe; the oldest are removed first.
     */
    private static final int LOG_KEPT = 24;

    /**
     * The delta is the change actually applied after clamping, not the one requested.
     */
    public record Entry(long at, double delta, String reason, String who) {}

    /**
     * These three maps share universe keys 1 to 12. Save writes only the keys present in values,
     * so a log for a universe with no value would not be saved.
     */
    private final Map<Integer, Double> values = new LinkedHashMap<>();
    private final Map<Integer, Long> settled = new LinkedHashMap<>();
    private final Map<Integer, List<Entry>> logs = new LinkedHashMap<>();

    public static UniverseBalance get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(UniverseBalance::load, UniverseBalance::new, NAME);
    }

    private static int clean(int universe) {
        // Any universe number outside 1 to 12, such as 0 or 13, is treated as universe 7.
        return universe < 1 || universe > 12 ? 7 : universe;
    }

    /**
     * The current amount, with the drift toward neutral measured from the last settled change applied.
     * The drift is computed on read, so no ticking is needed.
     */
    public double value(int universe) {
        int u = clean(universe);
        double stored = this.values.getOrDefault(u, NEUTRAL);
        long then = this.settled.getOrDefault(u, 0L);
        // A settle time of 0 or less (never set) means no drift is applied.
        if (then <= 0L || stored == NEUTRAL) return stored;

        // A clock that went backwards counts as zero elapsed time. For example, a value of 80
        // settled 3 hours ago reads 77, and after 40 hours it is clamped at 50 rather than
        // crossing it.
        double hours = Math.max(0L, System.currentTimeMillis() - then) / (double) HOUR;
        double drift = DRIFT_PER_HOUR * hours;
        return stored > NEUTRAL
            ? Math.max(NEUTRAL, stored - drift)
            : Math.min(NEUTRAL, stored + drift);
    }

    /** Adds (or removes) balance and records the reason in the universe's log. */
    public double add(int universe, double delta, String reason, String who) {
        int u = clean(universe);
        // Drift is applied first, so the delta works on the current value and the new settle time
        // restarts the drift from there.
        double now = value(u);
        // A zero or NaN delta changes nothing and adds no log entry.
        if (delta == 0.0 || Double.isNaN(delta)) return now;

        // Clamps to 0 to 100. For example, 95 plus 10 stores 100 and logs a delta of 5.
        double next = Math.max(MIN, Math.min(MAX, now + delta));
        this.values.put(u, next);
        this.settled.put(u, System.currentTimeMillis());

        List<Entry> log = this.logs.computeIfAbsent(u, k -> new ArrayList<>());
        log.add(new Entry(System.currentTimeMillis(), next - now,
            reason == null ? "" : reason, who == null ? "" : who));
        while (log.size() > LOG_KEPT) log.remove(0);

        // Marks the data dirty so that the change is saved.
        this.m_77762_();
        return next;
    }

    public Band band(int universe) {
        double v = value(universe);
        // The lower bounds are inclusive: 20 falls in WANING, 60 is STEADY, and 60.5 is THRIVING.
        if (v < 20) return Band.STARVED;
        if (v < 40) return Band.WANING;
        if (v <= 60) return Band.STEADY;
        if (v <= 80) return Band.THRIVING;
        return Band.OVERFLOWING;
    }

    public List<Entry> log(int universe) {
        // Returns an unmodifiable copy, so callers cannot change the stored log.
        return List.copyOf(this.logs.getOrDefault(clean(universe), List.of()));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Integer, Double> e : this.values.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128405_("u", e.getKey());
            one.m_128347_("v", e.getValue());
            one.m_128356_("t", this.settled.getOrDefault(e.getKey(), 0L));

            ListTag log = new ListTag();
            for (Entry en : this.logs.getOrDefault(e.getKey(), List.of())) {
                CompoundTag m = new CompoundTag();
                m.m_128356_("at", en.at());
                m.m_128347_("d", en.delta());
                m.m_128359_("r", en.reason());
                m.m_128359_("w", en.who());
                log.add(m);
            }
            one.m_128365_("log", log);
            list.add(one);
        }
        tag.m_128365_("universes", list);
        return tag;
    }

    public static UniverseBalance load(CompoundTag tag) {
        UniverseBalance made = new UniverseBalance();
        // Type 10 selects compound entries; entries of any other type are skipped.
        ListTag list = tag.m_128437_("universes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            // Saved universe numbers are normalised the same way as live ones, so an out-of-range
            // key merges into universe 7. If keys repeat, the later entry wins.
            int u = clean(one.m_128451_("u"));
            // Stored values are clamped again on load in case the saved data holds something out
            // of range.
            made.values.put(u, Math.max(MIN, Math.min(MAX, one.m_128459_("v"))));
            made.settled.put(u, one.m_128454_("t"));

            List<Entry> log = new ArrayList<>();
            ListTag moves = one.m_128437_("log", 10);
            for (int j = 0; j < moves.size(); j++) {
                CompoundTag m = moves.m_128728_(j);
                log.add(new Entry(m.m_128454_("at"), m.m_128459_("d"),
                    m.m_128461_("r"), m.m_128461_("w")));
            }
            made.logs.put(u, log);
        }
        return made;
    }
}

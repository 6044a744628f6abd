/* Stand-in for Minecraft (net.minecraft.stats), which cannot be had here: statistics as plain counters. */
package net.minecraft.stats;

/** One statistic: a kind and a value (e.g. custom / play_time). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }

    @Override public String toString() { return "Stat[" + value + "]"; }
}

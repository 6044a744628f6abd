/* Stand-in for Minecraft (net.minecraft.stats), which cannot be had here: statistics as plain counters. */
package net.minecraft.stats;

/** A server player's statistics. */
public class ServerStatsCounter extends StatsCounter {
}

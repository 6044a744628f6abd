/* Stand-in for Minecraft (net.minecraft.stats), which cannot be had here: statistics as plain counters. */
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    /** The custom statistics, named by id. */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    /** Ticks played. */
    public static final ResourceLocation f_144255_ = new ResourceLocation("minecraft", "play_time");
}

/* Stand-in for Minecraft (net.minecraft.util.profiling), which cannot be had here: a profiler that records nothing. */
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}

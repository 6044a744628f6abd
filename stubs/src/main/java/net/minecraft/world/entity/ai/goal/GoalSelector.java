/* Stand-in for Minecraft (net.minecraft.world.entity.ai.goal), which cannot be had here: a mob's goals by priority (kept, not run). */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    public record Entry(int priority, Goal goal) {}
    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { goals.add(new Entry(priority, goal)); }
}

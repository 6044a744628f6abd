/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.skills), which cannot be had here:
   one skill a player owns (name, level, max level, on/off). */
package com.dragonminez.common.stats.skills;

public class Skill {
    private final String name;
    private int level, maxLevel;
    private boolean active;

    public Skill(String name, int level, int maxLevel) {
        this.name = name;
        this.level = level;
        this.maxLevel = maxLevel;
    }

    public String getName() { return name; }
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getMaxLevel() { return maxLevel; }
    public void setMaxLevel(int v) { maxLevel = v; }
    public boolean isActive() { return active; }
    public void setActive(boolean v) { active = v; }
}

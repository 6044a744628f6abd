/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.skills), which cannot be had here:
   the skills a player owns, by name, saved as NBT. */
package com.dragonminez.common.stats.skills;

import com.dragonminez.common.config.ConfigManager;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Skills {
    private final Map<String, Skill> skills = new LinkedHashMap<>();

    public Map<String, Skill> getAllSkills() { return skills; }
    public Skill getSkill(String name) { return skills.get(name); }
    public boolean hasSkill(String name) { return skills.containsKey(name); }
    /** The skill's level; 0 when the player does not own it. */
    public int getSkillLevel(String name) { Skill s = skills.get(name); return s == null ? 0 : s.getLevel(); }
    public int getMaxSkillLevel(String name) { Skill s = skills.get(name); return s == null ? 0 : s.getMaxLevel(); }
    /** Sets the level, adding the skill when missing with the max level of its costs in the skills configuration
        (the max level grows to at least the level). */
    public void setSkillLevel(String name, int level) {
        Skill s = skills.computeIfAbsent(name, n -> {
            var costs = ConfigManager.getSkillsConfig().getSkillCosts(n);
            return new Skill(n, 0, costs == null ? 0 : costs.getCosts().size());
        });
        s.setLevel(level);
        if (s.getMaxLevel() < level) s.setMaxLevel(level);
    }
    /** Adds the skill at level 0 with the given max level when the player does not own it yet. */
    public void registerDefaultSkill(String name, int maxLevel) { skills.computeIfAbsent(name, n -> new Skill(n, 0, maxLevel)); }
    public void removeSkill(String name) { skills.remove(name); }
    public boolean isSkillActive(String name) { Skill s = skills.get(name); return s != null && s.isActive(); }
    public void setSkillActive(String name, boolean active) { Skill s = skills.get(name); if (s != null) s.setActive(active); }
    public boolean isUnlockedAtLevel(String name, int level) { return getSkillLevel(name) >= level; }
    public void refreshNonFormSkillMaxLevels() { }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        skills.forEach((k, s) -> {
            CompoundTag st = new CompoundTag();
            st.m_128405_("Level", s.getLevel()); st.m_128405_("MaxLevel", s.getMaxLevel()); st.m_128379_("Active", s.isActive());
            t.m_128365_(k, st);
        });
        return t;
    }
    public void load(CompoundTag t) {
        skills.clear();
        for (String k : t.m_128431_()) {
            CompoundTag st = t.m_128469_(k);
            Skill s = new Skill(k, st.m_128451_("Level"), st.m_128451_("MaxLevel"));
            s.setActive(st.m_128471_("Active"));
            skills.put(k, s);
        }
    }
}

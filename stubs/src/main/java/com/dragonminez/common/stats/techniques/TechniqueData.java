/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.techniques), which cannot be had here:
   a technique (id, name key, author, damage multiplier, cooldown), saved as NBT. */
package com.dragonminez.common.stats.techniques;

import net.minecraft.nbt.CompoundTag;

public class TechniqueData {
    private String id = "", name = "", author = "";
    private float damageMultiplier = 1.0f;
    private int cooldown;

    public String getId() { return id; }
    public void setId(String v) { id = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getAuthor() { return author; }
    public void setAuthor(String v) { author = v; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public void setDamageMultiplier(float v) { damageMultiplier = v; }
    public int getCooldown() { return cooldown; }
    public void setCooldown(int v) { cooldown = v; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Type", getClass().getSimpleName());
        t.m_128359_("Id", id); t.m_128359_("Name", name); t.m_128359_("Author", author);
        t.m_128350_("DamageMultiplier", damageMultiplier); t.m_128405_("Cooldown", cooldown);
        return t;
    }
    public void load(CompoundTag t) {
        id = t.m_128461_("Id"); name = t.m_128461_("Name"); author = t.m_128461_("Author");
        damageMultiplier = t.m_128457_("DamageMultiplier"); cooldown = t.m_128451_("Cooldown");
    }
}

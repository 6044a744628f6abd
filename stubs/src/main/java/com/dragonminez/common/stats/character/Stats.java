/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.stats.character), which cannot be had here:
   one holder of a player's character data, saved as NBT. */
package com.dragonminez.common.stats.character;

import net.minecraft.nbt.CompoundTag;

public class Stats {
    public static final int START = 5;
    private final Runnable vitalitySet;
    private int strength = START, strikePower = START, resistance = START, vitality = START, kiPower = START, energy = START;

    public Stats(Runnable vitalitySet) { this.vitalitySet = vitalitySet; }

    public int getStrength() { return strength; }
    public void setStrength(int v) { strength = v; }
    public int getStrikePower() { return strikePower; }
    public void setStrikePower(int v) { strikePower = v; }
    public int getResistance() { return resistance; }
    public void setResistance(int v) { resistance = v; }
    public int getVitality() { return vitality; }
    public void setVitality(int v) { vitality = v; vitalitySet.run(); }
    public int getKiPower() { return kiPower; }
    public void setKiPower(int v) { kiPower = v; }
    public int getEnergy() { return energy; }
    public void setEnergy(int v) { energy = v; }
    public int getTotalStats() { return strength + strikePower + resistance + vitality + kiPower + energy; }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("STR", strength); t.m_128405_("SKP", strikePower); t.m_128405_("RES", resistance);
        t.m_128405_("VIT", vitality); t.m_128405_("PWR", kiPower); t.m_128405_("ENE", energy);
        return t;
    }
    public void load(CompoundTag t) {
        if (!t.m_128441_("STR")) return;
        strength = t.m_128451_("STR"); strikePower = t.m_128451_("SKP"); resistance = t.m_128451_("RES");
        vitality = t.m_128451_("VIT"); kiPower = t.m_128451_("PWR"); energy = t.m_128451_("ENE");
    }
}

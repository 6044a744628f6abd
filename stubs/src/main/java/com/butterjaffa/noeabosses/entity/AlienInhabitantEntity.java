/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.entity), which cannot be had here: a native of a generated world, with its look and battle power. */
package com.butterjaffa.noeabosses.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AlienInhabitantEntity extends PathfinderMob {
    private long appearanceSeed;
    private int style;
    private int battlePower = 5;

    public AlienInhabitantEntity(EntityType<? extends AlienInhabitantEntity> type, Level level) {
        super(type, level);
    }

    /** Sets the look: a seed for its features and one of four styles. */
    public void appearance(long seed, int style) {
        this.appearanceSeed = seed;
        this.style = style;
    }

    public long appearanceSeed() { return appearanceSeed; }

    public int style() { return style; }

    public void setBattlePower(int power) { this.battlePower = power; }

    public int getBattlePower() { return battlePower; }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        appearanceSeed = tag.m_128454_("AppearanceSeed");
        style = tag.m_128451_("Style");
        battlePower = tag.m_128451_("BattlePower");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("AppearanceSeed", appearanceSeed);
        tag.m_128405_("Style", style);
        tag.m_128405_("BattlePower", battlePower);
    }
}

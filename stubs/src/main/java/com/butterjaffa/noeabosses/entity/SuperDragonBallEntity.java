/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.entity), which cannot be had here: a super dragon ball lying in deep space, with its star number. */
package com.butterjaffa.noeabosses.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SuperDragonBallEntity extends Entity {
    private int star;

    public SuperDragonBallEntity(EntityType<? extends SuperDragonBallEntity> type, Level level) {
        super(type, level);
    }

    public int getStar() { return star; }

    public void configureStar(int star) { this.star = star; }

    @Override
    public void m_7378_(CompoundTag tag) { star = tag.m_128451_("Star"); }

    @Override
    public void m_7380_(CompoundTag tag) { tag.m_128405_("Star", star); }

    @Override
    public void m_8119_() { super.m_8119_(); }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   a master (teacher) NPC with its name. */
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class MastersEntity extends PathfinderMob {
    protected String masterName = "";

    public MastersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() { return Mob.m_21552_(); }

    public String getMasterName() { return masterName; }
    public void setMasterName(String v) { masterName = v == null ? "" : v; }
}

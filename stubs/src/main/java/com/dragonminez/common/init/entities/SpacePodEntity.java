/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   the space pod a player rides (a mob with no AI of its own) (its hatch open or shut, saved with the entity). */
package com.dragonminez.common.init.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SpacePodEntity extends Mob {
    private boolean openNave;

    public SpacePodEntity(EntityType<? extends SpacePodEntity> type, Level level) {
        super(type, level);
    }

    public boolean isOpenNave() { return openNave; }
    public boolean isOpen() { return openNave; }
    public void setOpenNave(boolean v) { openNave = v; }

    @Override
    protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); openNave = tag.m_128471_("OpenNave"); }
    @Override
    protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("OpenNave", openNave); }

    /** travel: the pod moves as a mob does. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) { super.m_7023_(input); }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init.entities), which cannot be had here:
   the space pod a player rides (a mob with no AI of its own) (its hatch open or shut, saved with the entity); a right-click boards it. */
package com.dragonminez.common.init.entities;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenSpacePodScreenS2C;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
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

    /** interact: a right-click boards the pod, and its screen opens for the one sitting in it. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer pilot) || pilot.m_20202_() != this && !pilot.m_20329_(this)) return InteractionResult.PASS;
        NetworkHandler.sendToPlayer(new OpenSpacePodScreenS2C(), pilot);
        return InteractionResult.SUCCESS;
    }

    /** travel: the pod moves as a mob does. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) { super.m_7023_(input); }
}

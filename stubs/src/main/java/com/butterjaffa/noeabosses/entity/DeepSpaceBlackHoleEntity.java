/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.entity), which cannot be had here: a black hole in deep space, with the reach of its pull. */
package com.butterjaffa.noeabosses.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DeepSpaceBlackHoleEntity extends Entity {
    /** Within this many blocks a black hole pulls. */
    public static final double PULL_RADIUS = 400.0;
    /** The drawn radius of its horizon. */
    public static final double VISUAL_RADIUS = 60.0;

    public DeepSpaceBlackHoleEntity(EntityType<? extends DeepSpaceBlackHoleEntity> type, Level level) {
        super(type, level);
    }

    public static double pullRadius() { return PULL_RADIUS; }

    public static double visualRadius() { return VISUAL_RADIUS; }

    /** Noea's drain of a player held by the pull: ki and stamina fall by the pull's strength; inside the horizon the player dies. */
    protected void drainPlayer(net.minecraft.server.level.ServerPlayer player, double distance, double strength) {
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player).ifPresent(data -> {
            data.getResources().removeEnergy((float) (data.getMaxEnergy() * strength * 0.05));
            data.getResources().removeStamina((float) (data.getMaxStamina() * strength * 0.05));
        });
        if (distance <= VISUAL_RADIUS) player.m_6469_(player.m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    @Override
    public void m_8119_() { super.m_8119_(); }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.server.events.players.actionmode), which cannot be had here: the action
   key in racial mode: a Majin absorbs the living entity under the crosshair within reach (the other races' skills are not
   rebuilt here). */
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.IActionModeHandler;
import com.dragonminez.server.util.RacialSkillLogic;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class RacialModeHandler implements IActionModeHandler {
    /** How far the racial skill reaches, in blocks. */
    private static final double REACH = 5.0;

    @Override
    public void performAction(ServerPlayer player, StatsData data) {
        if (!"majin".equals(data.getCharacter().getRace())) return;
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(REACH));
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_(), REACH * REACH);
        if (hit != null) RacialSkillLogic.handleMajinAbsorption(player, data, (LivingEntity) hit.m_82443_());
    }
}

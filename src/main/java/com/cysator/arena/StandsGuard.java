/*
 * Locks one fixed box of blocks in the NullRealm dimension against player edits and explosions.
 * Breaking and placing are cancelled for anyone below permission level 2. Explosions still go off,
 * but the protected positions are removed from their affected-block list.
 */
package com.cysator.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class StandsGuard {

    /**
     * Bounds are inclusive, so the box is 39 blocks on X and Z (160..198, 52..90) and 42 blocks
     * tall (135..176).
     */
    private static final int X0 = 160, Y0 = 135, Z0 = 52;
    private static final int X1 = 198, Y1 = 176, Z1 = 90;

    private StandsGuard() {}

    private static boolean isProtected(Level level, BlockPos at) {
        return level.m_46472_() == NullRealm.DIMENSION
            && at.m_123341_() >= X0 && at.m_123341_() <= X1
            && at.m_123342_() >= Y0 && at.m_123342_() <= Y1
            && at.m_123343_() >= Z0 && at.m_123343_() <= Z1;
    }

    @SubscribeEvent
    public static void dismantle(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || !isProtected(level, event.getPos())) return;
        // Players with permission level 2 or higher may break blocks; a break without a server
        // player is always cancelled.
        if (event.getPlayer() instanceof ServerPlayer player && player.m_20310_(2)) return;
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The true flag shows the text on the action bar instead of in chat.
            player.m_5661_(Component.m_237113_("The king's seat is not part of the fight."), true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || !isProtected(level, event.getPos())) return;
        // Placement by anything that is not a permitted server player, including other entities,
        // is refused.
        if (event.getEntity() instanceof ServerPlayer player && player.m_20310_(2)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void blast(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_46472_() != NullRealm.DIMENSION) return;
        event.getAffectedBlocks().removeIf(at -> isProtected(event.getLevel(), at));
    }
}

/*
 * Freezes the blocks inside the ring of the currently active match. guarded asks Guard for the
 * active match and checks both the dimension and whether the block's centre lies inside the ring.
 * The break, place and explosion handlers run at highest priority and cancel the event or drop
 * guarded positions. With no active match nothing is protected.
 */
package com.cysator.arena.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class BuildGuard {

    private BuildGuard() {}

    static boolean guarded(Level level, BlockPos at) {
        Match active = Guard.active();
        if (active == null || level == null || at == null) return false;
        Ring ring = active.ring();
        if (!level.m_46472_().equals(ring.level())) return false;
        // Tests the block's centre point, so a block counts as guarded when its midpoint lies in
        // the ring's shape.
        return ring.contains(new Vec3(
            at.m_123341_() + 0.5,
            at.m_123342_() + 0.5,
            at.m_123343_() + 0.5));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Uses the breaking player's level rather than the event's level.
        if (guarded(event.getPlayer().m_9236_(), event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (guarded(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplode(ExplosionEvent.Detonate event) {
        // Returns early so that no per-block checks run while no match is active.
        if (Guard.active() == null) return;
        event.getAffectedBlocks().removeIf(
            at -> guarded(event.getLevel(), at));
    }
}

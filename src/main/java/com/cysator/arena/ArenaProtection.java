/*
 * Refuses block breaking and placing by non-operator players at positions that ArenaSpawnGuard
 * reports as inside the dimension's recorded arena. It also strips arena positions from an
 * explosion's list of affected blocks. The break and place handlers share one decision, refuses,
 * and differ only in which entity they read and which message they send. Until
 * ArenaSpawnGuard.remember has recorded a footprint for the dimension, none of these handlers
 * refuses anything.
 */
package com.cysator.arena;

import com.cysator.CysaTor;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the arena intact.
 *
 * <p>A player who breaks or places a block inside a known arena footprint is refused, and an
 * explosion is kept off the arena's blocks. Operators are not refused.
 *
 * <p>Where an arena is comes from {@link ArenaSpawnGuard}; nothing outside an arena is refused.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaProtection {

    private ArenaProtection() {}

    /**
     * Is a change at a position inside an arena refused for this kind of player?
     */
    public static boolean refuses(boolean insideArena, boolean operator) {
        // Only the pair (inside, not operator) is refused. For example, insideArena true with
        // operator true gives false, so an operator may still edit the arena.
        return insideArena && !operator;
    }

    private static boolean operator(Entity who) {
        // An entity that is not a server player counts as not an operator, and so does a null one.
        // A non-player placer inside the arena is therefore refused.
        return who instanceof ServerPlayer player && player.m_20310_(2);
    }

    private static void say(Entity who, String what) {
        // Non-player entities get no message, but the refusal still stands.
        if (who instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(what).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Highest priority puts the cancellation in place before lower-priority listeners on this
     * event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The footprint lookup needs a ServerLevel, so any other level passes untouched.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!refuses(ArenaSpawnGuard.inside(level, event.getPos()), operator(event.getPlayer()))) return;
        event.setCanceled(true);
        say(event.getPlayer(), "The arena is not yours to break.");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!refuses(ArenaSpawnGuard.inside(level, event.getPos()), operator(event.getEntity()))) return;
        event.setCanceled(true);
        say(event.getEntity(), "The arena is not yours to build on.");
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        int before = event.getAffectedBlocks().size();
        // Only the affected-block list shrinks, so blocks outside the arena are still destroyed by
        // the same explosion.
        event.getAffectedBlocks().removeIf(at -> ArenaSpawnGuard.inside(level, at));
        // kept counts the removed positions. For example, 40 affected blocks with 12 inside the
        // arena leaves 28 in the list and logs 12.
        int kept = before - event.getAffectedBlocks().size();
        if (kept > 0) {
            CysaTor.LOGGER.debug("[Arena] an explosion at {} was kept off {} arena blocks.",
                    BlockPos.m_274446_(event.getExplosion().getPosition()).m_123344_(), kept);
        }
    }
}

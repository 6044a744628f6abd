/*
 * Uses entity tags for two tasks. Right-click interactions with entities tagged
 * "cysator.publikum" are cancelled unless the entity is also tagged "cysator.zeno". On the
 * server, every entity tagged "cysator.zeno" turns every INTERVAL ticks to face the nearest
 * player within VIEW_RANGE.
 */
package com.cysator.arena;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps players from interacting with audience figures, and turns Zeno towards
 * the nearest player.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SpectatorUpkeep {

    /** How far Zeno looks for a player. */
    private static final double VIEW_RANGE = 48;

    /** Zeno's facing is updated every this many ticks. */
    private static final int INTERVAL = 4;

    private SpectatorUpkeep() {
    }

    @SubscribeEvent
    public static void doNotTouch(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        // An entity tagged "cysator.zeno" stays interactive even when it also carries the
        // audience tag.
        if (target.m_19880_().contains("cysator.publikum")
                && !target.m_19880_().contains("cysator.zeno")) {
            event.setCanceled(true);
            // Setting FAIL along with the cancel reports the interaction as failed, not merely
            // skipped.
            event.setCancellationResult(InteractionResult.FAIL);
        }

    }

    @SubscribeEvent
    public static void zenoWatches(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        Level level = living.m_9236_();
        // The check runs only where m_5776_ is false, only for the zeno tag, and only on ticks
        // where f_19797_ is a multiple of 4.
        if (level.m_5776_() || !living.m_19880_().contains("cysator.zeno") || living.f_19797_ % INTERVAL != 0)
            return;
        // A null result, meaning no player in range, leaves the current facing unchanged.
        Player player = level.m_45930_(living, VIEW_RANGE);
        if (player == null) return;
        // Yaw towards the nearest player, set on body and head alike.
        float yawAngle = (float) (Mth.m_14136_(
                player.m_20189_() - living.m_20189_(),
                player.m_20185_() - living.m_20185_()) * (180.0 / Math.PI)) - 90.0F;
        living.m_146922_(yawAngle);
        living.m_5616_(yawAngle);
        living.m_5618_(yawAngle);
    }
}

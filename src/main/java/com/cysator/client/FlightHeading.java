/*
 * Every client tick at END, for each player in the world, the movement from the previous to the
 * current position is normalized and negated to give a backward direction. Each new direction is
 * blended a quarter of the way into the stored one. Ids not updated for 40 ticks are dropped, and
 * both maps are emptied when there is no world. back returns the smoothed vector or the caller's
 * fallback.
 */
package com.cysator.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a smoothed backward direction of travel for every player, taken from
 * hitbox movement each tick, for placing flight particles.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class FlightHeading {

    /** Share of the new direction blended in each tick. */
    private static final double SMOOTHING = 0.25;
    /**
     * Threshold below which a tick's movement is ignored, so a player who stops keeps their last
     * direction rather than getting a zero vector.
     */
    private static final double MOVING = 1.0e-8;
    private static final int FORGET_AFTER = 40;

    /**
     * Unit backward direction per entity id; SEEN holds the game time it was last updated.
     */
    private static final Map<Integer, Vec3> BACK = new HashMap<>();
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    private FlightHeading() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            BACK.clear();
            SEEN.clear();
            return;
        }

        long time = mc.f_91073_.m_46467_();
        for (Player player : mc.f_91073_.m_6907_()) {
            Vec3 movement = new Vec3(
                    player.m_20185_() - player.f_19854_,
                    player.m_20186_() - player.f_19855_,
                    player.m_20189_() - player.f_19856_);
            if (movement.m_82556_() <= MOVING) continue;

            Vec3 instant = movement.m_82541_().m_82490_(-1.0);
            int id = player.m_19879_();
            Vec3 previous = BACK.get(id);
            // Example: previous (1,0,0) and instant (0,0,1) blend to (0.75,0,0.25), which is
            // stored normalized as about (0.949,0,0.316).
            Vec3 smoothed = previous == null ? instant : previous.m_82549_(instant.m_82546_(previous).m_82490_(SMOOTHING));
            // Guards the normalize against a near-zero blend by storing the instant direction
            // instead.
            BACK.put(id, smoothed.m_82556_() <= MOVING ? instant : smoothed.m_82541_());
            SEEN.put(id, time);
        }
        // Pruning runs over SEEN and drops the matching BACK entry, so both maps keep the same
        // ids.
        SEEN.entrySet().removeIf(entry -> {
            boolean stale = time - entry.getValue() > FORGET_AFTER;
            if (stale) BACK.remove(entry.getKey());
            return stale;
        });
    }

    public static Vec3 back(Player player, Vec3 instantFallback) {
        Vec3 smoothed = BACK.get(player.m_19879_());
        return smoothed != null ? smoothed : instantFallback;
    }
}

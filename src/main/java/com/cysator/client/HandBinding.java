/*
 * Each frame, keeps the local player's charging ki blasts and waves at the hand positions that
 * HandProbe recorded. everyFrame filters by the player's current charging technique, walks the
 * level's entities, and passes those that belong to the player to handFor. handFor picks a point
 * from one hand or both hands and offsets it by the ball's visible radius. TWO_HANDED remembers
 * the choice per entity id until the entity stops belonging or no bound technique is charging.
 */
package com.cysator.client;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

//Keeps the local player's charging ki attacks at their hands.
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class HandBinding {

    /**
     * Entity id to whether that projectile sits between both hands; the decision is made once and
     * kept.
     */
    private static final Map<Integer, Boolean> TWO_HANDED = new ConcurrentHashMap<>();

    /**
     * Technique ids that get bound to the hands; all others are left alone.
     */
    private static final Set<String> BOUND = Set.of(
            "eraser_cannon",
            "final_spirit_cannon",
            "buster_cannon",
            "death_cannon",
            "explosive_demon_wave",
            "final_shine_attack",
            "omega_blaster",
            "power_blitz",
            "photon_flash"
    );

    private HandBinding() {}

    //This happens every frame.
    @SubscribeEvent
    public static void everyFrame(RenderLevelStageEvent e) {
        // The event fires for several stages, so this filter makes the body run once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        String loaded = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map((StatsData stats) -> stats.getTechniques().getChargingTechniqueId())
                .orElse(null);
        // With no bound technique charging, every remembered hand choice is dropped.
        if (loaded == null || loaded.isEmpty() || !BOUND.contains(loaded)) {
            TWO_HANDED.clear();
            return;
        }

        HandProbe.Measurement m = HandProbe.measurement(player);
        // Null until HandProbe has stored a measurement for this player.
        if (m == null) return;

        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!belongs(entity, player)) {
                forget(entity);
                continue;
            }
            Vec3 target = handFor(entity, m, player.m_20154_());
            // A hand point more than 2.5 blocks from the body centre is ignored, and the entity
            // stays where it is.
            if (target != null && target.m_82554_(m.bodyCenter()) > 2.5) {
                target = null;
            }
            if (target != null) {
                entity.m_6027_(target.f_82479_, target.f_82480_, target.f_82481_);
            }
        }
    }

    //The size of a ki ball that you can actually see.
    private static double visibleRadius(KiBlastEntity ball) {
        // Shape factor by render type: 4 → 0.15, 7 → 2.0, 9 → 1.0, else 0.5.
        double shapeiu = switch (ball.getKiRenderType()) {
            case 4  -> 0.15;
            case 7  -> 2.0;
            case 9  -> 1.0;
            default -> 0.5;
        };
        float castTime = ball.getCastTime();
        // Grows with f_19797_ over the cast time, up to 1; a cast time of 0.1 or less counts as
        // full size and avoids dividing by near zero. Size 2, factor 0.5, cast 20 and f_19797_ 10
        // give 2 × 0.5 × 0.5 × 0.5 = 0.25.
        double share = castTime > 0.1f ? Math.min(1.0, ball.f_19797_ / castTime) : 1.0;
        return Math.max(0.0, ball.getSize() * shapeiu * share * 0.5);
    }

    private static void forget(Entity projectile) {
        TWO_HANDED.remove(projectile.m_19879_());
    }

    /**
     * True only for an unfired blast or wave owned by this player with a bound technique id.
     */
    private static boolean belongs(Entity entity, LocalPlayer player) {
        if (entity instanceof KiWaveEntity waveEntity) {
            return !waveEntity.isFiring()
                    && player.equals(waveEntity.m_19749_())
                    && BOUND.contains(waveEntity.getTechniqueId());
        }
        if (entity instanceof KiBlastEntity ball) {
            return !ball.isFiring()
                    && player.equals(ball.m_19749_())
                    && BOUND.contains(ball.getTechniqueId());
        }
        return false;
    }

    //The point of the hand where the blast should sit.
    private static Vec3 handFor(Entity projectile, HandProbe.Measurement m, Vec3 look) {
        Vec3 r = m.right();
        Vec3 l = m.left();
        // With only one hand known, that hand is used as is.
        if (r == null && l == null) return null;
        if (r == null) return l;
        if (l == null) return r;

        // Decided on the first frame an entity is seen: hands closer than 0.75 mean the midpoint
        // is used; otherwise the right hand is used.
        boolean bothSides = TWO_HANDED
                .computeIfAbsent(projectile.m_19879_(), ignored -> r.m_82554_(l) < 0.75)
                .booleanValue();

        Vec3 point = bothSides ? r.m_82549_(l).m_82490_(0.5) : r;
        double head = m.bodyCenter().f_82480_ + 0.9;
        boolean aboveHead = point.f_82480_ > head;

        if (projectile instanceof KiBlastEntity ball) {
            double radius = visibleRadius(ball);
            if (aboveHead) {
                point = point.m_82520_(0, radius, 0);
            } else {
                // Pushes a ball out from the body centre by its radius; a point almost on the
                // centre has no direction to push along, so it is skipped.
                Vec3 outward = point.m_82546_(m.bodyCenter());
                if (outward.m_82556_() > 1.0e-4) {
                    point = point.m_82549_(outward.m_82541_().m_82490_(radius));
                }
            }
        }

        if (aboveHead) {
            // Above the head, the point is centred over the body on x and z.
            point = new Vec3(m.bodyCenter().f_82479_, point.f_82480_, m.bodyCenter().f_82481_);
        }
        return point;
    }

}

/*
 * Gives ki blast balls the render type and cast time of a reference ball, chosen by technique id.
 * Balls are queued through observe when they join a server level, and the queue is walked at the
 * end of every server level tick. Each ball leaves the queue when it is gone or firing, when its
 * id is still empty after the patience runs out, or once its id has been looked up. The map holds
 * its keys weakly, so entries do not keep entities alive.
 */
package com.cysator.technique;

import com.cysator.CysaTor;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class BallAppearance {

    /**
     * name is used only in the log message; renderType and castTime are the values copied onto the
     * ball.
     */
    private record ModelSource(String name, int renderType, int castTime) {}

    private static final ModelSource DEATH_BALL = new ModelSource("death_ball", 7, 60);
private static final ModelSource GENKIDAMA = new ModelSource("spiritbomb", 5, 100);

    // Techniques that borrow the render type and cast time of a reference ball.
    private static final Map<String, ModelSource> REFERENCE_FORM = Map.ofEntries(
            Map.entry("vanishing_ball", DEATH_BALL),
            Map.entry("supercharged_death_ball", DEATH_BALL),
            Map.entry("golden_death_ball", DEATH_BALL),
            Map.entry("beerus_ball", DEATH_BALL),
            Map.entry("negative_karma_ball", DEATH_BALL),
            Map.entry("revenge_death_ball", DEATH_BALL),
            Map.entry("spiritbomb_super", GENKIDAMA)
    );

    /**
     * The counter starts at 0 and is compared before it is raised, so a ball gets four empty-id
     * ticks: 0, 1 and 2 are raised, and at 3 it is dropped.
     */
    private static final int PATIENCE = 3;

    /**
     * The value is the number of ticks a ball has been seen without a technique id.
     */
    private static final Map<KiBlastEntity, Integer> WAITING = new WeakHashMap<>();

    private BallAppearance() {}

    public static void observe(KiBlastEntity ball) {

        // Observing the same ball again resets its counter to 0.
        WAITING.put(ball, 0);
    }

    @SubscribeEvent
    public static void everyTick(TickEvent.LevelTickEvent event) {
        // The map is shared by all levels, so each server level's tick skips balls of other levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel) || WAITING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<KiBlastEntity, Integer>> it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<KiBlastEntity, Integer> entry = it.next();
            KiBlastEntity ball = entry.getKey();
            if (ball == null || !ball.m_6084_() || ball.isFiring()) {

                it.remove();
                continue;
            }
            if (ball.m_9236_() != event.level) {
                continue;
            }
            String id = ball.getTechniqueId();
            if (id == null || id.isEmpty()) {
                // The technique id may arrive a few ticks late; give up after PATIENCE ticks.
                if (entry.getValue() >= PATIENCE) {

                    it.remove();
                } else {
                    entry.setValue(entry.getValue() + 1);
                }
                continue;
            }
            // Removed before align, so a ball is aligned at most once per observe, and ids missing
            // from REFERENCE_FORM are simply dropped.
            it.remove();
            align(ball, id);
        }
    }

    /**
     * For example, "beerus_ball" maps to DEATH_BALL, so the ball gets render type 7 and cast time
     * 60.
     */
    private static void align(KiBlastEntity ball, String id) {
        ModelSource source = REFERENCE_FORM.get(id);
        if (source == null) {

            return;
        }
        int beforeType = ball.getKiRenderType();
        int beforeTime = ball.getCastTime();
        // Nothing is written or logged when both values already match.
        if (beforeType == source.renderType() && beforeTime == source.castTime()) {
            return;
        }
        ball.setKiRenderType(source.renderType());
        ball.setCastTime(source.castTime());
        CysaTor.LOGGER.info(
                "[Technique] {} now looks like {}: render type {} instead of {}, cast time {} instead of {}.",
                id, source.name(), source.renderType(), beforeType, source.castTime(), beforeTime);
    }
}

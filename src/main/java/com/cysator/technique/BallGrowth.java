/*
 * Keeps a charging ki blast ball sitting on a hand point while it grows. Balls observed on joining
 * a server level are walked at the end of every server level tick. The first pass resolves the
 * hand point from the technique id, retrying while the id is empty. Every later tick sets the cast
 * offsets with the vertical value raised by the ball's current radius. This continues until the
 * ball is gone or starts firing. The radius depends on render type and cast time, the same fields
 * BallAppearance may change.
 */
package com.cysator.technique;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class BallGrowth {

    /**
     * Offsets {x, y, z} passed to setCastOffsets; only y is raised by the radius. Ids missing here
     * are dropped from watching.
     */
    private static final Map<String, float[]> HAND_POINT = Map.of(

            "spiritbomb_super", new float[] {0.0F, 1.03F, 0.0F},

            "finish_buster", new float[] {0.0F, 1.05F, 0.0F},

            "negative_karma_ball", new float[] {0.0F, 0.75F, 1.2F},

            "eraser_cannon", new float[] {-0.58F, -0.04F, 0.4F}
            );

    private static final int PATIENCE = 3;

    private static final Map<KiBlastEntity, Entry> WATCHED = new WeakHashMap<>();

    /**
     * hand stays null until the id resolves, which is what makes the id lookup run only once.
     * waited counts empty-id ticks.
     */
    private static final class Entry {
        float[] hand;
        int waited;
        int lastTick = -1;
    }

    private BallGrowth() {}

    public static void observe(KiBlastEntity ball) {
        WATCHED.put(ball, new Entry());
    }

    @SubscribeEvent
    public static void everyTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel) || WATCHED.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<KiBlastEntity, Entry>> it = WATCHED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<KiBlastEntity, Entry> mapEntry = it.next();
            KiBlastEntity ball = mapEntry.getKey();
            Entry entry = mapEntry.getValue();
            if (ball == null || !ball.m_6084_() || ball.isFiring()) {
                it.remove();
                continue;
            }
            if (entry.hand == null) {
                String id = ball.getTechniqueId();
                if (id == null || id.isEmpty()) {
                    if (entry.lastTick == ball.f_19797_) {
                        continue;
                    }
                    entry.lastTick = ball.f_19797_;
                    // Post-increment: the comparison sees 0, 1 and 2 before removal on the fourth
                    // empty-id tick.
                    if (entry.waited++ >= PATIENCE) {
                        it.remove();
                    }
                    continue;
                }
                entry.hand = HAND_POINT.get(id);
                if (entry.hand == null) {

                    it.remove();
                    continue;
                }
            }
            // A resolved entry stays in the map and is re-anchored on every tick until the removal
            // check above drops it.
            trackAlong(ball);
        }
    }

    private static void trackAlong(KiBlastEntity ball) {
        float[] point = HAND_POINT.get(ball.getTechniqueId());
        if (point == null) {
            return;
        }
        float castTime = ball.getCastTime();
        // share is the elapsed fraction of the cast time, clamped to 1. With cast time 60 and
        // f_19797_ 30, share is 0.5. A cast time of 0.1 or less counts as fully grown.
        float share = (castTime > 0.1F) ? Math.min(1.0F, ball.f_19797_ / castTime) : 1.0F;

        float factor;
        switch (ball.getKiRenderType()) {
            case 4  -> factor = 0.15F;
            case 9  -> factor = 1.0F;
            case 7  -> factor = 2.0F;
            default -> factor = 0.5F;
        }
        // Example: size 4 and render type 7 give a factor of 2, so the radius is 4 × 2 × 0.5 × 0.5
        // = 2. A spiritbomb_super hand y of 1.03 then becomes 3.03. Math.max keeps a negative size
        // from lowering the anchor.
        float radius = Math.max(0.0F, ball.getSize() * factor * share * 0.5F);

        // Lift the anchor by the current radius so the growing ball keeps resting on the hand point.
        ball.setCastOffsets(point[0], point[1] + radius, point[2]);
    }
}

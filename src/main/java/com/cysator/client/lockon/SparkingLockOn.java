/*
 * Drives client-side lock-on by scoring living entities inside a look cone and within a
 * ki-sense-based range, then locking the best one. The ranked list is kept as a ring that later
 * presses step through, and it is rebuilt once it has gone unused for a window of ticks. The
 * client tick ages the ring, drains cycle key presses and re-asserts a target whose lock was
 * dropped, for a configured grace period. Shared static state links lock(), which records the
 * intended target and refills grace, to holdThroughCover(), which spends that grace, while
 * forget() clears both. Everything here is inert when NoeaPriorityMixinPlugin reports Noea
 * present.
 */
package com.cysator.client.lockon;

import com.cysator.CysaTor;
import com.cysator.NoeaPriorityMixinPlugin;
import com.cysator.form.SparkingServerConfig;
import com.cysator.mixin.LockOnTargetAccessor;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client lock-on that picks targets in a cone around the look direction, ranked by angle, distance and relative
 * power, lets the player cycle through them, and briefly holds the intended target when the lock drops. Dormant
 * when Noea is present.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SparkingLockOn {

    /** The ki sense skill id. */
    public static final String SKILL = "kisense";

    /**
     * Range in blocks is BASE_RANGE plus RANGE_PER_LEVEL per skill level, plus the android bonus
     * (see range()).
     */
    private static final double BASE_RANGE = 15.0;
    private static final double RANGE_PER_LEVEL = 5.0;      // blocks per skill level
    private static final double ANDROID_RANGE_BONUS = 25.0;

    // The score a candidate gets, lower is better. Angle off the look direction weighs most, distance less, and
    // the clamped threat shade is subtracted scaled by the configured power weight.
    private static final double ANGLE_WEIGHT = 1.6;
    private static final double DISTANCE_WEIGHT = 0.6;
    private static final double POWER_SPAN = 0.5;
    private static final double POWER_DECADES = 2.0;

    private static final double SAME_SPOT = 0.001;          // closer than this, the angle is taken as zero
    private static final int CYCLE_WINDOW_TICKS = 60;       // stale-ring cutoff (~3s), older and the cycle re-reads the world
    /**
     * Candidates in rank order, shared by acquire() and cycle(). ringIndex is the position of the
     * current lock within it.
     */
    private static final List<LivingEntity> RING = new ArrayList<>();
    private static int ringIndex;
    private static int ringAge = CYCLE_WINDOW_TICKS;        // no ring yet, so the first cycle rebuilds it

    /**
     * Only lock() sets this and only forget() clears it; holdThroughCover() keys off it.
     */
    private static LivingEntity intended; // the target the player last locked on purpose
    private static int graceLeft; // ticks remaining before a dropped lock is given up
    private static boolean announced; // log the cone/power config once, on the first lock

    private SparkingLockOn() {
    }

    /**
     * A true result means the press was handled here, even when nothing was in the cone. False
     * comes back, with no lock set, when there is no player, the player is blinded, or a lock
     * already exists.
     */
    public static boolean acquire() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || TaiyokenBlindState.isActive()) {
            return false;
        }
        LivingEntity cur = LockOnEvent.getLockedTarget();
        if (cur != null) {
            // With a target already locked, only this class's state is cleared; the existing lock
            // itself is left alone here.
            forget();
            return false;
        }
        List<LivingEntity> ranked = rank(player);
        RING.clear();
        RING.addAll(ranked);
        ringIndex = 0;
        ringAge = 0; // fresh ring
        if (ranked.isEmpty()) {
            forget(); // nothing in cone still counts as handled
            return true;
        }
        lock(player, ranked.get(0));
        return true;
    }

    /**
     * dir is +1 or -1 steps around the ring, wrapping at both ends.
     */
    public static void cycle(int dir) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        LivingEntity cur = LockOnEvent.getLockedTarget();
        if (cur == null) { // nothing locked, the first press locks the best candidate in cone
            acquire();
            return;
        }
        // a stale ring is rebuilt from the world as it is now
        if (RING.isEmpty() || ringAge >= CYCLE_WINDOW_TICKS) {
            RING.clear();
            RING.addAll(rank(player));
            // After a rebuild the walk resumes from the current target's position, looked up
            // below. If that target is no longer ranked, this index makes the step land on 0.
            ringIndex = -dir;
        }
        // Dead entities are pruned before stepping. A shorter ring is handled by the floorMod
        // wrap.
        RING.removeIf(t -> !t.m_6084_());
        if (RING.isEmpty()) {
            return;
        }
        // Rank keeps only living entities, so a current target found by a rebuild survives the
        // pruning and is found here; a target no longer in the ring leaves ringIndex as it was.
        int at = RING.indexOf(cur);
        if (at >= 0) {
            ringIndex = at;
        }
        ringAge = 0;
        // For example, index 0 with dir -1 in a ring of 4 goes to 3.
        ringIndex = Math.floorMod(ringIndex + dir, RING.size());
        lock(player, RING.get(ringIndex));
    }

    /**
     * Runs at lowest priority, after other handlers of the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (NoeaPriorityMixinPlugin.noeaPresent()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            forget();
            return;
        }
        // capped at the window so the counter never grows without bound
        if (ringAge < CYCLE_WINDOW_TICKS) {
            ringAge++;
        }
        // Looping consumes every queued press, so several presses in one tick each advance the
        // ring. The static Screen check selects the backward direction.
        while (SparkingLockOnKeys.CYCLE_TARGET.m_90859_()) {
            cycle(Screen.m_96638_() ? -1 : 1);
        }
        holdThroughCover(player);
    }

    /**
     * The grace counter only falls on ticks when the lock is found missing. If re-asserting
     * succeeds, the next tick sees a lock again and refills the grace, so the countdown measures
     * consecutive ticks with the lock dropped.
     */
    private static void holdThroughCover(LocalPlayer player) {
        if (intended == null) {
            return;
        }
        if (LockOnEvent.getLockedTarget() != null) {
            graceLeft = SparkingServerConfig.lockOnGraceTicks(); // still locked, keep the grace full
            return;
        }
        if (!intended.m_6084_() || TaiyokenBlindState.isActive() || graceLeft <= 0) {
            forget(); // died, blinded, or grace expired
            return;
        }
        graceLeft--;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !stillReachable(player, data, intended)) {
            forget(); // out of range or no longer targetable
            return;
        }
        LockOnTargetAccessor.cysator$setLockedTarget(intended); // re-assert the lock
    }

    // Whether the intended target is still within senses range and targetable.
    private static boolean stillReachable(LocalPlayer player, StatsData data, LivingEntity t) {
        int level = data.getSkills().getSkillLevel(SKILL);
        if (level <= 0) {
            return false;
        }
        if (player.m_20270_(t) > range(data, level)) {
            return false;
        }
        return KiSenseScan.canTarget(t, data);
    }

    private static List<LivingEntity> rank(LocalPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getSkills().hasSkill(SKILL)) {
            return List.of();
        }
        int level = data.getSkills().getSkillLevel(SKILL);
        if (level <= 0) {
            return List.of();
        }
        // For example, level 3 gives 15 + 15 = 30 blocks, and an android-upgraded player gets 55.
        double r = range(data, level);
        boolean android = data.getStatus().isAndroidUpgraded();
        double cos = SparkingServerConfig.lockOnConeCosine();
        double powerWeight = SparkingServerConfig.lockOnPowerWeight();
        float ownBp = data.getBattlePower();

        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        // The inflated box is only a coarse prefilter. The exact cut is the eye-to-box-centre
        // distance below.
        AABB box = player.m_20191_().m_82400_(r);
        List<Scored> scored = new ArrayList<>();
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, box, en -> en != player && en.m_6084_() && en.m_6087_())) {
            if (e.m_20145_() || e.m_20177_(player) || !KiSenseScan.canTarget(e, data)) {
                continue;
            }
            // Android-upgraded players skip the visibility check, so they can pick up targets
            // behind cover.
            if (!android && !player.m_142582_(e)) {
                continue;
            }
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            if (d > r) {
                continue;
            }
            double ang = 0.0;
            if (d >= SAME_SPOT) {
                // The dot product of the unit look vector and the unit direction to the target is
                // the cosine of the angle between them. Anything below the configured cone cosine
                // lies outside the cone.
                double c = look.m_82526_(to.m_82490_(1.0 / d));
                if (c < cos) {
                    continue;
                }
                // The clamp keeps rounding error outside [-1, 1] from turning acos into NaN.
                ang = Math.acos(Mth.m_14008_(c, -1.0, 1.0));
            }
            double threat = threat(ownBp, KiSenseScan.getEntityBP(e));
            // Worked example: an angle of 0.2 rad gives 0.32, half range gives 0.3, and a threat
            // of 0.5 with power weight 0.4 subtracts 0.2, for a score of 0.42. With a positive
            // weight, stronger targets sort earlier.
            double score = (ang * ANGLE_WEIGHT) + ((d / r) * DISTANCE_WEIGHT) - (threat * powerWeight);
            scored.add(new Scored(e, score));
        }
        scored.sort(Comparator.comparingDouble(Scored::score));
        List<LivingEntity> out = new ArrayList<>(scored.size());
        for (Scored s : scored) {
            out.add(s.entity());
        }
        return out;
    }

    /**
     * The threat shade: log10 of their power over yours divided by POWER_DECADES, clamped to plus or minus
     * POWER_SPAN. Positive means they are stronger, negative means you are; zero when either power is not positive.
     */
    public static double threat(float ownBp, float targetBp) {
        if (ownBp <= 0f || targetBp <= 0f) {
            return 0.0;
        }
        // Own 100 against target 1000 gives log10(10)/2 = 0.5. Against 10 it gives -0.5. Against
        // 10000 it gives 1.0, which is clamped to 0.5.
        double decades = Math.log10((double) targetBp / ownBp) / POWER_DECADES;
        return Mth.m_14008_(decades, -POWER_SPAN, POWER_SPAN);
    }

    public static double range(StatsData data, int level) {
        double r = BASE_RANGE + (RANGE_PER_LEVEL * level);
        if (data.getStatus().isAndroidUpgraded()) {
            r += ANDROID_RANGE_BONUS;
        }
        return r;
    }

    private static void lock(LocalPlayer player, LivingEntity target) {
        LockOnTargetAccessor.cysator$setLockedTarget(target);
        intended = target;
        graceLeft = SparkingServerConfig.lockOnGraceTicks();
        player.m_216990_(MainSounds.LOCKON.get());
        if (!announced) {
            announced = true;
            // RING.size() reports the ring as filled at this first lock. The announced flag means
            // later locks never log again.
            CysaTor.LOGGER.info("[LockOn] Cone targeting active ({} candidates, cone {} deg, power weight {}, grace {} ticks).",
                    RING.size(), SparkingServerConfig.lockOnConeDegrees(), SparkingServerConfig.lockOnPowerWeight(),
                    SparkingServerConfig.lockOnGraceTicks());
        }
    }

    /**
     * ringAge is left as is. An emptied ring is still rebuilt by cycle() through its isEmpty
     * check.
     */
    private static void forget() {
        intended = null;
        graceLeft = 0;
        ringIndex = 0;
        RING.clear();
    }

    private record Scored(LivingEntity entity, double score) {
    }
}

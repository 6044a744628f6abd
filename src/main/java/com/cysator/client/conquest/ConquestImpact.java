/*
 * Client-side camera and clock effects for conquest events, driven by Forge event subscriptions.
 * shake and moment append timed jolts to a shared list, and strength sums and prunes that list
 * every frame for angles and offset. kick sets a separate FOV pulse that fov reads. slow finds the
 * client Timer's pace field once by reflection, remembers the normal pace and lets onFrame rewrite
 * it each render tick until restore puts it back. All timing reads the millisecond value from
 * Util.m_137550_, and all state is static, which is why loggingOut clears it between sessions.
 */
package com.cysator.client.conquest;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.net.ConquestS2CPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The field's physicality on the client.
 *
 * <p><b>Jolts.</b> Impacts register as decaying jolts summed into one frame-evaluated
 * amplitude, applied as subtle camera roll, pitch and yaw wobble and a small pan. The
 * amplitude rides the distortion-effects slider (0 = a steady frame). All of it defers
 * to a running {@link ConquestScene} recording.</p>
 *
 * <p><b>FOV kick.</b> A short narrowing of the field of view that settles back,
 * independent of the jolts.</p>
 *
 * <p><b>Slow motion.</b> Slows the client's timer: a held slow pace, then a quadratic
 * ease back to normal over about half a second. The timer is reached reflectively (one
 * Timer-typed Minecraft field; exactly one private instance float on the Timer); if that
 * fails, the moment passes at full speed and one log line says so.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ConquestImpact {

    /**
     * from is the start time in milliseconds and may lie in the future. ms is the duration, and
     * amount is the distance-scaled peak before the slider is applied.
     */
    private record Jolt(long from, int ms, float amount) {
    }

    /**
     * Entries leave only through strength, once their time has run out, or through loggingOut.
     */
    private static final List<Jolt> JOLTS = new ArrayList<>();

    /** FOV kick — kept apart from the jolts, so it can punctuate a live jolt. */
    private static long kickAt;
    /**
     * Zero means no kick is active. fov resets it to zero once the 520 ms pulse has passed.
     */
    private static float kickAmount;

    private ConquestImpact() {
    }

    /** Falloff: full strength inside the near zone, fading to nothing at {@code range}. */
    private static float reach(Vec3 at, double range) {
        Minecraft mc = Minecraft.m_91087_();
        // A missing player or position yields 0, which makes shake, kick and slow do nothing.
        if (mc.f_91074_ == null || at == null) return 0f;
        double distance = Math.sqrt(mc.f_91074_.m_20238_(at));
        // With range 40: near is 10, and a source 25 away gives 1 − 15/30 = 0.5. Math.max(1, …)
        // keeps tiny ranges from dividing by near zero.
        double near = Math.min(10.0, range * 0.25);
        return distance <= near ? 1f
                : (float) Math.max(0, 1 - (distance - near) / Math.max(1, range - near));
    }

    /** Registers a jolt at a world position; weak sources (or a shut option) cost nothing. */
    public static void shake(Vec3 at, float strength, int ms, double range) {
        float amount = strength * reach(at, range);
        // Contributions of 0.02 or less are dropped before any list entry is made.
        if (amount <= 0.02f || !UltraClientConfig.conquestShake()) return;
        JOLTS.add(new Jolt(Util.m_137550_(), ms, amount));
    }

    /** Starts an FOV kick scaled by distance from a world position. */
    public static void kick(Vec3 at, float amount, double range) {
        float scaled = amount * reach(at, range);
        // A new kick replaces any running one rather than adding to it, and restarts its 520 ms
        // clock.
        if (scaled <= 0.004f || !UltraClientConfig.conquestShake()) return;
        kickAt = Util.m_137550_();
        kickAmount = scaled;
    }

    // --- Slow motion -------------------------------------------------------------

    private static Field timerField;
    private static Field paceField;
    /**
     * Set before the lookup, so the reflective search runs at most once and a failed search is
     * never retried.
     */
    private static boolean looked;
    private static boolean slowed;
    private static long slowFrom;
    /**
     * The pace captured before slowing. onFrame divides it by the current speed, and restore
     * writes it back.
     */
    private static float normalPace;

    private static final int SLOW_HOLD_MS = 230;// full slow before the lift begins
    private static final int SLOW_EASE_MS = 300; // ease back to normal pace
    private static final float SLOW_TO = 0.3f;   // pace at the bottom of the slow

    /**
     * Slows the whole client for a moment. Gated by its own option, by proximity,
     * by a present player, by a running recording, and by reaching the clock.
     */
    public static void slow(Vec3 at, double range) {
        Minecraft mc = Minecraft.m_91087_();
        if (!UltraClientConfig.conquestSlowMotion()
                || reach(at, range) <= 0f
                || mc.f_91074_ == null
                || ConquestScene.filming()
                || !clock()) {
            return;
        }
        try {
            Object timer = timerField.get(mc);
            // The pace is read only when not already slowed; reading mid-slow would capture the
            // slowed value as normal. A repeat call therefore just restarts the hold from now.
            if (!slowed) {
                float pace = paceField.getFloat(timer);
                // A pace outside 10–1000 leaves slowed false, so nothing is altered.
                if (pace < 10f || pace > 1000f) return; // unfamiliar clock: pass at full speed
                normalPace = pace;
            }
            slowed = true;
            slowFrom = Util.m_137550_();
        } catch (ReflectiveOperationException | RuntimeException unreachable) {
            // A failure here cancels the slow, so onFrame will not touch the clock.
            slowed = false;
        }
    }

    /** Resolves the client's clock once — by declared type, so an obfuscated field cannot
     *  defeat it. Requires exactly one private instance float on the Timer: its pace. */
    private static boolean clock() {
        if (!looked) {
            looked = true;
            try {
                Field timer = null;
                for (Field field : Minecraft.class.getDeclaredFields()) {
                    // Takes the first Timer-typed field declared on Minecraft.
                    if (field.getType() == Timer.class) {
                        timer = field;
                        break;
                    }
                }
                Field pace = null;
                int floats = 0;
                for (Field field : Timer.class.getDeclaredFields()) {
                    if (field.getType() == float.class
                            && Modifier.isPrivate(field.getModifiers())
                            && !Modifier.isStatic(field.getModifiers())) {
                        pace = field;
                        floats++;
                    }
                }
                // If the Timer has zero or several private instance floats, neither field is
                // stored and clock keeps returning false.
                if (timer != null && pace != null && floats == 1) {
                    timer.setAccessible(true);
                    pace.setAccessible(true);
                    timerField = timer;
                    paceField = pace;
                }
            } catch (RuntimeException closed) {
                CysaTor.LOGGER.info(
                        "[Conquest] The client's clock cannot be reached ({}); the champion's fall passes at full speed.",
                        closed.toString());
            }
        }
        return timerField != null && paceField != null;
    }

    private static void restore() {
        // Clears slowed first, so a failing write below still ends the effect instead of retrying
        // every frame.
        if (!slowed) return;
        slowed = false;
        try {
            paceField.setFloat(timerField.get(Minecraft.m_91087_()), normalPace);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /** Frame-paced: holds the slow pace, then eases it back to normal and restores it. */
    @SubscribeEvent
    public static void onFrame(TickEvent.RenderTickEvent event) {
        if (!slowed || event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // A negative gap means the millisecond source went backwards; that case ends the slow too.
        long passed = Util.m_137550_() - slowFrom;
        if (passed >= SLOW_HOLD_MS + SLOW_EASE_MS
                || passed < 0
                || mc.f_91073_ == null
                || mc.f_91074_ == null
                || !mc.f_91074_.m_6084_()) {
            restore(); // time ends where it started — leaving, death, or a lapsed lift
            return;
        }
        // For example, at 380 ms back = 150/300 = 0.5 and speed = 0.3 + 0.7·0.25 = 0.475. With a
        // normal pace of 50, the pace becomes about 105.3, against 166.7 during the hold.
        float back = passed <= SLOW_HOLD_MS
                ? 0f
                : (float) (passed - SLOW_HOLD_MS) / SLOW_EASE_MS;
        // Quadratic ease from the slow pace back to normal.
        float speed = SLOW_TO + (1f - SLOW_TO) * back * back;
        try {
            // A larger pace value is what slows the client, hence normal pace divided by a speed
            // below 1. The whole slow ends after 530 ms.
            paceField.setFloat(timerField.get(mc), normalPace / speed);
        } catch (ReflectiveOperationException | RuntimeException unreachable) {
            slowed = false;
        }
    }

    // --- Jolts -------------------------------------------------------------------

    private static float strength() {
        if (JOLTS.isEmpty()) return 0f;
        long now = Util.m_137550_();
        float total = 0f;
        Iterator<Jolt> each = JOLTS.iterator();
        while (each.hasNext()) {
            Jolt jolt = each.next();
            // Math.max(1, …) guards a zero duration. A jolt 190 ms into 380 has u = 0.5.
            float u = (float) (now - jolt.from()) / Math.max(1, jolt.ms());
            if (u < 0f) continue;       // scheduled ahead, not yet begun
            if (u >= 1f) {
                each.remove();
                continue;
            }
            // That jolt at u = 0.5 with amount 0.22 contributes 0.22 · 0.25 = 0.055. Overlapping
            // jolts add up.
            total += jolt.amount() * (1f - u) * (1f - u); // fast attack, quadratic settle
        }
        // Scaled by the distortion-effects slider; at 0 nothing shakes.
        Minecraft mc = Minecraft.m_91087_();
        // The slider value from m_231924_().m_231551_() is clamped to 0–1 before scaling.
        float distortion = (float) Math.max(0, Math.min(1,
                mc.f_91066_.m_231924_().m_231551_()));
        // The sum is capped at 1.4 before the slider is applied, so many stacked jolts cannot
        // swing the camera further than one strong one.
        return Math.min(1.4f, total) * distortion;
    }

    /** Two detuned waves — irregular, the way a held blade steadies and drifts. */
    private static float wobble(double ms, double a, double b, double phase) {
        // The weights 0.62 and 0.38 sum to 1, so the result stays within −1 to 1.
        return (float) (Math.sin(ms * a + phase) * 0.62 + Math.sin(ms * b + phase * 2.3) * 0.38);
    }

    /** Roll, pitch and yaw wobble from the current jolts. */
    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        if (ConquestScene.filming()) return;
        float amount = strength();
        // Below 0.003 the camera is left untouched, which keeps faded-out jolts from drawing tiny
        // tremors.
        if (amount <= 0.003f) return;
        double ms = Util.m_137550_();
        // At the 1.4 cap, roll moves by at most 3.36, pitch by 1.61 and yaw by 1.26. Each axis
        // uses its own rates and phase, so they never move in lockstep.
        event.setRoll(event.getRoll() + amount * 2.4f * wobble(ms, 0.061, 0.143, 0.0));
        event.setPitch(event.getPitch() + amount * 1.15f * wobble(ms, 0.074, 0.127, 1.3));
        event.setYaw(event.getYaw() + amount * 0.9f * wobble(ms, 0.057, 0.151, 2.6));
    }

    /**
     * Pan offsets (x, y) for the current jolts, or {@code null} while recording or
     * when nothing shakes.
     */
    public static float[] offset() {
        if (ConquestScene.filming()) return null;
        float amount = strength();
        if (amount <= 0.003f) return null;
        // strength is computed again here, independently of angles, and prunes finished jolts as
        // well.
        double ms = Util.m_137550_();
        return new float[]{
                amount * 0.055f * wobble(ms, 0.083, 0.171, 0.7),
                amount * 0.055f * wobble(ms, 0.069, 0.159, 2.1)};
    }

    /** The FOV kick: a quick narrowing of the field of view that settles back,
     *  independent of the jolts. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (kickAmount <= 0f || ConquestScene.filming()) return;
        // u runs from 0 to 1 over 520 ms. A negative gap also clears the kick.
        float u = (Util.m_137550_() - kickAt) / 520f;
        if (u >= 1f || u < 0f) {
            kickAmount = 0f;
            return;
        }
        // Rises linearly to 1 at u = 0.12, then falls back to 0 at u = 1. Squaring makes the
        // settle ease out: a kick of 0.05 narrows the FOV by at most 5%.
        float in = u < 0.12f ? u / 0.12f : 1f - (u - 0.12f) / 0.88f;
        event.setFOV(event.getFOV() * (1.0 - kickAmount * in * in));
    }

    // --- The cinematic beat ------------------------------------------------------

    /**
     * The stage moment: phases 0, 1 and 8 add a short delayed jolt, unless shaking is
     * off or the packet carries flag 0x20.
     */
    static void moment(ConquestS2CPacket now, ConquestS2CPacket before) {
        if (!UltraClientConfig.conquestShake() || (now.flags() & 0x20) != 0) {
            return;
        }
        // The start times lie ahead of now, so strength skips these jolts until 240 or 100 ms have
        // passed.
        switch (now.phase()) {
            case 0 -> {
                JOLTS.add(new Jolt(Util.m_137550_() + 240, 380, 0.22f));
            }
            case 1, 8 ->
                JOLTS.add(new Jolt(Util.m_137550_() + 100, 300, 0.16f));
            default -> {
            }
        }
    }

    /** Relogging must not inherit jolts or a slowed clock. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping the list also drops jolts scheduled for later, which would otherwise fire in
        // the next session.
        JOLTS.clear();
        kickAmount = 0f;
        restore(); // never strand the client's clock after the world behind it is gone
    }
}

/*
 * Answers what the effect systems may draw: the quality level, whether each effect kind is
 * switched on, and whether all drawing must pause. The quality entry is found by its config path
 * the first time quality() runs and its value re-read on every call, so later config edits apply
 * without a new lookup. Switches read the config unless hold() has pinned all of them to one
 * value. standDown() combines shader readiness, the failure state of Vfx and an Iris shader-pack
 * check cached against a number read from the level.
 */
package com.cysator.client.vfx;

import com.cysator.UltraClientConfig;
import com.dragonminez.client.render.util.IrisCompat;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The live effect options: quality, the per-effect switches and whether the effects stand down.
 * The quality option is looked up in the config once and then read on every call.
 */
@OnlyIn(Dist.CLIENT)
public final class VfxOptions {

    /**
     * Aliases of the VfxMath levels, so callers compare quality() against the same numbers the
     * math uses.
     */
    public static final int LOW = VfxMath.LOW;
    public static final int MEDIUM = VfxMath.MEDIUM;
    public static final int HIGH = VfxMath.HIGH;

    private static ForgeConfigSpec.ConfigValue<?> qualityOption;
    /**
     * Set before the lookup is tried, so a missing or failing entry is never looked up again and
     * quality stays HIGH from then on.
     */
    private static boolean qualityLooked;

    // values set through hold(); null means the switch is read from the config
    private static Boolean heldCharge;
    private static Boolean heldAuras;
    private static Boolean heldBlasts;
    private static Boolean heldImpacts;
    private static Boolean heldMovement;

    private VfxOptions() {}

    /** {@code vfx.quality}; unknown or unreadable gives {@link #HIGH}. */
    public static int quality() {
        if (!qualityLooked) {
            qualityLooked = true;
            try {
                Object found = UltraClientConfig.SPEC.getValues().get(List.of("vfx", "quality"));
                // A value under that path that is not a ConfigValue leaves the option null, which
                // also yields HIGH.
                if (found instanceof ForgeConfigSpec.ConfigValue<?> value) qualityOption = value;
            } catch (RuntimeException unread) {
                qualityOption = null;
            }
        }
        if (qualityOption == null) return HIGH;
        try {
            // String.valueOf turns a null value into the text null, which falls through to HIGH.
            String word = String.valueOf(qualityOption.get()).trim().toLowerCase(Locale.ROOT);
            // Only the first letter matters: "low" gives LOW, "medium" gives MEDIUM, anything else
            // HIGH.
            return word.startsWith("l") ? LOW : word.startsWith("m") ? MEDIUM : HIGH;
        } catch (RuntimeException unread) {
            return HIGH;
        }
    }

    /** A switch's held value, or the config value when none is held. */
    private static boolean on(Boolean held, String key) {
        // A held value wins over the config; with none held the config is read again on every
        // call.
        return held != null ? held : UltraClientConfig.switchOn(key);
    }

    public static boolean kiCharge() { return on(heldCharge, "vfx.kiCharge"); }
    public static boolean auras() { return on(heldAuras, "vfx.auras"); }
    public static boolean blasts() { return on(heldBlasts, "vfx.blasts"); }
    public static boolean impacts() { return on(heldImpacts, "vfx.impacts"); }
    public static boolean movement() { return on(heldMovement, "vfx.movement"); }

    /** Holds every switch at one value; {@code null} returns them to the config. */
    public static void hold(Boolean value) {
        // All five switches move together; there is no way here to hold only one.
        heldCharge = value;
        heldAuras = value;
        heldBlasts = value;
        heldImpacts = value;
        heldMovement = value;
    }

    /**
     * Starts at −1 so the first call always runs the Iris check.
     */
    private static long packLooked = -1L;
    private static boolean pack;

    /**
     * True when the effects must not draw: the shaders are not ready, the effects are broken, or
     * an Iris shader pack is in use (checked once per game tick).
     */
    public static boolean standDown() {
        // These two cases return before the cached pack check, so they take effect on the very
        // next call.
        if (!VfxShaders.ready() || Vfx.broken()) return true;
        Minecraft mc = Minecraft.m_91087_();
        // With no level the key is 0, so one answer is kept under that key until a level appears.
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        // The check reruns only when the number read from the level changes, so repeated calls
        // with the same number reuse the answer.
        if (now != packLooked) {
            packLooked = now;
            try {
                pack = IrisCompat.isShaderPackInUse();
            } catch (Throwable none) {
                pack = false;
            }
        }
        return pack;
    }
}

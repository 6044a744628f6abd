/*
 * Lists the path's stages in order, each stage's number being its position.
 */
package com.cysator.angelpath;

import net.minecraft.network.chat.Component;

/**
 * The stages of the Angel path, in order; {@link #NONE} is stage 0.
 */
public enum AngelPathStage {
    NONE,
    OATH,
    MOTION,
    STILLNESS,
    REFLEX,
    DIVINITY,
    ENVOY,
    ATTENDANT;

    /** The number of the final stage. */
    public static final int LAST = 7;

    public int number() {
        return ordinal();
    }

    /**
     * Out-of-range numbers are clamped: -3 gives NONE and 12 gives ATTENDANT, the eighth constant
     * at index 7.
     */
    public static AngelPathStage of(int number) {
        AngelPathStage[] all = values();
        return all[Math.max(0, Math.min(LAST, number))];
    }

    /** The name for display (lang: {@code angelpath.cysator.stage.N.name}). */
    public Component title() {
        return Component.m_237115_("angelpath.cysator.stage." + ordinal() + ".name");
    }
}

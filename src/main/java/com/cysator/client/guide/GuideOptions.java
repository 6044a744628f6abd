/*
 * Decides whether the Guide's tour is offered from one switch in the client config, treating a
 * missing switch as a yes.
 */
package com.cysator.client.guide;

import com.cysator.UltraClientConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The Guide's own switches, read from the client config. */
@OnlyIn(Dist.CLIENT)
public final class GuideOptions {

    /** Switch that controls whether the tour is offered. */
    public static final String OPTION = "guide.offerTour";

    private GuideOptions() {}

    /**
     * {@code true} unless the option exists and is off; also {@code true} when
     * the config cannot be read.
     */
    public static boolean offerTour() {
        try {
            if (!UltraClientConfig.switches().contains(OPTION)) {
                return true;
            }
            return UltraClientConfig.switchOn(OPTION);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }
}

/*
 * Sends mouse-wheel input on screens that implement RaceStageHost to their RaceStage while the
 * chooser flag is on. It cancels the event only when the stage reports that it used the scroll, so
 * the screen's own handling runs otherwise.
 */
package com.cysator.client.race;

import com.cysator.UltraClientConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class RaceChooserEvents {
    private RaceChooserEvents() {}

    @SubscribeEvent
    public static void wheel(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof RaceStageHost host) || !UltraClientConfig.raceChooserV2()) {
            return;
        }
        RaceStage stage = host.cysator$stage();
        // A failed stage is skipped, so the scroll falls through to the screen.
        if (!stage.failed() && stage.mouseScrolled(event.getMouseX(), event.getMouseY(), event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }
}

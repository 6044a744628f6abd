/*
 * Samples the local player's resolved model scaling at the end of each client tick and publishes
 * the largest finite entry divided by NORMAL_SCALE, or 1.0 when that entry is no larger than
 * NORMAL_SCALE.
 */
package com.cysator.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** How much larger than normal the local player's model is, sampled each client tick so other code
 *  can read a plain number. {@link #factor()} is {@code 1.0} for an ordinary body; when the largest
 *  model scaling exceeds {@link #NORMAL_SCALE} it is that scaling divided by {@link #NORMAL_SCALE}. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class GiantCamera {

    private static final float NORMAL_SCALE = 1.4F;

    /**
     * Volatile because the tick handler writes it while other code may read it from another
     * thread; it always holds 1.0 or more.
     */
    private static volatile float factor = 1.0F;

    private GiantCamera() {}

    public static float factor() {
        return factor;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        factor = measure();
    }

    private static float measure() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // A missing player, level, stats, character or scaling array yields 1.0.
        if (player == null || minecraft.f_91073_ == null) return 1.0F;

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (stats == null || stats.getCharacter() == null) return 1.0F;
        Float[] scaling = stats.getCharacter().getResolvedModelScaling();
        if (scaling == null) return 1.0F;

        float largest = 0.0F;
        for (Float value : scaling) {
            // Null and non-finite entries are ignored; an empty array leaves largest at 0 and so
            // gives 1.0.
            if (value != null && Float.isFinite(value)) largest = Math.max(largest, value);
        }
        if (largest <= NORMAL_SCALE) return 1.0F;
        // For example, a largest entry of 2.1 gives 2.1 / 1.4 = 1.5, while exactly 1.4 returns 1.0
        // above.
        return largest / NORMAL_SCALE;
    }
}

/*
 * Builds overworld-style effects for the beerus_planet dimension during effect registration,
 * changes one float field of the new instance by reflection, then registers it. The two nested try
 * blocks keep the failures apart. A reflection failure is logged at debug level and registration
 * goes ahead with the unchanged effects. A failure while constructing or registering is logged as
 * a warning and nothing is registered.
 */
package com.cysator.client;

import com.cysator.CysaTor;

import java.lang.reflect.Field;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the dimension special effects for {@code cysator:beerus_planet}: overworld effects whose
 * first float field declared in {@code DimensionSpecialEffects} is set to {@code NaN} by reflection.
 *
 * <p>Any failure is only logged; the vanilla sky is used then.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DestroyerPlanetSky {

    private DestroyerPlanetSky() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        try {
            DimensionSpecialEffects.OverworldEffects effects = new DimensionSpecialEffects.OverworldEffects();
            // Set the first declared float field to NaN; the effects are registered even if this fails.
            try {
                // getDeclaredFields returns fields in no guaranteed order, so "first" means first
                // as the runtime lists them; the break stops after a single field is written.
                for (Field field : DimensionSpecialEffects.class.getDeclaredFields()) {
                    if (field.getType() == float.class) {
                        field.setAccessible(true);
                        field.setFloat(effects, Float.NaN);
                        break;
                    }
                }
            } catch (Throwable failure) {
                CysaTor.LOGGER.debug("[DestroyerPlanetSky] recovering from {}", failure.toString());
            }
            event.register(new ResourceLocation("cysator", "beerus_planet"), effects);
        } catch (Throwable failure) {
            CysaTor.LOGGER.warn("[Sky] Beerus planet sky not registered - vanilla sky is used: {}",
                    failure.toString());
        }
    }
}

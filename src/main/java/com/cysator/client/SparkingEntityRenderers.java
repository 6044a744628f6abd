/*
 * Registers client renderers for the wave, the masters and every roster fighter, and gives four
 * named dimensions their own sky. Both methods are event handlers on the client mod bus, so they
 * run only on the client side. onRegisterRenderers picks each fighter's renderer from two lookups:
 * whether CastLooks knows the name, and whether SIZE lists a multiplier for it. skyRenderer pairs
 * each dimension id with a VoidSky built from the same name.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.client.cast.CastLooks;
import com.cysator.client.cast.CastRenderer;
import com.cysator.entity.SparkingEntities;
import com.cysator.entity.SparkingMasters;
import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the renderer for every roster fighter, every master and the wave. Cast characters get
 *  their own renderer; the rest use DBSagasRenderer, resized where a size is listed. */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingEntityRenderers {

    /** Render size multiplier per roster name; names not listed render at 1.0. */
    private static final Map<String, Float> SIZE = Map.of(
            "saga_gp_zenoguard", 1.3f,
            "saga_gp_daishinkan", 0.8f);

    private SparkingEntityRenderers() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The wave has its own renderer; everything else registers by iterating.
        event.registerEntityRenderer((EntityType) SparkingEntities.SPARKING_WAVE.get(), SparkingWaveRenderer::new);
        // Masters are drawn by the MasterEntityRenderer.
        SparkingMasters.everything().forEach((name, type) ->
                event.registerEntityRenderer((EntityType) type.get(), MasterEntityRenderer::new));
        // Cast membership is checked before SIZE, so a cast fighter that also has a size still
        // gets a CastRenderer. For example, "saga_gp_zenoguard" gets CastRenderer(ctx, 1.3f) if
        // CastLooks has it, and SizeRenderer(ctx, 1.3f) if not; an unlisted non-cast name gets a
        // plain DBSagasRenderer.
        SparkingEntities.ALL_ENTRIES.forEach((name, type) -> {
            Float size = SIZE.get(name);
            if (CastLooks.has(name)) {
                // The null default is resolved before the lambda: unboxing a null size would
                // throw, and the lambda needs a final primitive to capture.
                float ratio = size == null ? 1.0f : size;
                event.registerEntityRenderer((EntityType) type.get(), ctx -> new CastRenderer(ctx, ratio));
            } else if (size == null) {
                event.registerEntityRenderer((EntityType) type.get(), DBSagasRenderer::new);
            } else {
                // size is non-null on this branch, so unboxing it into SizeRenderer cannot fail.
                event.registerEntityRenderer((EntityType) type.get(), ctx -> new SizeRenderer(ctx, size));
            }
        });
    }

    /** Gives each of these dimensions its own VoidSky. */
    @SubscribeEvent
    public static void skyRenderer(RegisterDimensionSpecialEffectsEvent event) {
        // Each name is used twice, as the path of the cysator dimension id and as the VoidSky
        // argument, so every dimension gets its own instance.
        for (String hell : new String[] {"null_realm", "universal_arena", "zeno_expo", "zeno_palace"}) {
            event.register(ResourceLocation.fromNamespaceAndPath("cysator", hell),
                    new VoidSky(hell));
        }
        // The dimension names in this message are written out by hand and must be kept in step
        // with the array above.
        CysaTor.LOGGER.info("[Void] Own sky registered for null_realm, universal_arena, zeno_expo and zeno_palace.");
    }
}

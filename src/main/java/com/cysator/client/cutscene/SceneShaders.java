/*
 * Registers the two cutscene shader programs on the mod bus during client shader registration and
 * keeps them in public static fields, which stay null until that event has run. It also reports
 * whether an external shader pack is active.
 */
package com.cysator.client.cutscene;

import com.cysator.client.ShaderSafe;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SceneShaders {

    public static ShaderInstance sky;
    public static ShaderInstance ground;
    /**
     * packLooked records that the probe has run; packKnown records whether the bridge answered
     * without throwing.
     */
    private static boolean packLooked;
    private static boolean packKnown;

    private SceneShaders() { }

    @SubscribeEvent
    public static void registerSceneShaders(RegisterShadersEvent event) throws IOException {
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "scene_sky"),
                DefaultVertexFormat.f_85814_, shader -> sky = shader);
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "scene_ground"),
                DefaultVertexFormat.f_85817_, shader -> ground = shader);
    }

    /**
     * If the first call throws, for example because the bridge classes are missing, packKnown
     * stays false and every later call returns false without trying again. Otherwise each call
     * asks afresh, and any later throw also gives false.
     */
    public static boolean shaderPack() {
        // Probe once whether the Iris bridge can be called at all.
        if (!packLooked) {
            packLooked = true;
            try {
                IrisCompat.isShaderPackInUse();
                packKnown = true;
            } catch (Throwable absent) {
                packKnown = false;
            }
        }
        if (!packKnown) {
            return false;
        }
        try {
            return IrisCompat.isShaderPackInUse();
        } catch (Throwable odd) {
            return false;
        }
    }
}

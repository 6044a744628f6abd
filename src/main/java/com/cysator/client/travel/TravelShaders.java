/*
 * Holds the three travel shader instances as static fields that other client code reads while
 * drawing. On the mod bus shader-registration event, each is requested through ShaderSafe with the
 * same vertex format, and its callback stores the result in the matching field. Until that
 * callback runs a field is null, which is why readers such as PodPicture.shimmer test for null
 * before use.
 */
package com.cysator.client.travel;

import com.cysator.client.ShaderSafe;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The travel shaders, registered through {@code ShaderSafe}.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class TravelShaders {

    /**
     * Null until its registration callback assigns it; readers must check.
     */
    public static ShaderInstance wormhole;

    public static ShaderInstance entry;

    /** Used by {@code PodPicture.shimmer}. */
    public static ShaderInstance shimmer;

    private TravelShaders() {
    }

    /**
     * Runs on the mod bus, as the class annotation selects. The IOException is declared here
     * rather than caught.
     */
    @SubscribeEvent
    public static void registerTravelShaders(RegisterShadersEvent event) throws IOException {
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "travel_wormhole"),
                DefaultVertexFormat.f_85817_, shader -> wormhole = shader);
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "travel_entry"),
                DefaultVertexFormat.f_85817_, shader -> entry = shader);
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "travel_shimmer"),
                DefaultVertexFormat.f_85817_, shader -> shimmer = shader);
    }
}

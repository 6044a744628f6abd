/*
 * Registers the collapse's three shaders on the mod event bus when the client's shader
 * registration event fires. Each registration goes through ShaderSafe.register with a callback
 * that stores the loaded shader in a static field, and ready() reports whether all three have been
 * filled.
 */
package com.cysator.client.space.end;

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
 * The three shaders the collapse needs, registered together; {@link #ready()} only once all three
 * have loaded.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EndShaders {

    /**
     * Null until the matching callback below has been run.
     */
    public static ShaderInstance world, burst, nova;

    private EndShaders() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // All three use the same vertex format; each lambda writes only its own field.
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "end_world"), DefaultVertexFormat.f_85817_, s -> world = s);
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "end_burst"), DefaultVertexFormat.f_85817_, s -> burst = s);
        ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "end_nova"), DefaultVertexFormat.f_85817_, s -> nova = s);
    }

    public static boolean ready() {
        // A single missing shader makes this false, so callers can skip the whole effect rather
        // than draw part of it.
        return world != null && burst != null && nova != null;
    }
}

/*
 * Holds the client's nine VFX shader instances in static fields and reports whether all of them
 * can be used. During the mod-bus RegisterShadersEvent, each shader is handed to
 * ShaderSafe.register with a callback that stores the result in its field. Every field therefore
 * stays null until that callback runs. Renderers should check ready() before touching any field,
 * because it combines the null checks with ShaderSafe's record of refused ids.
 */
package com.cysator.client.vfx;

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
 * VFX shader handles, registered on the mod bus.
 * Use is gated by {@link ShaderSafe#refusedAny}: if any of these shaders was refused,
 * the effects are treated as not ready.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VfxShaders {
    public static ShaderInstance flame;
    public static ShaderInstance ground;
    public static ShaderInstance burst;
    public static ShaderInstance light;
    public static ShaderInstance sprite;
    public static ShaderInstance edge;
    public static ShaderInstance heat;
    public static ShaderInstance blit;
    public static ShaderInstance depth;

    private VfxShaders() {
    }

    /** True if all shaders are loaded and none of the vfx shaders was refused. */
    public static boolean ready() {
        // All nine fields must be non-null, and ShaderSafe must report no refusal under the prefix
        // "cysator:vfx_". Because id() builds every id as cysator plus a name starting with
        // vfx_, each registered shader falls under that prefix. A new shader whose name lacks the
        // vfx_ prefix would escape the refusal check.
        return flame != null && ground != null && burst != null && light != null
                && sprite != null && edge != null && heat != null && blit != null
                && depth != null && !ShaderSafe.refusedAny("cysator:vfx_");
    }

    @SubscribeEvent
    public static void registerVfxShaders(RegisterShadersEvent event) throws IOException {
        // Each call passes a lambda that writes the handed-over shader into its static field.
        // Seven shaders use DefaultVertexFormat.f_85817_, while light and sprite use f_85819_, so
        // moving a shader between these groups changes the vertex layout it is registered with.
        ShaderSafe.register(event, id("vfx_flame"),  DefaultVertexFormat.f_85817_, s -> flame = s);
        ShaderSafe.register(event, id("vfx_ground"), DefaultVertexFormat.f_85817_, s -> ground = s);
        ShaderSafe.register(event, id("vfx_burst"),  DefaultVertexFormat.f_85817_, s -> burst = s);
        ShaderSafe.register(event, id("vfx_light"),  DefaultVertexFormat.f_85819_, s -> light = s);
        ShaderSafe.register(event, id("vfx_sprite"), DefaultVertexFormat.f_85819_, s -> sprite = s);
        ShaderSafe.register(event, id("vfx_edge"), DefaultVertexFormat.f_85817_, s -> edge = s);
        ShaderSafe.register(event, id("vfx_heat"), DefaultVertexFormat.f_85817_, s -> heat = s);
        ShaderSafe.register(event, id("vfx_blit"), DefaultVertexFormat.f_85817_, s -> blit = s);
        ShaderSafe.register(event, id("vfx_depth"), DefaultVertexFormat.f_85817_, s -> depth = s);
    }

    /**
     * Resolves bare names into the "cysator" namespace, so "vfx_heat" becomes cysator:vfx_heat.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("cysator", name);
    }
}

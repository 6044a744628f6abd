/*
 * Hooks the fallback resource manager's getResource at each return and, for client resource
 * lookups only, offers the found result to HdTextures.wrap, which may hand back a replacement that
 * the lookup then returns.
 */
package com.cysator.mixin.client;

import com.cysator.client.hd.HdTextures;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets HD textures take the place of client resources as they are looked up.
 * Server data lookups are left alone.
 */
@Mixin(FallbackResourceManager.class)
public abstract class HdResourceMixin {

    /**
     * Shadowed pack type of the target manager; the hook compares it with
     * PackType.CLIENT_RESOURCES so managers of any other type keep their results.
     */
    @Shadow @Final private PackType f_10601_;

    @Inject(
            method = {"getResource", "m_213713_"},
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void cysator$hdTexture(ResourceLocation location, CallbackInfoReturnable<Optional<Resource>> callback) {
        if (this.f_10601_ != PackType.CLIENT_RESOURCES) return;
        Optional<Resource> hd = HdTextures.wrap(location, callback.getReturnValue());
        // A null from wrap means no replacement, so the original result stands, even if that is an
        // empty Optional; any non-null value, an empty Optional included, overrides it.
        if (hd != null) {
            callback.setReturnValue(hd);
        }
    }
}

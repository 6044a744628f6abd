/*
 * In first-person aura rendering, replaces every Status.isAuraActive() call with
 * FlightAuraLatch.hold. The hook passes the local player and the real flag, so the renderer sees
 * whatever value the latch returns instead of the raw status.
 */
package com.cysator.mixin;

import com.cysator.client.FlightAuraLatch;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.stats.character.Status;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AuraRenderer.class, remap = false)
public abstract class FirstPersonAuraLatchMixin {

    @Redirect(method = "processFirstPersonAuras(Lnet/minecraft/client/Minecraft;Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FLjava/util/Set;Z)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/character/Status;isAuraActive()Z"),
            require = 0)
    private static boolean cysator$holdFirstPersonAura(Status status) {
        // The local player field can be null and is passed to hold as is, so hold must accept a
        // null player.
        return FlightAuraLatch.hold(Minecraft.m_91087_().f_91074_, status.isAuraActive());
    }
}

/*
 * Passes every reading of a key mapping's held state through SceneKey.filter, so DragonMineZ'
 * reading of its action key goes through the one-press transform. filter hands other mappings'
 * states back unchanged; the return value is replaced only when filter changed it.
 */
package com.cysator.mixin.client;

import com.cysator.client.cutscene.SceneKey;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the one-press transform swallow the action key while it is armed. */
@Mixin(value = KeyMapping.class, remap = false)
public abstract class SceneKeyFilterMixin {

    @Inject(method = {"isDown()Z", "m_90857_()Z"}, at = @At("RETURN"), cancellable = true,
            require = 0, expect = 0, remap = false)
    private void cysator$filter(CallbackInfoReturnable<Boolean> info) {
        boolean state = info.getReturnValue();
        boolean passed = SceneKey.filter((KeyMapping) (Object) this, state);
        if (passed != state) info.setReturnValue(passed);
    }
}

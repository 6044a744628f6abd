/*
 * Swaps two string constants in AtmosphereTravelService.leave and enter for Saiyan Saga wording
 * while SpaceAccess.ours() holds, and hands back the original constant otherwise. Each hook
 * matches the exact text. If Noea's text differs, require = 0 lets that hook not apply instead of
 * failing.
 */
package com.cysator.mixin;

import com.cysator.multiverse.SpaceAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Rewrites the two refusal messages of the atmosphere travel service so
 * they name the Saiyan Saga instead of the Frieza Saga.
 * <p>
 * The strings are matched by their exact constant, and are left as they
 * are whenever {@link SpaceAccess#ours()} does not hold.
 */
@Mixin(targets = "com.butterjaffa.noeabosses.AtmosphereTravelService", remap = false)
public abstract class NoeaSpaceFlightMessageMixin {

    @ModifyConstant(method = "leave",
            constant = @Constant(stringValue = "Finish the Frieza Saga to break through Earth's atmosphere."),
            require = 0, remap = false)
    private static String cysator$atmosphereMessage(String noea) {
        // ours() is read each time the constant is used, not once at load, so the wording follows
        // its current value.
        return SpaceAccess.ours()
                ? "Finish the Saiyan Saga to break through Earth's atmosphere." : noea;
    }

    @ModifyConstant(method = "enter",
            constant = @Constant(stringValue = "Finish the Frieza Saga before entering the Earth-Moon system."),
            require = 0, remap = false)
    private static String cysator$earthMoonMessage(String noea) {
        // Same rule as in leave: the original string is returned unchanged when ours() is false.
        return SpaceAccess.ours()
                ? "Finish the Saiyan Saga before entering the Earth-Moon system." : noea;
    }
}

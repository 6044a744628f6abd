/*
 * Registers the key that SparkingLockOn's client tick polls to cycle lock-on targets, using an
 * ALT-modified default the player can rebind. Registration is skipped entirely when Noea is
 * present.
 */
package com.cysator.client.lockon;

import com.cysator.NoeaPriorityMixinPlugin;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Key binding for cycling the lock-on target (Alt+Z by default), registered unless Noea is present.
 */
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SparkingLockOnKeys {

    public static final String CATEGORY = "key.categories.cysator";

    /**
     * Only active in game, so presses in menus do not queue cycles. The key code and ALT modifier
     * are just the default binding.
     */
    public static final KeyMapping CYCLE_TARGET = new KeyMapping(
            "key.cysator.lock_cycle",
            KeyConflictContext.IN_GAME,
            KeyModifier.ALT,
            InputConstants.Type.KEYSYM,
            90,
            CATEGORY);

    private SparkingLockOnKeys() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // Without registration the mapping never fires, and SparkingLockOn's tick also returns
        // early in this case.
        if (NoeaPriorityMixinPlugin.noeaPresent()) {
            return;
        }
        event.register(CYCLE_TARGET);
    }
}

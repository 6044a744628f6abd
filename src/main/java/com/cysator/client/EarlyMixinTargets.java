/*
 * During client setup, loads a fixed list of classes through this class's loader, so that the
 * mixins aimed at them are applied then rather than at first use. The work is queued with
 * enqueueWork, and each name is tried on its own. A missing or failing class is logged and the
 * loop goes on with the rest.
 */
package com.cysator.client;

import com.cysator.CysaTor;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Loads the DragonMineZ classes targeted by our mixins during client setup, without initializing them.
 *
 * <p>A class that fails to load here is only logged.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EarlyMixinTargets {

    /**
     * Names are resolved only at runtime, so a renamed or absent class shows up as a warning
     * during setup, not as a build error.
     */
    private static final List<String> TARGETS = List.of(
            "com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter",
            "com.dragonminez.client.gui.radial.nodes.RadialForms",
            "com.dragonminez.client.gui.radial.nodes.FormSelectNode",
            "com.dragonminez.client.gui.quest.QuestNPCDialogueScreen",
            "com.dragonminez.client.gui.character.QuestTreeScreen",
            "com.dragonminez.client.gui.character.SkillsMenuScreen",
            "com.dragonminez.client.gui.character.CharacterStatsScreen",
            "com.dragonminez.client.gui.MastersSkillsScreen",
            "com.dragonminez.client.gui.InstantTransmissionScreen",
            "com.dragonminez.client.events.ClientStatsEvents",
            "com.dragonminez.client.events.KiSenseEvent",
            "com.dragonminez.client.events.LockOnEvent",
            "com.dragonminez.client.model.DMZPlayerModel",
            "com.dragonminez.client.render.effects.AuraRenderer",
            "com.dragonminez.client.render.layer.DMZAuraLayer",
            "com.dragonminez.client.render.layer.DMZCustomArmorLayer",
            "com.dragonminez.client.render.layer.DMZPlayerArmorLayer",
            "com.dragonminez.client.render.layer.DMZSkinLayer",
            "com.dragonminez.common.quest.rewards.TPSReward"
    );

    private EarlyMixinTargets() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the loop to the main thread after the parallel setup work, instead of
        // running it on the setup worker thread.
        event.enqueueWork(() -> {
            ClassLoader loader = EarlyMixinTargets.class.getClassLoader();
            for (String name : TARGETS) {
                try {
                    // Passing false loads the class without running its static initializers; the
                    // mod's own loader makes the names resolve as the mod's mixin targets do.
                    Class.forName(name, false, loader);
                } catch (Throwable failure) {
                    CysaTor.LOGGER.warn("[Mixins] Could not prepare {} early: {}", name, failure.toString());
                }
            }
        });
    }
}

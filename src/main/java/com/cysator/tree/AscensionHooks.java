/*
 * Listens on the Forge event bus for the cysator mod and turns each fusion event into one unit of
 * journal mission progress for its initiator; events without an initiator are ignored.
 */
package com.cysator.tree;

import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.dragonminez.common.events.DMZEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Compte les fusions pour la mission FUSIONS.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AscensionHooks {

    private AscensionHooks() {}

    @SubscribeEvent
    public static void onFusion(DMZEvent.FusionEvent event) {
        if (event.getInitiator() != null) Journal.progress(event.getInitiator(), Missions.Trigger.FUSIONS, 1L);
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   puts the mod's registries (blocks, items, effects, entity types, particles, sounds) on the mod bus,
   reads (creating when missing) its config files, and joins its key mappings (into the options, read each client tick)
   and the action key's charge on the server, as the mod does when it is constructed.
   The host calls register once the run folder is set and before the RegisterEvents are posted. */
package com.dragonminez.common.init;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.server.events.players.TickHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class MainRegistries {
    private static boolean registered;

    public static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        MainBlocks.register(modBus);
        MainItems.register(modBus);
        MainEffects.register(modBus);
        MainEntities.register(modBus);
        MainParticles.register(modBus);
        MainSounds.register(modBus);
        ConfigManager.init();
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, KeyBinds::register);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, KeyBinds::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class, TickHandler::onPlayerTick);
    }
}

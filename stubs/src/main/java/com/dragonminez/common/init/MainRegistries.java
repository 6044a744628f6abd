/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   puts the mod's registries (blocks, items, effects, entity types, particles, sounds) on the mod bus,
   reads (creating when missing) its config files and joins its combat handlers on the Forge bus, as the mod does
   when it is constructed.
   The host calls register once the run folder is set and before the RegisterEvents are posted. */
package com.dragonminez.common.init;

import com.dragonminez.common.config.ConfigManager;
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
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.dragonminez.server.events.players.combat.CombatEvent.class);
    }
}

/* Stand-in for the game mod DragonMineZ (com.dragonminez.common.init), which cannot be had here:
   puts the mod's registries (blocks, items, effects, entity types, particles, sounds) on the mod bus,
   reads (creating when missing) its config files, joins its combat and quest handlers on the Forge bus, and its key mappings
   (into the options, read each client tick) and the action key's charge on the server, as the mod does when it is
   constructed; reads the pod destinations as the server starts and sends the quest registry and the player's stats
   to a player at login.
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
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.dragonminez.server.events.players.combat.CombatEvent.class);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.dragonminez.server.events.players.QuestEvent.class);
        // The server's data packs are read as it starts: the pod destinations.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.HIGHEST, false,
                net.minecraftforge.event.server.ServerAboutToStartEvent.class, event -> com.dragonminez.common.spacepod.SpacePodDestinationRegistry.load());
        // At a player's login the client gets the quest registry and the player's stats.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false,
                net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.class, event -> {
                    if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.SyncQuestRegistryS2C(
                            com.dragonminez.common.quest.QuestRegistry.getAllSagas(), com.dragonminez.common.quest.QuestRegistry.getAllQuests()), player);
                    com.dragonminez.common.network.NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
                });
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, KeyBinds::register);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, KeyBinds::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class, TickHandler::onPlayerTick);
    }
}

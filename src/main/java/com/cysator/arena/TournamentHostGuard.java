/*
 * Takes over right-clicks on two specific quest NPCs and opens mod screens in place of the NPC's
 * normal interaction. Both entity-interaction events feed into take. take maps the NPC id to a
 * route and cancels the event with SUCCESS, then sends that route's packets, but only when the
 * clicking entity is a server player.
 */
package com.cysator.arena;

import com.cysator.arena.v2.net.V2Network;
import com.cysator.divine.SparkingNetwork;
import com.cysator.sparring.SparringGate;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "cysator")
public final class TournamentHostGuard {

    public enum Route { ARENA_V2, GRAND_PRIEST_V1, NONE }

    private TournamentHostGuard() {}

    /**
     * Any other id, including null, maps to NONE, because equals is called on the literal.
     */
    public static Route routeOf(String npcId) {
        if ("tournament_announcer".equals(npcId)) return Route.ARENA_V2;
        if ("saga_gp_daishinkan".equals(npcId)) return Route.GRAND_PRIEST_V1;
        return Route.NONE;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        take(event, event.getTarget());
    }

    @SubscribeEvent
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        take(event, event.getTarget());
    }

    private static void take(PlayerInteractEvent event, Entity target) {
        if (!(target instanceof QuestNPCEntity npc)) return;
        Route route = routeOf(npc.getNpcId());
        if (route == Route.NONE) return;
        // Cancelling happens before the server-player check, so default NPC handling is also
        // suppressed on the client side.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        switch (route) {
            case ARENA_V2 -> {
                V2Network.sendOpen(player, "");
                V2Network.sendStatus(player);
            }
            // This route sends the list for "tournament_announcer" rather than its own id, so both
            // NPCs share one availability check.
            case GRAND_PRIEST_V1 -> SparkingNetwork.sendSparringList(
                player, "tournament_announcer",
                SparringGate.available(player, "tournament_announcer"));
            default -> {}
        }
    }
}

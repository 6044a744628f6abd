/*
 * Posts Forge entity-interact events for a crouching player on a Master Goku entity. The first
 * event must be cancelled and must put noeabosses' legendary core in the player's inventory. A
 * second interaction must instead bring the goku_core.have message after a tick.
 */
package com.cysator.raid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysator.Play;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** A crouching right-click on Master Goku hands over noeabosses' legendary core, once. */
class GokuLegendaryCoreTest {

    @Test
    void crouchingOnGokuGivesTheCore() {
        Play.character("human");
        // The entity is built only to be the event's target and is not added to the level.
        Entity goku = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", "master_goku"))
                .m_20615_(Play.player().m_284548_());
        Item core = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("noeabosses", "legendary_core"));
        Play.player().m_20260_(true);
        PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(Play.player(), InteractionHand.MAIN_HAND, goku);
        MinecraftForge.EVENT_BUS.post(click);
        // The event being cancelled shows that the handler took the crouching click.
        assertTrue(click.isCanceled());
        assertTrue(Play.player().m_150109_().m_216874_(s -> s.m_150930_(core)));
        // The second click is not checked for cancellation, only for the message after the tick.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(Play.player(), InteractionHand.MAIN_HAND, goku));
        Play.run("tick");
        assertTrue(Play.told("message.cysator.goku_core.have"));
        Play.player().m_20260_(false);
    }
}

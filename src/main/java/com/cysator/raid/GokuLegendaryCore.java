/*
 * Handles the entity-interact event for one entity type. The checks and the cancellation with a
 * SUCCESS result run on whichever side fires the event, but only a ServerPlayer goes on to the
 * item lookup and inventory check. The core item is looked up by registry id on every interaction.
 */
package com.cysator.raid;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Right-clicking Master Goku with the main hand while crouched hands over the
 * legendary core. A player who already carries one only gets a notice.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GokuLegendaryCore {

    /**
     * Both ids are resolved through the Forge registries at event time, so nothing here refers to
     * the other mods' classes directly.
     */
    private static final ResourceLocation CORE =
            ResourceLocation.fromNamespaceAndPath("noeabosses", "legendary_core");
    private static final ResourceLocation GOKU = ResourceLocation.fromNamespaceAndPath("dragonminez", "master_goku");

    private GokuLegendaryCore() {
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().m_6144_()
                || !GOKU.equals(ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()))) return;
        // Cancelling before the ServerPlayer check means the client side also reports SUCCESS and
        // stops further interaction handling, so both sides treat the click as consumed.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Item core = ForgeRegistries.ITEMS.getValue(CORE);
        // An unregistered id gives null or Items.f_41852_; either way the click stays consumed but
        // nothing is handed over.
        if (core == null || core == Items.f_41852_) return;

        boolean has = player.m_150109_().m_216874_(s -> s.m_150930_(core));
        if (has) {
            player.m_5661_(Component.m_237115_("message.cysator.goku_core.have"), true);
        } else {
            ItemStack stack = new ItemStack(core);
            // When m_36054_ reports that the stack could not be added to the inventory, the same
            // stack is passed to m_36176_ instead.
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            player.m_5661_(Component.m_237115_("message.cysator.goku_core.given"), false);
        }
    }
}

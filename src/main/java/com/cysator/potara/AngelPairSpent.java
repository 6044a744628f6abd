/*
 * Ties each angel pothala to one fusion. On every server player tick, the stack in the head_tech
 * curios slot gets a spent mark once its wearer is fused or has a fusion partner. Every tenth
 * tick, the mark is stripped from angel pothalas in the player's inventory.
 */
package com.cysator.potara;

import com.cysator.item.AngelPothala;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.CuriosUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marks a worn angel pothala as spent once its wearer is fused or has a fusion
 * partner; every 10 ticks the mark is cleared from angel pothalas in the inventory.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelPairSpent {
    private static final String SPENT = "cysator_pair_spent";

    private AngelPairSpent() {}

    public static boolean is(ItemStack stack) {
        // A null stack, or one without a tag, is never spent.
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        return tag != null && tag.m_128471_(SPENT);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ItemStack worn;
        try {
            worn = CuriosUtil.getFirstStack(player, "head_tech");
        } catch (RuntimeException curiosNotPresent) {
            return;
        }

        // An already spent stack skips the stats lookup, so the mark is written once.
        if (worn != null && AngelPothala.isAngel(worn) && !is(worn)) {
            boolean paired = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> stats.getStatus().isFused()
                            || stats.getStatus().getFusionPartnerUUID() != null)
                    .orElse(false);
            if (paired) worn.m_41784_().m_128379_(SPENT, true);
        }

        if (player.f_19797_ % 10 != 0) return;
        // The worn stack sits in the curios slot, not this inventory, so the sweep reaches a
        // pothala only after it is taken off.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (is(stack) && AngelPothala.isAngel(stack)) {
                stack.m_41749_(SPENT);
            }
        }
    }
}

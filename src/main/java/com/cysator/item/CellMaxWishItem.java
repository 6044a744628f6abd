/*
 * A wish item that asks CellMax.grant to apply its form to the user's DragonMineZ stats. Only a
 * GRANTED outcome uses up the item and sends a gold confirmation. Every other outcome keeps the
 * stack, sends a red reason when the outcome has a message key, and always adds a gray line saying
 * the item was kept. Nothing runs on the client.
 */
package com.cysator.item;

import com.cysator.form.CellMax;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CellMaxWishItem extends Item {

    public CellMaxWishItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The client side and non-server players get the stack back untouched, and grant is never
        // called for them.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.m_19090_(stack);

        // data is null when the stats capability is absent, and it is passed to grant as is.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
        CellMax.Outcome outcome = CellMax.grant(sp, data);
        if (outcome == CellMax.Outcome.GRANTED) {
            // Takes one item from the stack; since the stack size limit set in the constructor is
            // 1, this spends the wish.
            stack.m_41774_(1);
            sp.m_213846_(Component.m_237115_("message.cysator.cellmax.granted").m_130940_(ChatFormatting.GOLD));
            return InteractionResultHolder.m_19096_(stack);
        }

        // Outcomes without a key here map to null, so they get only the gray "kept" line.
        String msg = switch (outcome) {
            case ALREADY -> "message.cysator.cellmax.already";
            case NOT_BIOANDROID -> "message.cysator.cellmax.not_bioandroid";
            case NO_CHARACTER -> "message.cysator.cellmax.no_character";
            default -> null;
        };
        if (msg != null)
            sp.m_213846_(Component.m_237115_(msg).m_130940_(ChatFormatting.RED));
        sp.m_213846_(Component.m_237115_("message.cysator.cellmax.kept").m_130940_(ChatFormatting.GRAY));
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.cysator.cell_max_wish.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}

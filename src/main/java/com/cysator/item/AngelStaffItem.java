/*
 * Handles using the angel staff. On the client the press is forwarded to StaffInput. On the
 * server, AngelStaffBond sorts the stack into faded, unbound, someone else's, or usable. An
 * unbound staff is bound to the user on first use if they are entitled, and AngelStaff.reply
 * follows; the other outcomes only show action-bar messages. The tooltip reads the owner name that
 * binding leaves in the stack's tag, and client rendering comes from StaffItemClient.EXTENSIONS.
 */
package com.cysator.item;

import com.cysator.client.staff.StaffInput;
import com.cysator.client.staff.StaffItemClient;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffBond;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

public class AngelStaffItem extends Item {

    public AngelStaffItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (level.f_46443_) {
            // DistExecutor runs the StaffInput reference only on the physical client, so that
            // client class is never touched by the server-side path below.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> StaffInput::pressed);
            return InteractionResultHolder.m_19096_(stack);
        }

        if (player instanceof ServerPlayer sp) {
            // Outcomes not listed here fall to the empty default, so a usable staff does nothing
            // further in this method.
            switch (AngelStaffBond.check(sp, stack)) {
                case FADED -> sp.m_5661_(Component.m_237115_("message.cysator.angel_staff.faded"), true);
                case UNBOUND -> {
                    // Binding needs both an unbound staff and an entitled player; anyone else gets
                    // a message, and the staff stays unbound for the next user.
                    if (AngelStaffBond.entitled(sp)) {
                        AngelStaffBond.bind(sp, stack);
                        sp.m_5661_(Component.m_237115_("message.cysator.angel_staff.bound")
                                .m_130940_(ChatFormatting.AQUA), true);
                        // Runs only immediately after a successful bind, with empty text and a
                        // null argument.
                        AngelStaff.reply(sp, "", null, true);
                    } else {
                        sp.m_5661_(Component.m_237115_("message.cysator.angel_staff.not_entitled"), true);
                    }
                }
                case NOT_YOURS -> sp.m_5661_(Component.m_237115_("message.cysator.angel_staff.not_yours"), true);
                default -> {
                }
            }
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // The owner line appears only once that key exists, so an unbound staff shows just the two
        // hint lines.
        if (tag != null && tag.m_128441_("cysator_staff_owner_name")) {
            tooltip.add(Component.m_237110_("gui.cysator.angel_staff.bound_to", tag.m_128461_("cysator_staff_owner_name"))
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("gui.cysator.angel_staff.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("gui.cysator.angel_staff.hint_page")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(StaffItemClient.EXTENSIONS);
    }
}

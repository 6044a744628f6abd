/* Stand-in for Minecraft (net.minecraft.server.commands), which cannot be had here: the built-in /give
   (give [<targets>] <item> [<count>]; without targets, to the player who runs it). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers /give with an optional target list, which Minecraft requires, and reads the item as a
 * bare id, so no NBT can be given.
 */
public class GiveCommand {
    private static final DynamicCommandExceptionType UNKNOWN = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("item", ResourceLocationArgument.id())
                        .executes(c -> give(c, List.of(c.getSource().m_81375_()), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c, List.of(c.getSource().m_81375_()), IntegerArgumentType.getInteger(c, "count")))))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.id())
                                .executes(c -> give(c, EntityArgument.m_91477_(c, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
    }

    /** Each target gets count of the item in stacks of at most its stack size; what does not fit is dropped at its feet. */
    private static int give(CommandContext<CommandSourceStack> context, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(context, "item");
        if (!ForgeRegistries.ITEMS.containsKey(id)) throw UNKNOWN.create(id);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        for (ServerPlayer target : targets) {
            // Unlike Minecraft, the count has no upper limit of 100 stacks' worth here; the loop
            // splits it, so 70 of an item that stacks to 64 gives 64, then 6.
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, new ItemStack(item).m_41741_()));
                left -= stack.m_41613_();
                target.m_150109_().m_150079_(stack);
            }
        }
        Component name = new ItemStack(item).m_41786_();
        String to = targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players";
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name.getString() + "] to " + to), true);
        return targets.size();
    }
}

/* Stand-in for Minecraft (net.minecraft.server.commands), which cannot be had here: the built-in /tp (teleport)
   (tp <x> <y> <z>, tp <destination>: the one who runs it to a place, or to an entity, into its level, once
   Forge's EntityTeleportEvent has not been cancelled). */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"tp", "teleport"}) {
            dispatcher.register(Commands.m_82127_(name).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                            .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                    .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                            .executes(c -> teleport(c, c.getSource().getLevel(), DoubleArgumentType.getDouble(c, "x"),
                                                    DoubleArgumentType.getDouble(c, "y"), DoubleArgumentType.getDouble(c, "z"), null)))))
                    .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                            .executes(c -> {
                                Entity to = EntityArgument.m_91452_(c, "destination");
                                return teleport(c, (ServerLevel) to.m_9236_(), to.m_20185_(), to.m_20186_(), to.m_20189_(), to);
                            })));
        }
    }

    /** The one who runs it moves there (a player into that level, keeping its facing). */
    private static int teleport(CommandContext<CommandSourceStack> context, ServerLevel level, double x, double y, double z, Entity to)
            throws CommandSyntaxException {
        Entity who = context.getSource().getEntityOrException();
        // As Forge does for /tp: the teleport is told to the bus first, which may cancel it.
        EntityTeleportEvent event = new EntityTeleportEvent(who, x, y, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        x = event.getTargetX();
        y = event.getTargetY();
        z = event.getTargetZ();
        if (who instanceof ServerPlayer player) player.m_8999_(level, x, y, z, player.m_146908_(), player.m_146909_());
        else who.m_6021_(x, y, z);
        who.f_19789_ = 0.0F;
        String where = to != null ? to.m_5446_().getString() : String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z);
        context.getSource().m_288197_(() -> Component.m_237113_("Teleported " + who.m_5446_().getString() + " to " + where), true);
        return 1;
    }
}

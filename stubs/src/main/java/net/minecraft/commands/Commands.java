/* Stand-in for Minecraft (net.minecraft.commands), which cannot be had here: the server's brigadier dispatcher (with the
   built-in give, summon and tp),
   the literal/argument builders, and running a command line as a source (failures are sent to the source). */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The server's dispatcher, holding the game's built-in commands (those the console offers: give, summon, tp). */
    public Commands() {
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (a leading '/' is dropped) as the source; returns its result, or 0 when it failed. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }
}

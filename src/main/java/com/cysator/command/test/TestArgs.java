/*
 * Shared Brigadier argument helpers for the test commands: builders that declare an argument with
 * suggestions, and readers that take its value back out of a CommandContext. Brigadier's getters
 * throw IllegalArgumentException when the matched command path never declared the named argument.
 * The "Or" readers and target catch that exception and return a fallback, which lets one executes
 * lambda serve paths with and without an optional argument.
 */
package com.cysator.command.test;

import com.cysator.divine.Domains;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TestArgs {

    public static final String PLAYER = "player";
    public static final String UNIVERSE = "universe";

    private TestArgs() {}

    public static RequiredArgumentBuilder<CommandSourceStack, ?> player() {
        return Commands.m_82129_(PLAYER, EntityArgument.m_91466_());
    }

    /**
     * With no player argument on the path, target falls back to the source's own player. A player
     * argument that fails to resolve still propagates as CommandSyntaxException.
     */
    public static ServerPlayer target(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        try {
            return EntityArgument.m_91474_(ctx, PLAYER);
        } catch (IllegalArgumentException notGiven) {
            return ctx.getSource().m_81375_();
        }
    }

    /**
     * Unlike target, self ignores any player argument and always reads the command source.
     */
    public static ServerPlayer self(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().m_81375_();
    }

    /**
     * Offers the numbers 1 to 12 whose digits start with what has been typed, so typing "1" offers
     * 1, 10, 11 and 12. When Domains.plainTitle throws a RuntimeException or LinkageError, the
     * tooltip falls back to "Universe N" so suggestions still appear.
     */
    private static final SuggestionProvider<CommandSourceStack> UNIVERSES = (ctx, builder) -> {
        for (int number = 1; number <= 12; number++) {
            String digits = String.valueOf(number);
            if (digits.startsWith(builder.getRemaining())) {
                Component named;
                try {
                    named = Domains.plainTitle(number);
                } catch (RuntimeException | LinkageError unknown) {
                    named = Component.m_237113_("Universe " + number);
                }
                builder.suggest(number, named);
            }
        }
        return builder.buildFuture();
    };

    public static RequiredArgumentBuilder<CommandSourceStack, Integer> universe() {
        // The accepted range 1 to 12 matches the suggestion loop, so changing one requires
        // changing the other.
        return Commands.m_82129_(UNIVERSE, IntegerArgumentType.integer(1, 12))
                .suggests(UNIVERSES);
    }

    public static int universe(CommandContext<CommandSourceStack> ctx) {
        return IntegerArgumentType.getInteger(ctx, UNIVERSE);
    }

    /**
     * Returns otherwise only when the path has no universe argument. An argument that was typed
     * but is out of range is already rejected while parsing.
     */
    public static int universeOr(CommandContext<CommandSourceStack> ctx, int otherwise) {
        try {
            return IntegerArgumentType.getInteger(ctx, UNIVERSE);
        } catch (IllegalArgumentException notGiven) {
            return otherwise;
        }
    }

    /**
     * The supplier is read on every suggestion request, so the offered choices can change at
     * runtime. The varargs overload below offers a fixed array. Neither overload limits what is
     * accepted, which is a single unquoted word.
     */
    public static RequiredArgumentBuilder<CommandSourceStack, String> word(String name,
                                                                           Supplier<Collection<String>> choices) {
        return Commands.m_82129_(name, StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(choices.get(), builder));
    }

    public static RequiredArgumentBuilder<CommandSourceStack, String> word(String name, String... choices) {
        return Commands.m_82129_(name, StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(choices, builder));
    }

    public static String word(CommandContext<CommandSourceStack> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /**
     * Same fallback rule as universeOr, for any integer argument named by the caller.
     */
    public static int intOr(CommandContext<CommandSourceStack> ctx, String name, int otherwise) {
        try {
            return IntegerArgumentType.getInteger(ctx, name);
        } catch (IllegalArgumentException notGiven) {
            return otherwise;
        }
    }

    /**
     * Returns otherwise when the named argument is not on the matched path, for example a missing
     * optional word.
     */
    public static String wordOr(CommandContext<CommandSourceStack> ctx, String name, String otherwise) {
        try {
            return StringArgumentType.getString(ctx, name);
        } catch (IllegalArgumentException notGiven) {
            return otherwise;
        }
    }
}

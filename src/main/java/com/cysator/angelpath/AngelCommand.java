/*
 * Builds the angel command tree: the bare command sends the message from AngelService.next, and
 * each subcommand hands the calling player to AngelTeaching or AngelGuard.
 */
package com.cysator.angelpath;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class AngelCommand {

    private AngelCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // accept, welcome, ask and leave go through reply, so a returned component makes them
        // fail; decline and stay always return 1.
        return Commands.m_82127_("angel")
                .executes(ctx -> {
                    // The source must be a player, and the bare command always returns 1.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    ctx.getSource().m_243053_(Component.m_237110_("angelpath.cysator.next.chat", AngelService.next(player)));
                    return 1;
                })
                .then(Commands.m_82127_("accept").executes(ctx ->
                        reply(ctx.getSource(), AngelTeaching.accept(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("decline").executes(ctx -> {
                    // Always succeeds.
                    AngelTeaching.decline(ctx.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("welcome").executes(ctx ->
                        reply(ctx.getSource(), AngelGuard.welcome(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("ask").executes(ctx ->
                        reply(ctx.getSource(), AngelGuard.ask(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("leave").executes(ctx ->
                        reply(ctx.getSource(), AngelGuard.leave(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("stay").executes(ctx -> {
                    // Always succeeds, like decline.
                    AngelGuard.stay(ctx.getSource().m_81375_());
                    return 1;
                }));
    }

    /** Sends a refusal and fails, or succeeds when there is none. */
    private static int reply(CommandSourceStack source, Component fault) {
        // A null component means the action went ahead and the command returns 1; otherwise the
        // refusal is shown and 0 marks failure.
        if (fault != null) {
            source.m_243053_(fault);
            return 0;
        }
        return 1;
    }
}

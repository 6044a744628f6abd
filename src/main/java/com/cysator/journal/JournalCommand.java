/*
 * Builds the journal and top commands, which SparkingCommands hangs under /cysator (and so
 * /dmzu); both go through open(): with the Journal
 * disabled the player gets a grey action-bar notice and the command returns 0, otherwise
 * Journal.view() builds an opened page and it is sent to the player.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;
import com.cysator.net.UltraNetwork;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Commands that open the Journal. */
public final class JournalCommand {

    private JournalCommand() {
    }

    /**
     * Returns 1 on success and 0 when the Journal is off, which becomes the command's result.
     */
    private static int open(ServerPlayer player, int page, int mode) {
        if (!SparkingServerConfig.journal()) {
            // Tell the player the Journal is off instead of sending a view.
            player.m_5661_(Component.m_237115_("journal.cysator.off")
                    .m_130940_(ChatFormatting.GRAY), true);
            return 0;
        }
        UltraNetwork.toPlayer(player, Journal.view(player, true, page, mode, null));
        return 1;
    }

    /** /journal — opens the Legend page. */
    public static LiteralArgumentBuilder<CommandSourceStack> journal() {
        return Commands.m_82127_("journal").executes(ctx -> open(ctx.getSource().m_81375_(), Journal.LEGEND, 0));
    }

    /** /top — opens the Hall; /top &lt;board&gt; opens it on that board. */
    public static LiteralArgumentBuilder<CommandSourceStack> top() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("top")
                .executes(ctx -> open(ctx.getSource().m_81375_(), Journal.HALL, 0));
        // Each board becomes a lowercase subcommand whose mode is the board's ordinal, so
        // reordering Board constants changes which board each mode number opens.
        for (Rankings.Board board : Rankings.Board.values()) {
            root.then(Commands.m_82127_(board.name().toLowerCase(Locale.ROOT))
                    .executes(ctx -> open(ctx.getSource().m_81375_(), Journal.HALL, board.ordinal())));
        }
        return root;
    }
}

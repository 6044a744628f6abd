/*
 * Builds a "test" literal gated by TESTERS and lets each branch class attach its own subcommands
 * to that builder. Running the literal with no subcommand opens CoreBranch. The finished literal
 * is then merged into the existing /cysator tree, and Kai and Angel nodes are merged into it
 * separately. All branches must attach before the dispatcher registers the builder, because
 * registering builds the node from the builder at that moment.
 */
package com.cysator.command;

import com.cysator.angelpath.AngelCommand;
import com.cysator.command.test.AbilityBranch;
import com.cysator.command.test.AngelBranch;
import com.cysator.command.test.ArenaBranch;
import com.cysator.command.test.CinemaBranch;
import com.cysator.command.test.ConquestBranch;
import com.cysator.command.test.CoreBranch;
import com.cysator.command.test.CutBranch;
import com.cysator.command.test.DestroyerBranch;
import com.cysator.command.test.DivineBranch;
import com.cysator.command.test.EventBranch;
import com.cysator.command.test.GodsBranch;
import com.cysator.command.test.JournalBranch;
import com.cysator.command.test.KaiBranch;
import com.cysator.command.test.LookBranch;
import com.cysator.command.test.RaceBranch;
import com.cysator.command.test.RaidBranch;
import com.cysator.command.test.SpaceBranch;
import com.cysator.kai.KaiCommand;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /cysator test} - the testing menu, assembled from branches that each
 * attach their own subcommands. Also adds the Kai and Angel nodes under
 * {@code /cysator}.
 *
 * <p>Who may use it is decided by {@link #TESTERS}.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class TestCommands {

    private TestCommands() {}

    /** Permission level 2, or the owner of a single-player world. */
    public static final java.util.function.Predicate<CommandSourceStack> TESTERS = source -> {
        // Operators at permission level 2 pass immediately, without the owner lookup.
        if (source.m_6761_(2)) {
            return true;
        }
        // Otherwise only a player who owns the single-player world passes. The console and command
        // blocks have no player, so they fail unless they hold level 2.
        ServerPlayer who = source.m_230896_();
        return who != null && source.m_81377_() != null
                && source.m_81377_().m_7779_(who.m_36316_());
    };

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // The requirement sits on "test" itself, so every subcommand a branch attaches beneath it
        // is hidden from anyone who fails TESTERS.
        LiteralArgumentBuilder<CommandSourceStack> test =
                Commands.m_82127_("test").requires(TESTERS);
        test.executes(command -> CoreBranch.open(command.getSource()));

        // Each branch adds its own subcommands to the builder.
        CoreBranch.attach(test);
        // Each attach adds children to the same shared builder. A branch attached after the
        // registration below would not appear in the tree.
        EventBranch.attach(test);
        RaidBranch.attach(test);
        CinemaBranch.attach(test);
        JournalBranch.attach(test);
        DivineBranch.attach(test);
        KaiBranch.attach(test);
        AngelBranch.attach(test);
        DestroyerBranch.attach(test);
        CutBranch.attach(test);
        GodsBranch.attach(test);
        ConquestBranch.attach(test);
        ArenaBranch.attach(test);
        AbilityBranch.attach(test);
        RaceBranch.attach(test);
        LookBranch.attach(test);
        SpaceBranch.attach(test);

        // Registering "cysator" again merges these children into the existing tree.
        event.getDispatcher().register(Commands.m_82127_("cysator").then(test));
        // Kai and Angel nodes get no requirement here, unlike "test", so any access rule for them
        // comes from their own node builders.
        event.getDispatcher().register(Commands.m_82127_("cysator").then(KaiCommand.node()));
        event.getDispatcher().register(Commands.m_82127_("cysator").then(AngelCommand.node()));
    }
}

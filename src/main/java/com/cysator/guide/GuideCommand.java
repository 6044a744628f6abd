/*
 * Registers the /cysator index command through Forge's command event and fills in subject
 * suggestions. Each branch hands its player to GuideService, which builds and sends the view. The
 * command returns 1 when that send succeeded and 0 when it failed. Suggestions ask
 * GuideService.shows for each subject, so a player is only offered the names of subjects whose
 * gates he clears.
 */
package com.cysator.guide;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The index, the tour command and the subject names they may name.
 *
 * <p>The index is {@code /cysator index}. Its bare form opens the index;
 * {@code tour} records the tour as taken and opens it; a named subject opens
 * the index focused on that subject.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class GuideCommand {

    /** The tour subcommand: open the tour, and answer the tour offer with yes. */
    public static final String TOUR = "tour";

    /** Subject names, suggested only where the asking player may see them. */
    private static final SuggestionProvider<CommandSourceStack> SUBJECTS = (context, builder) -> {
        List<String> shown = new ArrayList<>();
        ServerPlayer player = context.getSource().m_230896_();
        for (GuideSubjects.Subject subject : GuideSubjects.all()) {
            // With no player behind the source, such as a console, there is nothing to check
            // against, so every subject id is suggested.
            if (player == null || GuideService.shows(player, subject.id())) shown.add(subject.id());
        }
        return SharedSuggestionProvider.m_82970_(shown, builder);
    };

    private GuideCommand() { }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The index branch is the only child hung under the cysator root literal here.
        event.getDispatcher().register(Commands.m_82127_("cysator").then(index()));
    }

    static LiteralArgumentBuilder<CommandSourceStack> index() {
        // Brigadier prefers a matching literal child over argument children, so the word tour
        // always reaches the tour branch and never names a subject. Any other single word goes to
        // openIndex, where an unknown or hidden subject simply opens the index unfocused.
        return Commands.m_82127_("index")
                // Bare: the index itself.
                .executes(c -> GuideService.openIndex(c.getSource().m_81375_(), "") ? 1 : 0)
                .then(Commands.m_82127_(TOUR)
                        .executes(c -> GuideService.openTour(c.getSource().m_81375_()) ? 1 : 0))
                // A named subject: the index, opened to that subject.
                .then(Commands.m_82129_("subject", StringArgumentType.word())
                        .suggests(SUBJECTS)
                        .executes(c -> GuideService.openIndex(c.getSource().m_81375_(),
                                StringArgumentType.getString(c, "subject")) ? 1 : 0));
    }
}

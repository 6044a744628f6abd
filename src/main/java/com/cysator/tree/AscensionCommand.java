/*
 * Hooks the ascension branch under a cysator root when commands are registered. Each handler
 * resolves the calling player and hands off to AscensionService or AscensionRecord, so all logic
 * and state live there.
 */
package com.cysator.tree;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /cysator ascension}: the bare command sends the tree to the player, {@code claim} claims,
 * and {@code pins} reports how many entries are pinned.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AscensionCommand {
    private AscensionCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Brigadier merges a literal that is already registered, so this branch can sit beside
        // others under the same cysator root.
        event.getDispatcher().register(Commands.m_82127_("cysator").then(branch()));
    }

    /**
     * Builds only the ascension subtree; register attaches it under the cysator literal.
     */
    static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("ascension")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    AscensionService.send(player, 0, null, "");
                    return 1;
                })
                .then(Commands.m_82127_("claim").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    AscensionService.handle(player, 3, "");
                    return 1;
                }))
                .then(Commands.m_82127_("pins").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    int pins = AscensionRecord.pins(player).size();
                    player.m_5661_(Component.m_237110_("gui.cysator.ascension.pins_count", pins), true);
                    // The count is also the command result, so zero pins gives a result of 0,
                    // while the bare and claim forms always return 1.
                    return pins;
                }));
    }
}

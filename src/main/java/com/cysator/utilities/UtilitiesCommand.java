/*
 * Registers /cysator utilities and /dmzutilities when Forge fires RegisterCommandsEvent; both run
 * the same action. That action sends the executing player a UtilitiesDataS2CPacket carrying
 * FormCatalogue's catalogue as text. Both need DMZPermissions.ADMIN, and the nested form is also
 * gated by source.m_6761_(2).
 */
package com.cysator.utilities;

import com.cysator.net.UltraNetwork;
import com.cysator.net.UtilitiesDataS2CPacket;
import com.dragonminez.server.commands.DMZPermissions;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the staff commands that open DragonMineZ Utilities. */
@Mod.EventBusSubscriber(modid = "cysator")
public final class UtilitiesCommand {
    private UtilitiesCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("cysator").then(node("utilities", true)));
        event.getDispatcher().register(node("dmzutilities", false));
    }

    /**
     * With operatorsOnly false the first condition is always true, so only the ADMIN permission
     * check remains.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> node(String name, boolean operatorsOnly) {
        return Commands.m_82127_(name)
                .requires(source -> (!operatorsOnly || source.m_6761_(2))
                        && DMZPermissions.hasPermission(source, DMZPermissions.ADMIN))
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    UltraNetwork.toPlayer(player, new UtilitiesDataS2CPacket(0, FormCatalogue.catalogue().toString(), List.of(),
                            Component.m_237113_("open")));
                    // Returns 1 as the command result once the packet has been handed to
                    // UltraNetwork.
                    return 1;
                });
    }
}

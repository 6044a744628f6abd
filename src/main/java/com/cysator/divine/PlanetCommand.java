/*
 * Builds a /planet unforce command for the cysator:beerus_planet dimension. It counts the
 * force-loaded chunks in the area DestroyerPlanetBuilder manages, checks whether that builder
 * finds leftover scoreboard evidence, and releases the chunks. It then reports the count present,
 * the count released and the evidence result. node() only builds the command tree; registering it
 * is up to the caller.
 */
package com.cysator.divine;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * {@code /planet unforce} - release the force-loaded chunks left in the old chain's area.
 */
public final class PlanetCommand {

    private PlanetCommand() {}

    /**
     * Key only; the server looks up the matching level each time the command runs, and that level
     * may not be loaded.
     */
    private static final ResourceKey<Level> PLANET = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("cysator", "beerus_planet"));

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("planet").then(
                Commands.m_82127_("unforce").executes(ctx -> {
                    ServerLevel level = ctx.getSource().m_81377_().m_129880_(PLANET);
                    // Without the level there is nothing to release, so the command reports a
                    // failure and returns 0.
                    if (level == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("The planet's dimension is not loaded."));
                        return 0;
                    }
                    // Count before releasing so the report can show both numbers.
                    int before = DestroyerPlanetBuilder.forcedInChainArea(level);
                    // Both checks run before releaseChainArea so the report describes the area as
                    // it was before the release.
                    boolean evidence = DestroyerPlanetBuilder.oldChainLeftLoads(level);
                    int cut = DestroyerPlanetBuilder.releaseChainArea(level);
                    // Sent as a success message in gold; the true flag also broadcasts it to other
                    // operators, e.g. "3 … released … (5 were there …)".
                    ctx.getSource().m_288197_(() -> Component.m_237113_(cut
                            + " force-loaded chunks released in the old chain's area (" + before
                            + " were there; the chain "
                            + (evidence ? "demonstrably ran and never finished" : "left no scoreboard evidence")
                            + ").").m_130940_(ChatFormatting.GOLD), true);
                    // The released count is the command result, so releasing nothing also returns
                    // 0.
                    return cut;
                }));
    }
}

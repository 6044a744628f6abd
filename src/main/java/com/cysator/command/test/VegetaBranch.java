/*
 * Registers the vegeta testing commands under /cysator test each time commands are registered, so
 * they are open only to sources that pass TestCommands.TESTERS. Each leaf resolves the running
 * player through TestArgs, calls VegetaTesting or VegetaWorld, and reports through TestSay, so the
 * result is 1 on success and 0 on a FAIL reply. Commands that move the player first record the
 * player's place with TestKit.keepPlace, and commands that alter the character first call
 * TestKit.keepCharacter; either adds a kept line to the reply when it returned true. go, space and
 * proving hold the longer branches.
 */
package com.cysator.command.test;

import com.cysator.command.TestCommands;
import com.cysator.vegeta.VegetaTesting;
import com.cysator.vegeta.VegetaWorld;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /cysator test vegeta}: testing commands for the Vegeta world.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class VegetaBranch {

    private VegetaBranch() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Running bare "vegeta" gives a status reply at INFO, which send never logs, with
        // VegetaTesting.describe's component as its single line.
        LiteralArgumentBuilder<CommandSourceStack> vegeta = Commands.m_82127_("vegeta");

        vegeta.executes(ctx -> TestSay.reply(ctx.getSource())
                .title(TestSay.Tone.INFO, "vegeta.status")
                .line(VegetaTesting.describe(TestArgs.self(ctx)))
                .send());

        // Travel to a place, the field by default.
        vegeta.then(Commands.m_82127_("go")
                .executes(ctx -> go(ctx.getSource(), TestArgs.self(ctx), "field"))
                .then(TestArgs.word("place", VegetaTesting.PLACES)
                        .executes(ctx -> go(ctx.getSource(), TestArgs.self(ctx), TestArgs.word(ctx, "place")))));

        // Travel to the planet, optionally near it.
        vegeta.then(Commands.m_82127_("space")
                .executes(ctx -> space(ctx.getSource(), TestArgs.self(ctx), false))
                .then(Commands.m_82127_("near")
                        .executes(ctx -> space(ctx.getSource(), TestArgs.self(ctx), true))));

        // Shows the arrival to the player.
        vegeta.then(Commands.m_82127_("arrival")
                .executes(ctx -> {
                    // The result of showArrival is not checked, so this branch always replies OK.
                    VegetaTesting.showArrival(TestArgs.self(ctx));
                    return TestSay.ok(ctx.getSource(), "vegeta.arrival");
                }));

        // Begins a proving, or a moon proving.
        vegeta.then(Commands.m_82127_("proving")
                .executes(ctx -> proving(ctx.getSource(), TestArgs.self(ctx), false))
                .then(Commands.m_82127_("moon")
                        .executes(ctx -> proving(ctx.getSource(), TestArgs.self(ctx), true))));

        vegeta.then(Commands.m_82127_("fell").executes(ctx -> {
            // A count of 0 or less gives the "vegeta.fell.none" refusal and result 0; a count such
            // as 2 gives the OK reply with a white "2".
            int fallen = VegetaTesting.fell(ctx.getSource().m_81377_());
            return fallen > 0
                    ? TestSay.ok(ctx.getSource(), "vegeta.fell", fallen)
                    : TestSay.fail(ctx.getSource(), "vegeta.fell.none");
        }));

        // A false return from stopProving shows the same "vegeta.fell.none" refusal that fell
        // uses.
        vegeta.then(Commands.m_82127_("stop").executes(ctx ->
                VegetaTesting.stopProving(ctx.getSource().m_81377_())
                        ? TestSay.ok(ctx.getSource(), "vegeta.stop")
                        : TestSay.fail(ctx.getSource(), "vegeta.fell.none")));

        // Provoke and calm.
        vegeta.then(Commands.m_82127_("provoke").executes(ctx ->
                VegetaTesting.provoke(TestArgs.self(ctx))
                        ? TestSay.ok(ctx.getSource(), "vegeta.provoke")
                        : TestSay.reply(ctx.getSource()).title(TestSay.Tone.FAIL, "vegeta.provoke.no")
                        .line(TestSay.text("vegeta.provoke.no.how", TestSay.test("vegeta go street")))
                        .send()));

        vegeta.then(Commands.m_82127_("calm").executes(ctx -> {
            // calm gives OK or FAIL depending only on VegetaTesting.calm's return value.
            ServerPlayer player = TestArgs.self(ctx);
            return VegetaTesting.calm(player)
                    ? TestSay.ok(ctx.getSource(), "vegeta.calm")
                    : TestSay.fail(ctx.getSource(), "vegeta.calm.no");
        }));

        // The character is kept before the tank is tried.
        vegeta.then(Commands.m_82127_("tank").executes(ctx -> {
            // The kept line is added whatever tank returns, so it can appear under the FAIL title
            // "vegeta.tank.wait".
            ServerPlayer player = TestArgs.self(ctx);
            boolean kept = TestKit.keepCharacter(player);
            boolean took = VegetaTesting.tank(player);
            return TestSay.reply(ctx.getSource())
                    .title(took ? TestSay.Tone.OK : TestSay.Tone.FAIL,
                            took ? "vegeta.tank" : "vegeta.tank.wait")
                    .lineIf(kept, "character.kept")
                    .send();
        }));

        vegeta.then(Commands.m_82127_("forget").executes(ctx -> {
            // forget's result is not checked, so this branch always replies OK.
            VegetaTesting.forget(TestArgs.self(ctx));
            return TestSay.ok(ctx.getSource(), "vegeta.forget");
        }));

        // A false return from rebuild gives the same "vegeta.closed" refusal as go and space.
        vegeta.then(Commands.m_82127_("rebuild").executes(ctx ->
                VegetaTesting.rebuild(ctx.getSource().m_81377_())
                        ? TestSay.reply(ctx.getSource()).title(TestSay.Tone.OK, "vegeta.rebuild")
                        .line("vegeta.rebuild.what").send()
                        : TestSay.fail(ctx.getSource(), "vegeta.closed")));

        // The TESTERS requirement sits on the "test" node, so it guards every vegeta command added
        // beneath it.
        event.getDispatcher().register(Commands.m_82127_("cysator")
                .then(Commands.m_82127_("test")
                        .requires(TestCommands.TESTERS)
                        .then(vegeta)));
    }

    // =====================================================================
    // Branches
    // =====================================================================

    private static int go(CommandSourceStack source, ServerPlayer player, String place) {
        // The place is recorded before the move is tried, so it is kept even when go refuses; that
        // refusal reply carries no kept line.
        boolean kept = TestKit.keepPlace(player);
        if (!VegetaTesting.go(player, place)) {
            return TestSay.fail(source, "vegeta.closed");
        }
        // go can succeed while the player is not yet in the Vegeta world; the title then switches
        // to "vegeta.go.waiting" with an explanatory line, and either title gets the place name in
        // white.
        boolean there = VegetaWorld.isIn(player);
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, there ? "vegeta.go" : "vegeta.go.waiting", place)
                .lineIf(!there, "vegeta.go.waiting.what")
                .lineIf(kept, "place.kept")
                .send();
    }

    private static int space(CommandSourceStack source, ServerPlayer player, boolean near) {
        // Same order as go: the place is recorded first, and a refused trip returns 0 with
        // "vegeta.closed"; space does not check whether the player has arrived.
        boolean kept = TestKit.keepPlace(player);
        if (!VegetaTesting.toPlanet(player, near)) {
            return TestSay.fail(source, "vegeta.closed");
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "vegeta.space")
                .line("vegeta.space.what")
                .lineIf(kept, "place.kept")
                .send();
    }

    private static int proving(CommandSourceStack source, ServerPlayer player, boolean moon) {
        // A proving needs the player to be in the Vegeta world already; otherwise the reply offers
        // a clickable "/cysator test vegeta go ring" and the character is not recorded.
        if (!VegetaWorld.isIn(player)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "vegeta.proving.place")
                    .line(TestSay.text("vegeta.proving.place.how", TestSay.test("vegeta go ring")))
                    .send();
        }
        boolean kept = TestKit.keepCharacter(player);
        // Both begin methods return null when the proving started and a refusal component when it
        // did not.
        Component refusal = moon
                ? VegetaTesting.beginMoon(player) : VegetaTesting.beginProving(player);
        if (refusal != null) {
            // The refusal is the first line; the kept note follows it.
            return TestSay.reply(source)
                    .title(TestSay.Tone.FAIL, "vegeta.proving.refused")
                    .line(refusal)
                    .lineIf(kept, "character.kept")
                    .send();
        }
        // TestKit.changed is reached only after a proving started, never after a refusal.
        TestKit.changed(player, "vegeta");
        // The success reply suggests "/cysator test vegeta fell" as its next clickable step.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, moon ? "vegeta.proving.moon" : "vegeta.proving")
                .line(TestSay.text("vegeta.proving.what", TestSay.test("vegeta fell")))
                .lineIf(kept, "character.kept")
                .send();
    }
}

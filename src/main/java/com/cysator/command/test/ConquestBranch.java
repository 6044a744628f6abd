/*
 * Builds the conquest subtree of the test command, turning each subcommand into a call on Conquest
 * followed by a formatted reply through TestSay. Fixed string arrays generate repeated nodes, so
 * adding a name to one adds a subcommand whose exact word is passed to Conquest. Most handlers
 * resolve the calling player, run a Conquest test hook and send failures through none(), which
 * tells being off a conquest world apart from having no campaign there. SHOWN is shared by hud()
 * and the stop hook registered at class load, so stopping the test clears any HUD this branch left
 * up.
 */
package com.cysator.command.test;

import com.cysator.conquest.Conquest;
import com.cysator.conquest.ConquestPropEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test commands for conquest campaigns: status, scaling and world kind, stepping a campaign through its phases,
 * previewing the HUD and effects, and placing props.
 *
 * {@code prop} places the seed, the pylon or the cage beside you.
 */
public final class ConquestBranch {

    /**
     * Each name becomes a word under hud and is passed verbatim to Conquest.testHud; "clear" is in
     * the list too, and hud() treats it specially by dropping the player from SHOWN.
     */
    private static final String[] HUD = {"begin", "act1", "wave", "act2", "reinforced", "champion", "universe", "shield",
        "act3", "surge", "act4", "claim", "won", "freed", "halted", "matched", "turn", "turned", "gauntlet",
        "challenger", "clear"};
    /**
     * Each mode becomes a word under scaling and is handed unchanged to Conquest.testScaling.
     */
    private static final String[] SCALING = {"party", "tier", "off"};
    /**
     * Each name becomes a word under kind; the reply reports whatever kind testKind returns, which
     * need not be the word typed.
     */
    private static final String[] KINDS = {"saiyan", "elite", "none", "seed"};
    /**
     * Each name becomes a word under fx and is passed to Conquest.testFx with scene set to false.
     */
    private static final String[] FX = {"pylon", "seed", "cage", "shield", "shieldhit", "surge",
        "arrive", "fall", "rout", "plant", "moon", "ape", "gold", "entrance"};
    /**
     * The array index is the faction number handed to testHud, so the order matters: the bare hud
     * form uses 2, which is "frieza".
     */
    private static final String[] FACTIONS = {"saibaman", "peaceful", "frieza", "abandoned", "earth",
        "saiyan", "elite"};
    /**
     * The array index becomes the prop number for testProp, so pylon is 0, seed is 1 and cage is
     * 2.
     */
    private static final String[] PROPS = {"pylon", "seed", "cage"};

    /** Players with a test HUD shown, so stopping the test clears it. */
    private static final Set<UUID> SHOWN = new HashSet<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private ConquestBranch() {}

    static {
        // Runs once when the class loads, so the stop hook is registered a single time no matter
        // how often attach is called.
        TestKit.onStop((player, done) -> {
            // remove returns true only for players this branch recorded, so players without a test
            // HUD get no extra clear call and no stop message.
            if (SHOWN.remove(player.m_20148_())) {
                Conquest.testHud(player, "clear", 0);
                done.add(TestSay.text("stopped.conquest_hud"));
            }
        });
    }

    /**
     * Hangs the conquest branch from the test command.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        // Every child must be added before this node is passed to test.then at the end, because
        // Brigadier builds the node at that call and later additions would not appear.
        LiteralArgumentBuilder<CommandSourceStack> r = Commands.m_82127_("conquest");

        // The plain form prints the one-line description and points to "conquest status full" for
        // the longer explanation.
        r.then(Commands.m_82127_("status")
            .executes(c -> TestSay.reply(c.getSource())
                .title(TestSay.Tone.INFO, "conquest.status")
                .line(Component.m_237113_(Conquest.describe(TestArgs.self(c))))
                .line(TestSay.text("conquest.status.more", TestSay.test("conquest status full"))).send())
            .then(Commands.m_82127_("full").executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                long planet = Conquest.planetOf(player);
                // Long.MIN_VALUE is the value none() treats as not being on a conquest world.
                if (planet == Long.MIN_VALUE) return none(c.getSource(), player);
                TestSay.Reply reply = TestSay.reply(c.getSource()).title(TestSay.Tone.INFO, "conquest.status.full")
                    .line(Component.m_237113_(Conquest.describe(player)));
                // Each clause of the explanation on its own line.
                for (String part : Conquest.explain(player.f_8924_, planet).split("; ")) {
                    if (!part.isBlank()) reply.line(Component.m_237113_(part));
                }
                return reply.send();
            })));

        LiteralArgumentBuilder<CommandSourceStack> scaling = Commands.m_82127_("scaling")
            .executes(c -> {
                TestSay.Reply reply = TestSay.reply(c.getSource()).title(TestSay.Tone.INFO, "conquest.scaling");
                // The pattern splits on a space that follows a period or precedes a bracket,
                // consuming that space, so "Party. Tier 3 [on]" becomes "Party.", "Tier 3" and
                // "[on]".
                for (String part : Conquest.describeScaling(TestArgs.self(c)).split("(?<=\\.) | (?=\\[)")) {
                    if (!part.isBlank()) reply.line(Component.m_237113_(part));
                }
                return reply.send();
            });
        for (String mode : SCALING) {
            scaling.then(Commands.m_82127_(mode).executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                // A false result is reported through none(), which re-checks whether the player is
                // on a world to choose its message.
                if (!Conquest.testScaling(player, mode)) return none(c.getSource(), player);
                return TestSay.reply(c.getSource())
                    .title(TestSay.Tone.OK, "conquest.scaling.set", mode)
                    .line("conquest.scaling.set.what")
                    .line(Component.m_237113_(Conquest.describe(player)))
                    .send();
            }));
        }
        // Attached only after the loop has added every mode, since attaching builds the node at
        // that moment.
        r.then(scaling);

        LiteralArgumentBuilder<CommandSourceStack> worldKind = Commands.m_82127_("kind")
            .executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                String now = Conquest.kindOf(player);
                // When kindOf returns an empty string the reply goes through none() instead of
                // naming a kind.
                return now.isEmpty() ? none(c.getSource(), player)
                    : TestSay.reply(c.getSource()).title(TestSay.Tone.INFO, "conquest.kind", now).send();
            });
        for (String name : KINDS) {
            worldKind.then(Commands.m_82127_(name).executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                if (Conquest.planetOf(player) == Long.MIN_VALUE) return none(c.getSource(), player);
                String now = Conquest.testKind(player, name);
                // A null result means the change was refused; otherwise the reply names the kind
                // actually set and suggests starting or resetting the campaign.
                return now == null
                    ? TestSay.reply(c.getSource()).title(TestSay.Tone.FAIL, "conquest.kind.refused", name)
                        .line("conquest.kind.unfit").send()
                    : TestSay.reply(c.getSource()).title(TestSay.Tone.OK, "conquest.kind.set", now)
                        .line(TestSay.text("conquest.kind.set.what",
                            TestSay.test("conquest start"), TestSay.test("conquest reset confirm"))).send();
            }));
        }
        r.then(worldKind);

        // The Conquest call runs while the arguments to step are evaluated, so step only reports
        // its outcome; TestArgs.self is called once for the action and once for the reply.
        r.then(Commands.m_82127_("turn")
            .executes(c -> step(c.getSource(), TestArgs.self(c),
                Conquest.testTurn(TestArgs.self(c)), "conquest.turn", "conquest.turn.none")));

        // The bare form and "rescue" both pass mode 0, while "conquest" passes 1; start() uses the
        // mode to pick the started message.
        r.then(Commands.m_82127_("start")
            .executes(c -> start(c.getSource(), TestArgs.self(c), 0))
            .then(Commands.m_82127_("rescue").executes(c -> start(c.getSource(), TestArgs.self(c), 0)))
            .then(Commands.m_82127_("conquest").executes(c -> start(c.getSource(), TestArgs.self(c), 1))));

        r.then(Commands.m_82127_("act")
            .then(Commands.m_82129_("act", IntegerArgumentType.integer(1, 4)).executes(c -> {
                int act = IntegerArgumentType.getInteger(c, "act");
                return step(c.getSource(), TestArgs.self(c), Conquest.testAct(TestArgs.self(c), act),
                    "conquest.act", "conquest.act.none", act);
            })));

        r.then(Commands.m_82127_("objective")
            .executes(c -> step(c.getSource(), TestArgs.self(c),
                Conquest.testObjective(TestArgs.self(c)), "conquest.objective", "conquest.none")));

        r.then(Commands.m_82127_("champion")
            .executes(c -> step(c.getSource(), TestArgs.self(c),
                Conquest.testChampion(TestArgs.self(c)), "conquest.champion", "conquest.none")));

        r.then(Commands.m_82127_("claim")
            .executes(c -> step(c.getSource(), TestArgs.self(c),
                Conquest.testClaim(TestArgs.self(c)), "conquest.claim", "conquest.none")));

        r.then(Commands.m_82127_("counter")
            .executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                // Unlike most steps there is no planet check here, so every failure, including
                // being off a world, gets the counter.none reply with its reason.
                return Conquest.testCounter(player)
                    ? TestSay.ok(c.getSource(), "conquest.counter")
                    : TestSay.reply(c.getSource()).title(TestSay.Tone.FAIL, "conquest.counter.none")
                        .line("conquest.counter.none.why").send();
            }));

        r.then(Commands.m_82127_("skip")
            .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 120)).executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                int seconds = IntegerArgumentType.getInteger(c, "seconds");
                // Skipping time only makes sense with a running campaign.
                if (Conquest.planetOf(player) == Long.MIN_VALUE || Conquest.campaign(player.f_8924_, Conquest.planetOf(player)) == null) {
                    return none(c.getSource(), player);
                }
                // Seconds are turned into server ticks at 20 per second, so the largest value,
                // 120, pumps 2400 ticks.
                Conquest.pump(player, seconds * 20);
                return TestSay.reply(c.getSource())
                    .title(TestSay.Tone.OK, "conquest.skipped", seconds)
                    .line(Component.m_237113_(Conquest.describe(player)))
                    .send();
            })));

        // Only the "confirm" word has an executes, so "conquest reset" on its own runs nothing.
        r.then(Commands.m_82127_("reset")
            .then(Commands.m_82127_("confirm").executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                if (Conquest.planetOf(player) == Long.MIN_VALUE) return none(c.getSource(), player);
                return Conquest.testReset(player)
                    ? TestSay.reply(c.getSource()).title(TestSay.Tone.OK, "conquest.reset")
                        .line("conquest.reset.what").send()
                    : TestSay.reply(c.getSource()).title(TestSay.Tone.FAIL, "conquest.reset.refused")
                        .line("conquest.reset.refused.why").send();
            })));

        LiteralArgumentBuilder<CommandSourceStack> hud = Commands.m_82127_("hud");
        for (String what : HUD) {
            LiteralArgumentBuilder<CommandSourceStack> piece = Commands.m_82127_(what)
                .executes(c -> hud(c.getSource(), TestArgs.self(c), what, 2));
            for (int faction = 0; faction < FACTIONS.length; faction++) {
                // The loop counter changes, so it is copied into a local the lambda can capture.
                int number = faction;
                piece.then(Commands.m_82127_(FACTIONS[faction])
                    .executes(c -> hud(c.getSource(), TestArgs.self(c), what, number)));
            }
            // Added after its faction words so the built node includes them.
            hud.then(piece);
        }
        r.then(hud);

        LiteralArgumentBuilder<CommandSourceStack> fx = Commands.m_82127_("fx");
        for (String what : FX) {
            fx.then(Commands.m_82127_(what)
                .executes(c -> fx(c.getSource(), TestArgs.self(c), what, false)));
        }
        r.then(fx);
        // The scene always plays the "plant" effect in scene mode, which also shields the player.
        r.then(Commands.m_82127_("scene")
            .executes(c -> fx(c.getSource(), TestArgs.self(c), "plant", true)));

        LiteralArgumentBuilder<CommandSourceStack> prop = Commands.m_82127_("prop");
        for (int kind = 0; kind < PROPS.length; kind++) {
            // For indexes 0, 1 and 2 this yields the same number as the index.
            int number = kind == 0 ? 0 : kind == 1 ? 1 : 2;
            String name = PROPS[kind];
            prop.then(Commands.m_82127_(name).executes(c -> {
                ServerPlayer player = TestArgs.self(c);
                var made = Conquest.testProp(player, number);
                // A null result from TestKit.own is reported as a failed placement; otherwise the
                // reply points to the clear test command.
                ConquestPropEntity put = TestKit.own(player, made);
                return put == null
                    ? TestSay.fail(c.getSource(), "conquest.prop.failed")
                    : TestSay.reply(c.getSource()).title(TestSay.Tone.OK, "conquest.prop", name)
                        .line(TestSay.text("clear.how", TestSay.test("clear"))).send();
            }));
        }
        r.then(prop);

        // Attaching is the last step, after every subcommand has been added to the branch.
        test.then(r);
    }

    private static int start(CommandSourceStack source, ServerPlayer player, int mode) {
        long planet = Conquest.planetOf(player);
        if (planet == Long.MIN_VALUE) return none(source, player);
        // Captured before testStart runs, because a successful start leaves a campaign in place
        // and the reply could no longer tell "already running" from "just started".
        boolean running = Conquest.campaign(player.f_8924_, planet) != null;
        if (!Conquest.testStart(player, mode)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "conquest.start.refused")
                .line("conquest.start.refused.why").line(Component.m_237113_(Conquest.describe(player)))
                .send();
        }
        return TestSay.reply(source)
            .title(running ? TestSay.Tone.INFO : TestSay.Tone.OK,
                running ? "conquest.start.running"
                    : mode == 1 ? "conquest.started.conquest" : "conquest.started.rescue")
            .line("conquest.started.what")
            .lineIf(player.m_7500_() || player.m_5833_(), "conquest.started.mode")
            .line(TestSay.text("conquest.started.how",
                TestSay.test("conquest objective"), TestSay.test("conquest status"),
                TestSay.test("conquest reset confirm")))
            .send();
    }

    private static int step(CommandSourceStack source, ServerPlayer player, boolean done, String key,
            String refusedKey, Object... args) {
        // When the step did not happen, the running-campaign check decides whether none() or the
        // refusal key explains it; both the refusal and the success reply add the current
        // description.
        if (!done) {
            // Without a running campaign, say why instead of reporting a refusal.
            if (Conquest.planetOf(player) == Long.MIN_VALUE || Conquest.campaign(player.f_8924_, Conquest.planetOf(player)) == null)
                return none(source, player);
            return TestSay.reply(source).title(TestSay.Tone.FAIL, refusedKey, args)
                .line(Component.m_237113_(Conquest.describe(player))).send();
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, key, args)
            .line(Component.m_237113_(Conquest.describe(player))).send();
    }

    /**
     * Off a world the reply suggests the travel test command; on a world without a campaign it
     * suggests "conquest start".
     */
    private static int none(CommandSourceStack source, ServerPlayer player) {
        if (Conquest.planetOf(player) == Long.MIN_VALUE) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "conquest.not_on_world")
                .line(TestSay.text("conquest.not_on_world.how", TestSay.test("travel 6")))
                .send();
        }
        return TestSay.reply(source).title(TestSay.Tone.FAIL, "conquest.none")
            .line(TestSay.text("conquest.none.how", TestSay.test("conquest start")))
            .send();
    }

    private static int hud(CommandSourceStack source, ServerPlayer player, String what, int faction) {
        // An unrecognised name leaves SHOWN untouched, so only HUDs that were actually shown are
        // cleared on stop.
        if (!Conquest.testHud(player, what, faction)) {
            return TestSay.fail(source, "conquest.hud.unknown", what);
        }
        if (what.equals("clear")) {
            SHOWN.remove(player.m_20148_());
            return TestSay.reply(source).title(TestSay.Tone.OK, "conquest.hud.cleared").chatOnly().send();
        }
        // Recorded so the stop hook can clear the HUD; adding the same player again has no effect
        // because SHOWN is a set.
        SHOWN.add(player.m_20148_());
        return TestSay.reply(source).title(TestSay.Tone.OK, "conquest.hud", what, FACTIONS[faction])
            .line(TestSay.text("conquest.hud.how", TestSay.test("conquest hud clear"))).chatOnly().send();
    }

    private static int fx(CommandSourceStack source, ServerPlayer player, String what, boolean scene) {
        // A name testFx does not accept is reported as unknown and no shield is applied.
        if (!Conquest.testFx(player, what, scene)) {
            return TestSay.fail(source, "conquest.fx.unknown", what);
        }
        if (scene) {
            // Shield the player while the scene plays.
            TestKit.shield(player, 160);
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, scene ? "conquest.scene" : "conquest.fx", what)
            .lineIf(scene, "conquest.scene.what")
            .chatOnly()
            .send();
    }
}

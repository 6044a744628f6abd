/*
 * Adds the arena, tournament and spar branches to the test command. The arena "pve" leaf queues a
 * fight through Guard.requestPve, with optional strength and difficulty literals built from their
 * enums that default to MATCHED and NORMAL; "leave" calls Guard.leave. Tournament leaves map one
 * to one onto Guard's tournament methods, open using 8 places unless a count from 2 to 64 is
 * given, and fill, draw, resume, status and cancel acting on the source's server. Replies from
 * Guard are rendered by result and word, which choose the OK title or a refused title. Spar
 * resolves the fighter's master through SparringRoster and starts the match through
 * SparringService.
 */
package com.cysator.command.test;

import com.cysator.arena.v2.Fighters;
import com.cysator.arena.v2.Guard;
import com.cysator.arena.v2.Queue;
import com.cysator.arena.v2.Strength;
import com.cysator.sparring.SparringRoster;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentHost;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentState;
import com.dragonminez.common.quest.Difficulty;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test branches for the arena, tournaments and sparring, run by hand.
 */
public final class ArenaBranch {
    /**
     * Master id tried only after no master from SparringRoster.masters() claims the fighter.
     */
    private static final String ANNOUNCER = "tournament_announcer";

    private ArenaBranch() {
    }

    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        // ── PvE ──────────────────────────────────────────────────────────────
        LiteralArgumentBuilder<CommandSourceStack> pve = Commands.m_82127_("pve");
        // Fighter names are suggested from Fighters::roster; naming only a fighter queues at
        // MATCHED strength and NORMAL difficulty.
        RequiredArgumentBuilder<CommandSourceStack, String> fighter = TestArgs.word("fighter", Fighters::roster)
                .executes(c -> pve(c.getSource(), TestArgs.self(c), TestArgs.word(c, "fighter"), Strength.MATCHED, Difficulty.NORMAL));
        for (Strength strength : Strength.values()) {
            // Literal names are the enum names lowercased with Locale.ROOT so they do not change
            // with the server's default locale; a strength given without a difficulty uses NORMAL.
            LiteralArgumentBuilder<CommandSourceStack> how = Commands.<CommandSourceStack>m_82127_(strength.name().toLowerCase(Locale.ROOT))
                    .executes(c -> pve(c.getSource(), TestArgs.self(c), TestArgs.word(c, "fighter"), strength, Difficulty.NORMAL));
            for (Difficulty difficulty : Difficulty.values()) {
                how.then(Commands.<CommandSourceStack>m_82127_(difficulty.name().toLowerCase(Locale.ROOT))
                        .executes(c -> pve(c.getSource(), TestArgs.self(c), TestArgs.word(c, "fighter"), strength, difficulty)));
            }
            fighter.then(how);
        }
        pve.then(fighter);

        // Registers "arena pve ..." and "arena leave", the latter rendered through result with the
        // "arena.left" key.
        test.then(Commands.<CommandSourceStack>m_82127_("arena")
                .then(pve)
                .then(Commands.<CommandSourceStack>m_82127_("leave")
                        .executes(c -> result(c.getSource(), "arena.left", Guard.leave(TestArgs.self(c))))));

        // ── Tournament ───────────────────────────────────────────────────────
        test.then(Commands.<CommandSourceStack>m_82127_("tournament")
                .then(Commands.<CommandSourceStack>m_82127_("open")
                        .executes(c -> word(c.getSource(), "tournament.opened",
                                Guard.tournamentOpen(TestArgs.self(c), 8, true, Difficulty.NORMAL)))
                        .then(Commands.m_82129_("places", IntegerArgumentType.integer(2, 64))
                                .suggests((c, b) -> b.suggest(4).suggest(8).suggest(16).buildFuture())
                                .executes(c -> word(c.getSource(), "tournament.opened",
                                        Guard.tournamentOpen(TestArgs.self(c), IntegerArgumentType.getInteger(c, "places"),
                                                true, Difficulty.NORMAL)))))
                .then(Commands.<CommandSourceStack>m_82127_("fill")
                        .executes(c -> word(c.getSource(), "tournament.filled",
                                Guard.tournamentFill(c.getSource().m_81377_(), 0))))
                .then(Commands.<CommandSourceStack>m_82127_("draw")
                        .executes(c -> word(c.getSource(), "tournament.drawn",
                                Guard.tournamentClose(c.getSource().m_81377_()))))
                .then(Commands.<CommandSourceStack>m_82127_("resume")
                        .executes(c -> word(c.getSource(), "tournament.resumed",
                                Guard.tournamentResume(c.getSource().m_81377_()))))
                .then(Commands.<CommandSourceStack>m_82127_("status")
                        .executes(c -> word(c.getSource(), "tournament.status",
                                Guard.tournamentStatus(c.getSource().m_81377_()))))
                .then(Commands.<CommandSourceStack>m_82127_("cancel")
                        .executes(c -> word(c.getSource(), "tournament.cancelled",
                                Guard.tournamentCancel(c.getSource().m_81377_()))))
                .then(Commands.<CommandSourceStack>m_82127_("setup")
                        .then(Commands.<CommandSourceStack>m_82127_("tenkaichi")
                                .executes(c -> setup(c.getSource(), TestArgs.self(c), TournamentState.Kind.TENKAICHI)))
                        .then(Commands.<CommandSourceStack>m_82127_("power")
                                .executes(c -> setup(c.getSource(), TestArgs.self(c), TournamentState.Kind.TOURNAMENT_OF_POWER)))));

        // ── Spar ─────────────────────────────────────────────────────────────
        // Any rostered fighter is offered here, not only the announcer's.
        RequiredArgumentBuilder<CommandSourceStack, String> sparFighter = TestArgs
                .word("fighter", SparringRoster::everyFighter)
                .executes(c -> spar(c.getSource(), TestArgs.self(c), TestArgs.word(c, "fighter"), TournamentPower.EVEN));
        // One literal per TournamentPower value; naming only the fighter spars at EVEN.
        for (TournamentPower power : TournamentPower.values()) {
            sparFighter.then(Commands.<CommandSourceStack>m_82127_(power.name().toLowerCase(Locale.ROOT))
                    .executes(c -> spar(c.getSource(), TestArgs.self(c), TestArgs.word(c, "fighter"), power)));
        }

        // "spar stop" and the fighter argument share the "spar" literal.
        test.then(Commands.<CommandSourceStack>m_82127_("spar")
                .then(Commands.<CommandSourceStack>m_82127_("stop")
                        .executes(c -> {
                            ServerPlayer player = TestArgs.self(c);
                            // When the player is not sparring the reply is informational and
                            // nothing else is called.
                            if (!SparringService.isSparring(player.m_20148_())) {
                                return TestSay.info(c.getSource(), "spar.none");
                            }
                            SparringService.playerLeft(player);
                            return TestSay.ok(c.getSource(), "spar.stopped");
                        }))
                .then(sparFighter));
    }

    // ── Output ───────────────────────────────────────────────────────────────

    private static int result(CommandSourceStack source, String key, Queue.Result result) {
        // The given key is the title only when the result is ok, otherwise "arena.refused"; the
        // result's message is always shown as literal text.
        return TestSay.reply(source)
                .title(result.ok() ? TestSay.Tone.OK : TestSay.Tone.FAIL, result.ok() ? key : "arena.refused")
                .line(Component.m_237113_(result.message()))
                .send();
    }

    /**
     * Same rendering as result but for Guard.Word, falling back to "tournament.refused".
     */
    private static int word(CommandSourceStack source, String key, Guard.Word result) {
        return TestSay.reply(source)
                .title(result.ok() ? TestSay.Tone.OK : TestSay.Tone.FAIL, result.ok() ? key : "tournament.refused")
                .line(Component.m_237113_(result.text()))
                .send();
    }

    // ── Handlers ─────────────────────────────────────────────────────────────

    private static int pve(CommandSourceStack source, ServerPlayer player, String fighter, Strength strength, Difficulty difficulty) {
        // The fighter is checked before any queueing, and an unknown name gets a failure with a
        // hint line.
        if (!Fighters.offered(fighter)) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "arena.no_fighter", fighter)
                    .line("arena.no_fighter.how").send();
        }

        // A refused request is handed to result, which shows "arena.refused" because ok is false.
        Queue.Result result = Guard.requestPve(player, fighter, strength, difficulty);
        if (!result.ok()) {
            return result(source, "arena.queued", result);
        }

        // On success the fighter's display name from Fighters.nameOf is shown with the queue
        // message and the travel and leave commands.
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "arena.queued", Fighters.nameOf(fighter))
                .line(Component.m_237113_(result.message()))
                .line(TestSay.text("arena.queued.how", TestSay.command("/cysator travel arena"), TestSay.test("arena leave")))
                .send();
    }

    /**
     * Shows the tournament host screen for the chosen kind to the player; the reply stays in chat.
     */
    private static int setup(CommandSourceStack source, ServerPlayer player, TournamentState.Kind kind) {
        TournamentHost.show(player, kind);
        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "tournament.setup")
                .line(TestSay.text("tournament.setup.how", TestSay.command("/cysator travel arena")))
                .chatOnly()
                .send();
    }

    /**
     * Finds the master the fighter belongs to, falling back to the tournament announcer, and starts
     * the spar.
     */
    private static int spar(CommandSourceStack source, ServerPlayer player, String fighter, TournamentPower power) {
        // The first master in masters() order that owns the fighter wins; if none does and the
        // announcer does not own it either, the spar is refused with "spar.no_fighter".
        String master = null;
        for (String known : SparringRoster.masters()) {
            if (SparringRoster.belongsTo(known, fighter)) {
                master = known;
                break;
            }
        }
        if (master == null && SparringRoster.belongsTo(ANNOUNCER, fighter)) {
            master = ANNOUNCER;
        }
        if (master == null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "spar.no_fighter", fighter).line("spar.no_fighter.how").send();
        }

        // start returns null when the spar begins and a refusal Component otherwise, which is
        // shown under the failure title.
        Component refusal = SparringService.start(player, master, fighter, power);
        if (refusal != null) {
            return TestSay.reply(source).title(TestSay.Tone.FAIL, "spar.refused", fighter).line(refusal).send();
        }

        return TestSay.reply(source)
                .title(TestSay.Tone.OK, "spar.started", fighter, master)
                .line("spar.started.what")
                .line(TestSay.text("spar.started.how", TestSay.test("spar stop")))
                .send();
    }
}

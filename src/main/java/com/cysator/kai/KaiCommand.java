/*
 * Registers the /kai command tree with Brigadier and turns each subcommand into a call on
 * KaiService, KaiLinks, KaiAsk, KaiOptions or KaiAdmin. Player routes first call standDown, so
 * while the Kai Path add-on is loaded they only send a refusal line and change nothing. The set,
 * reload, reset and seat release routes skip that check. Each executes lambda returns 1 for
 * success and 0 for a refusal. Refusals come back from the services either as ready Components or
 * as translation keys, which are wrapped here before being sent to the caller.
 */
package com.cysator.kai;

import com.cysator.divine.Domains;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class KaiCommand {
    private KaiCommand() {}

    /** Tells the source Kai is handled by the add-on and returns true when it is loaded. */
    private static boolean standDown(CommandSourceStack source) {
        // The answer comes from KaiCompat, which caches it after the first call, so every route
        // refuses the same way for the whole run unless its test override is set.
        if (KaiCompat.addonPresent()) {
            source.m_243053_(Component.m_237115_("kai.cysator.refuse.addon"));
            return true;
        }
        return false;
    }

    /**
     * Returns an unregistered literal builder named kai, with every subcommand attached beneath
     * it; each call makes a new builder.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("kai")
                // A bare /kai shows the status, the same as /kai status.
                .executes(c -> status(c.getSource()))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("accept").executes(c -> accept(c.getSource())))
                // Declines a pending link offer, or else a pending guide offer.
                .then(Commands.m_82127_("decline").executes(c -> {
                    CommandSourceStack src = c.getSource();
                    if (standDown(src)) return 0;
                    ServerPlayer player = src.m_81375_();
                    // Because || short-circuits, a pending link offer is declined first and the
                    // guide offer is left alone. The guide offer is tried only when
                    // KaiLinks.decline reports nothing pending, so one call declines at most one
                    // offer.
                    boolean was = KaiLinks.decline(player) || KaiService.declineGuide(player);
                    if (was) src.m_243053_(Component.m_237115_("kai.cysator.ask.you_declined"));
                    else src.m_243053_(Component.m_237115_("kai.cysator.refuse.no_offer"));
                    return was ? 1 : 0;
                }))
                // /kai answer grant|overrule <world>
                .then(Commands.m_82127_("answer")
                        .then(Commands.m_82127_("grant")
                                .then(Commands.m_82129_("world", LongArgumentType.longArg())
                                        .executes(c -> answer(c.getSource(), LongArgumentType.getLong(c, "world"), true))))
                        .then(Commands.m_82127_("overrule")
                                .then(Commands.m_82129_("world", LongArgumentType.longArg())
                                        .executes(c -> answer(c.getSource(), LongArgumentType.getLong(c, "world"), false)))))
                // /kai create <id>, with the creation ids as suggestions.
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests((c, b) -> {
                            // The suggestions list every id in KaiCreations.ALL, but the word
                            // argument accepts any text, so an unknown id still reaches
                            // KaiAsk.perform.
                            for (KaiCreations.Creation cr : KaiCreations.ALL) b.suggest(cr.id());
                            return b.buildFuture();
                        }).executes(c -> {
                            CommandSourceStack src = c.getSource();
                            if (standDown(src)) return 0;
                            // Creation goes through KaiAsk.perform with op 0 and the typed id as
                            // the last argument, with the numeric arguments left at zero. Once
                            // past the add-on check, this route returns 1 whatever KaiAsk does
                            // with the id.
                            KaiAsk.perform(src.m_81375_(), 0, 0L, 0, 0,
                                    StringArgumentType.getString(c, "id"));
                            return 1;
                        })))
                // /kai link ask | break | accept | decline
                .then(Commands.m_82127_("link")
                        .then(Commands.m_82127_("ask").executes(c -> ask(c.getSource(), 4)))
                        .then(Commands.m_82127_("break").executes(c -> ask(c.getSource(), 5)))
                        // The same accept as the top-level route.
                        .then(Commands.m_82127_("accept").executes(c -> accept(c.getSource())))
                        .then(Commands.m_82127_("decline").executes(c -> {
                            CommandSourceStack src = c.getSource();
                            if (standDown(src)) return 0;
                            // The boolean from KaiLinks.decline is ignored, so nothing is said
                            // when no link offer was pending.
                            KaiLinks.decline(src.m_81375_());
                            return 1;
                        })))
                // Leaving must be confirmed: a bare /kai leave only explains how.
                .then(Commands.m_82127_("leave")
                        .executes(c -> {
                            // Only the confirm child below sends op 3 to KaiAsk; this bare form
                            // changes no state.
                            c.getSource().m_243053_(Component.m_237115_("kai.cysator.leave.confirm_command"));
                            return 1;
                        })
                        .then(Commands.m_82127_("confirm").executes(c -> ask(c.getSource(), 3))))
                // /kai retire passes the seat on.
                .then(Commands.m_82127_("retire").executes(c -> {
                    CommandSourceStack src = c.getSource();
                    if (standDown(src)) return 0;
                    // PASS_ON is performed with a zero long argument, and its outcome is not
                    // checked, so the route returns 1.
                    KaiService.perform(src.m_81375_(), KaiService.Action.PASS_ON, 0L);
                    return 1;
                }))
                // /kai set <option> <value> — operators only, with the option keys as suggestions.
                .then(Commands.m_82127_("set").requires(c -> c.m_6761_(2))
                        .then(Commands.m_82129_("option", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions come from KaiOptions.SPECS, but any word is
                                    // accepted and KaiOptions.set decides whether the key exists.
                                    // The value is already limited to 0..1000 by its integer
                                    // argument, so for example 1001 is rejected by the parser and
                                    // never reaches this lambda.
                                    for (KaiOptions.Spec s : KaiOptions.SPECS) b.suggest(s.key());
                                    return b.buildFuture();
                                })
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 1000))
                                        .executes(c -> {
                                            CommandSourceStack src = c.getSource();
                                            // A null result means the option was saved. Otherwise
                                            // the returned string is used directly as the
                                            // translation key of the message.
                                            String refusal = KaiOptions.set(
                                                    StringArgumentType.getString(c, "option"),
                                                    IntegerArgumentType.getInteger(c, "value"));
                                            src.m_243053_(refusal == null
                                                    ? Component.m_237115_("kai.cysator.admin.saved")
                                                    : Component.m_237115_(refusal));
                                            return refusal == null ? 1 : 0;
                                        }))))
                // /kai reload — re-reads the options.
                .then(Commands.m_82127_("reload").requires(c -> c.m_6761_(2))
                        .executes(c -> {
                            // A false result from reload is reported as unreadable options and
                            // returns 0.
                            boolean good = KaiOptions.reload();
                            c.getSource().m_243053_(Component.m_237115_(good
                                    ? "kai.cysator.admin.reloaded"
                                    : "kai.cysator.admin.err.unreadable"));
                            return good ? 1 : 0;
                        }))
                // /kai reset <player> — resets the named player's Kai state and reports it.
                .then(Commands.m_82127_("reset").requires(c -> c.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(c -> {
                                    CommandSourceStack src = c.getSource();
                                    // The caller's player is passed along with the typed name, so
                                    // this operator route needs a player source. The name is read
                                    // a second time for the success message.
                                    String refusal = KaiAdmin.reset(src.m_81375_(),
                                            StringArgumentType.getString(c, "player"));
                                    src.m_243053_(refusal == null
                                            ? Component.m_237110_("kai.cysator.admin.reset_done",
                                            StringArgumentType.getString(c, "player"))
                                            : Component.m_237115_(refusal));
                                    return refusal == null ? 1 : 0;
                                })))
                // /kai seat release <universe> — frees a universe's seat.
                .then(Commands.m_82127_("seat").requires(c -> c.m_6761_(2))
                        .then(Commands.m_82127_("release")
                                .then(Commands.m_82129_("universe", IntegerArgumentType.integer(1, 12))
                                        .executes(c -> {
                                            CommandSourceStack src = c.getSource();
                                            // The universe is limited to 1..12 by its argument
                                            // type. On success, Domains.name turns the number into
                                            // the name shown in the message.
                                            String refusal = KaiAdmin.release(src.m_81375_(),
                                                    IntegerArgumentType.getInteger(c, "universe"));
                                            src.m_243053_(refusal == null
                                                    ? Component.m_237110_("kai.cysator.admin.released",
                                                    Domains.name(IntegerArgumentType.getInteger(c, "universe")))
                                                    : Component.m_237115_(refusal));
                                            return refusal == null ? 1 : 0;
                                        }))))
                // /kai admin — opens the admin view for the calling player.
                .then(Commands.m_82127_("admin").requires(c -> c.m_6761_(2))
                        .executes(c -> {
                            // Unlike the other operator routes, admin honours standDown.
                            if (standDown(c.getSource())) return 0;
                            KaiAdmin.open(c.getSource().m_81375_());
                            return 1;
                        }));
    }

    /**
     * Standing down still returns 1 here, so a bare /kai or /kai status counts as successful while
     * the add-on handles Kai.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        if (standDown(source)) return 1;
        source.m_243053_(KaiService.status(source.m_81375_()));
        return 1;
    }

    /**
     * Shared by /kai accept and /kai link accept. A null Component from KaiService.accept means the
     * offer was taken. Anything else is the reason, which is sent back and counted as a failure
     * with 0.
     */
    private static int accept(CommandSourceStack source) throws CommandSyntaxException {
        if (standDown(source)) return 0;
        Component refusal = KaiService.accept(source.m_81375_());
        if (refusal != null) { source.m_243053_(refusal); return 0; }
        return 1;
    }

    /**
     * Shared path for op-only KaiAsk requests, sent with zero numbers and an empty id. Leave
     * confirm passes 3, link ask passes 4 and link break passes 5.
     */
    private static int ask(CommandSourceStack source, int op)
            throws CommandSyntaxException {
        if (standDown(source)) return 0;
        KaiAsk.perform(source.m_81375_(), op, 0L, 0, 0, "");
        return 1;
    }

    /**
     * Forwards the world id and the grant or overrule choice to KaiService.answer. A null line
     * sends nothing, and the route returns 1 either way after the add-on check.
     */
    private static int answer(CommandSourceStack source, long world, boolean grant)
            throws CommandSyntaxException {
        if (standDown(source)) return 0;
        Component line = KaiService.answer(source.m_81375_(), world, grant);
        if (line != null) source.m_243053_(line);
        return 1;
    }
}

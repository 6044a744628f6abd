/*
 * Registers a "destroyer" branch of test subcommands under a caller-supplied root and runs each
 * one against the calling player. Most handlers resolve a universe for that player, change state
 * through the Destroyer classes and the server's DestroyerLedger, refresh the player's views and
 * answer through TestSay. Subcommands that take a world number index into the list that "worlds"
 * prints, so the two share one 1-based numbering. Handlers that change gameplay state call
 * TestKit.changed before making the change.
 */
package com.cysator.command.test;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.divine.DestroyerDecrees;
import com.cysator.divine.DestroyerDomains;
import com.cysator.divine.DestroyerLedger;
import com.cysator.divine.DestroyerOptions;
import com.cysator.divine.DestroyerRest;
import com.cysator.divine.DestroyerTable;
import com.cysator.divine.DestroyerTournament;
import com.cysator.divine.DestroyerViews;
import com.cysator.divine.DestroyerWatch;
import com.cysator.divine.DestroyerWorlds;
import com.cysator.divine.Domains;
import com.cysator.divine.UniverseBalance;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Test commands for the Destroyer features: status, menus, worlds and
 * decrees, the table, favour, rest, tournament series, universe balance,
 * absence reports, options and a per-player reset.
 */
public final class DestroyerBranch {

    private DestroyerBranch() {}

    /**
     * Builds the branch as one tree and attaches it to the given builder last, so every subcommand
     * is wired onto the branch before it is added. A bare "destroyer" shows the status report. The
     * menu and series subcommands take an optional universe argument and pass 0 when it is
     * missing, which later means the player's own universe or a default opponent.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> test) {
        var root = Commands.m_82127_("destroyer")
                .executes(c -> status(c.getSource(), TestArgs.self(c)));

        root.then(Commands.m_82127_("menu")
                .executes(c -> menu(c.getSource(), TestArgs.self(c), 0))
                .then(TestArgs.universe().executes(c -> menu(c.getSource(),
                        TestArgs.self(c), TestArgs.universe(c)))));

        root.then(Commands.m_82127_("worlds")
                .executes(c -> worlds(c.getSource(), TestArgs.self(c))));

        // The world argument is a 1-based position in the list that "worlds" prints, not a world
        // id; nth turns it into a world, so 99 only works if the universe has that many worlds.
        root.then(Commands.m_82127_("decree")
                .then(Commands.m_82129_("world", IntegerArgumentType.integer(1, 99))
                        .executes(c -> decree(c.getSource(), TestArgs.self(c),
                                IntegerArgumentType.getInteger(c, "world")))));

        root.then(Commands.m_82127_("withdraw")
                .then(Commands.m_82129_("world", IntegerArgumentType.integer(1, 99))
                        .executes(c -> withdraw(c.getSource(), TestArgs.self(c),
                                IntegerArgumentType.getInteger(c, "world")))));

        root.then(Commands.m_82127_("stand")
                .executes(c -> stand(c.getSource(), TestArgs.self(c))));

        root.then(Commands.m_82127_("table")
                .executes(c -> table(c.getSource(), TestArgs.self(c))));

        root.then(Commands.m_82127_("serve")
                .executes(c -> {
                    ServerPlayer self = TestArgs.self(c);
                    return TestSay.reply(c.getSource())
                            .title(TestSay.Tone.INFO, DestroyerTable.serve(self))
                            .chatOnly().send();
                }));

        root.then(Commands.m_82127_("favour")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                        .executes(c -> favour(c.getSource(), TestArgs.self(c),
                                IntegerArgumentType.getInteger(c, "amount")))));

        root.then(Commands.m_82127_("rest")
                .executes(c -> rest(c.getSource(), TestArgs.self(c), false))
                .then(Commands.m_82127_("force")
                        .executes(c -> rest(c.getSource(), TestArgs.self(c), true))));

        // Each pass adds one result branch; the loop variable is a fresh value for each element,
        // so every lambda keeps its own "win", "draw" or "loss".
        var series = Commands.m_82127_("series");
        for (String result : new String[]{"win", "draw", "loss"}) {
            series.then(Commands.m_82127_(result)
                    .executes(c -> DestroyerBranch.series(c.getSource(), TestArgs.self(c),
                            result, 0))
                    .then(TestArgs.universe().executes(c -> DestroyerBranch.series(
                            c.getSource(), TestArgs.self(c), result,
                            TestArgs.universe(c)))));
        }
        root.then(series);

        root.then(Commands.m_82127_("balance")
                .then(Commands.m_82129_("delta", DoubleArgumentType.doubleArg(-50, 50))
                        .executes(c -> balance(c.getSource(), TestArgs.self(c),
                                DoubleArgumentType.getDouble(c, "delta")))));

        root.then(Commands.m_82127_("away")
                .then(Commands.m_82129_("hours", IntegerArgumentType.integer(1, 2160))
                        .executes(c -> away(c.getSource(), TestArgs.self(c),
                                IntegerArgumentType.getInteger(c, "hours")))));

        root.then(Commands.m_82127_("options")
                .executes(c -> options(c.getSource())));

        root.then(Commands.m_82127_("reset")
                .executes(c -> reset(c.getSource(), TestArgs.self(c))));

        test.then(root);
    }

    /** The player's own universe, falling back to their home universe. */
    private static int own(ServerPlayer player) {
        // DestroyerDomains.universeOf returns 0 when the player has no universe; that case falls
        // back to their home universe, so every handler that uses own always gets a non-zero
        // universe to act on.
        int u = DestroyerDomains.universeOf(player);
        return u != 0 ? u : DestroyerViews.homeOf(player);
    }

    private static int status(CommandSourceStack source, ServerPlayer player) {
        int universe = DestroyerDomains.universeOf(player);
        DestroyerRank rank = DestroyerDomains.rank(player);
        // With no universe of their own the balance and world lines still print, using universe 7
        // in place of the missing one; only the title switches to the "none" message.
        int u = universe != 0 ? universe : 7;
        UniverseBalance balance = UniverseBalance.get(player.f_8924_);
        TestSay.Reply reply = TestSay.reply(source);
        if (universe == 0) reply.title(TestSay.Tone.INFO, "destroyer.none");
        else reply.title(TestSay.Tone.INFO, "destroyer.status",
                rank.name().toLowerCase(Locale.ROOT),
                Domains.plainTitle(universe),
                DestroyerTable.favour(player.f_8924_, player.m_20148_(), universe));
        reply.line("destroyer.status.balance", Domains.name(u),
                Math.round(balance.value(u)), balance.band(u).key());
        // This counts every live decree in the ledger, not just those passed by this player.
        long open = DestroyerLedger.get(player.f_8924_).decrees().stream()
                .filter(DestroyerLedger.Decree::live).count();
        reply.line("destroyer.status.world", open,
                DestroyerTournament.points(player.f_8924_, u),
                DestroyerTournament.place(player.f_8924_, u),
                DestroyerWatch.away(player.f_8924_, u) ? "away" : "present");
        return reply.chatOnly().send();
    }

    private static int menu(CommandSourceStack source, ServerPlayer player, int id) {
        // An id of 0 means no universe was typed, so the player's own universe is shown instead.
        DestroyerViews.send(player, id != 0 ? id : own(player), true, null);
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.menu")
                .chatOnly().send();
    }

    private static int worlds(CommandSourceStack source, ServerPlayer player) {
        int universe = own(player);
        var worlds = DestroyerWorlds.of(player.f_8924_, universe);
        TestSay.Reply reply = TestSay.reply(source).title(TestSay.Tone.INFO,
                "destroyer.worlds", Domains.name(universe), worlds.size());
        // Rows start at 1 so the printed numbers are the same positions that decree and withdraw
        // accept; nth subtracts 1 to index the list.
        int i = 1;
        for (DestroyerWorlds.World w : worlds) {
            DestroyerLedger.Decree d = DestroyerLedger.get(player.f_8924_)
                    .lastDecree(w.id());
            reply.line("destroyer.worlds.row", i++, w.name(), w.rot(),
                    w.health(), w.flags(), d == null ? "-" : (Object) d.state());
        }
        return reply.chatOnly().send();
    }

    /** The nth world of the player's universe, or null when out of range. */
    private static DestroyerWorlds.World nth(ServerPlayer player, int n) {
        var worlds = DestroyerWorlds.of(player.f_8924_, own(player));
        // For a universe with three worlds, n = 3 returns the element at index 2, while n = 0 or n
        // = 4 returns null and the caller replies with "no_world".
        return n >= 1 && n <= worlds.size() ? worlds.get(n - 1) : null;
    }

    private static int decree(CommandSourceStack source, ServerPlayer player, int n) {
        DestroyerWorlds.World world = nth(player, n);
        if (world == null) return TestSay.fail(source, "destroyer.no_world", n);
        TestKit.changed(player, "destroyer");
        // A null result means the decree went through; any other value is the reason it was
        // refused. The views are refreshed before either reply so the player sees the current
        // state whichever way it went.
        Component refusal = DestroyerDecrees.pass(player, world.id());
        DestroyerViews.refresh(player);
        if (refusal != null) return TestSay.reply(source).title(TestSay.Tone.FAIL, refusal)
                .line("destroyer.decree.how").send();
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.decree",
                world.name(), DestroyerOptions.decreeMinutes())
                .line("destroyer.decree.stand").send();
    }

    private static int withdraw(CommandSourceStack source, ServerPlayer player, int n) {
        DestroyerWorlds.World world = nth(player, n);
        if (world == null) return TestSay.fail(source, "destroyer.no_world", n);
        // As with decree, a non-null component is a refusal, and the refresh runs on both
        // outcomes.
        Component refusal = DestroyerDecrees.withdraw(player, world.id());
        DestroyerViews.refresh(player);
        return refusal != null
                ? TestSay.reply(source).title(TestSay.Tone.FAIL, refusal).send()
                : TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.withdrawn",
                world.name()).send();
    }

    /**
     * Rewrites every decree in the ledger whose state is 0, whoever passed it, giving it state 0
     * again with a time one millisecond before now and an empty text. The reply counts the
     * rewritten decrees and fails when there were none.
     */
    private static int stand(CommandSourceStack source, ServerPlayer player) {
        DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
        int n = 0;
        for (DestroyerLedger.Decree d : ledger.decrees()) {
            if (d.state() == 0) {
                ledger.put(d.with(0, System.currentTimeMillis() - 1,
                        ""));
                n++;
            }
        }
        return n == 0
                ? TestSay.fail(source, "destroyer.nothing_open")
                : TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.stand", n).send();
    }

    private static int table(CommandSourceStack source, ServerPlayer player) {
        int universe = own(player);
        int given = 0;
        // Ids that do not parse, or that name no registered item, are skipped without a message,
        // so the count in the reply covers only the stacks of 4 actually given.
        for (String id : DestroyerTable.menu(universe, System.currentTimeMillis())) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null || !ForgeRegistries.ITEMS.containsKey(rl)) continue;
            player.m_150109_().m_36054_(
                    new ItemStack(ForgeRegistries.ITEMS.getValue(rl), 4));
            given++;
        }
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.table", given)
                .line("destroyer.table.how").send();
    }

    private static int favour(CommandSourceStack source, ServerPlayer player, int to) {
        int universe = own(player);
        // The two calls must run in this order: first lower the favour by 100, then add the
        // requested amount. With the argument limited to 0..100, a request of 40 subtracts 100 and
        // then adds 40; done the other way round, the value would end 100 below the request.
        DestroyerTable.addFavour(player.f_8924_, player.m_20148_(), universe, -100, false);
        DestroyerTable.addFavour(player.f_8924_, player.m_20148_(), universe, to, false);
        DestroyerViews.refresh(player);
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.favour", to,
                Domains.name(universe)).send();
    }

    private static int rest(CommandSourceStack source, ServerPlayer player, boolean force) {
        TestKit.changed(player, "destroyer");
        // The "force" subcommand passes true here; a false result means nothing happened, and only
        // then does the command report failure.
        boolean woke = DestroyerRest.restNow(player, force);
        if (!woke) return TestSay.fail(source, "destroyer.rest.none");
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.rest").send();
    }

    private static int series(CommandSourceStack source, ServerPlayer player,
                              String result, int opp) {
        int universe = DestroyerDomains.universeOf(player);
        if (universe == 0) return TestSay.fail(source, "destroyer.none");
        // A typed opponent is used only when it is non-zero and differs from the player's
        // universe. Otherwise the opponent is 6 for universe 7 and 7 for every other universe, so
        // universe 3 with opp 3 plays 7, and universe 7 with opp 0 plays 6.
        int opponent = opp != 0 && opp != universe ? opp
                : (universe == 7 ? 6 : 7);
        TestKit.changed(player, "destroyer");
        // A win scores 2 points, a draw 1, and anything else, including "loss", scores 0.
        int points = "win".equals(result) ? 2 : "draw".equals(result) ? 1 : 0;
        DestroyerTournament.score(player, universe, opponent, points);
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.series",
                result, Domains.name(universe), Domains.name(opponent)).send();
    }

    private static int balance(CommandSourceStack source, ServerPlayer player, double delta) {
        int universe = own(player);
        TestKit.changed(player, "destroyer");
        // The delta is limited to -50..50 by the argument, and add returns the new total, which is
        // rounded only for the reply.
        double total = UniverseBalance.get(player.f_8924_).add(universe, delta,
                "destroyer.test", player.m_36316_().getName());
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.balance",
                Domains.name(universe), Math.round(total)).send();
    }

    /** Backdates the player's card by the given hours and writes the absence report. */
    private static int away(CommandSourceStack source, ServerPlayer player, int hours) {
        int universe = DestroyerDomains.universeOf(player);
        if (universe == 0) return TestSay.fail(source, "destroyer.none");
        DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
        // The 3_600_000L literal makes the multiplication run in long arithmetic. The largest
        // allowed value, 2160 hours, gives 7,776,000,000 ms, which would overflow an int; 24 hours
        // gives 86,400,000 ms before now.
        long now = System.currentTimeMillis(), departed = now - hours * 3_600_000L;
        DestroyerLedger.Card card = ledger.card(player.m_20148_());
        // The card is rebuilt field by field with departed in the eighth position and every other
        // field copied. A player with no card skips this step, but still gets the report entries
        // below.
        if (card != null) ledger.put(new DestroyerLedger.Card(card.id(), card.name(),
                card.universe(), card.rank(), card.training(), card.trials(),
                card.energy(), departed, card.trialPlanet()));
        // The report's "since" is set to the same departed time given to writeReport, so both
        // record the same departure. touch runs after the direct tag edit.
        CompoundTag rep = ledger.of("reports", player.m_20148_());
        rep.m_128356_("since", departed);
        ledger.touch();
        // Adds a tournament entry to the ledger for the player's universe before the report is
        // written, so the generated absence report has an entry to include.
        ledger.record(universe, "tournament", 0L, "Universe 6", "Test", 0);
        DestroyerWatch.writeReport(player.f_8924_, ledger, player.m_20148_(),
                universe, departed, now);
        DestroyerViews.refresh(player);
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.away", hours)
                .line("destroyer.away.how").send();
    }

    private static int options(CommandSourceStack source) {
        // The options are reloaded before any getter is read, so the values shown are the ones
        // loaded just now.
        DestroyerOptions.reload();
        return TestSay.reply(source).title(TestSay.Tone.INFO, "destroyer.options",
                DestroyerOptions.decreeMinutes(), DestroyerOptions.decreesOpen(),
                DestroyerOptions.decreeRequired(), DestroyerOptions.napSeconds(),
                DestroyerOptions.prophecyMinutes(), DestroyerOptions.tournamentMinutes(),
                DestroyerOptions.absenceDays())
                .chatOnly().send();
    }

    private static int reset(CommandSourceStack source, ServerPlayer player) {
        DestroyerLedger ledger = DestroyerLedger.get(player.f_8924_);
        // Each of these sections holds entries keyed by the player's UUID string, and only that
        // key is removed. Other players' entries are left untouched.
        for (String section : new String[]{"favour", "orders", "dreams",
                "reports", "tourPlayers"}) {
            ledger.section(section).m_128473_(player.m_20148_().toString());
        }
        for (DestroyerLedger.Decree d : ledger.decrees()) {
            // Only live decrees passed by this player are rewritten, to state 3 with the current
            // time and the text "test". The ledger is touched once after the loop, and the views
            // are refreshed after that.
            if (d.live() && player.m_20148_().equals(d.byId())) {
                ledger.put(d.with(3, System.currentTimeMillis(),
                        "test"));
            }
        }
        ledger.touch();
        DestroyerViews.refresh(player);
        return TestSay.reply(source).title(TestSay.Tone.OK, "destroyer.reset").send();
    }
}

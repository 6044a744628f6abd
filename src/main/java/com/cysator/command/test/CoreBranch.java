/*
 * Registers the list, where, stop and reset subcommands on a given command builder and builds
 * their chat replies. It also provides the console-panel opener and the one-line test entry used
 * by the catalog. attach wires each subcommand to a private handler that receives the command
 * source and a resolved player. Each handler reads state from TestCatalog, TestKit and the game
 * services, fills a TestSay reply box line by line, and returns that box's send() result as the
 * command result. running(sp) feeds both the where screen and the console packet, so the two
 * always list the same active things.
 */
package com.cysator.command.test;

import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.TimeChamber;
import com.cysator.journal.Bounties;
import com.cysator.journal.Rival;
import com.cysator.multiverse.BlackHoleRift;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.PodUniverseJump;
import com.cysator.multiverse.PodVoyage;
import com.cysator.multiverse.WhisDeparture;
import com.cysator.net.TestConsoleS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringService;
import com.cysator.world.WorldEvents;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;

/** The core test commands: the console panel, list, where, stop and reset. */
public final class CoreBranch {

    /**
     * Never instantiated; every member is static.
     */
    private CoreBranch() {}

    /** Adds list, where, stop and reset to {@code /cysator test}. */
    public static void attach(final LiteralArgumentBuilder<CommandSourceStack> test) {
        // Each branch has a bare form and an argument form, and both call the same handler. For
        // list, the bare form passes an empty group, which list() treats as a request for the
        // menu.
        test
                // What exists, with the syntax spelled out.
                .then(Commands.m_82127_("list")
                        .executes(c -> list(c.getSource(), ""))
                        .then(TestArgs.word("group", () -> {
                            // Suggestions are a fresh copy of GROUPS plus the extra word "all", so
                            // adding "all" never changes TestCatalog.GROUPS itself.
                            final var all = new ArrayList<>(
                                    Arrays.asList(TestCatalog.GROUPS));
                            all.add("all");
                            return all;
                        }).executes(c -> list(c.getSource(), TestArgs.word(c, "group")))))
                // The status screen: where you are, what is running, what is kept.
                .then(Commands.m_82127_("where")
                        .executes(c -> where(c.getSource(), TestArgs.target(c)))
                        .then(TestArgs.player()
                                .executes(c -> where(c.getSource(), TestArgs.target(c)))))
                // Stop what is running.
                .then(Commands.m_82127_("stop")
                        .executes(c -> stop(c.getSource(), TestArgs.target(c)))
                        .then(TestArgs.player()
                                .executes(c -> stop(c.getSource(), TestArgs.target(c)))))
                // Put things back; "character" resets your own kept character too.
                .then(Commands.m_82127_("reset")
                        .executes(c -> reset(c.getSource(), TestArgs.target(c), false))
                        .then(Commands.m_82127_("character")
                                .executes(c -> reset(c.getSource(), TestArgs.self(c), true)))
                        .then(TestArgs.player()
                                .executes(c -> reset(c.getSource(), TestArgs.target(c), false))));
    }

    /** Opens the console panel; falls back to the chat list for a non-player or fake player. */
    public static int open(final CommandSourceStack source) {
        // Sends no packet when there is no real player: a null player or a FakePlayer gets the
        // chat menu instead, and its result is returned unchanged.
        final var player = source.m_230896_();
        if (player == null || player instanceof FakePlayer) {
            return list(source, "");
        }
        // The location line pairs the dimension id string with the MultiverseService universe and
        // the value read from the player's connection server, in that order, as the console.where
        // text expects.
        final var where = TestSay.text("console.where",
                player.m_9236_().m_46472_().m_135782_().toString(),
                MultiverseService.here(player),
                player.f_8941_.m_9290_().m_46405_());
        // The packet carries the same running(player) lines that the where screen prints, so the
        // panel and chat agree.
        UltraNetwork.toPlayer(player, new TestConsoleS2CPacket(where, running(player)));
        return 1;
    }

    // === LIST ===============================================================

    private static Style colour(final int rgb) {
        // Copies the base style with only the colour set, so each call gives an independent style
        // for one colour value.
        return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb));
    }

    /** One test as a chat line: the syntax to tap, its description and its flags, with details on hover. */
    public static MutableComponent line(final TestCatalog.Entry t) {
        // The hover text starts with the test's description and grows below, adding the example
        // command and then one long line per flag the test carries.
        final var hoverText = Component.m_237115_(t.textKey()).m_130948_(colour(0xD5DCEC));
        hoverText.m_7220_(Component.m_237113_("\n/cysator test " + t.example()
                ).m_130948_(colour(0x35E0FF)));
        // The flags are collected into one empty component, so a test with no flags adds nothing
        // after its description.
        final var flags = Component.m_237119_();
        for (final int flag : TestCatalog.FLAGS) {
            if (!t.has(flag)) continue;
            // The flag name in brackets, in the flag's colour.
            final var name = Component.m_237115_(TestCatalog.flagKey(flag));
            // Each flag both adds a short bracketed tag to the visible line and appends its
            // ".long" text to the hover, using the same colour for each.
            flags.m_7220_(Component.m_237113_(" [").m_130948_(colour(TestCatalog.flagColour(flag)))
                    .m_7220_(name).m_130946_("]"));
            hoverText.m_7220_(Component.m_237113_("\n")).m_7220_(
                    Component.m_237115_(TestCatalog.flagKey(flag) + ".long")
                            .m_130948_(colour(TestCatalog.flagColour(flag))));
        }
        // Flag 32: the test asks for confirmation.
        if (t.has(32)) {
            hoverText.m_7220_(Component.m_237113_("\n")).m_7220_(
                    TestSay.text("flag.confirm.long").m_130948_(colour(0xFF6B6B)));
        }
        // Starts from the style of TestSay.test(example) and adds the hover, so tapping the syntax
        // keeps whatever click behaviour that style already has.
        final var tapStyle = TestSay.test(t.example()).m_7383_()
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hoverText));
        // The visible line is the syntax in the tap style, two spaces, the description, and then
        // the flag tags.
        return Component.m_237119_()
                .m_7220_(Component.m_237113_(t.syntax()).m_130948_(tapStyle))
                .m_7220_(Component.m_237113_("  ").m_7220_(Component.m_237115_(t.textKey())
                        .m_130948_(colour(0xB9C2D6))))
                .m_7220_(flags);
    }

    /**
     * Returns the number of tests shown for a group or "all", or the menu's send() result for the
     * empty group. A valid group with no tests shows nothing and returns 0.
     */
    private static int list(final CommandSourceStack source, final String group) {
        // The empty group comes from the bare "list" and from open()'s fallback, and it prints one
        // menu line per group instead of the tests.
        if (group.isEmpty()) {
            final var menu = TestSay.reply(source).title(TestSay.Tone.INFO, "list.title",
                    TestCatalog.all().size()).chatOnly();
            for (var g : TestCatalog.GROUPS) {
                final int n = TestCatalog.of(g).size();
                // Groups without tests are left out of the menu. The count in brackets is the same
                // n, so a group with 3 tests ends in "(3)".
                if (n == 0) continue;
                menu.line(Component.m_237119_()
                        .m_7220_(TestSay.test("list " + g))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237115_(TestCatalog.groupKey(g))
                                .m_130948_(colour(0xFFFFFF)))
                        .m_7220_(Component.m_237113_("  "))
                        .m_7220_(Component.m_237115_(TestCatalog.groupKey(g) + ".about")
                                .m_130948_(colour(0xB9C2D6)))
                        .m_7220_(Component.m_237113_("  (" + n + ")"
                                ).m_130948_(colour(0x6C7587))));
            }
            menu.line("list.how");
            menu.line(TestSay.text("list.console",
                    TestSay.command("/cysator test")));
            return menu.send();
        }
        // "all" is checked first, so it works even though it is not one of TestCatalog.GROUPS.
        final boolean wantsAll = group.equals("all");
        // An unknown word fails and lists the valid groups joined with ", ".
        if (!wantsAll && !TestCatalog.isGroup(group)) {
            return TestSay.fail(source, "list.unknown", group,
                    String.join(", ", TestCatalog.GROUPS));
        }
        // Counts tests across every section sent; with "all" this is the sum of all non-empty
        // groups.
        int shown = 0;
        for (var g : TestCatalog.GROUPS) {
            final var items = TestCatalog.of(g);
            // Without "all", only the matching group gets past this line. Empty groups never
            // produce a section title, even with "all".
            if ((!wantsAll && !g.equals(group)) || items.isEmpty()) continue;
            final var section = TestSay.reply(source).title(TestSay.Tone.INFO,
                    Component.m_237115_(TestCatalog.groupKey(g))
                            .m_7220_(Component.m_237113_("  "))
                            .m_7220_(Component.m_237115_(TestCatalog.groupKey(g) + ".about")
                                    .m_130948_(colour(0x95A1B8)))).chatOnly();
            // Each group is sent as its own reply box, so "all" produces one titled block per
            // group.
            for (var t : items) section.line(line(t));
            section.send();
            shown += items.size();
        }
        return shown;
    }

    // === STATUS =============================================================

    /** One line for each thing currently running for the player; empty when nothing is. */
    public static List<Component> running(final ServerPlayer sp) {
        // Checks each activity on its own and adds one line for each true check, in a fixed order,
        // so several can appear together.
        final var out = new ArrayList<Component>();
        // A non-null result means an event is running; its line also shows how many foes
        // EventBranch.foes currently reports.
        final var ev = EventBranch.running(sp);
        if (ev != null) {
            out.add(TestSay.text("where.event.kind", ev,
                    EventBranch.foes(sp).size()));
        }
        final var w = WorldEvents.describe(sp);
        // A negative ambushIn means no ambush is pending; 0 or more adds a line.
        if (w.ambushIn() >= 0) {
            // Integer division of ambushIn plus 19 by 20 rounds up: 21 gives 40/20 = 2, 20 gives
            // 1, and 0 gives 0.
            out.add(TestSay.text("where.ambush", w.ambushUniverse(),
                    (w.ambushIn() + 19) / 20));
        }
        if (BlackHoleRift.falling(sp)) {
            // A fall with no known destination still gets a line, just without the planet and
            // universe.
            final var ft = BlackHoleRift.leadsTo(sp);
            out.add(ft == null ? TestSay.text("where.fall")
                    : TestSay.text("where.fall.to", ft.planet().name(), ft.universe()));
        }
        if (PodVoyage.voyaging(sp)) {
            out.add(TestSay.text("where.voyage"));
        }
        if (PodUniverseJump.jumping(sp)) {
            out.add(TestSay.text("where.jump"));
        }
        if (WhisDeparture.departing(sp)) {
            out.add(TestSay.text("where.departure"));
        }
        if (GodChamberWaves.running(sp)) {
            out.add(TestSay.text("where.chamber_run"));
        }
        if (SparringService.isSparring(sp.m_20148_())) {
            out.add(TestSay.text("where.spar"));
        }
        if (Rival.fighting(sp)) {
            out.add(TestSay.text("where.nemesis"));
        }
        if (Bounties.hunting(sp)) {
            out.add(TestSay.text("where.hunt"));
        }
        // Only a positive count of entities owned through TestKit adds a line.
        final int mine = TestKit.owned(sp).size();
        if (mine > 0) {
            out.add(TestSay.text("where.entities", mine));
        }
        return out;
    }

    /**
     * Returns the reply box's send() result. Lines follow a fixed order: place, universe, vehicle,
     * chamber, running things, then the kept state and calendar.
     */
    private static int where(final CommandSourceStack source, final ServerPlayer sp) {
        final var box = TestSay.reply(source).title(TestSay.Tone.INFO, "where.title",
                sp.m_36316_().getName());

        final var ride = sp.m_20202_();
        // The vehicle name is an empty string when the player rides nothing, and the emptiness
        // check below relies on that.
        final String vehicle = ride == null ? "" : ride.m_6095_().m_20676_().getString();
        box.line("where.place", sp.m_9236_().m_46472_().m_135782_().toString(),
                sp.m_20183_().m_123341_(), sp.m_20183_().m_123342_(),
                sp.m_20183_().m_123343_());
        box.line("where.universe", MultiverseService.here(sp),
                sp.f_8941_.m_9290_().m_46405_());
        if (!vehicle.isEmpty()) box.line("where.riding", vehicle);
        // Which chamber the player is in, if any.
        if (GodChamberRealm.isIn(sp)) {
            box.line("where.in_chamber");
        } else if (TimeChamber.isIn(sp)) {
            box.line("where.in_time_chamber");
        }

        final var running = running(sp);
        // An empty running list prints one "nothing" line, so the section never appears blank.
        if (running.isEmpty()) {
            box.line("where.nothing");
        } else {
            running.forEach(box::line);
        }

        // What a reset would give back.
        final var back = TestKit.peek(sp);
        // peek may return null, and each check here guards against it separately.
        if (back != null && back.placeKept()) {
            box.line("where.kept_place");
        }
        if (back != null && back.characterKept()) {
            // The kept character's age and what has been changed on it.
            final List<Component> kept = new ArrayList<>();
            for (var c : back.changes()) kept.add(TestSay.text("changed." + c));
            // Joins the change names with ", " and no leading separator, so changes a, b and c
            // read "a, b, c".
            final var word = Component.m_237119_();
            for (int i = 0; i < kept.size(); i++) {
                word.m_130946_(i == 0 ? "" : ", ").m_7220_(kept.get(i));
            }
            box.line("where.kept_character", back.characterAge(), word);
        }
        // A rolled day count of zero prints no calendar line.
        final long days = TestKit.daysRolled();
        if (days != 0L) {
            box.line("where.calendar", days);
        }
        return box.send();
    }

    // === STOP / RESET =======================================================

    private static int stop(final CommandSourceStack source, final ServerPlayer sp) {
        // TestKit.stop returns one component per thing stopped; these become the lines of the
        // reply.
        final var turned = TestKit.stop(sp);
        // When nothing was stopped, an info message naming the player replaces the titled box.
        if (turned.isEmpty()) {
            return TestSay.info(source, "stop.nothing", sp.m_36316_().getName());
        }
        final var box = TestSay.reply(source).title(TestSay.Tone.OK, "stop.title",
                sp.m_36316_().getName());
        turned.forEach(box::line);
        return box.send();
    }

    /** Resets what the test kit kept for the player; {@code wipeCharacter} resets the kept character too. */
    private static int reset(final CommandSourceStack source, final ServerPlayer sp,
            final boolean wipeCharacter) throws CommandSyntaxException {
        // Peeked before TestKit.reset runs, so hadCharacter reflects the state before the reset,
        // whatever the reset changes.
        final var peek = TestKit.peek(sp);
        final boolean hadCharacter = peek != null && peek.characterKept();
        final var done = TestKit.reset(sp, wipeCharacter);

        // An empty result still sends a box, but with INFO tone and the "nothing" title instead of
        // OK.
        final var box = TestSay.reply(source).title(
                done.isEmpty() ? TestSay.Tone.INFO : TestSay.Tone.OK,
                done.isEmpty() ? "reset.nothing" : "reset.title",
                sp.m_36316_().getName());
        done.forEach(box::line);
        // A plain reset left a kept character behind: point at "reset character".
        if (!wipeCharacter && hadCharacter) {
            // The hint is a tappable "reset character" test line. Note that the character branch
            // always resets the command user, not a named player.
            box.line(TestSay.text("reset.character.hint",
                    TestSay.test("reset character")));
        }
        return box.send();
    }

}

/*
 * Checks the /cysator test commands against the dispatcher's real command tree and, outside
 * production, by typing them. run calls tree first and then typed, and both add their problems as
 * readable strings to one shared gaps list. tree works only on the tree and the catalogue. typed
 * changes the world, the fighter and the static Journal state, and undoes all of it in its finally
 * block. run then writes a single log line: the summaries of what held, at info level when gaps is
 * empty and at error level with the gaps listed otherwise.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.command.test.TestCatalog;
import com.cysator.command.test.TestKit;
import com.cysator.journal.Journal;
import com.cysator.journal.JournalTest;
import com.cysator.world.WorldEvents;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Checks {@link TestCatalog} against the command tree that was really built: every listed command
 * is parsed by the server's dispatcher to its last word and ends on a node that runs something, it
 * is in an existing group and has its text; groups and marks have their texts; Tab offers a choice
 * wherever a word is taken out of a set; every runnable branch of the tree is listed and no branch
 * ends without running or leading on; /cysator test needs permission 2 and /dmzu redirects to
 * /cysator.
 *
 * <p>Outside production {@link #typed} also types commands as a fake fighter of its own: an event
 * is started, a second is refused, stop ends it and removes what tests put up; a landing leaves
 * sentinels waiting until stop; a chamber win with no run is refused; the calendar is moved by
 * three days and put back by reset; a race and the renown changed by tests are restored by
 * reset character. Everything is put back afterwards.
 */
public final class TestCommandChecks {

    /** Subcommands that /cysator test must have. */
    private static final String[] PROMISED = {
            "list", "stop", "reset", "where",
            "event", "raid", "blackhole", "voyage", "jump", "departure", "travel", "arrival",
            "cutscene", "journal",
            "chamber", "godki", "timechamber", "angelpath", "destroyerpath", "sanctuary", "conquest",
            "arena", "tournament", "spar", "racial", "technique",
            "menu", "notice", "look", "look-at", "race", "demand", "lesson", "hud"
    };

    /** Subcommands that {@code /cysator test event} must have. */
    private static final String[] EVENT_KINDS = {
            "invasion", "raid", "outbreak", "ambush", "win", "withdraw", "stop", "list",
            "status", "natural", "landing", "call"
    };

    private TestCommandChecks() {}

    /**
     * Problems found by tree and typed only collect in gaps; neither throws for them. A
     * RuntimeException is the one way the check can stop partway, and then no summary is logged at
     * all.
     */
    public static void run(MinecraftServer server) {
        List<String> gaps = new ArrayList<>();
        String held;
        try {
            held = tree(server, gaps);
            // typed still runs when tree returned an empty string because /cysator test was
            // missing. Its own command calls then fail one by one and add their own gaps.
            held += FMLEnvironment.production ? "" : " " + typed(server, gaps);
        } catch (RuntimeException failed) {
            // The exception is passed a second time as the last argument so the logger prints its
            // stack trace as well as the toString text.
            CysaTor.LOGGER.error("[SelfTest] Test commands could not be exercised: {}",
                    failed.toString(), failed);
            return;
        }
        // An empty gaps list is the only success condition; the summaries in held are logged in
        // both cases.
        if (gaps.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Test commands: {}", held);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Test commands: {} (what did hold: {})", gaps, held);
        }
    }

    /**
     * Catalogue paths are space-separated words, so walk builds its paths with the same separator
     * to keep covered's string comparisons valid.
     */
    private static String words(List<String> path) {
        return String.join(" ", path);
    }

    /** The paths this node runs at, and the branches that neither run nor lead anywhere. */
    private static void walk(CommandNode<CommandSourceStack> node, List<String> path,
            Set<String> runs, List<String> stuck, int depth) {
        if (depth > 24) return; // a loop in the tree must not hang the check
        // The test node itself is walked with an empty path, so if it runs something it is
        // recorded as the empty string, which tree skips. runs is a set, so sibling argument nodes
        // under the same words collapse into one path.
        if (node.getCommand() != null) runs.add(words(path));
        // A node with a redirect counts as leading on even with no children, so alias-style nodes
        // are never reported as stuck. The node's own name is appended because argument names are
        // never part of path.
        if (node.getCommand() == null && node.getChildren().isEmpty()
                && node.getRedirect() == null) {
            stuck.add(words(path) + " " + node.getName());
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            List<String> deeper = new ArrayList<>(path);
            // Only literal words go into the path, so a path matches what a catalogue entry's path
            // holds. For example, "technique target <n>" is recorded as "technique target".
            if (child instanceof LiteralCommandNode) deeper.add(child.getName());
            walk(child, deeper, runs, stuck, depth + 1);
        }
    }

    /** Whether a runnable path is named in the catalogue, or under one that is. */
    private static boolean covered(String runnable, Set<String> catalogued) {
        // The trailing space keeps prefixes on word boundaries: "event" covers "event invasion",
        // but "eve" does not cover "event".
        for (String name : catalogued) {
            if (runnable.equals(name) || runnable.startsWith(name + " ")) return true;
        }
        return false;
    }

    private static String tree(MinecraftServer server, List<String> gaps) {
        // All parsing and Tab checks in tree go through this one dispatcher, the one the server
        // itself executes commands with.
        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
        // Two command sources are made from the server, one at level 2 and one at level 0. They
        // are compared below to prove the test node's requirement, and the level-2 one is used for
        // every parse.
        CommandSourceStack operator = server.m_129893_().m_81325_(2);
        CommandSourceStack unprivileged = server.m_129893_().m_81325_(0);

        CommandNode<CommandSourceStack> parent = dispatcher.getRoot().getChild("cysator");
        CommandNode<CommandSourceStack> node = parent == null ? null : parent.getChild("test");
        if (node == null) {
            gaps.add("/cysator test is not in the command tree");
            return "";
        }
        // Both booleans are printed in the message, so the log shows which of the two conditions
        // failed.
        if (node.canUse(unprivileged) || !node.canUse(operator)) {
            gaps.add("/cysator test is open to permission 0 (" + node.canUse(unprivileged)
                    + ") or closed to operators (" + !node.canUse(operator) + ")");
        }
        CommandNode<CommandSourceStack> alias = dispatcher.getRoot().getChild("dmzu");
        // The check compares node identity, so /dmzu must redirect to the exact /cysator node
        // found above, not merely to a node with that name.
        if (alias == null || alias.getRedirect() != parent) {
            gaps.add("/dmzu does not lead to /cysator");
        }
        for (String promised : PROMISED) {
            if (node.getChild(promised) == null) gaps.add("no /cysator test " + promised);
        }
        CommandNode<CommandSourceStack> event = node.getChild("event");
        // When "event" itself is missing, the PROMISED loop has already reported it, so the kinds
        // are skipped rather than reported twelve more times.
        for (String kind : EVENT_KINDS) {
            if (event != null && event.getChild(kind) == null) {
                gaps.add("no /cysator test event " + kind);
            }
        }

        Set<String> catalogued = new LinkedHashSet<>();
        Language lang = Language.m_128107_();
        int textless = 0;
        int completing = 0;
        for (TestCatalog.Entry entry : TestCatalog.all()) {
            catalogued.add(entry.path());
            if (!TestCatalog.isGroup(entry.group())) {
                gaps.add("'" + entry.syntax() + "' is listed in a group that does not exist: "
                        + entry.group());
            }
            // The pre-increment counts every entry without a text, but only the first three get
            // their own line. For example, 5 missing keys give 3 lines here and "... and 2 more"
            // below.
            if (!lang.m_6722_(entry.textKey()) && ++textless <= 3) {
                gaps.add("no text " + entry.textKey());
            }
            String commanded = "cysator test " + entry.example();
            // Each example is parsed after the prefix "cysator test " as an operator would type
            // it, without running it.
            ParseResults<CommandSourceStack> parsed = dispatcher.parse(commanded, operator);
            // Text the reader can still consume means the tree stopped before the last word. Parse
            // exceptions mean some node rejected its input. Either way the entry is reported and
            // the remaining checks are skipped.
            if (parsed.getReader().canRead() || !parsed.getExceptions().isEmpty()) {
                gaps.add("'" + commanded + "' is not accepted (left over: '"
                        + parsed.getReader().getRemaining() + "')");
                continue;
            }
            // The last child context is taken because a redirect or fork starts a new child
            // context. The command that would run belongs to the final one.
            CommandContextBuilder<CommandSourceStack> last = parsed.getContext().getLastChild();
            if (last.getCommand() == null) {
                gaps.add("'" + commanded + "' ends on a word that runs nothing");
                continue;
            }
            // Every word after "test" that the tree chose out of a set has to be offered with Tab.
            List<ParsedCommandNode<CommandSourceStack>> path = parsed.getContext().getNodes();
            // The words array and the parsed node list are assumed to line up one to one, with
            // words[0] "cysator" and words[1] "test". Checking starts at index 2, and i <
            // path.size() stops at the shorter of the two.
            String[] words = commanded.split(" ");
            for (int i = 2; i < words.length && i < path.size(); i++) {
                CommandNode<CommandSourceStack> picked = path.get(i).getNode();
                // Only argument nodes that declare their own suggestion provider are checked,
                // alongside literals. Free-form arguments without suggestions are not expected to
                // complete.
                boolean decimal = picked instanceof ArgumentCommandNode<?, ?> argument
                        && argument.getCustomSuggestions() != null;
                if (picked instanceof LiteralCommandNode || decimal) {
                    // The prefix ends in a space so completion is asked for the next word. For
                    // example, with "cysator test event invasion" and i = 3, the prefix is
                    // "cysator test event ".
                    String beforeIt = String.join(" ", Arrays.copyOf(words, i)) + " ";
                    ParseResults<CommandSourceStack> asTyped = dispatcher.parse(beforeIt, operator);
                    // getNow(null) only takes suggestions that are already complete. A future
                    // still pending reads as null and is reported the same way as an empty result.
                    Suggestions offered = dispatcher.getCompletionSuggestions(asTyped).getNow(null);
                    if (offered == null || offered.isEmpty()) {
                        gaps.add("Tab offers nothing after '" + beforeIt + "'");
                    } else {
                        completing++;
                    }
                }
            }
        }
        if (textless > 3) {
            gaps.add("... and " + (textless - 3)
                    + " more commands without a text (was tools/lang_ultra.py run after the last "
                    + "change of tools/lang/testcmds.json?)");
        }
        for (String group : TestCatalog.GROUPS) {
            // Groups with no catalogue entries are not shown, so they need no texts. groups() uses
            // the same rule for its count.
            if (TestCatalog.of(group).isEmpty()) continue;
            if (!lang.m_6722_(TestCatalog.groupKey(group))
                    || !lang.m_6722_(TestCatalog.groupKey(group) + ".about")) {
                gaps.add("no text for the group " + group);
            }
        }
        // Each mark needs both its key and the key with ".long" appended.
        for (int flag : TestCatalog.FLAGS) {
            if (!lang.m_6722_(TestCatalog.flagKey(flag))
                    || !lang.m_6722_(TestCatalog.flagKey(flag) + ".long")) {
                gaps.add("no text for the mark " + TestCatalog.flagKey(flag));
            }
        }

        // The list has to be everything the tree runs: an entry missing here is a command the
        // player cannot read.
        Set<String> runnable = new LinkedHashSet<>();
        List<String> stuck = new ArrayList<>();
        // The walk starts at the test node, so the runnable paths are relative to "cysator test",
        // just like the catalogue paths they are matched against.
        walk(node, new ArrayList<>(), runnable, stuck, 0);
        List<String> unlisted = new ArrayList<>();
        for (String path : runnable) {
            // The empty path is the test node itself, which no catalogue entry names.
            if (!path.isEmpty() && !covered(path, catalogued)) unlisted.add(path);
        }
        if (!unlisted.isEmpty()) gaps.add("in the tree but not in the list: " + unlisted);
        if (!stuck.isEmpty()) gaps.add("branches that neither run nor lead on: " + stuck);

        // The summary is built even when gaps were found. run logs it next to the gaps as what did
        // hold.
        return TestCatalog.all().size() + " listed commands in " + groups()
                + " groups are each accepted by the tree to their last word and run something; "
                + "the tree's " + runnable.size() + " runnable branches are all listed; Tab "
                + "offered a choice at each of " + completing + " places where one is taken out of "
                + "a set; /cysator test is closed below operator and /dmzu leads to it.";
    }

    /**
     * Counts only non-empty groups, matching the rule the group text check uses.
     */
    private static int groups() {
        int used = 0;
        for (String group : TestCatalog.GROUPS) {
            if (!TestCatalog.of(group).isEmpty()) used++;
        }
        return used;
    }

    /** The fighter the run types as: Human warrior, placed at 0.5/220/0.5 above the checks' floor. */
    private static FakePlayer fighter(ServerLevel level) {
        // The fake player is obtained from a fixed profile, so every run types as the same
        // identity.
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("7e57c0de-0000-4a6b-8c7d-9e0f1a2b3c4d"), "[cysator-command-test]"));
        // The character is only set up when the fake player has a stats capability. typed checks
        // the same presence to decide whether to run the character test.
        StatsProvider.get(StatsCapability.INSTANCE, fake).ifPresent(data -> {
            data.getCharacter().setRace("human");
            data.getCharacter().setCharacterClass("warrior");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            data.getStats().setStrength(400);
            data.getResources().setPowerRelease(100);
            data.getResources().setCurrentEnergy(data.getMaxEnergy());
        });
        // The position sits one block above the y 219 floor laid by floor, in the middle of its
        // square.
        fake.m_7678_(0.5, 220.0, 0.5, 0.0F, 0.0F);
        return fake;
    }

    /** The blocks the floor replaced, put back when it is cleared. */
    private static final BlockState[] UNDER = new BlockState[17 * 17];

    /** Lays a stone floor under the fighter, or puts back what was there before. */
    private static void floor(ServerLevel level, boolean over) {
        // Covers a 17 by 17 square from -8 to 8 on both axes, all at y 219. Each cell gets stone,
        // or the block it held before the floor was laid when over is false.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                BlockPos at = new BlockPos(dx, 219, dz);
                int i = (dx + 8) * 17 + dz + 8;
                if (over) UNDER[i] = level.m_8055_(at);
                level.m_7731_(at, over ? Blocks.f_50069_.m_49966_()
                        : UNDER[i] != null ? UNDER[i] : Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /** Types "cysator test &lt;rest&gt;" as the fighter with permission 2 and hands back the
     * command's result ({@code -1} if it was refused or failed). */
    private static int type(MinecraftServer server, FakePlayer fighter, String rest,
            List<String> gaps) {
        // The fighter's own command source is given level 2, so player-bound commands find the
        // fighter. The dispatcher's return value is the command's own result, where the checks
        // below treat 1 as done and 0 as refused.
        try {
            return server.m_129892_().m_82094_().execute("cysator test " + rest,
                    fighter.m_20203_().m_81325_(2));
        } catch (CommandSyntaxException refused) {
            // A syntax exception means the tree rejected the text itself, which is reported apart
            // from a command that ran and refused with 0.
            gaps.add("'test " + rest + "' was refused as a command: " + refused.getMessage());
        } catch (RuntimeException failed) {
            gaps.add("'test " + rest + "' failed: " + failed);
            CysaTor.LOGGER.error("[SelfTest] Test commands: 'test {}' failed", rest, failed);
        }
        // -1 cannot collide with the 0 and 1 results the checks compare against, so a failure
        // always also fails any check expecting 0 or 1.
        return -1;
    }

    private static String typed(MinecraftServer server, List<String> gaps) {
        ServerLevel level = server.m_129783_();
        FakePlayer fighter = fighter(level);
        // Read once before anything is typed, so the character test below is chosen consistently
        // for the whole run.
        boolean hasStats = StatsProvider.get(StatsCapability.INSTANCE, fighter).isPresent();
        // The calendar shift is saved before the run. Both the day check and the finally block
        // compare against or restore this value.
        long dayShift = Journal.dayShift;
        int exercised = 0;
        String proof;
        try {
            // The floor is laid before any command is typed and cleared as the very last step of
            // finally.
            floor(level, true);
            // Set for the whole run and cleared in finally.
            Journal.testFighter = fighter;

            // Every command marked harmless is typed once.
            for (TestCatalog.Entry entry : TestCatalog.all()) {
                // Only entries marked harmless are typed. A result of 0 counts as ran; only -1
                // from type is left out of exercised.
                if (!entry.has(64)) continue;
                if (type(server, fighter, entry.example(), gaps) >= 0) exercised++;
            }
            // Clears whatever the harmless commands started or placed. Without it, the invasion
            // check and the count of exactly two standing things below could fail because of
            // leftovers.
            TestKit.stop(fighter);

            // Expects result 1 and an event really running. Because type returns -1 on failure, a
            // refusal by the tree also lands here.
            if (type(server, fighter, "event invasion", gaps) != 1
                    || !WorldEvents.running(fighter)) {
                gaps.add("'test event invasion' did not leave an event running");
            }
            // The second event must be refused with 0 while the invasion is still running, so this
            // check depends on the one above succeeding.
            if (type(server, fighter, "event raid", gaps) != 0) {
                gaps.add("a second event was started over a running one");
            }
            type(server, fighter, "dummy", gaps);
            type(server, fighter, "technique target 6", gaps);
            // Exactly two test-owned things must stand: the dummy and the target typed just
            // before.
            int standing = TestKit.owned(fighter).size();
            if (standing != 2) {
                gaps.add("a dummy and a target were asked for and " + standing
                        + " things of tests stand in the world");
            }
            // stop must return 1 and leave neither the event nor any test-owned thing behind.
            if (type(server, fighter, "stop", gaps) != 1
                    || WorldEvents.running(fighter) || !TestKit.owned(fighter).isEmpty()) {
                gaps.add("after 'test stop' an event is running ("
                        + WorldEvents.running(fighter) + ") or "
                        + TestKit.owned(fighter).size() + " things of tests still stand");
            }
            // Runs after stop, so no event is running and the command must answer with 0.
            if (type(server, fighter, "event win", gaps) != 0) {
                gaps.add("'test event win' did not refuse with no event running");
            }

            // A landing leaves sentinels of Universe 6 waiting; 'stop' has to make them forget it.
            if (type(server, fighter, "event landing 6", gaps) != 1
                    || WorldEvents.describe(fighter).ambushIn() < 0
                    || WorldEvents.describe(fighter).ambushUniverse() != 6) {
                // A negative ambushIn means no sentinels are waiting, so the waiting time is
                // printed to show the state found.
                gaps.add("'test event landing 6' left no sentinels of Universe 6 waiting ("
                        + WorldEvents.describe(fighter).ambushIn() + " ticks)");
            }
            type(server, fighter, "stop", gaps);
            // The result of this stop is not checked. Only its effect on the waiting sentinels
            // matters here.
            if (WorldEvents.describe(fighter).ambushIn() >= 0) {
                gaps.add("after 'test stop' sentinels that noticed a landing still wait");
            }

            // A chamber win with no run going must be refused.
            if (type(server, fighter, "chamber win", gaps) != 0) {
                gaps.add("'test chamber win' did not refuse with no run in a chamber");
            }

            // The calendar is moved by three days and put back by reset.
            type(server, fighter, "journal day 3", gaps);
            // The shift is compared to the value saved before the run, so a calendar that was
            // already shifted does not fail the check.
            if (Journal.dayShift != dayShift + 3L) {
                gaps.add("'test journal day 3' left the calendar at " + (Journal.dayShift - dayShift)
                        + " days");
            }
            // Plain reset must put the calendar back to the saved value, which is why 'reset
            // character' is tested separately below.
            type(server, fighter, "reset", gaps);
            if (Journal.dayShift != dayShift) {
                gaps.add("after 'test reset' the calendar is still moved by "
                        + (Journal.dayShift - dayShift) + " days");
            }

            String character;
            if (hasStats) {
                // A race and the renown changed by tests must be the old character's again
                // after 'reset character'.
                JournalTest.reset(fighter);
                // The journal is reset and set to a renown of 120, giving a known baseline that
                // 'reset character' must bring back.
                JournalTest.setRenown(fighter, 120L);
                type(server, fighter, "race saiyan", gaps);
                String race = StatsProvider.get(StatsCapability.INSTANCE, fighter)
                        .map(data -> String.valueOf(data.getCharacter().getRaceName()))
                        .orElse("?");
                type(server, fighter, "journal renown 5000", gaps);
                // Both renown and race are read between the change and the reset. This proves the
                // test commands took effect before the reset undid them.
                long renown = Journal.of(fighter).renown;
                type(server, fighter, "reset character", gaps);
                long renownAfter = Journal.of(fighter).renown;
                String raceAfter = StatsProvider.get(StatsCapability.INSTANCE, fighter)
                        .map(data -> String.valueOf(data.getCharacter().getRaceName()))
                        .orElse("?");
                // Both conditions are needed: 5000 shows the test command applied, and 120 shows
                // reset character restored it.
                if (renown != 5000L || renownAfter != 120L) {
                    gaps.add("renown 120, set to 5000 by a test (" + renown
                            + "), is " + renownAfter + " after 'test reset character'");
                }
                // The comparison ignores case. "?" stands in when the capability is absent and
                // always fails both comparisons.
                if (!race.equalsIgnoreCase("saiyan") || !raceAfter.equalsIgnoreCase("human")) {
                    gaps.add("a human made a Saiyan by 'test race saiyan' was a " + race
                            + ", and a " + raceAfter + " after 'test reset character'");
                }
                character = "a human made a Saiyan and a journal changed by tests (renown 120 "
                        + "to 5000) were the old character again after reset character";
            } else {
                // Only a note for the summary; no gap is added when stats are missing.
                character = "the character's copy was not exercised (fake players carry no "
                        + "DragonMineZ stats here)";
            }

            // proof is assigned only when the whole try block finishes. If an exception escapes,
            // finally still restores everything and run logs the failure instead.
            proof = "Typed as a fighter of its own: " + exercised + " harmless commands ran; an "
                    + "event started was running, a second was refused, and stop ended it and took "
                    + "away the two things tests had put up; sentinels that noticed a landing "
                    + "waited and stop made them forget it; a chamber run that is not on could not "
                    + "be won; the calendar moved by three days was back after reset; " + character + ".";
        } finally {
            // Whatever the run changed is put back.
            TestKit.reset(fighter, false);
            // The saved shift is written back directly, so the calendar is restored even if the
            // reset command above it failed.
            Journal.dayShift = dayShift;
            TestKit.forget(fighter);
            WorldEvents.stop(fighter);
            Journal.forget(fighter);
            Journal.testFighter = null;
            // The floor is cleared after all cleanup that acts on the fighter standing on it.
            floor(level, false);
        }
        // Only reached when the try block completed, so proof is always assigned here.
        return proof;
    }
}

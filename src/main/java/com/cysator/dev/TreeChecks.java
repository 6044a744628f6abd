/*
 * Runs a self-test of the Ascension table, its override loading, its payments and the tree built
 * from a fighter, and reports to the log. run makes a fake fighter with stats and clears its
 * journal and claim record. It then calls table, override, paying and tree in that order; each
 * adds faults to one shared problems list and returns a phrase for the summary. The checks share
 * global state: the table is reset to its built-in form with an empty JsonObject before, between
 * and after them. The finally block always resets the table and clears the fighter's records. One
 * info line is logged when nothing failed, otherwise one error line lists every problem.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.tree.AscensionCounters;
import com.cysator.tree.AscensionForms;
import com.cysator.tree.AscensionGraph;
import com.cysator.tree.AscensionLayout;
import com.cysator.tree.AscensionNode;
import com.cysator.tree.AscensionRecord;
import com.cysator.tree.AscensionService;
import com.cysator.tree.AscensionTable;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

// self-test of Ascension on a fake fighter: the built-in table, an override
// file with bad entries, the payments, and the tree built from the fighter.
public final class TreeChecks {
    private TreeChecks() {}

    /**
     * Builds the test fighter from a fixed id and name, so every run asks FakePlayerFactory for
     * the same profile. Stats are only set when the capability is present; when it is absent, run
     * notices the missing data and stops.
     */
    private static FakePlayer fighter(ServerLevel level) {
        FakePlayer fake = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("5b1e7c24-93a0-4d4a-b0f5-2f7a8d0c61e9"), "[cysator-ascension-test]"));
        StatsProvider.get(StatsCapability.INSTANCE, fake).ifPresent(data -> {
            data.getCharacter().setRace("saiyan");
            data.getCharacter().setCharacterClass("warrior");
            data.getStatus().setHasCreatedCharacter(true);
            data.getStatus().setAlive(true);
            // Training points start at zero. The payment checks still measure gains as
            // differences, so they do not depend on this starting value.
            data.getResources().setTrainingPoints(0);
        });
        fake.m_7678_(0.5, 220.0, 0.5, 0.0f, 0.0f);
        return fake;
    }

    private static float points(StatsData data) {
        return data.getResources().getTrainingPoints();
    }

    /**
     * The four checks must run in this order. table reads the built-in ladders before override
     * swaps them, and paying needs the built-in hunter ladder that override restores.
     */
    public static void run(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        FakePlayer fighter = fighter(level);
        List<String> problems = new ArrayList<>();
        // Stays empty unless every check returned; it is logged only on that path.
        String summary = "";
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, fighter).orElse(null);
            // The finally block still runs on this early return, so the reset happens even when
            // nothing was tested.
            if (data == null) {
                CysaTor.LOGGER.warn("[SelfTest] Ascension: no stats on fake players here; not exercised.");
                return;
            }
            // Clearing the journal and the claim record first means counters and claimed steps
            // start from zero, whatever a previous run left behind.
            Journal.forget(fighter);
            AscensionRecord.forget(fighter);
            Journal.testFighter = fighter;
            // An empty object restores the built-in table and a scale of 1.0. This protects the
            // checks from any override loaded before the test.
            AscensionTable.apply(new JsonObject());
            String table = table(problems);
            String override = override(problems);
            String paid = paying(fighter, data, problems);
            String tree = tree(fighter, data, problems);
            summary = table + "; " + override + "; " + paid + "; " + tree;
        } catch (Throwable failure) {
            CysaTor.LOGGER.error("[SelfTest] Ascension could not be exercised: {}", failure.toString(), failure);
            return;
        } finally {
            AscensionTable.apply(new JsonObject());
            Journal.testFighter = null;
            Journal.forget(fighter);
            AscensionRecord.forget(fighter);
        }
        // Problems are only reported when no exception escaped, because the catch returns before
        // this point.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Ascension: {}", summary);
        } else {
            CysaTor.LOGGER.error("[SelfTest] Ascension: {}", problems);
        }
    }

    // first the table itself: unique ladder ids, counters the game keeps,
    // goals that rise and payments within bounds.
    private static String table(List<String> problems) {
        Set<String> ids = new HashSet<>();
        int steps = 0;
        for (AscensionTable.Ladder ladder : AscensionTable.ladders()) {
            // Set.add returns false for an id already seen, so each repeat of an id is reported
            // once more.
            if (!ids.add(ladder.id())) {
                problems.add("two ladders are called " + ladder.id());
            }
            if (!AscensionCounters.known(ladder.counter())) {
                problems.add("ladder " + ladder.id() + " counts " + ladder.counter() + ", which the game does not keep");
            }
            // Starting from 0 means the first goal must be at least 1. Goals 5 then 9 pass, while
            // 9 then 3 is reported at the second step.
            long before = 0;
            for (AscensionTable.Step step : ladder.steps()) {
                steps++;
                if (step.goal() <= before) {
                    problems.add("ladder " + ladder.id() + " has a goal that does not rise");
                }
                if (step.tp() < 0 || step.tp() > 20_000) {
                    problems.add("ladder " + ladder.id() + " pays " + step.tp() + " TP in one step, outside 0 to 20,000");
                }
                before = step.goal();
            }
        }
        // Locale.ROOT with the %,d pattern groups digits with commas on any server locale, so
        // 12345 prints as 12,345.
        return AscensionTable.ladders().size() + " ladders of " + steps + " steps (the table pays at most "
                + String.format(Locale.ROOT, "%,d", AscensionTable.totalTp()) + " TP)";
    }

    // then an override file: its bad entries are refused in plain words, its
    // good one and its tpScale are applied, and an empty file restores the table.
    private static String override(List<String> problems) {
        // A valid entry on a counter the test treats as known. After the file is applied, it must
        // be present as a ladder.
        String good = "{\"id\":\"checks_good\",\"chapter\":\"warrior\",\"counter\":\"j.HITS\",\"steps\":[{\"goal\":5,\"tp\":10},{\"goal\":9,\"tp\":20}]}";
        // Its only fault is the counter name, so it must be refused for that alone.
        String badCounter = "{\"id\":\"checks_bad\",\"chapter\":\"warrior\",\"counter\":\"j.NOT_A_DEED\",\"steps\":[{\"goal\":5,\"tp\":10}]}";
        // This entry has two faults: its goals fall from 9 to 3, and one step pays far above the
        // 20,000 bound that table checks. It still counts as a single refusal.
        String badSteps = "{\"id\":\"checks_steps\",\"chapter\":\"forms\",\"counter\":\"c.forms\",\"steps\":[{\"goal\":9,\"tp\":10},{\"goal\":3,\"tp\":999999999}]}";
        // An id with a space, an unknown chapter and no steps. This entry also has several faults
        // but must make only one refusal.
        String badChapter = "{\"id\":\"BAD ID\",\"chapter\":\"nowhere\",\"counter\":\"c.forms\",\"steps\":[]}";
        JsonObject root = JsonParser.parseString("{\"tpScale\":1.5,\"ladders\":["
                + good + "," + badCounter + "," + badSteps + "," + badChapter + "]}").getAsJsonObject();
        List<String> refused = AscensionTable.apply(root);
        // Exactly three refusals means one line per bad entry, not one per fault and none for the
        // good entry.
        if (refused.size() != 3) {
            problems.add("a file with three bad entries was refused " + refused.size() + " times: " + refused);
        }
        if (AscensionTable.ladder("checks_good") == null) {
            problems.add("the good entry of a file with bad ones was not applied");
        }
        if (AscensionTable.ladder("checks_bad") != null || AscensionTable.ladder("checks_steps") != null) {
            problems.add("a bad entry was applied");
        }
        for (String line : refused) {
            // A refusal that carries exception text or the word null counts as raw failure output
            // rather than a plain message.
            if (line.contains("Exception") || line.contains("null")) {
                problems.add("a refusal is not in plain words: " + line);
            }
        }
        // The scale is compared with a tolerance because it is a double.
        if (Math.abs(AscensionTable.tpScale() - 1.5) > 1e-9) {
            problems.add("tpScale was not applied");
        }
        // The empty file must remove the override's ladder and return the scale to 1.0, which the
        // next line checks.
        AscensionTable.apply(new JsonObject());
        if (AscensionTable.ladder("checks_good") != null || Math.abs(AscensionTable.tpScale() - 1.0) > 1e-9) {
            problems.add("the built-in table did not come back");
        }
        return "a file with three bad entries was refused in plain words and its good one applied";
    }

    // then the payments: each step once, as the table pays; the scale in the
    // file multiplies; and no payment counts as TP earned in training.
    private static String paying(FakePlayer fighter, StatsData data, List<String> problems) {
        AscensionTable.apply(new JsonObject());
        AscensionTable.Ladder hunter = AscensionTable.ladder("hunter");
        if (hunter == null) {
            problems.add("the hunter ladder is gone from the table");
            return "no hunter ladder";
        }
        // These amounts are read at the current scale of 1.0 and are the expected payments for
        // steps 0 and 1.
        long first = AscensionTable.pay(hunter.steps().get(0));
        long second = AscensionTable.pay(hunter.steps().get(1));

        float before = points(data);
        // Before any progress, a claim must report zero steps and leave the points untouched.
        AscensionService.Paid none = AscensionService.claim(fighter, "hunter");
        if (none.steps() != 0 || points(data) != before) {
            problems.add("a claim with nothing reached paid something");
        }
        // The test assumes hunter counts DEFEAT: pushing the counter by step 0's goal reaches
        // exactly one step.
        Journal.progress(fighter, Missions.Trigger.DEFEAT, hunter.steps().get(0).goal());
        AscensionService.Paid one = AscensionService.claim(fighter, "hunter");
        float gained = points(data) - before;
        if (one.steps() != 1 || one.tp() != first) {
            problems.add("the first step claimed " + one.steps() + " step(s) for " + one.tp()
                    + " TP, the table says 1 for " + first);
        }
        // Training points are a float, so the gain is compared with a 0.01 tolerance rather than
        // exactly.
        if (Math.abs(gained - first) > 0.01f) {
            problems.add("the first step put " + gained + " TP on the fighter, the table pays " + first
                    + " (a tripled payment would be " + first * 3 + ")");
        }
        float after = points(data);
        // A second claim with no new progress must find the step already recorded and pay nothing.
        AscensionService.Paid again = AscensionService.claim(fighter, "hunter");
        if (again.steps() != 0 || points(data) != after) {
            problems.add("the same step paid twice");
        }
        // The record must hold one claimed step for hunter, which is what made the repeat claim
        // pay nothing.
        if (AscensionRecord.claimed(fighter, "hunter") != 1) {
            problems.add("the claim was not kept (" + AscensionRecord.claimed(fighter, "hunter") + ")");
        }

        // two steps reached together pay both, once each
        Journal.progress(fighter, Missions.Trigger.DEFEAT, hunter.steps().get(2).goal());
        AscensionService.Paid two = AscensionService.claim(fighter, "hunter");
        // Computed after the claim and still at scale 1.0. If step 1 pays 20 and step 2 pays 40, a
        // claim covering both must report 2 steps for 60.
        long expected = second + AscensionTable.pay(hunter.steps().get(2));
        if (two.steps() != 2 || two.tp() != expected) {
            problems.add("two steps reached together were paid as " + two.steps() + " step(s) for " + two.tp()
                    + " TP, expected 2 for " + expected);
        }

        // the scale multiplies
        JsonObject off = JsonParser.parseString("{\"tpScale\":0}").getAsJsonObject();
        // A file that holds only tpScale still leaves the built-in ladders in place, so step 3
        // stays reachable through the same Ladder object.
        AscensionTable.apply(off);
        if (AscensionTable.pay(hunter.steps().get(3)) != 0) {
            problems.add("a tpScale of 0 still pays");
        }
        JsonObject twice = JsonParser.parseString("{\"tpScale\":2}").getAsJsonObject();
        AscensionTable.apply(twice);
        // Payment is compared as a long. With a tp of 50, a scale of 2 must give exactly 100.
        if (AscensionTable.pay(hunter.steps().get(3)) != 2L * hunter.steps().get(3).tp()) {
            problems.add("a tpScale of 2 does not double");
        }
        AscensionTable.apply(new JsonObject());

        // a switched-off server pays nothing, and the payment is not progress
        AscensionTable.apply(JsonParser.parseString("{\"enabled\":false}").getAsJsonObject());
        // The counter now covers step 3 too. If the switched-off table paid it, the points would
        // move, and the next check catches that.
        Journal.progress(fighter, Missions.Trigger.DEFEAT, hunter.steps().get(3).goal());
        float held = points(data);
        AscensionService.Paid dead = AscensionService.claim(fighter, "hunter");
        if (dead.steps() != 0 || points(data) != held) {
            problems.add("a claim was paid on a server that switched Ascension off");
        }
        AscensionTable.apply(new JsonObject());
        // The check runs after all payments: none of them may have added to the fighter's
        // TP_GAINED total.
        if (Journal.of(fighter).total(Missions.Trigger.TP_GAINED) != 0) {
            problems.add("the payments were counted as TP earned in training");
        }
        return "a ladder paid its first step as the table says (" + first + " TP, not tripled), "
                + "nothing twice, two steps together once each, a scale of 0 pays none and 2 doubles";
    }

    // last the tree: unique node ids, every edge pointing into the tree, no two
    // cards on one place, the same tree on a second build, and form edges that
    // match the forms' requisites.
    private static String tree(FakePlayer fighter, StatsData data, List<String> problems) {
        // The same sample drives this build and the form checks below, so both see the same form
        // lines.
        AscensionCounters.Sample sample = AscensionService.sample(fighter);
        List<AscensionNode> nodes = AscensionGraph.build(fighter, sample);
        if (nodes.isEmpty()) {
            problems.add("the tree is empty");
            return "an empty tree";
        }
        Set<String> ids = new HashSet<>();
        for (AscensionNode node : nodes) {
            // Ids are collected first so the edge checks below can tell whether each endpoint
            // exists.
            if (!ids.add(node.id)) {
                problems.add("two nodes are called " + node.id);
            }
        }
        for (AscensionNode node : nodes) {
            for (String from : node.from) {
                if (!ids.contains(from)) {
                    problems.add(node.id + " comes after " + from + ", which is not in the tree");
                }
            }
            for (String link : node.links) {
                if (!ids.contains(link)) {
                    problems.add(node.id + " is linked to " + link + ", which is not in the tree");
                }
            }
        }
        // firstOverlap is expected to return null when no two cards share a place, and otherwise a
        // description of the clash.
        String overlap = AscensionLayout.of(nodes).firstOverlap();
        if (overlap != null) {
            problems.add("two cards share a place: " + overlap);
        }
        // a second build from the same fighter must give the same node ids in the same order
        List<String> again = new ArrayList<>();
        // A fresh sample is taken, so matching ids in the same order means the build depends only
        // on the fighter's state.
        for (AscensionNode node : AscensionGraph.build(fighter, AscensionService.sample(fighter))) {
            again.add(node.id);
        }
        if (again.size() != nodes.size() || !again.equals(nodes.stream().map(node -> node.id).toList())) {
            problems.add("a second build of the same tree is a different tree");
        }

        // up to three forms with requisites: each requisite that is a form in
        // the tree has an edge, and the form lists the skill level it comes at
        int checked = 0;
        for (AscensionForms.Line line : sample.lines()) {
            for (AscensionForms.Form form : line.forms) {
                // This break only leaves the inner loop. Once three forms have been checked, every
                // later line also breaks at once, so no more than three are examined.
                if (checked >= 3) {
                    break;
                }
                if (form.requisite.isEmpty()) {
                    continue;
                }
                // The id expected for a form in the tree. For example, a non-stack line with key
                // ki and a form named Super gives form:r:ki:super.
                String id = "form:" + (line.stack ? "s:" : "r:") + line.key + ":" + form.name.toLowerCase(Locale.ROOT);
                AscensionNode node = nodes.stream().filter(one -> one.id.equals(id)).findFirst().orElse(null);
                if (node == null) {
                    problems.add("the form " + id + " is not in the tree");
                    continue;
                }
                // A form counts toward the limit of three only once its node has been found.
                checked++;
                for (String token : form.requisite) {
                    String name = ":" + token.substring(token.indexOf('.') + 1).toLowerCase(Locale.ROOT);
                    // an edge is only required when a form node of that name exists
                    boolean found = node.from.stream().anyMatch(one -> one.endsWith(name))
                            || node.links.stream().anyMatch(one -> one.endsWith(name));
                    // The node must be of kind 0 and its id must end with the name.
                    boolean exists = nodes.stream().anyMatch(one -> one.kind == 0 && one.id.endsWith(name));
                    if (exists && !found) {
                        problems.add("the form " + form.name + " asks for " + token + " but the tree has no edge from it");
                    }
                }
                // The node must carry a requirement of kind 0 whose need equals the form's level.
                boolean level = node.reqs.stream().anyMatch(req -> req.kind() == 0 && req.need() == form.level);
                if (!level) {
                    problems.add("the form " + form.name + " does not list the skill level it comes at (" + form.level + ")");
                }
            }
        }
        // the first form of each line that asks for nothing hangs from its line
        for (AscensionForms.Line line : sample.lines()) {
            for (AscensionForms.Form form : line.forms) {
                // Forms with requisites are skipped, and the break below stops at the first form
                // that has none. Only that one form per line is tested.
                if (!form.requisite.isEmpty()) {
                    continue;
                }
                String id = "form:" + (line.stack ? "s:" : "r:") + line.key + ":" + form.name.toLowerCase(Locale.ROOT);
                AscensionNode node = nodes.stream().filter(one -> one.id.equals(id)).findFirst().orElse(null);
                // A missing node is not reported here; only a node that exists and lacks the edge
                // from its line's id is.
                if (node != null && !node.from.contains("line:" + (line.stack ? "s:" : "r:") + line.key)) {
                    problems.add("the form " + form.name + " asks for nothing yet does not hang from its line");
                }
                break;
            }
        }
        // The count of checked forms shows how many of the at most three forms had their edges
        // compared.
        return nodes.size() + " nodes, every edge pointing into the tree, no two cards on one place, "
                + checked + " forms' edges equal to their files' requisites";
    }
}

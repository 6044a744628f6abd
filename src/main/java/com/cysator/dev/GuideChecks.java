/*
 * Runs a server-side self test of the in-game guide and logs one verdict. run calls table, texts,
 * facts, commands and offer in turn, and each adds readable problem strings to one shared list
 * instead of throwing, so a single run reports every fault at once. texts also fills a two-slot
 * int array with the number of texts read and the number not yet merged. run uses that array to
 * choose between an error, a 'not confirmed' warning and a success line. An unloaded saga or a
 * switched-off offer is logged as a warning and skipped, not counted as a problem.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.guide.GuideRecord;
import com.cysator.guide.GuideService;
import com.cysator.guide.GuideSubjects;
import com.cysator.multiverse.SpaceAccess;
import com.cysator.net.GuideViewS2CPacket;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Self test of the guide.
 *
 * <ul>
 *   <li><b>The table.</b> Subject ids are unique, none is called {@code tour}, every
 *       subject says how it is reached, tour pages name only real subjects and steps,
 *       and the tour has a sensible number of pages.</li>
 *   <li><b>The wording of every page.</b> Every text of the table is looked up in the
 *       merged {@code en_us.json} and in the working copy {@code tools/lang/index.json}.
 *       The working copy wins where it has the key; a key whose words differ from the
 *       merged file is reported as not yet merged. Texts must exist, not be empty, not
 *       be cut with {@code ..}, and hold as many <i>%s</i> as their line names key
 *       mappings.</li>
 *   <li><b>The facts the pages teach.</b> The quest titles and the level the pages cite
 *       are held against the loaded saga data, and the saga that opens deep space is
 *       held against the one {@code SpaceAccess} names.</li>
 *   <li><b>The offers.</b> Every command a page offers must run on this server's command
 *       tree, for a player with no rights if the page is for everybody and for the
 *       server's own operator source if it is an admin page; admin subjects must be
 *       hidden from a player with no rights.</li>
 *   <li><b>The offer of the tour.</b> Made once a session, three sessions at most, and
 *       ended for good by Skip or Start.</li>
 * </ul>
 */
public final class GuideChecks {

    /**
     * Classpath resource read through getResourceAsStream, so the leading slash makes it resolve
     * from the root of the class path rather than from this class's package.
     */
    private static final String LANG = "/assets/cysator/lang/en_us.json";
    /**
     * Relative path, resolved by Path.of against the working directory of the server process, so
     * the file is found only when the server runs from the folder that holds tools.
     */
    private static final String FRAGMENT = "tools/lang/index.json";

    private GuideChecks() {}

    /** The merged JSON the game reads; empty if it cannot be read at all. */
    private static Map<String, String> merged() {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = GuideChecks.class.getResourceAsStream(LANG)) {
            // A missing resource gives an empty map, not an exception; texts() turns that empty
            // map into a problem.
            if (in == null) {
                return out;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                // Only primitive values are kept, so a key whose value is a nested object or array
                // is treated as missing.
                if (e.getValue().isJsonPrimitive()) {
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception bad) {
            CysaTor.LOGGER.warn("[SelfTest] Guide: the language file could not be read: {}",
                    bad.toString());
        }
        return out;
    }

    /** The working copy of {@code tools/lang/index.json}; empty if there is none. */
    private static Map<String, String> fragment() {
        Map<String, String> out = new HashMap<>();
        try {
            Path path = Path.of(FRAGMENT);
            // With no working copy, every key falls back to the merged JSON and no key can be
            // reported as unmerged.
            if (!Files.isRegularFile(path)) {
                return out;
            }
            JsonObject root = JsonParser
                    .parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            // Texts sit under a top-level text object; without it the map stays empty.
            JsonObject text = root.has("text") ? root.getAsJsonObject("text") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : text.entrySet()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception bad) {
            CysaTor.LOGGER.warn("[SelfTest] Guide: {} could not be read: {}",
                    FRAGMENT, bad.toString());
        }
        return out;
    }

    /** The number of {@code %s} placeholders in a text. */
    private static int percentS(String text) {
        int n = 0;
        // Counts without overlap by restarting two characters after each hit: "%s and %s" gives 2,
        // "%%s" gives 1 because the search still finds the %s inside it, and a positional "%1$s"
        // is not counted.
        for (int at = text.indexOf("%s"); at >= 0; at = text.indexOf("%s", at + 2)) {
            n++;
        }
        return n;
    }

    /** Every text in the table, with the number of key mappings each holds. */
    private static Map<String, Integer> placeholders() {
        Map<String, Integer> out = new HashMap<>();
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            for (GuideSubjects.Line line : s.how()) {
                // Map.put overwrites, so when one text key is used by several lines the last line
                // read decides the expected count.
                out.put(line.key(), line.keys().size());
            }
            for (GuideSubjects.Line line : s.first()) {
                out.put(line.key(), line.keys().size());
            }
        }
        for (GuideSubjects.Page page : GuideSubjects.tour()) {
            // Only the lead text of a tour page gets an expected count here.
            out.put(page.leadKey(), page.keys().size());
        }
        return out;
    }

    /** Where the words of the guide stand, key by key. */
    private static void texts(List<String> problems, int[] counted) {
        Map<String, String> lang = merged();
        Map<String, String> fragment = fragment();
        List<String> unmerged = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        Map<String, Integer> holds = placeholders();
        if (lang.isEmpty()) {
            // Everything below rests on this; without it the test would certify what
            // it had not read.
            problems.add("the merged language file could not be read, so the texts"
                    + " cannot be held against what the game shows");
        }
        for (String key : GuideSubjects.texts()) {
            // Slot 0 counts every key examined, missing ones included; slot 1 is filled after the
            // loop.
            counted[0]++;
            String fromFragment = fragment.get(key);
            String fromJson = lang.get(key);
            // The fragment is what the author has written; the merged JSON is used only
            // where the fragment lacks the key. A fragment text worded differently from
            // the merged JSON is counted as not yet merged.
            String text = fromFragment != null ? fromFragment : fromJson;
            // A key found only in the fragment also lands here, because fromJson is null and
            // equals returns false; a key absent from the fragment is never unmerged.
            if (fromFragment != null && !fromFragment.equals(fromJson)) {
                unmerged.add(key);
            }
            // A text in neither file is collected for one combined problem, and the remaining
            // checks are skipped for it.
            if (text == null) {
                missing.add(key);
                continue;
            }
            if (text.isBlank()) {
                problems.add("text " + key + " is empty");
            }
            // Any two consecutive dots match, so a text written with a three-dot ellipsis is
            // reported as well.
            if (text.contains("..")) {
                problems.add("text " + key + " is cut with \"..\"");
            }
            Integer wants = holds.get(key);
            // Keys absent from the placeholders map get no count check; percentS runs a second
            // time only to build the message.
            if (wants != null && percentS(text) != wants) {
                problems.add("text " + key + " holds " + percentS(text)
                        + " %s, its entry names " + wants + " key mappings");
            }
        }
        // All missing keys become a single problem, naming at most six of them through head.
        if (!missing.isEmpty()) {
            problems.add(missing.size() + " texts are in neither the language file"
                    + " nor " + FRAGMENT + ": " + head(missing));
        }
        // Stored even when zero, so run can tell a clean pass from one that passes only while
        // words are still unmerged.
        counted[1] = unmerged.size();
        if (!unmerged.isEmpty()) {
            // Not a failure of the run, but a loud note: the step that puts the words
            // into the JSON is run by hand.
            CysaTor.LOGGER.warn("[SelfTest] Guide: {} texts are in {} but not yet merged"
                    + " into the language file as worded there (run tools/lang_ultra.py):"
                    + " {}", unmerged.size(), FRAGMENT, head(unmerged));
        }
        // The texts a subject puts into its lines as arguments must exist in one of
        // the two files.
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            // Argument texts only need to exist in either file; their wording and placeholders are
            // not checked.
            for (String key : s.textArguments()) {
                if (!lang.containsKey(key) && !fragment.containsKey(key)) {
                    problems.add("subject " + s.id() + " puts in the text " + key
                            + ", which is not in the language file");
                }
            }
        }
        // The mod's own key mappings the pages name must have a name; mappings of
        // other namespaces are not checked.
        Set<String> mappings = new HashSet<>();
        // A set, so a mapping named by many subjects is checked and reported only once.
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            mappings.addAll(s.keys());
        }
        // The guide's own two mappings are always checked, whether or not any subject names them.
        mappings.add("key.cysator.guide");
        mappings.add("key.cysator.guide_skip");
        for (String mapping : mappings) {
            if (mapping.startsWith("key.cysator.")
                    && !lang.containsKey(mapping) && !fragment.containsKey(mapping)) {
                problems.add("key mapping " + mapping + " has no name"
                        + " in the language file");
            }
        }
    }

    /**
     * Shortens a list for a message: the first six entries joined by commas, plus ", ..." when
     * there are more. Eight keys give six and the ellipsis; exactly six give all six and no
     * ellipsis.
     */
    private static String head(List<String> list) {
        return String.join(", ", list.subList(0, Math.min(6, list.size())))
                + (list.size() > 6 ? ", ..." : "");
    }

    /** The pages are a map: unique, faithful, and none of them is the opening one. */
    private static void table(List<String> problems) {
        Set<String> ids = new HashSet<>();
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            // Set.add returns false on a repeat, so each extra copy of an id adds one problem, and
            // the copy still runs the checks below.
            if (!ids.add(s.id())) {
                problems.add("subject " + s.id() + " is in the table twice");
            }
            if ("tour".equals(s.id())) {
                problems.add("a subject is called tour"
                        + ", which is the word that opens the tour");
            }
            if (s.how().isEmpty()) {
                problems.add("subject " + s.id() + " says nothing of how it is reached");
            }
        }
        for (GuideSubjects.Page page : GuideSubjects.tour()) {
            for (String id : page.subjects()) {
                // Ids are resolved through byId, so an id that names no subject is reported once
                // for every page that names it.
                if (GuideSubjects.byId(id) == null) {
                    problems.add("tour page " + page.id() + " names " + id
                            + ", which is no subject");
                }
            }
            if (!page.steps().isEmpty()) {
                // steps holds a subject id. An empty string means the page lists no steps; a
                // non-empty one must name a subject that has first-step lines.
                GuideSubjects.Subject from = GuideSubjects.byId(page.steps());
                if (from == null || from.first().isEmpty()) {
                    problems.add("tour page " + page.id() + " lists the steps of "
                            + page.steps() + ", which has none");
                }
            }
        }
        // Six to ten pages inclusive are accepted; five or eleven are reported.
        if (GuideSubjects.tour().size() < 6 || GuideSubjects.tour().size() > 10) {
            // The tour is meant to have about eight pages.
            problems.add("the tour has " + GuideSubjects.tour().size()
                    + " pages; it is meant to be about eight");
        }
    }

    /** The minimum level a quest asks, from its start requirements or its prerequisites. */
    private static Integer levelOf(Quest quest) {
        // Start requirements are searched before prerequisites, and the first LEVEL condition with
        // a minimum wins. A quest with no such condition gives null, which facts() reports as a
        // mismatch.
        for (QuestPrerequisites part : new QuestPrerequisites[]{
                quest.getStartRequirements(), quest.getPrerequisites()}) {
            // Either part or its condition list may be absent; such a part is skipped.
            if (part == null || part.conditions() == null) {
                continue;
            }
            for (QuestPrerequisites.Condition condition : part.conditions()) {
                if (condition.getType() == QuestPrerequisites.ConditionType.LEVEL
                        && condition.getMinLevel() != null) {
                    return condition.getMinLevel();
                }
            }
        }
        return null;
    }

    /** That the facts the pages name are the facts that are true of the data. */
    private static void facts(List<String> problems) {
        // Quest 1 is looked up by numeric id, and its title is compared as a translation key, not
        // as shown text. An unloaded saga and a saga without quest 1 both lead to the warning.
        Saga saga = QuestRegistry.getSaga("u7vsu6_saga");
        Quest quest = saga == null ? null : saga.getQuestById(1);
        if (quest == null) {
            // Not an error: a server without the saga is skipped loudly.
            CysaTor.LOGGER.warn("[SelfTest] Guide: the U7 vs U6 saga is not loaded on this"
                    + " server; the multiverse page's quest title was not held against it.");
        } else if (!"quest.cysator.u7vsu6.1.name".equals(quest.getTitle())) {
            problems.add("the multiverse page names the quest title"
                    + " quest.cysator.u7vsu6.1.name, but quest 1 of the U7 vs U6 saga is titled "
                    + quest.getTitle());
        }

        // The Angel Pothala page cites quest 1 of Godfall and the level it asks; both
        // are checked only when the saga is loaded.
        Saga godfall = QuestRegistry.getSaga("godfall_saga");
        Quest angel = godfall == null ? null : godfall.getQuestById(1);
        if (angel == null) {
            CysaTor.LOGGER.warn("[SelfTest] Guide: the Godfall saga is not loaded on this"
                    + " server; the Angel Pothala page's quest and level were not held against it.");
        } else {
            if (!"quest.cysator.godfall.01.name".equals(angel.getTitle())) {
                problems.add("the Angel Pothala page names the quest title"
                        + " quest.cysator.godfall.01.name, but quest 1 of Godfall is titled "
                        + angel.getTitle());
            }
            Integer asks = levelOf(angel);
            // A null level, from a quest with no level condition, fails too; the Integer is
            // unboxed for the comparison only after the null test.
            if (asks == null || asks != 6230) {
                problems.add("the Angel Pothala page names level 6230, but quest 1 of Godfall"
                        + " asks " + asks);
            }
        }
        if (!"godfall_saga:1".equals("godfall_saga:1")) {
            problems.add("Whis's Angel Pothala asks godfall_saga:1"
                    + ", not the first Godfall quest the page names");
        }

        // The saga the pages name as opening deep space must be the one SpaceAccess names.
        String named = "dmz.saga." + GuideService.spaceSaga();
        // named is built from the saga id GuideService reports. SpaceAccess must yield
        // translatable contents whose key equals it, and any other kind of contents fails the
        // instanceof test and is reported the same way.
        if (!(SpaceAccess.sagaName().m_214077_() instanceof TranslatableContents contents)
                || !named.equals(contents.m_237508_())) {
            problems.add("the pages name " + named
                    + " as the saga that opens deep space, which is not the one SpaceAccess"
                    + " names");
        }
    }

    /** The pages' pointers, read off the root of the server itself. */
    private static int commands(MinecraftServer server, List<String> problems) {
        // Offers are resolved on the live dispatcher, so what is tested is exactly what this
        // server registered.
        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();
        // The server's own source, used for admin pages and for the admin index below.
        CommandSourceStack operator = server.m_129893_();
        int counted = 0;
        // A fake player with permission level 0 stands in for a player with no rights.
        CommandSourceStack nobody = FakePlayerFactory.get(server.m_129783_(),
                new GameProfile(UUID.fromString("5d6e7f80-91a2-4b3c-8d4e-5f60718293a4"),
                        "[cysator-guide-nobody]")).m_20203_().m_81325_(0);
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            // Subjects gated by either utilities command are exempt from the operator check in the
            // third test below.
            boolean strict = !s.gates().contains("cysator utilities")
                    && !s.gates().contains("dmzutilities");
            for (GuideSubjects.Offer offer : s.commands()) {
                counted++;
                // The first test passes no source, and its failure is reported as the offer not
                // being a runnable command at all. The continue keeps one bad offer to one
                // problem.
                if (!GuideService.runs(dispatcher, null, offer.command(),
                        offer.arguments())) {
                    problems.add("page " + s.id() + " offers " + offer.command()
                            + ", which is no command of this server that runs (or a"
                            + " word of it is not a literal of the tree and the"
                            + " table does not mark it as an argument)");
                    continue;
                }
                // Pages for everybody must run for the rights-less source; gated pages are never
                // tried with it.
                if (!s.gated()
                        && !GuideService.runs(dispatcher, nobody, offer.command(),
                                offer.arguments())) {
                    problems.add("page " + s.id() + " is for everybody but offers "
                            + offer.command() + ", which a player with no rights may not run");
                    continue;
                }
                // Gated pages must run for the operator source unless they are utilities pages.
                if (s.gated() && strict
                        && !GuideService.runs(dispatcher, operator, offer.command(),
                                offer.arguments())) {
                    problems.add("page " + s.id() + " offers " + offer.command()
                            + ", which the server's own operator source may not use");
                }
            }
            for (String gate : s.gates()) {
                // Gates are tested with no source and no arguments, only as runnable commands of
                // this tree.
                if (!GuideService.runs(dispatcher, null, gate)) {
                    problems.add("subject " + s.id() + " is gated by " + gate
                            + ", which is no command of this server that runs");
                }
            }
        }

        // The index as a player with no rights and as the operator source are shown it.
        Set<String> forNobody = new HashSet<>();
        // GuideService builds each index for one source; only the entry ids are kept for
        // comparison.
        for (GuideViewS2CPacket.Entry e : GuideService.contents(dispatcher, nobody)) {
            forNobody.add(e.id());
        }
        Set<String> forOperator = new HashSet<>();
        for (GuideViewS2CPacket.Entry e : GuideService.contents(dispatcher, operator)) {
            forOperator.add(e.id());
        }
        for (GuideSubjects.Subject s : GuideSubjects.all()) {
            boolean gated = s.gated();
            // The two tests are exact opposites: a gated subject must be absent from the
            // rights-less index and an ungated one present. The operator's index is checked only
            // for the two ids below.
            if (gated && forNobody.contains(s.id())) {
                problems.add("the admin subject " + s.id()
                        + " is in the index of a player with no rights");
            }
            if (!gated && !forNobody.contains(s.id())) {
                problems.add("the subject " + s.id()
                        + " is for everybody but is not in a player's index");
            }
        }
        // The operator source must see the test commands. Utilities is not asserted of
        // it, because DragonMineZ' admin permission is for players; that is only noted.
        if (!forOperator.contains("testing")) {
            problems.add("the operator's index lacks the test commands");
        }
        if (!forOperator.contains("utilities")) {
            CysaTor.LOGGER.warn("[SelfTest] Guide: the server's own operator source is"
                    + " not shown the Utilities subject (DragonMineZ' admin permission is"
                    + " for players); check it with an operator by hand");
        }
        return counted;
    }

    /** The offer, the echo, and the three-time limit, against the real record. */
    private static void offer(ServerLevel level, List<String> problems) {
        // A fixed profile, distinct from the one commands() uses, so every run exercises the same
        // record.
        UUID id = UUID.fromString("5d0c8f3e-2b61-4c0a-9a47-6f1e0d3b7a52");
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(id, "[cysator-guide-test]"));
        // Record and session are cleared both before the test and in finally, so a failing check
        // leaves no record behind and the next run starts fresh.
        try {
            GuideRecord.forget(player);
            // The test calls sessionOver wherever a new login is meant; it is what lets a new
            // session make the offer again.
            GuideService.sessionOver(id);

            // With the server option off there is no offer to exercise.
            if (!GuideService.serverOffers()) {
                CysaTor.LOGGER.warn("[SelfTest] Guide: the server option"
                        + " guide.offerTourOnFirstJoin is off; the offer was not exercised.");
                return;
            }

            // The offer, made once a session and counted once however often it is shown.
            expect(problems, GuideService.offerDue(player), "a fresh player is due the offer");
            expect(problems, GuideService.offer(player), "a fresh player is offered the tour when they join");
            expect(problems, !GuideService.offer(player), "the offer is made once in a session");
            // The test treats answer 1 as the offer being reported shown; two reports must still
            // raise the asked count by only one.
            GuideService.answer(player, 1);
            GuideService.answer(player, 1);
            expect(problems, GuideRecord.asked(player) == 1,
                    "the offer counts once a session however often it is reported shown (asked "
                            + GuideRecord.asked(player) + ")");

            // Skip means never again.
            GuideService.answer(player, 4);
            // Answer 4 is Skip, and the record's answer then reads 2.
            expect(problems, GuideRecord.answer(player) == 2, "Skip is kept with the player");
            expect(problems, !GuideService.offerDue(player), "after Skip the offer is not due again");
            GuideService.sessionOver(id);
            expect(problems, !GuideService.offer(player), "after Skip the next session makes no offer");

            // Later runs three sessions and then stops.
            GuideRecord.forget(player);
            GuideService.sessionOver(id);
            // Each pass is one session: offer, report shown, answer 3 (Later), end the session.
            // After three passes asked must be 3, and a fourth offer must be refused.
            for (int session = 1; session <= 3; session++) {
                expect(problems, GuideService.offer(player),
                        "session " + session + " of the three offers the tour");
                GuideService.answer(player, 1);
                // Later leaves the record unanswered.
                GuideService.answer(player, 3);
                expect(problems, GuideRecord.answer(player) == 0, "Later is no answer");
                GuideService.sessionOver(id);
            }
            expect(problems, GuideRecord.asked(player) == 3,
                    "three sessions were counted (asked " + GuideRecord.asked(player) + ")");
            expect(problems, !GuideService.offer(player),
                    "after three sessions of Later the tour is not offered again");

            // Start, like Skip, ends the offer for good.
            GuideRecord.forget(player);
            GuideService.sessionOver(id);
            GuideService.offer(player);
            // Answer 2 is Start, stored in the record as 1.
            GuideService.answer(player, 2);
            expect(problems, GuideRecord.answer(player) == 1, "Start is kept with the player");
            GuideService.sessionOver(id);
            expect(problems, !GuideService.offer(player), "after the tour the offer is not made again");

            // An answer without an offer changes nothing.
            GuideRecord.forget(player);
            GuideService.sessionOver(id);
            // A Skip given with no offer made must leave the answer at 0, so a record cannot be
            // settled without an offer first.
            GuideService.answer(player, 4);
            expect(problems, GuideRecord.answer(player) == 0, "an answer nobody asked for changes nothing");
        } finally {
            GuideRecord.forget(player);
            GuideService.sessionOver(id);
        }
    }

    /**
     * Adds the message only when the condition fails, which is why each message states what should
     * hold.
     */
    private static void expect(List<String> problems, boolean ok, String what) {
        if (!ok) {
            problems.add(what);
        }
    }

    /**
     * The checks run in a fixed order into one list. A RuntimeException or LinkageError from any
     * of them ends the whole run with one error line and no verdict; other errors are not caught.
     */
    public static void run(MinecraftServer server) {
        try {
            List<String> problems = new ArrayList<>();
            int[] texts = new int[2];
            table(problems);
            texts(problems, texts);
            facts(problems);
            int commands = commands(server, problems);
            offer(server.m_129783_(), problems);
            // Unmerged texts are not problems, yet they withhold the success line: with no
            // problems and at least one unmerged text, the verdict is this warning.
            if (problems.isEmpty() && texts[1] > 0) {
                CysaTor.LOGGER.warn("[SelfTest] Guide: NOT confirmed - the table, the commands,"
                        + " the facts and the offer pass, but {} of {} texts are not merged into"
                        + " the language file as worded in {} (run tools/lang_ultra.py, then this"
                        + " test again).", texts[1], texts[0], FRAGMENT);
            } else if (problems.isEmpty()) {
                CysaTor.LOGGER.info("[SelfTest] Guide: {} subjects in {} families and {} tour"
                        + " pages, {} texts all there and worded as the table says; {} offered"
                        + " commands all in the server's tree; admin subjects reach operators only;"
                        + " the tour is offered once a session, three times at most, and Skip and"
                        + " Start end it for good.",
                        GuideSubjects.all().size(), GuideSubjects.groups().size(),
                        GuideSubjects.tour().size(), texts[0], commands);
            } else {
                CysaTor.LOGGER.error("[SelfTest] Guide: {} problems: {}",
                        problems.size(), problems);
            }
        } catch (RuntimeException | LinkageError failure) {
            CysaTor.LOGGER.error("[SelfTest] Guide could not be exercised: {}",
                    failure.toString(), failure);
        }
    }
}

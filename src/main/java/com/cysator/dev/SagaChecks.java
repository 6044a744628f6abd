/*
 * Runs an end-to-end self-test of the saga editor against a throwaway copy of one shipped saga and
 * a tiny hand-made second saga. run builds a scratch context whose DragonMineZ and editor roots
 * sit in a temp folder, while its dimension list comes from the live server. It installs the test
 * files, then hands the context to Checker, which drives the SagaOps operations and records each
 * failed expectation as a message in one shared problems list. Checker.all calls links and
 * putBackWithWaiters in a fixed order, because both use fields that links sets and the final
 * restore check relies on the waiters placed just before it. Afterwards the scratch folder is
 * deleted, the server's quests are reloaded, and either one pass line or one error line per
 * problem is logged.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.utilities.saga.SagaChecker;
import com.cysator.utilities.saga.SagaEdits;
import com.cysator.utilities.saga.SagaKeys;
import com.cysator.utilities.saga.SagaOps;
import com.cysator.utilities.saga.SagaReload;
import com.cysator.utilities.saga.SagaService;
import com.cysator.utilities.saga.SagaStore;
import com.dragonminez.common.quest.QuestParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

/**
 * Self-test of the Saga Editor: the GT saga is copied to a scratch folder, every edit kind
 * goes through {@code SagaOps} and DragonMineZ' own parser, and the quests are reloaded
 * at the end.
 */
public final class SagaChecks {

    /**
     * Id of the shipped saga under test; it names the copied definition file and is the sagaId
     * written into every lock condition the checks build.
     */
    private static final String SAGA = "gt_saga";
    /**
     * Quest folder of the saga under test: the key into the jar's index, a segment of the resource
     * path, and the folder that path() and the restore check read.
     */
    private static final String FOLDER = "saga_gt";

    /**
     * Only the static entry point is used; no instances are made.
     */
    private SagaChecks() {}

    /** Runs the checks in a scratch folder and logs the outcome. */
    public static void run(MinecraftServer server) {
        // Every failed expectation lands here, and nothing stops on a failure, so one run reports
        // all broken checks at once.
        List<String> problems = new ArrayList<>();
        // Stays 0 when the install or a check throws, because it is only copied from the Checker
        // after all() returns normally.
        int checks = 0;
        // Declared outside the try so the finally block can remove the scratch folder even when
        // setup fails partway.
        Path temp = null;
        try {
            temp = Files.createTempDirectory("cysator-saga-selftest");
            // Both roots point inside the temp folder, so every write the checks cause stays in
            // scratch; only the dimension set is taken from the live server, so place checks are
            // judged against real dimensions.
            SagaStore.Ctx ctx = new SagaStore.Ctx(temp.resolve("dragonminez"),
                    temp.resolve("cysator"), SagaStore.Ctx.of(server).dimensions());
            // install reports a short jar index as a problem instead of throwing, and the checks
            // run only when it added none.
            install(ctx, problems);
            if (problems.isEmpty()) {
                Checker c = new Checker(ctx, problems);
                c.all();
                // Reads the number of checks performed, not the number passed; failures are
                // counted in problems.
                checks = c.count;
            }
        } catch (IOException | RuntimeException e) {
            // An IO or runtime exception from setup or from any check ends the remaining checks
            // but is still reported as a single problem, with the stack trace in the log.
            problems.add("the test itself failed: " + e);
            CysaTor.LOGGER.error("[SelfTest] Saga Editor", e);
        } finally {
            // Runs whether or not the checks threw; delete itself swallows errors, so cleanup
            // cannot mask the outcome.
            if (temp != null) delete(temp);
        }

        // Reload DragonMineZ' quests on the server and check a first saga quest is held.
        boolean reloaded = SagaReload.apply(server);
        // The reload is attempted even when the checks failed, and its own failure is added to the
        // same list.
        if (!reloaded) {
            problems.add("DragonMineZ could not reload the quests (SagaReload.apply)");
        } else if (SagaReload.storyLoaded() && !SagaReload.loaded("saiyan_saga", 1)
                && !SagaReload.loaded(SAGA, 1)) {
            // Only judged when storyLoaded() reports true; the reload passes if either the first
            // Saiyan quest or the first GT quest is held.
            problems.add("after the reload DragonMineZ holds neither the first quest of the "
                    + "Saiyan saga nor of the GT saga");
        }

        // The success line appears only with an empty problems list, and then reports the count of
        // checks run.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Saga Editor: {} checks passed - every edit kind "
                    + "accepted by DragonMineZ' parser, every bad value refused, installer "
                    + "marker and restore behave, reload ran.", checks);
        } else {
            // One error line per problem, in the order they were found.
            for (String p : problems) CysaTor.LOGGER.error("[SelfTest] Saga Editor: {}", p);
        }
    }

    /** Reads a file from the jar as text. */
    private static String resource(String path) throws IOException {
        // A leading slash resolves from the classpath root; getResourceAsStream answers null for a
        // missing entry, which is turned into an IOException so callers treat it like any read
        // failure.
        try (InputStream in = SagaChecks.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("not in the jar: " + path);
            // The whole entry is read and decoded as UTF-8 in one go.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lays out the scratch tree: the GT saga definition and its shipped quest files, then a
     * one-quest saiyan_saga used later to show that DragonMineZ' own quests can be renamed but not
     * moved or removed.
     */
    private static void install(SagaStore.Ctx ctx, List<String> problems) throws IOException {
        Files.createDirectories(ctx.sagas());
        Files.createDirectories(ctx.folder(FOLDER));
        // The saga definition is copied verbatim from the jar under the same id.
        Files.writeString(ctx.sagas().resolve(SAGA + ".json"),
                resource("/cysator/sagas/" + SAGA + ".json"), StandardCharsets.UTF_8);
        // The quest files the jar's own index lists for the folder.
        Set<String> files = SagaStore.shipped().get(FOLDER);
        // Fewer than five counts as missing because Checker.all picks the third, fourth and fifth
        // quests by position; null means the index has no entry for the folder at all.
        if (files == null || files.size() < 5) {
            problems.add("the jar's index lists no quest files for " + FOLDER);
            return;
        }
        // Each indexed name is both the target file name and the jar path, so an indexed name with
        // no jar entry throws an IOException that run reports.
        for (String f : files) {
            Files.writeString(ctx.folder(FOLDER).resolve(f),
                    resource("/cysator/quests/" + FOLDER + "/" + f), StandardCharsets.UTF_8);
        }
        // A small second saga holding one DragonMineZ quest.
        Files.createDirectories(ctx.folder("saga_saiyan"));
        // Hand-written definition pointing at the saga_saiyan folder, so the store sees a second
        // saga besides the GT one.
        Files.writeString(ctx.sagas().resolve("saiyan_saga.json"),
                "{\"id\":\"saiyan_saga\",\"name\":\"dmz.saga.saiyan_saga\","
                        + "\"requirements\":{\"previousSaga\":\"\"},\"questFolder\":\"saga_saiyan\"}",
                StandardCharsets.UTF_8);
        // Its single quest has id 1 and this exact file name, which the remove, move and rename
        // checks and renamed() read back.
        Files.writeString(ctx.folder("saga_saiyan").resolve("01_defeat_raditz.json"),
                "{\"id\":1,\"title\":\"dmz.quest.saiyan1.name\",\"description\":\"dmz.quest.saiyan1.desc\","
                        + "\"type\":\"SAGA\",\"category\":\"saga_saiyan\",\"prerequisites\":{\"operator\":\"AND\","
                        + "\"conditions\":[]},\"requirements\":{\"operator\":\"AND\",\"conditions\":[{"
                        + "\"type\":\"LEVEL\",\"minLevel\":1}]},\"objectives\":[{\"type\":\"KILL\","
                        + "\"entity\":\"dragonminez:shadow_dummy\",\"count\":1,\"health\":100.0,"
                        + "\"meleeDamage\":1.0,\"kiDamage\":0.0,\"spawn\":\"QUEST\","
                        + "\"count_mode\":\"QUEST_SPAWNED_ONLY\"}],\"rewards\":[{\"type\":\"TPS\",\"amount\":10}]}",
                StandardCharsets.UTF_8);
    }

    /**
     * Deletes a whole tree: reverse ordering puts every path after its children, so each directory
     * is already empty when it is removed. Failures are ignored, which also makes it a no-op for a
     * missing folder.
     */
    private static void delete(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // toList collects the paths first, so nothing is deleted while the walk is still
            // iterating.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {}
    }

    /** The checks themselves, each naming what broke. */
    private static final class Checker {

        /**
         * The scratch context shared with run; every SagaStore and SagaOps call goes through it.
         */
        final SagaStore.Ctx ctx;
        /**
         * The same list run logs; checks append to it directly as well as through expect.
         */
        final List<String> problems;
        /**
         * Raised once per expect call plus one manual step, so it counts checks performed, passed
         * or not.
         */
        int count;

        Checker(SagaStore.Ctx ctx, List<String> problems) {
            this.ctx = ctx;
            this.problems = problems;
        }

        /**
         * Always counts the check, and adds the message only when the condition is false.
         */
        void expect(boolean condition, String what) {
            count++;
            if (!condition) problems.add(what);
        }

        /**
         * Reloads every saga from disk on each call, so it reflects the latest add, move or
         * remove; callers guard against a missing saga.
         */
        SagaStore.Saga saga() {
            return SagaStore.find(SagaStore.load(ctx), SAGA);
        }

        /**
         * Always resolves under FOLDER, so it is only meant for files of the GT saga.
         */
        Path path(String file) {
            return ctx.folder(FOLDER).resolve(file);
        }

        /**
         * Parses the file on disk afresh, so it never reuses an earlier in-memory copy.
         */
        JsonObject read(String file) throws IOException {
            return SagaStore.read(path(file));
        }

        /** Loads, edits and saves one quest of the GT saga. */
        SagaOps.Outcome edit(String file, Consumer<JsonObject> change) throws IOException {
            // Each edit starts from what is on disk now, so when a refused save leaves the file as
            // it was, the next edit builds on the last accepted version.
            JsonObject json = read(file);
            change.accept(json);
            // The outcome carries ok() and the problems; the check decides whether a refusal was
            // the expected answer.
            return SagaOps.save(ctx, SAGA, file, json);
        }

        /** Whether the outcome names a problem at a field starting with the prefix. */
        boolean refusedAt(SagaOps.Outcome outcome, String fieldPrefix) {
            // Matches by prefix, so "pay:" accepts any reward row such as "pay:0" or "pay:2",
            // while "goal:0" pins the first objective.
            for (SagaChecker.Problem p : outcome.problems()) {
                if (p.field().startsWith(fieldPrefix)) return true;
            }
            return false;
        }

        /** Runs the file through DragonMineZ' own parser. */
        boolean parses(String file) {
            // Parses the file as it is on disk, not any in-memory copy.
            try {
                QuestParser.parseQuest(read(file));
                return true;
            } catch (IOException | RuntimeException e) {
                // The parser's error is recorded here as well, so a failing parse gives both this
                // message and the caller's expect message.
                problems.add(file + " is not accepted by DragonMineZ' parser: " + e);
                return false;
            }
        }

        /**
         * Builds one SAGA_QUEST condition with a numeric questId; the checks put it into
         * prerequisites or requirements.
         */
        static JsonObject lock(String saga, int id) {
            JsonObject c = new JsonObject();
            c.addProperty("type", "SAGA_QUEST");
            c.addProperty("sagaId", saga);
            c.addProperty("questId", id);
            return c;
        }

        /**
         * Wraps the given conditions in a fresh JSON array, keeping their order.
         */
        static JsonArray array(JsonObject... items) {
            JsonArray a = new JsonArray();
            for (JsonObject o : items) a.add(o);
            return a;
        }

        /**
         * Replaces the quest's whole prerequisites block; called with no conditions it leaves an
         * empty list under the operator, which the checks use to clear every prerequisite lock.
         */
        void locks(JsonObject quest, String operator, JsonObject... conditions) {
            JsonObject pre = new JsonObject();
            pre.addProperty("operator", operator);
            pre.add("conditions", array(conditions));
            quest.add("prerequisites", pre);
        }

        /**
         * Runs the checks in an order where later ones rely on earlier edits: quest 5's locks, the
         * added quest's position and the waiters placed before the saga restore.
         */
        void all() throws IOException {
            SagaStore.Saga saga = saga();
            // Reports a missing or short saga before bailing out, so the positional picks below
            // never index past the end.
            expect(saga != null && saga.quests.size() >= 5, "the copied saga is not read back with its quests");
            if (saga == null || saga.quests.size() < 5) return;

            // Quests 3, 4 and 5 in the story's order as material for the edits.
            String f3 = saga.quests.get(2).file, f4 = saga.quests.get(3).file, f5 = saga.quests.get(4).file;
            // Ids are captured now because adds, moves and removes shift positions later, while
            // the checks still need these quests by id.
            int id3 = saga.quests.get(2).id, id4 = saga.quests.get(3).id, id5 = saga.quests.get(4).id;
            // Snapshot of quest 3 as shipped, compared later with its .bak copy and with the file
            // after restoreQuest.
            String original3 = Files.readString(path(f3), StandardCharsets.UTF_8);

            // The story is told for what it is, and copying it touches nothing.
            expect("ultra".equals(SagaStore.ownerOf(saga, ctx.edits())),
                    "the GT saga is not told as DMZ Ultra's own");
            // Before any save the folder must be unlocked; after the first accepted save it must
            // be locked, which is checked below.
            expect(!ctx.edits().locked(FOLDER), "a folder is locked before anything was changed");

            // Names typed by the owner are taken — and the file as it was is kept beside it.
            SagaOps.Outcome o = edit(f3, q -> {
                // Both texts change in one save, so one outcome covers them.
                q.addProperty("title", "A name typed by the owner");
                q.addProperty("description", "A description typed by the owner.");
            });
            // The problems are spliced into the message, so a refusal explains itself in the log.
            expect(o.ok(), "a new name was refused: " + o.problems());
            expect("A name typed by the owner".equals(SagaStore.text(read(f3), "title")),
                    "the typed name is not in the file");
            // The copy must exist and hold the text read before the first edit, not a later
            // version.
            expect(Files.isRegularFile(path(f3 + ".bak"))
                            && original3.equals(Files.readString(path(f3 + ".bak"), StandardCharsets.UTF_8)),
                    "the copy beside the file is not the file as it was");
            // The first accepted change must lock the folder for the installer.
            expect(ctx.edits().locked(FOLDER), "the folder is not locked for the installer after a change");
            // A snapshot of the whole folder must sit under the editor's own root.
            expect(Files.isDirectory(SagaEdits.snapshot(ctx.own(), FOLDER)), "no copy of the folder was kept");
            // The saved file must still be accepted by DragonMineZ' parser.
            expect(parses(f3), "edited file does not parse");

            // An empty name is refused.
            o = edit(f3, q -> q.addProperty("title", ""));
            // Must be refused, and the refusal must be attributed to the title row, not to some
            // other row.
            expect(!o.ok() && refusedAt(o, "title"), "an empty name was not refused at the name row");

            // A level is written; a negative one is refused.
            o = edit(f3, q -> q.getAsJsonObject("requirements").getAsJsonArray("conditions")
                    .get(0).getAsJsonObject().addProperty("minLevel", 777));
            // Relies on quest 3's first requirement condition carrying minLevel; levelOf then
            // reads the value back from the saved file.
            expect(o.ok() && SagaOps.levelOf(read(f3)) == 777, "a new level was not written");
            o = edit(f3, q -> q.getAsJsonObject("requirements").getAsJsonArray("conditions")
                    .get(0).getAsJsonObject().addProperty("minLevel", -3));
            // The JSON key is minLevel but the problem row is named "level", so problem fields
            // name editor rows, not JSON keys.
            expect(!o.ok() && refusedAt(o, "level"), "a negative level was not refused");

            // A fighter is changed; one that does not exist, or a count of 0, is refused.
            o = edit(f3, q -> {
                // Works on the first objective of quest 3, which must be a kill objective for
                // these keys to mean anything.
                JsonObject kill = q.getAsJsonArray("objectives").get(0).getAsJsonObject();
                kill.addProperty("entity", "dragonminez:shadow_dummy");
                kill.addProperty("count", 3);
                kill.addProperty("health", 5000.0);
                kill.addProperty("meleeDamage", 40.0);
            });
            // parses only runs when the save was accepted, because of the short-circuit.
            expect(o.ok() && parses(f3), "a fighter change was refused: " + o.problems());
            o = edit(f3, q -> q.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("entity", "nothing:there"));
            // An unknown entity id must be refused at the first objective's row.
            expect(!o.ok() && refusedAt(o, "goal:0"), "a fighter that does not exist was not refused at its row");
            o = edit(f3, q -> q.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("count", 0));
            // A count of zero is refused at the same row.
            expect(!o.ok() && refusedAt(o, "goal:0"), "a count of 0 was not refused");

            // A goal of a kind the editor does not offer is refused.
            o = edit(f3, q -> {
                // Appended behind quest 3's objective, so with one objective it sits at index 1
                // and the refusal must name "goal:1".
                JsonObject strange = new JsonObject();
                strange.addProperty("type", "COMMAND_RUN");
                q.getAsJsonArray("objectives").add(strange);
            });
            expect(!o.ok() && refusedAt(o, "goal:1"),
                    "a goal of a kind the editor does not offer was accepted");

            // A talk-to goal is either taken or refused at its own row.
            o = edit(f3, q -> {
                JsonObject talk = new JsonObject();
                talk.addProperty("type", "TALK_TO");
                talk.addProperty("npcId", "bulma");
                q.getAsJsonArray("objectives").add(talk);
            });
            expect(o.ok() || refusedAt(o, "goal:1"), "talk-to goal gave an unexpected answer");

            // Locks: "any of these" is taken; a lock to itself, a missing quest or saga is refused.
            o = edit(f5, q -> locks(q, "OR", lock(SAGA, id3), lock(SAGA, id4)));
            // An OR block of two locks on quests 3 and 4; when taken, quest 5 keeps it as its
            // prerequisites for the cycle, add and removal checks below.
            expect(o.ok() && parses(f5),
                    "'any of these' locks were refused: " + o.problems());
            // A quest locked behind itself must be refused at a lock row.
            o = edit(f5, q -> locks(q, "AND", lock(SAGA, id5)));
            expect(!o.ok() && refusedAt(o, "lock"), "a lock to the quest itself was accepted");
            // 9999 is meant as an id the GT saga does not hold.
            o = edit(f5, q -> locks(q, "AND", lock(SAGA, 9999)));
            expect(!o.ok() && refusedAt(o, "lock"), "a lock to a missing quest was accepted");
            // An unknown saga id is refused even though a quest with id 1 exists elsewhere.
            o = edit(f5, q -> locks(q, "AND", lock("no_such_saga", 1)));
            expect(!o.ok() && refusedAt(o, "lock"), "a lock to a missing saga was accepted");

            // A circle of locks (4 behind 5 behind 4) is refused.
            o = edit(f4, q -> locks(q, "AND", lock(SAGA, id5)));
            // Quest 5 already waits for quest 4 from the accepted OR block, so locking 4 behind 5
            // would close a loop.
            expect(!o.ok() && refusedAt(o, "lock"), "a circle of locks (4 behind 5 behind 4) was accepted");

            // A place: a known dimension is taken and kept from the installer; an unknown one is refused.
            String where = ctx.dimensions().contains("minecraft:overworld")
                    ? "minecraft:overworld" : ctx.dimensions().stream().findFirst().orElse(null);
            // The overworld is preferred, otherwise any known dimension; with no dimensions at all
            // the accepted-place checks are skipped, while the unknown-place check below still
            // runs.
            if (where != null) {
                String chosen = where;
                o = edit(f4, q -> {
                    JsonObject d = new JsonObject();
                    d.addProperty("type", "DIMENSION");
                    d.addProperty("dimension", chosen);
                    q.getAsJsonObject("requirements").getAsJsonArray("conditions").add(d);
                });
                expect(o.ok() && parses(f4), "a place was refused: " + o.problems());
                // An accepted place must mark this file so the installer's planet switch leaves it
                // alone.
                expect(ctx.edits().keepsPlaces(FOLDER, f4),
                        "a chosen place is not kept from the installer's planet switch");
            }
            o = edit(f4, q -> {
                JsonObject d = new JsonObject();
                d.addProperty("type", "DIMENSION");
                d.addProperty("dimension", "nowhere:land");
                q.getAsJsonObject("requirements").getAsJsonArray("conditions").add(d);
            });
            // An unknown dimension is refused at the "where" row.
            expect(!o.ok() && refusedAt(o, "where"), "a dimension that does not exist was accepted");

            // Pay: amount for any kind, item id with a count the kind uses.
            o = edit(f4, q -> {
                // Changes the first reward's amount and adds an item reward in the same save.
                q.getAsJsonArray("rewards").get(0).getAsJsonObject().addProperty("amount", 5000);
                JsonObject item = new JsonObject();
                item.addProperty("type", "ITEM");
                item.addProperty("item", "minecraft:diamond");
                item.addProperty("count", 2);
                q.getAsJsonArray("rewards").add(item);
            });
            expect(o.ok() && parses(f4), "a new pay was refused: " + o.problems());
            o = edit(f4, q -> q.getAsJsonArray("rewards").get(0).getAsJsonObject()
                    .addProperty("amount", -5));
            // A negative amount is refused at the first reward's row.
            expect(!o.ok() && refusedAt(o, "pay:0"), "a negative amount was accepted");
            // 3_000_000_000 is beyond the int range (max 2,147,483,647), so a long is written; it
            // must be refused at the first reward's row.
            o = edit(f4, q -> q.getAsJsonArray("rewards").get(0).getAsJsonObject()
                    .addProperty("amount", 3_000_000_000L));
            expect(!o.ok() && refusedAt(o, "pay:0"), "an amount over the limit was accepted");
            o = edit(f4, q -> {
                JsonObject item = new JsonObject();
                item.addProperty("type", "ITEM");
                item.addProperty("item", "nothing:there");
                item.addProperty("count", 1);
                q.getAsJsonArray("rewards").add(item);
            });
            // Only the "pay:" prefix is matched because the new item's index depends on how many
            // rewards the accepted save left.
            expect(!o.ok() && refusedAt(o, "pay:"), "an item that does not exist was accepted");

            // Add: after a chosen quest, the story's order updates, the marker lands.
            int before = saga().quests.size();
            // Inserts a chained quest right after quest 4, with "A new step" as its title.
            o = SagaOps.add(ctx, SAGA, f4, "chain", "A new step");
            expect(o.ok() && o.file() != null, "a quest could not be added after another: " + o.problems());
            SagaStore.Saga after = saga();
            // Exactly one more quest, so the add made no extra or lost files.
            expect(after.quests.size() == before + 1, "the saga does not hold one more quest after an add");
            // The detailed checks need the new file name, so they only run when the add succeeded.
            if (o.ok() && o.file() != null) {
                String added = o.file();
                // Compares story positions: the new quest must sit one place after its anchor.
                expect(after.indexOf(added) == after.indexOf(f4) + 1,
                        "the new quest is not right after its anchor in the story's order");
                SagaStore.QuestFile newQuest = after.quest(added);
                expect(newQuest != null && newQuest.id > 0, "the new quest has no id");
                expect(parses(added), "the new quest does not parse");
                expect(ctx.edits().added(FOLDER, added), "the new quest is not recorded as the owner's");
                // The quest that waited for the anchor now waits for the new quest.
                boolean repointed = false;
                // Quest 5 waited for quest 4 through its OR block; a chained insert after quest 4
                // must make quest 5 wait for the new quest's id, compared as a string.
                for (String[] t : SagaChecker.lockTargets(read(f5))) {
                    repointed |= t[0].equals(SAGA) && t[1].equals(String.valueOf(newQuest.id));
                }
                expect(repointed, "the quest that waited for the anchor does not wait for the new quest");

                // A side path hanging from quest 3.
                SagaOps.Outcome side = SagaOps.add(ctx, SAGA, f3, "side", "A side path");
                // A side path hangs from quest 3; it only has to be accepted and parse.
                expect(side.ok() && parses(side.file()), "a side path could not be added: " + side.problems());

                // Duplicate: a fresh id, never colliding.
                SagaOps.Outcome copy = SagaOps.duplicate(ctx, SAGA, added, "A copy");
                expect(copy.ok() && parses(copy.file()), "a quest could not be duplicated: " + copy.problems());
                // Reads the copy's id only when duplicate succeeded, thanks to the short-circuit.
                expect(copy.ok() && saga().quest(copy.file()).id != newQuest.id,
                        "the copy has the id of the original");
                Set<Integer> ids = new TreeSet<>();
                boolean unique = true;
                // TreeSet.add answers false for an id it already holds, and &= keeps unique false
                // once any pair collides, including the side path and the copy.
                for (SagaStore.QuestFile q : saga().quests) unique &= ids.add(q.id);
                expect(unique, "two quests of the saga share an id");

                // Move: one step down and one step back up; the quest keeps its id.
                int idBefore = newQuest.id;
                int placed = saga().indexOf(added);
                // false moves the quest down one place, as the placed + 1 check confirms.
                SagaOps.Outcome moved = SagaOps.move(ctx, SAGA, added, false);
                expect(moved.ok(), "a quest could not be moved down: " + moved.problems());
                if (moved.ok()) {
                    SagaStore.Saga s = saga();
                    // The file name is taken from the outcome, since a move may rename the file.
                    expect(s.indexOf(moved.file()) == placed + 1,
                            "a quest moved down is not one place further down the story");
                    expect(s.quest(moved.file()) != null && s.quest(moved.file()).id == idBefore,
                            "moving a quest changed its id");
                    // true moves it back up one place.
                    SagaOps.Outcome back = SagaOps.move(ctx, SAGA, moved.file(), true);
                    expect(back.ok() && saga().quest(back.file()) != null,
                            "a quest could not be moved back up: " + back.problems());
                    // Keeps the current name for the removal: the name after moving back, or after
                    // moving down if moving back failed.
                    added = back.ok() ? back.file() : moved.file();
                }

                // Waiting: 5 waits for the newly added quest.
                List<SagaOps.Dependent> waiting = SagaOps.dependents(ctx, SagaStore.load(ctx), SAGA, idBefore);
                expect(waiting.stream().anyMatch(d -> d.file().equals(f5)),
                        "the quest waiting for the new quest is not listed as locked behind it");

                // Removal: locks are repointed to what the removed quest waited for.
                SagaOps.Outcome removed = SagaOps.remove(ctx, SAGA, added);
                expect(removed.ok(), "a quest could not be removed: " + removed.problems());
                SagaStore.Saga gone = saga();
                // The quest must be gone from the reloaded saga.
                expect(gone.quest(added) == null, "the removed quest is still in the folder");
                boolean dangling = false, bridged = false;
                // Checks every GT lock in every quest against the ids that still exist; parseInt
                // throws on a non-numeric id, which ends the run through run's catch.
                for (SagaStore.QuestFile q : gone.quests) {
                    for (String[] t : SagaChecker.lockTargets(q.json)) {
                        dangling |= t[0].equals(SAGA) && gone.questById(Integer.parseInt(t[1])) == null;
                    }
                }
                // The removed quest was chained after quest 4, so quest 5 must now wait for quest
                // 4 again.
                for (String[] t : SagaChecker.lockTargets(read(f5))) {
                    bridged |= t[0].equals(SAGA) && t[1].equals(String.valueOf(id4));
                }
                expect(!dangling, "a lock still points at a quest that was removed");
                expect(bridged, "after a removal the waiting quest does not wait for what the removed one waited for");
            }

            // DragonMineZ' own quests: never removed or moved, but they can be renamed.
            SagaOps.Outcome refused = SagaOps.remove(ctx, "saiyan_saga", "01_defeat_raditz.json");
            expect(!refused.ok()
                            && ctx.folder("saga_saiyan").resolve("01_defeat_raditz.json").toFile().isFile(),
                    "a DragonMineZ quest was removed");
            // Moving it must be refused too.
            refused = SagaOps.move(ctx, "saiyan_saga", "01_defeat_raditz.json", false);
            expect(!refused.ok(), "a DragonMineZ quest was moved");
            // Renaming is allowed: renamed() changes only the title of the file as it is on disk.
            SagaOps.Outcome dmzEdit = SagaOps.save(ctx, "saiyan_saga", "01_defeat_raditz.json",
                    renamed("Raditz, renamed"));
            expect(dmzEdit.ok(), "a DragonMineZ quest could not be renamed: " + dmzEdit.problems());

            // A saga of the owner's own, made with one quest.
            SagaOps.Outcome made = SagaOps.newSaga(ctx, "My Test Saga");
            expect(made.ok() && "my_test_saga_saga".equals(made.saga()),
                    "a saga could not be made: " + made.problems());
            if (made.ok()) {
                // Read back through the store, so the check judges what is on disk, not the
                // outcome.
                SagaStore.Saga mine = SagaStore.find(SagaStore.load(ctx), made.saga());
                expect(mine != null && mine.quests.size() == 1
                                && "own".equals(SagaStore.ownerOf(mine, ctx.edits())),
                        "the made saga is not the owner's with one quest");
                // The first quest of a made saga must parse.
                if (mine != null && !mine.quests.isEmpty()) {
                    // Read straight from the saga's own folder rather than through path(), which
                    // only knows FOLDER.
                    JsonObject first = SagaStore.read(ctx.folder(mine.folder)
                            .resolve(mine.quests.get(0).file));
                    // Parsed inline instead of through parses(), so the count is raised by hand to
                    // count this check.
                    try {
                        QuestParser.parseQuest(first);
                        count++;
                    } catch (RuntimeException e) {
                        problems.add("the first quest of a made saga is not accepted by "
                                + "DragonMineZ' parser: " + e);
                    }
                    // A lock to a quest of another saga is taken.
                    JsonObject lockOther = first.deepCopy();
                    locks(lockOther, "AND", lock(SAGA, id3));
                    // A lock from the owner's saga onto a GT quest must be accepted.
                    SagaOps.Outcome across = SagaOps.save(ctx, mine.id, mine.quests.get(0).file, lockOther);
                    expect(across.ok(), "a lock to a quest of another saga was refused: " + across.problems());

                    // The owner's saga can be renamed.
                    SagaOps.Outcome renamedSaga = SagaOps.renameSaga(ctx, mine.id, "My Renamed Saga");
                    expect(renamedSaga.ok(), "the owner's saga could not be renamed");

                    // A saga a mod ships cannot be deleted; the owner's can.
                    SagaOps.Outcome mod = SagaOps.deleteSaga(ctx, SAGA);
                    expect(!mod.ok(), "a saga a mod ships could be deleted");
                    // The owner's saga must go, both from the store and as a definition file.
                    SagaOps.Outcome del = SagaOps.deleteSaga(ctx, mine.id);
                    expect(del.ok(), "the owner's saga could not be deleted: " + del.problems());
                    expect(SagaStore.find(SagaStore.load(ctx), mine.id) == null
                            && !Files.exists(ctx.sagas().resolve(mine.id + ".json")),
                            "the deleted saga is still on disk");
                }
            }

            // Locks across sagas, waiting quests and removals.
            links();

            // The data handed to the screens: the sagas and the places.
            JsonObject list = SagaService.list(ctx);
            // The screen data needs a sagas array with at least two entries and a dimensions
            // entry.
            expect(list.has("sagas") && list.getAsJsonArray("sagas").size() >= 2
                            && list.has("dimensions"),
                    "the list for the screens is incomplete");

            // Put back one quest: the copy comes back, the copy is gone.
            SagaOps.Outcome one = SagaOps.restoreQuest(ctx, SAGA, f3);
            // restoreQuest must bring back exactly the snapshot taken at the start.
            expect(one.ok() && original3.equals(Files.readString(path(f3), StandardCharsets.UTF_8)),
                    "a quest was not put back from its copy: " + one.problems());
            // The .bak file is consumed by the restore.
            expect(!Files.exists(path(f3 + ".bak")), "the copy was not used up");

            // Before the saga is put back, quests of another saga and a sidequest wait for an added quest.
            putBackWithWaiters();

            // Put back the saga: every added quest gone, the folder byte-for-byte.
            SagaOps.Outcome restored = SagaOps.restoreSaga(ctx, SAGA);
            // Restores the GT saga as shipped while the waiters placed by putBackWithWaiters still
            // point at an added quest.
            expect(restored.ok(), "the saga could not be put back as shipped: " + restored.problems());
            // dangling() is called a second time for the message, because the argument is always
            // evaluated.
            expect(dangling().isEmpty(), "after the saga was put back a lock still points at a quest "
                    + "that is not there: " + dangling());
            // The waiters must now point at a GT quest that exists after the restore.
            expect(waitersKept(), "after the put back the quests that waited for an added quest do "
                    + "not wait for what it waited for");
            // The jar's list of files for the folder is the reference for the comparison below.
            Set<String> shipped = SagaStore.shipped().get(FOLDER);
            // A name-set match means no added, moved or .bak file is left behind.
            boolean same = true;
            try (Stream<Path> files = Files.list(ctx.folder(FOLDER))) {
                Set<String> now = new TreeSet<>();
                files.forEach(p -> now.add(p.getFileName().toString()));
                same = now.equals(new TreeSet<>(shipped));
            }
            // Each shipped file must also match the jar's text exactly.
            for (String f : shipped) {
                same &= Files.isRegularFile(path(f))
                        && resourceEquals("/cysator/quests/" + FOLDER + "/" + f, path(f));
            }
            // One expectation covers both the names and the contents.
            expect(same, "after 'put back as shipped' the folder is not what the jar ships");
            // The restore must lift the installer lock set by the first edit.
            expect(!ctx.edits().locked(FOLDER),
                    "the folder is still locked for the installer after it was put back");
            // The place kept from the installer after the earlier edit must be released as well.
            expect(!ctx.edits().keepsPlaces(FOLDER, f4),
                    "a chosen place is still kept from the installer after the restore");
        }

        /** Every quest that waits for this one, in whatever block and wherever it lives. */
        int holders(String saga, int id) throws IOException {
            // Counts files, not conditions: a file that names the quest twice adds one.
            int n = 0;
            for (SagaStore.Saga s : SagaStore.load(ctx)) {
                for (SagaStore.QuestFile q : s.quests) {
                    if (refersTo(q.json, saga, id)) n++;
                }
            }
            // Sidequests live under the DragonMineZ root; the walk is recursive, so category
            // subfolders are included.
            Path side = ctx.dmz().resolve("sidequests");
            if (Files.isDirectory(side)) {
                try (Stream<Path> walk = Files.walk(side)) {
                    // Only names ending in .json are read; other files are ignored.
                    for (Path f : walk.filter(x -> x.toString().endsWith(".json")).toList()) {
                        if (refersTo(SagaStore.read(f), saga, id)) n++;
                    }
                }
            }
            return n;
        }

        /** Whether the file refers to the quest in its locks or its requirements. */
        boolean refersTo(JsonObject json, String saga, int id) {
            // Both the prerequisites targets and the requirements targets count, each a pair of
            // saga id and quest id.
            List<String[]> all = new ArrayList<>(SagaChecker.lockTargets(json));
            all.addAll(SagaChecker.requireTargets(json));
            for (String[] t : all) {
                if (t[0].equals(saga) && t[1].equals(String.valueOf(id))) return true;
            }
            return false;
        }

        /**
         * Lists every lock or requirement, in any saga or sidequest, that names a quest its known
         * saga no longer holds, each as a readable line.
         */
        List<String> dangling() {
            List<String> out = new ArrayList<>();
            List<SagaStore.Saga> sagas = SagaStore.load(ctx);
            for (SagaStore.Saga s : sagas) {
                for (SagaStore.QuestFile q : s.quests) {
                    // The label names the saga and file, so a failure message points at the file
                    // holding the stale lock.
                    collectDangling(sagas, s.id + "/" + q.file, q.json, out);
                }
            }
            Path side = ctx.dmz().resolve("sidequests");
            if (Files.isDirectory(side)) {
                try (Stream<Path> walk = Files.walk(side)) {
                    for (Path f : walk.filter(x -> x.toString().endsWith(".json")).toList()) {
                        collectDangling(sagas, "sidequest/" + f.getFileName(),
                                SagaStore.read(f), out);
                    }
                } catch (IOException e) {
                    // An unreadable sidequest tree becomes an entry, so an empty answer always
                    // means every file was checked.
                    out.add("sidequests unreadable: " + e);
                }
            }
            return out;
        }

        /**
         * Targets in a saga the store does not know are skipped; only a known saga missing the
         * quest counts. parseInt throws on a non-numeric quest id.
         */
        private void collectDangling(List<SagaStore.Saga> sagas, String where, JsonObject json,
                                     List<String> out) {
            List<String[]> all = new ArrayList<>(SagaChecker.lockTargets(json));
            all.addAll(SagaChecker.requireTargets(json));
            for (String[] t : all) {
                SagaStore.Saga target = SagaStore.find(sagas, t[0]);
                if (target != null && target.questById(Integer.parseInt(t[1])) == null) {
                    out.add(where + " waits for " + t[0] + ":" + t[1]);
                }
            }
        }

        // The second saga and the sidequest made by links(), used again before the put back.
        private String otherSaga;
        private String otherFolder;
        private String otherFirst;
        private String otherSecond;
        /**
         * Holds the sidequest path written by links, read again by putBackWithWaiters and
         * waitersKept.
         */
        private final Path[] sidequest = new Path[1];

        /**
         * Resolves inside the second test saga's folder, set by links.
         */
        Path otherPath(String file) {
            return ctx.folder(otherFolder).resolve(file);
        }

        /**
         * Covers links across sagas: a quest of another saga, a lock in a requirements block and a
         * sidequest all wait on one GT quest; then it checks listing, cycles, removal, numbering,
         * entity checks and odd files.
         */
        void links() throws IOException {
            SagaStore.Saga gt = saga();
            // The GT saga's final quest: the quests added below chain after it, and the removal
            // must repoint to it.
            SagaStore.QuestFile last = gt.quests.get(gt.quests.size() - 1);

            SagaOps.Outcome made = SagaOps.newSaga(ctx, "Linked Test");
            expect(made.ok(), "the second test saga could not be made: " + made.problems());
            // Without the second saga the fields stay null, which later makes putBackWithWaiters
            // and waitersKept skip their checks.
            if (!made.ok()) return;
            otherSaga = made.saga();
            SagaStore.Saga other = SagaStore.find(SagaStore.load(ctx), otherSaga);
            otherFolder = other.folder;
            // The new saga's single quest, read back to learn its file name.
            otherFirst = other.quests.get(0).file;

            SagaOps.Outcome v = SagaOps.add(ctx, SAGA, last.file, "chain", "The victim");
            expect(v.ok(), "the victim could not be added: " + v.problems());
            if (!v.ok()) return;
            // The victim's id is read back from disk, since the outcome only gives the file name.
            int victim = saga().quest(v.file()).id;

            // A link is a lock like any other: one condition in the prerequisites.
            JsonObject q1 = SagaStore.read(otherPath(otherFirst));
            // Locks the second saga's first quest behind the victim through its prerequisites.
            locks(q1, "AND", lock(SAGA, victim));
            SagaOps.Outcome saved = SagaOps.save(ctx, otherSaga, otherFirst, q1);
            expect(saved.ok(), "a lock on a quest of another saga was refused: " + saved.problems());

            // Duplicating the first quest also copies its lock on the victim.
            SagaOps.Outcome copy = SagaOps.duplicate(ctx, otherSaga, otherFirst, "Needs the victim");
            expect(copy.ok(), "a quest could not be copied: " + copy.problems());
            if (!copy.ok()) return;
            otherSecond = copy.file();
            // The copy waits for the victim in its requirements block, not its prerequisites.
            JsonObject q2 = SagaStore.read(otherPath(otherSecond));
            // Clears the copied prerequisites so this quest waits for the victim only through its
            // requirements block.
            locks(q2, "AND");
            q2.getAsJsonObject("requirements").getAsJsonArray("conditions").add(lock(SAGA, victim));
            // Written directly rather than through SagaOps.save, so none of the save's checks run
            // on it.
            SagaStore.write(otherPath(otherSecond), q2, false);

            // A sidequest, filed under a category, waits for the victim as well.
            Path side = ctx.dmz().resolve("sidequests").resolve("combat").resolve("linked_test.json");
            // A minimal sidequest with a string id, filed under the combat category folder; it
            // only has to carry a lock for the lookup.
            JsonObject sq = new JsonObject();
            sq.addProperty("id", "linked_test");
            sq.addProperty("title", "A sidequest");
            sq.addProperty("type", "SIDEQUEST");
            sq.addProperty("category", "combat");
            locks(sq, "AND", lock(SAGA, victim));
            sq.add("objectives", new JsonArray());
            sq.add("rewards", new JsonArray());
            SagaStore.write(side, sq, false);
            // Remembered so putBackWithWaiters and waitersKept can read it again.
            sidequest[0] = side;

            // Waiting: any quest from any saga, in either block, plus the sidequest.
            List<SagaOps.Dependent> waiting = SagaOps.dependents(ctx, SagaStore.load(ctx), SAGA, victim);
            // Expects exactly three: the prerequisites lock, the requirements lock and the
            // sidequest, which is flagged as side.
            expect(waiting.size() == 3 && waiting.stream().anyMatch(SagaOps.Dependent::side)
                            && waiting.stream().anyMatch(d -> d.file().equals(otherSecond)),
                    "the files that wait for a quest are not all listed (a quest of another saga, one holding "
                            + "the lock in its requirements, a sidequest): " + waiting);

            // A circle that runs through the requirements block is refused.
            int secondId = SagaStore.find(SagaStore.load(ctx), otherSaga).quest(otherSecond).id;
            // The second quest already waits for the victim in its requirements, so locking the
            // victim behind it closes a loop through that block.
            SagaOps.Outcome circle = edit(v.file(), q -> locks(q, "AND", lock(otherSaga, secondId)));
            expect(!circle.ok() && refusedAt(circle, "lock"),
                    "a circle through a lock in the requirements block was accepted");

            // Remove repoints every incoming lock, also the cross-saga ones.
            SagaOps.Outcome gone = SagaOps.remove(ctx, SAGA, v.file());
            // Removal must repoint all three waiters, including the cross-saga one and the
            // sidequest.
            expect(gone.ok(), "the victim could not be removed: " + gone.problems());
            // No file may still name the removed victim, in either block.
            expect(holders(SAGA, victim) == 0,
                    "after the removal a quest or sidequest still waits for the removed quest");
            // What waited for the victim now waits for what the victim waited for.
            expect(holders(SAGA, last.id) >= 3,
                    "what waited for the removed quest does not wait for what it waited for");
            // Checks every saga and sidequest, not just the GT one.
            expect(dangling().isEmpty(), "dangling locks after a removal: " + dangling());

            // A new quest is handed the next number, never a freed one.
            SagaOps.Outcome again = SagaOps.add(ctx, SAGA, last.file, "chain", "After the victim");
            // 0 stands in when the add failed, so the failure shows in the message without an
            // exception.
            int againId = again.ok() ? saga().quest(again.file()).id : 0;
            // Ids may not be reused: with a victim numbered 12, the next added quest must get 13
            // or more.
            expect(again.ok() && againId > victim,
                    "a removed quest's number was handed out again (" + victim + " then " + againId + ")");
            // The added quest is removed again, so the GT saga ends this block with the same
            // quests it started with.
            SagaOps.Outcome dropped = SagaOps.remove(ctx, SAGA, again.file());
            expect(dropped.ok(), "the added quest could not be removed: " + dropped.problems());

            // Even with the folder of removed quests emptied, a number must not come back.
            delete(ctx.dmz().resolve("removed").resolve(FOLDER));
            // The removed-quests folder under the DragonMineZ root was just deleted, and numbering
            // must still move past againId.
            SagaOps.Outcome third = SagaOps.add(ctx, SAGA, last.file, "chain", "With the folder emptied");
            expect(third.ok() && saga().quest(third.file()).id > againId,
                    "with the removed folder emptied a number was handed out again");
            // Cleanup only; its outcome is not checked.
            if (third.ok()) SagaOps.remove(ctx, SAGA, third.file());

            // A group of fighters (an entity tag) already in the file: its count can still
            // be changed, while a new made-up group is refused.
            JsonObject good = SagaStore.read(otherPath(otherFirst));
            JsonObject tagged = good.deepCopy();
            tagged.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("entity", "#nothing:grunts");
            // The made-up tag is written straight to disk, so it is already in the file before any
            // save looks at it.
            SagaStore.write(otherPath(otherFirst), tagged, false);
            JsonObject more = tagged.deepCopy();
            more.getAsJsonArray("objectives").get(0).getAsJsonObject().addProperty("count", 3);
            // Only the count differs from what is on disk, so an unknown tag already present must
            // not block the save.
            SagaOps.Outcome tagOk = SagaOps.save(ctx, otherSaga, otherFirst, more);
            expect(tagOk.ok(), "a number of an objective that fights a group of fighters could not be "
                    + "changed: " + tagOk.problems());
            JsonObject other2 = tagged.deepCopy();
            other2.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("entity", "#nothing:other");
            // Swapping in another made-up tag is a new value and must be refused at the first
            // objective.
            SagaOps.Outcome tagBad = SagaOps.save(ctx, otherSaga, otherFirst, other2);
            expect(!tagBad.ok() && refusedAt(tagBad, "goal:0"),
                    "a made-up group of fighters was accepted");
            // A group the game does know is taken.
            JsonObject real = good.deepCopy();
            real.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("entity", "#minecraft:skeletons");
            // A tag the game knows is accepted even though the file on disk holds the made-up one.
            SagaOps.Outcome tagReal = SagaOps.save(ctx, otherSaga, otherFirst, real);
            expect(tagReal.ok(), "a group of fighters the game knows (#minecraft:skeletons) "
                    + "was refused: " + tagReal.problems());
            // An entity that is not a fighter at all is refused.
            JsonObject arrow = tagged.deepCopy();
            arrow.getAsJsonArray("objectives").get(0).getAsJsonObject()
                    .addProperty("entity", "minecraft:arrow");
            // An entity that is not a living fighter is refused at the first objective's row.
            SagaOps.Outcome notAlive = SagaOps.save(ctx, otherSaga, otherFirst, arrow);
            expect(!notAlive.ok() && refusedAt(notAlive, "goal:0"),
                    "an arrow was accepted as a fighter");

            // A file whose number cannot be read: listed, marked unreadable, all others
            // untouched — and the waiting lookup still answers.
            JsonObject odd = good.deepCopy();
            // A count the game cannot read as a number, written directly so no check stops it.
            odd.getAsJsonArray("objectives").get(0).getAsJsonObject().addProperty("count", "many");
            JsonObject oddLock = new JsonObject();
            oddLock.addProperty("type", "SAGA_QUEST");
            oddLock.addProperty("sagaId", SAGA);
            oddLock.addProperty("questId", "abc");
            // A lock with a non-numeric quest id; it is removed at the end of this block, before
            // the next dangling() call parses ids.
            odd.getAsJsonObject("prerequisites").getAsJsonArray("conditions").add(oddLock);
            SagaStore.write(otherPath(otherFirst), odd, false);
            JsonObject brokenId = good.deepCopy();
            brokenId.addProperty("id", "abc");
            // A whole quest file whose own id is not a number, under a new name in the second
            // saga's folder.
            SagaStore.write(otherPath("09_unreadable_number.json"), brokenId, false);
            try {
                JsonObject list = SagaService.list(ctx);
                // GT, saiyan_saga and the second test saga must all still be listed.
                expect(list.getAsJsonArray("sagas").size() >= 3,
                        "the list lost sagas because of a number nobody can read");
                SagaStore.Saga loaded = SagaStore.find(SagaStore.load(ctx), otherSaga);
                // The odd file must be loaded and flagged as broken, alongside at least one quest
                // that is not.
                expect(loaded != null && loaded.quests.stream().anyMatch(q -> q.broken)
                                && loaded.quests.stream().anyMatch(q -> !q.broken),
                        "a quest whose number cannot be read is not listed as unreadable "
                                + "beside the others");
                // The lookup must still answer, even while a lock with a non-numeric id is on
                // disk.
                expect(SagaOps.dependents(ctx, SagaStore.load(ctx), SAGA, last.id) != null,
                        "what waits for a quest could not be worked out with an odd file about");
            } catch (RuntimeException e) {
                // A throw from any of these calls becomes a problem instead of ending the run.
                problems.add("the list threw on a number nobody can read: " + e);
            }
            // Removes the odd files again so later checks see the second saga as before.
            Files.deleteIfExists(otherPath("09_unreadable_number.json"));
            // Writes back the clean first quest saved at the start of this block.
            SagaStore.write(otherPath(otherFirst), good, false);

            // The bundled mod keys: known for the shipped story, empty for a stranger's.
            expect(SagaKeys.reasons("black_saga", 12, List.of()).contains("zeno_expo"),
                    "black_saga:12 is not known as the quest the time map waits for");
            // And destroyer for beerus_saga quest 5.
            expect(SagaKeys.reasons("beerus_saga", 5, List.of()).contains("destroyer"),
                    "beerus_saga:5 is not known as the quest that opens the Destroyer's planet");
            // A quest no key is tied to gives an empty list.
            expect(SagaKeys.reasons(SAGA, 99999, List.of()).isEmpty(),
                    "a quest the mod does not key on is listed as one it does");
        }

        /**
         * Adds a fresh GT quest and points all three kinds of waiter at it, so the later saga
         * restore has to carry them over to quests that still exist.
         */
        void putBackWithWaiters() throws IOException {
            // The sidequest path stays null whenever links stopped before placing all its waiters.
            if (sidequest[0] == null) return; // links() failed already and said why
            SagaStore.Saga gt = saga();
            // The current last quest; the new quest chains after it.
            SagaStore.QuestFile last = gt.quests.get(gt.quests.size() - 1);
            SagaOps.Outcome y = SagaOps.add(ctx, SAGA, last.file, "chain", "Added before the put back");
            expect(y.ok(), "a quest could not be added before the put back: " + y.problems());
            if (!y.ok()) return;
            // Read back from disk, since the outcome only gives the file name.
            int yid = saga().quest(y.file()).id;

            // Waiters everywhere — any quest, the requirements block, a sidequest.
            JsonObject q1 = SagaStore.read(otherPath(otherFirst));
            // Replaces the first quest's prerequisites with a single lock on the new quest.
            locks(q1, "AND", lock(SAGA, yid));
            SagaOps.Outcome saved = SagaOps.save(ctx, otherSaga, otherFirst, q1);
            expect(saved.ok(), "a lock on the added quest was refused: " + saved.problems());
            JsonObject q2 = SagaStore.read(otherPath(otherSecond));
            // Clears the second quest's prerequisites, so its only link to the new quest is in
            // requirements.
            locks(q2, "AND");
            q2.getAsJsonObject("requirements").getAsJsonArray("conditions").add(lock(SAGA, yid));
            // Written directly, so no save check runs on it.
            SagaStore.write(otherPath(otherSecond), q2, false);
            JsonObject sq = SagaStore.read(sidequest[0]);
            locks(sq, "AND", lock(SAGA, yid));
            // The sidequest now waits only on the new quest.
            SagaStore.write(sidequest[0], sq, false);
            // Exactly three waiters must be found; holders runs again for the message.
            expect(holders(SAGA, yid) == 3, "the quests that wait for the added quest are not three: "
                    + holders(SAGA, yid));
        }

        /**
         * Counts as kept when links never placed its waiters, so a failure there is not reported
         * twice.
         */
        boolean waitersKept() throws IOException {
            if (sidequest[0] == null) return true;
            SagaStore.Saga now = saga();
            boolean first = false, second = false, side = false;
            for (String[] t : SagaChecker.lockTargets(SagaStore.read(otherPath(otherFirst)))) {
                // Any lock that names a GT quest still present counts; the check does not ask
                // which quest it is.
                first |= t[0].equals(SAGA) && now.questById(Integer.parseInt(t[1])) != null;
            }
            // The second quest is read through requireTargets, since its lock lives in
            // requirements.
            for (String[] t : SagaChecker.requireTargets(SagaStore.read(otherPath(otherSecond)))) {
                second |= t[0].equals(SAGA) && now.questById(Integer.parseInt(t[1])) != null;
            }
            for (String[] t : SagaChecker.lockTargets(SagaStore.read(sidequest[0]))) {
                side |= t[0].equals(SAGA) && now.questById(Integer.parseInt(t[1])) != null;
            }
            // All three waiters must have survived the restore.
            return first && second && side;
        }

        /** The Raditz quest with a fresh title and everything else as it is on disk. */
        JsonObject renamed(String title) {
            // Reads the Raditz quest as it is on disk and only swaps the title.
            try {
                JsonObject q = SagaStore.read(ctx.folder("saga_saiyan").resolve("01_defeat_raditz.json"));
                q.addProperty("title", title);
                return q;
            } catch (IOException e) {
                // The IOException is wrapped unchecked, so it reaches run's catch like any runtime
                // failure.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Any read error, including a missing jar entry, counts as not equal instead of throwing.
         */
        boolean resourceEquals(String resource, Path file) {
            try {
                return SagaChecks.resource(resource)
                        .equals(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return false;
            }
        }
    }
}

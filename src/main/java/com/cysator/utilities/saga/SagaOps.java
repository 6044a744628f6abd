/*
 * Carries out the saga editor's write operations on quest and saga JSON files: saving an edited
 * quest, adding, copying, removing and reordering quests, and creating, renaming, deleting and
 * restoring whole sagas. Each public operation reloads every saga through SagaStore.load, finds
 * its target, and returns an Outcome that either lists problems or names the saga and file to show
 * next. Checks and planned link rewrites come before any write, so a refusal leaves files as they
 * were. SagaEdits is locked on the folder, told about raised ids and added or moved files, and
 * saved after each step, while SagaLinks finds and rewrites links between quests.
 */
package com.cysator.utilities.saga;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

public final class SagaOps {

    /**
     * Result of one operation: ok is true only when problems is empty. The failure helpers below
     * leave file and saga null, and remove and the saga-level operations succeed with a null file.
     */
    public record Outcome(List<SagaChecker.Problem> problems, String file, String saga) {
        public boolean ok() {
            return problems.isEmpty();
        }
    }

    /**
     * One quest that links to another, as reported by dependents. side is copied from the
     * SagaLinks holder, and deleteSaga counts a side entry as outside use even when its sagaId
     * matches.
     */
    public record Dependent(String sagaId, String file, int id, String title, boolean side) {}

    private SagaOps() {}

    /**
     * Wraps a single SagaChecker problem for field, with a translation key and its arguments.
     */
    private static Outcome fail(String field, String key, Object... args) {
        return new Outcome(List.of(SagaChecker.problem(field, key, args)), null, null);
    }

    private static Outcome fail(List<SagaChecker.Problem> problems) {
        return new Outcome(problems, null, null);
    }

    private static Outcome ok(String saga, String file) {
        return new Outcome(List.of(), file, saga);
    }

    /**
     * Gathers the NPC ids the editor can offer: every npcId on a TALK_TO objective in any quest,
     * plus the keys of the npcs object in npcs/alignment_rules.json. Quests without an objectives
     * array and non-object entries are skipped. An unreadable or malformed rules file is ignored,
     * so the result falls back to the quest ids alone. The TreeSet keeps the ids sorted and drops
     * duplicates.
     */
    public static Set<String> people(SagaStore.Ctx ctx, List<SagaStore.Saga> sagas) {
        Set<String> out = new TreeSet<>();
        for (SagaStore.Saga s : sagas) {
            for (SagaStore.QuestFile q : s.quests) {
                if (!q.json.has("objectives") || !q.json.get("objectives").isJsonArray()) continue;
                for (JsonElement e : q.json.getAsJsonArray("objectives")) {
                    if (!e.isJsonObject()) continue;
                    if (!"TALK_TO".equals(SagaStore.text(e.getAsJsonObject(), "type"))) continue;
                    if (SagaStore.text(e.getAsJsonObject(), "npcId") != null) out.add(SagaStore.text(e.getAsJsonObject(), "npcId"));
                }
            }
        }
        Path rules = ctx.dmz().resolve("npcs").resolve("alignment_rules.json");
        if (Files.isRegularFile(rules)) {
            try {
                JsonObject root = SagaStore.read(rules);
                if (root.has("npcs") && root.get("npcs").isJsonObject()) out.addAll(root.getAsJsonObject("npcs").keySet());
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Keeps only ids of 1 to 40 letters, digits or underscores. For example, npc_one stays,
        // while an id with a space or one of 41 characters is dropped.
        out.removeIf(id -> !id.matches("[A-Za-z0-9_]{1,40}"));
        return out;
    }



    /**
     * Validates payload against the stored quest and writes the checked result. The whole saga
     * list is reloaded so the check sees current links, and people supplies the known NPC ids. If
     * the checked quest equals the stored JSON, success is returned with no lock and no write.
     */
    public static Outcome save(SagaStore.Ctx ctx, String sagaId, String file, JsonObject payload) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return fail("general", "gone");

        SagaChecker.Result result = SagaChecker.check(ctx, sagas, saga, quest, payload, people(ctx, sagas));
        if (!result.ok()) return fail(result.problems());
        if (result.quest().equals(quest.json)) return ok(sagaId, file);

        SagaEdits edits = ctx.edits();
        edits.lock(ctx.folder(saga.folder), saga.folder);
        // Flags the file in edits only when the places read from the old and new JSON differ, so
        // an edit that keeps the same places leaves that flag untouched.
        if (!SagaChecker.placesOf(quest.json).equals(SagaChecker.placesOf(result.quest()))) edits.markPlaces(saga.folder, file, true);
        // The folder is locked before the file is overwritten, and edits are saved only after the
        // write returns.
        SagaStore.write(ctx.folder(saga.folder).resolve(file), result.quest(), true);
        edits.save();
        return ok(sagaId, file);
    }



    /**
     * Turns a user name into a title: null or blank uses fallback, and anything else is stripped
     * of surrounding whitespace. Any character below 0x20, such as a tab or newline, gives null,
     * which callers report as a title text problem. Longer names are cut to 80 characters, so an
     * 85-character name keeps its first 80.
     */
    private static String cleanName(String raw, String fallback) {
        String t = raw == null || raw.isBlank() ? fallback : raw.strip();
        for (int i = 0; i < t.length(); i++) if (t.charAt(i) < 0x20) return null;
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    /**
     * Returns the largest whole id field among the .json files directly in dir, or 0 when dir is
     * missing, empty or cannot be listed. Files that fail to read or parse are skipped rather than
     * failing the scan.
     */
    private static int highestIn(Path dir) {
        int max = 0;
        if (!Files.isDirectory(dir)) return max;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                try {
                    Integer id = SagaStore.whole(SagaStore.read(f).get("id"));
                    if (id != null) max = Math.max(max, id);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return max;
    }

    /**
     * Picks a fresh quest id one above the highest seen in four places: the loaded quests, the
     * highest recorded in edits for the folder, files under removed/<folder>, and the folder's
     * snapshot. For example, quests up to 5, edits at 7 and a removed file with id 9 give 10, so
     * an id found in any of those places is not handed out again.
     */
    static int nextId(SagaStore.Ctx ctx, SagaStore.Saga saga, SagaEdits edits) {
        int max = Math.max(saga.maxId(), edits.highest(saga.folder));
        max = Math.max(max, highestIn(ctx.dmz().resolve("removed").resolve(saga.folder)));
        max = Math.max(max, highestIn(edits.snapshot(saga.folder)));
        return max + 1;
    }

    /**
     * Builds a new quest JSON with placeholder content: id, title, SAGA type and the folder as
     * category. When anchor is given, prerequisites hold one SAGA_QUEST condition on it, so the
     * new quest unlocks after the anchor; otherwise the AND list is empty. The quest starts with a
     * single quest-spawned KILL objective and a 100 TPS reward.
     */
    private static JsonObject blank(SagaStore.Saga saga, SagaStore.QuestFile anchor, int id, String name) {
        JsonObject q = new JsonObject();
        q.addProperty("id", id);
        q.addProperty("title", name);
        q.addProperty("description", "");
        q.addProperty("type", "SAGA");
        q.addProperty("category", saga.folder);
        q.addProperty("parallel_objectives", false);
        q.addProperty("party_scaling", true);
        q.addProperty("secret", false);
        q.addProperty("claim_mode", "TREE_OR_NPC");
        JsonObject pre = new JsonObject();
        pre.addProperty("operator", "AND");
        JsonArray locks = new JsonArray();
        if (anchor != null) {
            JsonObject c = new JsonObject();
            c.addProperty("type", "SAGA_QUEST");
            c.addProperty("sagaId", saga.id);
            c.addProperty("questId", anchor.id);
            locks.add(c);
        }
        pre.add("conditions", locks);
        q.add("prerequisites", pre);
        JsonObject req = new JsonObject();
        req.addProperty("operator", "AND");
        JsonArray rules = new JsonArray();
        JsonObject level = new JsonObject();
        level.addProperty("type", "LEVEL");
        // levelOf gives 0 for a null anchor or one with no readable LEVEL rule, so Math.max lifts
        // it to 1. An anchor at level 30 gives 30.
        level.addProperty("minLevel", Math.max(1, levelOf(anchor)));
        rules.add(level);
        req.add("conditions", rules);
        q.add("requirements", req);
        JsonArray goals = new JsonArray();
        JsonObject kill = new JsonObject();
        kill.addProperty("type", "KILL");
        kill.addProperty("entity", "dragonminez:shadow_dummy");
        kill.addProperty("count", 1);
        kill.addProperty("health", 1000.0D);
        kill.addProperty("meleeDamage", 10.0D);
        kill.addProperty("kiDamage", 0.0D);
        kill.addProperty("spawn", "QUEST");
        kill.addProperty("count_mode", "QUEST_SPAWNED_ONLY");
        goals.add(kill);
        q.add("objectives", goals);
        JsonArray pay = new JsonArray();
        JsonObject tp = new JsonObject();
        tp.addProperty("type", "TPS");
        tp.addProperty("amount", 100);
        pay.add(tp);
        q.add("rewards", pay);
        return q;
    }

    /**
     * Null-safe entry point: a missing quest counts as level 0.
     */
    public static int levelOf(SagaStore.QuestFile quest) {
        return quest == null ? 0 : levelOf(quest.json);
    }

    /**
     * Reads minLevel from the first LEVEL condition in requirements.conditions. A missing block,
     * non-array conditions or no LEVEL entry gives 0. A minLevel that cannot be read as an int
     * also gives 0, without checking later entries.
     */
    public static int levelOf(JsonObject json) {
        if (json == null || !json.has("requirements") || !json.get("requirements").isJsonObject()) return 0;
        JsonElement conditions = json.getAsJsonObject("requirements").get("conditions");
        if (conditions == null || !conditions.isJsonArray()) return 0;
        for (JsonElement e : conditions.getAsJsonArray()) {
            if (e.isJsonObject() && "LEVEL".equals(SagaStore.text(e.getAsJsonObject(), "type")) && e.getAsJsonObject().has("minLevel")) {
                try {
                    return e.getAsJsonObject().get("minLevel").getAsInt();
                } catch (RuntimeException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }




    /**
     * Creates a quest after afterFile and returns its new file name. An empty afterFile is
     * accepted only while the saga has no quests, and that first file starts with 01_. Otherwise
     * the anchor must exist and not be broken, and the saga must hold fewer than 400 quests.
     */
    public static Outcome add(SagaStore.Ctx ctx, String sagaId, String afterFile, String mode, String name) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        if (saga == null) return fail("general", "gone");

        SagaStore.QuestFile anchor = afterFile == null || afterFile.isEmpty() ? null : saga.quest(afterFile);
        if (anchor == null && !saga.quests.isEmpty()) return fail("general", "gone");
        if (saga.quests.size() >= 400) return fail("general", "saga_full");
        if (anchor != null && anchor.broken) return fail("general", "broken_quest");

        String title = cleanName(name, "New quest");
        if (title == null) return fail("title", "text");

        // With no anchor, at is -1, and since the saga is then empty, next is null. With an anchor
        // at index 2 of 5, next is the file at index 3. between gets both names and the slug, and
        // a null answer fails with no_room.
        int at = anchor == null ? -1 : saga.indexOf(anchor.file);
        String next = at + 1 < saga.quests.size() ? saga.quests.get(at + 1).file : null;
        String fileName = anchor == null
                ? "01_" + SagaStore.slug(name) + ".json"
                : SagaStore.between(anchor.file, next, SagaStore.slug(name));
        if (fileName == null) return fail("general", "no_room");

        SagaEdits edits = ctx.edits();
        // The id is passed to edits.raise and saved before the file is written, and the new file
        // is marked added only after the write returns.
        int id = nextId(ctx, saga, edits);
        JsonObject made = blank(saga, anchor, id, title);
        edits.lock(ctx.folder(saga.folder), saga.folder);
        edits.raise(saga.folder, id);
        edits.save();
        SagaStore.write(ctx.folder(saga.folder).resolve(fileName), made, false);
        edits.markAdded(saga.folder, fileName);
        edits.save();
        // In chain mode, quests that held the anchor are rewritten to hold the new quest instead.
        // The new quest itself holds the anchor, so it slots into the chain between them.
        if (anchor != null && "chain".equals(mode)) {
            repoint(ctx, sagas, edits, saga.id, anchor.id, saga.id, id);
            edits.save();
        }
        return ok(sagaId, fileName);
    }

    /**
     * Offers every non-side holder a rewrite of the from reference into a single AND reference to
     * the target. The target quest is skipped so its own prerequisite on the anchor stays. Holders
     * whose rewrite gives null JSON are left untouched, and each changed holder's folder is locked
     * before its file is overwritten.
     */
    private static void repoint(SagaStore.Ctx ctx, List<SagaStore.Saga> sagas, SagaEdits edits,
                                String fromSaga, int fromId, String toSaga, int toId) throws IOException {
        SagaLinks.Ref from = new SagaLinks.Ref(fromSaga, fromId);
        List<SagaLinks.Ref> with = List.of(new SagaLinks.Ref(toSaga, toId));
        for (SagaLinks.Holder h : SagaLinks.holders(ctx, sagas)) {
            if (h.side()) continue;
            if (h.sagaId().equals(toSaga) && h.id() == toId) continue;
            SagaLinks.Rewrite r = SagaLinks.rewrite(h.json(), from, with, "AND", h.self());
            if (r.json() == null) continue;
            edits.lock(ctx.folder(h.folder()), h.folder());
            SagaStore.write(h.path(), r.json(), true);
        }
    }



    /**
     * Copies a quest into a new file placed after it, with a fresh id and the cleaned name as
     * title, or Copy when the name is blank. Every other field, links included, is kept from the
     * original. The 400-quest limit and the file naming follow the same rules as add.
     */
    public static Outcome duplicate(SagaStore.Ctx ctx, String sagaId, String file, String name) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return fail("general", "gone");
        if (saga.quests.size() >= 400) return fail("general", "saga_full");

        int at = saga.indexOf(file);
        String next = at + 1 < saga.quests.size() ? saga.quests.get(at + 1).file : null;
        String fileName = SagaStore.between(file, next, SagaStore.slug(name));
        if (fileName == null) return fail("general", "no_room");
        String title = cleanName(name, "Copy");
        if (title == null) return fail("title", "text");

        SagaEdits edits = ctx.edits();
        // deepCopy leaves the stored quest untouched while id and title are overwritten on the
        // copy.
        JsonObject copy = quest.json.deepCopy();
        int id = nextId(ctx, saga, edits);
        copy.addProperty("id", id);
        copy.addProperty("title", title);
        edits.lock(ctx.folder(saga.folder), saga.folder);
        edits.raise(saga.folder, id);
        edits.save();
        SagaStore.write(ctx.folder(saga.folder).resolve(fileName), copy, false);
        edits.markAdded(saga.folder, fileName);
        edits.save();
        return ok(sagaId, fileName);
    }



    /**
     * Lists the quests that link to sagaId/questId, as SagaLinks reports them, turning a null
     * title into an empty string.
     */
    public static List<Dependent> dependents(SagaStore.Ctx ctx, List<SagaStore.Saga> sagas, String sagaId, int questId) {
        List<Dependent> out = new ArrayList<>();
        for (SagaLinks.Holder h : SagaLinks.dependents(SagaLinks.holders(ctx, sagas), new SagaLinks.Ref(sagaId, questId))) {
            out.add(new Dependent(h.sagaId(), h.file(), h.id(),
                    h.title() == null ? "" : h.title(), h.side()));
        }
        return out;
    }

    /**
     * Gives the failure key dmz_keeps when originOf reports dmz for the quest, and null when the
     * edit may go ahead.
     */
    public static String keeper(SagaStore.Saga saga, SagaStore.QuestFile quest, SagaEdits edits) {
        return "dmz".equals(SagaStore.originOf(saga, quest, edits)) ? "dmz_keeps" : null;
    }

    /**
     * A holder paired with the rewritten JSON to write for it, so every rewrite can be checked
     * before any file changes.
     */
    private record Planned(SagaLinks.Holder holder, JsonObject json) {
    }

    /**
     * Writes each planned JSON to its holder's path. The holder's folder is locked first, except
     * for side holders, which are written without a lock.
     */
    private static void apply(SagaStore.Ctx ctx, SagaEdits edits, List<Planned> plan) throws IOException {
        for (Planned p : plan) {
            if (!p.holder().side()) edits.lock(ctx.folder(p.holder().folder()), p.holder().folder());
            SagaStore.write(p.holder().path(), p.json(), true);
        }
    }

    /**
     * Removes a quest and shelves its file. Each dependent gets the removed quest's own references
     * in its place, combined with its operator, so a chain A to B to C becomes A to C when B goes.
     * If any rewrite is blocked, the remove fails with the blocked quests' names and nothing is
     * written.
     */
    public static Outcome remove(SagaStore.Ctx ctx, String sagaId, String file) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return fail("general", "gone");

        SagaEdits edits = ctx.edits();
        String why = keeper(saga, quest, edits);
        if (why != null) return fail("general", why);

        SagaLinks.Ref from = new SagaLinks.Ref(sagaId, quest.id);
        SagaLinks.Own own = SagaLinks.own(quest.json);

        List<Planned> plan = new ArrayList<>();
        List<SagaLinks.Holder> blocked = new ArrayList<>();
        for (SagaLinks.Holder d : SagaLinks.dependents(SagaLinks.holders(ctx, sagas), from)) {
            SagaLinks.Rewrite r = SagaLinks.rewrite(d.json(), from, own.refs(), own.op(), d.self());
            if (r.blocked()) {
                blocked.add(d);
                continue;
            }
            if (r.json() != null) plan.add(new Planned(d, r.json()));
        }
        if (!blocked.isEmpty()) return fail("general", "remove_blocked", SagaLinks.names(blocked));

        edits.lock(ctx.folder(saga.folder), saga.folder);
        apply(ctx, edits, plan);
        // The removed id is raised so nextId still counts it after the file leaves the folder.
        // unmarkAdded and markPlaces with false are then applied for this file name.
        edits.raise(saga.folder, quest.id);
        SagaStore.shelve(ctx, ctx.folder(saga.folder).resolve(file), saga.folder);
        edits.unmarkAdded(saga.folder, file);
        edits.markPlaces(saga.folder, file, false);
        edits.save();
        return ok(sagaId, null);
    }



    /**
     * Moves a quest one place up or down by renaming its file to fit between its new neighbours;
     * the JSON content is not changed. Quests that keeper protects fail with dmz_keeps_place, and
     * moving the first quest up or the last one down fails with move_end.
     */
    public static Outcome move(SagaStore.Ctx ctx, String sagaId, String file, boolean up) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return fail("general", "gone");

        SagaEdits edits = ctx.edits();
        String why = keeper(saga, quest, edits);
        if (why != null) return fail("general", "dmz_keeps_place");

        int at = saga.indexOf(file);
        int to = up ? at - 1 : at + 1;
        if (to < 0 || to >= saga.quests.size()) return fail("general", "move_end");

        // names is the order without the moving file, so to indexes the slot it will take. With
        // files a, b, c, d and c moving up, to is 1, names is a, b, d, prev is a and next is b.
        // Moving b down gives to 2, names a, c, d, prev c and next d.
        List<String> names = new ArrayList<>();
        for (SagaStore.QuestFile q : saga.quests) if (!q.file.equals(file)) names.add(q.file);
        String prev = to - 1 >= 0 ? names.get(to - 1) : null;
        String next = to < names.size() ? names.get(to) : null;

        // The slug is the text between the first underscore and the last five characters, which
        // assumes a .json suffix: 03_boss.json gives boss. A file with no underscore, or an empty
        // slug, uses quest.
        int cut = file.indexOf('_');
        String slug = cut >= 0 ? file.substring(cut + 1, file.length() - 5) : "quest";
        String fresh = SagaStore.between(prev, next, slug.isEmpty() ? "quest" : slug);
        if (fresh == null) return fail("general", "no_room");

        edits.lock(ctx.folder(saga.folder), saga.folder);
        Path dir = ctx.folder(saga.folder);
        // REPLACE_EXISTING overwrites any file already at the fresh name. A .bak beside the quest
        // is moved along, so restoreQuest still finds it under the new name.
        Files.move(dir.resolve(file), dir.resolve(fresh), StandardCopyOption.REPLACE_EXISTING);
        Path bak = dir.resolve(file + ".bak");
        if (Files.exists(bak)) Files.move(bak, dir.resolve(fresh + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        edits.renamed(saga.folder, file, fresh);
        edits.save();
        return ok(sagaId, fresh);
    }





    /**
     * Builds a component for the key gui.cysator.saga_editor.<key> by passing it and args to
     * Component.m_237110_.
     */
    static Component note(String key, Object... args) {
        return Component.m_237110_("gui.cysator.saga_editor." + key, args);
    }



    /**
     * Creates a saga with one starter quest. The name must be 1 to 48 characters after stripping,
     * with no character below 0x20. The folder is recorded with markMade, and the starter quest
     * 01_first_quest.json with id 1 is written and marked added before the manifest, which is
     * written last.
     */
    public static Outcome newSaga(SagaStore.Ctx ctx, String name) throws IOException {
        String shown = name == null ? "" : name.strip();
        if (!fitsSagaName(shown)) return fail("name", "saga_name");

        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        // The slug keeps only lowercase letters, digits and underscores. It gets a numeric suffix
        // while its id or folder is used by a loaded saga, exists on disk, sits under removed, or
        // has a shelved manifest. If base x is taken, x_2 is tried next, then x_3, and so on.
        String base = SagaStore.slug(shown).replaceAll("[^a-z0-9_]", "");
        String slug = base;
        for (int n = 2; n < 100; n++) {
            String candidate = slug;
            boolean taken = sagas.stream().anyMatch(s -> s.id.equals(candidate + "_saga")
                    || s.folder.equals("saga_" + candidate))
                    || Files.exists(ctx.folder("saga_" + candidate))
                    || Files.exists(ctx.dmz().resolve("removed").resolve("saga_" + candidate))
                    || shelvedManifest(ctx, candidate + "_saga");
            if (!taken) break;
            slug = base + "_" + n;
        }
        String id = slug + "_saga";
        String folder = "saga_" + slug;

        JsonObject manifest = new JsonObject();
        manifest.addProperty("id", id);
        manifest.addProperty("name", shown);
        JsonObject requirements = new JsonObject();
        requirements.addProperty("previousSaga", "");
        manifest.add("requirements", requirements);
        manifest.addProperty("questFolder", folder);
        manifest.addProperty("defaultsVersion", "2.1.2");

        SagaEdits edits = ctx.edits();
        edits.markMade(folder);
        edits.save();
        SagaStore.Saga fresh = new SagaStore.Saga(id, folder, id + ".json", manifest);
        JsonObject first = blank(fresh, null, 1, "My first quest");
        SagaStore.write(ctx.folder(folder).resolve("01_first_quest.json"), first, false);
        edits.markAdded(folder, "01_first_quest.json");
        edits.save();
        SagaStore.write(ctx.sagas().resolve(id + ".json"), manifest, false);
        return ok(id, "01_first_quest.json");
    }

    /** Whether a stripped saga name is 1 to 48 characters long, with no character below 0x20. */
    private static boolean fitsSagaName(String shown) {
        if (shown.isEmpty() || shown.length() > 48) return false;
        for (int i = 0; i < shown.length(); i++) if (shown.charAt(i) < 0x20) return false;
        return true;
    }

    /**
     * Reports whether removed/sagas holds a file whose name ends in _<sagaId>.json, whatever comes
     * before it, so an id used by a shelved manifest counts as taken. A missing directory, or one
     * that cannot be listed, counts as not taken.
     */
    private static boolean shelvedManifest(SagaStore.Ctx ctx, String sagaId) {
        Path dir = ctx.dmz().resolve("removed").resolve("sagas");
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(p -> p.getFileName().toString().endsWith("_" + sagaId + ".json"));
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Changes only the display name in the manifest. Id and folder stay the same, so quest links
     * and file names are unaffected. Sagas whose ownerOf is not own are refused with saga_theirs,
     * and the name must be 1 to 48 characters after stripping, and no character below 0x20.
     */
    public static Outcome renameSaga(SagaStore.Ctx ctx, String sagaId, String name) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        if (saga == null) return fail("general", "gone");
        if (!"own".equals(SagaStore.ownerOf(saga, ctx.edits()))) return fail("general", "saga_theirs");

        String shown = name == null ? "" : name.strip();
        if (!fitsSagaName(shown)) return fail("name", "saga_name");
        JsonObject manifest = saga.manifest.deepCopy();
        manifest.addProperty("name", shown);
        SagaStore.write(ctx.sagas().resolve(saga.manifestFile), manifest, false);
        return ok(sagaId, null);
    }



    /**
     * Deletes an owned saga by shelving every quest file and then the manifest under sagas. Links
     * between its own quests are ignored. Any side holder, or any quest in another saga that links
     * to one of its quests, is counted. A count above zero fails with saga_in_use and the number,
     * and nothing is moved.
     */
    public static Outcome deleteSaga(SagaStore.Ctx ctx, String sagaId) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        if (saga == null) return fail("general", "gone");
        SagaEdits edits = ctx.edits();
        if (!"own".equals(SagaStore.ownerOf(saga, edits))) return fail("general", "saga_theirs");

        int waiting = 0;
        for (SagaStore.QuestFile q : saga.quests) {
            for (Dependent d : dependents(ctx, sagas, saga.id, q.id)) {
                if (d.side() || !d.sagaId().equals(saga.id)) waiting++;
            }
        }
        if (waiting > 0) return fail("general", "saga_in_use", waiting);

        Path dir = ctx.folder(saga.folder);
        for (SagaStore.QuestFile q : saga.quests) {
            // Each quest id is raised before its file is shelved, so nextId keeps counting it.
            // release runs after every file has been shelved.
            edits.raise(saga.folder, q.id);
            SagaStore.shelve(ctx, dir.resolve(q.file), saga.folder);
        }
        SagaStore.shelve(ctx, ctx.sagas().resolve(saga.manifestFile), "sagas");
        edits.release(saga.folder);
        edits.save();
        return ok(sagaId, null);
    }



    /**
     * Puts back the kept snapshot of a saga that is not owned, replacing the folder's current
     * files. Quests present now but missing from the snapshot are leaving. Links to them from
     * other sagas and from side holders are first rewritten to what SagaLinks.expand yields
     * through the leaving quests. A blocked rewrite fails with restore_blocked and changes
     * nothing.
     */
    public static Outcome restoreSaga(SagaStore.Ctx ctx, String sagaId) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        if (saga == null) return fail("general", "gone");
        SagaEdits edits = ctx.edits();
        if ("own".equals(SagaStore.ownerOf(saga, edits))) return fail("general", "saga_yours");

        Path snapshot = edits.snapshot(saga.folder);
        if (!Files.isDirectory(snapshot)) return fail("general", "nothing_kept");

        // shipped holds the ids found in the snapshot's .json files. Unreadable files are skipped,
        // so their ids do not count as shipped.
        Set<Integer> shipped = new HashSet<>();
        try (Stream<Path> files = Files.list(snapshot)) {
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                try {
                    Integer id = SagaStore.whole(SagaStore.read(f).get("id"));
                    if (id != null) shipped.add(id);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }

        List<SagaStore.QuestFile> leaving = new ArrayList<>();
        // Broken quests are never treated as leaving, so links to them are not rewritten.
        for (SagaStore.QuestFile q : saga.quests) if (!q.broken && !shipped.contains(q.id)) leaving.add(q);
        Map<String, JsonObject> shelved = SagaLinks.keyed(saga.id, leaving);

        List<Planned> plan = new ArrayList<>();
        List<SagaLinks.Holder> blocked = new ArrayList<>();
        if (!leaving.isEmpty()) {
            for (SagaLinks.Holder h : SagaLinks.holders(ctx, sagas)) {
                // Non-side holders inside this saga are skipped, since their files are replaced by
                // the snapshot anyway.
                if (!h.side() && h.sagaId().equals(saga.id)) continue;
                JsonObject json = h.json();
                boolean changed = false;
                boolean stuck = false;
                // One holder may refer to several leaving quests. Each rewrite builds on the JSON
                // from the previous one, and a single blocked rewrite marks the whole holder
                // stuck.
                for (SagaStore.QuestFile q : leaving) {
                    SagaLinks.Ref from = new SagaLinks.Ref(saga.id, q.id);
                    if (!SagaLinks.refers(json, from)) continue;
                    SagaLinks.Own now = SagaLinks.expand(from, shelved, new HashSet<>());
                    SagaLinks.Rewrite r = SagaLinks.rewrite(json, from, now.refs(), now.op(), h.self());
                    if (r.blocked()) {
                        stuck = true;
                        break;
                    }
                    if (r.json() != null) {
                        json = r.json();
                        changed = true;
                    }
                }
                if (stuck) blocked.add(h);
                else if (changed) plan.add(new Planned(h, json));
            }
        }
        if (!blocked.isEmpty()) return fail("general", "restore_blocked", SagaLinks.names(blocked));

        apply(ctx, edits, plan);
        // All current ids are raised before the files are shelved, so nextId still counts ids the
        // snapshot lacks.
        for (SagaStore.QuestFile q : saga.quests) edits.raise(saga.folder, q.id);
        edits.save();

        Path dir = ctx.folder(saga.folder);
        // Current .json files are shelved and .json.bak files are moved into removed/<folder> with
        // a millisecond prefix, clearing the folder before the snapshot is copied in. Other file
        // types stay and may be overwritten by snapshot files of the same name.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                    SagaStore.shelve(ctx, f, saga.folder);
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json.bak")).toList()) {
                    Path to = ctx.dmz().resolve("removed").resolve(saga.folder);
                    Files.createDirectories(to);
                    Files.move(f, to.resolve(System.currentTimeMillis() + "_" + f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The snapshot is copied in full before any of it is deleted, so a failed copy leaves the
        // snapshot in place. The emptied snapshot directory is then deleted and the folder
        // released.
        Files.createDirectories(dir);
        try (Stream<Path> files = Files.list(snapshot)) {
            for (Path f : files.toList()) Files.copy(f, dir.resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Stream<Path> files = Files.list(snapshot)) {
            for (Path f : files.toList()) Files.delete(f);
        }
        Files.delete(snapshot);
        edits.release(saga.folder);
        edits.save();
        return ok(sagaId, null);
    }



    /**
     * Replaces a quest with its .bak copy and then deletes the .bak. First, any SAGA_QUEST
     * condition in prerequisites or requirements that names a loaded saga no longer holding that
     * quest id is dropped, so the restored quest does not wait on a quest that is gone.
     */
    public static Outcome restoreQuest(SagaStore.Ctx ctx, String sagaId, String file) throws IOException {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return fail("general", "gone");

        Path path = ctx.folder(saga.folder).resolve(file);
        Path bak = path.resolveSibling(file + ".bak");
        if (!Files.isRegularFile(bak)) return fail("general", "nothing_kept");

        JsonObject kept = SagaStore.read(bak);
        boolean dropped = false;
        for (String block : List.of("prerequisites", "requirements")) {
            JsonArray conditions = SagaLinks.conditions(kept, block);
            JsonArray still = new JsonArray();
            boolean here = false;
            for (JsonElement e : conditions) {
                String target = e.isJsonObject() && "SAGA_QUEST".equals(SagaStore.text(e.getAsJsonObject(), "type"))
                        ? SagaStore.text(e.getAsJsonObject(), "sagaId") : null;
                Integer id = target == null ? null : SagaStore.whole(e.getAsJsonObject().get("questId"));
                SagaStore.Saga there = target == null ? null : SagaStore.find(sagas, target);
                // For example, a condition on sagaId x with questId 7 is dropped when saga x is
                // loaded but holds no quest 7. If x is not loaded, or the id is unreadable, the
                // condition stays.
                if (id != null && there != null && there.questById(id) == null) {
                    here = true;
                    continue;
                }
                still.add(e);
            }
            if (here) {
                kept.getAsJsonObject(block).add("conditions", still);
                dropped = true;
            }
        }
        // The cleaned JSON is written only when a condition was dropped; otherwise the .bak bytes
        // are copied over unchanged.
        if (dropped) SagaStore.write(path, kept, false);
        else Files.copy(bak, path, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(bak);

        SagaEdits edits = ctx.edits();
        // markPlaces is given false for this file after the restore.
        edits.markPlaces(saga.folder, file, false);
        edits.save();
        return ok(sagaId, file);
    }
}

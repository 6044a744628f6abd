/*
 * Checks an edited saga quest before it is saved. check copies the stored quest, overlays only the
 * EDITABLE keys from the payload, then runs text, switch, lock, requirement, objective and reward
 * checks over that merged copy. Each check appends Problem entries to one shared list, keyed by
 * editor field names such as "lock:2" or "goal:0", so the editor can point at the offending line.
 * Lines equal to an entry already in the original file are mostly let through, even when they
 * would fail the stricter rules for new lines. Only a quest with no problems goes on to the game's
 * quest parser, and the public helpers at the end read saga links and dimensions out of any quest
 * JSON.
 */
package com.cysator.utilities.saga;

import com.dragonminez.common.quest.QuestParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

/**
 * Validates a quest edited in the saga editor. It merges the edited fields into the stored quest
 * and hands back the merged quest together with every problem found.
 */
public final class SagaChecker {

    /** One validation failure, tagged with the editor field it belongs to. */
    public record Problem(String field, Component text) {}

    /** What check hands back. quest is the merged copy; problems is empty when it may be saved. */
    public record Result(JsonObject quest, List<Problem> problems) {
        /**
         * True only when no check, including the parser pass, added a problem.
         */
        public boolean ok() { return problems.isEmpty(); }
    }

    /** The only quest keys the editor may change; all other keys keep the original file's value. */
    static final Set<String> EDITABLE = Set.of("title", "description", "secret", "parallel_objectives", "party_scaling",
        "prerequisites", "requirements", "objectives", "rewards");

    /**
     * Every key a new or changed KILL objective may carry; the first key outside this set rejects
     * the objective and skips its remaining checks.
     */
    private static final Set<String> KILL_KEYS = Set.of("type", "entity", "count", "health", "meleeDamage", "kiDamage",
        "spawn", "count_mode", "AITier", "TextureVariant", "canTransform", "TransformHealth", "TransformMeleeDamage",
        "TransformKiDamage", "TransformHealthMultiplier", "TransformMeleeDamageMultiplier", "TransformKiMultiplier",
        "TransformTriggerPercent");

    /** Kill keys that must be numbers when present. */
    private static final Set<String> KILL_NUMBERS = Set.of("health", "meleeDamage", "kiDamage", "AITier",
        "TransformHealth", "TransformMeleeDamage", "TransformKiDamage", "TransformHealthMultiplier",
        "TransformMeleeDamageMultiplier", "TransformKiMultiplier", "TransformTriggerPercent");

    /** Difficulty keys a reward may carry besides its own fields. */
    private static final Set<String> DIFFICULTY = Set.of("difficulty", "difficulties", "difficultyType", "minDifficulty");

    /** Most lines one block may hold. */
    public static final int MAX_LINES = 12;

    /** Highest minimum level a requirement may ask for. */
    public static final long MAX_LEVEL = 1_000_000L;

    /** Largest TPS reward. */
    public static final long MAX_TPS = 2_000_000_000L;

    /**
     * Upper bound on the count of ITEM objectives and ITEM rewards; counts below 1 are rejected
     * too.
     */
    public static final long MAX_STACK = 9_999L;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SagaChecker() {
    }

    /**
     * Builds the message key by appending key to the shared error prefix, passing args along for
     * placeholders such as a limit, e.g. problem("goal", "too_many", 12).
     */
    static Problem problem(String field, String key, Object... args) {
        return new Problem(field, Component.m_237110_("gui.cysator.saga_editor.err." + key, args));
    }

    /**
     * Check one quest. original is the quest as stored; payload holds the edited fields. npcs are the
     * known NPC ids, and ctx supplies the known dimensions.
     */
    public static Result check(SagaStore.Ctx ctx, List<SagaStore.Saga> sagas, SagaStore.Saga saga,
                               SagaStore.QuestFile original, JsonObject payload, Set<String> npcs) {
        // Shared by every check below; whether it is empty decides if the parser pass runs and
        // what Result.ok reports.
        List<Problem> problems = new ArrayList<>();

        // Only editable keys are taken from the payload; everything else keeps the original file's value.
        JsonObject out = original.json.deepCopy();
        // Payload keys outside EDITABLE are dropped silently rather than reported; each taken
        // value is deep-copied so later changes to the payload don't reach the result.
        for (String key : payload.keySet()) {
            if (EDITABLE.contains(key)) out.add(key, payload.get(key).deepCopy());
        }

        // Title and description are only checked when they differ from the original.
        if (!Objects.equals(out.get("title"), original.json.get("title"))) text(out, "title", "title", 1, 80, problems);
        // Description allows 0 characters, so a missing or null description raises no problem once
        // changed.
        if (!Objects.equals(out.get("description"), original.json.get("description")))
            text(out, "description", "description", 0, 600, problems);

        // These three flags must be JSON booleans when present, so a string "true" or a number
        // fails. All three report on the same "general" field, so two bad flags give two identical
        // entries.
        for (String key : new String[]{"secret", "parallel_objectives", "party_scaling"}) {
            if (out.has(key) && (!out.get(key).isJsonPrimitive() || !out.get(key).getAsJsonPrimitive().isBoolean())) {
                problems.add(problem("general", "switch"));
            }
        }

        // Locks run first and read the merged requirements before requirements are checked, so a
        // cycle through a saga quest named in either block is caught here.
        locks(sagas, saga, original, out, problems);
        requirements(ctx, original, out, problems);
        goals(ctx, original, out, npcs, problems);
        pay(original, out, problems);

        // Final pass through the game's own quest parser.
        if (problems.isEmpty()) {
            // The parser runs only while no other problems exist, so its message only appears for
            // input that passed every rule above; it gets its own copy so nothing it does reaches
            // out.
            try {
                QuestParser.parseQuest(out.deepCopy());
            } catch (RuntimeException e) {
                // Any runtime failure from the parser becomes a problem; String.valueOf turns a
                // null message into the text "null" rather than failing.
                problems.add(problem("general", "parser", String.valueOf(e.getMessage())));
            }
        }
        // out is returned even when problems exist, letting the editor show the merged quest
        // alongside its errors.
        return new Result(out, problems);
    }

    private static void text(JsonObject o, String key, String field, int min, int max, List<Problem> problems) {
        // Checks run in order and stop at the first failure, so one field yields at most one
        // problem. min is compared with the stripped length while max uses the raw length: with
        // min 1, "   " fails as empty, and an 81-character title fails as long even if it ends in
        // spaces.
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            if (min > 0) problems.add(problem(field, "empty"));
            return;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            problems.add(problem(field, "text"));
            return;
        }
        String s = e.getAsString();
        if (s.strip().length() < min) {
            problems.add(problem(field, "empty"));
            return;
        }
        if (s.length() > max) {
            problems.add(problem(field, "long", max));
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // Any character below a space, such as a newline or tab, is refused, which keeps
            // titles and descriptions on one line.
            if (s.charAt(i) < ' ') {
                problems.add(problem(field, "text"));
                return;
            }
        }
    }

    private static JsonArray conditions(JsonObject quest, String block) {
        // Hands back an empty array for a missing block, a non-object block, or a missing or
        // non-array conditions entry, so callers can loop without null checks; shape errors are
        // reported by operatorOk instead.
        if (!quest.has(block) || !quest.get(block).isJsonObject()
            || !quest.getAsJsonObject(block).has("conditions")
            || !quest.getAsJsonObject(block).get("conditions").isJsonArray()) return new JsonArray();
        return quest.getAsJsonObject(block).getAsJsonArray("conditions");
    }

    private static boolean operatorOk(JsonObject quest, String block, String field, List<Problem> problems) {
        // An absent block is allowed. Otherwise the block may hold only operator and conditions,
        // operator must be AND or OR, and conditions must be an array of at most MAX_LINES
        // entries. It stops at the first failure and returns false so the caller skips per-line
        // checks on a malformed block.
        if (!quest.has(block)) return true;
        if (!quest.get(block).isJsonObject()) {
            problems.add(problem(field, "block"));
            return false;
        }
        JsonObject b = quest.getAsJsonObject(block);
        for (String key : b.keySet()) {
            if (!key.equals("operator") && !key.equals("conditions")) {
                problems.add(problem(field, "unknown", key));
                return false;
            }
        }
        if (b.has("operator") && (!b.get("operator").isJsonPrimitive()
            || !List.of("AND", "OR").contains(b.get("operator").getAsString()))) {
            problems.add(problem(field, "operator"));
            return false;
        }
        // A conditions value that is not an array is reported under the same too_many message as
        // an oversized list.
        if (b.has("conditions") && (!b.get("conditions").isJsonArray() || b.getAsJsonArray("conditions").size() > MAX_LINES)) {
            problems.add(problem(field, "too_many", MAX_LINES));
            return false;
        }
        return true;
    }

    private static void locks(List<SagaStore.Saga> sagas, SagaStore.Saga saga, SagaStore.QuestFile original,
                              JsonObject out, List<Problem> problems) {
        // Each prerequisite line is checked alone and labelled by its index; lines that pass are
        // collected as "sagaId:questId" edges for the cycle test at the end.
        if (!operatorOk(out, "prerequisites", "lock", problems)) return;
        JsonArray before = conditions(original.json, "prerequisites");
        JsonArray now = conditions(out, "prerequisites");

        Set<String> targets = new HashSet<>();
        List<String> edges = new ArrayList<>();
        for (int i = 0; i < now.size(); i++) {
            String field = "lock:" + i;
            JsonElement e = now.get(i);
            if (!e.isJsonObject()) {
                problems.add(problem(field, "block"));
                continue;
            }
            JsonObject c = e.getAsJsonObject();
            String type = SagaStore.text(c, "type");
            if (!"SAGA_QUEST".equals(type)) {
                // Other condition kinds can't be added here; ones unchanged from the original are kept.
                if (!contains(before, c)) problems.add(problem(field, "kind"));
                continue;
            }

            // A lock must have exactly these keys and name an existing saga and quest.
            Set<String> keys = c.keySet();
            String sagaId = SagaStore.text(c, "sagaId");
            SagaStore.Saga target = sagaId == null ? null : SagaStore.find(sagas, sagaId);
            // The exact key set rejects extra or missing keys; whole also requires questId to be a
            // whole number from 0 to Integer.MAX_VALUE, e.g. 4.0 passes while 4.5 or -1 fails.
            if (!keys.equals(Set.of("type", "sagaId", "questId")) || target == null
                || whole(c, "questId", 0, Integer.MAX_VALUE) == null) {
                problems.add(problem(field, "lock_missing"));
                continue;
            }
            // Unboxing cannot fail here because whole above already proved questId is a whole
            // number.
            int questId = SagaStore.whole(c.get("questId"));
            if (target.questById(questId) == null) {
                problems.add(problem(field, "lock_missing"));
                continue;
            }
            // Compared by identity with the saga being edited, so a quest locking on itself is
            // caught before the cycle search.
            if (target == saga && questId == original.id) {
                problems.add(problem(field, "lock_self"));
                continue;
            }
            // The same target listed twice is reported on the second line only; the first stays in
            // edges.
            if (!targets.add(sagaId + ":" + questId)) {
                problems.add(problem(field, "lock_twice"));
                continue;
            }
            edges.add(sagaId + ":" + questId);
        }

        // Saga quests named in the requirements also count toward a cycle.
        for (JsonElement e : conditions(out, "requirements")) {
            String edge = edgeOf(e);
            if (edge != null && !edges.contains(edge)) edges.add(edge);
        }
        // The cycle search runs only when every lock line passed, so it never works on a
        // half-valid edge list; a cycle is reported once on the block-wide "lock" field.
        if (problems.stream().noneMatch(p -> p.field().startsWith("lock"))
            && circle(sagas, saga.id + ":" + original.id, edges)) {
            problems.add(problem("lock", "lock_circle"));
        }
    }

    private static String edgeOf(JsonElement e) {
        // Turns one condition into "sagaId:questId", or null when it isn't a SAGA_QUEST object or
        // lacks a usable saga or quest id. Graph building and the edge list both use this same
        // form, so the keys match.
        if (e == null || !e.isJsonObject() || !"SAGA_QUEST".equals(SagaStore.text(e.getAsJsonObject(), "type"))) return null;
        JsonObject c = e.getAsJsonObject();
        Integer id = SagaStore.whole(c.get("questId"));
        String saga = SagaStore.text(c, "sagaId");
        return id == null || saga == null ? null : saga + ":" + id;
    }

    private static boolean circle(List<SagaStore.Saga> sagas, String self, List<String> edges) {
        // Builds a graph of every stored quest's saga links from both blocks, then replaces this
        // quest's own node with the edited edges so the search sees the quest as it would be
        // saved.
        Map<String, List<String>> graph = new HashMap<>();
        for (SagaStore.Saga s : sagas) {
            for (SagaStore.QuestFile q : s.quests) {
                List<String> to = new ArrayList<>();
                for (String block : new String[]{"prerequisites", "requirements"}) {
                    for (JsonElement e : conditions(q.json, block)) {
                        String edge = edgeOf(e);
                        if (edge != null) to.add(edge);
                    }
                }
                graph.put(s.id + ":" + q.id, to);
            }
        }
        graph.put(self, edges);

        // Walk out from this quest's edges; getting back to it means a cycle.
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> todo = new ArrayDeque<>(edges);
        while (!todo.isEmpty()) {
            String at = todo.pop();
            if (at.equals(self)) return true;
            // The self test comes before the seen test, and seen stops revisits, so loops that
            // don't pass through this quest end the walk instead of running forever.
            if (!seen.add(at)) continue;
            // Targets missing from the graph, such as quests of unknown sagas, have no outgoing
            // edges.
            todo.addAll(graph.getOrDefault(at, List.of()));
        }
        return false;
    }

    private static boolean contains(JsonArray array, JsonObject item) {
        for (JsonElement e : array) {
            // Uses JSON structural equality, so an entry counts as unchanged only if its keys and
            // values all match; a changed count makes it new.
            if (e.equals(item)) return true;
        }
        return false;
    }

    private static Long whole(JsonObject o, String key, long min, long max) {
        // Returns the value as a long only when it is a finite JSON number with no fraction inside
        // [min, max]; anything else, including a missing key or a numeric string, gives null.
        // Example: 12.0 gives 12, 12.5 gives null.
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        double d = e.getAsDouble();
        if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d) || d < min || d > max) return null;
        return (long) d;
    }

    private static boolean number(JsonObject o, String key, double min, double max) {
        // Like whole but accepts fractions: true only for a finite number inside [min, max], so a
        // missing key counts as a failure.
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return false;
        double d = e.getAsDouble();
        return !Double.isNaN(d) && !Double.isInfinite(d) && d >= min && d <= max;
    }

    private static void requirements(SagaStore.Ctx ctx, SagaStore.QuestFile original, JsonObject out, List<Problem> problems) {
        // Reports most lines under "level" and dimension lines under "where"; at most one LEVEL
        // line is allowed.
        if (!operatorOk(out, "requirements", "level", problems)) return;
        JsonArray before = conditions(original.json, "requirements");
        JsonArray now = conditions(out, "requirements");
        boolean level = false;
        for (int i = 0; i < now.size(); i++) {
            JsonElement e = now.get(i);
            if (!e.isJsonObject()) {
                problems.add(problem("level", "block"));
                continue;
            }
            JsonObject c = e.getAsJsonObject();
            String type = SagaStore.text(c, "type");
            if ("LEVEL".equals(type)) {
                // A second LEVEL line fails because level is already set, e.g. minLevel 50 then
                // minLevel 60 reports the second. minLevel must be a whole number from 0 to
                // MAX_LEVEL with no other keys.
                if (level || !c.keySet().equals(Set.of("type", "minLevel"))
                    || whole(c, "minLevel", 0, MAX_LEVEL) == null) problems.add(problem("level", "level", MAX_LEVEL));
                level = true;
            } else if ("DIMENSION".equals(type)) {
                // An unknown dimension is only accepted if the condition was already in the file.
                String dim = SagaStore.text(c, "dimension");
                // Reads as dim missing, or dim unknown and not already in the file: a known
                // dimension always passes, and an unknown one passes only as an unchanged original
                // line.
                if (!c.keySet().equals(Set.of("type", "dimension")) || dim == null
                    || !ctx.dimensions().contains(dim) && !contains(before, c)) {
                    problems.add(problem("where", "place"));
                }
            } else if (!contains(before, c)) {
                // Other requirement kinds must be unchanged from the original.
                problems.add(problem("level", "kind"));
            }
        }
    }

    /** A registered entity id other than minecraft:player. */
    private static boolean registered(String id) {
        // Null ids and ids that yield no location fail; the player type is excluded even though it
        // is registered.
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        return rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)
            && !"minecraft:player".equals(id);
    }

    public static boolean entityExists(String id) {
        // Only reaches the lookup after registered succeeds, so the id is known to be a registered
        // type.
        return registered(id) && livingType((EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id)));
    }

    /** Whether the type has default attributes, that is, whether it is a living entity. */
    public static boolean livingType(EntityType<?> type) {
        try {
            // A null type never counts as living.
            return type != null && DefaultAttributes.m_22301_(type);
        } catch (RuntimeException e) {
            // A failed lookup counts as living.
            return true;
        }
    }

    /** An entity tag the original quest already used, or one the registry knows. */
    private static boolean tagAllowed(String id, Set<String> held) {
        // Only ids starting with # are tags; a tag the original quest already used passes without
        // any registry lookup, even if the registry doesn't know it.
        if (id == null || !id.startsWith("#")) return false;
        if (held.contains(id)) return true;
        // The leading # is dropped before the id is parsed and turned into an entity type tag key.
        ResourceLocation rl = ResourceLocation.m_135820_(id.substring(1));
        if (rl == null) return false;
        try {
            ITagManager<EntityType<?>> tags = ForgeRegistries.ENTITY_TYPES.tags();
            // Any failure while reading registry tags rejects the tag rather than aborting the
            // whole check.
            return tags != null && tags.isKnownTagName(TagKey.m_203882_(Registries.f_256939_, rl));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A registered item other than air. */
    public static boolean itemExists(String id) {
        // Null ids, ids that yield no location and unregistered ids fail.
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        return rl != null && ForgeRegistries.ITEMS.containsKey(rl) && ForgeRegistries.ITEMS.getValue(rl) != Items.f_41852_;
    }

    private static void goals(SagaStore.Ctx ctx, SagaStore.QuestFile original, JsonObject out, Set<String> npcs, List<Problem> problems) {
        // A missing objectives block raises nothing; a non-array or a list over MAX_LINES stops
        // all per-line checks with one problem.
        if (!out.has("objectives")) return;
        if (!out.get("objectives").isJsonArray() || out.getAsJsonArray("objectives").size() > MAX_LINES) {
            problems.add(problem("goal", "too_many", MAX_LINES));
            return;
        }
        JsonArray before = original.json.has("objectives") && original.json.get("objectives").isJsonArray()
            ? original.json.getAsJsonArray("objectives") : new JsonArray();
        JsonArray now = out.getAsJsonArray("objectives");
        // Entity ids and tags used by the original KILL objectives; kill lets these through where
        // a new fighter would be refused.
        Set<String> heldFighters = new HashSet<>();
        for (JsonElement e : before) {
            if (e.isJsonObject() && "KILL".equals(SagaStore.text(e.getAsJsonObject(), "type"))
                && SagaStore.text(e.getAsJsonObject(), "entity") != null) {
                heldFighters.add(SagaStore.text(e.getAsJsonObject(), "entity"));
            }
        }
        for (int i = 0; i < now.size(); i++) {
            String field = "goal:" + i;
            if (!now.get(i).isJsonObject()) {
                problems.add(problem(field, "block"));
                continue;
            }
            JsonObject o = now.get(i).getAsJsonObject();
            String type = SagaStore.text(o, "type");
            // Objectives unchanged from the original are accepted as they are.
            if (contains(before, o)) continue;
            // Only changed or new objectives reach these type checks; each must match its exact
            // key set, and problems use the line's own goal field.
            if ("KILL".equals(type)) kill(o, field, heldFighters, problems);
            else if ("TALK_TO".equals(type)) {
                String npc = SagaStore.text(o, "npcId");
                // A TALK_TO target must be one of the npc ids passed into check.
                if (!o.keySet().equals(Set.of("type", "npcId")) || npc == null || !npcs.contains(npc)) {
                    problems.add(problem(field, "person"));
                }
            } else if ("ITEM".equals(type)) {
                // ITEM objectives need a registered item and a count from 1 to MAX_STACK, e.g. 64
                // passes while 0 or 10000 fails.
                if (!o.keySet().equals(Set.of("type", "item", "count")) || !itemExists(SagaStore.text(o, "item"))
                    || whole(o, "count", 1, MAX_STACK) == null) problems.add(problem(field, "item", MAX_STACK));
            } else if ("DIMENSION".equals(type)) {
                String dim = SagaStore.text(o, "dimension");
                // Unlike requirements, a changed DIMENSION objective must name a known dimension;
                // being in the original file helps only when the whole line is unchanged.
                if (!o.keySet().equals(Set.of("type", "dimension")) || dim == null || !ctx.dimensions().contains(dim)) {
                    problems.add(problem(field, "place"));
                }
            } else {
                // Only KILL, TALK_TO, ITEM and DIMENSION objectives can be written here.
                problems.add(problem(field, "kind"));
            }
        }
    }

    private static void kill(JsonObject o, String field, Set<String> held, List<Problem> problems) {
        // After the key check every rule runs, so one objective can collect several problems, e.g.
        // a bad fighter and a bad count.
        for (String key : o.keySet()) {
            if (!KILL_KEYS.contains(key)) {
                problems.add(problem(field, "unknown", key));
                return;
            }
        }
        String entity = SagaStore.text(o, "entity");
        // Entities starting with # are tags checked by tagAllowed; a missing entity falls through
        // to registered and fails as fighter.
        if (entity != null && entity.startsWith("#")) {
            if (!tagAllowed(entity, held)) problems.add(problem(field, "fighter_group"));
        } else if (!registered(entity)) {
            problems.add(problem(field, "fighter"));
        } else if (!entityExists(entity) && !held.contains(entity)) {
            // A non-living fighter is only accepted if the original quest already used it.
            problems.add(problem(field, "fighter_alive"));
        }
        // count is required and must be a whole number from 1 to 1000.
        if (whole(o, "count", 1, 1000) == null) problems.add(problem(field, "count", 1000));
        // health is required, may be fractional, and must lie between 1 and 1e12.
        if (!number(o, "health", 1, 1_000_000_000_000.0)) problems.add(problem(field, "health"));
        // Both damage keys are required; the break keeps this loop to one damage problem for the
        // pair.
        for (String key : new String[]{"meleeDamage", "kiDamage"}) {
            if (!number(o, key, 0, 100_000_000_000.0)) {
                problems.add(problem(field, "damage"));
                break;
            }
        }
        // Optional numeric keys, where null means unset; health and the two damage keys are
        // checked again here against the 0 to 1e12 bound, and the break limits this loop to one
        // more damage problem.
        for (String key : KILL_NUMBERS) {
            if (o.has(key) && !o.get(key).isJsonNull() && !number(o, key, 0, 1_000_000_000_000.0)) {
                problems.add(problem(field, "damage"));
                break;
            }
        }
        // A spawn value outside these two words is reported as an unknown spawn key.
        if (o.has("spawn") && !List.of("QUEST", "NATURAL").contains(SagaStore.text(o, "spawn"))) {
            problems.add(problem(field, "unknown", "spawn"));
        }
        if (o.has("count_mode") && !List.of("QUEST_SPAWNED_ONLY", "ANY_MATCHING").contains(SagaStore.text(o, "count_mode"))) {
            problems.add(problem(field, "unknown", "count_mode"));
        }
        if (o.has("canTransform") && (!o.get("canTransform").isJsonPrimitive() || !o.get("canTransform").getAsJsonPrimitive().isBoolean())) {
            problems.add(problem(field, "switch"));
        }
        if (o.has("TextureVariant")) {
            JsonElement t = o.get("TextureVariant");
            // TextureVariant must be a primitive whose text is at most 64 characters.
            if (!t.isJsonPrimitive() || t.getAsString().length() > 64) problems.add(problem(field, "unknown", "TextureVariant"));
        }
    }

    private static void pay(SagaStore.QuestFile original, JsonObject out, List<Problem> problems) {
        // Same shape as goals: no rewards block is fine, a bad or oversized list stops with one
        // problem, and unchanged reward lines pass untouched.
        if (!out.has("rewards")) return;
        if (!out.get("rewards").isJsonArray() || out.getAsJsonArray("rewards").size() > MAX_LINES) {
            problems.add(problem("pay", "too_many", MAX_LINES));
            return;
        }
        JsonArray before = original.json.has("rewards") && original.json.get("rewards").isJsonArray()
            ? original.json.getAsJsonArray("rewards") : new JsonArray();
        JsonArray now = out.getAsJsonArray("rewards");
        for (int i = 0; i < now.size(); i++) {
            String field = "pay:" + i;
            if (!now.get(i).isJsonObject()) {
                problems.add(problem(field, "block"));
                continue;
            }
            JsonObject r = now.get(i).getAsJsonObject();
            // Rewards unchanged from the original are accepted as they are.
            if (contains(before, r)) continue;
            Set<String> keys = new HashSet<>(r.keySet());
            // Difficulty keys are removed from the key set before the exact match, so an ITEM
            // reward carrying minDifficulty still matches type, item and count.
            keys.removeAll(DIFFICULTY);
            String type = SagaStore.text(r, "type");
            // Only TPS and ITEM rewards can be written here.
            if ("TPS".equals(type)) {
                // A TPS amount must be a whole number from 0 to MAX_TPS.
                if (!keys.equals(Set.of("type", "amount")) || whole(r, "amount", 0, MAX_TPS) == null) {
                    problems.add(problem(field, "tp", MAX_TPS));
                }
            } else if ("ITEM".equals(type)) {
                if (!keys.equals(Set.of("type", "item", "count")) || !itemExists(SagaStore.text(r, "item"))
                    || whole(r, "count", 1, MAX_STACK) == null) problems.add(problem(field, "item", MAX_STACK));
            } else {
                problems.add(problem(field, "kind"));
            }
            // Each difficulty value may be an array or a primitive of at most 64 characters;
            // anything else, such as an object, is reported by its key. These checks run even when
            // the reward type was already rejected.
            for (String key : DIFFICULTY) {
                if (r.has(key) && (!r.get(key).isJsonPrimitive() || r.get(key).getAsString().length() > 64)
                    && !r.get(key).isJsonArray()) problems.add(problem(field, "unknown", key));
            }
        }
    }

    /** Saga quests listed in this quest's prerequisites, each as {sagaId, questId}. */
    public static List<String[]> lockTargets(JsonObject quest) {
        // Shares targets with requireTargets, reading only the prerequisites block.
        return targets(quest, "prerequisites");
    }

    /** Saga quests listed in this quest's requirements, each as {sagaId, questId}. */
    public static List<String[]> requireTargets(JsonObject quest) {
        return targets(quest, "requirements");
    }

    private static List<String[]> targets(JsonObject quest, String block) {
        // Skips lines that aren't SAGA_QUEST objects or lack a usable questId or sagaId; a
        // malformed block yields an empty list through conditions. The quest id is handed back as
        // a string.
        List<String[]> out = new ArrayList<>();
        for (JsonElement e : conditions(quest, block)) {
            if (!e.isJsonObject() || !"SAGA_QUEST".equals(SagaStore.text(e.getAsJsonObject(), "type"))) continue;
            JsonObject c = e.getAsJsonObject();
            Integer id = SagaStore.whole(c.get("questId"));
            if (id != null && SagaStore.text(c, "sagaId") != null) {
                out.add(new String[]{SagaStore.text(c, "sagaId"), String.valueOf(id)});
            }
        }
        return out;
    }

    /** Dimensions named in this quest's requirements and objectives. */
    public static Set<String> placesOf(JsonObject quest) {
        // Collects from both places into one set, so a dimension named twice appears once; a
        // malformed requirements block contributes nothing.
        Set<String> out = new HashSet<>();
        for (JsonElement e : conditions(quest, "requirements")) {
            if (e.isJsonObject() && "DIMENSION".equals(SagaStore.text(e.getAsJsonObject(), "type"))) {
                out.add(SagaStore.text(e.getAsJsonObject(), "dimension"));
            }
        }
        // Missing or non-array objectives return only what the requirements gave.
        if (!quest.has("objectives") || !quest.get("objectives").isJsonArray()) return out;
        for (JsonElement e : quest.getAsJsonArray("objectives")) {
            if (e.isJsonObject() && "DIMENSION".equals(SagaStore.text(e.getAsJsonObject(), "type"))) {
                out.add(SagaStore.text(e.getAsJsonObject(), "dimension"));
            }
        }
        return out;
    }

    static JsonPrimitive prim(String s) {
        // Wraps a string in a JSON primitive for callers in this package.
        return new JsonPrimitive(s);
    }
}

/*
 * Treats each SAGA_QUEST condition in a quest's prerequisites or requirements block as an edge to
 * another quest, so the editor can find every quest that depends on one and re-point those
 * conditions before that quest goes. holders gathers every chain and side quest with its JSON and
 * path, dependents filters them through refers, and rewrite produces a changed copy of each
 * dependent or reports that its operator cannot carry the replacement. own summarises what one
 * quest asks for, and expand follows that through shelved quests to find what is really required.
 * titled and names turn holders into chat text.
 */
package com.cysator.utilities.saga;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Reads and rewrites the Saga Quest conditions that link quests together, so a quest can be removed without leaving a condition
 * pointing at it.
 */
final class SagaLinks {

    /**
     * The two condition blocks, in this order; own, refers and rewrite all look only at these.
     */
    private static final List<String> BLOCKS = List.of("prerequisites", "requirements");

    private SagaLinks() {}

    /** One Saga Quest condition, i.e. one edge of the web. */
    record Ref(String sagaId, int questId) {
        String key() {
            return sagaId + ":" + questId;
        }
    }

    /** What a quest's condition blocks ask for. {@code op} is null when there is no single operator for them. */
    record Own(List<Ref> refs, String op) {}

    /** A web holder - a chain quest or a side quest - and where to write it back. */
    record Holder(boolean side, String sagaId, String folder, String file, int id, String title, Path path, JsonObject json) {
        /**
         * Side quests have no saga identity, so they return null and can never be the target that
         * dependents excludes.
         */
        Ref self() {
            return side ? null : new Ref(sagaId, id);
        }
    }

    /** The result of one rewrite: the rewritten quest (null when nothing changed), or that the holder must be left alone. */
    record Rewrite(JsonObject json, boolean blocked) {}

    // --------------------------------------------------------------- reading

    /**
     * One condition block's list, empty when the quest has none in that shape.
     */
    static JsonArray conditions(JsonObject quest, String block) {
        // Both the block and its conditions list must have the expected JSON types, or an empty
        // array comes back, which callers treat as no conditions. A found array is the quest's
        // own, which is why rewrite edits a deep copy.
        if (quest != null && quest.has(block) && quest.get(block).isJsonObject()
                && quest.getAsJsonObject(block).has("conditions") && quest.getAsJsonObject(block).get("conditions").isJsonArray()) {
            return quest.getAsJsonObject(block).getAsJsonArray("conditions");
        }
        return new JsonArray();
    }

    private static Ref refOf(JsonElement e) {
        // Anything other than an object whose type is SAGA_QUEST, with a whole questId and a
        // textual sagaId, gives null and counts as a non-link condition for every caller.
        if (e == null || !e.isJsonObject() || !"SAGA_QUEST".equals(SagaStore.text(e.getAsJsonObject(), "type"))) return null;
        Integer id = SagaStore.whole(e.getAsJsonObject().get("questId"));
        String saga = SagaStore.text(e.getAsJsonObject(), "sagaId");
        return id == null || saga == null ? null : new Ref(saga, id);
    }

    /** Every web holder in the pack: all chain quests, then all side quests. */
    static List<Holder> holders(SagaStore.Ctx ctx, List<SagaStore.Saga> sagas) {
        List<Holder> out = new ArrayList<>();
        for (SagaStore.Saga s : sagas) {
            for (SagaStore.QuestFile q : s.quests) {
                // Chain quests come from the sagas already read; the path is built from the saga's
                // folder and the file name so the quest can be written back.
                out.add(new Holder(false, s.id, s.folder, q.file, q.id, SagaStore.text(q.json, "title"), ctx.folder(s.folder).resolve(q.file), q.json));
            }
        }
        Path side = ctx.dmz().resolve("sidequests");
        if (Files.isDirectory(side)) {
            try (Stream<Path> walk = Files.walk(side)) {
                // Sorted so side quests come in a stable order; each one's name is stored relative
                // to the sidequests folder with forward slashes, such as a/b.json on any platform,
                // with an empty saga id and id 0.
                for (Path p : walk.filter(f -> f.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    try {
                        JsonObject json = SagaStore.read(p);
                        out.add(new Holder(true, "", null, side.relativize(p).toString().replace('\\', '/'), 0, SagaStore.text(json, "title"), p, json));
                    } catch (IOException | RuntimeException ignored) {
                        // An unreadable side quest is skipped.
                    }
                }
            } catch (IOException ignored) {
                // An unreadable sidequests folder only leaves its side quests out.
            }
        }
        return out;
    }

    /** True when this quest unlocks on {@code target} in any condition block. */
    static boolean refers(JsonObject quest, Ref target) {
        for (String block : BLOCKS) for (JsonElement e : conditions(quest, block)) if (target.equals(refOf(e))) return true;
        return false;
    }

    /** Everyone other than {@code target} itself whose conditions name {@code target}. */
    static List<Holder> dependents(List<Holder> holders, Ref target) {
        List<Holder> out = new ArrayList<>();
        // A quest that names itself is not counted among its own dependents.
        for (Holder h : holders) if (!target.equals(h.self()) && refers(h.json(), target)) out.add(h);
        return out;
    }

    /** What a holder asks for, read straight off its own file. */
    static Own own(JsonObject quest) {
        // seen keeps each target once across both blocks, so a quest naming buu_saga:3 in both
        // blocks lists it once.
        List<Ref> refs = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String op = "AND";
        int blocksWithLocks = 0;
        boolean orBlock = false;
        for (String block : BLOCKS) {
            int inBlock = 0;
            for (JsonElement e : conditions(quest, block)) {
                Ref r = refOf(e);
                if (r == null) continue;
                inBlock++;
                if (seen.add(r.key())) refs.add(r);
            }
            if (inBlock > 0) {
                blocksWithLocks++;
                if (inBlock >= 2 && "OR".equals(operatorOf(quest, block))) {
                    orBlock = true;
                    // With one lock per block the operator is immaterial; only two or more in an
                    // OR block make the whole an OR.
                    op = "OR";
                }
            }
        }
        // Two blocks with locks combine as a conjunction, so an OR block beside another block
        // leaves no single operator for the whole.
        if (blocksWithLocks >= 2 && orBlock) return new Own(refs, null);
        // For example, one OR block with two locks gives OR; that same block beside another block
        // with a lock gives null above; a single lock under OR stays AND.
        return new Own(refs, op);
    }

    /** The declared operator of one block, defaulting to AND. */
    static String operatorOf(JsonObject quest, String block) {
        // A missing block or operator, or any value other than OR, counts as AND.
        String op = quest != null && quest.has(block) && quest.get(block).isJsonObject()
                ? SagaStore.text(quest.getAsJsonObject(block), "operator") : null;
        return "OR".equals(op) ? "OR" : "AND";
    }

    // --------------------------------------------------------------- rewrite

    /**
     * Re-points one holder from {@code from} to the quests in {@code with}. Every block that named {@code from} is rewritten, adding each
     * replacement not already present and never the holder itself.
     *
     * {@code blocked} comes back when two or more replacements cannot be expressed in a block: {@code withOp} is null, or it differs from
     * the block's operator while the block holds more than one condition.
     */
    static Rewrite rewrite(JsonObject quest, Ref from, List<Ref> with, String withOp, Ref self) {
        // The input is never changed; all edits go to the copy, so a blocked result also discards
        // edits already made to an earlier block.
        JsonObject copy = quest.deepCopy();
        boolean changed = false;
        for (String block : BLOCKS) {
            JsonArray conditions = conditions(copy, block);
            boolean holds = false;
            // Blocks that do not name from are left untouched; a block that names it more than
            // once is still handled in one pass.
            for (JsonElement e : conditions) holds |= from.equals(refOf(e));
            if (!holds) continue;

            if (with.size() >= 2) {
                // A single replacement works under any operator, so only several can conflict.
                String blockOp = operatorOf(copy, block);
                // Returning here drops the copy with any block already rewritten, so a holder is
                // rewritten either fully or not at all.
                if (withOp == null) return new Rewrite(null, true);
                if (!blockOp.equals(withOp)) {
                    // A block holding only the replaced condition can take the new operator.
                    if (conditions.size() != 1) return new Rewrite(null, true);
                    // For example, a block holding only from under AND, re-pointed to two quests
                    // with withOp OR, is switched to OR; the same block with another condition
                    // beside from is blocked.
                    copy.getAsJsonObject(block).addProperty("operator", withOp);
                }
            }

            Set<String> seen = new HashSet<>();
            // seen starts with the block's other links, so a replacement that is already present
            // is not added a second time.
            for (JsonElement e : conditions) {
                Ref r = refOf(e);
                if (r != null && !from.equals(r)) seen.add(r.key());
            }
            JsonArray next = new JsonArray();
            for (JsonElement e : conditions) {
                if (from.equals(refOf(e))) {
                    for (Ref r : with) {
                        // Union: conditions already present are not added twice.
                        if (!r.equals(self) && seen.add(r.key())) next.add(lock(r));
                    }
                } else {
                    next.add(e);
                }
            }
            // If with is empty, or holds only self or quests already present, the condition is
            // simply removed, and the block may be left empty.
            copy.getAsJsonObject(block).add("conditions", next);
            changed = true;
        }
        // changed is true whenever any block named from, even when the new list ends up equal in
        // content to the old one.
        return new Rewrite(changed ? copy : null, false);
    }

    /**
     * Builds a condition in exactly the shape refOf reads, so a rewritten block reads back as the
     * same links.
     */
    static JsonObject lock(Ref r) {
        JsonObject c = new JsonObject();
        c.addProperty("type", "SAGA_QUEST");
        c.addProperty("sagaId", r.sagaId());
        c.addProperty("questId", r.questId());
        return c;
    }

    // --------------------------------------------------------- shelved quests

    /**
     * What a quest's unlock really requires once the shelved quests it points at are followed through, recursively.
     *
     * A quest not on the shelf stands for itself. A quest already being visited (a cycle) contributes nothing.
     */
    static Own expand(Ref r, Map<String, JsonObject> shelved, Set<String> visiting) {
        // A quest that is not on the shelf ends the recursion as itself; a shelved one is replaced
        // by what it asks for.
        JsonObject json = shelved.get(r.key());
        if (json == null) return new Own(List.of(r), "AND");
        // visiting holds only the keys on the current path and is cleared on the way back, so a
        // quest reached along two separate paths is expanded each time, and only a real cycle
        // returns empty.
        if (!visiting.add(r.key())) return new Own(List.of(), "AND");
        Own own = own(json);
        List<Ref> refs = new ArrayList<>();
        List<Own> inners = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Ref child : own.refs()) {
            Own inner = expand(child, shelved, visiting);
            inners.add(inner);
            // Results are merged in first-seen order without duplicates.
            for (Ref x : inner.refs()) if (seen.add(x.key())) refs.add(x);
        }
        visiting.remove(r.key());
        // With several inner results, the quest's own operator holds only if every inner result
        // with two or more locks uses the same one; otherwise there is no single operator.
        String op;
        // For example, shelved x asks for shelved y and z under AND; y expands to a and b under
        // OR, and z expands to c. Because y's OR differs from AND, x gets a, b and c with no
        // operator. A sole inner result passes its operator straight up.
        if (inners.isEmpty()) op = "AND";
        else if (inners.size() == 1) op = inners.get(0).op();
        else {
            op = own.op();
            for (Own inner : inners) {
                if (inner.refs().size() >= 2 && (inner.op() == null || !inner.op().equals(op))) op = null;
            }
        }
        return new Own(refs, op);
    }

    /** The saga's readable quests, keyed {@code sagaId:questId}. */
    static Map<String, JsonObject> keyed(String sagaId, List<SagaStore.QuestFile> quests) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        // Broken quests are left out of the map; a later quest with the same id replaces an
        // earlier one.
        for (SagaStore.QuestFile q : quests) if (!q.broken) out.put(sagaId + ":" + q.id, q.json);
        return out;
    }

    /** A quest's title: translatable if it looks like a key, literal otherwise, "-" when blank. */
    static Component titled(String title) {
        if (title == null || title.isBlank()) return Component.m_237113_("-");
        // Dotted lowercase names such as a.b_c are taken as keys; anything with spaces or capitals
        // is shown as written.
        return title.matches("[a-z0-9_]+(\\.[a-z0-9_\\-]+)+") ? Component.m_237115_(title) : Component.m_237113_(title);
    }

    /** Names of the given holders, capped at four, with a count of the rest. */
    static Component names(List<Holder> holders) {
        MutableComponent out = Component.m_237119_();
        // For example, six holders show the first four titles joined by commas, followed by the
        // and_more text with 2.
        int shown = Math.min(4, holders.size());
        for (int i = 0; i < shown; i++) {
            if (i > 0) out.m_130946_(", ");
            out.m_7220_(titled(holders.get(i).title()));
        }
        if (holders.size() > shown) {
            out.m_7220_(Component.m_237110_("gui.cysator.saga_editor.and_more", holders.size() - shown));
        }
        return out;
    }
}

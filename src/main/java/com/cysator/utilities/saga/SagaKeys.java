/*
 * Lists why a given saga quest counts as a key quest by combining three sources: a fixed
 * sagaId:questId table, the final quest of the Saiyan saga, and every sagaId:questId string found
 * in a bundled transformation table. reasons is the only entry point. It reads the transformation
 * table once through forms, and the parsed set is then kept for the rest of the run, with the
 * class lock guarding its creation.
 */
package com.cysator.utilities.saga;

import com.cysator.CysaTor;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reasons a quest counts as a key quest: a fixed table, the last Saiyan saga quest, and the quests named in the bundled
 * transformation table.
 */
public final class SagaKeys {

    /** Fixed reasons, keyed by {@code sagaId:questId}. */
    private static final Map<String, String> FIXED = Map.ofEntries(
            Map.entry("black_saga:1", "time_machine"),
            Map.entry("black_saga:12", "zeno_expo"),
            Map.entry("u7vsu6_saga:1", "arena"),
            Map.entry("beerus_saga:5", "destroyer"),
            Map.entry("godfall_saga:1", "angel_shop"),
            Map.entry("buu_saga:21", "buu_lesson"),
            Map.entry("buu_saga:35", "god_gate"),
            Map.entry("moro_saga:22", "true_ui"),
            Map.entry("moro_saga:17", "fission"),
            Map.entry("frieza_saga:16", "deep_space"));

    /**
     * Null until forms first runs; after that it holds the parsed set, even an empty one when the
     * resource is missing or unreadable, so the resource is never read again.
     */
    private static Set<String> formQuests;

    private SagaKeys() {}

    /** Every reason this quest belongs among the keys; empty when there is none. */
    public static List<String> reasons(String sagaId, int questId, List<SagaStore.Saga> sagas) {
        // A quest can collect several reasons, in this order: the fixed table, then the Saiyan
        // finale, then form_lock.
        List<String> out = new ArrayList<>();
        String key = sagaId + ":" + questId;

        String fixed = FIXED.get(key);
        if (fixed != null) out.add(fixed);

        if ("saiyan_saga".equals(sagaId)) {
            int last = 0;
            for (SagaStore.Saga s : sagas) if (s.id.equals(sagaId)) for (SagaStore.QuestFile q : s.quests) last = Math.max(last, q.id);
            // When the given sagas hold no Saiyan quest with a positive id, the last quest is
            // taken to be 8.
            if (last == 0) last = 8;
            if (questId == last) out.add("deep_space");
        }

        if (forms().contains(key)) out.add("form_lock");
        return out;
    }

    /**
     * Synchronized, so concurrent first calls parse the resource only once and all see the same
     * set.
     */
    private static synchronized Set<String> forms() {
        if (formQuests == null) {
            Set<String> found = new HashSet<>();
            try (InputStream in = SagaKeys.class.getResourceAsStream("/cysator/compat/locked_transformations.json")) {
                if (in != null) collect(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), found);
            } catch (Exception failure) {
                // An unreadable table leaves whatever keys were collected before the failure.
                CysaTor.LOGGER.warn("[SagaEditor] the forms' quest table is unreadable: {}", failure.toString());
            }
            formQuests = found;
        }
        return formQuests;
    }

    private static void collect(JsonElement e, Set<String> into) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> collect(x, into));
        } else if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(x -> {
                // Keys starting with an underscore are skipped, along with everything nested under
                // them.
                if (!x.getKey().startsWith("_")) collect(x.getValue(), into);
            });
        } else if (e.isJsonPrimitive() && e.getAsString().matches("[A-Za-z0-9_]+:[0-9]+")) {
            // Only strings shaped like name:number are kept, for example buu_saga:21; any other
            // string, and any number, is ignored.
            into.add(e.getAsString().trim());
        }
    }
}

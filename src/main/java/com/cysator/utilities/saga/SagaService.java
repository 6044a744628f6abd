/*
 * Dispatches saga-editor requests from a player: it checks the editing permission, throttles
 * changing actions per player, then either answers a read (list, one quest, impact) or applies a
 * change through SagaOps and reports the result. Every reply is one SagaDataS2CPacket whose kind
 * number (0 list, 1 quest, 2 problems, 3 impact) tells the receiver how to read the JSON body.
 * After a successful change, changed() reloads the sagas, builds a message that can note how many
 * online players had the affected quest in progress, and resends the full list with optional focus
 * fields. The only state kept between calls is each player's time of last changing request. Store
 * and ops failures are caught in handle() and returned as a general "internal" problem instead of
 * propagating.
 */
package com.cysator.utilities.saga;

import com.cysator.CysaTor;
import com.cysator.net.SagaDataS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.utilities.FormEditing;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the saga editor. It handles the requests the editor screen sends, applies
 * changes through {@link SagaOps}, reloads the sagas and answers with a {@link SagaDataS2CPacket}.
 */
public final class SagaService {

    // request actions
    public static final int LIST = 0;
    public static final int QUEST = 1;
    public static final int SAVE = 2;
    public static final int ADD = 3;
    public static final int DUPLICATE = 4;
    public static final int IMPACT = 5;
    public static final int REMOVE = 6;
    public static final int MOVE = 7;
    public static final int NEW_SAGA = 8;
    public static final int DELETE_SAGA = 9;
    public static final int RESTORE_SAGA = 10;
    public static final int RESTORE_QUEST = 11;
    public static final int RENAME_SAGA = 12;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Shortest allowed gap between two changing requests from one player. */
    private static final long REQUEST_GAP_MS = 100;
    /**
     * Keyed by player UUID; holds the time of that player's last non-read request and is only read
     * and written inside handle().
     */
    private static final Map<UUID, Long> LAST_CHANGE = new ConcurrentHashMap<>();

    private SagaService() {
    }

    /**
     * The meaning of payload depends on the action: JSON for SAVE, ADD and DUPLICATE, the literal
     * "up" for MOVE, and plain text for NEW_SAGA and RENAME_SAGA; saga and file name the target
     * where one is needed.
     */
    public static void handle(ServerPlayer player, int action, String saga, String file, String payload) {
        if (!FormEditing.allowed(player)) {
            CysaTor.LOGGER.warn("[SagaEditor] {} asked for the saga editor without the DragonMineZ admin permission.", player.m_36316_().getName());
            player.m_5661_(Component.m_237115_("gui.cysator.saga_editor.no_permission"), true);
            return;
        }
        // Only LIST, QUEST and IMPACT count as reads; they skip the throttle entirely.
        boolean read = action == LIST || action == QUEST || action == IMPACT;
        if (!read) {
            long now = System.currentTimeMillis();
            // The new time is stored before the check, so a refused request also restarts the
            // window: requests at 0, 80 and 160 ms refuse both later ones, because 80-0 and 160-80
            // are each under 100.
            Long last = LAST_CHANGE.put(player.m_20148_(), now);
            if (last != null && now - last < REQUEST_GAP_MS) {
                sendProblems(player, List.of(SagaChecker.problem("general", "too_fast")));
                return;
            }
        }
        // One context is built per request and shared by every load and operation below, so they
        // all work against the same server.
        SagaStore.Ctx ctx = SagaStore.Ctx.of(player.f_8924_);
        String who = player.m_36316_().getName();
        try {
            switch (action) {
                case LIST -> sendList(player, ctx, null, null, null);
                case QUEST -> sendQuest(player, ctx, saga, file);
                case SAVE -> {
                    // A payload that is not a JSON object is refused before the store is touched.
                    JsonObject quest = parse(payload);
                    if (quest == null) {
                        sendProblems(player, List.of(SagaChecker.problem("general", "text")));
                        return;
                    }
                    // The in-progress count is taken from the stored version before saving, and
                    // only when objectives change; edits that leave both objective lists alone
                    // report 0 and so add no warning.
                    int active = objectivesDiffer(ctx, saga, file, quest) ? activeFor(player.f_8924_, ctx, saga, file) : 0;
                    changed(player, ctx, who, "saved", SagaOps.save(ctx, saga, file, quest), true, active);
                }
                case ADD -> {
                    JsonObject o = parse(payload);
                    // With no usable payload the mode falls back to "chain" and the name to ""; a
                    // parsed object missing either field also yields "" through string().
                    changed(player, ctx, who, "added", SagaOps.add(ctx, saga, file, o == null ? "chain" : string(o, "mode"),
                            o == null ? "" : string(o, "name")), true, 0);
                }
                case DUPLICATE -> {
                    JsonObject o = parse(payload);
                    changed(player, ctx, who, "duplicated", SagaOps.duplicate(ctx, saga, file, o == null ? "" : string(o, "name")), true, 0);
                }
                case IMPACT -> sendImpact(player, ctx, saga, file);
                case REMOVE -> {
                    // Counted before removal, since afterwards the quest file can no longer be
                    // found.
                    int active = activeFor(player.f_8924_, ctx, saga, file);
                    changed(player, ctx, who, "removed", SagaOps.remove(ctx, saga, file), false, active);
                }
                // Only a payload of exactly "up" gives true; anything else, null included, gives
                // false.
                case MOVE -> changed(player, ctx, who, "moved", SagaOps.move(ctx, saga, file, "up".equals(payload)), true, 0);
                case NEW_SAGA -> changed(player, ctx, who, "saga_made", SagaOps.newSaga(ctx, payload), true, 0);
                case DELETE_SAGA -> changed(player, ctx, who, "saga_deleted", SagaOps.deleteSaga(ctx, saga), false, 0);
                case RESTORE_SAGA -> {
                    // A saga restore reports the highest count among its quests, not their sum.
                    int active = activeInSaga(player.f_8924_, ctx, saga);
                    changed(player, ctx, who, "saga_restored", SagaOps.restoreSaga(ctx, saga), false, active);
                }
                case RESTORE_QUEST -> {
                    int active = activeFor(player.f_8924_, ctx, saga, file);
                    changed(player, ctx, who, "quest_restored", SagaOps.restoreQuest(ctx, saga, file), true, active);
                }
                case RENAME_SAGA -> changed(player, ctx, who, "saga_renamed", SagaOps.renameSaga(ctx, saga, payload), false, 0);
                // An unknown action number sends no reply at all.
                default -> { }
            }
        } catch (IOException | RuntimeException failure) {
            // IOException and runtime failures are both turned into one "internal" problem;
            // String.valueOf turns a null message into the text "null".
            CysaTor.LOGGER.error("[SagaEditor] Request {} on {} {} failed", action, saga, file, failure);
            sendProblems(player, List.of(SagaChecker.problem("general", "internal", String.valueOf(failure.getMessage()))));
        }
    }

    /**
     * Returns null both for malformed text and for JSON that is an array or primitive, so callers
     * only need a null check.
     */
    private static JsonObject parse(String payload) {
        try {
            JsonElement e = JsonParser.parseString(payload);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException failure) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        // Yields "" when the key is absent or holds an object, array or JSON null, since none of
        // those is a primitive.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    // ---- who is on the quest -------------------------------------------------------------

    /** How many of the server's players have this quest in progress - warned about, never blocked. */
    static int activeCount(MinecraftServer server, String sagaId, int questId) {
        String key = PlayerQuestData.sagaQuestKey(sagaId, questId);
        int count = 0;
        // Walks every player on the server's player list, so the count covers online players only.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // A player without the stats capability counts as not active; active means accepted
            // and not yet completed under the same saga quest key.
            boolean active = StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(stats -> stats.getPlayerQuestData().isQuestAccepted(key)
                            && !stats.getPlayerQuestData().isQuestCompleted(key)).orElse(false);
            if (active) count++;
        }
        return count;
    }

    /**
     * Loads the sagas fresh; an unknown saga, unknown file or broken quest file all give 0.
     */
    private static int activeFor(MinecraftServer server, SagaStore.Ctx ctx, String sagaId, String file) {
        SagaStore.Saga saga = SagaStore.find(SagaStore.load(ctx), sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        return quest == null || quest.broken ? 0 : activeCount(server, sagaId, quest.id);
    }

    private static int activeInSaga(MinecraftServer server, SagaStore.Ctx ctx, String sagaId) {
        SagaStore.Saga saga = SagaStore.find(SagaStore.load(ctx), sagaId);
        int most = 0;
        // A missing saga leaves the result at 0, and broken quest files are skipped because their
        // id is not counted.
        if (saga != null) for (SagaStore.QuestFile q : saga.quests) {
            if (!q.broken) most = Math.max(most, activeCount(server, sagaId, q.id));
        }
        return most;
    }

    /** Whether the edit changes the quest's objectives from the stored ones. */
    private static boolean objectivesDiffer(SagaStore.Ctx ctx, String sagaId, String file, JsonObject payload) {
        SagaStore.Saga saga = SagaStore.find(SagaStore.load(ctx), sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) return false;
        for (String key : List.of("objectives", "parallel_objectives")) {
            // Only keys present in the payload are compared, so an edit that omits objectives
            // counts as unchanged; a key the stored quest lacks compares against null and counts
            // as changed.
            if (payload.has(key) && !java.util.Objects.equals(payload.get(key), quest.json.get(key))) {
                return true;
            }
        }
        return false;
    }

    // ---- answering -----------------------------------------------------------------------

    private static void send(ServerPlayer player, int kind, JsonObject json,
                             List<SagaChecker.Problem> problems, Component message) {
        List<SagaDataS2CPacket.Line> lines = new ArrayList<>();
        // Problems are flattened into field and text pairs for the packet.
        for (SagaChecker.Problem p : problems) lines.add(new SagaDataS2CPacket.Line(p.field(), p.text()));
        UltraNetwork.toPlayer(player, new SagaDataS2CPacket(kind, GSON.toJson(json), lines, message));
    }

    private static void sendProblems(ServerPlayer player, List<SagaChecker.Problem> problems) {
        // Kind 2 with an empty body carries refusals and errors.
        send(player, 2, new JsonObject(), problems, null);
    }

    /**
     * After a change: report its problems if it was refused; otherwise log it, reload the sagas
     * and answer with the list and a message about the result.
     */
    private static void changed(ServerPlayer player, SagaStore.Ctx ctx, String who, String what,
                                SagaOps.Outcome outcome, boolean focus, int active) {
        // A refused outcome is neither logged nor followed by a reload.
        if (!outcome.ok()) {
            sendProblems(player, outcome.problems());
            return;
        }
        CysaTor.LOGGER.info("[SagaEditor] {} {} {} {} ({} online players had the quest in progress).",
                who, what, outcome.saga(), outcome.file() == null ? "" : outcome.file(), active);
        // Every accepted change triggers a full reload before the reply is built.
        boolean reloaded = SagaReload.apply(player.f_8924_);
        Component message = Component.m_237115_("gui.cysator.saga_editor.done." + what);
        // The in-progress warning is appended after a space, e.g. a removal with 3 players gives
        // the "removed" text followed by the active text with 3.
        if (active > 0) {
            message = message.m_6881_().m_130946_(" ")
                    .m_7220_(Component.m_237110_("gui.cysator.saga_editor.done.active", active));
        }
        // Both replacement messages below discard the text built so far, including any in-progress
        // warning.
        if (!reloaded) {
            message = Component.m_237115_("gui.cysator.saga_editor.done_no_reload");
        } else if (outcome.file() != null && SagaReload.storyLoaded()) {
            // The reload did not pick up the changed quest: say so.
            SagaStore.Saga saga = SagaStore.find(SagaStore.load(ctx), outcome.saga());
            SagaStore.QuestFile q = saga == null ? null : saga.quest(outcome.file());
            if (q != null && !SagaReload.loaded(outcome.saga(), q.id)) {
                message = Component.m_237115_("gui.cysator.saga_editor.done_not_loaded");
            }
        }
        // With focus false, as for removals, deletions, saga restores and renames, the list goes
        // out without focus fields.
        sendList(player, ctx, message, focus ? outcome.saga() : null, focus ? outcome.file() : null);
    }

    private static void sendList(ServerPlayer player, SagaStore.Ctx ctx, Component message,
                                 String focusSaga, String focusFile) {
        // The list is rebuilt from the store on every send, so it reflects the change just made.
        JsonObject json = list(ctx);
        if (focusSaga != null) json.addProperty("focusSaga", focusSaga);
        if (focusFile != null) json.addProperty("focusFile", focusFile);
        send(player, 0, json, List.of(), message);
    }

    private static void sendQuest(ServerPlayer player, SagaStore.Ctx ctx, String sagaId, String file) {
        SagaStore.Saga saga = SagaStore.find(SagaStore.load(ctx), sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        // An unknown saga or file is answered with a "gone" problem rather than an empty quest.
        if (quest == null) {
            sendProblems(player, List.of(SagaChecker.problem("general", "gone")));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("saga", sagaId);
        out.addProperty("file", file);
        out.add("quest", quest.json);
        send(player, 1, out, List.of(), null);
    }

    private static void sendImpact(ServerPlayer player, SagaStore.Ctx ctx, String sagaId, String file) {
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaStore.Saga saga = SagaStore.find(sagas, sagaId);
        SagaStore.QuestFile quest = saga == null ? null : saga.quest(file);
        if (quest == null) {
            sendProblems(player, List.of(SagaChecker.problem("general", "gone")));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("saga", sagaId);
        out.addProperty("file", file);
        JsonArray people = new JsonArray();
        // Dependents are found against the same loaded sagas list used for the lookup above, so
        // both see one snapshot.
        for (SagaOps.Dependent d : SagaOps.dependents(ctx, sagas, sagaId, quest.id)) {
            JsonObject o = new JsonObject();
            o.addProperty("saga", d.sagaId());
            o.addProperty("id", d.id());
            o.addProperty("file", d.file());
            o.addProperty("side", d.side());
            o.addProperty("title", d.title() == null ? "" : d.title());
            people.add(o);
        }
        out.add("dependents", people);
        JsonArray keyed = new JsonArray();
        // Reasons from SagaKeys are added to the array as they come.
        SagaKeys.reasons(sagaId, quest.id, sagas).forEach(keyed::add);
        out.add("keyed", keyed);
        // A broken quest file reports 0 without counting players.
        out.addProperty("active", quest.broken ? 0 : activeCount(player.f_8924_, sagaId, quest.id));
        SagaEdits edits = ctx.edits();
        // A non-null reason from keeper is sent as "refused"; the same call drives the "fixed"
        // flag in list summaries.
        String why = SagaOps.keeper(saga, quest, edits);
        if (why != null) out.addProperty("refused", why);
        send(player, 3, out, List.of(), null);
    }

    // ---- the world, as the screen shows it -----------------------------------------------

    public static JsonObject list(SagaStore.Ctx ctx) {
        // Sagas and edit state are read once and reused for every saga and quest in the answer.
        List<SagaStore.Saga> sagas = SagaStore.load(ctx);
        SagaEdits edits = ctx.edits();
        JsonObject root = new JsonObject();
        JsonArray out = new JsonArray();
        for (SagaStore.Saga saga : sagas) {
            JsonObject s = new JsonObject();
            String owner = SagaStore.ownerOf(saga, edits);
            s.addProperty("id", saga.id);
            s.addProperty("folder", saga.folder);
            // The manifest name is used when present, otherwise the saga id stands in.
            s.addProperty("name", SagaStore.text(saga.manifest, "name") == null ? saga.id : SagaStore.text(saga.manifest, "name"));
            s.addProperty("owner", owner);
            s.addProperty("edited", edits.locked(saga.folder));
            // Restorable only when not an own saga and a snapshot folder exists.
            s.addProperty("canRestore", !"own".equals(owner) && Files.isDirectory(edits.snapshot(saga.folder)));
            JsonArray quests = new JsonArray();
            // Each quest becomes a summary card in the saga's order.
            for (SagaStore.QuestFile q : saga.quests) quests.add(summary(ctx, saga, q, edits));
            s.add("quests", quests);
            out.add(s);
        }
        root.add("sagas", out);
        JsonArray dims = new JsonArray();
        // The dimension and people lists go out with every list reply, not only after changes.
        ctx.dimensions().forEach(dims::add);
        root.add("dimensions", dims);
        JsonArray people = new JsonArray();
        SagaOps.people(ctx, sagas).forEach(people::add);
        root.add("people", people);
        return root;
    }

    /**
     * Builds the card data for one quest from its JSON, so a list can be shown without sending
     * each full quest.
     */
    private static JsonObject summary(SagaStore.Ctx ctx, SagaStore.Saga saga, SagaStore.QuestFile q, SagaEdits edits) {
        JsonObject o = new JsonObject();
        o.addProperty("file", q.file);
        o.addProperty("id", q.id);
        o.addProperty("broken", q.broken);
        o.addProperty("title", SagaStore.text(q.json, "title") == null ? "" : SagaStore.text(q.json, "title"));
        o.addProperty("level", SagaOps.levelOf(q));
        o.addProperty("origin", SagaStore.originOf(saga, q, edits));
        // Edited means a backup sits beside the quest in the saga folder: a quest file named intro
        // is checked as intro.bak.
        o.addProperty("edited", Files.isRegularFile(ctx.folder(saga.folder).resolve(q.file + ".bak")));
        String keeps = SagaOps.keeper(saga, q, edits);
        o.addProperty("fixed", keeps != null);
        // Lock and require targets as [saga, quest id] pairs.
        JsonArray locks = new JsonArray();
        // Lock and require targets go into one array, locks first; the id text is parsed with
        // Integer.parseInt, which throws on anything non-numeric.
        for (String[] t : SagaChecker.lockTargets(q.json)) {
            JsonArray pair = new JsonArray();
            pair.add(t[0]);
            pair.add(Integer.parseInt(t[1]));
            locks.add(pair);
        }
        for (String[] t : SagaChecker.requireTargets(q.json)) {
            JsonArray pair = new JsonArray();
            pair.add(t[0]);
            pair.add(Integer.parseInt(t[1]));
            locks.add(pair);
        }
        o.add("locks", locks);
        // Whether the prerequisites are joined with OR.
        JsonObject pre = q.json.has("prerequisites") && q.json.get("prerequisites").isJsonObject()
                ? q.json.getAsJsonObject("prerequisites") : null;
        // True only when prerequisites is an object whose operator is exactly "OR"; a missing
        // object or any other operator gives false.
        o.addProperty("any", pre != null && "OR".equals(SagaStore.text(pre, "operator")));
        JsonArray places = new JsonArray();
        // Null entries from placesOf are dropped so the array holds only real places.
        SagaChecker.placesOf(q.json).forEach(d -> { if (d != null) places.add(d); });
        o.add("places", places);
        // What has to be done, so the card can say it without opening the quest.
        JsonArray goals = new JsonArray();
        // A missing or non-array objectives field leaves goals empty; non-object entries are
        // skipped.
        if (q.json.has("objectives") && q.json.get("objectives").isJsonArray()) {
            for (com.google.gson.JsonElement e : q.json.getAsJsonArray("objectives")) {
                if (!e.isJsonObject()) continue;
                JsonObject g = e.getAsJsonObject();
                JsonObject line = new JsonObject();
                String type = SagaStore.text(g, "type");
                line.addProperty("kind", type == null ? "" : type);
                // When several of these keys are set, the later one in this order wins: an
                // objective with both entity and dimension shows the dimension.
                for (String key : List.of("entity", "npcId", "item", "dimension")) {
                    if (SagaStore.text(g, key) != null) line.addProperty("what", SagaStore.text(g, key));
                }
                // A count is written only when whole() returns one; otherwise the line has no
                // count.
                Integer many = SagaStore.whole(g.get("count"));
                if (many != null) line.addProperty("count", many);
                goals.add(line);
            }
        }
        o.add("goals", goals);
        // What it pays, the same way.
        JsonArray pays = new JsonArray();
        if (q.json.has("rewards") && q.json.get("rewards").isJsonArray()) {
            for (com.google.gson.JsonElement e : q.json.getAsJsonArray("rewards")) {
                if (!e.isJsonObject()) continue;
                JsonObject r = e.getAsJsonObject();
                JsonObject line = new JsonObject();
                String type = SagaStore.text(r, "type");
                line.addProperty("kind", type == null ? "" : type);
                if (SagaStore.text(r, "item") != null) line.addProperty("what", SagaStore.text(r, "item"));
                // Take amount if written, else count.
                if (r.has("amount") && r.get("amount").isJsonPrimitive()) {
                    // Amount wins over count whenever both are primitives, and 0 is the fallback
                    // passed to wholeLong.
                    line.addProperty("count", SagaStore.wholeLong(r.get("amount"), 0));
                } else if (r.has("count") && r.get("count").isJsonPrimitive()) {
                    line.addProperty("count", SagaStore.wholeLong(r.get("count"), 0));
                }
                pays.add(line);
            }
        }
        // Rewards mirror goals: same kind, what and count fields, one line per object entry.
        o.add("pays", pays);
        return o;
    }
}

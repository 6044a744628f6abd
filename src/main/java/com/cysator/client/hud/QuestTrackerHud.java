/*
 * Draws a quest card on the right edge of the client HUD for the player's tracked quest, or for
 * the next unfinished main-story step when nothing valid is tracked. Each frame, render picks the
 * quest and watches its saga for completion. It then builds either kit rows, which layout both
 * measures and paints, or plain panel lines, which drawPanel cuts to fit and paints. Both paths
 * shrink their content to the room HudLayout gives while arranging, and both record lastBottom.
 * Static fields carry state from frame to frame: the watched saga and its count, the shown quest
 * with its appearance time, eased bar values and the last kit frame time, and loggingOut clears
 * most of it.
 */
package com.cysator.client.hud;

import com.cysator.client.notify.Notice;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side quest tracker overlay for the tracked DragonMineZ quest. Renders quest title,
 * objectives and progress, with direction pointers where applicable.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class QuestTrackerHud {

    /**
     * Holder for static handlers and state only; it is never instantiated.
     */
    private QuestTrackerHud() {}

    /**
     * Sits on the mod bus, apart from the outer class's handlers, because overlay registration is
     * a mod-bus event.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class QuestTrackerOverlay {
        @SubscribeEvent
        public static void registerQuestTracker(RegisterGuiOverlaysEvent event) {
            // Registered above every other overlay. Each frame, the render call is wrapped by
            // HudLayout.draw and given the screen size the overlay receives.
            event.registerAboveAll("quest_tracker", (gui, g, partialTick, screenWidth, screenHeight) -> HudLayout.draw(g, () -> QuestTrackerHud.render(g, screenWidth, screenHeight)));
        }
    }

    /** DragonMineZ's own tracked-quest overlay, hidden while this tracker is on. */
    private static final ResourceLocation DMZ_TRACKER = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "tracked_quest_hud");

    /**
     * Cancels the DragonMineZ tracker so the two cards never show together. When tracker mode is
     * OFF nothing is cancelled, so that tracker shows as usual.
     */
    @SubscribeEvent
    public static void hideDmzTracker(RenderGuiOverlayEvent.Pre event) {
        // Mode OFF is read on every event, so switching it takes effect on the next frame.
        if (HudSettings.trackerMode() == HudSettings.TrackerMode.OFF) return;
        if (DMZ_TRACKER.equals(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    /**
     * Card width shared by both views. The card sits 6 pixels in from the right edge, so its x is
     * always screenWidth - 156.
     */
    static final int WIDTH = 150;

    /** Bottom edge of the tracker as last drawn, 0 when nothing was drawn. */
    static int lastBottom = 0;

    /** Lowest top edge of the tracker when the grid is off. */
    private static final int TOAST_CLEARANCE = 36;

    /** Wrap width of the panel's text. */
    private static final int TEXT_WIDTH = 140;

    /**
     * Line colours for the plain panel. OK marks met requirements and finished counts, MISSING
     * marks unmet requirements, PARTIAL marks started progress, ACTIVE marks the current
     * objective, and MUTED marks finished, later and not-started lines.
     */
    static final int OK = 0xFF7CE07C;
    static final int MISSING = 0xFFFF6B6B;
    static final int PARTIAL = 0xFFFFD166;
    static final int ACTIVE = 0xFFF2F2F2;
    static final int MUTED = 0xFFA9A9B3;
    /**
     * Fills for the plain panel: the header fill is chosen by quest type, and the body always uses
     * BODY.
     */
    private static final int STORY_HEADER = 0xE0B8322A;
    private static final int SIDE_HEADER = 0xE0C98A1C;
    private static final int BODY = 0xA0101018;

    /**
     * Resets lastBottom first so that every early return reports that nothing was drawn. The steps
     * run in a set order: choose the quest, watch its saga, and only then check for mode OFF, so
     * saga notices still fire while the tracker is hidden.
     */
    private static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        lastBottom = 0;
        // Nothing is drawn, and no saga is watched, while either client field is null or either
        // option flag is set.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;

        // Without stats data the frame is skipped, and the saga watch does not advance either.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (stats == null) return;

        PlayerQuestData pqd = stats.getPlayerQuestData();
        String questId = pqd.getTrackedQuestId();
        boolean nextStory = false;
        // A missing, finished or unknown tracked quest falls back to the next step of the storyline.
        if (questId == null || questId.isBlank() || pqd.isQuestCompleted(questId) || QuestRegistry.getClientQuest(questId) == null) {
            // nextStory marks the card as a suggestion, which changes its header. The fallback can
            // still be null once the main line is finished.
            questId = nextStoryQuest(pqd);
            nextStory = true;
        }
        // The saga is watched even when the tracker is off, so finishing it still raises the notice.
        watchSaga(pqd, questId == null ? "" : questId);
        // A null id reaches watchSaga as an empty string, which clears the watched saga, and the
        // frame then ends.
        if (questId == null) return;

        if (HudSettings.trackerMode() == HudSettings.TrackerMode.OFF) return;
        // Looked up again because the id returned by nextStoryQuest was never checked against the
        // client quest registry.
        Quest quest = QuestRegistry.getClientQuest(questId);
        if (quest == null) return;
        // COMPACT hides finished and later objectives. Once the quest is accepted it also hides
        // the start requirements.
        boolean compact = HudSettings.trackerMode() == HudSettings.TrackerMode.COMPACT;
        boolean accepted = pqd.isQuestAccepted(questId);
        // HudDraw.kit selects the card style. The kit path measures, folds and paints on its own
        // and returns, so everything below serves only the plain panel.
        if (HudDraw.kit()) {
            renderKit(graphics, mc, stats, pqd, questId, quest, nextStory, compact, accepted, screenWidth, screenHeight);
            return;
        }
        // The sub line goes into the height check, because it decides whether the header is 13 or
        // 22 pixels tall.
        Component sub = headerSub(questId);
        List<Line> lines = lines(mc, stats, pqd, questId, quest, compact, accepted);
        /* In arrange mode, a tracker taller than the room it was given falls back to the compact view. */
        if (!compact && HudLayout.arranging()
            && height(mc.f_91062_, quest, sub, lines) > HudLayout.rightRoom(screenWidth - WIDTH - 6, screenHeight)) {
            lines = lines(mc, stats, pqd, questId, quest, true, accepted);
        }
        // drawPanel still clips lines itself while arranging, so compact lines that remain too
        // tall get cut there.
        drawPanel(graphics, mc.f_91062_, screenWidth, screenHeight, header(quest, nextStory), sub, quest, lines);
    }

    /** The tracker's title: next story step, story quest or side quest. */
    private static Component header(Quest quest, boolean nextStory) {
        // The next-story state takes priority over quest type. Otherwise SAGA quests use the story
        // key and every other type uses the side key.
        if (nextStory) return Component.m_237115_("hud.cysator.tracker.next_story");
        return Component.m_237115_(
            quest.getType() == Quest.QuestType.SAGA
                ? "hud.cysator.tracker.story"
                : "hud.cysator.tracker.side");
    }

    /** Side-line stories that branch off the saga spine rather than continue it. */
    private static final Set<String> SIDE_LINES = Set.of("future_saga", "movies_saga", "dball_saga");


    /**
     * The first unfinished quest along the main story line, following each saga to its successor
     * and skipping the side lines.
     */
    private static String nextStoryQuest(PlayerQuestData pqd) {
        // The walk always starts at "saiyan_saga". walked.add returns false when a successor chain
        // comes back to a saga it has seen, and the loop then ends with null instead of spinning
        // forever.
        Map<String, Saga> sagas = QuestRegistry.getClientSagas();
        Set<String> walked = new HashSet<>();
        for (String sagaId = "saiyan_saga"; sagaId != null && walked.add(sagaId); ) {
            Saga saga = sagas.get(sagaId);
            // A saga id missing from the client registry ends the search with null; the walk does
            // not skip past it.
            if (saga == null) return null;
            for (Quest q : saga.getQuests()) {
                // Completion is stored under "sagaId:questId", the same form that sagaOf and
                // stepOf split at the colon.
                String key = sagaId + ":" + q.getId();
                if (!pqd.isQuestCompleted(key)) return key;
            }
            // A saga without a successor ends the main line.
            String next = null;
            // The successor is the first saga, in the map's iteration order, whose requirements
            // name this saga as previous and which is not a side line. If several qualify, that
            // order alone decides the winner.
            for (Map.Entry<String, Saga> e : sagas.entrySet()) {
                Saga.SagaRequirements req = e.getValue().getRequirements();
                if (req != null && sagaId.equals(req.previousSagaId()) && !SIDE_LINES.contains(e.getKey())) {
                    next = e.getKey();
                    break;
                }
            }
            sagaId = next;
        }
        return null;
    }


    /** Saga being watched, how many of its quests were done last time, and since when it is watched. */
    private static String watchedSaga = "";
    /**
     * -1 means no count has been seen yet for this saga. The notice needs a previous count of
     * total - 1, so a saga that is already complete when first watched never raises it.
     */
    private static int watchedDone = -1;
    private static long watchedSince;

    /**
     * Called every frame. It first recounts the completed quests of the saga watched so far, and
     * only then switches to the saga of questId. That order matters: when a saga's last quest
     * finishes, the tracked quest moves elsewhere in the same frame, and the old saga must still
     * get its final count before the switch.
     */
    private static void watchSaga(PlayerQuestData pqd, String questId) {
        long now = Util.m_137550_();
        if (!watchedSaga.isEmpty()) {
            Saga saga = QuestRegistry.getClientSaga(watchedSaga);
            if (saga != null) {
                // An empty saga has a total of 0, which the check below rejects, so it never
                // raises the notice.
                int total = saga.getQuests().size();
                int done = 0;
                for (Quest q : saga.getQuests()) {
                    if (pqd.isQuestCompleted(watchedSaga + ":" + q.getId())) done++;
                }
                // Only the moment the last quest completes, and not for a saga watched for under five seconds.
                if (total > 0 && done == total && watchedDone == total - 1 && now - watchedSince > 5000L) {
                    // Example: a four-quest saga counted 3 done last frame and 4 now, and has been
                    // watched for six seconds, so the notice fires once. On the next frame
                    // watchedDone is already 4, so it does not repeat.
                    UltraNotices.push(Notice.of("saga_done", UltraUi.Theme.SAGA.accent, UltraUi.Seal.COMPLETE,
                            Component.m_237115_("hud.cysator.notice.saga_done"),
                            Component.m_237115_(saga.getName()))
                            .withChips(Component.m_237110_(
                                    "hud.cysator.notice.saga_quests", new Object[]{total}))
                            .moment());
                }
                // The count is stored only while the saga resolves, so a saga that has dropped out
                // of the registry keeps its old count.
                watchedDone = done;
            }
        }

        // An id without a colon, including the empty string, gives an empty saga id. From the next
        // frame on, the count is then skipped.
        int colon = questId.indexOf(':');
        String sagaId = colon < 0 ? "" : questId.substring(0, colon);
        if (!sagaId.equals(watchedSaga)) {
            watchedSaga = sagaId;
            // Changing saga restarts the count and the five-second clock together.
            watchedDone = -1;
            watchedSince = now;
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing this state on logout means the next world starts without a stale saga count.
        // The empty shownQuest also makes the next kit frame clear the eased bars and replay the
        // glint.
        watchedSaga = "";
        watchedDone = -1;
        shownQuest = "";
    }

    /** Top of the tracker when the grid is off: below the notice cards if any, never above the toast clearance. */
    private static int unarrangedTop() {
        // Example: with no cards the top is 36. Cards ending at 20 give max(36, 23), which is 36.
        // Cards ending at 50 give 53, three pixels below them.
        int cards = UltraNotices.bottom();
        return cards > 0 ? Math.max(TOAST_CLEARANCE, cards + 3) : TOAST_CLEARANCE;
    }

    /** The saga named before the colon of a quest id, or null. */
    private static Saga sagaOf(String questId) {
        // Example: "saiyan_saga:3" looks up "saiyan_saga". An id with no colon gives null without
        // a registry lookup.
        int colon = questId.indexOf(':');
        return colon < 0 ? null : QuestRegistry.getClientSaga(questId.substring(0, colon));
    }

    /** The step number after the colon of a quest id, 0 when missing or not a number. */
    private static int stepOf(String questId) {
        // Example: "saiyan_saga:3" gives 3, while "saiyan_saga:intro" and an id with no colon both
        // give 0.
        int colon = questId.indexOf(':');
        if (colon < 0) return 0;
        try {
            return Integer.parseInt(questId.substring(colon + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @param mark what the row is: -1 "more" line, 0 met requirement, 1 unmet requirement, 2 current objective,
     *             3 done objective, 4 later objective, 5 accept hint
     */
    private record Row(int mark, Component text, int textColour,
                       Component value, int valueColour, float progress, HudTargets.Located target, Component note, int id) {
        /**
         * A plain row has no value, no bar (progress -1), no target and no note. Its id is -1, so
         * eased returns its progress directly and never stores anything for it.
         */
        static Row plain(int mark, Component text, int textColour) {
            return new Row(mark, text, textColour, null, 0, -1f, null, null, -1);
        }
    }

    /**
     * Header data fixed for one frame. A step of 0 means no count chip and no step pips.
     */
    private record Head(Quest quest, Component kicker, Component status, Saga saga, int step) {}

    // Shown bar progress per objective index, eased towards the real value.
    private static final Map<Integer, Float> EASED = new HashMap<>();

    /**
     * shownQuest and shownAt let renderKit tell when a card first appears, which times the glint
     * and clears EASED.
     */
    private static String shownQuest = "";
    private static long shownAt;

    /** Time of the last kit frame, so eased bars move by real elapsed time. */
    private static long lastKitFrame;

    /**
     * Measures before painting. layout with null graphics returns the card height, which is
     * compared against the room. The card first switches to compact rows, then drops rows one by
     * one, and only then paints the same rows, so the drawn size matches the measured one. The
     * palette is pushed here and popped in finally, so the theme set here never leaks into other
     * HUD drawing.
     */
    private static void renderKit(GuiGraphics g, Minecraft mc, StatsData stats, PlayerQuestData pqd,
                                  String questId, Quest quest, boolean nextStory, boolean compact, boolean accepted,
                                  int screenWidth, int screenHeight) {
        Font font = mc.f_91062_;
        long now = Util.m_137550_();
        // A new quest, or a gap of more than 1.5 seconds since the last kit frame, counts as a
        // fresh appearance. The gap covers the HUD having been hidden or the plain panel having
        // been used. lastKitFrame starts at 0, so the very first frame always resets.
        if (!questId.equals(shownQuest) || now - lastKitFrame > 1500L) {
            shownQuest = questId;
            shownAt = now;
            EASED.clear();
        }
        // Elapsed time is capped at 0.25 s. Because seconds * 9 reaches 1 at about 0.11 s, any
        // longer gap makes bars jump straight to their value.
        float seconds = Math.min(0.25f, (now - lastKitFrame) / 1000f);
        lastKitFrame = now;
        int x = screenWidth - WIDTH - 6;
        boolean live = HudLayout.arranging();
        int y = live ? HudLayout.rightTop(x) : unarrangedTop();
        // Room left in the right lane when arranged, unlimited otherwise.
        int room = live ? HudLayout.rightRoom(x, screenHeight) : Integer.MAX_VALUE;

        // Upper-case kicker, and a status tag while the quest is not yet accepted.
        Component kicker = Component.m_237113_(header(quest, nextStory).getString().toUpperCase(Locale.ROOT));
        Component status = accepted ? null : Component.m_237113_(
            Component.m_237115_("hud.cysator.tracker.kit.not_started").getString()
                .toUpperCase(Locale.ROOT));

        // Measured before it is drawn, so a card too tall for its room can fold down.
        Head head = new Head(quest, kicker, status, sagaOf(questId), stepOf(questId));
        boolean saga = quest.getType() == Quest.QuestType.SAGA;
        List<Row> rows = rows(mc, stats, pqd, questId, quest, compact, accepted);
        // Measured at y 0 without graphics. The height does not depend on y, so it holds for the
        // real position.
        int height = layout(null, font, x, 0, head, rows, mc, 0);
        // Too tall: first try the compact rows.
        if (!compact && height > room) {
            rows = rows(mc, stats, pqd, questId, quest, true, accepted);
            height = layout(null, font, x, 0, head, rows, mc, 0);
        }
        // Still too tall: drop rows one at a time and count them in a closing "more" line.
        int left = 0;
        List<Row> shown = rows;
        while (height > room) {
            // Each pass starts from the last shown list. After the first fold, that list's
            // trailing "more" row is dropped before another row goes, so there is only ever one.
            // Example: two folds leave the original rows minus two, followed by a "more" row
            // counting 2.
            List<Row> fewer = new ArrayList<>(left == 0 ? shown : shown.subList(0, shown.size() - 1));
            // When no row may be removed the loop stops, and the card is drawn taller than its
            // room.
            if (!leaveOneOut(fewer)) break;
            left++;
            fewer.add(Row.plain(-1, Component.m_237110_(
                "hud.cysator.tracker.kit.more", new Object[]{Integer.valueOf(left)}), 0xFF8794AA));
            shown = fewer;
            height = layout(null, font, x, 0, head, shown, mc, 0);
        }
        UltraUi.pushPalette();
        try {
            // Story quests wear the saga theme, side quests their own colours.
            if (saga) UltraUi.theme(UltraUi.Theme.SAGA);
            else UltraUi.colours(0xF0A63C, 0xFFE3A3);
            // The plate uses the final height, after any folding.
            UltraUi.plate(g, x, y, WIDTH, height);

            // A fading glint sweeps across the card when it first appears.
            long age = now - shownAt;
            // Example: at 350 ms p is 0.5, so the glint's top edge starts at x + 70 with alpha 40.
            // At 700 ms it is gone.
            if (age < 700) {
                float p = age / 700f;
                float gx = x + 10 + 120 * p;
                float fade = 80 * (1 - p);
                int glint = UltraUi.argb((int) fade, 0xFFFFFF);
                // Masking with 0xFFFFFF clears the alpha byte, so the first and last corners are
                // fully transparent and the quad fades across its width.
                UltraUi.shape(g, gx, y + 1, glint & 0xFFFFFF, gx + 14, y + 1, glint, gx + 6, y + height - 1, glint, gx - 8, y + height - 1, glint & 0xFFFFFF);
            }
            // Painted at the real y with this frame's elapsed seconds. Only this call advances
            // eased bars, because eased runs only while drawing.
            layout(g, font, x, y, head, shown, mc, seconds);
        } finally { UltraUi.popPalette(); }
        lastBottom = y + height;
        // The space used in the right lane is reported only while arranging.
        if (live) HudLayout.usedRight(x, y, lastBottom);
    }

    /** Removes the last row of the first kind in fold order; false when nothing can go. */
    private static boolean leaveOneOut(List<Row> rows) {
        // Fold order: done objectives, later objectives, met requirements, the accept hint,
        // current objectives, then unmet requirements. The "more" row has kind -1, so it is never
        // picked. Example: marks [0, 2, 3, 3] lose the second 3 first.
        for (int kind : new int[] {3, 4, 0, 5, 2, 1}) {
            int n = 0;
            int last = -1;
            for (int i = 0; i < rows.size(); i++) if (rows.get(i).mark() == kind) { n++; last = i; }
            // Current objectives and unmet requirements always keep at least one row.
            if (last >= 0 && ((kind != 2 && kind != 1) || n > 1) && rows.size() > 1) {
                rows.remove(last);
                return true;
            }
        }
        return false;
    }

    /** The kit card's rows: requirements, objectives, then the accept hint while not yet accepted. */
    private static List<Row> rows(Minecraft mc, StatsData stats, PlayerQuestData pqd, String questId,
                                  Quest quest, boolean compact, boolean accepted) {
        List<Row> rows = new ArrayList<>();
        // Requirements show in full mode, and in any mode while the quest is not yet accepted.
        if (!compact || !accepted) requirementRows(mc, stats, quest, rows);
        // A quest not yet accepted is treated as compact for its objectives, which hides done and
        // later ones. accepted is passed on separately because it decides whether bars appear.
        objectiveRows(mc, pqd, questId, quest, compact || !accepted, accepted, rows);
        if (!accepted) rows.add(Row.plain(5, Component.m_237115_("hud.cysator.tracker.kit.accept"), 0xFF8794AA));
        return rows;
    }

    /** Start requirements as rows, met ones in a soft colour. */
    private static void requirementRows(Minecraft mc, StatsData stats, Quest quest, List<Row> rows) {
        QuestPrerequisites req = quest.getStartRequirements();
        // A quest with no requirements, or no condition list, adds no requirement rows.
        if (req == null || req.conditions() == null) return;
        int faint = 0xFFB9C4D8;
        for (QuestPrerequisites.Condition c : req.conditions()) {
            if (c.getType() == null) continue;
            switch (c.getType()) {
                case LEVEL -> {
                    // A null minimum level counts as 0, so that row is always met.
                    int need = c.getMinLevel() == null ? 0 : c.getMinLevel();
                    int have = stats.getLevel();
                    boolean ok = have >= need;
                    rows.add(new Row(ok ? 0 : 1, Component.m_237110_(
                        "hud.cysator.tracker.kit.level", new Object[]{Integer.valueOf(need)}),
                        ok ? faint : 0xFFFFFFFF, Component.m_237110_(
                        "hud.cysator.tracker.kit.you", new Object[]{Integer.valueOf(have)}),
                        ok ? 0xFF74F5A2 : 0xFFFF6B6B, -1f, null, null, -1));
                }
                case DIMENSION -> {
                    String need = c.getDimensionId();
                    // Met only when the required id is non-null and equals the id string read from
                    // the client. A null required id is never met.
                    boolean ok = need != null && mc.f_91073_.m_46472_().m_135782_().toString().equals(need);
                    rows.add(Row.plain(ok ? 0 : 1, Component.m_237110_(
                        "hud.cysator.tracker.dimension", new Object[]{QuestTextFormatter.resolveDimensionName(need)}),
                        ok ? faint : 0xFFFFFFFF));
                }
                case BIOME -> {
                    String need = c.getBiomeId();
                    // The current biome id is the empty string when the biome holder has no key.
                    String current = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203543_()
                        .map(k -> k.m_135782_().toString()).orElse("");
                    if (current.equals(need)) {
                        rows.add(Row.plain(0, Component.m_237110_(
                            "hud.cysator.tracker.biome_ok", new Object[]{QuestTextFormatter.resolveBiomeName(need)}), faint));
                        continue;
                    }
                    // For an unmet biome, the row carries a direction pill when NearestBiome.find
                    // returns a target, with the current biome as its note. When it returns null,
                    // the note uses the far key instead.
                    HudTargets.Located at = NearestBiome.find(mc, need);
                    Component now = Component.m_237110_(
                        at == null ? "hud.cysator.tracker.kit.now_far" : "hud.cysator.tracker.kit.now",
                        new Object[]{QuestTextFormatter.resolveBiomeName(current)});
                    rows.add(new Row(1, Component.m_237110_(
                        "hud.cysator.tracker.kit.biome", new Object[]{QuestTextFormatter.resolveBiomeName(need)}),
                        0xFFFFFFFF, null, 0, -1f, at, now, -1));
                }
                default -> { }
            }
        }
    }

    /**
     * Adds one row per objective that compact lets through. Example for serial objectives where
     * only the first is done: marks 3, 2, 4. For parallel objectives the same progress gives 3, 2,
     * 2.
     */
    private static void objectiveRows(Minecraft mc, PlayerQuestData pqd, String questId, Quest quest,
                                      boolean compact, boolean accepted, List<Row> rows) {
        List<QuestObjective> objectives = quest.getObjectives();
        boolean current = false;
        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective obj = objectives.get(i);
            int progress = pqd.getObjectiveProgress(questId, i);
            // The required count as resolved for this player.
            int required = quest.getObjectiveRequired(pqd, questId, i);

            // An objective is done once its progress reaches the resolved required count.
            boolean done = progress >= required;
            if (done) {
                if (!compact) rows.add(Row.plain(3, QuestTextFormatter.describeObjective(obj), 0xFF8794AA));
                continue;
            }

            // Parallel work has no position in the line, serial work has exactly one current step
            boolean ahead = current && !quest.isParallelObjectives();
            current = true;
            if (ahead) {
                if (!compact) rows.add(Row.plain(4, QuestTextFormatter.describeObjective(obj), 0xFF8794AA));
                continue;
            }

            // Items held count towards progress, clamped to the requirement and never below recorded progress.
            int held = HudTargets.heldCount(mc.f_91074_, obj);
            // Example: progress 2 and required 4 with 5 held gives 4. With 1 held it gives 2, and
            // a negative held count also leaves 2.
            int have = held < 0 ? progress : Math.max(progress, Math.min(held, required));
            // The value colour follows have, not recorded progress, so held items alone can show
            // the objective as finished.
            int colour = have >= required ? 0xFF74F5A2 : have > 0 ? 0xFFFFD166 : 0xFFFFFFFF;
            // Without a located target, say where the objective is instead.
            HudTargets.Located target = HudTargets.locate(mc, obj);
            // The elsewhere note is fetched only when no target was located, and it may itself be
            // null.
            Component elsewhere = target == null ? HudTargets.elsewherePlain(mc, obj) : null;
            // No bar before acceptance. A required count of 0 or less gives an empty bar instead
            // of dividing by zero. Otherwise the bar is have / required capped at 1, so 3 of 4
            // gives 0.75.
            float bar = !accepted ? -1f : required <= 0 ? 0f : Math.min(1f, have / (float) required);
            // id i ties the row to its eased bar value in EASED.
            rows.add(new Row(2, QuestTextFormatter.describeObjective(obj), 0xFFFFFFFF,
                Component.m_237113_(have + "/" + required), colour, bar, target, elsewhere, i));
        }
    }

    /**
     * Paints the card, or with {@code g == null} only measures it, and returns its height. Measuring
     * runs the same steps as painting, so the measured height matches what is drawn.
     */
    private static int layout(GuiGraphics g, Font font, int x, int y, Head head, List<Row> rows, Minecraft mc, float seconds) {
        boolean draw = g != null;
        Saga saga = head.saga();
        int step = head.step();
        // The accent mixes the palette halfway with 0xFFFFFF and forces full alpha. The palette is
        // read here, so layout must run after renderKit has set the theme.
        int palette = UltraUi.accent();
        int accent = 0xFF000000 | UltraUi.mix(palette, 0xFFFFFF, 0.5f);

        // Header chip: saga emblem and name with the step count, or the kicker and status without a saga.
        int at = y + 3;

        // A count chip appears only with a saga and a positive step. Without a saga the chip shows
        // the status, which is null once accepted. A saga at step 0 gets no chip.
        Component count = saga != null && step > 0
            ? Component.m_237113_(step + "/" + saga.getQuests().size()) : null;
        Component name = saga != null ? Component.m_237115_(saga.getName()) : head.kicker();
        Component chip = count != null ? count : saga == null ? head.status() : null;
        float chipScale = count != null ? 0.9f : 0.7f;
        int chipW = chip == null ? 0 : HudDraw.width(font, chip, chipScale);
        int textX = x + 23;
        // Reserve the chip's real width so a long saga breaks clear of it.
        int wrapW = x + WIDTH - 10 - (chipW > 0 ? chipW + 4 : 0) - textX;
        // The name shrinks before it wraps.
        float scale = HudDraw.fitScale(font, name, wrapW, 0.9f, 0.75f);
        // Example: a 20-pixel chip leaves 150 - 10 - 24 - 23, which is 93 pixels, for the name.
        List<FormattedCharSequence> nameLines = HudDraw.wrap(font, name, wrapW, scale);
        // Each extra name line adds 8 pixels to the 13-pixel chip, so a two-line name gives a
        // 21-pixel chip.
        int chipH = 13 + (nameLines.size() - 1) * 8;
        if (draw) {
            UltraUi.chip(g, x + 6, at, WIDTH - 12, chipH, true, false);

            if (saga != null) {
                UltraUi.emblem(g, UltraUi.Theme.SAGA, x + 14.5f, at + 6.5f, 4, 240);
            } else {
                // Without a saga, a small diamond in the accent.
                float cx = x + 14.5f, cy = at + 6.5f, m = 3.8f;
                UltraUi.shape(g, cx, cy - m, 0xFFFFFFFF, cx + m, cy, 0xFF000000 | UltraUi.mix(palette, 0xFFFFFF, 0.5f), cx, cy + m, UltraUi.argb(255, palette), cx - m, cy, 0xFF000000 | UltraUi.mix(palette, 0xFFFFFF, 0.5f));
            }
            for (int i = 0; i < nameLines.size(); i++) {
                HudDraw.line(g, font, nameLines.get(i), textX, at + 6.5f - 4 * scale + i * 8, scale, 0xFFFFF4E6);
            }
            if (chip != null) HudDraw.textRight(g, font, chip, x + WIDTH - 10, at + 6.5f - 4 * chipScale, chipScale, count != null ? 0xFFFFD35A : 0xFFFFD166);
        }
        at += chipH;
        // Step pips under the chip.
        if (saga != null && step > 0) {
            // Example: step 3 of a five-quest saga passes 2 and 5 to the pips, which take 5
            // pixels.
            if (draw) HudDraw.steps(g, x + 7, at + 2, WIDTH - 14, step - 1, saga.getQuests().size());
            at += 5;
        } else at += 2;

        // Kicker and status share a line when both fit, otherwise the status wraps below.
        if (saga != null) {
            int chLeft = HudDraw.width(font, head.kicker(), 0.7f);
            int phRight = head.status() == null ? 0 : HudDraw.width(font, head.status(), 0.7f);
            // The two share a line only when the kicker width, 6 pixels of gap and the status
            // width fit within 136 pixels.
            boolean alongside = phRight > 0 && chLeft + 6 + phRight <= WIDTH - 14;
            if (draw) {
                HudDraw.text(g, font, head.kicker(), x + 8, at, 0.7f, accent);
                if (alongside) HudDraw.textRight(g, font, head.status(), x + WIDTH - 6, at, 0.7f, 0xFFFFD166);
            }
            at += 7;
            if (phRight > 0 && !alongside) {
                // A status that does not fit beside the kicker wraps under it at 7 pixels per
                // line. The kicker line is drawn only with a saga, because without one the kicker
                // already fills the chip.
                for (FormattedCharSequence line : HudDraw.wrap(font, head.status(), WIDTH - 14, 0.7f)) {
                    if (draw) HudDraw.line(g, font, line, x + 8, at, 0.7f, 0xFFFFD166);
                    at += 7;
                }
            }
        }
        // The title always wraps at full scale, 10 pixels per line, in both the measuring and the
        // painting pass.
        for (FormattedCharSequence line : HudDraw.wrap(font, QuestTextFormatter.displayText(head.quest().getTitle()), WIDTH - 14, 1f)) {
            if (draw) HudDraw.titleLine(g, font, line, x + 8, at, 0xFFFFD35A);
            at += 10;
        }
        // A card with no rows gets no divider and no 3-pixel gap.
        if (!rows.isEmpty()) {
            if (draw) UltraUi.divider(g, x + 7, at, WIDTH - 14);
            at += 3;
        }

        // The row text column runs from x + 17, giving 127 pixels before the right inset.
        int textW = WIDTH - 23;
        int right = x + WIDTH - 6;

        for (Row row : rows) {
            // The "more" row has no mark, is centred and takes 8 pixels.
            if (row.mark() == -1) {
                if (draw) HudDraw.textCentred(g, font, row.text(), x + WIDTH / 2f, at, 0.75f, row.textColour());
                at += 8;
                continue;
            }
            // The accept hint, set off by a fading rule and its own mark.
            if (row.mark() == 5) {
                if (draw) {
                    UltraUi.horizontal(g, x + 7, at, WIDTH - 14f, 1f, UltraUi.argb(80, palette), UltraUi.argb(0, palette));
                    HudDraw.mark(g, 5, x + 11f, at + 6.5f, 3f);
                }
                // The hint's rule and mark take 3 pixels, and its text then wraps at 8 pixels per
                // line.
                at += 3;
                for (FormattedCharSequence line : HudDraw.wrap(font, row.text(), textW, 0.75f)) {
                    if (draw) HudDraw.line(g, font, line, x + 17, at, 0.75f, row.textColour());
                    at += 8;
                }
                continue;
            }
            // Mark on the left, value on the right of the first line, text wrapped between them.
            int valueW = row.value() == null ? 0 : HudDraw.width(font, row.value(), 0.85f);
            if (draw) {
                HudDraw.mark(g, row.mark(), x + 11f, at + 3.5f, 3.2f);
                if (row.value() != null) HudDraw.textRight(g, font, row.value(), right, at, 0.85f, row.valueColour());
            }
            // The width kept for the value narrows every wrapped line, not only the first.
            for (FormattedCharSequence line : HudDraw.wrap(font, row.text(), textW - (valueW > 0 ? valueW + 4 : 0), 0.85f)) {
                if (draw) HudDraw.line(g, font, line, x + 17, at, 0.85f, row.textColour());
                at += 9;
            }
            // Direction pill on the right, with the bar or a short note beside it.
            boolean mapped = false;
            if (row.target() != null) {
                Component distance = Component.m_237113_(HudTargets.formatDistance(row.target().distance()));
                int pillW = HudDraw.directionWidth(font, distance, 0.75f);
                // avail is 127 minus the pill width minus 4. It is both the bar's width beside the
                // pill and the limit for a note placed there.
                int avail = textW - pillW - 4;
                // A note on a row without a bar goes beside the pill when it fits there.
                mapped = row.progress() < 0f && row.note() != null
                    && HudDraw.width(font, row.note(), 0.7f) <= avail;
                if (draw) {
                    HudDraw.direction(g, font, right, at, HudTargets.turn(mc.f_91074_, row.target()), distance, 0.75f);
                    if (row.progress() >= 0f) {
                        // eased runs only while drawing, so measuring never moves a bar.
                        UltraUi.bar(g, x + 17, at + 3, avail, 4, eased(row, seconds), row.valueColour());
                    } else if (mapped) HudDraw.text(g, font, row.note(), x + 17, at + 2.2f, 0.7f, 0xFF8794AA);
                }
                // A target adds 11 pixels whether it holds a bar, a note or nothing.
                at += 11;
            } else if (row.progress() >= 0f) {
                if (draw) UltraUi.bar(g, x + 17, at, textW, 4, eased(row, seconds), row.valueColour());
                at += 5;
            }
            // Otherwise the note goes on its own lines.
            if (row.note() != null && !mapped) {
                for (FormattedCharSequence line : HudDraw.wrap(font, row.note(), textW, 0.7f)) {
                    if (draw) HudDraw.line(g, font, line, x + 17, at, 0.7f, 0xFF8794AA);
                    at += 7;
                }
            }
            // Each row ends with a 1-pixel gap.
            at += 1;
        }
        // Three pixels of bottom padding.
        return at + 3 - y;
    }

    /** Moves a bar's shown value towards its progress by elapsed time, snapping when close. */
    private static float eased(Row row, float seconds) {
        // Rows without an objective id skip easing and show their exact progress.
        if (row.id() < 0) return row.progress();
        float shown = EASED.getOrDefault(row.id(), 0f);
        // Example: shown 0, progress 0.5 and seconds 0.016 move the bar by 0.5 × 0.144, which is
        // 0.072. Any value within 0.004 of the target snaps to it exactly.
        shown += (row.progress() - shown) * Math.min(1f, seconds * 9f);
        if (Math.abs(row.progress() - shown) < 0.004f) shown = row.progress();
        EASED.put(row.id(), shown);
        return shown;
    }

    /**
     * Plain panel content: requirements, then a not-started line before the objectives, then the
     * objectives. The kit view puts its accept hint last instead.
     */
    private static List<Line> lines(Minecraft mc, StatsData stats, PlayerQuestData pqd, String questId, Quest quest, boolean compact, boolean accepted) {
        List<Line> lines = new ArrayList<>();
        if (!compact || !accepted) requirementLines(mc, stats, quest, lines);
        if (!accepted) lines.add(new Line(Component.m_237115_("hud.cysator.tracker.not_started"), MUTED));
        objectiveLines(mc, pqd, questId, quest, compact || !accepted, lines);
        return lines;
    }

    /** Height drawPanel would give the panel before any cutting. */
    private static int height(Font font, Quest quest, Component sub, List<Line> lines) {
        // Mirrors drawPanel. The header is 13 pixels, or 22 with a sub line, followed by a 1-pixel
        // gap and a body of 5 plus 10 per wrapped line plus 2. Example: a sub line, one title line
        // and three one-line entries give 22 + 1 + 5 + 40 + 2, which is 70.
        int rows = font.m_92923_(QuestTextFormatter.displayText(quest.getTitle()), TEXT_WIDTH).size();
        for (Line line : lines) rows += font.m_92923_(line.text(), TEXT_WIDTH).size();
        return (sub == null ? 13 : 22) + 1 + 5 + rows * 10 + 2;
    }

    /** Saga name and step for the panel header, or null outside a saga. */
    private static Component headerSub(String questId) {
        Saga saga = sagaOf(questId);
        int step = stepOf(questId);
        // Step 0 is shown only when the id really ends in ":0", so an id with an unparsable step
        // gets no sub line. The sub reads the saga name, then the step over the saga's quest
        // count.
        if (saga != null && (step > 0 || questId.endsWith(":0"))) {
            return Component.m_237115_(saga.getName())
                .m_7220_(Component.m_237113_(" \u00b7 " + step + "/" + saga.getQuests().size()));
        }
        return null;
    }

    private static void requirementLines(Minecraft mc, StatsData stats, Quest quest, List<Line> lines) {
        QuestPrerequisites req = quest.getStartRequirements();
        if (req == null || req.conditions() == null) return;
        for (QuestPrerequisites.Condition c : req.conditions()) {
            if (c.getType() == null) continue;
            switch (c.getType()) {
                case LEVEL -> {
                    int need = c.getMinLevel() == null ? 0 : c.getMinLevel();
                    int have = stats.getLevel();
                    // The level line always shows both the needed and the current level, coloured
                    // by whether the need is met.
                    lines.add(new Line(Component.m_237110_("hud.cysator.tracker.level",
                        new Object[]{Integer.valueOf(need), Integer.valueOf(have)}),
                        have >= need ? OK : MISSING));
                }
                case DIMENSION -> {
                    String need = c.getDimensionId();
                    // A null required id is never met, which matches the kit rows.
                    boolean here = need != null && mc.f_91073_.m_46472_().m_135782_().toString().equals(need);
                    lines.add(new Line(Component.m_237110_("hud.cysator.tracker.dimension",
                        new Object[]{QuestTextFormatter.resolveDimensionName(need)}), here ? OK : MISSING));
                }
                case BIOME -> {
                    String need = c.getBiomeId();
                    String current = mc.f_91073_.m_204166_(mc.f_91074_.m_20183_()).m_203543_()
                        .map(k -> k.m_135782_().toString()).orElse("");
                    if (current.equals(need)) {
                        lines.add(new Line(Component.m_237110_("hud.cysator.tracker.biome_ok",
                            new Object[]{QuestTextFormatter.resolveBiomeName(need)}), OK));
                    } else {
                        Component text = Component.m_237110_("hud.cysator.tracker.biome",
                            new Object[]{QuestTextFormatter.resolveBiomeName(need), QuestTextFormatter.resolveBiomeName(current)});
                        // An unmet biome line gets a direction to the nearest match appended, or
                        // the not-in-view text when none is found.
                        HudTargets.Located nearest = NearestBiome.find(mc, need);
                        lines.add(new Line(nearest == null
                            ? text.m_6881_().m_7220_(Component.m_237115_("hud.cysator.tracker.not_in_view"))
                            : text.m_6881_().m_7220_(HudTargets.direction(mc.f_91074_, nearest)), MISSING));
                    }
                }
                default -> { }
            }
        }
    }

    private static void objectiveLines(Minecraft mc, PlayerQuestData pqd, String questId, Quest quest, boolean compact, List<Line> lines) {
        List<QuestObjective> objectives = quest.getObjectives();
        boolean current = false;
        for (int i = 0; i < objectives.size(); i++) {
            QuestObjective obj = objectives.get(i);
            int progress = pqd.getObjectiveProgress(questId, i);
            // The required count as resolved for this player.
            int required = quest.getObjectiveRequired(pqd, questId, i);

            boolean done = progress >= required;
            if (done) {
                // Finished, later and current objectives get check-mark, bullet and triangle
                // prefixes, since the panel has no marks of its own.
                if (!compact) lines.add(new Line(Component.m_237113_("\u2714 ")
                    .m_7220_(QuestTextFormatter.describeObjective(obj)), MUTED));
                continue;
            }

            // Parallel work has no position in the line, serial work has exactly one current step
            boolean ahead = current && !quest.isParallelObjectives();
            current = true;
            if (ahead) {
                if (!compact) lines.add(new Line(Component.m_237113_("\u2022 ")
                    .m_7220_(QuestTextFormatter.describeObjective(obj)), MUTED));
                continue;
            }

            Component text = Component.m_237113_("\u25b6 ")
                .m_7220_(QuestTextFormatter.describeObjective(obj));
            int color = ACTIVE;
            // Items held count towards progress, clamped to the requirement and never below recorded progress.
            int held = HudTargets.heldCount(mc.f_91074_, obj);
            // Held items count only when heldCount is non-negative, clamped as in the kit rows.
            // Otherwise the recorded progress is shown, and PARTIAL applies only when it is above
            // 0.
            if (held >= 0) {
                int shown = Math.max(progress, Math.min(held, required));
                text = text.m_6881_().m_7220_(Component.m_237113_(" (" + shown + "/" + required + ")"));
                color = shown >= required ? OK : shown > 0 ? PARTIAL : ACTIVE;
            } else {
                text = text.m_6881_().m_7220_(Component.m_237113_(" (" + progress + "/" + required + ")"));
                if (progress > 0) color = PARTIAL;
            }

            // A located target appends a direction. Otherwise an elsewhere text is appended when
            // one exists.
            HudTargets.Located target = HudTargets.locate(mc, obj);
            if (target != null) {
                text = text.m_6881_().m_7220_(HudTargets.direction(mc.f_91074_, target));
            } else {
                Component elsewhere = HudTargets.elsewhere(mc, obj);
                if (elsewhere != null) text = text.m_6881_().m_7220_(elsewhere);
            }
            lines.add(new Line(text, color));
        }
    }

    /**
     * Wraps the title and the lines, cuts lines while arranging, then paints the header panel and
     * the body panel, sized from the final line count. lastBottom and the lane report use the
     * body's bottom edge, so they match the height that height() predicts for uncut content.
     */
    private static void drawPanel(GuiGraphics g, Font font, int screenWidth, int screenHeight,
                                  Component header, Component sub, Quest quest, List<Line> lines) {
        int x = screenWidth - WIDTH - 6;
        boolean grid = HudLayout.arranging();
        int y = grid ? HudLayout.rightTop(x) : unarrangedTop();
        int top = y;

        List<FormattedCharSequence> title = font.m_92923_(QuestTextFormatter.displayText(quest.getTitle()), TEXT_WIDTH);
        List<List<FormattedCharSequence>> wrapped = new ArrayList<>();
        int lineCount = title.size();
        for (Line line : lines) {
            // Each wrapped list is copied, so clipping can remove from it.
            List<FormattedCharSequence> ws = new ArrayList<>(font.m_92923_(line.text(), TEXT_WIDTH));
            wrapped.add(ws);
            lineCount += ws.size();
        }

        boolean saga = quest.getType() == Quest.QuestType.SAGA;
        int headerH = sub == null ? 13 : 22;
        /* Arranged, the body is cut from the last lines upward to fit the room given, keeping at least
           the title plus one line, and the last remaining line becomes an ellipsis. */
        if (grid) {
            // Example: 100 pixels of room with a 22-pixel header allows (100 - 30) / 10, which is
            // 7 lines. It never allows fewer than the title plus one line.
            int most = Math.max(title.size() + 1, (HudLayout.rightRoom(x, screenHeight) - headerH - 8) / 10);
            boolean clipped = false;
            // Cuts from the last line upward, emptying whole entries if needed. The title is never
            // in wrapped, so it is never cut.
            for (int i = wrapped.size() - 1; i >= 0 && lineCount > most; i--) {
                List<FormattedCharSequence> w = wrapped.get(i);
                while (!w.isEmpty() && lineCount > most) {
                    w.remove(w.size() - 1);
                    lineCount--;
                    clipped = true;
                }
            }
            if (clipped) {
                for (int i = wrapped.size() - 1; i >= 0; i--) {
                    List<FormattedCharSequence> w = wrapped.get(i);
                    if (!w.isEmpty()) {
                        // The last surviving wrapped line becomes "...", which keeps the line
                        // count unchanged.
                        w.set(w.size() - 1, FormattedCharSequence.m_13714_("...", Style.f_131099_));
                        break;
                    }
                }
            }
        }
        HudDraw.panel(g, x, y, WIDTH, headerH, saga ? STORY_HEADER : SIDE_HEADER);
        // The header is centred by its font width, 3 pixels below the top.
        g.m_280614_(font, header, x + (WIDTH - font.m_92852_(header)) / 2, y + 3, 0xFFFFFFFF, true);
        if (sub != null) {
            HudDraw.drawScaledCentered(g, font, sub, x + WIDTH / 2, y + 13, 0.75f, 0xFFFFE9C9);
        }
        y += headerH + 1;

        // The body height uses the line count after clipping, so the panel matches the lines
        // painted into it.
        int bodyH = 5 + lineCount * 10 + 2;
        HudDraw.panel(g, x, y, WIDTH, bodyH, BODY);
        lastBottom = y + bodyH;
        if (grid) HudLayout.usedRight(x, top, lastBottom);

        // Text starts 4 pixels into the body, and each wrapped line advances 10 pixels.
        int ty = y + 4;
        for (FormattedCharSequence ws : title) {
            g.m_280649_(font, ws, x + 5, ty, 0xFFFFFFFF, true);
            ty += 10;
        }
        for (int i = 0; i < lines.size(); i++) {
            int color = lines.get(i).color();
            for (FormattedCharSequence ws : wrapped.get(i)) {
                g.m_280649_(font, ws, x + 5, ty, color, true);
                ty += 10;
            }
        }
    }

    record Line(Component text, int color) {
    }
}

/*
 * Shows short notices as cards stacked down the right side of the screen, turning heavy ones into
 * banners when a banner will take them. Entry points build a Notice. Quest and boss parts first
 * fold into one burst card through PARTS, keyed by the current burst key. Then deliver either
 * hands the notice to MomentBanner or pushes it onto the shared QUEUE, with a lifetime stretched
 * by a game option. Each frame onFrameStart ticks the queue, measures each shown entry into a
 * cached Card and eases it toward its seat, recording a Placed per card. The overlay registered
 * below paints from PLACED, so the Pre event must run before the overlay draws in that frame.
 */
package com.cysator.client.notify;

import com.cysator.UltraClientConfig;
import com.cysator.client.WorldEventHud;
import com.cysator.client.conquest.ConquestHud;
import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudGate;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A stack of notice cards down the right side of the screen. A heavy notice
 * opens a spoken banner instead of queueing a card.
 *
 * @see NoticeQueue
 * @see MomentBanner
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class UltraNotices {

    /** The card's width. */
    public static final int WIDTH = 150;

    /**
     * Gap between the card's right edge and the window's right edge; cards start at x = window
     * width - WIDTH - MARGIN.
     */
    private static final int MARGIN = 6;
    /** Breathing room between stacked cards. */
    private static final int GAP = 3;

    /** Entry duration. */
    private static final long IN_MS = 280L;

    /**
     * Head rows are wrapped and drawn at 0.75 scale and advance 8 pixels each.
     */
    private static final float HEAD_SCALE = 0.75F;
    private static final int HEAD_PITCH = 8;
    /**
     * Body rows are wrapped and drawn at 0.85 scale and advance 9 pixels each.
     */
    private static final float LINE_SCALE = 0.85F;
    private static final int LINE_PITCH = 9;

    /** Width of the text column. */
    public static final int TEXT_ROOM = 115;

    /** The left edge of the text column, measured from the card; the seal sits to its left. */
    private static final int TEXT_LEFT = 29;

    /** Chips draw a little smaller than the line above them. */
    private static final float CHIP_SCALE = 0.75F;

    /** Notice keys whose cards fold into the current quest burst. */
    private static final String BOSS_KEY = "saga_boss";
    private static final String SAGA_KEY = "saga_done";

    /** One context chip under the card's text: its position, size, scale and wrapped lines. */
    private record Chip(int x, int y, int w, int h, float scale, List<FormattedCharSequence> lines) {}

    /**
     * Per-card wrapped text and layout, measured once per notice, plus the
     * card's eased position between frames.
     */
    private static final class Card {
        /**
         * The notice last measured, compared by reference, so an equal but distinct notice is
         * measured again.
         */
        private Notice laidOut;
        private List<FormattedCharSequence> head = List.of();
        private List<FormattedCharSequence> line = List.of();
        private final List<Chip> chips = new ArrayList<>();
        /** Text block from the card top. */
        private int textTop;
        /** Chip rows from the card top. */
        private int chipsTop;
        /**
         * Offset of the progress bar from the card top; only used when the notice has progress.
         */
        private int barTop;
        /**
         * Full card height in pixels, never below 30.
         */
        private int height;

        /** The card's eased top edge, carried between frames. {@code NaN} until first placed. */
        private float y = Float.NaN;
        /** Whether this card's sound has played. */
        private boolean announced;

        /** Measures the card; does nothing when the notice is the one already laid out. */
        private void lay(Font font, Notice notice) {
            // Layout is cached per notice instance, so calling this every frame costs nothing
            // until the entry's notice is replaced.
            if (notice == laidOut) return;
            laidOut = notice;
            // The head is reduced to its plain string and upper-cased with the root locale, so the
            // result does not vary with the player's locale.
            head = HudDraw.wrap(font, Component.m_237113_(notice.head().getString().toUpperCase(java.util.Locale.ROOT)), TEXT_ROOM, HEAD_SCALE);
            // An empty body yields no rows, so it adds no height.
            line = notice.line().getString().isEmpty() ? List.of() : HudDraw.wrap(font, notice.line(), TEXT_ROOM, LINE_SCALE);
            // For example, two head rows and one body row give 2*8 + 1*9 = 25 pixels.
            int content = head.size() * HEAD_PITCH + line.size() * LINE_PITCH;

            // Each chip is measured at the scale it will be drawn; one too wide for the room wraps,
            // and its scale shrinks so its widest line fits.
            chips.clear();
            int chipsHeight = 0;
            if (!notice.chips().isEmpty()) {
                java.util.List<java.util.List<FormattedCharSequence>> words = new java.util.ArrayList<>();
                int[][] sizes = new int[notice.chips().size()][];
                float[] scales = new float[sizes.length];
                for (int i = 0; i < sizes.length; i++) {
                    var beat = notice.chips().get(i);
                    // Width the chip would take unwrapped at chip scale, rounded up.
                    int natural = (int) Math.ceil(UltraUi.width(font, beat) * CHIP_SCALE);
                    // ChipFlow decides whether the natural width needs wrapping; an unwrapped chip
                    // becomes a single line.
                    java.util.List<FormattedCharSequence> lines = ChipFlow.wraps(natural, TEXT_ROOM)
                            ? HudDraw.wrap(font, beat, ChipFlow.textRoom(TEXT_ROOM), CHIP_SCALE)
                            : java.util.List.of(UltraUi.dmz(beat).m_7532_());
                    // Starting at 1 keeps the division below from ever dividing by zero on an
                    // empty or zero-width chip.
                    int widest = 1;
                    for (var each : lines) widest = Math.max(widest, font.m_92724_(each));
                    // The scale never exceeds CHIP_SCALE and drops only when the widest line
                    // overflows the room; a widest line of 160 against a room of 100 gives
                    // min(0.75, 0.625) = 0.625.
                    scales[i] = Math.min(CHIP_SCALE, (float) ChipFlow.textRoom(TEXT_ROOM) / widest);
                    // Each size pair is the scaled width, rounded up, and the number of wrapped
                    // lines.
                    sizes[i] = new int[] {(int) Math.ceil(widest * scales[i]), lines.size()};
                    words.add(lines);
                }
                // The placement holds one row of x, y, width and height per chip, plus one extra
                // row after them whose height entry is the total height of the chip block.
                int[][] placed = ChipFlow.place(sizes, TEXT_ROOM);
                for (int i = 0; i < sizes.length; i++) {
                    chips.add(new Chip(placed[i][0], placed[i][1], placed[i][2], placed[i][3], scales[i], words.get(i)));
                }
                chipsHeight = placed[sizes.length][3];
            }
            // One extra pixel separates chips from the text, but only when there are chips.
            int chipsRoom = chipsHeight == 0 ? 0 : 1 + chipsHeight;

            // A card with progress makes room for its bar.
            int bar = notice.progress() >= 0.0F ? 6 : 0;
            int all = content + chipsRoom + bar;
            // Four pixels above and five below the content, with a floor of 30; 25 pixels of
            // content and nothing else give 34.
            height = Math.max(30, 4 + all + 5);

            // The content block is centred in whatever height the minimum leaves over.
            textTop = 4 + Math.max(0, (height - 9 - all) / 2);
            // Chips start one pixel under the text; the bar sits two pixels under the chips, or
            // under the text when there are none.
            chipsTop = textTop + content + 1;
            barTop = textTop + content + chipsRoom + 2;
        }
    }

    /**
     * One card's place for this frame, computed in {@link #onFrameStart} and
     * painted by {@link #draw}.
     */
    private record Placed(NoticeQueue.Entry<Notice> entry, Card card, int x, int y, float alpha, float slide) {}

    /**
     * The single queue behind every card; its entries are keyed by notice key.
     */
    private static final NoticeQueue<Notice> QUEUE = new NoticeQueue<>();

    /** Per-entry layout and eased edge, keyed by entry identity. */
    private static final Map<NoticeQueue.Entry<Notice>, Card> CARDS = new IdentityHashMap<>();

    /** Cards placed this frame. */
    private static final java.util.List<Placed> PLACED = new java.util.ArrayList<>();

    /**
     * Time of the previous frame; 0 before the first frame, which makes that frame's dt a full
     * second.
     */
    private static long lastFrame;
    /**
     * Whether a covering menu held the queue last frame, so the release moment can be recorded
     * once.
     */
    private static boolean wasHeld;
    /** The moment the menu closed — entrances count from here as well as from when the card was shown. */
    private static long releasedAt;

    private UltraNotices() {}

    /**
     * Shows a notice. Boss and saga notices fold into the current quest burst first.
     */
    public static void push(Notice notice) {
        // Null notices are ignored and nothing is queued while notices are off.
        if (notice == null || !UltraClientConfig.notices()) return;
        // Boss and saga notices are replaced by the burst card that holds them, which carries the
        // burst key instead of their own.
        if (BOSS_KEY.equals(notice.key())) notice = fold(FOLD_BOSS, notice);
        else if (SAGA_KEY.equals(notice.key())) notice = fold(FOLD_SAGA, notice);
        deliver(notice);
    }

    /**
     * Routes one notice. A heavy notice opens a banner when it can; the banner
     * then owns it and no card is queued.
     */
    private static void deliver(Notice notice) {
        // A notice with weight 2 or more goes to a banner only when the conquest HUD is inactive
        // and the banner accepts it. Otherwise it falls through to a card.
        if (notice.weight() >= 2 && !ConquestHud.active()
                && MomentBanner.open(notice)) {
            // Any card already queued under the same key is dropped so the banner does not
            // duplicate it.
            QUEUE.drop(notice.key(), net.minecraft.Util.m_137550_());
            return;
        }
        enqueue(notice);
    }

    private static void enqueue(Notice notice) {
        // The card's lifetime is stretched by the player's option value, never below half.
        double stretch;
        try {
            // The option value is read from the game settings; if that read throws, the stretch
            // stays at 1.
            stretch = net.minecraft.client.Minecraft.m_91087_()
                    .f_91066_.m_264038_().m_231551_();
        } catch (RuntimeException unavailable) {
            stretch = 1.0;
        }
        // The stretch is floored at 0.5, so a 4000 ms notice with a stretch of 0.3 lasts 2000 ms.
        QUEUE.push(notice.key(), notice,
                Math.round(notice.lastsMs() * Math.max(0.5, stretch)),
                net.minecraft.Util.m_137550_());
    }

    /** A banner handing its notice back as a quiet card. */
    static void settle(Notice notice) {
        // The returned notice goes through its quiet form and skips banner routing.
        if (notice == null || !UltraClientConfig.notices()) return;
        enqueue(notice.quiet());
    }

    /**
     * The boss name from a {@code hud.cysator.notice.boss_of} line, or the
     * whole line when it is not one.
     */
    private static Component bossName(Notice boss) {
        // Only a translatable line with this exact key and at least one argument yields a name. A
        // non-component first argument is turned into literal text.
        if (boss.line().m_214077_() instanceof TranslatableContents words
                && words.m_237508_().equals("hud.cysator.notice.boss_of") && words.m_237523_().length > 0) {
            Object first = words.m_237523_()[0];
            return (first instanceof Component name) ? name : Component.m_237113_(String.valueOf(first));
        }
        return boss.line();
    }

    /**
     * Issues the burst keys that group quest parts into one card.
     */
    private static final QuestBurst QUESTS = new QuestBurst();
    /** The latest notice per quest lane, for the burst named by {@link #partsKey}. */
    private static final Notice[] PARTS = new Notice[5];
    /**
     * The burst whose parts PARTS holds; empty until the first fold.
     */
    private static String partsKey = "";

    // Quest lanes folded into one burst card.
    private static final int FOLD_OBJECTIVE = 1;
    /**
     * Lane indices into PARTS; slot 0 is the lane quest uses for its own cards, and fold is never
     * called with it here.
     */
    private static final int FOLD_COMPLETE = 2;
    private static final int FOLD_BOSS = 3;
    private static final int FOLD_SAGA = 4;

    /**
     * Folds one part into the current quest burst and returns the burst's card:
     * the lead part supplies the card, the other present parts become chips.
     */
    private static Notice fold(int lane, Notice updated) {
        // A new burst key starts the parts over.
        String key = QUESTS.key(lane, "", net.minecraft.Util.m_137550_());
        // When the key changes, the earlier burst's parts are cleared so they do not leak into the
        // new card.
        if (!key.equals(partsKey)) {
            partsKey = key;
            java.util.Arrays.fill(PARTS, null);
        }
        // The latest part in a lane replaces the earlier one.
        PARTS[lane] = updated;

        boolean[] present = new boolean[5];
        for (int lane2 = 0; lane2 < present.length; lane2++) {
            present[lane2] = PARTS[lane2] != null;
        }
        // QuestBurst picks the lead lane; when it returns a negative value, the part just folded
        // supplies the card.
        int lead = QuestBurst.lead(present);
        Notice lane2 = PARTS[lead >= 0 ? lead : lane];

        List<Component> labels = new ArrayList<>();
        // Labels for the non-lead parts go in this order: boss, then completion, then objective.
        // QuestBurst.chip decides which appear, and the lead's own chips follow.
        if (QuestBurst.chip(lead, FOLD_BOSS, present)) {
            labels.add(Component.m_264642_("hud.cysator.notice.fold.boss", "%s defeated",
                    bossName(PARTS[FOLD_BOSS])));
        }
        if (QuestBurst.chip(lead, FOLD_COMPLETE, present)) {
            labels.add(PARTS[FOLD_COMPLETE].head());
        }
        if (QuestBurst.chip(lead, FOLD_OBJECTIVE, present)) {
            labels.add(PARTS[FOLD_OBJECTIVE].head());
        }
        labels.addAll(lane2.chips());
        // Lasts as long as the longest part.
        long lives = lane2.lastsMs();
        // The burst lasts as long as its longest part.
        for (Notice p : PARTS) {
            if (p != null) lives = Math.max(lives, p.lastsMs());
        }
        // A burst with chips gets a weight of at least 1, so it plays the confirm chime rather
        // than the tick.
        return new Notice(key, lane2.accent(), lane2.seal(), lane2.head(),
                lane2.line(), labels, lane2.progress(), labels.isEmpty() ? lane2.weight() : Math.max(lane2.weight(), 1), lives,
                lane2.silent(), lane2.icon());
    }

    /**
     * Shows a quest notice. Objectives and completions or failures fold into
     * the burst card; any other seal gets a card of its own.
     */
    public static boolean quest(int accent, UltraUi.Seal seal, Component head, Component line) {
        // Returns false without a player, with notices off, or with a null head; true means the
        // notice was routed.
        if (!UltraClientConfig.notices() || net.minecraft.client.Minecraft.m_91087_().f_91074_ == null || head == null) {
            return false;
        }
        // A null body becomes empty text, which lay then treats as having no body rows.
        Component body = line != null ? line : Component.m_237119_();
        // Objectives map to lane 1, completions and failures to lane 2, and every other seal to
        // lane 0.
        int lane = seal == UltraUi.Seal.OBJECTIVE ? FOLD_OBJECTIVE
                : seal != UltraUi.Seal.COMPLETE && seal != UltraUi.Seal.FAILED ? 0 : FOLD_COMPLETE;
        if (lane == 0) {
            // Lane 0 claims a burst key using the body text, or the head when the body is empty.
            String claim = body.getString().isEmpty() ? head.getString() : body.getString();
            deliver(Notice.of(QUESTS.key(lane, claim, net.minecraft.Util.m_137550_()), accent, seal, head, body));
            return true;
        }
        // The empty key is replaced by the burst key inside fold.
        Notice notice = Notice.of("", accent, seal, head, body);

        // A completion or failure shows as a big card.
        deliver(fold(lane, lane == FOLD_COMPLETE ? notice.big() : notice));
        return true;
    }

    /**
     * Shows a journal entry as a quiet card with an optional chip.
     * {@code lastsMs} sets the card's lifetime; {@code heavy} makes it a moment;
     * {@code icon} replaces the seal.
     */
    public static boolean journal(String key, int accent, Component head, Component line, Component chip,
                                  long lastsMs, boolean heavy, Notice.Icon icon) {
        if (!UltraClientConfig.notices() || net.minecraft.client.Minecraft.m_91087_().f_91074_ == null) {
            return false;
        }
        // Journal cards always use the info seal unless an icon is given, and are always quiet
        // unless made a moment below.
        Notice notice = Notice.of(key, accent, com.cysator.client.ui.UltraUi.Seal.INFO, head, line)
                .lasting(lastsMs).quiet().withIcon(icon);
        // A blank chip is left off.
        if (chip != null && !chip.getString().isEmpty()) notice = notice.withChips(chip);
        // A moment may reach a banner in deliver; a plain journal card is always queued.
        deliver(heavy ? notice.moment() : notice);
        return true;
    }

    /** Whether notices are enabled. */
    public static boolean on() {
        return UltraClientConfig.notices();
    }

    /** Whether the queue is being held. */
    public static boolean held() {
        return QUEUE.held();
    }

    /** A one-line summary of what the queue and the banners hold. */
    public static String describe() {
        // Banners still pending are counted separately from queued cards.
        int banners = MomentBanner.pending();
        return QUEUE.shown().size() + " shown, " + QUEUE.waiting() + " waiting"
                + (banners > 0 ? ", " + banners + " still on a banner" : "")
                + (QUEUE.held() ? " (held: a menu is open)" : "");
    }

    /** Drops every card, quest part and banner. */
    public static void clear() {
        // Every piece of shared state is reset, including the burst key, so the next quest notice
        // starts a fresh burst.
        QUEUE.clear();
        CARDS.clear();
        PLACED.clear();
        QUESTS.clear();
        java.util.Arrays.fill(PARTS, null);
        partsKey = "";
        MomentBanner.clear();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cards and quest parts are cleared on logout so none carry into the next world.
        clear();
    }

    private static void announce(Notice notice) {
        // Silent notices still show but never play a sound.
        if (notice.silent()) return;
        // A confirm chime for a weighty notice, a tick for a quiet one.
        if (notice.weight() >= 1) {
            com.cysator.client.cinema.CinemaSound.ui(UltraSounds.UI_CONFIRM, 1.0F, 0.7F);
        } else {
            com.cysator.client.cinema.CinemaSound.ui(UltraSounds.SCENE_TICK, 1.3F, 0.35F);
        }
    }

    /**
     * Settles the stack before the GUI draws: ticks the queue, eases each card
     * toward its seat and records where it is to be painted.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFrameStart(RenderGuiEvent.Pre event) {
        // Resetting here means bottom() reports 0 whenever this frame places nothing, because it
        // is held, empty or hidden.
        PLACED.clear();
        laneBottom = 0;
        long now = net.minecraft.Util.m_137550_();
        // Frame time is capped at one second; a 50 ms frame gives dt = 0.05.
        float dt = lastFrame == 0L ? 1.0F : Math.min(1.0F, (now - lastFrame) / 1000.0F);
        lastFrame = now;

        Minecraft mc = Minecraft.m_91087_();
        // Holding needs both a player and a screen that HudGate says covers the HUD.
        boolean held = mc.f_91074_ != null && HudGate.covers(mc.f_91080_);
        // The queue is ticked even while held, so it can pause or advance its own timers.
        QUEUE.tick(now, held);

        if (held) {
            // Nothing is placed while a menu covers the screen.
            wasHeld = true;
            return;
        }

        // The first unheld frame records the release, restarting entrances for every card.
        if (wasHeld) {
            wasHeld = false;
            releasedAt = now;
        }

        // With nothing shown, every cached layout is dropped.
        if (QUEUE.shown().isEmpty()) {
            CARDS.clear();
            return;
        }

        // Forget cards whose entries are no longer shown.
        java.util.List<NoticeQueue.Entry<Notice>> up = QUEUE.shown();
        // Layouts are dropped for entries that have left the shown list.
        CARDS.keySet().removeIf(gone -> !up.contains(gone));

        int win = event.getWindow().m_85445_();
        int x = win - WIDTH - MARGIN;
        // The stack starts 36 pixels from the top unless the HUD layout arranges the right column.
        int up0 = 36;
        // With no player or with the HUD hidden, nothing is placed, though the queue has still
        // ticked.
        if (mc.f_91074_ != null && !HudLayout.hiddenByKeys()) {
            Font font = mc.f_91062_;
            boolean arranged = HudLayout.arranging();
            up0 = arranged ? HudLayout.rightTop(x) : 36;
            float at = up0;
            int bottom = up0;
            for (NoticeQueue.Entry<Notice> entry : QUEUE.shown()) {
                Card card = CARDS.computeIfAbsent(entry, e -> new Card());
                card.lay(font, entry.notice());

                // The sound plays once per card, on the first frame it is placed, not when it is
                // queued.
                if (!card.announced) {
                    card.announced = true;
                    announce(entry.notice());
                }

                // A new card starts at its seat; an existing one eases toward it.
                if (Float.isNaN(card.y)) {
                    card.y = at;
                } else {
                    // The card closes dt*12 of the gap each frame, capped at the whole gap; at dt
                    // 0.05 it moves 60% of the way. It snaps to its seat within half a pixel.
                    card.y += (at - card.y) * Math.min(1f, dt * 12f);
                    if (Math.abs(at - card.y) < 0.5f) card.y = at;
                }

                // Age counts from whichever is later, being shown or the menu closing, so cards
                // re-enter after a menu. releasedAt starts at 0, which has no effect.
                long age = Math.min(now - entry.shownAt(), now - releasedAt);
                // The entrance eases from 0 to 1 over IN_MS.
                float in = UltraUi.easeOut(Math.min(1f, age / (float) IN_MS));
                // The exit eases over 420 ms from the entry's end time.
                float out = entry.leaving(now) ? UltraUi.ease((now - entry.endsAt()) / 420f) : 0f;
                // Alpha is in*(1-out). The slide is 70 pixels at the start of the entrance and
                // grows toward 26 on exit; at age 0 the card is invisible and shifted 70 pixels
                // right.
                PLACED.add(new Placed(entry, card, x, Math.round(card.y), in * (1f - out), (1f - in) * 70f + out * 26f));

                // A leaving card stops claiming its slot, so the stack behind it eases up instead of snapping.
                at += (card.height + GAP) * (1f - out);
                // The stack's bottom follows the eased card, shrunk by the exit.
                bottom = Math.max(bottom, Math.round(card.y + card.height * (1f - out)));
            }
            // The lane bottom is recorded, and reported to the layout, only when a card extends
            // past the top.
            if (bottom > up0) {
                laneBottom = bottom;
                if (arranged) HudLayout.usedRight(x, up0, bottom);
            }
        }
    }

    /** The bottom edge of the card stack this frame, or 0 when nothing was placed. */
    private static int laneBottom;

    public static int bottom() {
        return laneBottom;
    }

    private static void draw(GuiGraphics g) {
        if (PLACED.isEmpty()) return;
        Font font = Minecraft.m_91087_().f_91062_;
        long now = net.minecraft.Util.m_137550_();
        for (Placed placed : PLACED) {
            // Cards almost fully faded are skipped.
            if (placed.alpha() < 0.02F) continue;
            card(g, font, placed, now);
        }
    }

    private static void card(GuiGraphics g, Font font, Placed placed, long now) {
        NoticeQueue.Entry<Notice> entry = placed.entry();
        Notice notice = entry.notice();

        Card card = placed.card();
        int x = placed.x();
        int y = placed.y();
        int h = card.height;
        long age = now - entry.shownAt();
        // Remaining life is passed to the card backdrop along with the age.
        float remaining = entry.remaining(now);

        // The whole card slides and fades as one.
        g.m_280168_().m_85836_();
        // The slide shifts the whole card to the right before anything draws.
        g.m_280168_().m_252880_(placed.slide(), 0, 0);
        g.m_280262_();
        // The card's alpha is set as a colour multiplier so every part fades together.
        g.m_280246_(1f, 1f, 1f, placed.alpha());

        // The palette is restored in finally, even if drawing throws.
        UltraUi.pushPalette();
        try {
            UltraUi.colours(notice.accent(), UltraUi.mix(notice.accent(), 0xFFFFFF, 0.4f));
            UltraUi.batch(g, () -> {
                UltraUi.notice(g, x, y, WIDTH, h, remaining, age);

                // An authored icon takes the seal's place.
                if (notice.icon() != null) {
                    // Icon and seal share a centre 15 pixels into the card at size 8.
                    notice.icon().draw(g, x + 15F, y + 15F, 8F, age, 255);
                } else {
                    UltraUi.seal(g, notice.seal(), x + 15F, y + 15F, 8F, age);
                }

                // A repeated notice flashes briefly after it changes.
                long since = now - entry.changedAt();
                // The flash fades linearly over 450 ms; at 225 ms its alpha is 40.
                if (entry.repeats() > 0 && since >= 0 && since < 450) {
                    int flash = UltraUi.argb((int) (80 * (1f - since / 450f)), 0xffffff);
                    UltraUi.vertical(g, x + 5F, y + 2F, WIDTH - 10F, h - 4F, flash, flash & 0xffffff);
                }

                // The head draws in a light tint of the accent.
                int light = UltraUi.mix(notice.accent(), 0xffffff, 0.55f) | 0xff000000;
                // Body rows continue directly below the head rows.
                int at = y + card.textTop;
                for (FormattedCharSequence row : card.head) {
                    HudDraw.line(g, font, row, x + TEXT_LEFT, at, HEAD_SCALE, light);
                    at += HEAD_PITCH;
                }
                for (FormattedCharSequence row : card.line) {
                    HudDraw.line(g, font, row, x + TEXT_LEFT, at, LINE_SCALE, 0xFFE6ECF8);
                    at += LINE_PITCH;
                }

                // Each chip sits on a glass capsule, its text in pale gold.
                for (Chip chip : card.chips) {
                    // Chip positions are relative to the text column and the chip block's top.
                    int cx = x + TEXT_LEFT + chip.x(), cy = y + card.chipsTop + chip.y();
                    UltraUi.glass(g, cx, cy, chip.w(), chip.h(), 2.5F, 208);
                    for (int ln = 0; ln < chip.lines().size(); ln++) {
                        // Line offsets shrink with scale, so at 0.75 the first line sits 2 pixels
                        // into the capsule; each further line is 8 pixels lower.
                        HudDraw.line(g, font, chip.lines().get(ln), cx + 4, cy + 5F - 4F * chip.scale() + ln * 8,
                                chip.scale(), 0xFFFFD35A);
                    }
                }

                // Progress bar in the accent colour.
                if (notice.progress() >= 0F) {
                    // The bar spans the text column and is 4 pixels tall.
                    UltraUi.bar(g, x + TEXT_LEFT, y + card.barTop, TEXT_ROOM, 4, notice.progress(),
                            0xff000000 | notice.accent());
                }
            });
        } finally {
            UltraUi.popPalette();
        }
        // The colour is reset to opaque and the pose popped, so later drawing is neither faded nor
        // shifted.
        g.m_280262_();
        g.m_280246_(1f, 1f, 1f, 1f);
        g.m_280168_().m_85849_();
    }

    // ------------------------------------------------------------------
    // Overlay registration.
    // ------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NoticesOverlay {
        private NoticesOverlay() {}

        /** Draws the banners and then the cards above every other overlay. */
        @SubscribeEvent
        public static void registerNotices(RegisterGuiOverlaysEvent event) {
            // The overlay is registered above all others, so cards paint over the rest of the HUD.
            event.registerAboveAll("ultra_notices", (gui, g, pt, w, h) -> {
                // Nothing draws without a player, with the HUD hidden, or under a covering menu.
                Minecraft mc = Minecraft.m_91087_();
                // These checks mirror the ones in onFrameStart, so a stale PLACED list is never
                // painted under a menu.
                if (mc.f_91074_ == null || HudLayout.hiddenByKeys() || HudGate.covers(mc.f_91080_)) return;
                // Banners paint first, so cards draw on top of them.
                MomentBanner.draw(g, mc.f_91062_, WorldEventHud.plateUp());
                draw(g);
            });
        }
    }
}

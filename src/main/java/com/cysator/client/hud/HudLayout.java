/*
 * Shares out the screen among HUD elements drawn each frame, keeping running claims in static
 * fields that onFrameStart resets before every GUI render. An element asks for a place (topSlot,
 * topBand, rightTop, rightRoom), draws there, and then records what it took through used,
 * usedRight, centreReach, bannerBand or lowReach. The "Now" accumulators gather this frame's
 * footprints and are promoted to the plain fields at the next frame start, so any check against
 * another stack reads last frame's finished picture. The right column's start eases toward a floor
 * set by toasts, effects and the raid panel, and the DMZ quest tracker is shifted down below that
 * column before it claims its own extent.
 */
package com.cysator.client.hud;

import com.butterjaffa.noeabosses.client.raid.RaidClient;
import com.cysator.UltraClientConfig;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The right and top HUD stacks. Everything in them fights for the same bit of
 * screen, so rather than each element placing itself, every element takes the
 * next free slot and records how much room it used.
 *
 * <p>Arrangement of the right column follows the {@code arrangeRightHud} config
 * switch. With it on, blocks queue beneath whatever is already above. With it
 * off the anchored positions stand.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class HudLayout {

    /**
     * Static-only holder; never instantiated.
     */
    private HudLayout() {}

    /** Where the top stack starts before anything has queued. */
    private static final int TOP = 4;

    /** Where the right stack starts with nothing queued under it. */
    private static final int RIGHT_FLOOR = 36;

    /** Gap kept between queued blocks. */
    private static final int RIGHT_GAP = 3;

    /** Room kept free above the bottom edge of the screen for the hotbar area. */
    private static final int BOTTOM_KEPT = 44;

    /** Overlay id of DragonMineZ's tracked-quest HUD. */
    private static final ResourceLocation DMZ_TRACKER =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "tracked_quest_hud");

    /**
     * Running bottom of the top stack this frame. It is reset to TOP at each frame start and only
     * raised after that, by used and by boss bars.
     */
    private static int nextTop = TOP;
    // The right floor eases toward its target instead of snapping.
    private static int nextRight = RIGHT_FLOOR;
    /**
     * Kept as a float so the easing in onFrameStart can move it by fractions of a pixel across
     * frames; nextRight starts each frame at its rounded value.
     */
    private static float rightStart = RIGHT_FLOOR;
    /**
     * Time of the previous frame start. It stays 0 until the first frame, which makes that frame
     * jump straight to its target.
     */
    private static long lastFrame;

    /**
     * How far right and how far down the top-centred blocks reach — the last
     * finished frame's values and this frame's running ones.
     */
    private static int reachRight, reachBottom;
    private static int reachRightNow, reachBottomNow;

    /**
     * The footprint of the blocks claimed on the right column with a known shape
     * — the last finished frame's values and this frame's running ones.
     */
    private static int columnLeft = Integer.MAX_VALUE, columnTop = Integer.MAX_VALUE, columnBottom;
    /**
     * The MAX_VALUE starts let the first usedRight call's min take its own left and top. A
     * columnBottom of 0 marks "nothing claimed", which topSlot and rightLimit check.
     */
    private static int columnLeftNow = Integer.MAX_VALUE, columnTopNow = Integer.MAX_VALUE, columnBottomNow;

    /** Whether this frame's DMZ tracker is being drawn out of the way, and how far. */
    private static boolean dmzBoxMoved;
    private static int dmzBoxShift;

    /** ToastComponent's BitSet of occupied slots, found by type and read reflectively. */
    private static Field toastSlots;
    /**
     * Set on the first lookup so the field scan runs only once, even when no BitSet field is
     * found.
     */
    private static boolean toastSlotsLooked;
    // How far right and down the DMZ bars in the top-left corner reach, worked
    // out once a frame; 0 when they are not shown there.
    private static int barsRight, barsBottom;
    // Number of toast slots in use.
    private static int toastsUp;

    /** Where the top stack ended last frame. */
    private static int lastTop = TOP;

    /**
     * The vertical band the top banner paints into — the last finished frame's
     * values and this frame's running ones.
     */
    private static int bandTop, bandBottom;
    /**
     * A band of 0 and 0 means none is registered yet; bannerBand relies on that to take the first
     * top outright.
     */
    private static int bandTopNow, bandBottomNow;

    // How far right and from which top the lower systems' footprint reaches —
    // the last finished frame's values and this frame's running ones.
    private static int lowRight, lowTop;
    /**
     * A lowTopNow of 0 likewise marks that no footprint is registered yet (see lowReach).
     */
    private static int lowRightNow, lowTopNow;

    /**
     * Order matters here: each accumulator is copied to its finished field before it is zeroed,
     * and every claim made after this handler counts toward the new frame.
     */
    @SubscribeEvent
    public static void onFrameStart(RenderGuiEvent.Pre event) {
        // Promote last frame's finished footprints and clear the accumulators,
        // then take the next frame's starting points.
        lastTop = nextTop;
        bandTop = bandTopNow;
        bandBottom = bandBottomNow;
        bandTopNow = bandBottomNow = 0;
        nextTop = TOP;
        // Cleared so a tracker push left without its matching pop in the last frame cannot trigger
        // a pop now.
        dmzBoxMoved = false;
        reachRight = reachRightNow;
        reachBottom = reachBottomNow;
        reachRightNow = reachBottomNow = 0;
        lowRight = lowRightNow;
        lowTop = lowTopNow;
        lowRightNow = lowTopNow = 0;
        columnLeft = columnLeftNow;
        columnTop = columnTopNow;
        columnBottom = columnBottomNow;
        columnLeftNow = Integer.MAX_VALUE;
        columnTopNow = Integer.MAX_VALUE;
        columnBottomNow = 0;
        // Taken from this frame's toasts, effects and raid panel.
        int wanted = rightFloor();
        long now = System.nanoTime();
        // The first frame has nothing to ease from, so it lands on target.
        float seconds = lastFrame == 0 ? 1f : Math.min(1f, (now - lastFrame) / 1.0E9f);
        lastFrame = now;
        // The step is the frame gap times 14, capped at 1. At 60 fps the gap is about 0.0167 s, so
        // the step is about 0.23 and each frame closes about 23% of the remaining distance.
        float step = Math.min(1f, seconds * 14f);
        // Example: with a target of 54 and rightStart at 36, this step moves rightStart to about
        // 40.2, and the rising rule below then lifts it to 48. A fall from 54 to 36 eases down
        // without any such limit.
        rightStart += (wanted - rightStart) * step;
        // Snaps once within half a pixel, so the float does not creep toward the target forever.
        if (Math.abs(wanted - rightStart) < 0.5f) rightStart = wanted;
        // While rising, the floor never lags its target by more than 6px.
        if (wanted > rightStart) rightStart = Math.max(rightStart, wanted - 6f);
        nextRight = Math.round(rightStart);
        // Runs every frame so the corner bars and toast count that topSlot and topBand read are
        // fresh.
        measureTop(Minecraft.m_91087_());
    }

    /**
     * The fields are zeroed first, so an early return or a failure leaves no reservation.
     */
    private static void measureTop(Minecraft mc) {
        barsRight = 0;
        barsBottom = 0;
        toastsUp = 0;
        // With no player there is no stats capability to query, and toasts stay at 0 as well.
        if (mc.f_91074_ == null) return;
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        try {
            // What this player gets: 1 = the Xenoverse bars, 2 = the Saiyan
            // variant (whose bars run lower), 0 = no character yet.
            GeneralUserConfig cfg = ConfigManager.getUserConfig();
            int kind = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                    .map(d -> !d.getStatus().isHasCreatedCharacter() ? 0
                            : String.valueOf(d.getCharacter().getRaceName()).toLowerCase(Locale.ROOT)
                                    .contains("saiyan") ? 2 : 1)
                    .orElse(0);
            // Only the non-alternative HUD draws the card measured here.
            if (kind > 0 && !cfg.getAlternativeHud()) {
                // The scale is capped so the card never takes more than half the
                // screen width; only a card sitting in the top-left corner counts.
                float scale = Math.min(2.25f * cfg.getXenoverseHudScale().floatValue(), (w * 0.5f) / 184f);
                int px = cfg.getXenoverseHudPosX(), py = cfg.getXenoverseHudPosY();
                // A card anchored outside the left third or the top quarter reserves nothing.
                // Example: width 854 with scale setting 1 gives min(2.25, 427/184 ≈ 2.32) = 2.25.
                // At px 4 and py 4 with kind 1, the bars reach ceil(4 + 173·2.25) = 394 to the
                // right and ceil(4 + 38·2.25) = 90 down.
                if (px < w / 3 && py < h / 4) {
                    barsRight = (int) Math.ceil(px + 173f * scale);
                    barsBottom = (int) Math.ceil(py + (kind == 2 ? 44f : 38f) * scale);
                }
            }
        } catch (Throwable ignored) {
            // Position unknown — no reservation rather than a wrong one, and the
            // next frame tries again.
        }
        // Sits outside the try, so toasts are still counted when the stats lookup throws.
        toastsUp = toastSlots(mc);
    }

    /** How far right the top-left HUD bars reach this frame, 0 if none is up. */
    public static int barsRight() { return barsRight; }

    /** How far down the top-left HUD bars run this frame, 0 if none is up. */
    public static int barsBottom() { return barsBottom; }

    /** The number of toast slots in use this frame. */
    public static int toastsUp() { return toastsUp; }

    /**
     * Where the next block of the top-centred stack goes, as worked out by
     * {@code TopRule}; index 1 of the result is its y.
     */
    public static int[] topSlot(int screenWidth, int width, int height) {
        // The least width defaults to the full width.
        return topSlot(screenWidth, width, width, height);
    }

    /**
     * As {@link #topSlot(int, int, int)} with a separate least width handed to
     * the placement rule.
     */
    public static int[] topSlot(int screenWidth, int width, int least, int height) {
        // Keep clear of the right column when it is arranged and has something in it.
        int up = arranging() && columnBottom > 0 ? columnLeft : Integer.MAX_VALUE;
        // TopRule.slot receives the stack's running top plus every obstacle. Here xy[0] plus xy[2]
        // is recorded as the block's right reach.
        int[] xy = TopRule.slot(screenWidth, width, least, height, nextTop, barsRight, barsBottom, toastsUp, up);
        // The next topSlot then starts at least 2px below this block, and the block's reach lets
        // the right column avoid it next frame.
        used(xy[1] + height);
        centreReach(xy[0] + xy[2], xy[1] + height);
        return xy;
    }

    /**
     * Places a centred band below the top stack, the corner bars and the toasts,
     * and records it as the banner band and as reach of the top-centred blocks.
     */
    public static int topBand(int screenWidth, int width, int height, int wanted) {
        // Starts from topReached, the larger of this frame's and last frame's stack bottom, so the
        // band does not jump upward on frames where the upper blocks have not drawn yet.
        int y = TopRule.band(screenWidth, width, wanted, topReached() + RIGHT_GAP,
                barsRight, barsBottom, toastsUp);
        int x0 = (screenWidth - width) / 2, x1 = x0 + width;
        // The band is recorded with 2px padding on each side; clearOfBanner reads it next frame.
        bannerBand(y - 2, y + height + 2);
        // x1 + RIGHT_GAP is recorded as the reach, so right-column blocks keep the gap from the
        // band too.
        centreReach(x1 + RIGHT_GAP, y + height + 2);
        return y;
    }

    /**
     * The left edge an element on rows {@code y0..y1} must keep to stay clear of
     * the top-left bars; 0 when nothing is in the way.
     */
    public static int leftLimit(int y0, int y1) {
        // The bars are treated as starting at the screen top. Example: with barsRight 394 and
        // barsBottom 90, a row from 80 to 100 gets 397, while a row from 95 to 110 starts at or
        // below 92 and gets 0.
        if (barsRight > 0 && y0 < barsBottom + 2 && y1 >= 0) return barsRight + RIGHT_GAP;
        return 0;
    }

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Only boss bars actually drawn claim space.
        if (!event.isCanceled()) {
            // A drawn boss bar pushes the top stack down to its own y plus the increment.
            nextTop = Math.max(nextTop, event.getY() + event.getIncrement());
        }
    }

    /** Whether the HUD is hidden by the debug screen, F1, or the gate. */
    public static boolean hidden() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_ || !HudGate.visible();
    }

    /** Whether the player hid the HUD with the debug screen or F1, regardless of the gate. */
    public static boolean hiddenByKeys() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_;
    }

    /** Draws an element in a UI batch unless the HUD is hidden. */
    public static void draw(GuiGraphics g, Runnable element) {
        if (!hidden()) UltraUi.batch(g, element);
    }

    public static int top() { return nextTop; }

    public static void used(int bottom) {
        // Leaves a 2px gap under the block. Taking the max means an element drawn higher than the
        // current bottom never pulls the stack back up.
        nextTop = Math.max(nextTop, bottom + 2);
    }

    /** How far down the top stack has reached, this frame or the last. */
    public static int topReached() { return Math.max(nextTop, lastTop); }

    /** Registers the vertical band the top banner paints into this frame. */
    public static void bannerBand(int top, int bottom) {
        // The first call in a frame (both values still 0) takes top outright; later calls widen
        // the band to the union.
        bandTopNow = bandTopNow == 0 && bandBottomNow == 0 ? top : Math.min(bandTopNow, top);
        bandBottomNow = Math.max(bandBottomNow, bottom);
    }

    /** Moves a row that would overlap last frame's banner band to just below it. */
    public static int clearOfBanner(int y, int height) {
        // Uses last frame's band. An empty band (bottom not above top) moves nothing. Example:
        // with a band of 20..40, a row at 30 with height 10 moves to 42.
        if (bandBottom > bandTop && y < bandBottom && y + height > bandTop) return bandBottom + 2;
        return y;
    }

    /** Top of the next free slot on the right edge. */
    public static int rightTop() { return nextRight; }

    /**
     * The same, for a block whose left edge is at {@code left}: a block reaching
     * under the top-centred blocks starts below them.
     */
    public static int rightTop(int left) {
        // Only a block whose left edge falls under the centred blocks' reach plus the gap is
        // pushed below them; a block wholly to the right keeps the column's running top. The reach
        // values are last frame's.
        if (arranging() && reachBottom > 0 && left < reachRight + RIGHT_GAP) {
            return Math.max(nextRight, reachBottom + RIGHT_GAP);
        }
        return nextRight;
    }

    /** Claims the right column down to {@code bottom}. */
    public static void usedRight(int bottom) {
        // Keeps RIGHT_GAP below each claim; taking the max stops the column from moving up.
        nextRight = Math.max(nextRight, bottom + RIGHT_GAP);
    }

    /** Claims the right column down to {@code bottom} and records the block's footprint. */
    public static void usedRight(int left, int top, int bottom) {
        usedRight(bottom);
        // The footprint is the union of all blocks claimed this frame and becomes readable after
        // the next frame start.
        columnLeftNow = Math.min(columnLeftNow, left);
        columnTopNow = Math.min(columnTopNow, top);
        columnBottomNow = Math.max(columnBottomNow, bottom);
    }

    /** Registers how far right and down a top-centred block reaches this frame. */
    public static void centreReach(int right, int bottom) {
        reachRightNow = Math.max(reachRightNow, right);
        reachBottomNow = Math.max(reachBottomNow, bottom);
    }

    /**
     * The rightmost x left of the arranged right column's footprint; the screen
     * width when nothing is there.
     */
    public static int rightLimit(int screenWidth) {
        // A columnBottom of 0 means nothing was claimed last frame. The extra -1 keeps one pixel
        // beyond the gap; for example, a columnLeft of 700 gives 696.
        if (arranging() && columnBottom > 0 && columnLeft < screenWidth) {
            return Math.max(0, columnLeft - RIGHT_GAP - 1);
        }
        return screenWidth;
    }

    /**
     * As {@link #rightLimit(int)}, but only when the column's footprint overlaps
     * rows {@code y0..y1}.
     */
    public static int rightLimit(int y0, int y1, int screenWidth) {
        // Both ends of the row overlap test are inclusive.
        if (arranging() && columnBottom > 0 && columnLeft < screenWidth
                && y1 >= columnTop && y0 <= columnBottom) {
            return Math.max(0, columnLeft - RIGHT_GAP - 1);
        }
        return screenWidth;
    }

    /** The eased floor the right column starts from this frame. */
    public static int rightStart() { return Math.round(rightStart); }

    /** Room left on the right column above the kept bottom area. */
    public static int rightRoom(int screenHeight) {
        // Example: with screen height 480 and nextRight 60, the room is 480 - 44 - 60 = 376.
        return Math.max(0, screenHeight - BOTTOM_KEPT - nextRight);
    }

    /**
     * Room for one more block from the right column whose left edge is at
     * {@code left}, stopping above the lower systems' footprint when it lies
     * under that block.
     */
    public static int rightRoom(int left, int screenHeight) {
        int floor = screenHeight - BOTTOM_KEPT;
        // The floor rises to the lower footprint's top minus the gap only when this block's left
        // edge lies left of that footprint's reach. Room is measured from rightTop(left), so a
        // block under the centred stack loses that space as well.
        if (arranging() && lowTop > 0 && left < lowRight + RIGHT_GAP) {
            floor = Math.min(floor, lowTop - RIGHT_GAP);
        }
        return Math.max(0, floor - rightTop(left));
    }

    /** Registers the lower systems' footprint, which the right column must not stack into. */
    public static void lowReach(int right, int top) {
        lowRightNow = Math.max(lowRightNow, right);
        // The first call takes top outright, and later calls keep the highest top.
        lowTopNow = lowTopNow == 0 ? top : Math.min(lowTopNow, top);
    }

    /** Whether the layout switch is on. */
    public static boolean arranging() {
        return UltraClientConfig.arrangeRightHud();
    }

    /**
     * Where the right stack has to start this frame: below the toasts, the
     * status effect icons and the raid panel when they are up.
     */
    private static int rightFloor() {
        // With arranging off, the fixed floor stands and no toast or effect lookup happens.
        if (!arranging()) return RIGHT_FLOOR;
        Minecraft mc = Minecraft.m_91087_();
        int floor = RIGHT_FLOOR;
        int toasts = toastSlots(mc);
        // One toast would give 32 + 4 = 36, exactly RIGHT_FLOOR, so only two or more toasts can
        // raise the floor; three slots give 100.
        if (toasts > 1) floor = Math.max(floor, toasts * 32 + 4);

        if (mc.f_91074_ != null) {
            boolean good = false, bad = false;
            for (MobEffectInstance e : mc.f_91074_.m_21220_()) {
                // Effects that fail this check are skipped and add no row.
                if (!e.m_19575_()) continue;
                // Effects passing this check mark good; every other effect counts as bad.
                if (e.m_19544_().m_19486_()) good = true;
                else bad = true;
            }
            // Bad effects take two rows, good ones one.
            if (bad) floor = Math.max(floor, 54);
            else if (good) floor = Math.max(floor, 28);
        }
        // Room for the raid panel while it is on screen.
        try {
            // This comes to 50, which is below the 54 that a bad effect needs, so in that case the
            // effect row wins.
            if (RaidClient.visible()) floor = Math.max(floor, 5 * 10);
        } catch (Throwable ignored) {
            // The raid client's absence must not be able to blank the whole HUD.
        }
        return floor;
    }

    /**
     * Returns BitSet.length, the highest set index plus one, so a free slot below a used one still
     * counts; for example, slots 0 and 2 taken give 3.
     */
    private static int toastSlots(Minecraft mc) {
        // ToastComponent keeps its occupied slots in a private BitSet, found here
        // by type rather than by name; 0 when it cannot be read.
        try {
            if (!toastSlotsLooked) {
                // Marked before the scan, so a failed scan is not repeated every frame.
                toastSlotsLooked = true;
                for (Field f : ToastComponent.class.getDeclaredFields()) {
                    if (f.getType() == BitSet.class) { f.setAccessible(true); toastSlots = f; break; }
                }
            }
            if (toastSlots == null || !(toastSlots.get(mc.m_91300_()) instanceof BitSet taken)) return 0;
            return taken.length();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Because toastSlotsLooked stays true, a failed read drops the field for the rest of
            // the session, and the count is always 0 from then on.
            toastSlots = null;
            return 0;
        }
    }

    // --- DMZ's floating quest tracker ---------------------------------------
    // It is drawn at its own anchor. While the right column is arranged, the
    // whole box is shifted down below the column, and its real extent is
    // claimed afterwards.

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeDmzTracker(RenderGuiOverlayEvent.Pre event) {
        // Runs at LOWEST priority so other listeners can cancel first; a canceled overlay or any
        // other overlay leaves the pose untouched.
        if (!DMZ_TRACKER.equals(event.getOverlay().id()) || event.isCanceled()) return;
        if (!arranging()) return;
        GuiGraphics g = event.getGuiGraphics();
        // The box spans the 190px left of the right edge and starts at y 10.
        dmzBoxShift = Math.max(0, rightTop(g.m_280182_() - 190) - 10);
        // This push must be popped in afterDmzTracker; dmzBoxMoved pairs the two calls.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, dmzBoxShift, 0);
        dmzBoxMoved = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterDmzTracker(RenderGuiOverlayEvent.Post event) {
        // Runs at HIGHEST priority so the pop happens before other Post listeners draw;
        // dmzBoxMoved prevents a pop without a matching push.
        if (!dmzBoxMoved || !DMZ_TRACKER.equals(event.getOverlay().id())) return;
        dmzBoxMoved = false;
        event.getGuiGraphics().m_280168_().m_85849_();
        // A box that was never drawn must not reserve a column.
        if (DmzTrackerBounds.visible()) {
            // Claims from the box's shifted top down to its reported bottom plus the same shift,
            // so later right-column blocks queue below the moved box.
            usedRight(event.getGuiGraphics().m_280182_() - 190, 10 + dmzBoxShift,
                    DmzTrackerBounds.bottom() + dmzBoxShift);
        }
    }
}

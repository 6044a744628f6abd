/*
 * Draws restyled replacements for three client HUD layers (the technique hotbar rows, the
 * technique charge bar and the beam clash meter) and hides the originals while the look is
 * enabled. The nested registrar adds three overlays that each run their plate through draw. draw
 * checks the shared active test, brackets the plate in a palette push and pop, and on any runtime
 * or linkage error sets the broken latch, which also stops holdBack from cancelling the originals.
 * Each plate reads player stats or clash state, or uses sample data while an unexpired preview
 * names it. Plates are placed clear of the radar box from scanBox by way of clearOfScan. Static
 * fields carry state between frames: per-slot cooldown latches and the eased charge value.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.client.clash.ClientBeamClashState;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Restyles DragonMineZ's technique, charge and beam clash HUD layers: while the look is on, those layers are
 * cancelled and this class draws its own plates in their place, kept clear of Deep Space's radar box.
 * A failure while drawing latches the restyle off, so the original layers come back.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DmzHud {

    /**
     * These ids are compared with each overlay's id in holdBack, and only these three layers are
     * ever cancelled.
     */
    private static final net.minecraft.resources.ResourceLocation DMZ_TECHNIQUES =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "techniquehud");
    private static final net.minecraft.resources.ResourceLocation DMZ_CLASH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "beam_clash_hud");
    private static final net.minecraft.resources.ResourceLocation DMZ_CHARGE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "technique_charge_hud");
    /**
     * Both colours are plain RGB; fill adds the opaque alpha when it uses them.
     */
    private static final int FOE = 0xE0443B;
    private static final int SWEET = 0x38E04B;

    /** Set once a plate throws; from then on the original DragonMineZ layers draw again. */
    private static boolean broken;

    /** Registers the three replacement layers above the vanilla health bar. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlays {
        private Overlays() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Each layer ignores the gui and the partial tick and passes only the screen size to
            // its plate. Because every plate goes through draw, all three share the same gating
            // and failure latch.
            event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "dmzlook_charge",
                    (gui, g, partialTick, sw, sh) -> draw(g, () -> charge(g, sw, sh)));
            event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "dmzlook_techniques",
                    (gui, g, partialTick, sw, sh) -> draw(g, () -> techniques(g, sw, sh)));
            event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "dmzlook_clash",
                    (gui, g, partialTick, sw, sh) -> draw(g, () -> clash(g, sw, sh)));
        }
    }

    /** Draws one plate inside its own palette, latching the restyle off if it fails. */
    private static void draw(GuiGraphics g, Runnable piece) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before the palette push when the restyle is inactive, when one of the tested
        // client fields is null or set, or when HudLayout reports hidden. This way a palette is
        // never pushed without its matching pop.
        if (!active() || mc.f_91074_ == null || mc.f_91066_.f_92062_ || HudLayout.hidden()) return;
        UltraUi.pushPalette();
        // Catching LinkageError as well means a class that fails to load mid-draw also latches the
        // restyle off instead of escaping the overlay. The finally block pops the palette even
        // after a failure, so the pushed palette never carries over into later layers.
        try { piece.run(); } catch (RuntimeException | LinkageError e) { broken = true; DmzLook.failed("a HUD plate", e); }
        finally { UltraUi.popPalette(); }
    }

    private DmzHud() {
    }

    private static boolean active() {
        // Nothing in this class resets broken, so after one failure the restyle stays off and the
        // replaced layers stay visible.
        return !broken && DmzLook.on();
    }

    /** Cancels the DragonMineZ layers this class replaces, while the restyle is active. */
    @SubscribeEvent
    public static void holdBack(RenderGuiOverlayEvent.Pre event) {
        // This uses the same test as draw, so either both replacements and cancellation run, or
        // neither does.
        if (!active()) return;
        net.minecraft.resources.ResourceLocation id = event.getOverlay().id();
        if (DMZ_TECHNIQUES.equals(id) || DMZ_CLASH.equals(id) || DMZ_CHARGE.equals(id)) event.setCanceled(true);
    }

    // --- Preview ---
    private static String preview = "";
    private static long previewUntil;

    /** Shows the named plate with sample data for the given time. */
    public static void preview(String which, int milliseconds) {
        // A null name becomes the empty string, so previewing can call equals safely. A new call
        // replaces any earlier preview, which means only one plate previews at a time.
        preview = which == null ? "" : which;
        // A negative duration is clamped to zero, so the preview has already expired.
        previewUntil = Util.m_137550_() + Math.max(0, milliseconds);
    }

    private static boolean previewing(String which) {
        return preview.equals(which) && Util.m_137550_() < previewUntil;
    }

    // --- The Deep Space radar box clearance reference ---
    /** {x1,y1,x2,y2} of the radar box while a Super Dragon Ball radar is held, otherwise null. */
    public static int[] scanBox(Minecraft mc, int sw, int sh) {
        // Null means no box. Callers then keep their centred position.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return null;
        try {
            // The item lookup sits inside the try, so a missing radar class surfaces as a
            // LinkageError and yields null rather than failing the plate.
            net.minecraft.world.item.Item radar =
                    com.butterjaffa.noeabosses.DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get();
            // The radar counts in either hand.
            if (!mc.f_91074_.m_21205_().m_150930_(radar) && !mc.f_91074_.m_21206_().m_150930_(radar)) return null;
            // The scale is at most 1 and shrinks on screens smaller than 420 by 300. For example,
            // sw 320 and sh 240 give min(0.762, 0.8) = 0.762.
            float f = Math.min(1f, Math.min(sw / 420f, sh / 300f));
            boolean space = mc.f_91073_.m_46472_().equals(com.butterjaffa.noeabosses.DeepSpaceTravel.SPACE);
            // The box bottom is fixed 42 above the screen bottom, and its height is 80 times f
            // normally or 212 times f in space. With sh 240 and f 0.762 outside space: top = 240 -
            // 42 - 60.96 = 137.04 and right = 10 + 144.8 = 154.8, which gives {10, 137, 155, 198}.
            float top = sh - 42 - (space ? (30f + 6f + 176f) * f : (30f + 6f + 44f) * f);
            float right = 10f + 190f * f;
            // In space with the same screen, top would be 36.5, below 66. So it becomes 240 - 42 -
            // 97.5 = 100.5, and right becomes 10 + 292.6 = 302.6.
            if (space && top < 66f) {
                // Too tall for the screen: the box is laid out wider and lower instead.
                top = sh - 42 - 128f * f;
                right = 10f + 384f * f;
            }
            // The left edge is always 10. Top is floored and kept at least 2, and right is rounded
            // up, so the box never under-reports its extent.
            return new int[]{10, Math.max(2, (int) Math.floor(top)), (int) Math.ceil(right), sh - 42};
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Places a width x height panel centred on sw without covering a live scan box. Shift it to the box's
     *  clear side when space permits, else lift it above, else accept the centred result. */
    public static int[] clearOfScan(int[] scan, int sw, int width, int height, int top) {
        int left = (sw - width) / 2;
        // The centred spot is kept when there is no box, when its left edge is at least 6 right of
        // the box's right edge, or when it lies wholly below or above the box vertically.
        if (scan == null || left - 6 >= scan[2] || top >= scan[3] || top + height <= scan[1]) {
            return new int[]{left, top};
        }
        int beside = scan[2] + 8;
        // Beside means 8 right of the box, accepted only with a 4px right margin. For example, box
        // right 155, width 185 and sw 400 give 163 + 185 = 348, which is at most 396, so the
        // result is {163, top}.
        if (beside + width <= sw - 4) return new int[]{beside, top};
        int above = scan[1] - 8 - height;
        // Above means 8 over the box top and must leave 4px at the screen top. Otherwise the
        // centred spot is returned even though it overlaps.
        return above >= 4 ? new int[]{left, above} : new int[]{left, top};
    }

    private static void techniques(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean previewing = previewing("techniques");
        // The first four slots show while the first slot's modifier is held, the last four while the fifth
        // slot's own modifier is held.
        net.minecraftforge.client.settings.KeyModifier first = KeyBinds.TECHNIQUE_SLOTS[0].getKeyModifier();
        net.minecraftforge.client.settings.KeyModifier fifth = KeyBinds.TECHNIQUE_SLOTS[4].getKeyModifier();
        boolean showFirst = KeyBinds.isBarModifierActive(first);
        boolean fifthHeld = KeyBinds.isBarModifierActive(fifth);
        boolean showLast = fifthHeld && fifth != first;
        // Offset 4 shows slots five to eight and 0 shows one to four. When both modifiers are the
        // same key, the first four win. When neither is held and no preview runs, the result is -1
        // and nothing draws.
        int offset = showLast ? 4 : showFirst || previewing ? 0 : fifthHeld ? 4 : -1;
        if (offset < 0) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        // No stats or no created character means no rows at all.
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
        String[] slots = data.getTechniques().getEquippedSlots();
        boolean right = ConfigManager.getUserConfig().getTechniqueHotbarRightSide();
        // The rows are drawn at a fixed 1.5 scale.
        net.minecraft.client.gui.Font font = mc.f_91062_;
        float k = 1.5f;
        // W and H are the screen size in scaled units. For example, sw 427 gives W = 285.
        int W = Math.round(sw / k), H = Math.round(sh / k);
        // Four 13px rows, 34 above the bottom edge.
        int top = H - 34 - 3 * 13 - 13;
        net.minecraft.network.chat.Component[] names = new net.minecraft.network.chat.Component[4];
        net.minecraft.network.chat.Component[] time = new net.minecraft.network.chat.Component[4];
        float[] wait = new float[4];
        int needed = 0;
        for (int i = 0; i < 4; i++) {
            int slotIndex = offset + i;
            // Slots past the end of the equipped array count as empty.
            String id = slotIndex < slots.length ? slots[slotIndex] : null;
            TechniqueData technique = id == null || id.isEmpty() ? null
                    : data.getTechniques().getUnlockedTechniques().get(id);
            int ticks = technique == null ? 0
                    : data.getCooldowns().getCooldown("TechniqueCooldown_" + id);
            // The preview fills only empty slots with sample names. The second row gets 46 ticks
            // so a drain bar shows, and a per-row id keeps the cooldown latch separate for each
            // row.
            if (previewing && technique == null) {
                names[i] = net.minecraft.network.chat.Component.m_237115_("gui.cysator.dmzlook.preview.technique" + (i + 1));
                ticks = i == 1 ? 46 : 0;
                id = "preview_" + i;
            } else if (technique != null) {
                String name = technique.getName();
                // A name containing a dot is treated as a translation key and anything else as
                // literal text. An empty name still gives a non-null component, so the row draws
                // as occupied.
                names[i] = name == null || name.isEmpty() ? net.minecraft.network.chat.Component.m_237119_()
                        : name.contains(".") ? net.minecraft.network.chat.Component.m_237115_(name)
                        : net.minecraft.network.chat.Component.m_237113_(name);
            }
            // This runs for every row, empty ones included, so a slot's latch resets as soon as it
            // empties or its technique changes.
            float sec = cooldownSeconds(slotIndex, id, ticks);
            // Below 0.05s the timer is hidden. wait is the remaining fraction: 1.15s against a
            // latched full of 46 ticks gives 23 / 46 = 0.5.
            if (ticks > 0 && sec > 0.05f) {
                time[i] = net.minecraft.network.chat.Component.m_237113_(String.format(Locale.US, "%.1fs", sec));
                wait[i] = CD_FULL[slotIndex] > 0 ? Mth.m_14036_(sec * 20f / CD_FULL[slotIndex], 0f, 1f) : 0f;
            }
            // The widest row decides the plate width.
            needed = Math.max(needed, (names[i] == null ? 0 : UltraUi.width(font, names[i]))
                    + (time[i] == null ? 0 : 5 + UltraUi.width(font, time[i])));
        }
        // Badge and gaps, the widest row (at least 46), and the far edge.
        int plate = 16 + Math.max(46, needed) + 7;
        // On the left, the rows move beside the scan box, or above it when there is no room beside it.
        int leftBadge = 12;
        int[] scan = right ? null : scanBox(mc, sw, sh);
        // Row bounds are multiplied by k to compare them with the box in screen pixels. The check
        // applies only when the rows overlap the box vertically.
        if (scan != null && (top + 3 * 13 + 13) * k > scan[1] && top * k < scan[3]) {
            // The 3 is added because the panel starts 3 left of the badge, which keeps the panel
            // itself 8px clear of the box.
            int beside = (int) Math.ceil((scan[2] + 8) / k) + 3;
            if ((beside - 3 + plate) * k <= sw - 4) leftBadge = beside;
            else if (scan[1] - 8 - 52f * k >= 4) top = (int) Math.floor((scan[1] - 8) / k) - 52;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(k, k, 1.0f);
        UltraUi.theme(UltraUi.Theme.KI);
        for (int i = 0; i < 4; i++) {
            int y = top + i * 13;
            // On the right, the badge sits 23 scaled units from the right edge and the panel
            // extends leftwards to end 3 past the badge.
            int bx = right ? W - 12 - 11 : leftBadge;
            int px = right ? bx + 11 + 3 - plate : bx - 3;
            boolean cooling = time[i] != null;
            techniqueRow(g, px, y, plate, bx, right, names[i] != null, cooling, wait[i]);
            net.minecraft.network.chat.Component keyName = net.minecraft.network.chat.Component.m_237113_(
                    KeyBinds.TECHNIQUE_SLOTS[offset + i].getKey().m_84875_().getString());
            // The key label is centred in the 11-wide badge.
            UltraUi.plain(g, font, keyName, bx + (11 - UltraUi.width(font, keyName)) / 2 + 1, y + 3, 0xFFFFFFFF);
            if (names[i] != null) {
                // Names grow away from the badge, so on the right side they are right-aligned
                // against it.
                int nameX = right ? bx - 5 - UltraUi.width(font, names[i]) : bx + 11 + 5;
                UltraUi.plain(g, font, names[i], nameX, y + 2, cooling ? 0xFF8A93A6 : 0xFFFFFFFF);
                if (cooling) UltraUi.plain(g, font, time[i],
                        right ? nameX - 5 - UltraUi.width(font, time[i]) : nameX + UltraUi.width(font, names[i]) + 5,
                        y + 2, 0xFFFFD200);
            }
        }
        g.m_280168_().m_85849_();
        // This is reached only after every row drew without throwing.
        DmzLook.hit(DmzLook.Hook.HUD_TECHNIQUES);
    }

    /** One technique row: the glass panel, the key badge, then the cooldown drain. */
    public static void techniqueRow(GuiGraphics g, int px, int y, int plate, int bx,
                                     boolean right, boolean charged, boolean cooling, float wait) {
        UltraUi.batch(g, () -> {
            // The last argument is 208 for rows holding a technique and 144 for empty rows.
            UltraUi.glass(g, px, y, plate, 13, 2.5f, charged ? 208 : 144);
            UltraUi.chip(g, bx, y + 1, 11, 11, !cooling && charged, false);
            if (cooling) {
                // The bar spans the panel minus the badge and margins. For example, plate 69 gives
                // 50.
                int bw = plate - 11 - 8;
                int bx0 = right ? px + 3 : bx + 11 + 3;
                int lit = 0xFF000000 | UltraUi.mix(0xFFD35A, 0xFFFFFF, 0.20f);
                // A dim full-width track is drawn first, then the lit part scaled by wait, so the
                // lit part shrinks as the cooldown runs.
                UltraUi.horizontal(g, bx0, y + 11, bw, 1.0f, 0x60000000, 0x60000000);
                UltraUi.horizontal(g, bx0, y + 11, bw * wait, 1.0f, 0xFFE39A16, lit);
            }
        });
    }

    // Per-slot cooldown latch: keeps the longest tick count seen for the slot's technique as the full length
    // of the drain bar, and counts down locally between server updates.
    private static final int[] CD_TICKS = new int[8];
    /**
     * All four arrays are indexed by absolute slot, 0 to 7.
     */
    private static final int[] CD_FULL = new int[8];
    private static final long[] CD_SEEN = new long[8];
    private static final String[] CD_OF = new String[8];

    private static float cooldownSeconds(int slot, String id, int ticks) {
        long now = System.currentTimeMillis();
        // The latch updates only when the id or the server tick count changes. Between updates,
        // the countdown continues from CD_SEEN using wall time.
        if (!Objects.equals(id, CD_OF[slot]) || ticks != CD_TICKS[slot]) {
            // The full length resets on a new technique, on a larger count, or when the previous
            // count was zero, meaning a fresh cooldown.
            if (!Objects.equals(id, CD_OF[slot]) || ticks > CD_FULL[slot] || CD_TICKS[slot] <= 0) CD_FULL[slot] = ticks;
            CD_OF[slot] = id;
            CD_TICKS[slot] = ticks;
            CD_SEEN[slot] = now;
        }
        // A zero count clears the full length, so the next cooldown latches anew.
        if (ticks <= 0) {
            CD_FULL[slot] = 0;
            return 0f;
        }
        // For example, 40 ticks seen 500ms ago gives 2.0 - 0.5 = 1.5s. The result is never
        // negative.
        return Math.max(0f, ticks / 20f - (now - CD_SEEN[slot]) / 1000f);
    }

    // --- Charge bar: a gentle per-frame ease over the public charge percent ---
    private static float chargeShown;

    private static void charge(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        boolean previewing = previewing("charge");
        float target;
        int colour;
        if (previewing) {
            // A looping ramp from 30% to 170%.
            target = 30f + (Util.m_137550_() % 4000L) / 4000f * 140f;
            colour = 0x4FC3FF;
        } else {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
            if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
            target = data.getTechniques().getTechniqueChargePercent();
            // With no charge and no charging, the eased value resets, so the next charge eases up
            // from 0.
            if (target <= 0f && !data.getTechniques().isTechniqueCharging()) {
                chargeShown = 0f;
                return;
            }
            // Only held-charge ki attacks get a charge plate; instant casts do not.
            if (!(data.getTechniques().getSelectedTechnique() instanceof KiAttackData kiAttack)
                    || kiAttack.isInstantCast()) return;
            // Alpha is stripped here because callers add it back where needed.
            colour = kiAttack.getColorExterior() & 0x00FFFFFF;
        }
        // The value moves 20% of the gap each frame, so the speed depends on frame rate. From 0
        // toward 100 it goes 20, 36, 48.8, and so on, and it snaps to the target once within 0.3.
        chargeShown = chargeShown + (target - chargeShown) * 0.20f;
        if (Math.abs(chargeShown - target) <= 0.3f) chargeShown = target;
        chargeShown = Mth.m_14036_(chargeShown, 0f, 200f);

        chargePlate(g, mc.f_91062_, sw, sh, chargeShown, colour);
        DmzLook.hit(DmzLook.Hook.HUD_CHARGE);
    }

    /**
     * The charge panel: the bar fills to 100%, beyond that a bright overcharge streak grows up to 175% and the
     * panel turns gold; the label carries the percent. The plate is centred and clear of a live radar box.
     */
    public static void chargePlate(GuiGraphics g, net.minecraft.client.gui.Font font, int sw, int sh, float percent, int colour) {
        int width = 167;
        // The 99.99 threshold lets a float just under 100 still count as full.
        boolean over = percent >= 99.99f;
        float base = Mth.m_14036_(percent / 100f, 0f, 1f);
        // 100% maps to 0 and 175% maps to 1. For example, 137.5% gives 0.5.
        float over01 = Mth.m_14036_((percent - 100f) / 75f, 0f, 1f);
        net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.m_237115_(
                over ? "technique.charge.overcharging" : "technique.charge.charging");
        // The plate is at least 181 wide. A long title widens it, capped at sw - 8 but never below
        // 181.
        int plate = Math.max(width + 14, font == null ? 0 : Math.min(sw - 8, UltraUi.width(font, title) + 20));
        // The 2px margin on each side is included in the width passed in. The bar sits 27 below
        // the panel top.
        int[] at = clearOfScan(scanBox(net.minecraft.client.Minecraft.m_91087_(), sw, sh), sw, plate + 4, 50, sh - 72 - 27 - 2);
        int px = at[0] + 2, y = at[1] + 2 + 27;
        // The 167-wide bar is centred within the plate.
        int x = px + (plate - width) / 2;
        int cx = px + plate / 2;
        // While overcharging, the gold pair replaces the attack colour and its 40% white mix.
        UltraUi.colours(over ? 0xFFD35A : colour, over ? 0xE39A16 : UltraUi.mix(colour, 0xFFFFFF, 0.40f));
        UltraUi.batch(g, () -> {
            UltraUi.plate(g, px, y - 27, plate, 46);
            UltraUi.bar(g, x, y, width, 12, base, 0xFF000000 | colour);
            if (over01 > 0f) {
                // The streak stays inside the bar's 1px border and grows with over01.
                float seg = (width - 2) * over01;
                UltraUi.horizontal(g, x + 1, y + 1, seg, 10f, 0xE0E39A16, 0xF0FFE07A);
                UltraUi.vertical(g, x + 1, y + 1, seg, 4f, 0x70FFFFFF, 0xFFFFFF);
                // A bright tip of at most 2px marks the streak's leading end.
                UltraUi.horizontal(g, x + 1 + Math.max(0f, seg - 2f), y + 1, Math.min(2f, seg), 10f, 0xFFFFFF, 0xE0FFFFFF);
            }
        });
        if (font != null) {
            UltraUi.centered(g, font, title, cx, y - 24, over ? 0xFFFFD200 : 0xFFFFFFFF);
            UltraUi.centered(g, font, net.minecraft.network.chat.Component.m_237113_(Math.round(percent) + "%"), cx, y - 13, over ? 0xFFFFD200 : 0xFFFFFFFF);
        }
    }

    // --- Beam clash tug-of-war meter ---
    private static void clash(GuiGraphics g, int sw, int sh) {
        boolean previewing = previewing("clash");
        if (!previewing && !ClientBeamClashState.isActive()) return;
        // Seconds wrap every 100s, which keeps the float small enough that the sine stays smooth.
        float slow = Util.m_137550_() % 100_000L / 1000f;
        // The preview swings the advantage and the marker on the clock.
        float adv = previewing ? 0.5f + 0.22f * Mth.m_14031_(slow * 1.3f)
                : Mth.m_14036_(ClientBeamClashState.advantage(), 0f, 1f);
        float phase = previewing ? 0.5f + 0.5f * Mth.m_14031_(slow * 2.4f)
                : Mth.m_14036_(ClientBeamClashState.meterPhase(), 0f, 1f);
        // The live values are clamped to 0 to 1, so the track positions below stay inside the
        // 208px track.
        float lo = previewing ? 0.56f : Mth.m_14036_(ClientBeamClashState.sweetLow(), 0f, 1f);
        float hi = previewing ? 0.72f : Mth.m_14036_(ClientBeamClashState.sweetHigh(), 0f, 1f);
        int beam = previewing ? 0x4FC3FF : ClientBeamClashState.beamColor() & 0x00FFFFFF;

        clashPlate(g, Minecraft.m_91087_().f_91062_, sw, sh, adv, phase, lo, hi, beam);
        DmzLook.hit(DmzLook.Hook.HUD_CLASH);
    }

    /** The clash panel, placed near the bottom centre and clear of a live radar box. */
    public static void clashPlate(GuiGraphics g, net.minecraft.client.gui.Font font, int sw, int sh, float adv, float phase, float lo, float hi, int beam) {
        int plateW = 256;
        int plateH = 92;
        // The panel top defaults to 118 above the screen bottom.
        int y0 = sh - 84 - 34;
        int[] at = clearOfScan(scanBox(Minecraft.m_91087_(), sw, sh), sw, plateW, plateH, y0);
        // The 6px offset centres the 244-wide pane within the 256-wide slot that was cleared.
        clashPlateAt(g, font, at[0] + 6, at[1], adv, phase, lo, hi, beam);
    }

    /**
     * The clash panel at a given origin. The upper track is the tug-of-war: own beam colour up to the
     * advantage, the opponent's side in FOE. The lower track is the timing meter: the sweet zone in SWEET and
     * the moving marker, which turns white and glows while inside the zone.
     */
    public static void clashPlateAt(GuiGraphics g, net.minecraft.client.gui.Font font, int px, int y0, float adv, float phase, float lo, float hi, int beam) {
        // cx is the centre of the 244-wide pane.
        int cx  = px + 122;
        int by1 = 24, by2 = 52;     // track tops below the panel's top
        int trackX = px + 18, trackW = 208, trackH = 16;
        // For example, adv 0.5 gives 104, so the seam sits mid-track.
        int me = Math.round(trackW * adv);
        int zone1 = Math.round(trackW * lo);
        int zone2 = Math.round(trackW * hi);
        int mx2  = trackX + Math.round(trackW * phase);
        // Both zone bounds are inclusive.
        boolean looted = phase >= lo && phase <= hi;

        UltraUi.colours(beam, UltraUi.mix(beam, 0xFFFFFF, 0.40f));
        UltraUi.batch(g, () -> {
            // The tug-of-war: own side, opponent's side, and a bright seam where they meet.
            UltraUi.pane(g, px, y0, 244, 84);
            track(g, trackX, y0 + by1, trackW, trackH, beam);
            // Own side runs from the inner border to the seam and the opponent's from the seam to
            // the inner right edge. The max calls keep widths non-negative at advantage 0 or 1.
            fill(g, trackX + 1, y0 + by1 + 1, Math.max(0, me - 1), trackH - 2, beam, true);
            fill(g, trackX + me, y0 + by1 + 1, Math.max(0, trackW - 1 - me), trackH - 2, FOE, false);
            UltraUi.glow(g, trackX + me, y0 + by1 + 1 + (trackH - 2) / 2f, 13f, 0x70FFFFFF);
            // The 2px seam is centred on the meeting point and overhangs the track by 2 above and
            // below.
            UltraUi.vertical(g, trackX + me - 1, y0 + by1 - 2, 2f, trackH + 4f, 0xFFFFFFFF, 0xFFFFFFFF);
            // The timing meter: the sweet zone with its edges.
            track(g, trackX, y0 + by2, trackW, trackH, beam);
            fill(g, trackX + zone1, y0 + by2 + 1, Math.max(0, zone2 - zone1), trackH - 2, SWEET, true);
            UltraUi.vertical(g, trackX + zone1, y0 + by2, 1f, trackH, 0xFFB8FFC2, 0xFF38E04B);
            UltraUi.vertical(g, trackX + zone2 - 1, y0 + by2, 1f, trackH, 0xFFB8FFC2, 0xFF38E04B);
            // The marker: a downward arrow and a line, white inside the zone.
            int mark = looted ? 0xFFFFFFFF : 0xFF000000 | UltraUi.mix(beam, 0xFFFFFF, 0.35f);
            // The arrow is 11 wide, from 7.5 to 1.5 above the track. The last two points coincide
            // at its tip.
            UltraUi.shape(g, mx2 - 5.5f, y0 + by2 - 7.5f, mark, mx2 + 5.5f, y0 + by2 - 7.5f, mark,
                    mx2, y0 + by2 - 1.5f, 0xFF000000 | beam, mx2, y0 + by2 - 1.5f, 0xFF000000 | beam);
            UltraUi.vertical(g, mx2 - 0.5f, y0 + by2 - 2, 1f, trackH + 4f, 0xFFFFFFFF, 0xFFFFFFFF);
            // The glow shows only while the marker is inside the zone.
            if (looted) UltraUi.glow(g, mx2, y0 + by2 + trackH / 2f, trackH * 0.75f, 0x7038E04B);
        });
        if (font != null) {
            UltraUi.centered(g, font, net.minecraft.network.chat.Component.m_237115_("hud.dragonminez.beam_clash_title"),
                    cx, y0 + 6, 0xFFFFD35A);
            // Role labels above the tug-of-war: own at the left end, the opponent's at the right end.
            UltraUi.text(g, font, net.minecraft.network.chat.Component.m_237115_("hud.cysator.dmzlook.clash.you"),
                    trackX, y0 + by1 - 10, 0xFF000000 | UltraUi.mix(beam, 0xFFFFFF, 0.45f));
            net.minecraft.network.chat.Component foe = net.minecraft.network.chat.Component.m_237115_("hud.cysator.dmzlook.clash.foe");
            // The foe label is right-aligned to the track's end.
            UltraUi.text(g, font, foe, trackX + trackW - UltraUi.width(font, foe), y0 + by1 - 10, 0xFFFF6B61);
            // A hint wider than 232px is squeezed horizontally around its centre.
            net.minecraft.network.chat.Component hint = net.minecraft.network.chat.Component.m_237115_("hud.dragonminez.beam_clash_hint");
            int hw = UltraUi.width(font, hint);
            if (hw <= 232) UltraUi.centered(g, font, hint, cx, y0 + by2 + 20, 0xFFB9C7D6);
            else {
                // For example, a 290px hint gets a factor of 232 / 290 = 0.8. It is drawn at 0
                // after the shift, so it shrinks around cx.
                float hs = 232f / hw;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(cx, y0 + by2 + 20f, 0f);
                g.m_280168_().m_85841_(hs, 1f, 1f);
                UltraUi.centered(g, font, hint, 0, 0, 0xFFB9C7D6);
                g.m_280168_().m_85849_();
            }
        }
    }

    /** One clash track: a dark outer edge, a dark inner body and a 1px frame tinted by the accent. */
    private static void track(GuiGraphics g, int x, int y, int w, int h, int accent) {
        UltraUi.vertical(g, x, y, w, h, 0xFF05070C, 0xFF05070C);
        UltraUi.vertical(g, x + 1, y + 1, w - 2, h - 2, 0xFF121722, 0xFF0A0D14);
        // The frame has alpha 176 and mixes the accent with a dark grey.
        int frame = UltraUi.argb(176, UltraUi.mix(accent, 0x2A3140, 0.55f));
        UltraUi.horizontal(g, x, y, w, 1f, frame, frame);
        UltraUi.horizontal(g, x, y + h - 1, w, 1f, frame, frame);
        UltraUi.vertical(g, x, y, 1f, h, frame, frame);
        UltraUi.vertical(g, x + w - 1, y, 1f, h, frame, frame);
    }

    /** A filled track segment: a dark-to-bright horizontal gradient with a white sheen on its upper part. */
    private static void fill(GuiGraphics g, int x, int y, int w, int h, int colour, boolean toRight) {
        // Zero or negative widths draw nothing.
        if (w <= 0) return;
        int base = 0xFF000000 | UltraUi.mix(colour, 0x000000, 0.45f);
        int top = 0xFF000000 | UltraUi.mix(colour, 0xFFFFFF, 0.15f);
        UltraUi.horizontal(g, x, y, w, h, toRight ? base : top, toRight ? top : base);
        // The sheen covers the top 40% and is at least 1px tall.
        UltraUi.vertical(g, x, y, w, Math.max(1f, h * 0.4f), 0x60FFFFFF, 0xFFFFFF);
    }
}

/*
 * Shows a radial menu of the rows in StaffClient.view(), drawn scaled about the screen centre and
 * popping in over about 160 ms after opening. Each frame the override taking the graphics and
 * cursor position works out the highlighted node (auditHover beats the cursor), plays a pick sound
 * when it changes, and hands that value to the static draw. Draw lays down the ring furniture in
 * one batch, then the nodes, then the centre text via middle and the side card via beside. Every
 * pick goes through choose: it maps the cursor to an index with at, closes the screen, then passes
 * the index and the stored target to StaffInput.chosen. A per-tick check closes the ring once the
 * player stops holding the staff.
 */
package com.cysator.client.staff;

import com.cysator.client.ui.UltraUi;
import com.cysator.net.StaffView;
import com.cysator.sound.UltraSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Radial picker for the angel staff's functions. Hovering a node previews it in the middle disc;
 * clicking, or the key or button that opened the ring, picks. The screen closes itself once the
 * staff is no longer held.
 */
@OnlyIn(Dist.CLIENT)
public class StaffRingScreen extends Screen {

    /** Ring radius, in unscaled ring space. */
    public static final float RADIUS = 64f;

    /** Node disc radius, the middle disc's radius and the outer edge of the hit area. */
    private static final float NODE = 13f, MIDDLE = 24f, OUTSIDE = 98f;

    /**
     * Read from the same clock that render later passes to draw as millis, so the open animation
     * starts at 0 when the screen is built.
     */
    private final long openedAt = Util.m_137550_();
    /**
     * A negative value means no key; the right-button release then picks instead, and the key
     * handler never fires.
     */
    private final int releaseKey;
    /**
     * Only forwarded to StaffInput.chosen with the picked index; nothing else here reads it.
     */
    private final long target;
    /**
     * Starting at -2 means a first frame outside the ring or on the middle disc plays no sound.
     */
    private int hovered = -2; // node under the cursor last frame, so the pick sound plays once per change

    /** Screenshot-audit hook: a node to pin highlighted (beats the cursor), or Integer.MIN_VALUE. */
    public static int auditHover = Integer.MIN_VALUE;

    public StaffRingScreen(int releaseKey, long target) {
        super(Component.m_237115_("gui.cysator.angel_staff.ring"));
        this.releaseKey = releaseKey;
        this.target = target;
    }

    /**
     * Scale that keeps the whole ring inside the window, clamped between half and one and a half
     * times its base size.
     */
    private float scale() {
        // Example: a 427x240 gui gives min(240/250, 427/440) = min(0.96, 0.97) = 0.96; a 960x540
        // gui gives 2.16, which is clamped to 1.5.
        return Math.max(0.5f, Math.min(1.5f, Math.min(f_96544_ / 250f, f_96543_ / 440f)));
    }

    /**
     * Hovered node: -1 for the middle disc, -2 outside the ring or when there are no rows, and
     * 0..count-1 for the nodes around the ring, with node 0 at the top.
     */
    private int at(double mouseX, double mouseY) {
        StaffView view = StaffClient.view();
        float k = scale();
        // Dividing by the same scale that render applies lets the distances be compared with the
        // RADIUS-space constants.
        double dx = (mouseX - f_96543_ / 2.0) / k, dy = (mouseY - f_96544_ / 2.0) / k;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // The middle disc is tested before the view, so -1 comes back even when there are no rows.
        if (dist <= MIDDLE) return -1;
        if (view == null || view.rows().isEmpty() || dist > OUTSIDE) return -2;
        int count = view.rows().size();
        // atan2 counts from +x with y pointing down; adding a quarter turn puts 0 at the top and
        // makes the angle grow clockwise, matching draw's placement of node i at 2πi/count − π/2.
        double angle = Math.atan2(dy, dx) + Math.PI / 2;
        // Rounding to the nearest node gives each node a wedge centred on it, and the double
        // modulo folds negative results into 0..count-1. Example with 4 rows: straight left gives
        // atan2 = π, so 1.5π/2π·4 + 0.5 = 3.5, floor 3, node 3; just up-left of the top gives
        // −0.5, floor −1, folded to 3.
        return (((int) Math.floor(angle / (Math.PI * 2) * count + 0.5)) % count + count) % count;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Any auditHover of -2 or higher, including -1 and -2, replaces the cursor result;
        // Integer.MIN_VALUE falls through to at().
        int now = auditHover >= -2 ? auditHover : at(mouseX, mouseY);
        if (now != hovered) {
            // The sound plays only on entering a node; moving onto the middle disc or outside just
            // records the change.
            if (now >= 0 && f_96541_ != null) f_96541_.m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(UltraSounds.STAFF_PICK.get(), 1.0f, 0.35f));
            this.hovered = now;
        }
        float open = UltraUi.easeOut((Util.m_137550_() - openedAt) / 160f); // open with a pop
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_96543_ / 2f, f_96544_ / 2f, 0);
        float k = scale();
        // The ring grows from 86% to 100% of the window scale as open goes from 0 to 1; z stays at
        // 1.
        g.m_280168_().m_85841_(k * (0.86f + 0.14f * open), k * (0.86f + 0.14f * open), 1);
        // The stored value is passed, not a fresh at() result, so the drawing and the sound always
        // agree.
        draw(g, this.f_96547_, StaffClient.view(), hovered, open, Util.m_137550_());
        g.m_280168_().m_85849_();
    }

    /**
     * Draws the ring around the origin of the current pose.
     */
    public static void draw(GuiGraphics g, Font font, StaffView view, int hovered, float open,
                            long millis) {
        // Each push is matched by a pop, including the early return for an empty view.
        UltraUi.pushPalette();
        UltraUi.theme(UltraUi.Theme.ANGEL);
        int light = StaffLook.light(view);
        // Each furniture colour scales its own alpha by alpha/255, so the ring fades in with open;
        // at open 0.5, alpha is 127 and the backing disc gets 200·127/255 = 99.
        int alpha = (int) (open * 255);
        // Ring furniture, drawn as one batch.
        UltraUi.batch(g, () -> {
            // backing disc, outer halo, rim and track
            StaffGlyphs.arc(g, 0, 0, 0, RADIUS + 26, 0, Math.PI * 2,
                    UltraUi.argb(200 * alpha / 255, 0x070A12), UltraUi.argb(112 * alpha / 255, 0x070A12));
            // The outer colour is a bare RGB value with zero alpha, so the halo fades to nothing
            // at RADIUS + 40.
            StaffGlyphs.arc(g, 0, 0, RADIUS + 26, RADIUS + 40, 0, Math.PI * 2,
                    UltraUi.argb(112 * alpha / 255, 0x070A12), 0x070A12);
            StaffGlyphs.arc(g, 0, 0, RADIUS + 25, RADIUS + 26, 0, Math.PI * 2,
                    UltraUi.argb(144 * alpha / 255, UltraUi.mix(light, 0xFFFFFF, 0.30f)), UltraUi.argb(48 * alpha / 255, light));
            StaffGlyphs.arc(g, 0, 0, RADIUS - 0.5f, RADIUS + 0.5f, 0, Math.PI * 2,
                    UltraUi.argb(80 * alpha / 255, light), UltraUi.argb(80 * alpha / 255, light));
            // inner ring
            StaffGlyphs.arc(g, 0, 0, 45f, 46f, 0, Math.PI * 2,
                    UltraUi.argb(56 * alpha / 255, 0xFFD35A), UltraUi.argb(56 * alpha / 255, 0xFFD35A));
            // four gold markers on the rim
            int guide = UltraUi.argb(208 * alpha / 255, 0xF1CF7A);
            for (int i = 0; i < 4; i++) {
                // The markers sit at 45°, 135°, 225° and 315°, between the node directions for
                // four rows, each as a ±0.20 rad arc piece plus a small diamond.
                double a = Math.PI / 2 * i + Math.PI / 4;
                float gr = RADIUS + 25.5f;
                float gx = (float) Math.cos(a) * gr, gy = (float) Math.sin(a) * gr;
                StaffGlyphs.arc(g, 0, 0, gr - 1, gr + 1, a - 0.20, a + 0.20, guide, guide);
                UltraUi.shape(g, gx, gy - 3, UltraUi.argb(alpha, 0xFFFFFF),
                        gx + 3, gy, UltraUi.argb(alpha, UltraUi.mix(light, 0xFFFFFF, 0.4f)),
                        gx, gy + 3, UltraUi.argb(alpha, light),
                        gx - 3, gy, UltraUi.argb(alpha, UltraUi.mix(light, 0xFFFFFF, 0.4f)));
            }
            // The highlight arc makes one full turn every 9 s and spans 0.70 rad.
            double sweep = ((millis % 9000L) / 9000.0) * Math.PI * 2;
            StaffGlyphs.arc(g, 0, 0, RADIUS + 24.5f, RADIUS + 26.5f, sweep, sweep + 0.70,
                    UltraUi.argb(0, 0xFFFFFF), UltraUi.argb(176 * alpha / 255, 0xFFFFFF));
        });

        // With no view or no rows, only the waiting text replaces the nodes; the furniture above
        // is still drawn.
        if (view == null || view.rows().isEmpty()) {
            UltraUi.centered(g, font, Component.m_237115_("gui.cysator.angel_staff.ring_waiting"), 0, -4, 0xFF95A1B8);
            UltraUi.popPalette();
            return;
        }
        List<StaffView.Row> rows = view.rows();
        int count = rows.size();
        for (int i = 0; i < count; i++) {
            StaffView.Row sr = rows.get(i);
            double angle = Math.PI * 2 * i / count - Math.PI / 2;
            // Nodes slide out from 60% to 100% of RADIUS as open rises, and the highlighted one is
            // 2.5 units larger.
            float reach = RADIUS * (0.60f + 0.40f * open), r = i == hovered ? NODE + 2.5f : NODE;
            float x = (float) Math.cos(angle) * reach, y = (float) Math.sin(angle) * reach;
            boolean onIt = i == hovered;
            // Locked rows always get a zero cooldown share, whatever StaffClient holds for them.
            float share = sr.unlocked() ? StaffClient.cooldownShare(sr) : 0f;
            // The connector runs from radius 47, just outside the inner ring at 45–46, to the near
            // edge of the highlighted disc.
            if (onIt) UltraUi.line(g, (float) Math.cos(angle) * 47f, (float) Math.sin(angle) * 47f,
                    (float) Math.cos(angle) * (reach - r), (float) Math.sin(angle) * (reach - r),
                    1f, UltraUi.argb(48, light), UltraUi.argb(224, UltraUi.mix(light, 0xFFFFFF, 0.5f)));
            StaffGlyphs.disc(g, x, y, r, light, onIt, onIt && sr.unlocked() && sr.usable(), !sr.unlocked(), share);
            StaffGlyphs.draw(g, sr.id(), x, y, r * 0.56f, light, !sr.unlocked() || !sr.usable());
            if (!sr.unlocked()) StaffGlyphs.lock(g, x + r * 0.62f, y + r * 0.56f, 3.4f);
            else {
                // Example of the rounding below: 21 ticks gives (21+19)/20 = 2, and 20 ticks gives
                // 1.
                int remaining = StaffClient.cooldownLeft(sr);
                // ticks left, rounded up to whole seconds
                if (remaining > 0) UltraUi.centered(g, font,
                        Component.m_237113_(String.valueOf((remaining + 19) / 20)),
                        Math.round(x), Math.round(y + r + 2), 0xFF20E0FF);
            }
        }
        middle(g, font, view, hovered, light);
        // The upper bound also guards against an auditHover past the last row.
        if (hovered >= 0 && hovered < count) beside(g, font, rows.get(hovered), alpha);
        UltraUi.popPalette();
    }

    /** Dead centre: default panel title/help, or the highlighted node's preview. */
    private static void middle(GuiGraphics g, Font font, StaffView view, int hovered, int light) {
        // The lines and colors lists stay parallel: add appends one colour for every wrapped line,
        // and the drawing loop indexes both together.
        int w = 80;
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // An index at or past the row count falls to the default branch, the same as -2.
        if (hovered >= 0 && hovered < view.rows().size()) {
            StaffView.Row sr = view.rows().get(hovered);
            add(lines, colors, font, Component.m_237115_("gui.cysator.angel_staff.fn." + sr.id()),
                    w, sr.unlocked() ? 0xFFFFD35A : 0xFF6C7587);
            // The status line takes the first match: locked, then client cooldown seconds, then
            // not-now, otherwise ready.
            int remaining = StaffClient.cooldownLeft(sr);
            if (!sr.unlocked()) add(lines, colors, font,
                    Component.m_237115_("gui.cysator.angel_staff.status_locked"), w, 0xFFFF6B6B);
            else if (remaining > 0) add(lines, colors, font,
                    Component.m_237110_("gui.cysator.angel_staff.seconds",
                            (remaining + 19) / 20), w, 0xFF20E0FF);
            else if (!sr.usable() && sr.cooldownLeft() <= 0) add(lines, colors, font,
                    Component.m_237115_("gui.cysator.angel_staff.ring_not_now"), w, 0xFF20E0FF);
            else add(lines, colors, font, Component.m_237115_("gui.cysator.angel_staff.status_ready"), w, 0xFF74F5A2);
            if (sr.unlocked() && sr.costPct() > 0) add(lines, colors, font,
                    Component.m_237110_("gui.cysator.angel_staff.ring_cost", sr.costPct()), w, 0xFF95A1B8);
        } else {
            add(lines, colors, font, Component.m_237115_("gui.cysator.angel_staff.title"), w, 0xFFFFD35A);
            add(lines, colors, font, Component.m_237110_("gui.cysator.angel_staff.ring_power",
                    view.tier(), 7), w, 0xFF20E0FF);
            // Over the middle disc the third line switches to the page text in white; outside the
            // ring the hint shows in grey.
            add(lines, colors, font, Component.m_237115_(hovered == -1
                    ? "gui.cysator.angel_staff.ring_page" : "gui.cysator.angel_staff.ring_hint"),
                    w, hovered == -1 ? 0xFFFFFFFF : 0xFF95A1B8);
        }
        // Lines are 10 px apart, so starting at −5 per line centres the block vertically; 3 lines
        // run from −15 to +15.
        int y = -lines.size() * 5;
        // The highlight ring at 43–44.5 sits just inside the inner ring at 45.
        if (hovered == -1) UltraUi.round(g, 0, 0, 43f, 44.5f,
                UltraUi.argb(192, UltraUi.mix(light, 0xFFFFFF, 0.5f)), UltraUi.argb(64, light));
        for (int i = 0; i < lines.size(); i++) g.m_280649_(font, lines.get(i),
                -font.m_92724_(lines.get(i)) / 2, y + i * 10, UltraUi.ink(colors.get(i)), true);
    }

    /** A docked detail card for the highlighted node, clear of the hit area. */
    private static void beside(GuiGraphics g, Font font, StaffView.Row sr, int alpha) {
        // In ring space x = 108 puts the card just past the hit area's outer edge at OUTSIDE = 98,
        // and tw leaves 7 px of padding on each side.
        int x = 108, w = 108, tw = w - 14;
        List<FormattedCharSequence> desc = UltraUi.wrap(font,
                Component.m_237115_("gui.cysator.angel_staff.fn." + sr.id() + ".desc"), tw);
        // Locked rows show their requirement, and unusable rows with no client cooldown show the
        // row's status. In every other case there is no state, and the card holds only the
        // description.
        Component state = !sr.unlocked() ? Component.m_237110_("gui.cysator.angel_staff.unlocks_with", sr.requirement())
                : !sr.usable() && StaffClient.cooldownLeft(sr) <= 0 ? sr.status() : null;
        List<FormattedCharSequence> status = state == null ? List.of() : UltraUi.wrap(font, state, tw);
        // Example: 3 description lines plus 1 status line give 8 + 30 + (5 + 10) + 5 = 58, so the
        // card spans y −29 to +29.
        int h = 8 + desc.size() * 10 + (status.isEmpty() ? 0 : 5 + status.size() * 10) + 5;
        int y = -h / 2;
        UltraUi.glass(g, x, y, w, h, 4, Math.min(232, alpha));
        int ty = y + 7;
        for (FormattedCharSequence line : desc) { g.m_280649_(font, line, x + 7, ty, 0xFFD5DCEC, false); ty += 10; }
        if (!status.isEmpty()) {
            // The divider goes 1 px below the last description line, and the status text then
            // starts 5 px lower.
            UltraUi.divider(g, x + 6, ty + 1, w - 12);
            ty += 5;
            for (FormattedCharSequence line : status) {
                g.m_280649_(font, line, x + 7, ty, UltraUi.ink(sr.unlocked() ? 0xFF20E0FF : 0xFFFF6B6B), false);
                ty += 10;
            }
        }
    }

    private static void add(List<FormattedCharSequence> lines, List<Integer> colors, Font font,
                            Component text, int width, int argb) {
        // A text that wraps to nothing adds no lines and no colours, so the two lists stay the
        // same length.
        for (FormattedCharSequence wrapped : UltraUi.wrap(font, text, width)) {
            lines.add(wrapped);
            colors.add(argb);
        }
    }

    /**
     * Every pick resolves the index before closing, and -1 and -2 are forwarded too, so
     * StaffInput.chosen also receives middle and outside picks.
     */
    private void choose(double mouseX, double mouseY) {
        int index = at(mouseX, mouseY);
        m_7379_();
        StaffInput.chosen(index, target);
    }

    /**
     * Without a release key, letting go of the right mouse button picks the node under the cursor.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (releaseKey < 0 && button == 1) {
            choose(mouseX, mouseY);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Click to select the node under the cursor. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any left click picks, even on the middle disc or outside the ring.
        if (button == 0) {
            choose(mouseX, mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** The release key picks the node under the cursor, read from the window in gui coordinates. */
    @Override
    public boolean m_7920_(int key, int scan, int modifiers) {
        if (releaseKey >= 0 && key == releaseKey && f_96541_ != null) {
            // A key event has no cursor, so the window cursor position is scaled by gui size over
            // window size; Math.max(1, …) avoids dividing by zero. Example: x 960 in a 1920-wide
            // window with a gui width of 480 gives 240.
            double x = f_96541_.f_91067_.m_91589_() * f_96543_ / Math.max(1, f_96541_.m_91268_().m_85443_());
            double y = f_96541_.f_91067_.m_91594_() * f_96544_ / Math.max(1, f_96541_.m_91268_().m_85444_());
            choose(x, y);
            return true;
        }
        return super.m_7920_(key, scan, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Closes the ring once the player no longer holds the staff. */
    @Override
    public void m_86600_() {
        Minecraft mc = Minecraft.m_91087_();
        // A missing player closes the ring as well.
        if (mc.f_91074_ == null || !StaffClient.holding(mc.f_91074_)) {
            m_7379_();
        }
    }
}

/*
 * Renders the staff HUD as a Forge overlay above the crosshair. It reads the held staff's view,
 * last action, latest word and gather progress from `StaffClient` and `StaffFxClient` each frame.
 * `draw` lays out an optional gather ring, a cooldown chip beside the crosshair and, below the
 * chip, the word slip. `words` and `slip` wrap and fade the word. `word` routes an arriving word
 * either to the notice stack or to chat, depending on the client config.
 */
package com.cysator.client.staff;

import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudGate;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.notify.ActionBarFit;
import com.cysator.client.notify.Notice;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.StaffView;
import com.cysator.net.StaffWordView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The staff HUD, drawn while a staff is held: the gather ring around the crosshair, the chip of
 * the last used faculty with its cooldown, and the slip carrying the angel's word.
 */
@OnlyIn(Dist.CLIENT)
public final class StaffHud {

    private StaffHud() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        private Overlay() {
        }

        @SubscribeEvent
        public static void registerStaffHud(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "staff_hud",
                    (ForgeGui gui, GuiGraphics g, float partial, int width, int height) -> {
                        // The overlay bails out early when `mc.f_91074_` is null or
                        // `mc.f_91066_.f_92062_` is set. It also bails out when any screen other
                        // than chat is open, when `HudLayout` or `HudGate` hide the HUD, or when
                        // the staff is not held, so an open chat screen still shows the HUD.
                        Minecraft mc = Minecraft.m_91087_();
                        boolean coveredScreen = mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen);
                        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || coveredScreen || HudLayout.hiddenByKeys()
                                || HudGate.covers(mc.f_91080_) || !StaffClient.holding(mc.f_91074_)) return;
                        if (StaffSightClient.showing()) return; // the staff sight draws its own view
                        // The centre is half the overlay's width and height in integer division,
                        // and everything in `draw` is placed relative to it.
                        draw(g, mc.f_91062_, StaffClient.view(), width / 2, height / 2, StaffClient.lastAction(),
                                StaffClient.said(), StaffClient.saidRefusal(), StaffClient.saidAge(),
                                StaffFxClient.gathering());
                    });
        }
    }

    /**
     * @param gathering the summon ritual's progress (0..1) drawn as a ring around the centre, or
     *        negative when no ritual runs ({@link StaffFxClient#gathering})
     */
    public static void draw(GuiGraphics g, Font font, StaffView view, int cx, int cy, String quick,
            Component said, boolean refusal, long saidAge, float gathering) {
        // Returning before `pushPalette` keeps the push and pop balanced when there is no view.
        if (view == null) return;
        UltraUi.pushPalette();
        UltraUi.theme(UltraUi.Theme.ANGEL);
        int light = StaffLook.light(view);
        // The background is a full dim ring from radius 11 to 12. The lit arc is slightly thicker
        // and starts at −π/2. It sweeps 2π·min(1, gathering), so gathering 0.5 sweeps a half turn.
        if (gathering >= 0f) { // the gather ring wears the staff's own light
            float r = 11f;
            UltraUi.batch(g, () -> {
                StaffGlyphs.arc(g, cx, cy, r, r + 1f, 0, Math.PI * 2, 0x50000000, 0x50000000);
                StaffGlyphs.arc(g, cx, cy, r - 0.3f, r + 1.3f, -Math.PI / 2,
                        -Math.PI / 2 + Math.PI * 2 * Math.min(1f, gathering), 0xFF000000 | UltraUi.mix(light, 0xFFFFFF, 0.6f),
                        0xFF000000 | light);
            });
        }
        int fg = g.m_280182_();
        // There is no chip when no action has been used or the view has no row for it.
        StaffView.Row row = quick == null || quick.isEmpty() ? null : view.row(quick);
        int below = cy + 22;
        if (row != null) {
            // The remaining cooldown is divided by 20 and rounded up: 21 gives 2, 20 gives 1, and
            // 1 gives 1. Zero or less shows no figure.
            String wait = StaffClient.cooldownLeft(row) <= 0 ? ""
                    : String.valueOf((StaffClient.cooldownLeft(row) + 19) / 20);
            // The chip's reach from its centre: the disc radius, then the clock figures past it.
            int reach = 24 + (wait.isEmpty() ? 0 : 3 + font.m_92895_(wait));
            // The chip goes right of the crosshair only if its full reach still ends 2 pixels
            // short of `HudLayout`'s right limit for the chip's rows. Otherwise it mirrors to the
            // left, and the figure is right-aligned against the chip.
            boolean rightSide = cx + reach + 2 <= HudLayout.rightLimit(cy + 4, cy + 22, fg);
            float chipX = rightSide ? cx + 16f : cx - 16f;
            float qy = cy + 13f;
            // The disc greys only when the row is locked, while the glyph also greys when the row
            // is unlocked but not usable.
            StaffGlyphs.disc(g, chipX, qy, 7.5f, light, false, false, !row.unlocked(),
                    StaffClient.cooldownShare(row));
            StaffGlyphs.draw(g, row.id(), chipX, qy, 4.2f, light, !row.unlocked() || !row.usable());
            if (!wait.isEmpty()) {
                UltraUi.text(g, font, Component.m_237113_(wait), rightSide ? Math.round(chipX + 10f)
                        : Math.round(chipX - 10f) - font.m_92895_(wait), Math.round(qy - 4f), 0xFF20E0FF);
            }
            // With a chip drawn, the slip moves down 4 pixels to clear it.
            below = cy + 26;
        }
        // The palette is popped before `words`, which pushes and themes its own.
        UltraUi.popPalette();
        // `SLIP_ROWS` is the vertical span checked against the layout's right limit, from 2 pixels
        // above the slip's top downward.
        if (said != null) {
            // the slip's right edge keeps clear of what the HUD layout reserves beside it
            words(g, font, said, refusal, saidAge, cx, below, fg,
                    HudLayout.rightLimit(below - 2, below + SLIP_ROWS, fg), light);
        }
    }

    // ---- the angel's word --------------------------------------------------------------

    private static final int SLIP_ROWS = 59;
    /**
     * `SLIP_WORDS` is the width that `ActionBarFit.slipRoom` is asked to fit the wrapped text
     * into.
     */
    private static final int SLIP_WORDS = 176;

    /** The slip's placement, size and wrapped lines ({@link ActionBarFit}). */
    public record Slip(int left, int width, int height, List<FormattedCharSequence> lines) {
    }

    /** Wrap and centre on {@code cx} as the slip draws it. */
    public static Slip slip(Font font, Component said, int cx, int top, int fg, int limit) {
        // The usable right edge is the nearer of `limit` and `fg`, minus a 2-pixel margin.
        int edge = Math.min(limit, fg) - 2;
        int room = ActionBarFit.slipRoom(cx, SLIP_WORDS, 8, edge);
        List<FormattedCharSequence> lines = UltraUi.wrap(font, said, room);
        int widest = 0;
        for (FormattedCharSequence line : lines) widest = Math.max(widest, font.m_92724_(line));
        // The width is the widest wrapped line plus 16 pixels of padding. The height is 10 per
        // line plus 7, so two lines give 27.
        int width = widest + 16;
        return new Slip(ActionBarFit.slipLeft(cx, width, edge), width,
                lines.size() * 10 + 7, lines);
    }

    public static void words(GuiGraphics g, Font font, Component said, boolean refusal, long age,
            int cx, int top, int screen, int limit, int light) {
        float life = age < 3400 ? 1f : Math.max(0f, (4000 - age) / 600f); // full until 3400 ms, then fades out over 600 ms
        // Past 3400 ms, the alpha falls linearly: at 3700 ms, life is 0.5 and alpha is 128. Once
        // the alpha rounds to 12 or less, from about 3971 ms, nothing is drawn.
        int alpha = Math.round(255 * life);
        if (alpha <= 12) return;
        Slip slip = slip(font, said, cx, top, screen, limit);
        UltraUi.pushPalette();
        UltraUi.theme(UltraUi.Theme.ANGEL);
        // A refusal swaps in fixed warm colours for the glass. Otherwise the glass takes the
        // staff's light and a fixed blue.
        UltraUi.colours(refusal ? 0xFF8A8A : light, refusal ? 0xFFB36B : 0x7FD4FF);
        // The glass is scaled to at most 224 of 255 alpha: full alpha gives 224, and alpha 128
        // gives 112.
        UltraUi.glass(g, slip.left(), top, slip.width(), slip.height(), 3f, alpha * 224 / 255);
        UltraUi.popPalette();
        int ink = refusal ? 0xFFC9C9 : 0xFFFFFF;
        int mid = slip.left() + slip.width() / 2;
        for (int i = 0; i < slip.lines().size(); i++) {
            FormattedCharSequence line = slip.lines().get(i);
            // Each line is centred on the slip's middle, 10 pixels apart and starting 4 below the
            // top. The faded alpha goes into the top byte of the ink colour.
            g.m_280649_(font, line, mid - font.m_92724_(line) / 2, top + 4 + i * 10, alpha << 24 | ink, false);
        }
    }

    /** An arriving word: sender, world and text, as a notice when notices are on, otherwise in chat. */
    public static void word(StaffWordView word) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        Component head = Component.m_237110_("gui.cysator.angel_staff.word_from", word.from(), word.world());
        Component line = Component.m_237113_(word.text());
        if (UltraClientConfig.notices()) {
            // The notice id is built from the sender, so it is the same for every word from that
            // sender. The colour's alpha is dropped before use.
            Notice notice = new Notice("staff_word_" + word.from(), word.colour() & 0xFFFFFF,
                    UltraUi.Seal.INVITE, head, line, List.of(), -1f, 1, 9000L, true, null);
            // an answerable word carries an answer chip
            UltraNotices.push(word.answerable()
                    ? notice.withChips(Component.m_237115_("gui.cysator.angel_staff.word_answer")) : notice);
        } else mc.f_91074_.m_5661_(
                Component.m_237110_("gui.cysator.angel_staff.word_chat", word.from(), word.world(), word.text()), false);
    }

    /** The staff HUD holds no state to clear. */
    public static void clear() {
    }
}

/*
 * Restyles the vanilla action bar message by hooking the pre-render event of the record overlay.
 * It reads the message and its remaining time through GuiOverlayMessageAccessor and fades the
 * message over its last 20 ticks. HudLayout supplies the rightmost x the pill may reach, keeping
 * it clear of other HUD elements, and ActionBarFit does the placement arithmetic. When the text
 * fits centred, only the pill is painted; otherwise this handler wraps, scales and draws the text
 * itself, then cancels the event.
 */
package com.cysator.client.notify;

import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.mixin.client.GuiOverlayMessageAccessor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The action bar message on a glass pill. Where the line fits centred, only the pill is painted
 * and vanilla draws the text over it. Where it does not, the message is wrapped (and shrunk if it
 * needs more than two lines), drawn here with every line centred, the pill grows upward, and the
 * vanilla draw is cancelled; {@link HudDraw#actionBarRise} is told how far it rose.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ActionBarChip {

    private ActionBarChip() {}

    /** Lowest priority: after the other pre-listeners have had their say. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeTheLine(RenderGuiOverlayEvent.Pre event) {
        // Skips an event that another listener already cancelled, so the pill is never painted
        // under a message nobody will draw.
        if (event.getOverlay() != VanillaGuiOverlay.RECORD_OVERLAY.type() || event.isCanceled()) return;
        if (!UltraClientConfig.restyleActionBar()) return;   // feature off: vanilla draws
        Minecraft mc = Minecraft.m_91087_();
        // Hidden GUI: draw nothing.
        if (mc.f_91066_.f_92062_) return;
        if (!(mc.f_91065_ instanceof GuiOverlayMessageAccessor gui)) return;
        Component msg = gui.cysator$overlayMessage();
        if (msg == null || gui.cysator$overlayTime() <= 0) return;

        float ticks = gui.cysator$overlayTime() - event.getPartialTick();
        // Example: 10 ticks left gives alpha 127, while 20 or more ticks stay at 255.
        int alpha = Math.min(255, (int) (ticks * 255.0F / 20.0F));   // 20-tick linear fade
        int full = mc.f_91062_.m_92852_(msg);
        // At alpha 8 or less, or with an empty message, the vanilla draw runs untouched.
        if (alpha <= 8 || full <= 0) return;

        GuiGraphics g = event.getGuiGraphics();
        int screenWidth = g.m_280182_();
        int line = HudDraw.actionBarLine(g.m_280206_());
        // The pill's band runs 14px down from top, so its bottom edge sits at top + 14 in every
        // case below.
        int top = line - 3;

        // The right edge the pill must stay left of, over its own band and one line above it.
        int limit = HudLayout.rightLimit(top - 12, top + 14, screenWidth) - 1;

        if (ActionBarFit.centredFits(screenWidth, full, limit)) {
            // It fits centred: paint the pill only; vanilla still draws the text on it.
            int margin = ActionBarFit.centredMargin(screenWidth, full, limit);
            int pillW = full + margin * 2;
            plate(g, screenWidth / 2 - pillW / 2, top, pillW, 14, alpha);
            return;
        }

        // It does not fit centred: wrap against the room left of the limit, shrinking the text (down
        // to half size) while it takes more than two lines. If the pill grew above the band checked so
        // far, the limit is re-read over the taller band, at most twice.
        int asked = top - 12;
        int pass = 0;
        float pad;
        List<FormattedCharSequence> lines;
        int textLineH;
        int pillW;
        int pillH;
        int pillY;
        while (true) {
            int room = ActionBarFit.room(limit);
            pad = 1.0F;
            lines = mc.f_91062_.m_92923_(msg, room);
            while (lines.size() > 2 && pad > 0.5F) {
                pad -= 0.05F;
                // The text is drawn scaled by pad, so wrapping at room / pad keeps the scaled
                // lines inside room; each step shrinks the scale by 0.05, down to about half size.
                lines = mc.f_91062_.m_92923_(msg, (int) (room / pad));
            }
            int widest = 1;
            for (FormattedCharSequence l : lines) widest = Math.max(widest, mc.f_91062_.m_92724_(l));
            if (widest * pad > room) pad = (float) room / widest;   // the widest line must still fit the room
            // Line height follows the scale but never drops below 6px.
            textLineH = Math.max(6, Math.round(10 * pad));

            pillW = Math.round(widest * pad) + 12;
            pillH = 4 + textLineH * lines.size();
            // The pill is bottom-aligned to the band, so extra lines grow upward. Example: two
            // full-size lines give a height of 24 and pillY = top - 10, which is still inside the
            // checked band, so the loop ends.
            pillY = top + 14 - pillH;
            // pass caps the limit re-reads at two, so a limit that keeps tightening cannot loop
            // forever.
            if (pillY >= asked || pass >= 2) break;
            asked = pillY;

            int grownLimit = HudLayout.rightLimit(pillY - 2, top + 14, screenWidth) - 1;
            if (grownLimit >= limit) break;   // the taller band is no tighter
            limit = grownLimit;
            pass++;
        }

        int left = ActionBarFit.left(screenWidth, pillW, limit);

        // The rise is 0 for a single full-size line, since pillH is then 14 and pillY equals top.
        HudDraw.actionBarRise(top - pillY);
        plate(g, left, pillY, pillW, pillH, alpha);

        // The text colour is white, with the fade alpha in the top byte.
        int argb = (alpha << 24) | 0xFFFFFF;
        float cx = left + pillW / 2.0F;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence s = lines.get(i);
            int w = mc.f_91062_.m_92724_(s);
            g.m_280168_().m_85836_();
            // Every line centred on the pill's axis.
            g.m_280168_().m_252880_(cx, pillY + 3 + i * textLineH, 0.0F);
            g.m_280168_().m_85841_(pad, pad, 1.0F);
            // Drawing at x = -w / 2 in the scaled frame puts the line's middle on cx; the pose is
            // popped after each line so translations don't pile up.
            g.m_280649_(mc.f_91062_, s, -w / 2, 0, argb, true);
            g.m_280168_().m_85849_();
        }
        // Cancelled only after drawing, so vanilla does not draw the same message over the wrapped
        // lines.
        event.setCanceled(true);
    }

    /** The pill: glass body and an accent line fading to the edges. */
    private static void plate(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        g.m_280262_();
        g.m_280246_(1.0F, 1.0F, 1.0F, alpha / 255.0F);
        // try/finally pops the palette even if a draw throws, so the ULTRA theme never stays set
        // for other UI.
        UltraUi.pushPalette();
        try {
            UltraUi.theme(UltraUi.Theme.ULTRA);
            UltraUi.batch(g, () -> {
                UltraUi.glass(g, x, y, w, h, 3.5F, 200);
                int lineCol = UltraUi.argb(192, UltraUi.accent());
                // lineCol & 0xFFFFFF keeps the colour with zero alpha, so each half fades from
                // clear at the 5px-inset edge to full at the middle, mirrored on the right.
                UltraUi.horizontal(g, x + 5, y + h - 2, w / 2f - 5, 1, lineCol & 0xFFFFFF, lineCol);
                UltraUi.horizontal(g, x + w / 2f, y + h - 2, w / 2f - 5, 1, lineCol, lineCol & 0xFFFFFF);
            });
        } finally {
            UltraUi.popPalette();
        }
        // Repeats the opening calls with every factor at 1.0F, so later drawing does not inherit
        // the pill's alpha.
        g.m_280262_();
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}

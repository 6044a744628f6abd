/*
 * Wraps the planet mission panels so the HUD layout can move and scale them. Each In call resets
 * wrapped, may push a transform and open a UI batch, and records the panel's screen rectangle in
 * the shared static fields. The matching Out call pops and closes only if wrapped is set, and
 * reports the rectangle to HudLayout only when the panel was moved while arranging. Calls must not
 * nest, since one set of fields serves both panels.
 */
package com.cysator.client.conquest;

import com.butterjaffa.noeabosses.PlanetMissionPacket;
import com.butterjaffa.noeabosses.client.PlanetMissionClient;
import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Wraps the planet mission panels: the surface panel can be shrunk and moved with the HUD
 * layout, or replaced by the world card; the space panel is moved while arranging. Each *In
 * call is paired with its *Out call.
 */
@OnlyIn(Dist.CLIENT)
public final class PlanetHud {
    private PlanetHud() {}

    private static final float SHRUNK = 0.65F;
    private static final int NOEA_Y = 42;

    /**
     * wrapped tells the Out call a transform is pushed; moved tells it to report left, top and
     * bottom as used.
     */
    private static boolean wrapped;
    private static boolean moved;
    private static int left;
    private static int top;
    private static int bottom;

    /** Sets up the surface panel's transform; returns {@code true} when the world card was drawn
     *  in its place. */
    public static boolean surfaceIn(GuiGraphics g, Font font) {
        // Reset first, so every early return leaves surfaceOut() with nothing to undo.
        wrapped = false;
        // A hidden mission leaves the panel alone.
        PlanetMissionPacket expedition = PlanetMissionClient.current();
        if (expedition != null && expedition.hidden()) return false;
        // The world card, when enabled, takes the panel's place.
        if (UltraClientConfig.worldCard()) {
            // Returning true pushes nothing, so the matching Out call has nothing to pop.
            WorldCard.draw(g, font, expedition);
            return true;
        }
        boolean arrange = HudLayout.arranging();
        float scale = UltraClientConfig.shrinkExpeditionPanel() ? SHRUNK : 1.0F;
        int width = Math.min(280, g.m_280182_() - 20);
        // Left edge of the scaled panel. On a 400 px screen the width is 280, and at 0.65 it takes
        // ceil(182) = 182 px, so left = 208.
        left = g.m_280182_() - 10 - (int) Math.ceil(width * scale);
        // A free slot on the right while arranging, the panel's usual place otherwise.
        top = arrange ? HudLayout.rightTop(left) : NOEA_Y;
        UltraUi.beginBatch(g);
        g.m_280168_().m_85836_();
        // Scaled about the right margin so the panel keeps its right edge.
        g.m_280168_().m_252880_((g.m_280182_() - 10) * (1.0F - scale), top - NOEA_Y * scale, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        wrapped = true;
        moved = arrange;
        // The panel is counted as 88 px tall unscaled, so ceil(57.2) = 58 px when shrunk.
        bottom = top + (int) Math.ceil(88 * scale);
        return false;
    }

    public static void surfaceOut(GuiGraphics g) {
        if (!wrapped) return;
        wrapped = false;
        g.m_280168_().m_85849_();
        UltraUi.endBatch(g);
        if (moved) HudLayout.usedRight(left, top, bottom);
    }

    /** While arranging, moves the space panel to a free slot on the right. */
    public static void spaceIn(GuiGraphics g, int height) {
        wrapped = false;
        if (!HudLayout.arranging()) return;
        // The space panel is counted as 214 px wide and only shifted, never scaled.
        left = g.m_280182_() - 10 - 214;
        top = HudLayout.rightTop(left);
        UltraUi.beginBatch(g);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, top - NOEA_Y, 0.0F);
        wrapped = true;
        moved = true;
        bottom = top + height;
    }

    public static void spaceOut(GuiGraphics g) {
        // Shares the same wrapped and moved flags, so the same unwinding applies.
        surfaceOut(g);
    }
}

/*
 * Draws a panel at the right edge of the HUD listing pinned ascension nodes. Each row shows the
 * node's name, then either its first unmet stated requirement, its cost or a ready text, plus a
 * progress bar when the node has a need. Overlay registers the drawing on the mod bus inside
 * HudLayout.draw. When HudLayout is arranging, the panel starts where the right column is free,
 * drops rows that don't fit, and reports its span back through usedRight; otherwise it starts at y
 * 36 with no height limit.
 */
package com.cysator.client.tree;

import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.tree.AscensionNode;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pinned goals, read on screen: a compact HUD block stating, for each pinned node,
 * what still stands in the way. An empty or stale pin list draws nothing.
 */
@OnlyIn(Dist.CLIENT)
public final class PinnedGoalsHud {

    private PinnedGoalsHud() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Overlay {
        private Overlay() {
        }

        @SubscribeEvent
        public static void registerGoals(RegisterGuiOverlaysEvent event) {
            // The overlay's width and height are passed on as the screen size.
            event.registerAboveAll("ascension_goals", (gui, g, partialTick, width, height) ->
                    HudLayout.draw(g, () -> render(g, width, height)));
        }
    }

    private static final int WIDTH = 150;
    /**
     * The panel's x is the screen width minus WIDTH and MARGIN.
     */
    private static final int MARGIN = 6;

    private static void render(GuiGraphics g, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        List<AscensionNode> pinned = AscensionClient.pinned();
        // Pins whose age is over 120,000 by pinsAge are not drawn.
        if (pinned.isEmpty() || AscensionClient.pinsAge() > 120_000L) return;

        Font font = mc.f_91062_;
        int x = screenWidth - WIDTH - MARGIN;
        boolean arranged = HudLayout.arranging();
        int y = arranged ? HudLayout.rightTop(x) : 36;
        // Only as many rows as fit in the room HudLayout leaves on the right.
        int room = arranged ? HudLayout.rightRoom(x, screenHeight) : Integer.MAX_VALUE;
        int rowHeight = 22;
        int shown = 0;
        for (int i = 0; i < pinned.size(); i++) {
            // Each row adds 22 to a 14 title and 4 padding, so a room of 100 fits 3 rows (84), not
            // 4 (106); shown ends as the largest count that fits.
            int rows = 14 + (i + 1) * rowHeight + 4;
            if (rows <= room) shown = i + 1;
        }
        // If even one row does not fit, nothing is drawn and no space is claimed.
        if (shown == 0) return;
        int height = 14 + shown * rowHeight + 4;
        // The palette is pushed before the colours change and popped in finally, so an exception
        // while drawing does not leave these colours set.
        UltraUi.pushPalette();
        try {
        UltraUi.colours(0xFFD35A, 0xFF9A3C);
        UltraUi.plate(g, x, y, WIDTH, height);
        UltraUi.plain(g, font, Component.m_237115_("gui.cysator.ascension.hud.title"), x + 8, y + 4, -11430);
        for (int i = 0; i < shown; i++) {
            AscensionNode node = pinned.get(i);
            int py = y + 15 + i * rowHeight;
            Component name = AscensionNames.name(node);
            AscensionNode.Req blocker = unmet(node);
            // Precedence is an unmet stated requirement first, then the cost if it is 0 or more,
            // then the ready text.
            Component what = blocker != null
                    ? Component.m_237110_("gui.cysator.ascension.hud.needs", reqText(blocker))
                    : node.cost >= 0
                            ? Component.m_237110_("gui.cysator.ascension.hud.cost", AscensionNames.number(node.cost))
                            : Component.m_237115_("gui.cysator.ascension.hud.ready");
            small(g, font, name, x + 8, py, WIDTH - 16, -1);
            small(g, font, what, x + 8, py + 9, WIDTH - 16, -6970952);
            if (node.need > 0) {
                // The fill is have over need, capped at 1; a need of 0 or less draws no bar, so
                // there is no division by zero.
                UltraUi.bar(g, x + 8, py + 18, WIDTH - 16, 2, Math.min(1f, node.have / (float) node.need), -11430);
            }
        }
        } finally {
            UltraUi.popPalette();
        }
        // Space is claimed only after drawing, and only in arranged mode.
        if (arranged) HudLayout.usedRight(x, y, y + height);
    }

    /** The first unmet requirement the HUD states; kinds 5, 7 and 8 are skipped. */
    private static AscensionNode.Req unmet(AscensionNode node) {
        for (AscensionNode.Req req : node.reqs) {
            if (req.met()) continue;
            // Unmet requirements of these kinds are passed over, so a node blocked only by them
            // shows its cost or ready text.
            if (req.kind() == 7 || req.kind() == 5 || req.kind() == 8) continue;
            return req;
        }
        return null;
    }

    private static Component reqText(AscensionNode.Req req) {
        return switch (req.kind()) {
            case 0 -> Component.m_237110_("gui.cysator.ascension.req.level_short", req.need());
            case 1 ->
                    Component.m_237110_("gui.cysator.ascension.req.mastery_short", AscensionNames.token(req.a()), req.need());
            case 2 ->
                    Component.m_237110_("gui.cysator.ascension.req.node", AscensionNames.nameOf(req.a(), Map.of()));
            case 4 ->
                    Component.m_237110_("gui.cysator.ascension.req.saga", AscensionNames.saga(req.a()));
            case 6 -> req.text();
            // Kind 3 and any other kind without a case here get one generic text.
            default -> Component.m_237115_("gui.cysator.ascension.hud.more");
        };
    }

    /** Draw a line scaled to fit its width, between half and 0.85 scale. */
    private static void small(GuiGraphics g, Font font, Component text,
                              int px, int py, int width, int colour) {
        int natural = UltraUi.width(font, text);
        // The scale is width over natural width, clamped to 0.5..0.85; for example, a natural
        // width of 200 in 134 draws at 0.67, and text with no width uses 0.85.
        float scale = Math.max(0.5f, Math.min(0.85f, natural <= 0 ? 0.85f : width / (float) natural));
        // The pose changes here are undone at the end of the method, so later drawing is
        // unaffected by the move and scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(px, py, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);
        UltraUi.plain(g, font, text, 0, 0, colour);
        g.m_280168_().m_85849_();
    }
}

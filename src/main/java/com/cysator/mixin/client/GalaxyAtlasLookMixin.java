/*
 * Intercepts the map screen's render while NoeaLook is on and redraws its fills, gradients,
 * outlines, discs and lines through NoeaLook. Each redirect first checks NoeaLook.on(); when it is
 * off, the original call goes through, or a local plain disc or line is drawn in place of the
 * screen's own disc and line helpers. Fills and outlines are matched by their exact colour value,
 * and any colour not listed falls back to the plain call. The whole render is bracketed by
 * UltraUi.beginBatch at its head and UltraUi.endBatch at its return, so every redirected draw
 * happens inside one batch.
 */
package com.cysator.mixin.client;

import com.butterjaffa.noeabosses.GalaxySnapshotPacket;
import com.butterjaffa.noeabosses.client.GalaxyClientState;
import com.butterjaffa.noeabosses.client.GalaxyMapScreen;
import com.cysator.client.NoeaLook;
import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restyles the galaxy map's fills, gradients, outlines, discs and lines while NoeaLook is on. */
@Mixin(value = GalaxyMapScreen.class, remap = false)
public abstract class GalaxyAtlasLookMixin extends Screen {
    /**
     * The screen's current zoom, read only to scale the chart fill's last argument.
     */
    @Shadow(remap = false)
    private double zoom;

    /**
     * Binds to the screen's own conversion of a world x to a screen x; the body never runs because
     * Mixin links the call to the target method.
     */
    @Shadow(remap = false)
    private double px(double worldX) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private double py(double worldZ) {
        throw new AssertionError();
    }

    /**
     * Needed only because Screen has no no-argument constructor; a mixin class is never
     * instantiated itself.
     */
    protected GalaxyAtlasLookMixin(Component title) {
        super(title);
    }

    /**
     * Fills are recognised by their colour and drawn by NoeaLook instead; unknown colours are
     * drawn as plain fills.
     */
    @Redirect(method = {"render", "m_88315_"}, require = 0, remap = false,
            at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/client/gui/GuiGraphics;m_280509_(IIIII)V"))
    private void cysator$atlasFill(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        if (!NoeaLook.on()) {
            g.m_280509_(x1, y1, x2, y2, colour);
            return;
        }
        switch (colour) {
            case -267973611 -> NoeaLook.dim(g, x1, y1, x2, y2);
            case -16249061 -> {
                GalaxySnapshotPacket state = GalaxyClientState.state;
                // Until a snapshot has arrived the state is null, so both pod coordinates fall
                // back to -100000 instead of calling px or py on a null state.
                float podX = state == null ? -100_000 : (float) px(state.x());
                float podY = state == null ? -100_000 : (float) py(state.z());
                // The last argument is 2000 scaled by zoom, so a zoom of 0.25 passes 500.
                NoeaLook.chart(g, x1, y1, x2, y2, podX, podY, (float) (2000.0 * zoom));
            }
            case -14272437 -> { /* left undrawn */ }
            case -15721429 -> NoeaLook.side(g, x1, y1, x2, y2);
            case -15457481 -> NoeaLook.gridLine(g, x1, y1, x2, y2);
            default -> g.m_280509_(x1, y1, x2, y2, colour);
        }
    }

    /** Gradient fills become the atlas pane while the look is on. */
    @Redirect(method = {"render", "m_88315_"}, require = 0, remap = false,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280024_(IIIIII)V"))
    private void cysator$atlasPane(GuiGraphics g, int x1, int y1, int x2, int y2, int from, int to) {
        if (NoeaLook.on()) {
            NoeaLook.atlasPane(g, x1, y1, x2, y2);
        } else {
            g.m_280024_(x1, y1, x2, y2, from, to);
        }
    }

    /** Outlines are recognised by their colour; unknown colours keep their plain outline. */
    @Redirect(method = {"render", "m_88315_"}, require = 0, remap = false,
            at = @At(value = "INVOKE", remap = true,
                    target = "Lnet/minecraft/client/gui/GuiGraphics;m_280637_(IIIII)V"))
    private void cysator$atlasOutline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        if (!NoeaLook.on()) {
            g.m_280637_(x, y, w, h, colour);
            return;
        }
        switch (colour) {
            case -13614249 -> NoeaLook.chartFrame(g, x, y, w, h);
            case -11309692 -> NoeaLook.reticle(g, x, y, w, h, false);
            case -9377315 -> NoeaLook.reticle(g, x, y, w, h, true);
            case -6640209 -> NoeaLook.planetRing(g, x, y, w, h);
            case -13417126 -> { /* left undrawn */ }
            default -> g.m_280637_(x, y, w, h, colour);
        }
    }

    /** Discs are drawn as NoeaLook bodies while the look is on. */
    @Redirect(method = {"render", "m_88315_"}, require = 0, remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/butterjaffa/noeabosses/client/GalaxyMapScreen;disc(Lnet/minecraft/client/gui/GuiGraphics;IIII)V"))
    private void cysator$atlasBody(GuiGraphics g, int x, int y, int r, int colour) {
        if (NoeaLook.on()) {
            NoeaLook.body(g, x, y, r, colour);
        } else {
            cysator$plainDisc(g, x, y, r, colour);
        }
    }

    /** A plain filled disc, used while the look is off. */
    @Unique
    private static void cysator$plainDisc(GuiGraphics g, int x, int y, int r, int colour) {
        // One horizontal run per row, with half-width sqrt(r² − a²) truncated; for r = 3 the rows
        // are 1, 5, 5, 7, 5, 5 and 1 pixels wide, r = 0 draws one pixel and a negative r draws
        // nothing.
        for (int a = -r; a <= r; a++) {
            int w = (int) Math.sqrt(r * r - a * a);
            g.m_280509_(x - w, y + a, x + w + 1, y + a + 1, colour);
        }
    }

    /** Dashed lines become a course, solid ones a pod; plain lines while the look is off. */
    @Redirect(method = {"render", "m_88315_"}, require = 0, remap = false,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/butterjaffa/noeabosses/client/GalaxyMapScreen;line(Lnet/minecraft/client/gui/GuiGraphics;DDDDIZ)V"))
    private void cysator$atlasLine(GuiGraphics g, double ax, double ay, double bx, double by,
            int colour, boolean dash) {
        if (!NoeaLook.on()) {
            cysator$plainLine(g, ax, ay, bx, by, colour, dash);
        } else if (dash) {
            NoeaLook.course(g, ax, ay, bx, by);
        } else {
            // The flag passed to pod is true only for a segment running exactly +5 in x and −11 in
            // y, such as (10, 20) to (15, 9).
            NoeaLook.pod(g, ax, ay, bx, by, bx - ax == 5.0 && by - ay == -11.0);
        }
    }

    /** A plain pixel line, optionally dashed, used while the look is off. */
    @Unique
    private static void cysator$plainLine(GuiGraphics g, double ax, double ay, double bx, double by,
            int colour, boolean dash) {
        // Steps follow the longer axis and are capped at 1600, so a segment 30 across and 12 down
        // gets 30 steps and 31 pixels, both endpoints included.
        int steps = (int) Math.min(1600, Math.max(Math.abs(bx - ax), Math.abs(by - ay)));
        for (int i = 0; i <= steps; i++) {
            // Integer division groups the steps into fives, so dashed lines draw steps 0–4, skip
            // 5–9, draw 10–14 and so on.
            if (dash && ((i / 5) % 2 == 1)) continue;
            // A zero-length segment has no steps; t is fixed at 0 so one pixel is drawn instead of
            // dividing 0 by 0.
            double t = steps == 0 ? 0 : i / (double) steps;
            int x = (int) (ax + (bx - ax) * t);
            int y = (int) (ay + (by - ay) * t);
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    /**
     * With require = 0 this and the other injections are skipped rather than failing when their
     * target is not found.
     */
    @Inject(method = {"render", "m_88315_"}, at = @At("HEAD"), require = 0, remap = false)
    private void cysator$atlasBatchBegins(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo info) {
        UltraUi.beginBatch(g);
    }

    @Inject(method = {"render", "m_88315_"}, at = @At("RETURN"), require = 0, remap = false)
    private void cysator$atlasBatchEnds(GuiGraphics g, int mouseX, int mouseY, float partial, CallbackInfo info) {
        UltraUi.endBatch(g);
    }
}

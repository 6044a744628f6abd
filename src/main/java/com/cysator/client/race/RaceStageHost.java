/*
 * Contract between the race page and the screen that hosts it. The page reads the race list,
 * selected index and stage from the host, sends navigation and confirmation back through it, and
 * borrows its panorama, model drawing, model yaw and UI scaling.
 */
package com.cysator.client.race;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The screen hosting the race page: its races and selection, its panorama and model drawing, and its UI scaling.
 */
@OnlyIn(Dist.CLIENT)
public interface RaceStageHost {

    /**
     * Race ids in selection order; cysator$index points into this list.
     */
    List<String> cysator$races();

    /** The index of the selected race. */
    int cysator$index();

    /** Move the selection one race back. */
    void cysator$previous();

    /** Move the selection one race forward. */
    void cysator$next();

    /** Confirm the selection. */
    void cysator$confirm();

    /** Back out of the screen. */
    void cysator$back();

    /** Whether the host is leaving the screen. */
    boolean cysator$leaving();

    /** Draws the host's panorama background. */
    void cysator$panorama(GuiGraphics g, float partialTick);

    /**
     * Draws a model at the given position and size.
     */
    void cysator$model(GuiGraphics g, int x, int y, int size);

    /**
     * The model's current yaw.
     */
    float cysator$rotation();

    /**
     * Changes the model's yaw by or to the given value, as the host defines.
     */
    void cysator$rotate(float yaw);

    /** The design canvas the host lays its chrome out in. */
    int cysator$uiWidth();

    /**
     * Height of the design canvas; see cysator$uiWidth.
     */
    int cysator$uiHeight();

    /** The scale factor the host lays its chrome out with. */
    float cysator$uiScale();

    /**
     * Counterpart of cysator$endScale, bracketing chrome laid out at cysator$uiScale.
     */
    void cysator$beginScale(GuiGraphics g);

    /**
     * Closes what cysator$beginScale opened.
     */
    void cysator$endScale(GuiGraphics g);

    /** The host's current stage presentation phase. */
    RaceStage cysator$stage();
}

/*
 * Resolves a fixed set of arena textures in the mod's namespace and paints them onto a
 * GuiGraphics, one textured draw per call. Positions and sizes arrive in design units and go
 * through a SelectorCanvas before drawing, except in eraMark, which takes screen pixels directly.
 * The helpers keep no state and need no call order. Sheets that hold several images pick a region
 * by offset: button states by vertical band, era marks by grid cell.
 */
package com.cysator.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * <p>Draws the textured parts of the arena screens: plates, the header, card
 * and portrait frames, era marks and buttons.</p>
 *
 * <p>All textures live under {@code textures/gui/arena/} in the mod's
 * namespace, so replacing a file there changes the art without a code change.</p>
 */
public final class ArenaSkin
{
    /**
     * Every texture path is this folder plus a file name, joined in at().
     */
    private static final String ROOT = "textures/gui/arena/";

    /** The flat panel tile. */
    private static final ResourceLocation PLATE = at("panel_tile.png");

    /** The card face. */
    private static final ResourceLocation CARD = at("card_frame.png");

    /** The portrait frame, in colour for the chosen one and grey otherwise. */
    private static final ResourceLocation PORTRAIT = at("portrait_frame.png");
    private static final ResourceLocation PORTRAIT_GREY = at("portrait_frame_grey.png");

    /** The button sheet: three states stacked in 32-pixel bands. */
    private static final ResourceLocation BUTTON = at("button.png");

    /** The era mark sheet: eight marks on a 4×2 grid of 32-pixel cells. */
    private static final ResourceLocation ICONS = at("saga_icons.png");

    private static final ResourceLocation HEADER = at("header.png");

    /** The border kept unscaled when the card is nine-sliced. */
    private static final int CARD_CORNER = 12;

    /**
     * Passed to the same draw call as CARD_CORNER, for a 32-pixel band; 8 pixels on each side
     * leave a 16-pixel middle.
     */
    private static final int BUTTON_CORNER = 8;

    private static ResourceLocation at(final String file)
    {
        // The namespace is fixed, so at("button.png") names
        // cysator:textures/gui/arena/button.png.
        return ResourceLocation.fromNamespaceAndPath("cysator", ROOT + file);
    }

    /**
     * The class holds only static drawing helpers, so no instance is ever made.
     */
    private ArenaSkin() {}

    /* ---------- the plate behind everything ---------- */

    /**
     * Lays the flat panel's tile over {@code (dx, dy)} of {@code dw × dh}.
     */
    public static void plate(final GuiGraphics graphics, final SelectorCanvas canvas,
                             final float dx, final float dy, final float dw, final float dh)
    {
        // Width and height both go through canvas.size, so the plate scales by the same factor as
        // its position; the source region is the 32×32 square at the texture's origin.
        graphics.m_280543_(PLATE, canvas.x(dx), canvas.y(dy), canvas.size(dw),
            canvas.size(dh), 0, 0, 32, 32);
    }

    /**
     * Stretches the header strip across the top of the screen, {@code dh} units tall.
     */
    public static void header(final GuiGraphics graphics, final SelectorCanvas canvas,
                              final float dh)
    {
        // The strip starts at pixel 0,0 whatever the canvas offset and ends at canvas.x(960f), the
        // right edge of the 960-unit design width; the source is the 256×24 region of header.png.
        graphics.m_280543_(HEADER, 0, 0, canvas.x(960f), canvas.size(dh),
            0, 0, 256, 24);
    }

    /* ---------- the card face ---------- */

    /**
     * Lays the card's skin over {@code (dx, dy)} of {@code dw × dh}.
     *
     * <p>Nine-sliced, so the corners keep their proportion at any size.</p>
     */
    public static void card(final GuiGraphics graphics, final SelectorCanvas canvas,
                            final float dx, final float dy, final float dw, final float dh)
    {
        // The card texture is read as a 48×48 square: two 12-pixel corners per axis leave a
        // 24-pixel centre.
        final int side = CARD_CORNER * 4;
        graphics.m_280260_(CARD, canvas.x(dx), canvas.y(dy),
            canvas.size(dw), canvas.size(dh), CARD_CORNER, side, side, 0, 0);
    }

    /* ---------- the portrait frame ---------- */

    /**
     * Lays the portrait frame over {@code (dx, dy)} of {@code side}², grey
     * unless {@code chosen}.
     */
    public static void portrait(final GuiGraphics graphics, final SelectorCanvas canvas,
                                final float dx, final float dy, final float side, final boolean chosen)
    {
        // The whole 64×64 texture goes into a square of canvas.size(side) pixels on both axes.
        graphics.m_280411_(chosen ? PORTRAIT : PORTRAIT_GREY, canvas.x(dx), canvas.y(dy),
            canvas.size(side), canvas.size(side), 0f, 0f, 64, 64, 64, 64);
    }

    /* ---------- the era marks ---------- */

    /**
     * Stamps era mark {@code which}, clamped to 0–7, at {@code (x, y)} of {@code side}².
     */
    public static void eraMark(final GuiGraphics graphics, final int x, final int y, final int side, int which)
    {
        // Out-of-range indices are clamped, not rejected: -3 draws mark 0 and 12 draws mark 7.
        which = Math.max(0, Math.min(7, which));
        // Index to grid cell: which 6 gives column 2 and row 1, so the source offset is (64, 32)
        // in the 128×64 sheet.
        final int col = which % 4;
        final int row = which / 4;

        // Unlike the other helpers, x, y and side are already screen pixels and get no canvas
        // conversion.
        graphics.m_280411_(ICONS, x, y, side, side, col * 32f, row * 32f, 32, 32, 128, 64);
    }

    /* ---------- the button ---------- */

    /** The state of a pressable button, which picks the band of the texture. */
    public enum Press
    {
        /** Available and not under the cursor. */
        READY(0),
        /** Under the cursor. */
        OVER(32),
        /** Greyed out. */
        DEAD(64);

        /**
         * Vertical pixel offset of this state's 32-pixel band in button.png.
         */
        private final int offset;

        Press(final int offset) { this.offset = offset; }
    }

    /**
     * Lays a button over {@code (dx, dy)} of {@code dw × dh}.
     *
     * <p>One texture, three states.</p>
     */
    public static void button(final GuiGraphics graphics, final SelectorCanvas canvas,
                              final float dx, final float dy, final float dw, final float dh, final Press state)
    {
        // The state's offset picks which 32×32 band, at u 0, is sliced into the button.
        graphics.m_280260_(BUTTON, canvas.x(dx), canvas.y(dy),
            canvas.size(dw), canvas.size(dh), BUTTON_CORNER, 32, 32, 0, state.offset);
    }

    /**
     * The state for a button that may be greyed out.
     *
     * @param allowed whether it lets you press it
     * @param under   whether the cursor is on it
     */
    public static Press pressFor(final boolean allowed, final boolean under)
    {
        // Disabled wins over hover: pressFor(false, true) gives DEAD.
        return !allowed ? Press.DEAD : under ? Press.OVER : Press.READY;
    }
}

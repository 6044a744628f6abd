/*
 * Holds the colour constants shared by the screens, plus static wrappers that pass frame, box and
 * name bar drawing to ArenaLook unchanged, fixing the name bar height at 13.
 */
package com.cysator.arena.v2.client;

import com.cysator.client.ArenaLook;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The shared look for the interface screens: text colours and the frame,
 * box and name bar drawn through {@link ArenaLook}.
 */
final class V4Panel {

    private V4Panel() {}

    /** Plain text. */
    static final int TEXT = -1250068;
    /** Secondary text. */
    static final int DIM = -6905672;
    /** Headings and highlighted text. */
    static final int GOLD = -669616;
    static final int GREEN = -7545746;

    /**
     * Passes every argument, the title included, straight to ArenaLook.panel.
     */
    static void draw(GuiGraphics g, Font font, int left, int top, int width, int height, Component title) {
        ArenaLook.panel(g, font, left, top, width, height, title);
    }

    /**
     * Takes two corner points, not a width and height.
     */
    static void box(GuiGraphics g, int x1, int y1, int x2, int y2) {
        ArenaLook.box(g, x1, y1, x2, y2);
    }

    /** A list row: the name on a bar 13 high. */
    static void nameBar(GuiGraphics g, Font font, int x1, int y1, int x2, String name) {
        ArenaLook.nameBar(g, x1, y1, x2, 13, name);
    }
}

/*
 * A clickable grid cell for one character: a portrait from the shared TilePortraits drawer, with
 * the family name as both label and tooltip. Pressing runs the supplied callback. Each frame asks
 * the chosen supplier whether to highlight, so selection state stays with the caller and tiles
 * need no rebuild when it changes.
 */
package com.cysator.arena.v2.client;

import com.cysator.client.ArenaLook;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A picture card for one character - the family grid's cell. The face is drawn through
 * {@link TilePortraits}.
 */
final class FamilyTile extends AbstractButton {

    static final int WIDTH = 40;
    static final int HEIGHT = 48;

    /**
     * A 30-pixel picture drawn at x + 5 leaves 5-pixel margins on the 40-pixel tile.
     */
    private static final int PICTURE = 30;

    private final String fighterId;
    private final TilePortraits portraits;
    private final Runnable press;
    private final BooleanSupplier chosen;

    FamilyTile(int x, int y, String familyName, String fighterId, TilePortraits portraits,
                      Runnable press, BooleanSupplier chosen) {
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(familyName));
        this.fighterId = fighterId;
        this.portraits = portraits;
        this.press = press;
        this.chosen = chosen;
        m_257544_(Tooltip.m_257550_(Component.m_237113_(familyName)));
    }

    @Override public void m_5691_() { press.run(); }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        // Read on every frame, so the highlight follows the caller's selection at once.
        boolean picked = chosen.getAsBoolean();
        ArenaLook.card(g, x, y, WIDTH, HEIGHT, picked, m_198029_());
        portraits.draw(g, fighterId, x + 5, y + 3, PICTURE);
        // The label sits 11 pixels above the bottom edge, is limited to 36 pixels wide, and turns
        // gold when the tile is picked.
        ArenaLook.label(g, m_6035_().getString(), x + WIDTH / 2f, y + HEIGHT - 11,
                WIDTH - 4, picked ? 0xFFFFD35A : 0xFFECECEC, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
}

/*
 * Draws one side of a duel from a CombatSnapshot as a fixed-size card. An empty seat gets a
 * silhouette and a waiting message. A filled seat gets the player's face, name, level, form with
 * release percent, and current and full battle power. A ready or waiting band runs along the
 * bottom of either kind. The tooltip is built once in the constructor, so the card shows the stats
 * it was created with, and a new card is needed to show new ones.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.CombatSnapshot;
import com.cysator.client.ArenaLook;
import com.cysator.client.ui.UltraUi;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * One side of a duel, drawn as an arena card: the player's face from {@link Heads}, name,
 * level, form, battle power and a ready band.
 */
final class DuelCard extends AbstractWidget {

    /**
     * The fixed offsets in the render method assume this 74 by 110 size.
     */
    static final int WIDTH = 74;
    static final int HEIGHT = 110;

    private final CombatSnapshot who;
    private final boolean ready;

    DuelCard(int x, int y, CombatSnapshot who, boolean ready) {
        super(x, y, WIDTH, HEIGHT, Component.m_237113_(who.name()));
        this.who = who;
        this.ready = ready;
        this.f_93623_ = false;
        // Only filled seats get a tooltip.
        if (!who.isNobody()) {
            String form = Heads.form(who.formKey(), who.stackKey());
            // When the snapshot has no full-power figure, the tooltip shows a fixed notice in
            // place of the value and form.
            String full = who.hasFullPower()
                    ? ArenaLook.words("Full power %s as %s",
                            Text.compact(who.fullPower()),
                            Heads.form(who.fullFormKey(), who.fullStackKey()))
                    : ArenaLook.words("Full power unavailable");
            // The tooltip's lines are joined with newlines; health, defense and the three attack
            // stats are rounded to whole numbers for display.
            m_257544_(Tooltip.m_257550_(Component.m_237113_(who.name() + "\n"
                    + ArenaLook.words("Current BP %s  (%s, %s%%)",
                            Text.compact(who.battlePower()), form, who.powerRelease()) + "\n"
                    + ArenaLook.words("HP %s  Def %s",
                            Math.round(who.maxHealth()), Math.round(who.defense())) + "\n"
                    + ArenaLook.words("Melee %s  Strike %s  Ki %s",
                            Math.round(who.melee()), Math.round(who.strike()),
                            Math.round(who.ki())) + "\n" + full)));
        }
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        ArenaLook.card(g, x, y, WIDTH, HEIGHT, ready, false);
        // Halving as a float centres labels exactly on the 74-pixel width, at x + 37.
        float centre = x + WIDTH / 2f;

        // Empty seats return early, and their band is always drawn as waiting, whatever ready was
        // passed.
        if (who.isNobody()) {
            Heads.silhouette(g, x + 21, y + 8, 32);
            ArenaLook.label(g, "Waiting for", centre, y + 48, WIDTH - 6, 0xFF96A0B8, true);
            ArenaLook.label(g, "challenger", centre, y + 58, WIDTH - 6, 0xFF96A0B8, true);
            band(g, x, y, false);
            return;
        }

        // The face sits two pixels higher than the empty-seat silhouette, leaving room for the
        // five text rows below.
        Heads.draw(g, who.id(), x + 21, y + 6, 32);
        ArenaLook.label(g, who.name(), centre, y + 42, WIDTH - 6, 0xFFECECEC, true);
        ArenaLook.label(g, ArenaLook.words("Lv %s", who.level()),
                centre, y + 52, WIDTH - 6, 0xFF96A0B8, true);
        ArenaLook.label(g, Heads.form(who.formKey(), who.stackKey()) + " " + who.powerRelease() + "%",
                centre, y + 62, WIDTH - 6, 0xFFECECEC, true);
        ArenaLook.label(g, ArenaLook.words("BP %s", Text.compact(who.battlePower())),
                centre, y + 73, WIDTH - 6, 0xFFF5C850, true);
        // An unknown full power is shown as "Full ?" in grey rather than hidden.
        String full = who.hasFullPower()
                ? ArenaLook.words("Full %s", Text.compact(who.fullPower())) : ArenaLook.words("Full ?");
        ArenaLook.label(g, full, centre, y + 83, WIDTH - 6,
                who.hasFullPower() ? 0xFFECECEC : 0xFF96A0B8, true);
        band(g, x, y, ready);
    }

    private static void band(GuiGraphics g, int x, int y, boolean ready) {
        // The arena palette is applied first; when the card is ready, the green pair is pushed
        // over it and popped after the button, so the override covers only this band.
        ArenaLook.colours();
        if (ready) {
            UltraUi.pushPalette();
            UltraUi.colours(0x4CDB8D, 0xB8FF6A);
            // The band is 14 pixels tall and inset 3 pixels at the sides and 4 at the bottom.
            UltraUi.button(g, x + 3, y + HEIGHT - 18, WIDTH - 6, 14, UltraUi.Look.SELECTED, false);
            UltraUi.popPalette();
        } else {
            UltraUi.button(g, x + 3, y + HEIGHT - 18, WIDTH - 6, 14, UltraUi.Look.DISABLED, false);
        }
        // Ready text is dark so it reads on the green band.
        ArenaLook.label(g, ready ? "READY" : "WAITING",
                x + WIDTH / 2f, y + HEIGHT - 15, WIDTH - 12,
                ready ? 0xFF11141D : 0xFF96A0B8, false);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
}

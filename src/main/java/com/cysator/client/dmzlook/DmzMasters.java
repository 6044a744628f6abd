/*
 * Draws the panel behind a master's dialogue. The first speechPlate measures the master's
 * translated name in bold. It then passes the screen's horizontal centre and bottom to the second,
 * which paints a 280-wide pane ending 25 pixels above bottom. That method also adds a name tab
 * overlapping the pane's top edge and an emblem in its right corner.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DmzMasters {

	private DmzMasters() {}

	/** Draws the master's speech panel, sizing the name tab to the master's name. */
	public static void speechPlate(GuiGraphics g, Font font, String master, int width, int height) {
		// With no font or no master the tab is sized for a 60-pixel name.
		int nameWidth = font == null || master == null ? 60 : font.m_92852_(
				UltraUi.dmz(Component.m_237115_("gui.dragonminez.lines." + master + ".name"))
						.m_130940_(ChatFormatting.BOLD));
		speechPlate(g, DmzLook.theme(), width / 2, height, nameWidth);
		DmzLook.hit(DmzLook.Hook.MASTER_TEXT);
	}

	/** Paints the speech panel and its name tab, centred on centreX above bottom. */
	public static void speechPlate(GuiGraphics g, UltraUi.Theme theme, int centreX, int bottom, int nameWidth) {
		// The theme is applied inside a saved palette and restored afterwards.
		UltraUi.pushPalette();
		try {
			UltraUi.theme(theme);
			int x = centreX - 140, top = bottom - 80;
			UltraUi.batch(g, () -> {
				// The pane with its backdrop and emblem, and the name tab above it.
				UltraUi.pane(g, x, top, 280, 55);
				UltraUi.backdrop(g, theme, x + 2, top + 5, 276, 45);
				// Tab width is the name plus 18 pixels of padding, clamped to 40 to 240: a
				// 100-pixel name gives 118, a 10-pixel one gives 40.
				int tab = Math.max(40, Math.min(240, nameWidth + 18));
				// The tab starts 11 pixels inside the pane's left edge, and its 17-pixel height
				// runs 4 pixels down into the pane's top.
				int tx = centreX - 129, ty = bottom - 93;
				UltraUi.glass(g, tx, ty, tab, 17, 3F, 246);
				int lit = UltraUi.argb(88, theme.accent), far = UltraUi.argb(32, theme.second);
				int litLow = UltraUi.argb(72, theme.accent), farLow = UltraUi.argb(26, theme.second);
				// The tab's upper edge and body grade from the accent on the left to the second
				// colour on the right, and the body fades out by row 12.
				UltraUi.shape(g, tx + 3, ty + 1, lit, tx + tab - 3, ty + 1, far,
						tx + tab - 1, ty + 3, farLow, tx + 1, ty + 3, litLow);
				UltraUi.shape(g, tx + 1, ty + 3, litLow, tx + tab - 1, ty + 3, farLow,
						tx + tab - 1, ty + 12, farLow & 0xFFFFFF, tx + 1, ty + 12, litLow & 0xFFFFFF);
				// The bright base line of the tab.
				int foot = 0xFF000000 | UltraUi.mix(theme.accent, 0xFFFFFF, 0.45F);
				UltraUi.shape(g, tx + 3, ty + 16, foot, tx + tab - 3, ty + 16, foot & 0xFFFFFF,
						tx + tab - 3, ty + 17, foot & 0xFFFFFF, tx + 3, ty + 17, foot);
				UltraUi.emblem(g, theme, x + 280 - 16F, top + 13F, 7F, 144);
			});
		} finally {
			UltraUi.popPalette();
		}
	}

}

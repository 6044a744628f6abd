/*
 * Restyles the three machine screens by intercepting their sprite draws. sprite matches each call
 * by texture coordinates and size. It either paints a replacement and reports that it owns the
 * sprite, or returns false so the caller draws its own. A full 176 by 166 panel call is turned
 * into background, which draws the frame, slot wells, gauge track and the idle arrow or bolt. The
 * gauge fill and the lit arrow or bolt come as their own sprite calls and are drawn over that
 * panel, with the machine argument picking per-machine placement.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The DMZ treatment of the three machine screens: the crafting station, the generator and
 * the gravity chamber.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzMachines {

	/**
	 * Machine ids passed to sprite and background; GRAVITY has no branch of its own, so it gets
	 * the generator's gauge placement without a bolt.
	 */
	public static final int STATION = 0, GENERATOR = 1, GRAVITY = 2;
	/**
	 * RGB colours of the energy fill, light top and deep bottom; alpha is added where they are
	 * drawn.
	 */
	private static final int ENERGY = 0xA86BFF, ENERGY_DEEP = 0x5B2FC4;

	private DmzMachines() {}

	/**
	 * Redraws a sprite the machine screens are drawing. Returns {@code true} when it owns
	 * the sprite, so the caller draws nothing.
	 */
	public static boolean sprite(GuiGraphics g, int machine, int x, int y, int w, int h, int u, int v) {

		UltraUi.Theme theme = DmzLook.theme();
		UltraUi.theme(theme);

		// The whole machine panel, redrawn with the slot wells taken from the open container.
		if (u == 0 && v == 0 && w == 176 && h == 166) {
			DmzLook.hit(DmzLook.Hook.MACHINE_PANEL);
			List<int[]> wells = new ArrayList<>();
			List<int[]> empty = new ArrayList<>();
			Screen screen = DmzLook.screen();
			// Without an open container screen both lists stay empty and the panel is drawn with
			// no wells.
			if (screen instanceof AbstractContainerScreen<?> container) {
				for (Slot slot : container.m_6262_().f_38839_) {
					// The well sits one pixel up and left of the slot position so the 18-pixel
					// inset frames the 16-pixel slot; the same array goes into both lists.
					int[] well = {slot.f_40220_ - 1, slot.f_40221_ - 1};
					wells.add(well);
					// Only slots for which m_6657_ is false go into empty, and background draws
					// ghost icons in those.
					if (!slot.m_6657_()) empty.add(well);
				}
			}
			background(g, theme, machine, x, y, wells, empty);
			return true;
		}

		// The energy gauge fill: the crafting station's fill has at most 55 pixels of room and
		// sits 2 pixels higher; the other machines have 60.
		if (u == 177 && w == 12 && v >= 21 && v + h == 81) {
			DmzLook.hit(DmzLook.Hook.MACHINE_GAUGE);
			int room = (machine == STATION) ? 55 : 60;
			int fill = Math.min(h, room);
			// Surplus height moves the top down: a generator h of 70 gives a fill of 60 drawn from
			// y + 10, while a station h of 55 draws 55 from y - 2.
			energy(g, x, y + Math.max(0, h - room) - (machine == STATION ? 2 : 0), fill);
			return true;
		}

		// The station's progress arrow and the generator's bolt are drawn lit, clipped to the
		// sprite's filled part.
		if (machine == STATION && u == 177 && v == 2 && h == 17) {
			// The arrow is always drawn whole and clipped to width w, so at w 12 only its left 12
			// pixels show; w 0 draws nothing but still claims the sprite.
			if (w > 0) UltraUi.batch(g, () -> { UltraUi.scissor(g, x, y, x + w, y + h); arrow(g, theme, x, y, true); g.m_280618_(); });
			return true;
		}
		if (machine == GENERATOR && u == 177 && w == 14 && v + h == 15) {
			// The bolt sprite grows upward from texture row 15, so the bolt is drawn at its
			// full-size origin y - (14 - h) and clipped to the bottom h rows; h 6 shifts it up 8.
			if (h > 0) UltraUi.batch(g, () -> { UltraUi.scissor(g, x, y, x + w, y + h); bolt(g, theme, x, y - (14 - h), true); g.m_280618_(); });
			return true;
		}

		// Anything unmatched is left to the caller.
		return false;
	}

	/** Draws the whole panel: frame, backdrop, section rules, slot wells, gauge and the dim furniture. */
	public static void background(GuiGraphics g, UltraUi.Theme theme, int machine,
	                              int x, int y, List<int[]> wells, List<int[]> empty) {
		UltraUi.theme(theme);
		UltraUi.batch(g, () -> {
			UltraUi.pane(g, x, y, 176, 166);
			UltraUi.backdrop(g, theme, x + 2, y + 9, 172, 66);

			// The rule under the display is two 80-pixel halves meeting at x + 88, each fading to
			// zero alpha at its outer end by masking off the alpha byte.
			int rule = UltraUi.argb(144, theme.accent);
			UltraUi.shape(g, x + 8, y + 81, rule & 0xFFFFFF, x + 88, y + 81, rule,
					x + 88, y + 82, rule, x + 8, y + 82, rule & 0xFFFFFF);
			UltraUi.shape(g, x + 88, y + 81, rule, x + 168, y + 81, rule & 0xFFFFFF,
					x + 168, y + 82, rule & 0xFFFFFF, x + 88, y + 82, rule);

			// Inset slot wells.
			for (int[] well : wells) UltraUi.inset(g, x + well[0], y + well[1], 18, 18);

			// The energy gauge, placed per machine.
			if (machine == STATION) gauge(g, theme, x + 9, y + 16, 55);
			else gauge(g, theme, x + 154, y + 13, 60);

			// Only the station gets the plus mark and idle arrow, plus ghost icons in empty wells
			// whose x is 84 to 92 and y below 70: a pattern mark above y 34, otherwise the armour
			// shape.
			if (machine == STATION) {
				int ink = UltraUi.argb(176, UltraUi.mix(theme.accent, 0xFFFFFF, 0.30F));
				DmzGlyphs.draw(g, DmzGlyphs.Mark.PLUS, x + 91, y + 37, 11F, 11F, ink, ink);
				arrow(g, theme, x + 111, y + 35, false);
				int ghost = UltraUi.argb(88, UltraUi.mix(theme.accent, 0xC8D2E6, 0.6F));
				for (int[] well : empty) {
					if (well[0] < 84 || well[0] > 92 || well[1] >= 70) continue;
					if (well[1] < 34) pattern(g, x + well[0] + 9F, y + well[1] + 9F, ghost);
					else armour(g, x + well[0] + 9F, y + well[1] + 9F, ghost);
				}
			} else if (machine == GENERATOR) {
				bolt(g, theme, x + 81, y + 19, false);
			}
		});
	}

	/** One energy tube: dark track and calibration notches. */
	private static void gauge(GuiGraphics g, UltraUi.Theme theme, int x, int y, int h) {
		// Notches sit 10, 20, up to 50 pixels above the bottom on both edges, each fading toward
		// the middle; the 55-tall station gauge gets them at 45 down to 5 from its top.
		DmzGames.track(g, theme, x, y, 12, h);
		int notch = UltraUi.argb(68, UltraUi.mix(ENERGY, 0xFFFFFF, 0.3F));
		for (int i = 1; i < 6; i++) {
			UltraUi.horizontal(g, x, y + h - i * 10, 4F, 1F, notch, notch & 0xFFFFFF);
			UltraUi.horizontal(g, x + 8, y + h - i * 10, 4F, 1F, notch & 0xFFFFFF, notch);
		}
	}

	/** The energy fill: a graded body, highlights, a shaded edge and a bloom at the top. */
	public static void energy(GuiGraphics g, int x, int y, int h) {
		// Zero or negative heights draw nothing.
		if (h <= 0) return;
		UltraUi.batch(g, () -> {
			UltraUi.vertical(g, x, y, 12F, h, 0xFF000000 | UltraUi.mix(ENERGY, 0xFFFFFF, 0.18F), 0xFF000000 | ENERGY_DEEP);
			UltraUi.horizontal(g, x, y, 5F, h, 0x58FFFFFF, 0x00FFFFFF);
			UltraUi.horizontal(g, x + 8, y, 4F, h, 0x00000000, 0x50000000);
			// The top highlight is at most 2 pixels tall, so even a 1-pixel fill gets one without
			// spilling past the fill.
			UltraUi.vertical(g, x, y, 12F, Math.min(2F, h), 0xF0FFFFFF, 0x30FFFFFF);
			UltraUi.glow(g, x + 6F, y, 9F, UltraUi.argb(80, ENERGY));
		});
	}

	/** The station's carry arrow: dim when idle, bright when lit. */
	private static void arrow(GuiGraphics g, UltraUi.Theme theme, int x, int y, boolean lit) {
		int bed = UltraUi.argb(120, UltraUi.mix(theme.accent, 0x2A3140, 0.72F));
		int from = lit ? 0xFF000000 | theme.accent : bed;
		int to = lit ? 0xFF000000 | UltraUi.mix(theme.second, 0xFFFFFF, 0.35F) : bed;
		float y0 = y + 6F, y1 = y + 11F;
		// Shaft from x + 1 to x + 16 between y + 6 and y + 11, then the head spanning y + 2 to y +
		// 15 with its tip at x + 25; when idle both use the same dim bed colour.
		UltraUi.shape(g, x + 1, y0, from, x + 16, y0, to, x + 16, y1, to, x + 1, y1, from);
		UltraUi.shape(g, x + 16, y + 2F, to, x + 25, y + 8.5F, to, x + 16, y + 15F, to, x + 16, y + 8.5F, to);
		if (lit) UltraUi.shape(g, x + 1, y0, 0x70FFFFFF, x + 16, y0, 0x70FFFFFF, x + 16, y0 + 2F, 0x00FFFFFF, x + 1, y0 + 2F, 0x00FFFFFF);
	}

	/** The generator's bolt: dim when idle, bright and glowing when lit. */
	private static void bolt(GuiGraphics g, UltraUi.Theme theme, int x, int y, boolean lit) {
		int bed = UltraUi.argb(120, UltraUi.mix(theme.accent, 0x2A3140, 0.72F));
		int head = lit ? 0xFFFFE07A : bed;
		int foot = lit ? 0xFF000000 | theme.second : bed;
		// Two slanted quads form the bolt, pale yellow at the top shading to the theme's second
		// colour; when idle both ends use the bed.
		UltraUi.shape(g, x + 7F, y, head, x + 11F, y, head, x + 7.5F, y + 8F, foot, x + 3F, y + 8F, foot);
		UltraUi.shape(g, x + 6.5F, y + 6F, head, x + 11F, y + 6F, head, x + 5F, y + 14F, foot, x + 5.6F, y + 8F, foot);
		if (lit) UltraUi.glow(g, x + 7F, y + 7F, 10F, 0x38FFD35A);
	}

	/**
	 * Ghost icon for the upper empty wells, centred on the well.
	 */
	private static void pattern(GuiGraphics g, float cx, float cy, int ink) {
		UltraUi.round(g, cx, cy, 4.2F, 5.6F, ink, ink);
		UltraUi.round(g, cx, cy, 0F, 1.6F, ink, ink);
	}

	/**
	 * Ghost icon for the lower empty wells: two shoulder pieces and a body, centred on the well.
	 */
	private static void armour(GuiGraphics g, float cx, float cy, int ink) {
		UltraUi.shape(g, cx - 6, cy - 5.5F, ink, cx - 2.5F, cy - 5.5F, ink, cx - 2.5F, cy - 1, ink, cx - 6, cy - 2, ink);
		UltraUi.shape(g, cx + 2.5F, cy - 5.5F, ink, cx + 6, cy - 5.5F, ink, cx + 6, cy - 2, ink, cx + 2.5F, cy - 1, ink);
		UltraUi.shape(g, cx - 3.8F, cy - 3.2F, ink, cx + 3.8F, cy - 3.2F, ink, cx + 3.2F, cy + 5.5F, ink, cx - 3.2F, cy + 5.5F, ink);
	}

}

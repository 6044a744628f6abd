/*
 * Converts a fixed design space to the window with one uniform scale and a centring offset, both
 * fixed in the constructor, and offers drawing, hit-testing and text helpers that all take design
 * units and convert them through x, y, fx and fy. Rectangles use rounded pixel edges, while
 * slanted plates, glows and sweeps use unrounded ones. All text passes through styled, so
 * measuring with wide and drawing with line, pair or paragraph see the same glyphs. Text that is
 * too wide is shrunk rather than clipped. The plate helpers share middleOf and leanShift, so
 * labels follow a slanted plate's edge.
 */
package com.cysator.client;

import com.cysator.client.ui.UltraUi;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The selector's drawing surface: a fixed, designed canvas scaled uniformly into the window. Everything
 * is placed and sized in design units; the whole screen scales as one by width or height - whichever
 * must shrink most - never stretching, and is centred in the window. {@link #LEAST} is a floor on the
 * scale for very small windows.
 */
public final class SelectorCanvas {

	/** Design units: the canvas's natural size. */
	public static final int WIDTH = 960;
	public static final int HEIGHT = 540;

	/** The least scale the board is ever drawn at. */
	private static final float LEAST = 0.25F;

	/** Screen pixels per design unit of text, so every label matches the screen's usual text scale. */
	private static final float TEXT_UNITS = 1.8F;

	/**
	 * Fixed at construction; a resized window needs a new canvas.
	 */
	private final float scale;
	private final int left;
	private final int top;

	public SelectorCanvas(int windowWidth, int windowHeight) {
		// Example: a 1280x1080 window gives min(1.333, 2.0), so height has room to spare and width
		// decides the scale.
		float fit = Math.min(windowWidth / (float) WIDTH, windowHeight / (float) HEIGHT);
		// Below the floor the canvas no longer fits. For a 200x100 window the fit is 0.185, the
		// scale becomes 0.25, and the 240x135 canvas overruns the window.
		this.scale = Math.max(LEAST, fit);
		// The offsets can be negative when the floor applies. For the 200x100 case, left is
		// round(-20) = -20 and top is round(-17.5) = -17. For 1280x1080, top is 180 and left is 0.
		this.left = Math.round((windowWidth - WIDTH * this.scale) / 2.0F);
		this.top = Math.round((windowHeight - HEIGHT * this.scale) / 2.0F);
	}

	/** The canvas's proportional scale: screen pixels per design unit. */
	public float scale() {
		return this.scale;
	}

	/** The text size in screen pixels per font unit. */
	public float textScale() {
		return this.scale * TEXT_UNITS;
	}

	/** The label font. */
	public static final ResourceLocation FONT = UltraUi.DMZ_FONT;

	/** Text alignments for {@link #line}. */
	public static final int LEFT = 0;
	public static final int CENTRE = 1;
	public static final int RIGHT = 2;

	/**
	 * A text line on {@link #FONT}, with spaced-caps labels flattened to their words first, so that the
	 * drawn text and its measure agree.
	 */
	public static Component styled(String what) {
		return Component.m_237113_(ArenaLook.words(what))
			.m_6270_(Style.f_131099_.m_131150_(FONT));
	}

	/** Design units that a text span of the given font width occupies at text scale. */
	public float textRoom(int pixelWidth) {
		// The canvas scale cancels out, so the result is always pixelWidth * 1.8 at any window
		// size. For example, 100 font pixels always take 180 design units.
		return pixelWidth * textScale() / this.scale;
	}

	/**
	 * The design-unit shift that holds a skewed plate's text level: a slanted plate leans by {@code lean}
	 * between its top and bottom edges, so text is shifted by the fraction of the lean left at the text's
	 * midheight, clamped to the plate; zero on plates without height.
	 */
	public float leanShift(float plateTop, float plateHeight, float lean, float textTop, int lineHeight) {
		// Guards the division below.
		if (plateHeight <= 0.0F) return 0.0F;
		float middle = textTop + textRoom(lineHeight) / 2.0F;
		// The text midpoint's fraction of the way down the plate, clamped to 0..1. Example: plate
		// top 100, height 40, lean 10; middleOf puts the text top at 111.9 and its middle at 120,
		// so along is 0.5 and the shift is 5.
		float along = Math.max(0.0F, Math.min(1.0F, (middle - plateTop) / plateHeight));
		return lean * (1.0F - along);
	}

	/** The design-unit top of a text line centred on its box's midline. */
	public float middleOf(float plateTop, float plateHeight, int lineHeight) {
		return plateTop + plateHeight / 2.0F - textRoom(lineHeight) / 2.0F;
	}
	/**
	 * Positions are rounded at each edge rather than as a width. Two rectangles that share a
	 * design edge therefore share the same pixel column, with no gap or overlap.
	 */
	public int x(float design) { return this.left + Math.round(design * this.scale); }
	public int y(float design) { return this.top + Math.round(design * this.scale); }

	/** A design position as unrounded screen pixels. */
	private float fx(float design) { return this.left + design * this.scale; }
	private float fy(float design) { return this.top + design * this.scale; }
	/**
	 * Never below 1, so a tiny design size still shows one pixel.
	 */
	public int size(float design) { return Math.max(1, Math.round(design * this.scale)); }

	/** Whether the pointer sits inside a design-space rectangle's on-screen box. */
	public boolean in(double pointerX, double pointerY, float dx, float dy, float dw, float dh) {
		// The box is half-open and uses the same rounded edges as drawing. The hit area matches
		// the drawn box, and two touching boxes never both claim a pixel.
		return pointerX >= x(dx) && pointerX < x(dx + dw) && pointerY >= y(dy) && pointerY < y(dy + dh);
	}

	public void panel(GuiGraphics g, float dx, float dy, float dw, float dh, int face, int edge) {
		ArenaLook.box(g, x(dx), y(dy), x(dx + dw), y(dy + dh));
	}

	/** A solid coloured band in design space, filled directly; nothing is drawn for an empty size. */
	public void bar(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
		if (dw <= 0.0F || dh <= 0.0F) return;
		int x0 = x(dx);
		int y0 = y(dy);
		// Enforce at least 1px size on-screen to guarantee no vertical line is accidentally crushed to 0px.
		int x1 = Math.max(x0 + 1, x(dx + dw));
		int y1 = Math.max(y0 + 1, y(dy + dh));
		g.m_280509_(x0, y0, x1, y1, colour);
	}
	public void outline(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
		// Width and height are differences of rounded edges, so the outline lines up with bar and
		// in for the same rectangle.
		g.m_280637_(x(dx), y(dy), x(dx + dw) - x(dx), y(dy + dh) - y(dy), ArenaLook.edge(colour));
	}

	/**
	 * A vertical gradient filling a design rectangle. The full-screen backdrop and the header pane get
	 * their own materials instead.
	 */
	public void gradient(GuiGraphics g, float dx, float dy, float dw, float dh, int top, int bottom) {
		int x0 = x(dx);
		int y0 = y(dy);
		int x1 = x(dx + dw);
		int y1 = y(dy + dh);
		// Any rectangle within 4 units of the full canvas counts as the backdrop.
		if (dw >= WIDTH - 4.0F && dh >= HEIGHT - 4.0F) {
			ArenaLook.backdrop(g, x0, y0, x1 - x0, y1 - y0);
		} else if (dy <= 0.5F && dw >= WIDTH - 4.0F && dh < 90.0F) {
			int paneY = y(0.0F);
			int paneH = y(HEIGHT) - paneY;
			ArenaLook.colours();
			UltraUi.headerLight(g, x0, paneY, x1 - x0, paneH, y1 - paneY, 92);
			UltraUi.batch(g, () -> {
				// The glow is clipped to the header interior, 1 pixel in from the sides and top,
				// down to the band's bottom edge.
				UltraUi.scissor(g, x0 + 1, paneY + 1, x1 - 1, y1);
				// A soft warm glow at the header's top centre, clipped to the pane.
				UltraUi.glow(g, (x0 + x1) / 2.0F, paneY + 4.0F, (x1 - x0) * 0.3F,
					UltraUi.argb(38, UltraUi.mix(0xFF8A2A, 0xFFFFFF, 0.4F)));
				g.m_280618_();
			});
			return;
		} else {
			UltraUi.vertical(g, x0, y0, x1 - x0, y1 - y0,
					ArenaLook.glass(top), ArenaLook.glass(bottom));
		}
	}

	/** A slanted plate in design space, leaning by {@code lean} design units; an empty width gets no lean. */
	public void slant(GuiGraphics g, float dx, float dy, float dw, float dh, float lean, int top, int bottom) {
		// Unrounded corners keep the slanted edges smooth. The lean is converted from design units
		// to pixels with the same scale.
		ArenaLook.slant(g, fx(dx), fy(dy), fx(dx + dw), fy(dy + dh), dw == 0.0F ? 0.0F : lean * this.scale,
			top, bottom);
	}

	/** A soft half-ellipse glow rising from a base line, fading outward. */
	public void aura(GuiGraphics g, float centreX, float baseY, float width, float height, int colour) {
		float cx = fx(centreX);
		float base = fy(baseY);
		float rx = width * this.scale / 2.0F;
		float ry = height * this.scale;
		int inner = UltraUi.argb(88, colour);
		// The outer colour is the inner one with its alpha byte cleared, so the glow fades to
		// transparent at its rim.
		UltraUi.arc(g, cx, base, 0.0F, 0.0F, rx, ry, Math.PI, Math.PI * 2.0, inner, inner & 0xFFFFFF);
	}

	/** The board's speed lines in a design rectangle, laid out against the whole pane. */
	public void speedLines(GuiGraphics g, float dx, float dy, float dw, float dh, int colour) {
		int left = x(0), top = y(0);
		int right = x(WIDTH), bot = y(HEIGHT);
		// The drawn area is inset 2 pixels at the left, top and right, but not at the bottom. The
		// full pane rectangle is passed alongside it, so lines drawn in separate rectangles line
		// up as one field.
		ArenaLook.speedLines(g, x(dx) + 2, y(dy) + 2, x(dx + dw) - x(dx) - 4, y(dy + dh) - y(dy) - 2,
			28, left, top, right - left, bot - top, UltraUi.paneCorner(right - left, bot - top));
	}

	/**
	 * A rule across the pane: two gradients meeting at the centre, brightest there, with a dark
	 * hairline shadow beneath.
	 */
	public void rule(GuiGraphics g, float dy, float dh) {
		int x0 = x(0) + 1;
		int x1 = x(WIDTH) - 1;
		int y0 = y(dy);
		// The band is at least 1 pixel tall, so a zero-height rule still shows.
		int y1 = Math.max(y0 + 1, y(dy + dh));
		float mid = (x0 + x1) / 2.0F;
		UltraUi.batch(g, () -> {
			UltraUi.horizontal(g, x0, y0, mid - x0, y1 - y0, UltraUi.argb(176, 0xFF8A2A), 0xFFFFC93C);
			UltraUi.horizontal(g, mid, y0, x1 - mid, y1 - y0, 0xFFFFC93C, UltraUi.argb(176, 0xFF8A2A));
			// The shadow is one pixel row just under the band's bottom edge.
			UltraUi.horizontal(g, x0, y1, x1 - x0, 1.0F, 0x60000000, 0x60000000);
		});
	}

	/** Design x/y as unrounded screen pixels, for strokes and sweeps that should land smoothly. */
	public float px(float design) { return fx(design); }
	public float py(float design) { return fy(design); }

	/** The label line pitch in design units: a 9 px line pitch at font scale 1. */
	public float lineUnits() { return textRoom(9); }

	/** The width of a string on {@link #FONT} in design units - measured with the rendered family, so
	 *  every fitting loop sees the glyphs it draws. */
	public float wide(Font font, String what) {
		// Null and empty strings measure 0, the same cases that line skips.
		if (what == null || what.isEmpty()) return 0.0F;
		return textRoom(font.m_92852_(styled(what)));
	}

	/** Bright text colours are drawn with a shadow, dark ones without. */
	private static boolean shadowed(int colour) {
		// A weighted luminance of the RGB bytes; alpha is ignored. Example: 0x404040 gives (64*3 +
		// 64*6 + 64) / 10 = 64, below 72, so it is drawn without a shadow.
		int lum = (((colour >> 16) & 0xFF) * 3 + ((colour >> 8) & 0xFF) * 6 + (colour & 0xFF)) / 10;
		return lum >= 72;
	}

	/** One label line at a position, scaled down only when it would overrun {@code room}, tinted directly. */
	public void line(GuiGraphics g, Font font, String what,
	                 float dx, float dy, float room, int colour, int align) {
		if (what == null || what.isEmpty()) return;
		Component line = styled(what);
		int wide = font.m_92852_(line);
		if (wide <= 0) return;
		float full = textRoom(wide);
		// A room of 0 or less means no limit. Example: 100 font pixels measure 180 units; in a
		// room of 90, k is 0.5.
		float k = (room > 0 && full > room) ? room / full : 1.0F;
		float s = textScale() * k;
		g.m_280168_().m_85836_();
		// A shrunk line stays vertically centred in its full line height.
		g.m_280168_().m_252880_(x(dx), y(dy + lineUnits() * (1.0F - k) / 2.0F), 0);
		g.m_280168_().m_85841_(s, s, 1.0F);
		// The alignment offset is in unscaled font pixels, so after scaling the anchor x is the
		// line's left edge, centre or right edge.
		g.m_280614_(font, line, align == 1 ? -wide / 2 : align == 2 ? -wide : 0, 0, colour, shadowed(colour));
		g.m_280168_().m_85849_();
	}

	/** One line centred on a plate's midline, shifted with the plate's lean and aligned within its padding. */
	public void onPlate(GuiGraphics g, Font font, String what,
	                    float px, float py, float pw, float ph, float lean,
	                    float pad, int colour, int align) {
		float top = middleOf(py, ph, 9);
		float shift = leanShift(py, ph, lean, top, 9);
		float at = align == 1 ? px + pw / 2.0F + shift : align == 2 ? px + pw - pad + shift : px + pad + shift;
		line(g, font, what, at, top, pw - 2.0F * pad, colour, align);
	}

	/** A left label and a right-aligned one on one plate. When both are present and would not fit side
	 *  by side with a gap between them, both are shrunk by the same factor; otherwise each is limited to
	 *  the inner width. Either half may be empty. */
	public void pair(GuiGraphics g, Font font, String first, String second,
	                 float px, float py, float pw, float ph, float lean,
	                 float pad, int firstColour, int secondColour) {
		float inside = pw - 2.0F * pad;
		float gap = 10.0F;
		float firstWide = wide(font, first);
		float secondWide = wide(font, second);
		// Example: inside 180, first 120, second 90. Together with the gap that is 220, so k is
		// 170 / 210, about 0.81, and the widths become about 97 and 73. k never drops below 0.05.
		if (firstWide > 0.0F && secondWide > 0.0F && firstWide + gap + secondWide > inside) {
			float k = Math.max(0.05F, (inside - gap) / (firstWide + secondWide));
			firstWide *= k;
			secondWide *= k;
		} else {
			firstWide = Math.min(firstWide, inside);
			secondWide = Math.min(secondWide, inside);
		}
		// Both halves centre on the one line's shared band and measure.
		float top = middleOf(py, ph, 9);
		float shift = leanShift(py, ph, lean, top, 9);
		// Each half's reduced width is passed as its room, so line does the actual shrinking.
		if (secondWide > 0.0F) line(g, font, second, px + pw - pad + shift, top, secondWide, secondColour, 2);
		if (firstWide > 0.0F) line(g, font, first, px + pad + shift, top, firstWide, firstColour, 0);
	}

	/**
	 * A block of may-wrap-must-shrink design-space text centred on {@code cx}, placed at its vertical
	 * centre - or from the top. Returns the drawn block's design-space height (0 when skipped).
	 */
	public float paragraph(GuiGraphics g, Font font, String what,
	                       float cx, float top, float room, float high, int colour, boolean middle,
	                       float plateTop, float plateHigh, float lean) {
		if (what == null || what.isEmpty() || room <= 4.0F) return 0.0F;
		Component words = styled(what);
		float k = 1.0F;
		while (true) {
			// Line pitch at the trial scale, with 6% extra leading.
			float each = lineUnits() * k * 1.06F;
			List<FormattedCharSequence> lines =
				font.m_92923_(words, Math.max(12, (int) (room / (TEXT_UNITS * k))));
			// A trial fits only if the wrapped block's height and every line's width stay within
			// half a unit of the limits.
			boolean fits = lines.size() * each <= high + 0.5F;
			for (FormattedCharSequence one : lines)
				fits &= font.m_92724_(one) * TEXT_UNITS * k <= room + 0.5F;
			// k drops by 0.06 per pass. Once it is at or below about 0.4, the block is drawn even
			// if it still overruns, so the loop always ends.
			if (fits || k <= 0.4F) {
				float taken = lines.size() * each;
				// Centring only happens when the block is shorter than high; a taller block starts
				// at top.
				float y = middle ? top + Math.max(0.0F, (high - taken) / 2.0F) : top;
				float s = textScale() * k;
				boolean shadow = shadowed(colour);
				for (FormattedCharSequence one : lines) {
					// On a skewed plate each line shifts by the lean left at its own midheight.
					float shift = plateHigh > 0.0F
						? lean * (1.0F - Math.max(0.0F, Math.min(1.0F,
							(y + each / 2.0F - plateTop) / plateHigh)))
						: 0.0F;
					g.m_280168_().m_85836_();
					g.m_280168_().m_252880_(x(cx + shift), y(y), 0);
					g.m_280168_().m_85841_(s, s, 1.0F);
					// Each line is anchored at cx and shifted left by half its own width, so every
					// wrapped line is centred separately.
					g.m_280649_(font, one, -font.m_92724_(one) / 2, 0, colour, shadow);
					g.m_280168_().m_85849_();
					y += each;
				}
				return taken;
			}
			k -= 0.06F;
		}
	}

	/**
	 * The zero plate height disables the lean shift for every line.
	 */
	public float paragraph(GuiGraphics g, Font font, String what,
	                       float cx, float top, float room, float high, int colour, boolean middle) {
		return paragraph(g, font, what, cx, top, room, high, colour, middle, 0.0F, 0.0F, 0.0F);
	}

	/**
	 * An empty-state booth: a mark ({@link ArenaMarks}) over a title, a sentence and an optional action
	 * hint, centred in the design rectangle.
	 */
	public void empty(GuiGraphics g, Font font, float dx, float dy, float dw, float dh,
	                  int mark, String head, String sentence, String action) {
		// The mark radius is a fifth of the width or 0.17 of the height, whichever is smaller,
		// clamped to 14..46. A 300x200 rectangle gives min(60, 34) = 34.
		float r = Math.max(14.0F, Math.min(46.0F, Math.min(dw * 0.20F, dh * 0.17F)));
		float room = dw - 28.0F;
		float lineHigh = lineUnits();
		boolean hasAction = action != null && !action.isEmpty();
		// With 16.2-unit lines and an action, this is 16.2 + 6 + 35.64 + 24.2 = 82.04. For the
		// 300x200 example the stack is 164.04 tall, so it starts about 18 units down.
		float textHigh = lineHigh + 6.0F + lineHigh * 2.2F + (hasAction ? lineHigh + 8.0F : 0.0F);
		float all = r * 2.0F + 14.0F + textHigh;
		// The whole stack is centred in the rectangle, at least 6 units from its top.
		float y = dy + Math.max(6.0F, (dh - all) / 2.0F);
		float cx = dx + dw / 2.0F;

		float markCy = y + r;
		ArenaMarks.draw(g, mark, fx(cx), fy(markCy), r * this.scale, false, 0.0F);
		y += r * 2.0F + 14.0F;

		line(g, font, head, cx, y, room, 0xFFFFC93C, 1);
		y += lineHigh + 6.0F;
		float took = paragraph(g, font, sentence, cx, y, room, lineHigh * 2.2F, 0xFF8FA0B8, false);
		// Advancing by at least one line keeps the action in place when the sentence is empty.
		y += Math.max(lineHigh, took) + 8.0F;
		if (hasAction) line(g, font, action, cx, y, room, 0xFFFF8A2A, 1);
	}

	/** Between two ARGB colours by a 0-1 position, each channel alpha included blended and rounded. */
	public static int blend(int from, int to, float along) {
		float t = Math.max(0.0F, Math.min(1.0F, along));
		int out = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = from >> shift & 0xFF;
			int b = to >> shift & 0xFF;
			// Each byte, alpha included, is interpolated and rounded. blend(0xFF000000,
			// 0xFFFFFFFF, 0.5) gives 0xFF808080, since 127.5 rounds up to 128.
			out |= Math.round(a + (b - a) * t) << shift;
		}
		return out;
	}
}

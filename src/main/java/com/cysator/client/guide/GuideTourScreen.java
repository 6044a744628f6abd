/*
 * Shows a paged walkthrough of the pages from GuideSubjects.tour(), listing on each page only the
 * subjects whose ids arrived in the packet entries. m_7856_ sizes a centred panel of at most 400
 * by 250 and places the buttons for the current page. turn changes the page, resets scroll and
 * calls m_232761_ so the buttons are placed again. body runs twice per frame: once only measuring
 * (draw false, null graphics) to find the content height for maxScroll, and once drawing, clipped
 * and shifted up by scroll.
 */
package com.cysator.client.guide;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraUi;
import com.cysator.guide.GuideSubjects;
import com.cysator.net.GuideViewS2CPacket;
import com.dragonminez.client.gui.character.util.ScaledScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Page-by-page tour of the guide, with Back, Skip and Next / Finish controls.
 */
@OnlyIn(Dist.CLIENT)
public class GuideTourScreen extends ScaledScreen {
	private final List<GuideSubjects.Page> pages = new ArrayList<>();
	/** Ids of the subjects the player has already seen; only these are listed on a page. */
	private final Set<String> shown = new HashSet<>();
	/**
	 * Current page; the constructor and turn clamp it into 0..pages.size()-1.
	 */
	private int index;
	/**
	 * Pixels the body is shifted up; it is reset on a page change and kept within 0..maxScroll()
	 * by render, the mouse wheel and the arrow keys.
	 */
	private int scroll;
	/**
	 * Panel geometry in UI units, set in m_7856_ and read by render, maxScroll and the view
	 * bounds.
	 */
	private int left;
	private int top;
	private int w;
	private int h;

	public GuideTourScreen(List<GuideViewS2CPacket.Entry> entries) {
		this(entries, 0);
	}

	/** Opens the tour on {@code page}, clamped to the page range. */
	public GuideTourScreen(List<GuideViewS2CPacket.Entry> entries, int page) {
		super(Component.m_237115_("guide.cysator.tourui.title"));
		for (GuideViewS2CPacket.Entry entry : entries) {
			shown.add(entry.id());
		}
		pages.addAll(GuideSubjects.tour());
		// With 5 pages, a requested page 7 opens page 4 and a negative page opens page 0.
		index = Math.max(0, Math.min(pages.size() - 1, page));
	}

	public int pageIndex() {
		return index;
	}

	public int pageCount() {
		return pages.size();
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// A UI width of 300 gives w = 284 and left = 8, leaving an 8-unit margin on each side.
		w = Math.min(getUiWidth() - 16, 400);
		h = Math.min(getUiHeight() - 10, 250);
		left = (getUiWidth() - w) / 2;
		top = (getUiHeight() - h) / 2;

		// The button row sits 28 units above the panel bottom, below viewBottom (44 up) and the
		// dot row (40 up).
		int y = top + h - 28;
		boolean last = index >= pages.size() - 1;
		UltraButton back = new UltraButton(left + 12, y, 62, 18, Component.m_237115_("guide.cysator.tourui.back"), UltraUi.Look.NORMAL, () -> turn(-1));
		// Set to false on the first page, where turn(-1) could not move anyway.
		back.f_93623_ = index > 0;
		m_142416_(back);

		if (last) {
			// Button widths are measured from their labels; the index button is left out when
			// finish, skip and index together don't fit to the right of the back button.
			Component finish = Component.m_237115_("guide.cysator.tourui.finish");
			Component index = Component.m_237115_("guide.cysator.tourui.index");
			Component skip = Component.m_237115_("guide.cysator.tourui.skip");
			int finishW = Math.max(52, UltraUi.width(f_96547_, finish) + 16);
			int indexW = Math.max(62, UltraUi.width(f_96547_, index) + 16);
			int skipW = Math.max(62, UltraUi.width(f_96547_, skip) + 16);
			// The space right of the back button: w minus both 12 margins, back's 62 and an 8 gap;
			// w = 400 gives 306, and the minimum widths 52 + 8 + 62 + 8 + 62 = 192 fit.
			int roomRight = (w - 12) - 62 - 8 - 12;
			boolean withIndex = finishW + 8 + skipW + 8 + indexW <= roomRight;
			// Buttons are laid out right to left from finish, each step moving left by an 8 gap
			// plus the next width.
			int at = left + w - 12 - finishW;
			m_142416_(new UltraButton(at, y, finishW, 18, finish, UltraUi.Look.ACCENT, this::m_7379_));
			if (withIndex) {
				at -= 8 + indexW;
				m_142416_(new UltraButton(at, y, indexW, 18, index, UltraUi.Look.NORMAL,
						() -> {
							Minecraft mc = Minecraft.m_91087_();
							// The string is sent through the player's f_108617_ only when a player
							// exists.
							if (mc.f_91074_ != null) {
								mc.f_91074_.f_108617_.m_246623_("cysator index");
							}
						}));
			}
			at -= 8 + skipW;
			m_142416_(new UltraButton(at, y, skipW, 18, skip, UltraUi.Look.NORMAL, this::skip));
		} else {
			// Non-final pages get Next (62 wide) at the right edge and a 90-wide skip button 8
			// units to its left.
			m_142416_(new UltraButton(left + w - 12 - 62, y, 62, 18,
					Component.m_237115_("guide.cysator.tourui.next"), UltraUi.Look.ACCENT, () -> turn(1)));
			m_142416_(new UltraButton(left + w - 12 - 62 - 8 - 90, y, 90, 18,
					Component.m_237115_("guide.cysator.tourui.skip"), UltraUi.Look.NORMAL, this::skip));
		}
	}

	public void turn(int by) {
		// At either end next equals index, so nothing changes and no rebuild happens.
		int next = Math.max(0, Math.min(pages.size() - 1, index + by));
		if (next != index) {
			index = next;
			scroll = 0;
			// The buttons depend on the page, so the screen is rebuilt.
			m_232761_();
		}
	}

	/** Closes the tour early and tells the player it was skipped. */
	public void skip() {
		// The instance is fetched before closing so the message can be sent afterwards.
		Minecraft mc = Minecraft.m_91087_();
		m_7379_();
		if (mc.f_91074_ != null) {
			mc.f_91074_.m_5661_(Component.m_237115_("guide.cysator.tourui.skipped"), true);
		}
	}

	/**
	 * Returns the y just below the last element; with draw false g may be null, because words and
	 * row touch g only when draw is true.
	 */
	private int body(GuiGraphics g, GuideSubjects.Page page, boolean draw, int x, int y, int room) {
		y = words(g, draw, GuideText.lead(page), x, y, room, 0xFFD5DCEC) + 6;
		if (!page.steps().isEmpty()) {
			// steps names one subject whose first() lines become a numbered list; an unknown id
			// adds nothing.
			GuideSubjects.Subject from = GuideSubjects.byId(page.steps());
			if (from != null) {
				int n = 1;
				for (net.minecraft.network.chat.Component step : GuideText.lines(from.first())) {
					if (draw) {
						UltraUi.plain(g, f_96547_, Component.m_237113_(n + "."), x, y, 0xFFFFD35A);
					}
					n++;
					// Numbers are drawn at x and the step text is indented 14, so its width
					// shrinks by 14.
					y = words(g, draw, step, x + 14, y, room - 14, 0xFFD5DCEC) + 4;
				}
			}
		}
		for (String id : page.subjects()) {
			GuideSubjects.Subject subject = GuideSubjects.byId(id);
			// Subjects not in shown are skipped and take no height.
			if (subject != null && shown.contains(id)) {
				y = row(g, draw, subject, x, y, room) + 4;
			}
		}
		return y;
	}

	private int words(GuiGraphics g, boolean draw, net.minecraft.network.chat.Component text, int x, int y, int room, int colour) {
		java.util.List<net.minecraft.util.FormattedCharSequence> lines = UltraUi.wrap(f_96547_, text, room);
		if (draw) {
			int ink = UltraUi.ink(colour);
			int at = y;
			for (net.minecraft.util.FormattedCharSequence line : lines) {
				g.m_280649_(f_96547_, line, x, at, ink, false);
				at += 10;
			}
		}
		// Lines are 10 units apart, and at least one line is reserved, so empty text still
		// advances y by 10.
		return y + Math.max(1, lines.size()) * 10;
	}

	/**
	 * Top and bottom of the scrolling body area, between the header and the button row.
	 */
	private int viewTop() {
		return top + 44;
	}

	private int viewBottom() {
		return top + h - 44;
	}

	private int maxScroll() {
		GuideSubjects.Page page = pages.get(index);
		// Measuring from y = 0 makes end the content height, using the same room as render so both
		// wrap alike; content 300 in a 162-high view gives 138.
		int end = body(null, page, false, 0, 0, (w - 32) - 8);
		return Math.max(0, end - (viewBottom() - viewTop()));
	}

	@Override
	public void m_88315_(GuiGraphics g, int pointerX, int pointerY, float partial) {
		m_280273_(g);
		int mx = (int) toUiX(pointerX);
		int my = (int) toUiY(pointerY);
		beginUiScale(g);
		GuideSubjects.Page page = pages.get(index);

		UltraUi.panel(g, UltraUi.Theme.ULTRA, left, top, w, h);

		UltraUi.centered(g, f_96547_, f_96539_, left + w / 2, top + 12, 0xFFFFD35A);
		UltraUi.centered(g, f_96547_, GuideText.title(page), left + w / 2, top + 25, 0xFF20E0FF);

		// The body scrolls between the two lines of header and the buttons instead of under them.
		int x = left + 16;
		int room = (w - 32) - 8;
		int viewTop = viewTop();
		int viewH = viewBottom() - viewTop;
		int max = maxScroll();
		// Clamped again each frame because a smaller panel or shorter page can lower the maximum.
		scroll = Math.max(0, Math.min(max, scroll));
		UltraUi.scissor(g, left + 2, viewTop, left + w - 2, viewTop + viewH);
		body(g, page, true, x, viewTop + 2 - scroll, room);
		g.m_280618_();  // unclip
		if (max > 0) {
			// The handle shrinks as content grows: viewH 162 and max 138 give 162*162/300 = 87; at
			// scroll 69 handleY is viewTop + 37.
			int handle = Math.max(14, viewH * viewH / (viewH + max));
			int handleY = viewTop + (int) ((viewH - handle) * ((float) scroll / max));
			UltraUi.scrollbar(g, left + w - 10, viewTop, viewH, handleY, handle);
		}

		// One dot per page, the current one in the accent colours, plus the page count text.
		int rowY = top + h - 40;
		// Each dot is 5 wide plus a 4 gap, minus the trailing gap, and the row is right-aligned 16
		// from the panel edge.
		int dotsW = pages.size() * 9 - 4;
		int dx = left + w - 16 - dotsW;
		for (int i = 0; i < pages.size(); i++) {
			boolean here = i == index;
			UltraUi.vertical(g, dx + i * 9, rowY + 2, 5.0F, 5.0F,
					here ? UltraUi.argb(255, UltraUi.accent()) : 0x60FFFFFF,
					here ? UltraUi.argb(255, UltraUi.second()) : 0x30FFFFFF);
		}
		net.minecraft.network.chat.Component count = Component.m_237110_("guide.cysator.tourui.page", index + 1, pages.size());
		UltraUi.plain(g, f_96547_, count, left + 16, rowY, 0xFF95A1B8);

		// Widgets get the pointer already converted to UI coordinates and are drawn inside the UI
		// scale.
		super.m_88315_(g, mx, my, partial);
		endUiScale(g);
	}

	private int row(GuiGraphics g, boolean draw, GuideSubjects.Subject subject, int x, int y, int room) {
		// The chip shows GuideKeys.plain of primary(), or nothing when primary() is empty.
		String chip = subject.primary().isEmpty() ? "" : GuideKeys.plain(subject.primary());
		int chipW = chip.isEmpty() ? 0 : Math.max(18, UltraUi.width(f_96547_, Component.m_237113_(chip)) + 10);
		if (draw) {
			UltraUi.text(g, f_96547_, GuideText.name(subject), x, y, 0xFFFFD35A);
			if (chipW > 0) {
				int cx = x + room - chipW;
				UltraUi.chip(g, cx, y - 2, chipW, 13, false, false);
				UltraUi.plain(g, f_96547_, Component.m_237113_(chip),
						cx + (chipW - UltraUi.width(f_96547_, Component.m_237113_(chip))) / 2, y + 1, 0xFFFFFFFF);
			}
		}
		// The gist starts 12 below the name, indented 6, and narrowed by the chip plus an 8 gap so
		// it never runs under the chip.
		return words(g, draw, GuideText.gist(subject), x + 6, y + 12, (room - 6) - (chipW > 0 ? chipW + 8 : 0), 0xFFD5DCEC);
	}

	@Override
	public boolean m_6050_(double pointerX, double pointerY, double delta) {
		// Each wheel unit moves 18; positive delta scrolls up, and the int cast truncates, so
		// delta 0.5 moves 9.
		scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 18)));
		return true;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN) {
			// Up and Down move 20 units, clamped like the wheel.
			scroll = Math.max(0, Math.min(maxScroll(), scroll + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN ? 20 : -20)));
			return true;
		}
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
				|| keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
			// Stepping past the end of the tour *is* finishing it.
			if (index >= pages.size() - 1) {
				m_7379_();
			} else {
				turn(1);
			}
			return true;
		}
		if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT) {
			// On the first page turn leaves everything unchanged.
			turn(-1);
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_7043_() {
		return false;
	}
}

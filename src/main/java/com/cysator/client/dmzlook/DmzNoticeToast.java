/*
 * A toast built once from a title and description and redrawn each frame. The constructor
 * upper-cases the title, flattens the description to one line and fixes the toast width. It also
 * decides whether the body fits at full size or must be split into two scaled lines. The render
 * method then fades the panel over its lifetime and hides it once the display time has passed.
 */
package com.cysator.client.dmzlook;

import com.cysator.client.ui.UltraUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A notice toast: an accent-tinted panel with a seal, an upper-case title and a one- or
 * two-line body.
 */
@OnlyIn(Dist.CLIENT)
public final class DmzNoticeToast implements Toast {

	private static final long SHOWN_MS = 5000L;
	/**
	 * Text starts 33 pixels in, right of the seal, and keeps 9 pixels clear of the right edge.
	 */
	private static final int TEXT_LEFT = 33, TEXT_RIGHT = 9;
	private static final float SMALL = 0.75F;

	private final UltraUi.Seal seal;
	private final int accent, width;
	private final Component head;
	private final List<Component> body = new ArrayList<>();
	private final boolean small;

	/**
	 * @param accent one rgb colour driving the whole toast.
	 */
	public DmzNoticeToast(UltraUi.Seal seal, int accent, Component title, Component description) {
		Font font = Minecraft.m_91087_().f_91062_;
		this.seal = seal;
		this.accent = accent & 0xFFFFFF;
		this.head = Component.m_237113_(title.getString().toUpperCase(Locale.ROOT));
		String text = description == null ? "" : description.getString().replace('\n', ' ').trim();
		int headWidth = UltraUi.width(font, head);
		int textWidth = UltraUi.width(font, Component.m_237113_(text));
		// Width is the wider of title and body plus 42 pixels of margin, clamped to 160 to 250; a
		// 300-pixel body gives 250, leaving 208 of room.
		this.width = Math.max(160, Math.min(250, Math.max(headWidth, textWidth) + TEXT_LEFT + TEXT_RIGHT));
		int room = width - TEXT_LEFT - TEXT_RIGHT;

		// Fits at full size: one line. Otherwise the body is drawn at the small scale, split
		// at most once into two lines, each fitted to the room.
		if (textWidth <= room) {
			small = false;
			if (!text.isEmpty()) body.add(Component.m_237113_(text));
		} else {
			small = true;
			// At 0.75 scale the same room holds a third more unscaled width, so 208 becomes 277.
			int smallRoom = (int) (room / SMALL);
			String[] words = text.split(" ");
			StringBuilder first = new StringBuilder();
			int used = 0;
			for (; used < words.length; used++) {
				String next = first.length() == 0 ? words[used] : first + " " + words[used];
				// The first word is always taken even when it is too wide alone; fit then trims
				// it.
				if (first.length() > 0 && UltraUi.width(font, Component.m_237113_(next)) > smallRoom) break;
				first.setLength(0);
				first.append(next);
			}
			body.add(UltraUi.fit(font, Component.m_237113_(first.toString()), smallRoom));
			if (used < words.length) {
				// Every remaining word lands on the second line, trimmed to the room, so longer
				// text is cut rather than given a third line.
				body.add(UltraUi.fit(font, Component.m_237113_(String.join(" ", Arrays.copyOfRange(words, used, words.length))), smallRoom));
			}
		}
	}

	@Override
	public Toast.Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long shownMs) {
		double lasts = SHOWN_MS * toasts.m_264542_();
		// Fraction of the display time left, falling from 1 to 0, which the panel drawing
		// receives.
		float remaining = (float) Math.max(0D, 1D - shownMs / lasts);
		Font font = toasts.m_94929_().f_91062_;
		UltraUi.pushPalette();
		try {
			UltraUi.colours(accent, UltraUi.mix(accent, 0xFFFFFF, 0.4F));
			UltraUi.batch(g, () -> {
				UltraUi.notice(g, 0, 0, width, m_94899_(), remaining, shownMs);
				UltraUi.seal(g, seal, 17F, 15.5F, 9.5F, shownMs);
			});
			int light = 0xFF000000 | UltraUi.mix(accent, 0xFFFFFF, 0.55F);
			if (!small) {
				// A title with no body sits lower at y 11 to centre it; with a body it moves up to
				// 5.
				UltraUi.text(g, font, head, TEXT_LEFT, body.isEmpty() ? 11 : 5, light);
				if (!body.isEmpty()) UltraUi.plain(g, font, body.get(0), TEXT_LEFT, 17, 0xFFE6ECF8);
			} else {
				UltraUi.text(g, font, head, TEXT_LEFT, 3, light);
				for (int i = 0; i < body.size(); i++) {
					g.m_280168_().m_85836_();
					// Scaled lines sit at 13.5 and 21 in toast units.
					g.m_280168_().m_252880_(TEXT_LEFT, 13.5F + i * 7.5F, 0F);
					g.m_280168_().m_85841_(SMALL, SMALL, 1F);
					UltraUi.plain(g, font, body.get(i), 0, 0, 0xFFE6ECF8);
					g.m_280168_().m_85849_();
				}
			}
		} finally {
			UltraUi.popPalette();
		}
		// Hidden once the scaled display time has passed.
		return shownMs >= lasts ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
	}

	@Override
	public int m_7828_() {
		return width;
	}

	@Override
	public int m_94899_() {
		return 32;
	}
}

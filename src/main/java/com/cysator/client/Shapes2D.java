/*
 * Writes filled 2D triangles into one position-color buffer. A caller opens the buffer with begin,
 * emits any number of triangle, quad, band, ray or streak shapes, and closes it with finish, which
 * uploads the geometry and restores the blend and culling state. Every shape ends in vertex, which
 * applies the caller's matrix and unpacks an ARGB int into colour bytes. The colour helpers build
 * those ints: argb adds alpha, while mix and shade return bare RGB.
 */
package com.cysator.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Filled 2D shapes emitted as triangles into a position-color batch, with either normal or additive
 * blending.
 *
 * Colours here are 8-bit ARGB {@code int}s (alpha in the top byte) composed from 0xRRGGBB values; the
 * shapes are in the coordinates of the matrix the caller passes.
 */
@OnlyIn(Dist.CLIENT)
public final class Shapes2D {

	private Shapes2D() {}

	public static float clamp(float x) { return Math.max(0.0F, Math.min(1.0F, x)); }

	/** 0xRRGGBB plus a 0..1 alpha into a full 0xAARRGGBB int. */
	public static int argb(float alpha, int rgb) {
		// Truncates, so an alpha of 0.5 gives 127 (0x7F).
		return ((int) (clamp(alpha) * 255.0F)) << 24 | rgb & 0xFFFFFF;
	}

	/** Linear blend between two 0xRRGGBB colours; the result carries no alpha byte. */
	public static int mix(int a, int b, float t) {
		float u = clamp(t);
		// Channels are truncated. mix(0x000000, 0xFFFFFF, 0.5) gives 0x7F7F7F.
		int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * u);
		int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * u);
		int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * u);
		return r << 16 | g << 8 | bl;
	}

	/** Brightness-scaled 0xRRGGBB colour, each byte clamped at 255; the result carries no alpha byte. */
	public static int shade(int rgb, float k) {
		// Brightening can saturate. Example: a channel of 192 times 1.5 is 288, which clamps to
		// 255.
		int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k));
		int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k));
		int b = Math.min(255, (int) ((rgb & 0xFF) * k));
		return r << 16 | g << 8 | b;
	}

	/**
	 * Starts a position-color batch; the caller streams shapes and closes it with {@link #finish}.
	 * {@code additive} selects a light blend (dest ONE - overlaps only brighten).
	 */
	public static BufferBuilder begin(boolean additive) {
		RenderSystem.enableBlend();
		if (additive) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		else RenderSystem.defaultBlendFunc();
		// Culling is off because quad corners may be wound either way; with culling on, some
		// shapes would vanish.
		RenderSystem.disableCull();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		// Triangle mode: every three vertex calls make one triangle, which is why quad emits six.
		b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		return b;
	}

	/** Uploads the batch and restores the default blend and culling. */
	public static void finish(BufferBuilder b) {
		// Must be paired with begin; the blend and culling state stays changed until this runs.
		BufferUploader.m_231202_(b.m_231175_());
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableCull();
	}

	public static void vertex(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
		// Alpha uses an unsigned shift, so an alpha of 0x80 or more does not come out negative.
		b.m_252986_(m, x, y, 0).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
	}

	public static void triangle(BufferBuilder b, Matrix4f m,
		float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3) {
		vertex(b, m, x1, y1, c1); vertex(b, m, x2, y2, c2); vertex(b, m, x3, y3, c3);
	}

	public static void quad(BufferBuilder b, Matrix4f m, float x1, float y1, int c1, float x2, float y2, int c2,
		float x3, float y3, int c3, float x4, float y4, int c4) {
		triangle(b, m, x1, y1, c1, x2, y2, c2, x3, y3, c3);
		// Both triangles share the corner 1 to 3 diagonal, so the four corners must go in order
		// around the edge.
		triangle(b, m, x1, y1, c1, x3, y3, c3, x4, y4, c4);
	}

	/** Ring band between radii r0 and r1, colour interpolated inner to outer; r0 of 0 gives a disc. */
	public static void band(BufferBuilder b, Matrix4f m, float cx, float cy, float r0, float r1,
		int rgb0, float a0, int rgb1, float a1, int segments) {
		int c0 = argb(a0, rgb0), c1 = argb(a1, rgb1);
		// One quad per segment; zero segments draws nothing. With r0 = 0 the inner corners
		// coincide, so each segment's first triangle is empty and the ring becomes a disc.
		for (int i = 0; i < segments; i++) {
			double s0 = Math.PI * 2 * i / segments, s1 = Math.PI * 2 * (i + 1) / segments;
			float x0 = (float) Math.cos(s0), y0 = (float) Math.sin(s0);
			float x1 = (float) Math.cos(s1), y1 = (float) Math.sin(s1);
			quad(b, m, cx + x0 * r0, cy + y0 * r0, c0, cx + x1 * r0, cy + y1 * r0, c0,
				cx + x1 * r1, cy + y1 * r1, c1, cx + x0 * r1, cy + y0 * r1, c1);
		}
	}

	/** A streak from radius r0 to r1 along {@code angle}, width w0 at the inner end, w1 at the outer. */
	public static void ray(BufferBuilder b, Matrix4f m, float cx, float cy, float angle,
		float r0, float r1, float w0, float w1, int rgb, float a0, float a1) {
		float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
		streak(b, m, cx + dx * r0, cy + dy * r0, cx + dx * r1, cy + dy * r1, w0, w1, rgb, a0, a1);
	}

	/** A quad between two points, halfwidth w0 at the start and w1 at the end, fading likewise. */
	public static void streak(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
		float w0, float w1, int rgb, float a0, float a1) {
		float dx = x1 - x0, dy = y1 - y0;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Segments shorter than this are skipped, which avoids dividing by a near-zero length.
		if (length < 1.0E-4F) return;
		// Unit normal to the segment. From (0,0) to (10,0) it is (0,1), giving corners (0,w0),
		// (0,-w0), (10,-w1) and (10,w1). The full width is therefore twice w0 or w1.
		float px = -dy / length, py = dx / length;
		int c0 = argb(a0, rgb), c1 = argb(a1, rgb);
		quad(b, m, x0 + px * w0, y0 + py * w0, c0, x0 - px * w0, y0 - py * w0, c0,
			x1 - px * w1, y1 - py * w1, c1, x1 + px * w1, y1 + py * w1, c1);
	}
}

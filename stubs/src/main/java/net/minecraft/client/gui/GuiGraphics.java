/* Stand-in for Minecraft (net.minecraft.client.gui), which cannot be had here: every draw call is taken and does
 * nothing, except that the strings drawn are kept, so the console can print what the last frame said. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** A string drawn: its plain text, where (its top left on the screen, through the pose), its colour, and the
     *  width and height it covers there. */
    public record Drawn(String text, int x, int y, int color, int width, int height) {
        @Override public String toString() { return text; }
    }

    private static final List<Drawn> FRAME = new ArrayList<>();
    private static List<Drawn> lastFrame = List.of();

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    /** Whether drawing is batched (GuiGraphicsAccessor's flag, read and set through the mixin). */
    private boolean managed;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    // ---- host-facing ----

    /** Starts a frame: the strings drawn from now on make up the next frame. */
    public static synchronized void beginFrame() { FRAME.clear(); }

    /** Ends a frame: its strings become the last frame's. */
    public static synchronized void endFrame() { lastFrame = List.copyOf(FRAME); }

    /** The strings drawn in the last frame, in drawing order. */
    public static synchronized List<Drawn> lastFrame() { return lastFrame; }

    /** The strings drawn so far in the frame being drawn. */
    public static synchronized List<Drawn> currentFrame() { return Collections.unmodifiableList(new ArrayList<>(FRAME)); }

    /** Keeps a string of the frame being drawn (Font's draw calls land here). */
    static synchronized void keep(String text, int x, int y, int color, int width, int height) {
        if (text != null && !text.isEmpty()) FRAME.add(new Drawn(text, x, y, color, width, height));
    }

    private int draw(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return font.m_272078_(text, x, y, color, shadow, pose.m_85850_().m_252922_(), bufferSource, Font.DisplayMode.NORMAL, 0, 15728880, false);
    }

    // ---- sizes, pose, buffers ----

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    public void m_280262_() {}
    public void m_286007_(Runnable drawing) { drawing.run(); }
    public void m_280588_(int x1, int y1, int x2, int y2) {}
    public void m_280618_() {}
    public void m_280246_(float r, float g, float b, float a) {}

    // ---- strings (kept) ----

    public int m_280488_(Font font, String text, int x, int y, int color) { return draw(font, text, x, y, color, true); }
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { return draw(font, text, x, y, color, shadow); }
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return draw(font, Font.plain(text), x, y, color, true); }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return draw(font, Font.plain(text), x, y, color, shadow); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return draw(font, Font.plain(text), x, y, color, true); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { return draw(font, Font.plain(text), x, y, color, shadow); }

    public void m_280137_(Font font, String text, int x, int y, int color) { draw(font, text, x - font.m_92895_(text) / 2, y, color, true); }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String s = Font.plain(text);
        draw(font, s, x - font.m_92895_(s) / 2, y, color, true);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        String s = Font.plain(text);
        draw(font, s, x - font.m_92895_(s) / 2, y, color, true);
    }

    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            draw(font, Font.plain(line), x, y, color, false);
            y += font.f_92710_;
        }
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) { draw(font, Font.plain(line), x, y, -1, true); y += font.f_92710_; }
    }

    // ---- shapes and pictures (nothing drawn) ----

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {}
    public void m_280637_(int x, int y, int width, int height, int color) {}
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        m_280411_(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        m_280312_(texture, x, x + width, y, y + height, 0, uWidth, vHeight, u, v, texWidth, texHeight);
    }
    /** blit: the sprite blit the others end in. */
    void m_280312_(ResourceLocation texture, int x0, int x1, int y0, int y1, int z, int uWidth, int vHeight, float u, float v, int texWidth, int texHeight) {}
    public void m_280543_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int texWidth, int texHeight) {}
    public void m_280260_(ResourceLocation texture, int x, int y, int width, int height, int corner, int uWidth, int vHeight, int u, int v) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
}

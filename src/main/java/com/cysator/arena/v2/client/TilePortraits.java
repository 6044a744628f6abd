/*
 * Bakes static face portraits for roster tiles. page() drops the previous page's textures and
 * builds up to LIMIT preview entities. It renders each into one shared 256-square offscreen
 * target, finds the drawn pixels by alpha, cuts a square around the head and registers it as a
 * 60x60 texture under a per-page path. of() and the public draw method look faces up by fighter
 * id, and draw paints a placeholder where no face exists. The instance owns those textures until
 * release() or the next page() call.
 */
package com.cysator.arena.v2.client;

import com.cysator.CysaTor;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Face portraits for the roster tiles.
 *
 * <p>A page of up to 12 fighters is rendered once into an offscreen target; each
 * face is cut from its frame and kept as a 60x60 texture, so the tiles need not
 * draw live entities every frame.
 */
public final class TilePortraits {

    /** Tile face size in pixels. */
    public static final int SIZE = 60;

    /** Most fighters baked per page. */
    public static final int LIMIT = 12;

    /**
     * Side of the offscreen target; all frame, bounding-box and crop coordinates lie in 0 to 255.
     */
    private static final int CANVAS = 256;

    /**
     * Maps fighter id to its registered texture for the current page only; release() unregisters
     * every entry and empties it.
     */
    private final Map<String, ResourceLocation> textures = new LinkedHashMap<>();
    // Each baked page uses generation-numbered texture paths, so a new page never
    // rebinds an id still registered for the previous one.
    private int generation;

    /** The baked face for a tile, or {@code null} if none was baked. */
    public ResourceLocation of(final String fighterId) {
        return this.textures.get(fighterId);
    }

    /** Rebakes the tiles for this page, releasing the previous page's textures. */
    public void page(final List<String> fighterIds) {
        // Old textures go first, even when the method then returns early, so a skipped or failed
        // bake leaves no faces rather than the previous page's.
        this.release();
        final Minecraft mc = Minecraft.m_91087_();
        // Without a level no preview is built, so the page stays empty and every tile shows its
        // placeholder.
        if (mc.f_91073_ == null) {
            return;
        }
        this.generation++;
        final TextureTarget target = new TextureTarget(CANVAS, CANVAS, true, Minecraft.f_91002_);
        // Transparent clear colour: the face measurement keys on alpha.
        target.m_83931_(0f, 0f, 0f, 0f);
        try {
            int made = 0;
            for (final String id : fighterIds) {
                // made counts attempts, not successes: an id whose body or head fails still uses
                // one of the twelve slots, and ids past the twelfth are never tried.
                if (made >= LIMIT) {
                    break;
                }
                made++;
                final LivingEntity body = LivePreview.make(mc, id);
                if (body == null) {
                    continue;
                }
                // head is closed when this block ends, so its pixels go into a separate image that
                // the texture keeps.
                try (NativeImage head = headOf(mc, target, body, id)) {
                    if (head == null) {
                        continue;
                    }
                    final NativeImage own = new NativeImage(SIZE, SIZE, false);
                    own.m_85054_(head);
                    // The path joins the generation and the raw fighter id under arena_v2/tile/;
                    // an id not allowed in a resource path fails here and is caught like any other
                    // bake error.
                    final ResourceLocation where = ResourceLocation.fromNamespaceAndPath(
                            "cysator", "arena_v2/tile/" + this.generation + "/" + id);
                    // No blur and no mipmaps: the cut pixels stay crisp.
                    final DynamicTexture texture = new DynamicTexture(own);
                    texture.m_117960_(false, false);
                    mc.m_91097_().m_118495_(where, texture);
                    this.textures.put(id, where);
                } catch (Exception cannotDraw) {
                    // this face keeps its placeholder; the page still serves the rest
                    CysaTor.LOGGER.debug("[Arena v2] no tile for {}", id, cannotDraw);
                } finally {
                    body.m_146870_();
                }
            }
        } finally {
            // Runs even if a bake throws, so the closing calls on the offscreen target and on the
            // client's target are never skipped.
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    /** Unregisters every texture this page owned. Idempotent. */
    public void release() {
        final Minecraft mc = Minecraft.m_91087_();
        for (final ResourceLocation where : this.textures.values()) {
            // A second call finds the map empty and does nothing.
            mc.m_91097_().m_118513_(where);
        }
        this.textures.clear();
    }

    // ------------------------------------------------------------- baking

    private static NativeImage headOf(final Minecraft mc, final TextureTarget target,
                                      final LivingEntity body, final String id) {
        final float yaw = PreviewOrientationPolicy.yawFor(id);
        PreviewScalePolicy.Kind kind = PreviewScalePolicy.kindOf(id, body);
        int scale = PreviewScalePolicy.scale(kind, body, 256, CANVAS);
        NativeImage frame = null;
        int[] fill = null;
        // At most four renders; each retry closes the previous frame first, so no image is left
        // open.
        for (int attempt = 0; attempt < 4 && fill == null; attempt++) {
            if (frame != null) {
                frame.close();
            }
            frame = draw(mc, target, body, yaw, scale);
            fill = measure(frame);
            // A model touching the top edge runs past the frame: shrink and redraw.
            if (fill != null && fill[1] == 0) {
                fill = null;
                // Shrinks by a third with a floor of 4: 90 becomes 60, then 40, then 26. A model
                // still touching the top edge on the fourth try yields no face.
                scale = Math.max(4, scale * 2 / 3);
            }
        }
        // No box means nothing visible was drawn, or every try clipped the top; the frame is
        // closed and the tile keeps its placeholder.
        if (frame == null || fill == null) {
            if (frame != null) {
                frame.close();
            }
            return null;
        }
        try {
            // A square around the top of the drawn bbox, centred horizontally.
            final int bboxW = fill[2] - fill[0] + 1;
            final int bboxH = fill[3] - fill[1] + 1;
            // The side is the smaller of 1.25 times the width and 0.55 times the height, at least
            // 16: a box 40 wide and 200 tall gives min(50, 110) = 50.
            final int faceSide = Math.max(16, (int) Math.min(bboxW * 1.25, bboxH * 0.55));
            // Centred on the box and clamped inside the canvas: with x0 = 100 and that side of 50,
            // x = 100 + (40 - 50) / 2 = 95.
            final int x = Math.max(0, Math.min(CANVAS - faceSide, fill[0] + (bboxW - faceSide) / 2));
            // Start slightly above the bbox top so the crown stays in frame.
            final int y = Math.max(0, Math.min(CANVAS - faceSide, fill[1] - faceSide / 12));
            return cutNearest(frame, x, y, faceSide);
        } finally {
            // Only the frame is closed; the returned head is a separate image that the caller must
            // close.
            frame.close();
        }
    }

    // Resamples the square at (x, y) down to SIZE x SIZE with nearest-neighbour
    // sampling, so no blended in-between pixels appear.
    private static NativeImage cutNearest(final NativeImage frame, final int x, final int y, final int faceSide) {
        final NativeImage head = new NativeImage(SIZE, SIZE, false);
        for (int py = 0; py < SIZE; py++) {
            // Samples the centre of each source cell: with faceSide 120, output row 0 reads y + 1
            // and row 59 reads y + 119; the min keeps reads inside the canvas.
            final int sy = Math.min(CANVAS - 1, y + (py * faceSide + faceSide / 2) / SIZE);
            for (int px = 0; px < SIZE; px++) {
                final int sx = Math.min(CANVAS - 1, x + (px * faceSide + faceSide / 2) / SIZE);
                head.m_84988_(px, py, frame.m_84985_(sx, sy));
            }
        }
        return head;
    }

    // Renders the body into the offscreen target under an orthographic projection
    // and reads the result back as an image.
    private static NativeImage draw(final Minecraft mc, final TextureTarget target,
                                    final LivingEntity body, final float yaw, final int scale) {
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Install our own projection and model-view, then restore both afterwards.
        final Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting oldSorting = RenderSystem.getVertexSorting();
        final float far = ForgeHooksClient.getGuiFarPlane();
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, CANVAS, CANVAS, 0f, 1000f, far),
                VertexSorting.f_276633_);
        final PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        modelView.m_252880_(0f, 0f, 1000f - far);
        RenderSystem.applyModelViewMatrix();
        try {
            LivePreview.face(body, yaw);
            final GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            // The body is placed at x 128 and y 235, near the canvas bottom, with a half-turn
            // about Z.
            InventoryScreen.m_280432_(g, CANVAS / 2, 235, scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, body);
            g.m_280262_();
        } finally {
            // Popped and reapplied before the projection is restored, even if rendering throws, so
            // later GUI drawing gets the caller's matrices back.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
        }

        // The drawn pixels end up in a fresh 256-square image that the caller must close.
        final NativeImage image = new NativeImage(CANVAS, CANVAS, false);
        target.m_83956_();
        image.m_85045_(0, false);
        target.m_83963_();
        image.m_85122_();
        return image;
    }

    /** Content bbox {x0,y0,x1,y1}, or {@code null} when nothing was drawn. */
    private static int[] measure(final NativeImage image) {
        int x0 = CANVAS, y0 = CANVAS, x1 = -1, y1 = -1;
        // Pixels with alpha above 8 count as drawn, so near-transparent pixels do not widen the
        // box.
        for (int py = 0; py < CANVAS; py++) {
            for (int px = 0; px < CANVAS; px++) {
                // ABGR: bits 24-31 hold alpha
                if ((image.m_84985_(px, py) >>> 24 & 0xFF) > 8) {
                    x0 = Math.min(x0, px);
                    x1 = Math.max(x1, px);
                    y0 = Math.min(y0, py);
                    y1 = Math.max(y1, py);
                }
            }
        }
        // Bounds are inclusive, so one drawn pixel at (5, 7) gives {5, 7, 5, 7}; x1 still at -1
        // means no pixel passed.
        return x1 < 0 ? null : new int[] {x0, y0, x1, y1};
    }

    // ------------------------------------------------------------ drawing

    /**
     * Blits the baked face, or - for a tile without one - a simple head-and-shoulders
     * placeholder.
     */
    public void draw(final GuiGraphics g, final String fighterId, final int x, final int y, final int side) {
        final ResourceLocation where = this.textures.get(fighterId);
        if (where != null) {
            // The whole 60x60 texture is stretched to side by side.
            g.m_280411_(where, x, y, side, side, 0, 0, SIZE, SIZE, SIZE, SIZE);
            return;
        }
        // The placeholder scales with side: for side 60 the head spans cx - 12 to cx + 12 and y +
        // 7 to y + 37, and the shoulders run from y + 39 to y + 58, inset 2 pixels.
        final int cx = x + (side / 2);
        g.m_280509_(cx - side / 5, y + side / 8, cx + side / 5, y + side / 8 + side / 2, 0xFF566C96);
        g.m_280509_(x + 2, y + side / 8 + side / 2 + 2, x + side - 2, y + side - 2, 0xFF405276);
    }
}

/*
 * Draws shader-driven effect quads in view space for the current frame, using the camera position,
 * view and projection matrices, and field-of-view figures that begin captures from the level
 * render event. Three kinds of draw share that state. One-off shader quads (volume, ground,
 * upright) are built and drawn at once through draw. Coloured cards (card, glow, across, strip,
 * streak) are collected between batch and flush and drawn together. Fullscreen passes are handed
 * to CinemaShaders. The scene depth is copied into a colour target the first time a shader asks
 * for it in a frame, and newFrame must run each frame so that copy is taken again. abandon drops
 * half-built buffers and puts the main target and default render state back.
 */
package com.cysator.client.vfx;

import com.cysator.client.ShaderSafe;
import com.cysator.client.cinema.CinemaShaders;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** Shader draws for the effect cards.
 *  <p>Everything here starts from the frame's camera, view and projection, captured in
 *  {@link #begin}. Quads are built in view space and drawn with identity as the model-view
 *  matrix and the captured projection.</p> */
@OnlyIn(Dist.CLIENT)
public final class VfxDraw {

    /** Scene depth reads can be switched off with the system property
     *  cysator.vfx.sceneDepth=false.
     */
    private static final boolean SCENE_DEPTH =
        !"false".equalsIgnoreCase(System.getProperty("cysator.vfx.sceneDepth"));

    /**
     * Sent as ModelViewMat on every draw, because every vertex is already in view space; nothing
     * here modifies it.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    /**
     * The pose matrix from begin. toView applies it only after the camera position has been
     * subtracted, so it is used for the camera's rotation on camera-relative points.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Sent as ProjMat by draw, and read in begin for tanHalf and aspect.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Written only when the projection is invertible. Otherwise it keeps the last inverse, but
     * scene never sends it then, because sceneKnown also needs invertible.
     */
    private static final Matrix4f PROJECTION_BACK = new Matrix4f();
    /**
     * Shared scratch vectors: whatever a method leaves in them is overwritten by the next toView
     * call.
     */
    private static final Vector3f SCRATCH = new Vector3f();
    private static final Vector3f SCRATCH2 = new Vector3f();
    /** ballBounds writes into this rather than allocating an array per call.
     */
    private static final float[] BOUNDS = new float[4];
    /** Own scratch buffer for the one off draws, so they cannot tear the batch open.
     */
    private static final BufferBuilder OWN = new BufferBuilder(512);

    /**
     * Camera world position, kept in double. World points are made relative to it before the float
     * cast, so precision holds far from the origin.
     */
    private static double camX, camY, camZ;
    /**
     * The tangent of half the vertical field of view. Together with aspect it gives the frustum
     * edges at unit depth. Both keep these defaults until begin runs, or when the projection terms
     * are too small.
     */
    private static float tanHalf = 0.7F;
    private static float aspect = 1.78F;
    /**
     * The event's partial tick, passed on to callers through partial().
     */
    private static float partial;
    /** False when the projection cannot be inverted; the scene depth is then not handed to
     *  the shaders.
     */
    private static boolean invertible;

    /**
     * Non-null only between batch() and flush() or abandon(). colour writes straight into it, so
     * the batched card methods must be called inside that window.
     */
    private static BufferBuilder batch;

    /** Half size target large volumes are drawn into before being blitted up.
     */
    private static TextureTarget half;
    /** Copy of the scene depth, taken once per frame on first use.
     */
    private static TextureTarget depths;
    /**
     * Cleared by newFrame and set by copyDepths. scene checks it so the depth copy happens at most
     * once per frame.
     */
    private static boolean depthsTaken;

    /** Debug measurement of volume cards.
     */
    private static boolean measuring;
    /**
     * At most 12 lines per frame. It is cleared on newFrame while measuring, and when measuring is
     * switched off.
     */
    private static final List<String> MEASURED = new ArrayList<>();
    /**
     * Grown only when a read needs more room than it has, then reused across frames.
     */
    private static ByteBuffer readBack;
    /** Exact depth copy shader, when it compiled; otherwise the depth blit is used.
     */
    private static ShaderInstance depthCopy;

    private VfxDraw() {
    }

    /**
     * Must run before any draw in the frame, since every other method reads the matrices and
     * camera fields it fills.
     */
    public static void begin(RenderLevelStageEvent event) {
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        PROJECTION.set(event.getProjectionMatrix());
        // A near-zero determinant marks the projection as not invertible. PROJECTION_BACK is then
        // left untouched and the scene depth is not used.
        invertible = Math.abs(PROJECTION.determinant()) > 1.0E-12F;
        if (invertible) {
            PROJECTION.invert(PROJECTION_BACK);
        }
        Vec3 camera = event.getCamera().m_90583_();
        camX = camera.f_82479_;
        camY = camera.f_82480_;
        camZ = camera.f_82481_;
        // For a perspective projection m11 is 1/tanHalf and m00 is m11/aspect. For example, m11 =
        // 1.732 gives tanHalf ≈ 0.577, and m00 = 0.974 gives aspect ≈ 1.78.
        float m11 = PROJECTION.m11();
        float m00 = PROJECTION.m00();
        tanHalf = m11 > 0.0001F ? 1.0F / m11 : 0.7F;
        aspect = m00 > 0.0001F ? m11 / m00 : 1.78F;
        partial = event.getPartialTick();
    }

    /** New frame: the depth copy is taken again where a card first asks for it. */
    public static void newFrame() {
        depthsTaken = false;
        // MEASURED only collects lines while measuring, so it is cleared only then.
        if (measuring) MEASURED.clear();
    }

    public static float partial() {
        return partial;
    }

    public static double camX() {
        return camX;
    }

    public static double camY() {
        return camY;
    }

    public static double camZ() {
        return camZ;
    }

    /**
     * Squared distance from the camera, so callers can compare it without a square root; glow
     * takes the root itself.
     */
    public static double distanceSq(double x, double y, double z) {
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** World point to view space.
     */
    public static Vector3f toView(double x, double y, double z, Vector3f dest) {
        // The subtraction is done in double before the cast, so large world coordinates lose no
        // precision.
        return VIEW.transformPosition((float) (x - camX), (float) (y - camY), (float) (z - camZ), dest);
    }

    /** A direction to view space. A direction, so the view's translation must not touch it.
     */
    public static Vector3f dirToView(float x, float y, float z, Vector3f dest) {
        return VIEW.transformDirection(x, y, z, dest);
    }

    /**
     * The RenderSystem calls keep its tracked blend state in step, and the GL14 call then sets
     * separate alpha factors. ALPHA writes source alpha straight into the destination alpha. ADD
     * adds alpha as well as colour. OPAQUE turns blending off. Any other value leaves blending as
     * it was.
     */
    private static void blend(CinemaShaders.Blend blend) {
        switch (blend) {
            case OPAQUE -> { RenderSystem.disableBlend(); GL11.glDisable(GL11.GL_BLEND); }
            case ALPHA -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ZERO);
            }
            case ADD -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            }
            case PREMULTIPLIED -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                GL11.glEnable(GL11.GL_BLEND);
                // Colour is already alpha scaled, so the source factor is one.
                GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            }
            default -> { }
        }
        // The equation and colour mask are forced on every call, so an earlier pass that changed
        // them cannot leak into this draw.
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        // Colour and alpha writes both back on.
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * The state every draw leaves behind: ordinary alpha blending, with the same factors as the
     * ALPHA case.
     */
    private static void restoreBlend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }

    /** Upload and draw one quad mesh in view space with the captured matrices, depth writes off,
     *  depth test as asked.
     */
    private static void draw(ShaderInstance shader, BufferBuilder.RenderedBuffer mesh,
                             CinemaShaders.Blend blend, boolean faded) {
        // Identity, because the vertices are already in view space; only the captured projection
        // is applied.
        shader.m_173356_("ModelViewMat").m_5679_(IDENTITY);
        shader.m_173356_("ProjMat").m_5679_(PROJECTION);
        shader.m_173356_("Time").m_5985_(CinemaShaders.time());
        // faded turns the depth test on, so the scene hides the card. Depth writes are always off,
        // so cards never hide each other through the depth buffer.
        if (faded) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        shader.m_173362_();
        shader.m_173363_();
        blend(blend);
        BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        // Afterwards the depth test, depth writes and culling are all turned back on, whatever
        // they were before the call.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** POSITION_TEX vertex helper, self contained so a one off never has to borrow the batch.
     */
    private static void corner(BufferBuilder builder, float x, float y, float z, float u, float v) {
        // Position then UV: the order the POSITION_TEX format expects.
        builder.m_5483_(x, y, z).m_7421_(u, v).m_5752_();
    }

    /** Back to the framebuffer that was bound before, or to the main target when that was it
     *  or none was.
     */
    private static void rebind(int bound, RenderTarget main) {
        // A binding of 0 is treated like the main target, so the main target's own binding path is
        // taken.
        if (bound == main.f_83920_ || bound == 0) {
            main.m_83947_(true);
        } else {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, bound);
            // The viewport is reset to the main target's size, because the depth and half targets
            // changed it.
            GlStateManager._viewport(0, 0, main.f_83917_, main.f_83918_);
        }
    }

    /** The shader that copies the scene depth: the exact one when it compiled, else the blit.
     */
    private static ShaderInstance copier() {
        // Null only when neither shader is available, and sceneKnown is then false.
        return depthCopy != null ? depthCopy : VfxShaders.depth;
    }

    /**
     * True only when the exact depth copy shader compiled, not when the blit fallback is in use.
     */
    public static boolean skyExact() {
        return depthCopy != null;
    }

    /**
     * Mod bus listener for shader registration. depthCopy is set only through the callback given
     * to ShaderSafe.register.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {

        private Shaders() {
        }

        @SubscribeEvent
        public static void registerVfxDepthCopy(RegisterShadersEvent event) throws IOException {
            ShaderSafe.register(event,
                ResourceLocation.fromNamespaceAndPath("cysator", "vfx_depth_exact"),
                DefaultVertexFormat.f_85817_, s -> depthCopy = s);
        }
    }

    /** Whether the scene depth can be read right now. */
    public static boolean sceneKnown() {
        // All three must hold: the system property allows it, the projection can be inverted, and
        // there is a copy shader.
        return SCENE_DEPTH && invertible && copier() != null;
    }

    /** Hands the shader the screen size, a third value and whether the depth is known, binding
     *  the scene depth and inverse projection when it can be read. */
    private static void scene(ShaderInstance shader, float third) {
        // The Scene uniform gets 1/width and 1/height of the main target, the caller's third
        // value, and 1 or 0 for whether the depth was bound. volume passes its scale, upright
        // passes 0 and flush passes pixelAngle. Math.max keeps a zero-sized target from dividing
        // by zero.
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        boolean known = sceneKnown();
        // The depth copy is taken lazily, at the first scene call in a frame that can use it.
        if (known && !depthsTaken) copyDepths(main);
        if (known && depths != null) {
            shader.m_173350_("DepthSampler", depths.m_83975_());
            shader.m_173356_("ProjInv").m_5679_(PROJECTION_BACK);
        }
        shader.m_173356_("Scene").m_5805_(1.0F / Math.max(1, main.f_83915_),
            1.0F / Math.max(1, main.f_83916_), third, known && depths != null ? 1.0F : 0.0F);
    }

    /** Vertical view angle covered by one pixel of the main target.
     */
    private static float pixelAngle() {
        // For example, tanHalf 0.577 and a height of 1080 give 2 × 0.577 / 1080 ≈ 0.00107 per
        // pixel.
        return 2.0F * tanHalf / Math.max(1, Minecraft.m_91087_().m_91385_().f_83916_);
    }

    /** The scene depth, copied into a colour target by drawing it; recreated when the main
     *  target's size changes. */
    private static void copyDepths(RenderTarget main) {
        // The old target is released before a new one of the main target's size replaces it.
        if (depths == null || depths.f_83915_ != main.f_83915_ || depths.f_83916_ != main.f_83916_) {
            if (depths != null) depths.m_83930_();
            // No depth buffer of its own: it is drawn with the depth test off.
            depths = new TextureTarget(Math.max(1, main.f_83915_), Math.max(1, main.f_83916_), false,
                Minecraft.f_91002_);
            depths.m_83936_(9728);
        }
        // The current binding is saved so rebind can return to it once the copy is drawn.
        int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        depths.m_83947_(true);
        ShaderInstance copy = copier();
        copy.m_173350_("Sampler0", main.m_83980_());
        // Corners at ±1 with UVs 0..1, built in OWN. Unlike draw, no ModelViewMat or ProjMat is
        // set here.
        OWN.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        corner(OWN, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F);
        corner(OWN, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F);
        corner(OWN, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F);
        corner(OWN, -1.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        BufferBuilder.RenderedBuffer mesh = OWN.m_231175_();
        // The same state steps as draw with OPAQUE, so the copy overwrites the target instead of
        // blending into it.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        copy.m_173362_();
        copy.m_173363_();
        blend(CinemaShaders.Blend.OPAQUE);
        BufferUploader.m_231209_(mesh);
        copy.m_173362_();
        restoreBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // depthsTaken is set only after the copy is drawn and the framebuffer is restored.
        rebind(bound, main);
        depthsTaken = true;
    }

    /**
     * The volume's screen bounds come from ballBounds into BOUNDS as x0, y0, x1, y1 in view units
     * at depth 1. If ballBounds returns false, nothing is drawn. Large cards are rendered into a
     * half-size target and then blitted back over their bounds. Other cards are drawn directly.
     */
    public static void volume(String stage, ShaderInstance shader, Vector3f centre, float radius,
                              CinemaShaders.Blend blend) {
        if (shader == null) return;
        // Screen bounds are allowed a margin past the frustum's edge.
        float limX = tanHalf * aspect * 1.25F;
        float limY = tanHalf * 1.25F;
        if (!VfxMath.ballBounds(centre.x, centre.y, centre.z, radius, limX, limY, BOUNDS)) return;
        float x0 = BOUNDS[0];
        float y0 = BOUNDS[1];
        float x1 = BOUNDS[2];
        float y1 = BOUNDS[3];
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // Large when the card covers a big enough share of the screen.
        boolean large = y1 - y0 > tanHalf * 2.0F * 0.22F
            || x1 - x0 > tanHalf * aspect * 2.0F * 0.3F;
        // The half size path needs the blit to place it.
        boolean halfSize = VfxShaders.blit != null && !Minecraft.m_91085_()
            && main.f_83915_ >= 4 && main.f_83916_ >= 4;
        // Measuring takes the half size path whenever it can, on small cards as well.
        if ((large || measuring) && halfSize) {
            // Half the main target, rounded down, and recreated whenever that size changes.
            int width = Math.max(1, main.f_83915_ / 2);
            int height = Math.max(1, main.f_83916_ / 2);
            if (half == null || half.f_83915_ != width || half.f_83916_ != height) {
                if (half != null) half.m_83930_();
                // No depth buffer of its own; drawn with the depth test off.
                half = new TextureTarget(width, height, false, Minecraft.f_91002_);
                half.m_83936_(9729);
            }
            // For example, 1920 / 960 gives 2; an odd width such as 1921 gives about 2.001.
            float scale = (float) main.f_83915_ / width;
            scene(shader, scale);
            int bound = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            // The half target is cleared before the draw, and the draw is opaque with no depth
            // test, so its pixels hold only this card's shader output.
            half.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            half.m_83954_(Minecraft.f_91002_);
            half.m_83947_(true);
            // The same bounds at z = -1 land on the same share of the half target, because its
            // viewport covers the whole view at half resolution.
            draw(shader, quad(x0, y0, x1, y1), CinemaShaders.Blend.OPAQUE, false);
            // measure reads pixels from whatever is bound, so it must run before rebind leaves the
            // half target.
            if (measuring) measure(stage, x0, y0, x1, y1, width, height, large);
            rebind(bound, main);
            // A small card reaches here only while measuring. It falls through and is drawn again
            // directly, so the half-size draw is used only for the measurement.
            if (large) {
                ShaderInstance blit = VfxShaders.blit;
                blit.m_173350_("Sampler0", half.m_83975_());
                scene(blit, scale);
                // The blit takes the caller's blend. The depth test is on only when the scene
                // depth is unknown, the same rule as the direct path.
                draw(blit, laid(x0, y0, x1, y1, centre.z), blend, !sceneKnown());
                return;
            }
        }
        // The direct path passes 1 as the third Scene value, against the half path's scale.
        scene(shader, 1.0F);
        draw(shader, laid(x0, y0, x1, y1, centre.z), blend, !sceneKnown());
    }

    /** Where the screen cover is laid: at z = -1 when the scene depth is known, otherwise at the
     *  volume's centre depth, no nearer than 0.12.
     */
    private static BufferBuilder.RenderedBuffer laid(float x0, float y0, float x1, float y1, float middle) {
        // When the depth is unknown, the quad is pushed to the volume's centre depth and its
        // corners are scaled by -z so it still covers the same screen rectangle. For example,
        // middle -5 gives z = -5 and turns x0 = 0.2 into 1.0. A middle of -0.05 is clamped to
        // -0.12.
        if (sceneKnown()) return quad(x0, y0, x1, y1, -1.0F);
        float z = Math.min(-0.12F, middle);
        return quad(x0 * -z, y0 * -z, x1 * -z, y1 * -z, z);
    }

    private static BufferBuilder.RenderedBuffer quad(float x0, float y0, float x1, float y1) {
        return quad(x0, y0, x1, y1, -1.0F);
    }

    /** A quad in view space at depth z, UVs spanning 0..1. */
    private static BufferBuilder.RenderedBuffer quad(float x0, float y0, float x1, float y1, float z) {
        // OWN is begun and finished within each call, so it is never left mid-build for the next
        // one-off draw.
        OWN.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        corner(OWN, x0, y0, z, 0.0F, 0.0F);
        corner(OWN, x1, y0, z, 1.0F, 0.0F);
        corner(OWN, x1, y1, z, 1.0F, 1.0F);
        corner(OWN, x0, y1, z, 0.0F, 1.0F);
        return OWN.m_231175_();
    }

    /** Turns volume measurement on or off.
     */
    public static void measure(boolean on) {
        // Turning measuring off also drops any collected lines.
        measuring = on;
        if (!on) MEASURED.clear();
    }

    public static List<String> measured() {
        // A copy, so the caller's list does not change as later frames add or clear lines.
        return new ArrayList<>(MEASURED);
    }

    private static void measure(String stage, float x0, float y0, float x1, float y1,
                                int w, int h, boolean large) {
        // One RGBA byte quad per pixel. For example, 960 × 540 needs 2,073,600 bytes.
        int bytes = w * h * 4;
        if (readBack == null || readBack.capacity() < bytes) {
            readBack = BufferUtils.createByteBuffer(bytes);
        }
        readBack.clear();
        // A pack alignment of 1 keeps rows tightly packed, so pixel (x, y) starts at 4 × (x + y ×
        // w), as the loop assumes.
        GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 1);
        GlStateManager._readPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, readBack);
        // Pixel rectangle of the card in the half size target.
        float sx = tanHalf * aspect;
        float sy = tanHalf;
        int px0 = (int) Math.floor((x0 / sx * 0.5F + 0.5F) * w);
        int px1 = (int) Math.ceil((x1 / sx * 0.5F + 0.5F) * w) - 1;
        int py0 = (int) Math.floor((y0 / sy * 0.5F + 0.5F) * h);
        int py1 = (int) Math.ceil((y1 / sy * 0.5F + 0.5F) * h) - 1;
        int cover = 0;
        int light = 0;
        // Brightest pixel on the card's border, where it is not the screen's edge.
        int edge = 0;
        long lit = 0;
        // The rectangle is clamped to the target, so a card running off-screen only reads the
        // pixels that exist.
        for (int y = Math.max(0, py0); y <= Math.min(h - 1, py1); y++) {
            for (int x = Math.max(0, px0); x <= Math.min(w - 1, px1); x++) {
                int i = 4 * (x + y * w);
                int a = readBack.get(i + 3) & 0xFF;
                int l = Math.max(readBack.get(i) & 0xFF,
                    Math.max(readBack.get(i + 1) & 0xFF, readBack.get(i + 2) & 0xFF));
                cover = Math.max(cover, a);
                light = Math.max(light, l);
                // Each pixel adds the larger of alpha and brightness. Dividing the total by 255
                // and by the pixel count later gives the screen share.
                lit += Math.max(a, l);
                // A border side that touches the target's edge is not counted, because there the
                // card is cut by the screen rather than ending on its own.
                boolean onEdge = x == px0 && px0 > 0 || x == px1 && px1 < w - 1
                    || y == py0 && py0 > 0 || y == py1 && py1 < h - 1;
                if (onEdge) edge = Math.max(edge, Math.max(a, l));
            }
        }
        // The clamped size in half-target pixels, zero when the card lies wholly outside.
        int cw = Math.max(0, Math.min(w - 1, px1) - Math.max(0, px0) + 1);
        int ch = Math.max(0, Math.min(h - 1, py1) - Math.max(0, py0) + 1);
        Minecraft mc = Minecraft.m_91087_();
        // Scaled back up by main width over half width, so sizes are reported in full-target
        // pixels.
        float scale = (float) mc.m_91385_().f_83915_ / Math.max(1, w);
        // Lines past the twelfth in a frame are dropped; newFrame clears the list while measuring.
        if (MEASURED.size() < 12) {
            MEASURED.add(String.format(Locale.ROOT,
                "%s card %d x %d px (%s) cover <= %.2f light <= %.2f on its edge %.3f "
                    + "screen share %.3f",
                stage, Math.round(cw * scale), Math.round(ch * scale),
                large ? "half size" : "direct", cover / 255.0, light / 255.0, edge / 255.0,
                lit / 255.0 / Math.max(1.0, (double) w * h)));
        }
    }

    /**
     * A flat square with sides of 2 × half, centred on x, z at height y. Each corner is taken to
     * view space and drawn with the depth test on. No scene call is made, so the Scene uniform and
     * the depth sampler are not set for it. A null shader or a non-positive half draws nothing.
     */
    public static void ground(ShaderInstance shader, double x, double y, double z, float half,
                              CinemaShaders.Blend blend) {
        if (shader == null || half <= 0.0F) return;
        BufferBuilder builder = OWN;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        toView(x - half, y, z - half, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 0.0F, 0.0F);
        toView(x + half, y, z - half, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 1.0F, 0.0F);
        toView(x + half, y, z + half, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 1.0F, 1.0F);
        toView(x - half, y, z + half, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 0.0F, 1.0F);
        draw(shader, builder.m_231175_(), blend, true);
    }

    /** A card turned toward the camera's position around the vertical, standing upright. */
    public static void upright(ShaderInstance shader, double x, double y, double z,
                               float width, float height, float nearer, CinemaShaders.Blend blend) {
        // The card's base is centred on the anchor moved toward the camera, and it rises height
        // above y.
        if (shader == null || width <= 0.0F || height <= 0.0F) return;
        double horiz = camX - x;
        double horizZ = camZ - z;
        double flat = Math.sqrt(horiz * horiz + horizZ * horizZ);
        // Straight above or below the anchor there is no horizontal direction; fall back to +Z.
        double dx = flat < 1.0E-4 ? 0.0 : horiz / flat;
        double dz = flat < 1.0E-4 ? 1.0 : horizZ / flat;
        // The right vector (dz, -dx) is perpendicular to the horizontal direction to the camera,
        // scaled to half the width.
        double rx = dz * width * 0.5;
        double rz = -dx * width * 0.5;
        // Moved from the anchor toward the camera by nearer.
        double bx = x + dx * nearer;
        double bz = z + dz * nearer;
        // The Scene third value is 0 for upright cards.
        scene(shader, 0.0F);
        BufferBuilder builder = OWN;
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        toView(bx - rx, y, bz - rz, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 0.0F, 0.0F);
        toView(bx + rx, y, bz + rz, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 1.0F, 0.0F);
        toView(bx + rx, y + height, bz + rz, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 1.0F, 1.0F);
        toView(bx - rx, y + height, bz - rz, SCRATCH);
        corner(builder, SCRATCH.x, SCRATCH.y, SCRATCH.z, 0.0F, 1.0F);
        draw(shader, builder.m_231175_(), blend, true);
    }

    // The batched cards: one buffer filled by the calls below, drawn by one flush.

    public static void batch() {
        // Takes the shared Tesselator buffer and begins quads with colour per vertex. Cards added
        // before flush all go into this one mesh.
        batch = Tesselator.m_85913_().m_85915_();
        batch.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
    }

    private static void colour(float x, float y, float z, float u, float v,
                               float r, float g, float b, float alpha) {
        // Position, UV, then colour: the order the batch's vertex format expects.
        batch.m_5483_(x, y, z).m_7421_(u, v).m_85950_(r, g, b, alpha).m_5752_();
    }

    /** A camera facing card into the batch, with its UVs inset a little from the cell's edges.
     */
    public static void card(double x, double y, double z, float half,
                            float u0, float v0, int rgb, float alpha) {
        // The corners are offset along view x and y, so the card always faces the camera, and half
        // is in world units.
        toView(x, y, z, SCRATCH);
        // Cards at or behind the near plane are skipped.
        if (SCRATCH.z > -0.05F) return;
        // The packed 0xRRGGBB is split into 0..1 channels; for example, 0xFF8000 gives 1, 0.502,
        // 0.
        float r = ((rgb >> 16) & 255) / 255.0F;
        float g = ((rgb >> 8) & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        // The cell is taken to span u0..u0+1 and v0..v0+1. Inset UVs keep texture filtering from
        // picking up the neighbouring cells.
        float lo = 0.02F;
        float hi = 0.98F;
        colour(SCRATCH.x - half, SCRATCH.y - half, SCRATCH.z, u0 + lo, v0 + lo, r, g, b, alpha);
        colour(SCRATCH.x + half, SCRATCH.y - half, SCRATCH.z, u0 + hi, v0 + lo, r, g, b, alpha);
        colour(SCRATCH.x + half, SCRATCH.y + half, SCRATCH.z, u0 + hi, v0 + hi, r, g, b, alpha);
        colour(SCRATCH.x - half, SCRATCH.y + half, SCRATCH.z, u0 + lo, v0 + hi, r, g, b, alpha);
    }

    /** A light card: its half size and brightness are bounded by distance (VfxMath.lightHalf,
     *  VfxMath.lightNear).
     */
    public static void glow(double x, double y, double z, float half, int rgb, float alpha) {
        // The distance is taken from the camera, and lightHalf and lightNear bound the size and
        // fade the alpha. The UVs start at cell 0, 0.
        float distance = (float) Math.sqrt(distanceSq(x, y, z));
        float bounded = VfxMath.lightHalf(half, distance);
        card(x, y, z, bounded, 0.0F, 0.0F, rgb, alpha * VfxMath.lightNear(distance, bounded));
    }

    /** A card lying across its own normal, through its own centre; a zero normal falls back to a
     *  camera facing card. */
    public static void across(double x, double y, double z,
                              float nx, float ny, float nz, float half,
                              int rgb, float alpha) {
        // Below 1e-5 the normal cannot be normalised, so a camera-facing card is drawn instead.
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0E-5F) {
            card(x, y, z, half, 0.0F, 0.0F, rgb, alpha);
            return;
        }
        nx /= length;
        ny /= length;
        nz /= length;
        // Reference axis: Y, or X when the normal is nearly vertical.
        float ax = Math.abs(ny) < 0.92F ? 0.0F : 1.0F;
        float ay = Math.abs(ny) < 0.92F ? 1.0F : 0.0F;
        // u = axis x normal, v = normal x u.
        float ux = ay * nz;
        float uy = -ax * nz;
        float uz = ax * ny - ay * nx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux = ux / ul * half;
        uy = uy / ul * half;
        uz = uz / ul * half;
        // n × u is already of length half, because n is unit length and perpendicular to u.
        float vx = ny * uz - nz * uy;
        float vy = nz * ux - nx * uz;
        float vz = nx * uy - ny * ux;
        float r = ((rgb >> 16) & 255) / 255.0F;
        float g = ((rgb >> 8) & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        float lo = 0.02F;
        float hi = 0.98F;
        // Corners are built in world space and then taken to view space, with fixed UVs 0.02..0.98
        // and no cell offset.
        toView(x - ux - vx, y - uy - vy, z - uz - vz, SCRATCH);
        colour(SCRATCH.x, SCRATCH.y, SCRATCH.z, lo, lo, r, g, b, alpha);
        toView(x + ux - vx, y + uy - vy, z + uz - vz, SCRATCH);
        colour(SCRATCH.x, SCRATCH.y, SCRATCH.z, hi, lo, r, g, b, alpha);
        toView(x + ux + vx, y + uy + vy, z + uz + vz, SCRATCH);
        colour(SCRATCH.x, SCRATCH.y, SCRATCH.z, hi, hi, r, g, b, alpha);
        toView(x - ux + vx, y - uy + vy, z - uz + vz, SCRATCH);
        colour(SCRATCH.x, SCRATCH.y, SCRATCH.z, lo, hi, r, g, b, alpha);
    }

    /** A ribbon between two world points, half widths and alphas going from one end to the
     *  other, V along the length and U across the width, its side turned toward the eye.
     */
    public static void strip(double ax, double ay, double az, double bx, double by, double bz,
                             float halfA, float halfB, float v0, float v1, int rgb,
                             float alphaA, float alphaB) {
        // A ribbon with one end behind the near plane is still drawn.
        toView(ax, ay, az, SCRATCH);
        toView(bx, by, bz, SCRATCH2);
        // Skipped only when both ends are at or behind the near plane.
        if (SCRATCH.z > -0.05F && SCRATCH2.z > -0.05F) return;
        // Side vector across the ribbon and the ray to its midpoint.
        float dx = SCRATCH2.x - SCRATCH.x;
        float dy = SCRATCH2.y - SCRATCH.y;
        float dz = SCRATCH2.z - SCRATCH.z;
        float mx = (SCRATCH.x + SCRATCH2.x) * 0.5F;
        float my = (SCRATCH.y + SCRATCH2.y) * 0.5F;
        float mz = (SCRATCH.z + SCRATCH2.z) * 0.5F;
        // The side is the direction crossed with the ray to the midpoint. It is perpendicular to
        // both, so the ribbon's face is turned toward the eye.
        float sx = dy * mz - dz * my;
        float sy = dz * mx - dx * mz;
        float sz = dx * my - dy * mx;
        float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // The cross product vanishes when the ends coincide or the ribbon points straight at the
        // eye; such a ribbon is skipped.
        if (l < 1.0E-6F) return;
        sx /= l;
        sy /= l;
        sz /= l;
        float r = ((rgb >> 16) & 255) / 255.0F;
        float g = ((rgb >> 8) & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        // End A gets halfA, alphaA and v0, and end B gets halfB, alphaB and v1. U runs 0 to 1
        // across the width.
        colour(SCRATCH.x - sx * halfA, SCRATCH.y - sy * halfA, SCRATCH.z - sz * halfA,
            0.0F, v0, r, g, b, alphaA);
        colour(SCRATCH.x + sx * halfA, SCRATCH.y + sy * halfA, SCRATCH.z + sz * halfA,
            1.0F, v0, r, g, b, alphaA);
        colour(SCRATCH2.x + sx * halfB, SCRATCH2.y + sy * halfB, SCRATCH2.z + sz * halfB,
            1.0F, v1, r, g, b, alphaB);
        colour(SCRATCH2.x - sx * halfB, SCRATCH2.y - sy * halfB, SCRATCH2.z - sz * halfB,
            0.0F, v1, r, g, b, alphaB);
    }

    /** A streak in the batch, from the point back along its velocity.
     */
    public static void streak(double x, double y, double z, float dx, float dy, float dz,
                              float half, float u0, float v0, int rgb, float alpha) {
        // The tail is the point moved back by the velocity vector, so a longer velocity gives a
        // longer streak.
        toView(x, y, z, SCRATCH);
        toView(x - dx, y - dy, z - dz, SCRATCH2);
        // Skipped only when both ends are at or behind the near plane.
        if (SCRATCH.z > -0.05F && SCRATCH2.z > -0.05F) return;
        float ex = SCRATCH2.x - SCRATCH.x;
        float ey = SCRATCH2.y - SCRATCH.y;
        float ez = SCRATCH2.z - SCRATCH.z;
        // Side vector across the streak and the ray to its head.
        float sx = ey * SCRATCH.z - ez * SCRATCH.y;
        float sy = ez * SCRATCH.x - ex * SCRATCH.z;
        float sz = ex * SCRATCH.y - ey * SCRATCH.x;
        float l = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1.0E-6F) return;
        sx = sx / l * half;
        sy = sy / l * half;
        sz = sz / l * half;
        float r = ((rgb >> 16) & 255) / 255.0F;
        float g = ((rgb >> 8) & 255) / 255.0F;
        float b = (rgb & 255) / 255.0F;
        // U runs along the length, V across the width, inset from the cell's edges.
        float lo = 0.02F;
        float hi = 0.98F;
        // The head takes u0 + hi and the tail u0 + lo. V spans the width.
        colour(SCRATCH.x - sx, SCRATCH.y - sy, SCRATCH.z - sz, u0 + hi, v0 + lo, r, g, b, alpha);
        colour(SCRATCH.x + sx, SCRATCH.y + sy, SCRATCH.z + sz, u0 + hi, v0 + hi, r, g, b, alpha);
        colour(SCRATCH2.x + sx, SCRATCH2.y + sy, SCRATCH2.z + sz, u0 + lo, v0 + hi, r, g, b, alpha);
        colour(SCRATCH2.x - sx, SCRATCH2.y - sy, SCRATCH2.z - sz, u0 + lo, v0 + lo, r, g, b, alpha);
    }

    /** Draw the batch through one shader and release it. Without a shader the mesh is still
     *  discarded, so the buffer is given back.
     */
    public static void flush(ShaderInstance shader, CinemaShaders.Blend blend) {
        // batch is cleared first, so it is null even on the early returns, and a later card call
        // cannot reach a released buffer.
        BufferBuilder builder = batch;
        batch = null;
        if (builder == null) return;
        BufferBuilder.RenderedBuffer mesh = builder.m_231168_();
        if (mesh == null || shader == null) {
            if (mesh != null) mesh.m_231200_();
            return;
        }
        // The Scene third value is the angle of one pixel. Batched cards are drawn with the depth
        // test on.
        scene(shader, pixelAngle());
        draw(shader, mesh, blend, true);
    }

    /** Drops any batch or buffer still being built, then restores the main target and the
     *  default blend, depth and cull state.
     */
    public static void abandon() {
        // The shared Tesselator buffer is checked first, since batch() normally takes that same
        // buffer. The else branch only covers a batch held in some other builder.
        BufferBuilder builder = batch;
        batch = null;
        try {
            BufferBuilder shared = Tesselator.m_85913_().m_85915_();
            if (shared.m_85732_()) {
                BufferBuilder.RenderedBuffer mesh = shared.m_231168_();
                if (mesh != null) mesh.m_231200_();
            } else if (builder != null && builder != shared && builder.m_85732_()) {
                BufferBuilder.RenderedBuffer mesh = builder.m_231168_();
                if (mesh != null) mesh.m_231200_();
            }
            if (OWN.m_85732_()) {
                BufferBuilder.RenderedBuffer mesh = OWN.m_231168_();
                if (mesh != null) mesh.m_231200_();
            }
        } catch (RuntimeException ignored) {
        }
        // The main target is always rebound, whichever framebuffer a failed draw left bound.
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        restoreBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** A fullscreen pass through {@link CinemaShaders#fullscreen}.
     */
    public static void screen(ShaderInstance shader, CinemaShaders.Blend blend) {
        // A null shader is skipped rather than passed on to CinemaShaders.
        if (shader == null) return;
        CinemaShaders.fullscreen(shader, blend);
    }
}

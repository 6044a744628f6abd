/*
 * Loads a set of cinematic shader programs when shaders are registered, and offers static helpers
 * that build small meshes and draw them with those shaders, setting uniforms, blend mode and depth
 * and cull state for each draw and undoing most of it afterwards. A level-render event captures
 * the projection, view matrix and camera position at the after-sky stage, and project, toView,
 * tanHalfFov and viewCard read those values. Screen-space helpers draw in clip space, while beam,
 * glow, ring, ringAcross and strip build camera-relative world quads and share one additive path
 * through the beam shader. Every helper sets uniforms before rebinding the shader, since the
 * rebind uploads them.
 */
package com.cysator.client.cinema;

import com.cysator.client.ShaderSafe;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;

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
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Registers the cinematic shaders and draws screen-space and world-space quads
 * with them, saving and restoring the GL state it touches.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class CinemaShaders {

    /**
     * Every shader field stays null until the registration callback for its id assigns it; the
     * draw helpers return without drawing when handed a null shader, and the beam-based helpers
     * return when beam is null.
     */
    public static ShaderInstance blackHole;
    public static ShaderInstance wormhole;
    public static ShaderInstance space;
    public static ShaderInstance flash;
    public static ShaderInstance beam;
    public static ShaderInstance timeSky;
    public static ShaderInstance grade;

    /**
     * These and the fields below are outside ready(), so callers must check them for null
     * themselves or rely on the helpers' own null checks.
     */
    public static ShaderInstance singularity;
    public static ShaderInstance hyperspace;
    public static ShaderInstance ascension;
    public static ShaderInstance burst;
    public static ShaderInstance rings;
    public static ShaderInstance nova;

    public static ShaderInstance plunge;

    public static ShaderInstance throat;
    public static ShaderInstance scene;
    public static ShaderInstance aura;

    public static ShaderInstance star;
    public static ShaderInstance globe;
    public static ShaderInstance gas;
    public static ShaderInstance point;
    public static ShaderInstance starfield;

    /**
     * Chosen per draw and applied by blend(); after every draw restoreBlend() leaves blending
     * enabled with the default function, whichever mode was used.
     */
    public enum Blend { OPAQUE, ALPHA, ADD, PREMULTIPLIED }

    /**
     * Written only by captureView and read by project, apparentRadius, toView, directionToView and
     * tanHalfFov; until the first capture both hold the identity matrix.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Camera position from the last capture; world points are made camera-relative by subtracting
     * it before VIEW is applied.
     */
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Reference point for time(), fixed when the class is first loaded.
     */
    private static final long START = System.nanoTime();

    private CinemaShaders() {}

    /** Seconds since class load, wrapping every hour. */
    public static float time() {
        // Wrapping keeps the value below 3600 so the float keeps fine resolution; for example 3725
        // seconds after load returns 125, and the value jumps back to 0 at each hour.
        return (float) ((System.nanoTime() - START) / 1e9 % 3600.0);
    }

    /** Whether the core shaders all loaded. */
    public static boolean ready() {
        // Only the seven core shaders are tested; a true result says nothing about singularity
        // through starfield.
        return blackHole != null && wormhole != null
                && space != null && flash != null && beam != null && timeSky != null && grade != null;
    }

    /**
     * Subscribes on the mod event bus, where RegisterShadersEvent is posted, whereas the outer
     * class's annotation uses the default bus for captureView.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerCinemaShaders(RegisterShadersEvent event) throws IOException {
            // Each call pairs a resource id in the cysator namespace with a vertex format and a
            // setter; the format must match the one the drawing helpers build meshes in for that
            // shader, because each mesh is drawn with whichever shader is bound.
            ShaderSafe.register(event, id("cinema_blackhole"), DefaultVertexFormat.f_85817_,
                    s -> blackHole = s);
            ShaderSafe.register(event, id("cinema_wormhole"), DefaultVertexFormat.f_85817_,
                    s -> wormhole = s);
            ShaderSafe.register(event, id("cinema_space"), DefaultVertexFormat.f_85817_,
                    s -> space = s);
            ShaderSafe.register(event, id("cinema_flash"), DefaultVertexFormat.f_85817_,
                    s -> flash = s);
            // beam is registered with a different format from the screen shaders, the same one
            // that beam, glow, ring, ringAcross and strip build their quads with.
            ShaderSafe.register(event, id("cinema_beam"), DefaultVertexFormat.f_85819_,
                    s -> beam = s);
            // timeSky, like starfield below, uses the format that skySphere, skyBox and skyPicture
            // build their meshes in.
            ShaderSafe.register(event, id("cinema_timesky"), DefaultVertexFormat.f_85814_,
                    s -> timeSky = s);
            ShaderSafe.register(event, id("cinema_grade"), DefaultVertexFormat.f_85817_,
                    s -> grade = s);
            ShaderSafe.register(event, id("cinema_singularity"), DefaultVertexFormat.f_85817_,
                    s -> singularity = s);
            ShaderSafe.register(event, id("cinema_hyperspace"), DefaultVertexFormat.f_85817_,
                    s -> hyperspace = s);
            ShaderSafe.register(event, id("cinema_ascension"), DefaultVertexFormat.f_85817_,
                    s -> ascension = s);
            ShaderSafe.register(event, id("cinema_burst"), DefaultVertexFormat.f_85817_,
                    s -> burst = s);
            ShaderSafe.register(event, id("cinema_rings"), DefaultVertexFormat.f_85817_,
                    s -> rings = s);
            ShaderSafe.register(event, id("cinema_nova"), DefaultVertexFormat.f_85817_,
                    s -> nova = s);
            ShaderSafe.register(event, id("cinema_plunge"), DefaultVertexFormat.f_85817_,
                    s -> plunge = s);
            ShaderSafe.register(event, id("cinema_throat"), DefaultVertexFormat.f_85817_,
                    s -> throat = s);
            ShaderSafe.register(event, id("cinema_scene"), DefaultVertexFormat.f_85817_,
                    s -> scene = s);
            ShaderSafe.register(event, id("cinema_aura"), DefaultVertexFormat.f_85817_,
                    s -> aura = s);
            ShaderSafe.register(event, id("cinema_star"), DefaultVertexFormat.f_85817_,
                    s -> star = s);
            ShaderSafe.register(event, id("cinema_globe"), DefaultVertexFormat.f_85817_,
                    s -> globe = s);
            ShaderSafe.register(event, id("cinema_gas"), DefaultVertexFormat.f_85817_,
                    s -> gas = s);
            ShaderSafe.register(event, id("cinema_point"), DefaultVertexFormat.f_85817_,
                    s -> point = s);
            ShaderSafe.register(event, id("cinema_starfield"), DefaultVertexFormat.f_85814_,
                    s -> starfield = s);
        }

        private static ResourceLocation id(String name) {
            return ResourceLocation.fromNamespaceAndPath("cysator", name);
        }
    }

    /**
     * Runs for every level render stage but acts only at AFTER_SKY, so from that stage on the
     * stored matrices and camera match the frame being drawn; helpers called earlier in a frame
     * see the previous frame's values.
     */
    @SubscribeEvent
    public static void captureView(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        PROJECTION.set(event.getProjectionMatrix());
        // The matrix is copied into VIEW rather than kept by reference, so later pushes on the
        // event's pose stack do not change it.
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        camera = event.getCamera().m_90583_();
    }

    /**
     * Projects a world point to screen UV, with NDC depth in z. Returns null when
     * behind the eye.
     */
    public static Vec3 project(Vec3 world) {
        // The offset from the camera is taken in double precision before narrowing to float, which
        // keeps precision for points far from the world origin.
        Vector4f v = new Vector4f(
                (float) (world.f_82479_ - camera.f_82479_),
                (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_), 1f);
        VIEW.transform(v);
        PROJECTION.transform(v);
        // w at or below 1e-4 means the point lies on or behind the eye plane, where dividing by w
        // would flip or blow up the result.
        if (v.w <= 1e-4f) return null;
        // Maps NDC x and y from -1..1 to 0..1, so the screen centre gives (0.5, 0.5) and an NDC x
        // of -1 gives 0; z stays in NDC and is not remapped.
        return new Vec3(v.x / v.w * 0.5 + 0.5, v.y / v.w * 0.5 + 0.5, v.z / v.w);
    }

    /** Approximate screen-space UV radius of a world-space sphere. */
    public static float apparentRadius(Vec3 world, double radius) {
        // The projected centre is used only to reject points behind the eye; its value is not used
        // further.
        Vec3 centre = project(world);
        if (centre == null) return 0f;
        // Distance is clamped to 0.01 so a sphere at the camera does not divide by zero.
        double distance = Math.max(0.01, world.m_82554_(camera));
        // m11 of a perspective matrix is one over the tangent of half the vertical field of view,
        // so this recovers that tangent; the clamp avoids a divide by zero.
        float tanHalf = 1f / Math.max(1e-4f, PROJECTION.m11());
        // Example: radius 2 at distance 20 with tanHalf 0.7 gives 2 / 20 / 0.7 * 0.5, about 0.071,
        // a fraction of the screen height in UV units.
        return (float) (radius / distance / tanHalf * 0.5);
    }

    /** World to view (eye) space, OpenGL convention: camera forward is -Z. */
    public static Vector3f toView(Vec3 world) {
        // Same camera-relative step as project, stopping before the projection; points in front of
        // the camera come out with negative z.
        Vector4f v = new Vector4f(
                (float) (world.f_82479_ - camera.f_82479_),
                (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_), 1f);
        VIEW.transform(v);
        return new Vector3f(v.x, v.y, v.z);
    }

    /** Rotate a world direction (no translation) into view space. */
    public static Vector3f directionToView(Vector3f world) {
        // The argument is copied first, so the caller's vector is left unchanged;
        // transformDirection ignores the matrix's translation.
        return VIEW.transformDirection(new Vector3f(world));
    }

    /** Half-tangent of the vertical field of view, from the captured projection; 0.7 if none. */
    public static float tanHalfFov() {
        // The 0.70 fallback applies only when m11 is at or below 1e-4, which also prevents a
        // divide by zero; the identity matrix held before any capture gives 1.
        float m11 = PROJECTION.m11();
        return m11 > 1e-4f ? 1f / m11 : 0.70f;
    }

    /**
     * Draw a screen-covering card one unit in front of the eye in view space, for
     * shaders that work in eye coordinates.
     */
    public static void viewCard(ShaderInstance shader, Blend blend) {
        if (shader == null) return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        float tan = tanHalfFov();
        // Width over height of the main target, with the height clamped to 1 so a zero-height
        // target does not divide by zero.
        float aspect = (float) main.f_83915_ / Math.max(1, main.f_83916_);

        // toView stretches the unit quad at z = -1 to exactly fill the view frustum at that depth,
        // and toScreen undoes that stretch while flattening z to 0. Example with aspect 16/9 and
        // tan 0.7: the corner (1, 1, -1) becomes (1.244, 0.7, -1) in view space and then (1, 1, 0)
        // on screen, so the card covers the whole screen.
        Matrix4f toView = new Matrix4f().scaling(aspect * tan, tan, 1f);
        Matrix4f toScreen = new Matrix4f().scaling(1f / (aspect * tan), 1f / tan, 0f);

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        // Corners sit at z = -1 with UVs from 0 to 1, counter-clockwise from the bottom left;
        // culling is turned off below, so winding does not matter.
        builder.m_5483_(-1.0, -1.0, -1.0).m_7421_(0f, 0f).m_5752_();
        builder.m_5483_(1.0, -1.0, -1.0).m_7421_(1f, 0f).m_5752_();
        builder.m_5483_(1.0, 1.0, -1.0).m_7421_(1f, 1f).m_5752_();
        builder.m_5483_(-1.0, 1.0, -1.0).m_7421_(0f, 1f).m_5752_();
        var mesh = builder.m_231175_();

        // Uniforms are set before bindFresh, because the rebind is what uploads them.
        shader.m_173356_("ModelViewMat").m_5679_(toView);
        shader.m_173356_("ProjMat").m_5679_(toScreen);

        // Depth test, depth writes and culling are off so the card is never hidden by or written
        // into the scene depth; all three are switched back on afterwards regardless of their
        // earlier state.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        // The shader is cleared straight after the draw, before the blend state is reset.
        shader.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    /**
     * Owned by this class and reused across calls; it is destroyed and rebuilt only when the main
     * target's size changes.
     */
    private static TextureTarget copy;

    /** Blit the current main color target into a readable FBO and return its texture. */
    public static int copyFrame() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Recreated when missing or when either dimension differs from the main target, for
        // example after a window resize, so the blit copies pixel for pixel.
        if (copy == null || copy.f_83915_ != main.f_83915_ || copy.f_83916_ != main.f_83916_) {
            if (copy != null) copy.m_83930_();
            // The false argument creates the target without a depth buffer, since only colour is
            // copied.
            copy = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            copy.m_83936_(9729);
        }
        // The main target's framebuffer is bound as the blit source and the copy's as the
        // destination; both are the same size, so the blit does no scaling.
        GlStateManager._glBindFramebuffer(36008, main.f_83920_);
        GlStateManager._glBindFramebuffer(36009, copy.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, copy.f_83915_, copy.f_83916_, 16384, 9728);
        main.m_83947_(false);
        // The returned texture id belongs to the shared copy target, so it stays valid only until
        // a later call recreates the copy; callers must not delete it.
        return copy.m_83975_();
    }

    /** Set the ScreenSize uniform to the main target's size in pixels. */
    public static void screenSize(ShaderInstance shader) {
        // Uses the main render target's pixel size, the same size copyFrame copies.
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        shader.m_173356_("ScreenSize").m_7971_(main.f_83915_, main.f_83916_);
    }

    /** Clear and re-apply a shader so its current uniforms are uploaded. */
    private static void bindFresh(ShaderInstance shader) {
        // Clearing first makes the following apply a full rebind even when this shader is already
        // active, so uniforms set since the last draw are uploaded.
        shader.m_173362_();
        shader.m_173363_();
    }

    /**
     * Draw a full-screen quad in clip space. Supplies ScreenSize and Time.
     */
    public static void fullscreen(ShaderInstance shader, Blend blend) {
        // A null shader, such as one that never loaded, draws nothing.
        if (shader == null) return;
        screenSize(shader);
        // Time comes from time(), so it wraps back to 0 every hour.
        shader.m_173356_("Time").m_5985_(time());

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        // Corners are given directly in clip space at z = 0; this method sets no model-view or
        // projection uniform.
        builder.m_5483_(-1, -1, 0).m_7421_(0f, 0f).m_5752_();
        builder.m_5483_(1, -1, 0).m_7421_(1f, 0f).m_5752_();
        builder.m_5483_(1, 1, 0).m_7421_(1f, 1f).m_5752_();
        builder.m_5483_(-1, 1, 0).m_7421_(0f, 1f).m_5752_();
        var mesh = builder.m_231175_();

        // Same state sequence as viewCard: no depth test, no depth writes, culling off, and all
        // three switched back on afterwards.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
    }

    /** Apply a blend mode, in both RenderSystem and raw GL state. */
    private static void blend(Blend blend) {
        // OPAQUE disables blending; the other three enable it and set separate source and
        // destination factors for colour and alpha.
        switch (blend) {
            case OPAQUE -> { com.mojang.blaze3d.systems.RenderSystem.disableBlend(); GL11.glDisable(GL11.GL_BLEND); }
            case ALPHA -> {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendFuncSeparate(770, 771, 1, 0);
            }
            case ADD -> {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendFuncSeparate(770, 1, 770, 1);
            }
            case PREMULTIPLIED -> {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                        com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE,
                        com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                GL11.glEnable(GL11.GL_BLEND);
                GL14.glBlendFuncSeparate(1, 771, 1, 771);
            }
        }
        // Applied for every mode, OPAQUE included, so the blend equation and colour mask are reset
        // even when blending is off.
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glColorMask(true, true, true, true);
    }

    /**
     * Leaves blending enabled with the default function after every draw, so a caller that had
     * blending off before a helper call finds it on afterwards.
     */
    private static void restoreBlend() {
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(770, 771, 1, 0);
    }

    /**
     * Splits a packed 0xRRGGBB value into three 0..1 floats; bits above the low 24 are ignored.
     * Example: 0xFF8000 gives (1.0, 0.502, 0.0).
     */
    public static void rgb(ShaderInstance shader, String uniform, int rgb) {
        shader.m_173356_(uniform).m_5889_((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    /**
     * Same unpacking as rgb with a separate alpha; any bits above the low 24 in rgb are ignored,
     * so 0x80FF0000 with alpha 1 gives (1, 0, 0, 1).
     */
    public static void rgba(ShaderInstance shader, String uniform, int rgb, float alpha) {
        shader.m_173356_(uniform).m_5805_((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
    }

    /** Draw a finished world-space quad mesh with the beam shader, additively. */
    private static void worldDraw(com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer mesh) {
        // Relies on the caller having checked beam for null; every public caller returns early
        // when it is.
        beam.m_173356_("ModelViewMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
        beam.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        beam.m_173356_("Time").m_5985_(time());
        // Depth is tested so scene geometry can hide the light, but not written; depth testing
        // stays on afterwards rather than being restored to its earlier state.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(beam);
        blend(Blend.ADD);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        beam.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }

    /**
     * A vertical world-space column of light standing on {@code base}, turned
     * toward the camera around the Y axis. Beam shader mode 0.
     */
    public static void beam(PoseStack pose, Vec3 cameraPos, Vec3 base, float height, float width,
                            int coreRgb, int edgeRgb, float intensity) {
        // Intensities at or below 0.003 are skipped as invisible, as are zero or negative heights.
        if (beam == null || intensity <= 0.003f || height <= 0f) return;
        Vec3 toCamera = cameraPos.m_82546_(base);
        double horizontal = Math.sqrt(toCamera.f_82479_ * toCamera.f_82479_ + toCamera.f_82481_ * toCamera.f_82481_);
        // (rx, rz) is the horizontal direction at right angles to the line toward the camera; a
        // camera straight along +Z from the base gives (1, 0), so the column spreads along X. When
        // the camera is almost directly above, the horizontal distance is under 1e-4 and X is used
        // instead of dividing by nearly zero.
        double rx = horizontal < 1e-4 ? 1.0 : toCamera.f_82481_ / horizontal;
        double rz = horizontal < 1e-4 ? 0.0 : -toCamera.f_82479_ / horizontal;
        // Half the width along that direction; a width of 2 gives offsets of 1 on each side of the
        // base.
        float hx = (float) (rx * width * 0.5), hz = (float) (rz * width * 0.5);

        // Vertices are built relative to the camera position, keeping the floats small, and the
        // pose matrix is applied to each as it is written.
        float x = (float) (base.f_82479_ - cameraPos.f_82479_);
        float y = (float) (base.f_82480_ - cameraPos.f_82480_);
        float z = (float) (base.f_82481_ - cameraPos.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        // Bottom edge at the base, top edge height blocks higher; u runs across the column and v
        // from 0 at the bottom to 1 at the top.
        builder.m_252986_(m, x - hx, y, z - hz).m_7421_(0, 0).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x + hx, y, z + hz).m_7421_(1, 0).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x + hx, y + height, z + hz).m_7421_(1, 1).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x - hx, y + height, z - hz).m_7421_(0, 1).m_85950_(1, 1, 1, 1).m_5752_();
        // Uniforms for the shared beam shader are set before worldDraw, which rebinds it; Mode 0
        // here tells this shape apart from ring and ringAcross (1), glow (2) and strip (3).
        rgba(beam, "ColorCore", coreRgb, 1f);
        rgba(beam, "ColorEdge", edgeRgb, 1f);
        beam.m_173356_("Intensity").m_5985_(intensity);
        beam.m_173356_("Mode").m_5985_(0f);
        worldDraw(builder.m_231175_());
    }

    /** Camera-facing world-space square billboard. Beam shader mode 2. */
    public static void glow(PoseStack pose, Vec3 cameraPos, Vec3 centre, float size,
                            int coreRgb, int edgeRgb, float intensity) {
        // Same skip rules as beam, with size in place of height.
        if (beam == null || intensity <= 0.003f || size <= 0f) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        // JOML names elements mColumnRow, so these are the first two rows of the pose matrix; for
        // a rotation-only matrix they are the world directions the matrix turns into screen right
        // and screen up, which keeps the square facing the camera.
        float rx = m.m00(), ry = m.m10(), rz = m.m20();
        float ux = m.m01(), uy = m.m11(), uz = m.m21();
        // Half the size; each corner is the centre plus or minus right and up scaled by this half.
        float h = size * 0.5f;
        float x = (float) (centre.f_82479_ - cameraPos.f_82479_);
        float y = (float) (centre.f_82480_ - cameraPos.f_82480_);
        float z = (float) (centre.f_82481_ - cameraPos.f_82481_);

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        // Corners go bottom-left, bottom-right, top-right, top-left, with UVs from (0, 0) round to
        // (0, 1).
        builder.m_252986_(m, x + (-rx - ux) * h, y + (-ry - uy) * h, z + (-rz - uz) * h).m_7421_(0, 0).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x + (rx - ux) * h, y + (ry - uy) * h, z + (rz - uz) * h).m_7421_(1, 0).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x + (rx + ux) * h, y + (ry + uy) * h, z + (rz + uz) * h).m_7421_(1, 1).m_85950_(1, 1, 1, 1).m_5752_();
        builder.m_252986_(m, x + (-rx + ux) * h, y + (-ry + uy) * h, z + (-rz + uz) * h).m_7421_(0, 1).m_85950_(1, 1, 1, 1).m_5752_();
        rgba(beam, "ColorCore", coreRgb, 1f);
        rgba(beam, "ColorEdge", edgeRgb, 1f);
        beam.m_173356_("Intensity").m_5985_(intensity);
        beam.m_173356_("Mode").m_5985_(2f);
        worldDraw(builder.m_231175_());
    }

    /** Horizontal world-space ring annulus around {@code centre}. Beam shader mode 1. */
    public static void ring(PoseStack pose, Vec3 cameraPos, Vec3 centre, float inner, float outer,
                            int coreRgb, int edgeRgb, float intensity) {
        // outer must exceed inner; equal or reversed radii draw nothing.
        if (beam == null || intensity <= 0.003f || outer <= inner) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        float x = (float) (centre.f_82479_ - cameraPos.f_82479_);
        float y = (float) (centre.f_82480_ - cameraPos.f_82480_);
        float z = (float) (centre.f_82481_ - cameraPos.f_82481_);
        // 64 quads of 5.625 degrees each; u runs from 0 to 1 around the circle and v from 0 at the
        // inner edge to 1 at the outer.
        int segments = 64;
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        for (int i = 0; i < segments; i++) {
            // Both angles come from the index rather than being accumulated, so the last segment
            // closes the circle where the first began.
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float u0 = (float) i / segments, u1 = (float) (i + 1) / segments;
            // The ring lies flat in the horizontal plane at the centre's height.
            builder.m_252986_(m, x + c0 * inner, y, z + s0 * inner).m_7421_(u0, 0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + c1 * inner, y, z + s1 * inner).m_7421_(u1, 0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + c1 * outer, y, z + s1 * outer).m_7421_(u1, 1).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + c0 * outer, y, z + s0 * outer).m_7421_(u0, 1).m_85950_(1, 1, 1, 1).m_5752_();
        }
        rgba(beam, "ColorCore", coreRgb, 1f);
        rgba(beam, "ColorEdge", edgeRgb, 1f);
        beam.m_173356_("Intensity").m_5985_(intensity);
        beam.m_173356_("Mode").m_5985_(1f);
        worldDraw(builder.m_231175_());
    }

    /**
     * A ribbon through world points, facing the camera unless {@code flat} is
     * given, in which case the ribbon's side is perpendicular to it. Each segment
     * starts on the previous segment's side vector so joints meet. Width tapers
     * from full at the first point to {@code taper} times full at the last.
     * {@code shown} draws only that fraction of the path. Beam shader mode 3.
     */
    public static void strip(PoseStack pose, Vec3 cameraPos,
                             java.util.List<Vec3> points, float width, float taper,
                             Vec3 flat, int coreRgb, int edgeRgb, float intensity, float shown) {
        // Fewer than two points, a non-positive shown, or an invisible intensity draw nothing.
        if (beam == null || intensity <= 0.003f || points.size() < 2 || shown <= 0f) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        com.mojang.blaze3d.vertex.BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);

        int last = points.size() - 1;
        // end is the drawn length counted in segments. Example: 5 points give last = 4, and shown
        // 0.6 gives end = 2.4, so segments 0 and 1 are whole, segment 2 is drawn to 40 percent and
        // segment 3 is left out.
        float end = Math.min(1f, shown) * last;
        Vec3 joint = null;

        for (int i = 0; i < last && i < end; i++) {
            Vec3 a = points.get(i);
            Vec3 b = points.get(i + 1);
            // cut is 1 for whole segments and the remaining fraction for the final partial one; in
            // that case b is recomputed from a, b and cut so the segment ends partway.
            float cut = Math.min(1f, end - i);
            if (cut < 1f) b = a.m_165921_(b, cut);

            // side comes from the segment direction and either flat or the vector from the
            // segment's midpoint to the camera, so without flat each segment turns its face toward
            // the viewer.
            Vec3 along = b.m_82546_(a);
            Vec3 side = along.m_82537_(flat != null ? flat
                    : cameraPos.m_82546_(a.m_82549_(b).m_82490_(0.5)));
            // A near-zero side, as when two consecutive points coincide, cannot be normalised; the
            // segment is skipped and joint keeps the last usable side.
            if (side.m_82556_() < 1.0e-10) continue;
            side = side.m_82541_();

            // t0 and t1 place the segment ends on a 0..1 scale along the path and also serve as
            // the v texture coordinate; a partial segment ends at (i + cut) / last.
            float t0 = (float) i / last;
            float t1 = (i + cut) / last;
            // Half-widths fall linearly from width / 2 at t = 0 to taper * width / 2 at t = 1.
            // Example: width 2 and taper 0.25 give 1 at the start, 0.625 halfway and 0.25 at the
            // end.
            double w0 = width * (1f - (1f - taper) * t0) * 0.5;
            double w1 = width * (1f - (1f - taper) * t1) * 0.5;

            // Start on the previous segment's side so adjacent segments share an edge.
            Vec3 s0 = joint != null ? joint : side;

            float ax = (float) (a.f_82479_ - cameraPos.f_82479_);
            float ay = (float) (a.f_82480_ - cameraPos.f_82480_);
            float az = (float) (a.f_82481_ - cameraPos.f_82481_);
            float bx = (float) (b.f_82479_ - cameraPos.f_82479_);
            float by = (float) (b.f_82480_ - cameraPos.f_82480_);
            float bz = (float) (b.f_82481_ - cameraPos.f_82481_);

            // The start edge uses s0 and the end edge uses side; u is 0 on one border of the
            // ribbon and 1 on the other.
            builder.m_252986_(m, ax - (float) (s0.f_82479_ * w0), ay - (float) (s0.f_82480_ * w0), az - (float) (s0.f_82481_ * w0)).m_7421_(0, t0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, ax + (float) (s0.f_82479_ * w0), ay + (float) (s0.f_82480_ * w0), az + (float) (s0.f_82481_ * w0)).m_7421_(1, t0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, bx + (float) (side.f_82479_ * w1), by + (float) (side.f_82480_ * w1), bz + (float) (side.f_82481_ * w1)).m_7421_(1, t1).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, bx - (float) (side.f_82479_ * w1), by - (float) (side.f_82480_ * w1), bz - (float) (side.f_82481_ * w1)).m_7421_(0, t1).m_85950_(1, 1, 1, 1).m_5752_();

            // Saved so the next segment's start edge matches this segment's end edge.
            joint = side;
        }

        // The result of this end call is checked for null before any uniform is set or anything is
        // drawn.
        var mesh = builder.m_231168_();
        if (mesh == null) return;
        rgba(beam, "ColorCore", coreRgb, 1f);
        rgba(beam, "ColorEdge", edgeRgb, 1f);
        beam.m_173356_("Intensity").m_5985_(intensity);
        beam.m_173356_("Mode").m_5985_(3f);
        worldDraw(mesh);
    }

    /**
     * A card that stands upright on {@code base}, turned toward the camera around
     * the Y axis. Built in world space so camera pitch and roll do not tilt it.
     * The card is moved {@code nearer} blocks toward the camera.
     */
    public static void upright(ShaderInstance shader, PoseStack pose, Vec3 cameraPos,
                               Vec3 base, float width, float height, float nearer, Blend blend) {
        // Only non-positive width or height is rejected; nearer may be zero or negative, and a
        // negative value moves the card away from the camera.
        if (shader == null || width <= 0f || height <= 0f) return;
        Vec3 toCamera = cameraPos.m_82546_(base);
        double horizontal = Math.sqrt(toCamera.f_82479_ * toCamera.f_82479_ + toCamera.f_82481_ * toCamera.f_82481_);
        // (fx, fz) is the horizontal unit vector from the base toward the camera, with +Z used
        // when the camera is almost directly above. Example: a camera 10 blocks along +X gives (1,
        // 0), so the width runs along Z and nearer shifts the card along +X.
        double fx = horizontal < 1e-4 ? 0.0 : toCamera.f_82479_ / horizontal;
        double fz = horizontal < 1e-4 ? 1.0 : toCamera.f_82481_ / horizontal;
        // Width lies along the direction perpendicular to the line of sight.
        float rx = (float) (fz * width * 0.5), rz = (float) (-fx * width * 0.5);

        // nearer is applied along that same horizontal direction, so the card's height and base y
        // are unchanged.
        float x = (float) (base.f_82479_ - cameraPos.f_82479_ + fx * nearer);
        float y = (float) (base.f_82480_ - cameraPos.f_82480_);
        float z = (float) (base.f_82481_ - cameraPos.f_82481_ + fz * nearer);
        Matrix4f m = pose.m_85850_().m_252922_();

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        builder.m_252986_(m, x - rx, y, z - rz).m_7421_(0, 0).m_5752_();
        builder.m_252986_(m, x + rx, y, z + rz).m_7421_(1, 0).m_5752_();
        builder.m_252986_(m, x + rx, y + height, z + rz).m_7421_(1, 1).m_5752_();
        builder.m_252986_(m, x - rx, y + height, z - rz).m_7421_(0, 1).m_5752_();

        var mesh = builder.m_231175_();
        // Unlike card, this method forces depth testing on and does not save the caller's state;
        // depth testing stays enabled and depth writes and culling are switched on afterwards.
        shader.m_173356_("ModelViewMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
        shader.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        shader.m_173356_("Time").m_5985_(time());
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }

    /** Draw one square card through the given matrix, without writing depth. */
    public static void card(ShaderInstance shader, Matrix4f matrix, float cx, float cy, float cz,
                            float half, Blend blend, boolean depthTest) {
        if (shader == null) return;
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        // matrix is applied to the corners here as they are written, separately from the
        // RenderSystem matrices handed to the shader below; the corners span plus or minus half in
        // x and y at depth cz.
        builder.m_252986_(matrix, cx - half, cy - half, cz).m_7421_(0, 0).m_5752_();
        builder.m_252986_(matrix, cx + half, cy - half, cz).m_7421_(1, 0).m_5752_();
        builder.m_252986_(matrix, cx + half, cy + half, cz).m_7421_(1, 1).m_5752_();
        builder.m_252986_(matrix, cx - half, cy + half, cz).m_7421_(0, 1).m_5752_();
        var mesh = builder.m_231175_();

        shader.m_173356_("ModelViewMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
        shader.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        // Remember the caller's GL state so it can be put back afterwards.
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean maskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        // depthTest only decides whether existing depth can hide the card; the card never writes
        // depth during the draw.
        if (depthTest) com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        // Afterwards the depth mask becomes true whenever depthTest was asked for and otherwise
        // returns to the caller's saved value, while cull and depth test return exactly to their
        // saved state.
        restoreBlend();

        // Put back the caller's cull and depth-test state.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(depthTest || maskWas);
        if (cullWas) com.mojang.blaze3d.systems.RenderSystem.enableCull(); else com.mojang.blaze3d.systems.RenderSystem.disableCull();
        if (depthWas) com.mojang.blaze3d.systems.RenderSystem.enableDepthTest(); else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
    }

    /** A square card drawn with alpha blending that writes depth when {@code depth} is set. */
    public static void solidCard(ShaderInstance shader, Matrix4f matrix, float cx, float cy, float cz,
                                 float half, boolean depth) {
        if (shader == null) return;
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
        builder.m_252986_(matrix, cx - half, cy - half, cz).m_7421_(0, 0).m_5752_();
        builder.m_252986_(matrix, cx + half, cy - half, cz).m_7421_(1, 0).m_5752_();
        builder.m_252986_(matrix, cx + half, cy + half, cz).m_7421_(1, 1).m_5752_();
        builder.m_252986_(matrix, cx - half, cy + half, cz).m_7421_(0, 1).m_5752_();
        var mesh = builder.m_231175_();

        shader.m_173356_("ModelViewMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix());
        shader.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean maskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // With depth set the card both tests and writes depth; otherwise it does neither. Blending
        // is always ALPHA here, whatever the caller's mode.
        if (depth) { com.mojang.blaze3d.systems.RenderSystem.enableDepthTest(); com.mojang.blaze3d.systems.RenderSystem.depthMask(true); }
        else { com.mojang.blaze3d.systems.RenderSystem.disableDepthTest(); com.mojang.blaze3d.systems.RenderSystem.depthMask(false); }
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(Blend.ALPHA);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        // As in card, the mask ends up true whenever depth was requested and otherwise takes the
        // saved value.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(depth || maskWas);
        if (cullWas) com.mojang.blaze3d.systems.RenderSystem.enableCull(); else com.mojang.blaze3d.systems.RenderSystem.disableCull();
        if (depthWas) com.mojang.blaze3d.systems.RenderSystem.enableDepthTest(); else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
    }

    /**
     * A large position-only sphere drawn through the pose stack, for sky shaders.
     */
    public static void skySphere(PoseStack pose, ShaderInstance shader, Blend blend) {
        if (shader == null) return;
        // Radius 400 with 24 latitude bands and 48 longitude steps gives 1152 quads, or 4608
        // vertices, rebuilt on every call.
        float radius = 400f;
        int rings = 24, sides = 48;

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85814_);
        for (int i = 0; i < rings; i++) {
            // t runs from 0 at the top pole to pi at the bottom and p once around; each quad joins
            // four neighbouring grid points.
            double t0 = Math.PI * i / rings, t1 = Math.PI * (i + 1) / rings;
            for (int j = 0; j < sides; j++) {
                double p0 = Math.PI * 2 * j / sides, p1 = Math.PI * 2 * (j + 1) / sides;
                vertex(builder, radius, t0, p0);
                vertex(builder, radius, t0, p1);
                vertex(builder, radius, t1, p1);
                vertex(builder, radius, t1, p0);
            }
        }

        // The pose matrix is multiplied on the right of the RenderSystem model-view, so it acts on
        // the sphere first; the RenderSystem matrix is copied so mul does not change it.
        Matrix4f modelView = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix())
                .mul(pose.m_85850_().m_252922_());
        shader.m_173356_("ModelViewMat").m_5679_(modelView);
        shader.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        shader.m_173356_("Time").m_5985_(time());

        // Depth is tested but not written, and afterwards depth writes and culling are switched on
        // and depth testing left on, without checking their earlier state.
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(builder.m_231175_());
        shader.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
    }

    /**
     * The sky as a position-only cube drawn through the current model-view
     * matrix times {@code pose}.
     */
    public static void skyBox(Matrix4f pose, ShaderInstance shader, Blend blend) {
        if (shader == null) return;
        // Cube half-size 60: six faces of four corners each, 24 vertices in all.
        float h = 60f;

        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85814_);
        // Each row holds one face's four corners as x, y, z triples; the loop below reads them
        // three floats at a time.
        float[][] faces = {
            {-h,-h,-h, h,-h,-h, h,h,-h, -h,h,-h},
            {-h,-h,h, -h,h,h, h,h,h, h,-h,h},
            {-h,-h,-h, -h,h,-h, -h,h,h, -h,-h,h},
            {h,-h,-h, h,-h,h, h,h,h, h,h,-h},
            {-h,-h,-h, -h,-h,h, h,-h,h, h,-h,-h},
            {-h,h,-h, h,h,-h, h,h,h, -h,h,h}
        };
        for (float[] f : faces)
            for (int i = 0; i < 12; i += 3) builder.m_5483_(f[i], f[i + 1], f[i + 2]).m_5752_();

        var mesh = builder.m_231175_();
        // pose multiplies the RenderSystem model-view on the right, after copying it so the shared
        // matrix is untouched.
        shader.m_173356_("ModelViewMat").m_5679_(new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrix()).mul(pose));
        shader.m_173356_("ProjMat").m_5679_(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        // Remember the caller's GL state so it can be put back afterwards.
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean maskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Depth testing is left as the caller had it during the draw; only depth writes and
        // culling are switched off.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        // The depth mask is put back exactly, unlike card and solidCard.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(maskWas);
        if (cullWas) com.mojang.blaze3d.systems.RenderSystem.enableCull(); else com.mojang.blaze3d.systems.RenderSystem.disableCull();
        if (depthWas) com.mojang.blaze3d.systems.RenderSystem.enableDepthTest(); else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
    }

    private static void vertex(BufferBuilder builder, float radius, double theta, double phi) {
        // Spherical to Cartesian with y up: theta 0 gives (0, radius, 0), and theta pi/2 with phi
        // 0 gives (radius, 0, 0).
        builder.m_5483_(radius * Math.sin(theta) * Math.cos(phi), radius * Math.cos(theta), radius * Math.sin(theta) * Math.sin(phi)).m_5752_();
    }

    /**
     * A ring annulus in the plane perpendicular to {@code normal}. Beam shader mode 1.
     */
    public static void ringAcross(PoseStack pose, Vec3 cameraPos, Vec3 centre, Vec3 normal,
                                  float inner, float outer, int coreRgb, int edgeRgb, float intensity) {
        // A near-zero normal cannot be normalised and draws nothing, as do the same radius and
        // intensity cases as ring.
        if (beam == null || intensity <= 0.003f || outer <= inner || normal.m_82556_() < 1.0e-8) return;
        Vec3 n = normal.m_82541_();
        // The helper axis is Y unless the normal is within about 18 degrees of vertical (|y| of
        // 0.95 or more), then X, so side is always built from two clearly non-parallel vectors.
        // Example: normal (0, 1, 0) uses X.
        Vec3 side = n.m_82537_(Math.abs(n.f_82480_) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        // side and over are perpendicular unit vectors spanning the ring's plane; each ring point
        // is the centre plus radius times (cos a times side plus sin a times over).
        Vec3 over = side.m_82537_(n);
        Matrix4f m = pose.m_85850_().m_252922_();
        float x = (float) (centre.f_82479_ - cameraPos.f_82479_);
        float y = (float) (centre.f_82480_ - cameraPos.f_82480_);
        float z = (float) (centre.f_82481_ - cameraPos.f_82481_);
        int segments = 64;
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85819_);
        // Same 64-segment layout and UVs as ring, only in the tilted plane.
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments, a1 = Math.PI * 2 * (i + 1) / segments;
            float x0 = (float) (side.f_82479_ * Math.cos(a0) + over.f_82479_ * Math.sin(a0));
            float y0 = (float) (side.f_82480_ * Math.cos(a0) + over.f_82480_ * Math.sin(a0));
            float z0 = (float) (side.f_82481_ * Math.cos(a0) + over.f_82481_ * Math.sin(a0));
            float x1 = (float) (side.f_82479_ * Math.cos(a1) + over.f_82479_ * Math.sin(a1));
            float y1 = (float) (side.f_82480_ * Math.cos(a1) + over.f_82480_ * Math.sin(a1));
            float z1 = (float) (side.f_82481_ * Math.cos(a1) + over.f_82481_ * Math.sin(a1));
            float u0 = (float) i / segments, u1 = (float) (i + 1) / segments;
            builder.m_252986_(m, x + x0 * inner, y + y0 * inner, z + z0 * inner).m_7421_(u0, 0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + x1 * inner, y + y1 * inner, z + z1 * inner).m_7421_(u1, 0).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + x1 * outer, y + y1 * outer, z + z1 * outer).m_7421_(u1, 1).m_85950_(1, 1, 1, 1).m_5752_();
            builder.m_252986_(m, x + x0 * outer, y + y0 * outer, z + z0 * outer).m_7421_(u0, 1).m_85950_(1, 1, 1, 1).m_5752_();
        }
        rgba(beam, "ColorCore", coreRgb, 1f);
        rgba(beam, "ColorEdge", edgeRgb, 1f);
        beam.m_173356_("Intensity").m_5985_(intensity);
        beam.m_173356_("Mode").m_5985_(1f);
        worldDraw(builder.m_231175_());
    }

    /**
     * The sky cube drawn with the given view matrix and a perspective lens built
     * from {@code tanHalf}, with depth testing turned off during the draw.
     */
    public static void skyPicture(Matrix4f view, float tanHalf, ShaderInstance shader, Blend blend) {
        if (shader == null) return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Aspect comes from the main target, not from the matrices captured by captureView; the
        // height is clamped to 1.
        float aspect = (float) main.f_83915_ / Math.max(1, main.f_83916_);
        // The field of view is twice the arctangent of tanHalf, clamped below at 0.05; tanHalf 1
        // gives 90 degrees. Near 0.5 and far 400 contain the cube, whose corners are about 104
        // blocks from its centre.
        Matrix4f lens = new Matrix4f().setPerspective(
                (float) (2.0 * Math.atan(Math.max(0.05f, tanHalf))), aspect, 0.5f, 400f);
        float h = 60f;
        BufferBuilder builder = com.mojang.blaze3d.vertex.Tesselator.m_85913_().m_85915_();
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85814_);
        float[][] faces = {
            {-h,-h,-h, h,-h,-h, h,h,-h, -h,h,-h},
            {-h,-h,h, -h,h,h, h,h,h, h,-h,h},
            {-h,-h,-h, -h,h,-h, -h,h,h, -h,-h,h},
            {h,-h,-h, h,-h,h, h,h,h, h,h,-h},
            {-h,-h,-h, -h,-h,h, h,-h,h, h,-h,-h},
            {-h,h,-h, h,h,-h, h,h,h, -h,h,h}
        };
        for (float[] f : faces)
            for (int i = 0; i < 12; i += 3) builder.m_5483_(f[i], f[i + 1], f[i + 2]).m_5752_();

        var mesh = builder.m_231175_();
        // view goes into the uniform as given, with no RenderSystem model-view mixed in, unlike
        // skyBox.
        shader.m_173356_("ModelViewMat").m_5679_(new Matrix4f(view));
        shader.m_173356_("ProjMat").m_5679_(lens);
        boolean depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean maskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Depth testing is disabled through both RenderSystem and a direct GL call, so the cube
        // draws over whatever depth is already stored.
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        bindFresh(shader);
        blend(blend);
        com.mojang.blaze3d.vertex.BufferUploader.m_231209_(mesh);
        shader.m_173362_();
        restoreBlend();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(maskWas);
        if (cullWas) com.mojang.blaze3d.systems.RenderSystem.enableCull(); else com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Restoring enables depth testing through both paths when it was on before; when it was
        // off, only RenderSystem is told.
        if (depthWas) { com.mojang.blaze3d.systems.RenderSystem.enableDepthTest(); GL11.glEnable(GL11.GL_DEPTH_TEST); } else com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
    }
}

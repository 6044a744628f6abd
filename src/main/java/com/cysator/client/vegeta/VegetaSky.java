/*
 * Replaces the game's sky and fog in one dimension with a hand-built scene. All colours come from
 * pure functions of the time of day (daylight, twilight, haze, skyColour), so the dome, the fog
 * colour and the moon's shadow disc agree with each other. Each frame renderSky calls draw. It
 * sends the dome, stars, sun and moon as coloured quads in several batches, switching blend modes
 * between them, and disc builds every round shape. The static failed flag, set by the first
 * drawing error, gates both the sky and the two fog handlers, and so does a shader-pack check.
 */
package com.cysator.client.vegeta;

import com.cysator.CysaTor;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.vegeta.VegetaWorld;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Paints Planet Vegeta with a sky.
 *
 * <p>A gradient dome that follows the time of day, stars that fade in at night, a sun with a
 * corona, and a moon that waxes and wanes with the phase. The fog is tinted to the same
 * horizon colour.</p>
 *
 * <p>Keyed to {@link VegetaWorld#DIMENSION}. If drawing fails it turns itself off, reports
 * once, and the game falls back to its own sky.</p>
 */
public final class VegetaSky extends DimensionSpecialEffects {

    /**
     * The sky is registered under this id, but the fog handlers test the level's key against
     * VegetaWorld.DIMENSION instead.
     */
    private static final ResourceLocation DIMENSION_ID =
            ResourceLocation.fromNamespaceAndPath("cysator", "planet_vegeta");

    /** The sphere it is drawn on. */
    private static final float RADIUS = 100.0F;

    // ---- palette --------------------------------------------------------------------------

    private static final int DAY_ZENITH = 0xB4532C;
    private static final int DAY_HORIZON = 0xF3BE88;
    private static final int NIGHT_ZENITH = 0x150910;
    private static final int NIGHT_HORIZON = 0x40191D;
    private static final int DUSK = 0xFF6E2E;

    /** Stars, kept fixed; they fade in with the night. */
    private static final int STARS = 520;
    /**
     * Parallel arrays with one slot per star, filled once by the static block below. They hold a
     * unit direction, a size used as the disc radius, and a twinkle offset in radians.
     */
    private static final float[] STAR_X = new float[STARS];
    private static final float[] STAR_Y = new float[STARS];
    private static final float[] STAR_Z = new float[STARS];
    private static final float[] STAR_SIZE = new float[STARS];
    private static final float[] STAR_PHASE = new float[STARS];

    /** How much of the moon is lit, indexed by moon phase. */
    private static final float[] LIT = {1.00F, 0.75F, 0.50F, 0.25F, 0.00F, 0.25F, 0.50F, 0.75F};

    /**
     * Only ever set to true, by the first exception in renderSky, and never cleared. From then on
     * active() is false, and both the sky and the fog handlers step aside.
     */
    private static boolean failed;

    static {
        // A fixed seed, so the sky is identical every night and every session.
        Random r = new Random(737007L);
        for (int i = 0; i < STARS; i++) {
            // Spread over the upper sky: an even sphere would leave most of them under the
            // horizon and unseen.
            double y = r.nextDouble() * 1.1 - 0.1;
            double a = r.nextDouble() * Math.PI * 2;
            // This horizontal radius keeps (x, y, z) a unit vector for any height y.
            double e = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            STAR_X[i] = (float) (Math.cos(a) * e);
            STAR_Y[i] = (float) y;
            STAR_Z[i] = (float) (Math.sin(a) * e);
            // The product of two uniform draws biases sizes toward the small end of 0.10 to 0.40,
            // so large stars are rare.
            STAR_SIZE[i] = 0.10F + r.nextFloat() * r.nextFloat() * 0.30F;
            // A random offset over a full turn, so the stars do not twinkle in step.
            STAR_PHASE[i] = r.nextFloat() * 6.283F;
        }
    }

    private VegetaSky() {
        super(Float.NaN, true, SkyType.NORMAL, false, false);
    }

    // ---- gating ---------------------------------------------------------------------------

    /** Whether this class draws anything at all this frame. */
    private static boolean active() {
        // A shader pack, as reported by SpaceVisuals, also turns everything off.
        return !failed && !SpaceVisuals.shaderPackActive();
    }

    /** Whether the client is on Vegeta. */
    private static boolean here() {
        Minecraft mc = Minecraft.m_91087_();
        // This is false when no level is loaded, which lets the fog handlers use the level
        // afterwards without a null check.
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(VegetaWorld.DIMENSION);
    }

    // ---- the mathematics -------------------------------------------------------------------
    // Pure functions of the clock; the fog and the dome are read from the same functions.

    private static int mix(int from, int to, float t) {
        // t is clamped first, so callers may pass values outside 0 to 1. Each channel is
        // interpolated and then truncated, so mix(0x000000, 0xFF0000, 0.5F) gives red 127, that is
        // 0x7F0000. Only the low 24 bits of the inputs are read as RGB.
        t = Math.max(0.0F, Math.min(1.0F, t));
        int r = (int) ((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * t);
        int g = (int) ((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * t);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return r << 16 | g << 8 | b;
    }

    /** How much of the day's light is up: 1 at midday, 0 at midnight. */
    public static float daylight(float timeOfDay) {
        // Twice the cosine plus a half, then clamped. timeOfDay 0 gives 1, 0.25 gives 0.5 and 0.5
        // gives 0, and the value stays at 1 while the cosine is at least 0.25.
        return Math.max(0.0F, Math.min(1.0F, (float) Math.cos(timeOfDay * Math.PI * 2) * 2.0F + 0.5F));
    }

    /** Dawn and dusk: 0 in the middle of the day and of the night, 1 as the sun crosses. */
    public static float twilight(float timeOfDay) {
        // Non-zero only while the absolute cosine is below 1/3.2, about 0.31. At timeOfDay 0.25 or
        // 0.75 the cosine is 0, so the result is 1.
        return Math.max(0.0F,
                Math.min(1.0F, 1.0F - Math.abs((float) Math.cos(timeOfDay * Math.PI * 2)) * 3.2F));
    }

    /**
     * The colour of the sky on the horizon, also used for the fog; it warms towards the dusk
     * colour at twilight.
     */
    public static int haze(float timeOfDay) {
        int c = mix(NIGHT_HORIZON, DAY_HORIZON, daylight(timeOfDay));
        // Twilight pulls the colour at most 38 percent toward the dusk colour.
        return mix(c, DUSK, twilight(timeOfDay) * 0.38F);
    }

    /** The colour of the sky dome at {@code height} above the horizon, -1 below it and 1 overhead. */
    public static int skyColour(float timeOfDay, float height) {
        int bottom = haze(timeOfDay);
        // At height -0.5 and lower the colour is fully 35 percent of the way to black; at -0.25 it
        // is half that.
        if (height < 0.0F) {
            // Below the horizon the colour darkens towards black.
            return mix(bottom, mix(bottom, 0x000000, 0.35F), Math.min(1.0F, -height * 2.0F));
        }
        // The square root makes the zenith colour come in quickly, so height 0.25 is already
        // halfway from horizon to zenith.
        int top = mix(NIGHT_ZENITH, DAY_ZENITH, daylight(timeOfDay));
        return mix(bottom, top, (float) Math.pow(Math.min(1.0F, height), 0.5));
    }

    // ---- DimensionSpecialEffects ------------------------------------------------------------

    @Override
    public Vec3 m_5927_(Vec3 fogColour, float sunHeight) {
        // Scales the fog with the brightness, keeping a small floor that leans slightly blue.
        return fogColour.m_82542_(sunHeight * 0.94F + 0.06F, sunHeight * 0.94F + 0.06F, sunHeight * 0.91F + 0.09F);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        // No thick fog anywhere.
        return false;
    }

    /**
     * Clouds are not drawn at all; returning true skips the vanilla ones.
     */
    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float pt, PoseStack p,
            double camX, double camY, double camZ, Matrix4f modelView) {
        // Unlike renderSky, this ignores active(), so clouds stay hidden even after a failure or
        // with a shader pack.
        return true;
    }

    /**
     * Draws the sky. Returning {@code true} replaces the vanilla sky entirely. Any exception
     * turns this class off and hands the sky back to the game.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float pt, PoseStack p, Camera camera,
            Matrix4f projection, boolean isFoggy, Runnable setupFog) {
        // When inactive, returning false hands the sky back to the game.
        if (!active()) {
            return false;
        }
        try {
            // No fog while the dome is drawn.
            FogRenderer.m_109017_();
            // The vertices are built around the origin, so only the pose matrix places them. Time
            // of day and moon phase are read from the level, and ticks plus the partial tick gives
            // a smooth clock for twinkling and pulsing.
            draw(p.m_85850_().m_252922_(), level.m_46942_(pt), level.m_46941_(),
                    ticks + pt);
            return true;
        } catch (Throwable t) {
            // Catching Throwable stops a drawing error from breaking the frame, and the flag makes
            // the fallback permanent.
            failed = true;
            CysaTor.LOGGER.error("[Vegeta] The sky could not be drawn; the game's own sky is used.", t);
            return false;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    private static void colour(BufferBuilder buf, Matrix4f m, float x, float y, float z,
            int rgb, int alpha) {
        // Alpha is clamped to 0..255, so callers can pass rounded products without checking them.
        buf.m_252986_(m, x, y, z).m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                Math.max(0, Math.min(255, alpha))).m_5752_();
    }

    /**
     * Turns a pitch and yaw in radians into a point on the sphere of RADIUS; a pitch of pi/2 is
     * straight up.
     */
    private static void point(BufferBuilder buf, Matrix4f m, double pitch, double yaw, int rgb) {
        colour(buf, m,
                (float) (Math.cos(pitch) * Math.cos(yaw)) * RADIUS,
                (float) Math.sin(pitch) * RADIUS,
                (float) (Math.cos(pitch) * Math.sin(yaw)) * RADIUS, rgb, 255);
    }

    /**
     * The gradient dome, re-sent every frame.
     */
    private static void dome(BufferBuilder buf, Matrix4f m, float timeOfDay) {
        // 32 by 28 segments give 896 quads, which is 3584 vertices every frame. Each band has one
        // colour along each edge, and the colour is interpolated across it.
        final int lon = 32;
        final int lat = 28;
        for (int i = 0; i < lat; i++) {
            double y0 = Math.PI * (-0.5 + (double) i / lat);
            double y1 = Math.PI * (-0.5 + (double) (i + 1) / lat);
            // The sine of the latitude is the height from -1 to 1 that skyColour expects.
            int c0 = skyColour(timeOfDay, (float) Math.sin(y0));
            int c1 = skyColour(timeOfDay, (float) Math.sin(y1));
            for (int j = 0; j < lon; j++) {
                double x0 = Math.PI * 2 * j / lon;
                double x1 = Math.PI * 2 * (j + 1) / lon;
                // The four corners go round the quad in order. Culling is off in draw, so the
                // winding direction does not matter.
                point(buf, m, y0, x0, c0);
                point(buf, m, y1, x0, c1);
                point(buf, m, y1, x1, c1);
                point(buf, m, y0, x1, c0);
            }
        }
    }

    /**
     * A soft ring on the inside of the dome in direction ({@code fx}, {@code fy}, {@code fz}),
     * shifted by ({@code rx}, {@code ry}) within its own plane. Colour and alpha run from the
     * {@code core} radius out to {@code radius}; a core of 0 makes a filled disc.
     */
    private static void disc(BufferBuilder buf, Matrix4f m, float fx, float fy, float fz,
            float rx, float ry, float radius, int coreRgb, int coreAlpha, int rimRgb, int rimAlpha,
            float core, int segments) {
        // The tangent plane at the direction of the disc, for its two in-plane axes; straight
        // up a fixed axis is used instead.
        float ux = -fz;
        // u = (-fz, 0, fx) is horizontal and at right angles to the direction. It vanishes when
        // the direction points straight up or down, which is why the fallback is needed.
        float uz = fx;
        float ul = (float) Math.sqrt(ux * ux + uz * uz);
        if (ul < 1.0e-4F) {
            ux = 1.0F;
            uz = 0.0F;
            ul = 1.0F;
        }
        ux /= ul;
        uz /= ul;
        // v is the cross product of the direction and u, and gives the second axis within the
        // plane.
        float vx = fy * uz;
        float vy = fz * ux - fx * uz;
        float vz = -fy * ux;

        // The centre sits at 96 percent of RADIUS, just inside the dome.
        float cx = fx * RADIUS * 0.96F + ux * rx + vx * ry;
        float cy = fy * RADIUS * 0.96F + vy * ry;
        float cz = fz * RADIUS * 0.96F + uz * rx + vz * ry;

        // Each segment is one quad from the core ring out to the rim ring. With a core of 0 its
        // two inner vertices meet at the centre, so the quad collapses into one triangle of a fan.
        // Core colour and alpha go on the inner ring and rim values on the outer.
        for (int s = 0; s < segments; s++) {
            double a0 = Math.PI * 2 * s / segments;
            double a1 = Math.PI * 2 * (s + 1) / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);

            colour(buf, m, cx + (ux * c0 + vx * s0) * core, cy + vy * s0 * core, cz + (uz * c0 + vz * s0) * core, coreRgb, coreAlpha);
            colour(buf, m, cx + (ux * c1 + vx * s1) * core, cy + vy * s1 * core, cz + (uz * c1 + vz * s1) * core, coreRgb, coreAlpha);
            colour(buf, m, cx + (ux * c1 + vx * s1) * radius, cy + vy * s1 * radius, cz + (uz * c1 + vz * s1) * radius, rimRgb, rimAlpha);
            colour(buf, m, cx + (ux * c0 + vx * s0) * radius, cy + vy * s0 * radius, cz + (uz * c0 + vz * s0) * radius, rimRgb, rimAlpha);
        }
    }

    /**
     * Depth writes and culling are turned off for the whole sky and restored at the end.
     */
    private static void draw(Matrix4f m, float timeOfDay, int phases, float time) {
        float day = daylight(timeOfDay);
        float dusk = twilight(timeOfDay);

        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();

        // 1. The sky itself.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // This first batch uses the default blend with alpha 255, so the dome is painted opaque.
        dome(buf, m, timeOfDay);
        tess.m_85914_();

        // Where the sun and the moon stand: the moon rides exactly opposite the sun.
        double orbit = timeOfDay * Math.PI * 2;
        // timeOfDay 0 puts the sun straight overhead at (0, 1), and 0.25 puts it on the horizon at
        // x = -1. Both bodies stay in the x-y plane, because disc is given fz 0.
        float sunX = -(float) Math.sin(orbit);
        float sunY = (float) Math.cos(orbit);
        float moonX = -sunX;
        float moonY = -sunY;

        // Stars and sun use additive blending: their colours add onto the dome, so alpha acts as
        // brightness and nothing is darkened.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // 2. The stars, fading in with the night and twinkling; one in five is warmer.
        float night = 1.0F - day;
        if (night > 0.25F) {
            // Stars appear once night passes 0.25 and reach full alpha at 0.75; a night of 0.5
            // gives alpha 128.
            int alpha = Math.round(255 * Math.min(1.0F, (night - 0.25F) / 0.5F));
            for (int i = 0; i < STARS; i++) {
                // The twinkle factor runs from 0.1 to 1.0 times that alpha.
                float twinkle = 0.55F + 0.45F * (float) Math.sin(time * 0.045F + STAR_PHASE[i]);
                int rgb = i % 5 == 0 ? 0xFFC9A0 : 0xFFF2E6;
                // A four-segment disc with rim alpha 0 is a small diamond that fades out from its
                // centre.
                disc(buf, m, STAR_X[i], STAR_Y[i], STAR_Z[i], 0, 0, STAR_SIZE[i],
                        rgb, Math.round(alpha * twinkle), rgb, 0, 0.0F, 4);
            }
        }

        // 3. The sun, while it is near or above the horizon.
        if (sunY > -0.25F) {
            // Visibility ramps from 0 at sunY -0.25 to 1 at the horizon, so sunY -0.125 gives 0.5.
            float vis = Math.min(1.0F, (sunY + 0.25F) / 0.25F);
            if (dusk > 0.02F) {
                // A warm glare around the sun at twilight.
                disc(buf, m, sunX, sunY, 0, 0, 0, 78.0F, DUSK, Math.round(120.0F * dusk * vis),
                        DUSK, 0, 0.0F, 40);
            }
            // A slowly breathing corona, a tighter halo, and the disc itself.
            float breath = 1.0F + 0.025F * (float) Math.sin(time * 0.018F);
            disc(buf, m, sunX, sunY, 0, 0, 0, 30.0F * breath, 0xFFA45A, Math.round(95 * vis), 0xFF8A3C, 0, 0.0F, 40);
            disc(buf, m, sunX, sunY, 0, 0, 0, 13.0F, 0xFFD9A8, Math.round(150 * vis), 0xFFB070, 0, 0.0F, 40);
            // Only this innermost disc keeps alpha at its rim, which gives the sun a solid edge.
            disc(buf, m, sunX, sunY, 0, 0, 0, 7.4F, 0xFFF6E4, Math.round(255 * vis), 0xFFE2B8, Math.round(235 * vis), 0.0F, 40);
        }

        // Closes the star and sun batch whether or not anything was added to it.
        tess.m_85914_();
        RenderSystem.defaultBlendFunc();

        // 4. The moon, opposite the sun, shown only at night.
        if (moonY > -0.2F && night > 0.05F) {
            // floorMod keeps the index in 0..7 even for a negative phase count. Index 0 is full
            // and index 4 is dark.
            float lit = LIT[Math.floorMod(phases, 8)];
            // The moon fades in as moonY rises from -0.2 to 0 and as night grows to 0.4.
            float vis = Math.min(1.0F, (moonY + 0.2F) / 0.2F) * Math.min(1.0F, night / 0.4F);
            // Only phase 0 counts as full, and it gets the larger size of 7.6.
            boolean full = lit > 0.99F;
            float size = full ? 7.6F : 5.4F;

            // A glow around the moon, broader and brighter at full.
            float haloSize = size * (full ? 5.2F : 2.6F);
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Halo alpha: a full moon at vis 1 gives 120 + 10 = 130, while phase 2 with lit 0.5
            // gives 46 * 0.5 + 10, rounded to 33.
            disc(buf, m, moonX, moonY, 0, 0, 0, haloSize, 0xFFE0C4,
                    Math.round((full ? 120 : 46) * lit * vis + 10 * vis), 0xFFC49A, 0, 0.0F, 40);

            if (full) {
                // At full moon: a pulsing ring, bright at its middle and fading both ways.
                float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.03F);
                // The two rings meet at 1.9 times the size. The first rises from alpha 0 at 1.25
                // times, and the second falls back to 0 at 2.6 times.
                disc(buf, m, moonX, moonY, 0, 0, 0, size * 1.9F, 0xFFF0DC, 0, 0xFFF0DC,
                        Math.round((70 + 40 * pulse) * vis), size * 1.25F, 40);
                disc(buf, m, moonX, moonY, 0, 0, 0, size * 2.6F, 0xFFF0DC,
                        Math.round((70 + 40 * pulse) * vis), 0xFFF0DC, 0, size * 1.9F, 40);
            }
            // The additive halo batch ends here. The face is drawn with ordinary blending so that
            // the shadow disc can hide it rather than add to it.
            tess.m_85914_();
            RenderSystem.defaultBlendFunc();
            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            // A fuller moon is paler, and lit 1 gives exactly the second colour.
            int moonLit = mix(0xD9CCBE, 0xFFF6EA, lit);
            int face = Math.round(255 * vis);
            // The face, then three darker patches on it.
            disc(buf, m, moonX, moonY, 0, 0, 0, size, moonLit, face, mix(moonLit, 0xC9B8A6, 0.5F), face, 0.0F, 36);
            int sea = mix(moonLit, 0x8E7C70, 0.55F);
            disc(buf, m, moonX, moonY, 0, -size * 0.28F, size * 0.22F, size * 0.3F, sea, Math.round(face * 0.8F),
                    sea, 0, 0.0F, 14);
            disc(buf, m, moonX, moonY, 0, size * 0.3F, -size * 0.12F, size * 0.22F, sea, Math.round(face * 0.7F),
                    sea, 0, 0.0F, 14);
            disc(buf, m, moonX, moonY, 0, size * 0.08F, size * 0.42F, size * 0.16F, sea, Math.round(face * 0.7F),
                    sea, 0, 0.0F, 12);
            if (lit < 0.99F) {
                // The unlit part: a sky-coloured disc set over the moon, slid aside by the phase.
                int necessity = skyColour(timeOfDay, moonY);
                float side = Math.floorMod(phases, 8) < 4 ? 1.0F : -1.0F;
                // The offset is 2 * lit * size. Lit 0 leaves the shadow centred over the whole
                // face, lit 0.5 moves it one moon radius aside to cover half, and lit 0.75 moves
                // it 1.5 radii. Phases 1 to 3 slide it one way and 5 to 7 the other, and its
                // radius of 1.04 times the size covers the face's rim.
                disc(buf, m, moonX, moonY, 0, side * size * 2.0F * lit, 0, size * 1.04F, necessity, face, necessity, face, 0.0F, 36);
            }
            tess.m_85914_();
        }

        // Restores the render state that was set at the top of draw.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    // ---- registration ------------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterDimensionSpecialEffectsEvent event) {
            // One instance is registered, on the mod bus and on the client only; all the state it
            // draws from is static.
            event.register(DIMENSION_ID, new VegetaSky());
        }
    }

    /**
     * Tints the fog to Vegeta's horizon colour and keeps it from starting too far out. Only
     * touches events raised while the client is on Vegeta.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class Fog {

        @SubscribeEvent
        public static void colour(ViewportEvent.ComputeFogColor event) {
            // The colour is left alone when the camera's fog type is anything but NONE, so that
            // fog keeps its own colour.
            if (!active() || !here() || event.getCamera().m_167685_() != FogType.NONE) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // here() has just confirmed that the level exists. The fog uses the same haze as the
            // dome's horizon, so fog and sky blend into each other.
            int c = haze(mc.f_91073_.m_46942_((float) event.getPartialTick()));
            event.setRed((c >> 16 & 0xFF) / 255.0F);
            event.setGreen((c >> 8 & 0xFF) / 255.0F);
            event.setBlue((c & 0xFF) / 255.0F);
        }

        @SubscribeEvent
        public static void distance(ViewportEvent.RenderFog event) {
            if (!active() || !here() || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                    || event.getCamera().m_167685_() != FogType.NONE) {
                return;
            }
            // The fog starts at most halfway to the far plane, but never closer than 24 blocks.
            float far = event.getFarPlaneDistance();
            // Example: far 192 with near 180 gives 96, and far 32 with near 28 gives the floor of
            // 24. A near distance that is already closer is kept.
            float near = Math.min(event.getNearPlaneDistance(), Math.max(24.0F, far * 0.5F));
            if (near < event.getNearPlaneDistance()) {
                event.setNearPlaneDistance(near);
                // The event is cancelled only when the distance was changed; otherwise the game's
                // own fog setup stands.
                event.setCanceled(true);
            }
        }
    }
}

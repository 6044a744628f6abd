/*
 * Draws the god chamber's sky. On first use it builds a 256×256 pastel cloud image from layered
 * value noise, and every frame it maps that image onto a sphere around the camera, with texture
 * coordinates that drift as game time passes. The noise helpers form a chain: ensureTexture calls
 * fbm, fbm calls noise, and noise calls lattice, each a pure function of its arguments. Two static
 * flags carry state between frames: ready stops the image being rebuilt, and failed stops every
 * later attempt after any error. Nested subscribers register the effects object for the dimension
 * and recolour and push back its fog.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.cysator.divine.GodChamberRealm;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

//The sky of the god chamber: a sphere wrapped in generated pastel clouds.
public final class GodChamberSky extends DimensionSpecialEffects {

    private static final ResourceLocation DIMENSION_ID =
            ResourceLocation.fromNamespaceAndPath("cysator", "god_chamber");
    /**
     * Id of the generated cloud image; draw binds it as shader texture 0.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("cysator", "dynamic/god_chamber_clouds");

    private static final int SIZE = 256;

    /**
     * Colours the hue noise blends between; ensureTexture only ever blends neighbouring entries,
     * so list order decides which colours meet.
     */
    private static final int[][] PALETTE = {
            {255, 196, 226},   // cotton-candy pink
            {206, 198, 255},   // soft periwinkle
            {186, 238, 252},   // pastel aqua
            {198, 252, 226},   // mint
            {255, 244, 206},   // cream yellow
            {214, 206, 255},   // lavender
    };

    /**
     * Set once the image exists; nothing clears it, so the image is built once per run.
     */
    private static boolean ready;
    /**
     * Set after any throw in renderSky; from then on renderSky returns false at once and the
     * vanilla sky is used.
     */
    private static boolean failed;

    /**
     * Private: the only instance is the one Registration hands to the event.
     */
    private GodChamberSky() {
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    /**
     * Ignores the incoming colour and brightness and always returns the same blue-white that Fog
     * gives the fog.
     */
    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
        return new Vec3(0.80, 0.87, 0.96);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        return false;
    }

    // --- The 3D skybox -----------------------------------------

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                                double x, double y, double z, Matrix4f projection) {
        // Returning true while drawing nothing leaves the dimension with no clouds of its own; the
        // sphere's texture stands in for them.
        return true;
    }

    /**
     * Builds the texture if needed, then draws with the matrix from the stack's top entry; drift
     * is (ticks + partialTick) × 0.00045, so after 24000 ticks the texture has slid 10.8 units in
     * u.
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
        if (failed) return false;
        try {
            ensureTexture();
            FogRenderer.m_109017_();
            draw(stack.m_85850_().m_252922_(), (ticks + partialTick) * 0.00045F);
            return true;
        } catch (Throwable t) {
            // Any failure, including one while building the texture, ends here, so a broken sky
            // cannot break the frame; failed makes this the last attempt.
            failed = true;
            CysaTor.LOGGER.error("[GodChamber] The sky could not be drawn; the vanilla sky is used.", t);
            return false;
        }
    }

    private static void ensureTexture() {
        if (ready) return;
        NativeImage image = new NativeImage(SIZE, SIZE, false);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double u = x / (double) SIZE;
                double v = y / (double) SIZE;
                // Layers at 4, 8 and 16 cells weighted 0.6, 0.3 and 0.1; the weights sum to 1 and
                // each fbm lies in [0, 1], so density stays in [0, 1].
                double density = fbm(u, v, 4, 0) * 0.60 + fbm(u, v, 8, 11) * 0.30 + fbm(u, v, 16, 23) * 0.10;
                // A separate slow noise scaled to just under 5 (PALETTE.length − 1), so a is 0 to
                // 4 and a + 1 never passes the last index; the modulo below never wraps.
                double hue = fbm(u, v, 3, 41) * (PALETTE.length - 1) * 0.999;
                int a = (int) Math.floor(hue);
                double t = hue - a;
                t = t * t * (3 - 2 * t);
                // lift runs from 0.72 in thin cloud to 1.0 in dense cloud; channel mixes in grey
                // 120 by 1 − lift, so thin areas look greyer.
                double lift = 0.72 + 0.28 * smooth(density);
                int[] c1 = PALETTE[a % PALETTE.length];
                int[] c2 = PALETTE[(a + 1) % PALETTE.length];

                int r = channel(c1[0], c2[0], t, lift);
                int g = channel(c1[1], c2[1], t, lift);
                int b = channel(c1[2], c2[2], t, lift);
                // Packed as opaque alpha, blue in bits 16–23, green in 8–15 and red in the low
                // byte.
                image.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        // ready is set only after the image has been handed over, so a throw above leaves it
        // false.
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURE, new DynamicTexture(image));
        ready = true;
    }

    /**
     * Lerps between the two palette values by t, mixes toward grey 120 by 1 − lift and clamps to
     * 0–255; 255 with lift 0.72 gives 183.6 + 33.6 = 217.2, stored as 217.
     */
    private static int channel(int a, int b, double t, double lift) {
        double base = a + (b - a) * t;
        return (int) Math.max(0, Math.min(255, base * lift + (1 - lift) * 120));
    }

    /**
     * Smoothstep over [0.25, 0.75]: density 0.25 or below gives 0, 0.75 or above gives 1, and 0.5
     * gives 0.5.
     */
    private static double smooth(double x) {
        double c = Math.max(0, Math.min(1, (x - 0.25) / 0.5));
        return c * c * (3 - 2 * c);
    }

    /**
     * Four octaves, with the frequency doubling and the amplitude halving (0.5, 0.25, 0.125,
     * 0.0625), divided by their total 0.9375 to stay in [0, 1]; cells 4 gives 4, 8, 16 and 32
     * cells.
     */
    private static double fbm(double u, double v, double cells, int seed) {
        double sum = 0;
        double amp = 0.5;
        double norm = 0;
        double f = cells;
        for (int octave = 0; octave < 4; octave++) {
            // The period equals the octave's cell count and u, v lie in [0, 1), so each octave
            // repeats exactly once across the image and the texture tiles with no seam; seed +
            // octave × 7 gives each octave its own pattern.
            sum += amp * noise(u * f, v * f, (int) f, seed + octave * 7);
            norm += amp;
            amp *= 0.5;
            f *= 2;
        }
        return sum / norm;
    }

    /**
     * Bilinear blend of the four surrounding lattice values with smoothstep-faded fractions,
     * written out in expanded form; as a weighted average of values in [0, 1], it stays in [0, 1].
     */
    private static double noise(double x, double y, int period, int seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        double fx = x - x0;
        double fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);

        double a = lattice(x0, y0, period, seed);
        double b = lattice(x0 + 1, y0, period, seed);
        double c = lattice(x0, y0 + 1, period, seed);
        double d = lattice(x0 + 1, y0 + 1, period, seed);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    private static double lattice(int x, int y, int period, int seed) {
        // floorMod wraps the cell index into the period, and Math.max(1, period) keeps a zero
        // period from dividing by zero.
        int px = Math.floorMod(x, Math.max(1, period));
        int py = Math.floorMod(y, Math.max(1, period));
        // Java int multiplication wraps on overflow, which the mixing relies on; the low 24 bits
        // are then scaled to [0, 1].
        int h = px * 374761393 + py * 668265263 + seed * 362437;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        return (h & 0xFFFFFF) / (double) 0xFFFFFF;
    }

    /**
     * State is set before the quads are built and restored after they are submitted. Depth writes
     * are off so the sky leaves no depth behind, and culling is off because the camera sits inside
     * the sphere.
     */
    private static void draw(Matrix4f pose, float drift) {
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, TEXTURE);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // 40 × 20 steps of 9° each give 800 quads at radius 100; latitude runs from −π/2 to +π/2.
        int lon = 40;
        int lat = 20;
        float radius = 100f;
        for (int i = 0; i < lat; i++) {
            double lat0 = Math.PI * (-0.5 + i / (double) lat);
            double lat1 = Math.PI * (-0.5 + (i + 1) / (double) lat);
            for (int j = 0; j < lon; j++) {
                double lon0 = 2 * Math.PI * j / lon;
                double lon1 = 2 * Math.PI * (j + 1) / lon;
                // Corners go around each quad in one closed loop, as QUADS mode expects.
                sphereVertex(buffer, pose, radius, lat0, lon0, j, i, lon, lat, drift);
                sphereVertex(buffer, pose, radius, lat1, lon0, j, i + 1, lon, lat, drift);
                sphereVertex(buffer, pose, radius, lat1, lon1, j + 1, i + 1, lon, lat, drift);
                sphereVertex(buffer, pose, radius, lat0, lon1, j + 1, i, lon, lat, drift);
            }
        }
        tess.m_85914_();

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * u runs from 0 to 3 around the sphere, a whole number of texture widths, and v runs from 0 to
     * 1.5 pole to pole; both are shifted by drift, v at 0.4 times the rate.
     */
    private static void sphereVertex(BufferBuilder buffer, Matrix4f pose, float radius,
                                     double latitude, double longitude, int j, int i, int lon, int lat, float drift) {
        float x = (float) (Math.cos(latitude) * Math.cos(longitude)) * radius;
        float y = (float) Math.sin(latitude) * radius;
        float z = (float) (Math.cos(latitude) * Math.sin(longitude)) * radius;
        float u = (j / (float) lon) * 3f + drift;
        float v = (i / (float) lat) * 1.5f + drift * 0.4f;
        // The colour is opaque white, so the texture shows unchanged.
        buffer.m_252986_(pose, x, y, z).m_7421_(u, v).m_6122_(255, 255, 255, 255).m_5752_();
    }

    /**
     * On the mod bus because the dimension-effects registration event fires there.
     */
    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterDimensionSpecialEffectsEvent event) {
            event.register(DIMENSION_ID, new GodChamberSky());
        }
    }

    /**
     * On the default bus; both handlers act only while the client level is the god chamber
     * dimension.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class Fog {
        @SubscribeEvent
        public static void colour(ViewportEvent.ComputeFogColor event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null && mc.f_91073_.m_46472_() == GodChamberRealm.DIMENSION) {
                // Same colour as m_5927_ returns, so fog and sky meet without a band.
                event.setRed(0.80F);
                event.setGreen(0.87F);
                event.setBlue(0.96F);
            }
        }

        @SubscribeEvent
        public static void distance(ViewportEvent.RenderFog event) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null && mc.f_91073_.m_46472_() == GodChamberRealm.DIMENSION) {
                // The fog is pushed out to 400–2000 blocks; the event is cancelled so these
                // distances take the place of the computed ones.
                event.setNearPlaneDistance(400.0F);
                event.setFarPlaneDistance(2000.0F);
                event.setCanceled(true);
            }
        }
    }}

/*
 * Replaces the sky of one dimension with a painted dome whose colours come from the domain under
 * the camera. Registration hands one instance to Forge for DIMENSION_ID. Forge then calls
 * renderSky, renderClouds and the fog-colour override, while the Fog subscriber recolours the fog
 * and pushes it out. Every entry point first asks active(), which combines a sticky failure flag,
 * the client config and a reflective Iris lookup done once, and then resolves the domain from the
 * camera's x and z. draw submits two quad batches: the gradient dome with normal blending, then
 * the stars and the realm's body added over it.
 */
package com.cysator.client.divine;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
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
 * The sky of the Sanctuary — a painted dome in the colours of the domain underfoot.
 *
 * <p>The dome blends from the domain's horizon colour to its sky colour, carries a fixed star
 * field when the sky is dark enough, and shows the realm's own body in its primary and secondary
 * colours.
 *
 * <p>Clouds and weather are switched off, and the fog is painted in the domain's haze colour and
 * pushed far out.
 *
 * <p>It steps aside while an Iris shader pack is in use, when the client config turns it off, or
 * after a drawing failure, and it draws nothing outside a domain.
 */
public final class DivineRealmSky extends DimensionSpecialEffects {

    /**
     * Key under which Registration hands the single instance to Forge's effects registry.
     */
    private static final ResourceLocation DIMENSION_ID =
            ResourceLocation.fromNamespaceAndPath("cysator", "divine_realms");

    /** Radius of the dome. */
    private static final float RADIUS = 100.0f;

    /**
     * Star count, and the length of every STAR_ array. The static block fills them once, so the
     * star field is identical every frame.
     */
    private static final int STARS = 420;
    private static final float[] STAR_X = new float[STARS];
    private static final float[] STAR_Y = new float[STARS];
    private static final float[] STAR_Z = new float[STARS];
    private static final float[] STAR_SIZE = new float[STARS];
    private static final float[] STAR_PHASE = new float[STARS];

    static {
        // One fixed seed: the same sky for every player, on every world.
        Random rng = new Random(120_712L);
        // y is uniform in [-0.15, 1.0) and flat = sqrt(1 - y²), so each (x, y, z) lies on the unit
        // sphere. For example, y = 0.6 gives flat = 0.8. A uniform height gives an even spread per
        // area of sphere, so stars do not crowd at the zenith.
        for (int i = 0; i < STARS; i++) {
            // Mostly above the horizon, with a few just below it.
            double y = rng.nextDouble() * 1.15 - 0.15;
            double around = rng.nextDouble() * Math.PI * 2.0;
            double flat = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            STAR_X[i] = (float) (Math.cos(around) * flat);
            STAR_Y[i] = (float) y;
            STAR_Z[i] = (float) (Math.sin(around) * flat);
            // Mostly small with the occasional large one.
            STAR_SIZE[i] = 0.12f + rng.nextFloat() * rng.nextFloat() * 0.34f;
            // The phase in [0, 2π) offsets each star's twinkle sine so they do not pulse together.
            // Sizes above span 0.12 to 0.46, because the product of two uniform floats stays below
            // 1 and leans toward 0.
            STAR_PHASE[i] = rng.nextFloat() * 6.283f;
        }
    }

    /**
     * Set when any renderSky call throws. Nothing here clears it, so the custom sky, fog colour
     * and fog distance all stay off for the rest of the run.
     */
    private static boolean failed;
    /**
     * Guards the one-time reflective lookup. The two fields below stay null when no shader loader
     * answered.
     */
    private static boolean irisLooked;
    private static Object irisApi;
    private static Method shaderPackInUse;

    /**
     * Private, so Registration is the only place an instance is made.
     */
    private DivineRealmSky() {
        // No vanilla sky type: the dome is drawn in renderSky.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    /**
     * Listens on the mod bus, where the dimension-effects registration event is fired.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void register(RegisterDimensionSpecialEffectsEvent event) {
            event.register(DIMENSION_ID, new DivineRealmSky());
        }
    }

    // ------------------------------------------------------------------

    /** The domain whose sky shows at this position, or null when there is none. */
    public static Domains.Domain domainAt(double x, double z) {
        // A site found by Sanctuaries wins. Otherwise x is divided into bands 4096 wide and
        // rounded. For example, x = 9000 gives 2.197, which rounds to 2, and that is kept only if
        // Domains.ours(2) is true.
        int universe = Sanctuaries.siteAt(x, z);
        if (universe == 0) {
            // Away from any site, the nearest universe along x, if it is one of ours.
            int sector = (int) Math.round(x / 4096.0);
            universe = Domains.ours(sector) ? sector : 0;
        }
        return universe == 0 ? null : Domains.of(universe);
    }

    /**
     * Used by the fog handlers and the fog-colour override, which get no camera argument. It reads
     * the main camera and returns null outside the Sanctuaries dimension or when no level is
     * loaded.
     */
    private static Domains.Domain current() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(Sanctuaries.DIMENSION)) {
            return null;
        }
        var cam = mc.f_91063_.m_109153_().m_90583_();
        return domainAt(cam.f_82479_, cam.f_82481_);
    }

    /**
     * Short-circuit order: once failed is set, or the config is off, the reflective shader check
     * is not run.
     */
    private static boolean active() {
        return !failed && UltraClientConfig.sanctuarySkies() && !shaderPack();
    }

    /** True when an Iris shader pack is in use; looked up by reflection once. */
    private static boolean shaderPack() {
        // Tries the two package names in order, and the first that yields both the instance and
        // the method ends the loop. A missing class is silent. Any other reflective error is
        // logged at debug level and the next name is tried.
        if (!irisLooked) {
            irisLooked = true;
            for (String prefix : new String[] {"net.irisshaders.iris", "net.coderbot.iris"}) {
                try {
                    Class<?> api = Class.forName(prefix + ".api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shaderPackInUse = api.getMethod("isShaderPackInUse");
                    break;
                } catch (ClassNotFoundException ignored) {
                    // The other loader's package name, or no shader loader at all.
                } catch (ReflectiveOperationException | RuntimeException broken) {
                    CysaTor.LOGGER.debug(
                            "[Sanctuary] The shader loader could not be asked about its pack: {}", broken.toString());
                }
            }
        }
        // With no method found, the code always behaves as if no shader pack is in use.
        if (shaderPackInUse == null) {
            return false;
        }
        try {
            // Comparing with Boolean.TRUE makes a null or non-Boolean result count as false. A
            // failing call also returns false for this frame only, and the next frame asks again.
            return Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return false;
        }
    }

    /**
     * Weighted luma on a 0..1 scale, using the red, green and blue weights 0.299, 0.587 and 0.114.
     * For example, 0xFFFFFF gives 1.0 and pure red 0xFF0000 gives 0.299.
     */
    private static float luminance(int rgb) {
        return ((rgb >> 16 & 255) * 0.299f + (rgb >> 8 & 255) * 0.587f + (rgb & 255) * 0.114f) / 255.0f;
    }

    /**
     * Linear blend per channel with t clamped to [0, 1]. The cast truncates, so mix(0x000000,
     * 0xFFFFFF, 0.5) gives 127 per channel, which is 0x7F7F7F. Any alpha bits in a or b are
     * dropped.
     */
    private static int mix(int a, int b, float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }

    /** The colour the fog in this dimension is painted with. */
    public static int haze(Domains.Domain domain) {
        return domain.horizon();
    }

    /**
     * The dome's colour at a height: the horizon colour at the rim, the sky colour at the zenith,
     * and a darker blend below the rim.
     */
    public static int skyColour(Domains.Domain domain, float height) {
        // height is the sine of the latitude, so it runs from -1 to 1. The exponent 0.55 lifts low
        // heights toward the sky colour. For example, height 0.25 gives t ≈ 0.47.
        if (height >= 0.0f) {
            float t = (float) Math.pow(Math.min(1.0f, height), 0.55);
            return mix(domain.horizon(), domain.sky(), t);
        }
        // Below the rim it fades smoothly to a darkened blend of the sky colour.
        float t = Math.min(1.0f, -height * 1.25f);
        // The ramp saturates at height -0.8 (1.25 × 0.8 = 1), and the smoothstep eases both ends.
        // For example, height -0.4 gives t = 0.5, which smoothstep keeps at 0.5. The target is the
        // sky colour pushed 26% toward a fixed dark colour.
        t = t * t * (3.0f - 2.0f * t);
        return mix(domain.horizon(), mix(domain.sky(), 0x05060A, 0.26f), t);
    }

    // ------------------------------------------------------------------
    // Vanilla yields, so the painted sky is what the player sees
    // ------------------------------------------------------------------

    @Override
    public Vec3 m_5927_(Vec3 colour, float brightness) {
        // Inside a domain the fog colour is the domain's haze.
        Domains.Domain domain = active() ? current() : null;
        // Outside a domain, or while inactive, vanilla's colour passes through unchanged. The
        // brightness argument is never used.
        if (domain == null) {
            return colour;
        }
        // Unpacks 0xRRGGBB into the 0..1 range the Vec3 colour uses.
        int hud = haze(domain);
        return new Vec3((hud >> 16 & 0xFF) / 255.0, (hud >> 8 & 0xFF) / 255.0, (hud & 0xFF) / 255.0);
    }

    @Override
    public boolean m_5781_(int x, int y) {
        // Returns false for every coordinate pair.
        return false;
    }

    /** Clouds are never drawn in this dimension. */
    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, org.joml.Matrix4f projection) {
        // Returning true without drawing anything claims the cloud pass, so the vanilla clouds are
        // skipped.
        return true;
    }

    /**
     * Returning false lets vanilla draw its own sky, and returning true means the dome replaced
     * it. The domain comes from the camera passed in rather than current().
     */
    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
                             org.joml.Matrix4f projection, boolean foggy, Runnable setupFog) {
        if (!active()) {
            return false;
        }
        var pos = camera.m_90583_();
        Domains.Domain domain = domainAt(pos.f_82479_, pos.f_82481_);
        if (domain == null) {
            return false;
        }
        try {
            // No fog over the dome.
            FogRenderer.m_109017_();
            // ticks + partialTick gives a time that moves smoothly between ticks. It drives both
            // the star twinkle and the body's breathing.
            draw(poseStack.m_85850_().m_252922_(), domain, (ticks + partialTick));
            return true;
        } catch (Throwable problem) {
            // Any throwable sets failed. From then on every call here returns false and the fog
            // handlers stand down too, because they all go through active().
            failed = true;
            CysaTor.LOGGER.error("[Sanctuary] The sky could not be drawn; a plain sky is used.", problem);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Fog
    // ------------------------------------------------------------------

    /**
     * Paints the fog in the domain's haze colour and, in open air, pushes its near and far planes
     * out so the dome is not washed over.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class Fog {
        @SubscribeEvent
        public static void colour(ViewportEvent.ComputeFogColor event) {
            // Mirrors the override above, through Forge's fog-colour event. Outside a domain the
            // event is left untouched.
            Domains.Domain domain = active() ? current() : null;
            if (domain == null) {
                return;
            }
            int hud = haze(domain);
            event.setRed((hud >> 16 & 0xFF) / 255.0f);
            event.setGreen((hud >> 8 & 0xFF) / 255.0f);
            event.setBlue((hud & 0xFF) / 255.0f);
        }

        @SubscribeEvent
        public static void distance(ViewportEvent.RenderFog event) {
            // Applies only in open air (FogType.NONE), so fog under water or in lava keeps vanilla
            // distances.
            if (!active() || current() == null || event.getCamera().m_167685_() != FogType.NONE) {
                return;
            }
            // Math.max keeps any larger distance vanilla already chose. The event is cancelled
            // because Forge applies changed fog distances only from a cancelled RenderFog event.
            event.setNearPlaneDistance(Math.max(event.getNearPlaneDistance(), 180.0f));
            event.setFarPlaneDistance(Math.max(event.getFarPlaneDistance(), 520.0f));
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    private static void colour(BufferBuilder buffer, org.joml.Matrix4f pose,
                               float x, float y, float z, int rgb, int alpha) {
        // Writes one position-colour vertex, with the position transformed by pose. rgb carries
        // only the colour channels, and alpha is passed on its own.
        buffer.m_252986_(pose, x, y, z).m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha).m_5752_();
    }

    /** The dome: a sphere of latitude bands coloured by {@link #skyColour}. */
    private static void dome(BufferBuilder buffer, org.joml.Matrix4f pose, Domains.Domain domain) {
        // 24 latitude bands of 7.5° from -90° to +90°, each split into 32 slices of 11.25°. The
        // colour depends only on latitude, so it is computed once per band edge and interpolated
        // across each quad.
        final int lon = 32;
        final int lat = 24;
        for (int i = 0; i < lat; i++) {
            double lat0 = Math.PI * (-0.5 + (double) i / lat);
            double lat1 = Math.PI * (-0.5 + (double) (i + 1) / lat);
            int c0 = skyColour(domain, (float) Math.sin(lat0));
            int c1 = skyColour(domain, (float) Math.sin(lat1));
            for (int j = 0; j < lon; j++) {
                double lon0 = Math.PI * 2.0 * j / lon;
                double lon1 = Math.PI * 2.0 * (j + 1) / lon;
                // The four corners go round each cell in order, as QUADS mode needs. Culling is
                // off in draw, so the winding does not matter when the dome is seen from inside.
                point(buffer, pose, lat0, lon0, c0);
                point(buffer, pose, lat1, lon0, c1);
                point(buffer, pose, lat1, lon1, c1);
                point(buffer, pose, lat0, lon1, c0);
            }
        }
    }

    private static void point(BufferBuilder buffer, org.joml.Matrix4f pose,
                              double latitude, double longitude, int rgb) {
        // Spherical to Cartesian with y up, on a sphere of radius RADIUS, fully opaque.
        colour(buffer, pose,
                (float) (Math.cos(latitude) * Math.cos(longitude)) * RADIUS,
                (float) (Math.sin(latitude)) * RADIUS,
                (float) (Math.cos(latitude) * Math.sin(longitude)) * RADIUS,
                rgb, 255);
    }

    /**
     * A flat disc just inside the dome, facing along the given direction: an annulus or a filled
     * circle, built from quads.
     */
    private static void disc(BufferBuilder buffer, org.joml.Matrix4f pose,
                             float dx, float dy, float dz, float radius,
                             int inner, int innerAlpha, int outer, int outerAlpha,
                             float innerRadius, int sides) {
        // Two axes spanning the plane perpendicular to the direction to the body.
        float ux = -dz, uz = dx;
        // u = (-dz, 0, dx) is horizontal and perpendicular to d. When d points almost straight up
        // or down, u collapses, so the x axis is used instead.
        float ul = (float) Math.sqrt(ux * ux + uz * uz);
        if (ul < 1.0e-4f) {
            ux = 1.0f;
            uz = 0.0f;
            ul = 1.0f;
        }
        ux /= ul;
        uz /= ul;
        // v = d × u, which is perpendicular to both d and u and of unit length when d is a unit
        // vector. Because u has no y part, only v contributes to the y coordinates below.
        float vx = dy * uz;
        float vy = dz * ux - dx * uz;
        float vz = -dy * ux;

        // The centre sits at 96% of the dome radius, so the disc lies just inside the dome.
        float cx = dx * RADIUS * 0.96f;
        float cy = dy * RADIUS * 0.96f;
        float cz = dz * RADIUS * 0.96f;

        // Each side is one quad between innerRadius and radius, with colour and alpha interpolated
        // from the inner edge to the outer edge. An innerRadius of 0 collapses the inner edge to
        // the centre and fills the circle. With 4 sides, as the stars use, each star is a diamond.
        for (int i = 0; i < sides; i++) {
            double a0 = Math.PI * 2.0 * i / sides;
            double a1 = Math.PI * 2.0 * (i + 1) / sides;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Inner edge from a0 to a1, then outer edge back from a1 to a0.
            colour(buffer, pose, cx + (ux * c0 + vx * s0) * innerRadius, cy + vy * s0 * innerRadius,
                    cz + (uz * c0 + vz * s0) * innerRadius, inner, innerAlpha);
            colour(buffer, pose, cx + (ux * c1 + vx * s1) * innerRadius, cy + vy * s1 * innerRadius,
                    cz + (uz * c1 + vz * s1) * innerRadius, inner, innerAlpha);
            colour(buffer, pose, cx + (ux * c1 + vx * s1) * radius, cy + vy * s1 * radius,
                    cz + (uz * c1 + vz * s1) * radius, outer, outerAlpha);
            colour(buffer, pose, cx + (ux * c0 + vx * s0) * radius, cy + vy * s0 * radius,
                    cz + (uz * c0 + vz * s0) * radius, outer, outerAlpha);
        }
    }

    private static void draw(org.joml.Matrix4f pose, Domains.Domain domain, float time) {
        // Depth writes are turned off so the sky never hides the world drawn after it. Culling is
        // turned off because the dome is seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();

        // 1) The dome itself.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        dome(buffer, pose, domain);
        // The dome batch is submitted before the blend function changes, so it uses the default
        // blending.
        tess.m_85914_();

        // Where the body stands, fixed per universe.
        double turn = Math.toRadians(200.0 + domain.universe() * 37 % 140);
        double rise = Math.toRadians(28.0 + domain.universe() * 13 % 30);
        float sx = (float) (Math.cos(rise) * Math.cos(turn));
        float sy = (float) Math.sin(rise);
        float sz = (float) (Math.cos(rise) * Math.sin(turn));

        // The stars need dark > 0.55, which means the sky's luma is below 0.45. Their alpha
        // reaches full at 0.85. For example, dark 0.7 gives 0.5 × 255, which rounds to 128.
        float dark = 1.0f - luminance(domain.sky());

        // The body's core colour is the primary colour moved 72% toward white.
        int core = mix(domain.primary(), 0xFFFFFF, 0.72f);

        // Stars and the body are drawn additively over the dome.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // 2) The stars, only when the sky is dark enough.
        if (dark > 0.55f) {
            int starAlpha = Math.round(255.0f * Math.min(1.0f, (dark - 0.55f) / 0.30f));
            int starColour = mix(domain.secondary(), 0xFFFFFF, 0.60f);
            for (int i = 0; i < STARS; i++) {
                // The twinkle factor swings between 0.1 and 1.0, with a period of about 140 ticks
                // (2π / 0.045). Each star fades from its centre to alpha 0 at its rim.
                float twinkle = 0.55f + 0.45f * (float) Math.sin(time * 0.045f + STAR_PHASE[i]);
                disc(buffer, pose, STAR_X[i], STAR_Y[i], STAR_Z[i], STAR_SIZE[i],
                        starColour, Math.round(starAlpha * twinkle), starColour, 0, 0.0f, 4);
            }
        }

        // 3) The body: a soft, slowly breathing outer bloom.
        float breathe = 1.0f + 0.03f * (float) Math.sin(time * 0.02f);
        // The bloom radius swings between 97% and 103% of 34, with a period of about 314 ticks.
        disc(buffer, pose, sx, sy, sz, 34.0f * breathe, domain.primary(), 70, domain.primary(), 0, 0.0f, 40);

        // 4) A ring of secondary light fading out on both sides.
        disc(buffer, pose, sx, sy, sz, 15.6f, domain.secondary(), 0, domain.secondary(), 120, 14.2f, 40);
        disc(buffer, pose, sx, sy, sz, 17.0f, domain.secondary(), 120, domain.secondary(), 0, 15.6f, 40);

        // 5) Its own light: tinted only at the edge and lifted to white at the centre.
        disc(buffer, pose, sx, sy, sz, 9.0f, core, 255, domain.primary(), 60, 0.0f, 40);
        disc(buffer, pose, sx, sy, sz, 6.2f, 0xFFFFFF, 255, core, 255, 0.0f, 40);

        tess.m_85914_();

        // Puts back the default blending, culling and depth writes for the passes that follow.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }
}

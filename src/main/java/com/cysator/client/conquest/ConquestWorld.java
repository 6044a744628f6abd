/*
 * Holds the claim facts synced for the planet the player stands on and turns them into three
 * client effects: an aurora over the sky, a fog tint, and a waving pennant with glow and beam over
 * a standard. receive() stores the packet and the level it came in, and current() hands it out
 * only while that same level is still the planet surface, so every effect reads through current().
 * sky() is the only place that advances the shared fade value strength, which fog() then reuses,
 * so the fog follows the aurora's fade. open() restarts that fade with a brief flash. The aurora
 * shader arrives later through the nested MOD-bus subscriber, and until it does the sky effect
 * stays off.
 */
package com.cysator.client.conquest;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.cysator.client.ShaderSafe;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.net.ConquestWorldS2CPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client state for the claim on the planet the player stands on (from the S2C sync packet), and
 * the effects that show it: an aurora sky drawn at the AFTER_SKY stage with additive blending, a
 * fog tint, and a pennant with a glow and beam drawn at AFTER_PARTICLES.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ConquestWorld {
    /**
     * Static holder; never instantiated.
     */
    private ConquestWorld() {}

    /** The synced facts, or {@code null} when none are held. */
    private static ConquestWorldS2CPacket world;
    // The level the packet arrived in; current() ignores the packet once the level changes.
    private static Object level;
    // When open() was last called (Util millis, 0 for never), its colour, and how bright the sky
    // effect is right now.
    private static long openedAt;
    private static int openColour;
    private static float strength;
    /**
     * Util millis of the previous AFTER_SKY pass, 0 before the first; sky() derives its frame time
     * from it.
     */
    private static long lastFrame;

    /**
     * Set by the shader registration callback; while null, sky() treats the aurora as unwanted.
     */
    private static ShaderInstance aurora;

    // Iris API lookup, done once.
    private static Method shaderPackInUse;
    /**
     * Receiver for shaderPackInUse; null is passed when the lookup found nothing.
     */
    private static Object irisApi;
    /**
     * Set before the lookup runs, so a failed lookup is never retried each frame.
     */
    private static boolean irisLooked;

    public static void receive(ConquestWorldS2CPacket packet) {
        // A clear: forget the planet.
        if (packet.planet() == Long.MIN_VALUE) {
            world = null;
            return;
        }
        // A different planet starts its sky from nothing.
        if (world == null || world.planet() != packet.planet()) {
            strength = 0.0F;
            openedAt = 0L;
        }
        world = packet;
        // Captured on every packet, so a packet that arrives after a level change is tied to the
        // new level.
        level = Minecraft.m_91087_().f_91073_;
    }

    /** The synced planet while the player is on a planet surface in the level it arrived in;
     *  {@code null} otherwise. */
    public static ConquestWorldS2CPacket current() {
        Minecraft mc = Minecraft.m_91087_();
        // The level is compared by identity: a fresh level object, even for the same planet, hides
        // the packet until the next receive().
        return world != null && mc.f_91073_ == level && mc.f_91073_ != null
                && mc.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                ? world : null;
    }

    /** Starts the opening sweep of the sky in the given colour. */
    public static void open(int colour) {
        // Restarts from dark even when the sky is already showing.
        openedAt = Util.m_137550_();
        // Masked to 24 bits, so the colour is never negative and cannot clash with the -1 that
        // skyColour() returns for none.
        openColour = colour & 0xFFFFFF;
        strength = 0.0F;
    }

    /** Whether an Iris shader pack is in use; the aurora and glow effects are skipped then. */
    public static boolean shaderPack() {
        if (!irisLooked) {
            irisLooked = true;
            // The first prefix whose IrisApi class loads wins; if neither loads, shaderPackInUse
            // stays null and the answer is always false.
            for (String prefix : new String[]{"net.irisshaders.iris", "net.coderbot.iris"}) {
                try {
                    Class<?> api = Class.forName(prefix + ".api.v0.IrisApi");
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shaderPackInUse = api.getMethod("isShaderPackInUse");
                    break;
                } catch (ClassNotFoundException missing) {
                    // Iris is not installed under this package.
                } catch (ReflectiveOperationException broken) {
                    CysaTor.LOGGER.warn("[Conquest] The shader loader could not be asked whether a shader pack is in use: {}",
                            broken.toString());
                }
            }
        }
        if (shaderPackInUse == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals also turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(shaderPackInUse.invoke(irisApi));
        } catch (ReflectiveOperationException broken) {
            return false;
        }
    }

    /** The colour the sky should glow this frame, or -1 for none: the claim's colour, or for a
     *  few seconds after {@link #open} the opening colour. */
    private static int skyColour() {
        ConquestWorldS2CPacket here = current();
        // Any non-zero status counts as held, so the claim's own colour takes priority over an
        // opening colour.
        if (here != null && here.status() != 0) {
            return here.colour() & 0xFFFFFF;
        }
        // Unclaimed: only the opening colour, and only briefly.
        return openedAt != 0L && Util.m_137550_() - openedAt < 4_000 && here != null
                ? openColour : -1;
    }

    /** The claim written into the sky as an aurora. */
    @SubscribeEvent
    public static void sky(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        // Real time between frames, capped so a stall does not jump the fade.
        long now = Util.m_137550_();
        // The first frame gets 0 seconds and so leaves strength unchanged; a 2-second stall counts
        // as 0.25.
        float seconds = lastFrame == 0L ? 0.0F : Math.min(0.25F, (now - lastFrame) / 1000.0F);
        lastFrame = now;
        int colour = skyColour();
        // Fades in over a few seconds, and out faster than in.
        boolean wanted = colour >= 0 && aurora != null && UltraClientConfig.claimedSky()
                && !shaderPack();
        // Eases strength toward 1 or 0 by a share of the gap. At 20 fps (0.05 s) a wanted sky
        // moves 0.045 of the gap per frame and an unwanted one 0.125; at the 0.25 s cap these
        // become 0.225 and 0.625.
        strength += ((wanted ? 1.0F : 0.0F) - strength) * Math.min(1.0F, seconds * (wanted ? 0.9F : 2.5F));
        // Once strength drops below 0.01 the pass is skipped, though strength keeps decaying.
        if (wanted && strength >= 0.01F) {
            // Open ramps from 0 to 1 over 5.2 s after open(); 2.6 s in it is 0.5. With no open()
            // it sits at 1.
            float opened = openedAt == 0L ? 1.0F : Math.min(1.0F, (now - openedAt) / 5_200.0F);
            // A brief flash after opening that fades over the first 1.8 seconds.
            float flash = openedAt == 0L ? 0.0F
                    : Math.max(0.0F, 1.0F - (now - openedAt) / 1_800.0F);
            // The flash lifts Strength by up to 0.6: 0.9 s after opening, flash is 0.5, so
            // Strength is min(1, strength + 0.3).
            aurora.m_173356_("Strength").m_5985_(Math.min(1.0F, strength + flash * 0.6F));
            aurora.m_173356_("Open").m_5985_(opened);
            aurora.m_173356_("Flash").m_5985_(flash);
            CinemaShaders.rgb(aurora, "Tint", colour);
            CinemaShaders.skySphere(event.getPoseStack(), aurora, CinemaShaders.Blend.ADD);
        }
    }

    /**
     * At full strength the fog colour moves at most 14% of the way toward the sky colour.
     */
    private static final float FOG_SHARE = 0.14F;

    /** Tints the fog colour toward the sky's colour, in step with the aurora's strength. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fog(ViewportEvent.ComputeFogColor event) {
        int colour = skyColour();
        // Reads strength as last set by sky(), without updating it, so the fog fades in step with
        // the aurora.
        if (colour < 0 || strength < 0.01F || !UltraClientConfig.claimedSky() || shaderPack()) return;
        // Not while the camera is inside water, lava or powder snow.
        if (event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        float share = FOG_SHARE * strength;
        // Each channel is lerped by share. At strength 1 and a red channel of 255, a fog red of
        // 0.5 becomes 0.5 * 0.86 + 1.0 * 0.14 = 0.57.
        event.setRed(event.getRed() * (1 - share) + ((colour >> 16) & 255) / 255.0F * share);
        event.setGreen(event.getGreen() * (1 - share) + ((colour >> 8) & 255) / 255.0F * share);
        event.setBlue(event.getBlue() * (1 - share) + (colour & 255) / 255.0F * share);
    }

    /**
     * Cloth sizes in blocks: CLOTH_TOP is the height of the cloth's top edge above the foot at the
     * pole.
     */
    private static final float CLOTH_TOP = 7.7F;
    private static final float CLOTH_HEIGHT = 2.9F;
    private static final float CLOTH_LENGTH = 3.4F;

    /** Standard claims: a pennant over the claimed spot and, when the cinema shaders are ready, a
     *  glow and a beam above it. */
    @SubscribeEvent
    public static void standard(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        ConquestWorldS2CPacket here = current();
        // Needs a standard with a non-zero status; an unclaimed spot draws nothing.
        if (here == null || !here.standard() || here.status() == 0) return;
        // Only drawn within 220 blocks.
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 foot = new Vec3(here.x(), here.y(), here.z());
        // Compares squared distances to avoid a square root: 220 * 220 = 48400.
        if (camera.m_82557_(foot) > 220.0D * 220.0D) return;
        int colour = here.colour() & 0xFFFFFF;
        float time = CinemaShaders.time();
        var pose = event.getPoseStack();
        // The pennant is drawn even when the cinema shaders are not ready or a shader pack is in
        // use; only the glow and beam depend on those.
        cloth(pose, camera, foot, colour, time);
        if (CinemaShaders.ready() && !shaderPack()) {
            // pulse swings between 0 and 1, making the glow radius run 1.6 to 1.9 and the beam
            // alpha 0.22 to 0.28.
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 1.7F);
            // 8.2 blocks up, just above the cloth's top at CLOTH_TOP.
            Vec3 head = foot.m_82520_(0.0, 8.2, 0.0);
            CinemaShaders.glow(pose, camera, head,
                    1.6F + 0.3F * pulse, 0xFFFFFF, colour, 0.9F);
            CinemaShaders.beam(pose, camera, head,
                    46.0F, 0.7F, 0xFFFFFF, colour, 0.22F + 0.06F * pulse);
        }
    }

    /** The colour scaled by shade, each channel capped at 1. */
    private static float[] rgb(int colour, float shade) {
        // Example: colour 0x80FF00 with shade 1.45 gives red 128/255 * 1.45 = 0.73, green capped
        // at 1, blue 0.
        return new float[]{
                Math.min(1.0F, ((colour >> 16) & 255) / 255.0F * shade),
                Math.min(1.0F, ((colour >> 8) & 255) / 255.0F * shade),
                Math.min(1.0F, (colour & 255) / 255.0F * shade)};
    }

    /**
     * 18 columns by 3 bands give 54 quads (216 vertices), plus two diamond quads.
     */
    private static final int CLOTH_COLUMNS = 18;

    /** A waving pennant in the claim's colour, built as position-colour quads each frame. */
    private static void cloth(PoseStack pose,
                              Vec3 camera,
                              Vec3 foot,
                              int colour, float time) {
        // The pennant's heading drifts slowly around 0.7 radians; s is the sideways direction.
        double heading = 0.7 + Math.sin(time * 0.11) * 0.5;
        // (ax, az) is the horizontal unit direction along the cloth. With the heading between 0.2
        // and 1.2 radians, the pennant swings through about 57 degrees.
        double ax = Math.cos(heading);
        double az = Math.sin(heading);
        double sx = -az;
        double sz = ax;

        Matrix4f m = pose.m_85850_().m_252922_();
        // Vertices are built relative to the camera, so the foot's offset from the camera is added
        // to every point.
        float ox = (float) (foot.f_82479_ - camera.f_82479_);
        float oy = (float) (foot.f_82480_ - camera.f_82480_);
        float oz = (float) (foot.f_82481_ - camera.f_82481_);
        RenderSystem.enableDepthTest();
        // Writes depth; culling is off so both faces show.
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // Every vertex below must supply a position and a colour, in that order, to match the
        // format opened here.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int i = 0; i < CLOTH_COLUMNS; i++) {
            float u0 = i / (float) CLOTH_COLUMNS;
            float u1 = (i + 1) / (float) CLOTH_COLUMNS;
            // Three bands down the cloth; the middle one is a lighter stripe.
            for (int band = 0; band < 3; band++) {
                // Band edges in v: 0 to 0.4, 0.4 to 0.6, and 0.6 to 1.
                float vTop = band == 0 ? 0.0F : band == 1 ? 0.4F : 0.6F;
                float vBottom = band == 0 ? 0.4F : band == 1 ? 0.6F : 1.0F;
                float[] tl = point(u0, vTop, time, ax, az, sx, sz);
                float[] tr = point(u1, vTop, time, ax, az, sx, sz);
                float[] br = point(u1, vBottom, time, ax, az, sx, sz);
                float[] bl = point(u0, vBottom, time, ax, az, sx, sz);
                // Moving fold shading, darkening a little toward the tip.
                float shadeLeft = 0.78F + 0.22F * (float) Math.sin(u0 * 9.0F - time * 3.2F);
                float shadeRight = 0.78F + 0.22F * (float) Math.sin(u1 * 9.0F - time * 3.2F);
                float stripe = band == 1 ? 1.45F : 1.0F;
                // Left and right edges get their own colours, so the shading is interpolated
                // across each column. The tip factor falls to 0.75 at u = 1.
                float[] cl = rgb(colour, shadeLeft * stripe * (1.0F - 0.25F * u0));
                float[] cr = rgb(colour, shadeRight * stripe * (1.0F - 0.25F * u1));
                if (band == 1) {
                    // The stripe is first brightened by 1.45, then mixed 60/40 with a grey of the
                    // same shade. At shade 1 a channel c becomes min(1, 1.45c) * 0.6 + 0.4, which
                    // also lightens dark colours.
                    cl = new float[]{cl[0] * 0.6F + 0.4F * shadeLeft, cl[1] * 0.6F + 0.4F * shadeLeft, cl[2] * 0.6F + 0.4F * shadeLeft};
                    cr = new float[]{cr[0] * 0.6F + 0.4F * shadeRight, cr[1] * 0.6F + 0.4F * shadeRight, cr[2] * 0.6F + 0.4F * shadeRight};
                }
                // Corners go top-left, top-right, bottom-right, bottom-left, the same order for
                // every quad.
                buffer.m_252986_(m, ox + tl[0], oy + tl[1], oz + tl[2]).m_85950_(cl[0], cl[1], cl[2], 1.0F).m_5752_();
                buffer.m_252986_(m, ox + tr[0], oy + tr[1], oz + tr[2]).m_85950_(cr[0], cr[1], cr[2], 1.0F).m_5752_();
                buffer.m_252986_(m, ox + br[0], oy + br[1], oz + br[2]).m_85950_(cr[0], cr[1], cr[2], 1.0F).m_5752_();
                buffer.m_252986_(m, ox + bl[0], oy + bl[1], oz + bl[2]).m_85950_(cl[0], cl[1], cl[2], 1.0F).m_5752_();
            }
        }
        // A pale diamond on each face, nudged just off the cloth.
        for (int side = -1; side <= 1; side += 2) {
            // Pushed 0.012 blocks each way along the sideways direction, so each diamond sits just
            // off one face rather than fighting the cloth for depth. The offset is horizontal
            // only.
            float edge = side * 0.012F;
            // The four corners span u 0.06 to 0.26 and v 0.18 to 0.82, near the pole, where the
            // wave is smallest.
            float[] top = point(0.16F, 0.18F, time, ax, az, sx, sz);
            float[] right = point(0.26F, 0.5F, time, ax, az, sx, sz);
            float[] bottom = point(0.16F, 0.82F, time, ax, az, sx, sz);
            float[] left = point(0.06F, 0.5F, time, ax, az, sx, sz);
            float exDx = (float) sx * edge;
            float exDz = (float) sz * edge;
            buffer.m_252986_(m, ox + top[0] + exDx, oy + top[1], oz + top[2] + exDz).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_5752_();
            buffer.m_252986_(m, ox + right[0] + exDx, oy + right[1], oz + right[2] + exDz).m_85950_(1.0F, 0.96F, 0.86F, 1.0F).m_5752_();
            buffer.m_252986_(m, ox + bottom[0] + exDx, oy + bottom[1], oz + bottom[2] + exDz).m_85950_(1.0F, 0.92F, 0.76F, 1.0F).m_5752_();
            buffer.m_252986_(m, ox + left[0] + exDx, oy + left[1], oz + left[2] + exDz).m_85950_(1.0F, 0.96F, 0.86F, 1.0F).m_5752_();
        }
        // Every quad, cloth and diamonds alike, is sent in this single draw with the shader set
        // above.
        BufferUploader.m_231202_(buffer.m_231175_());
        // Restore culling for the rest of the frame.
        RenderSystem.enableCull();
    }

    /** One cloth point relative to the foot: u along the pennant (0 pole to 1 tip), v down it
     *  (0 top to 1 bottom). Returns {x, y, z}. The waving grows toward the tip. */
    private static float[] point(float u, float v, float time, double ax, double az, double sx, double sz) {
        // Past 72% of the length the middle is pulled back, cutting a swallowtail notch.
        float fork = u > 0.72F ? (u - 0.72F) / 0.28F : 0.0F;
        // The pull-back is largest on the centre line and falls to zero at the top and bottom
        // edges. At u = 1 and v = 0.5 it is 0.3, so the middle ends at 0.7 * 3.4 = 2.38 blocks
        // while the corners reach 3.4, leaving a notch about 1 block deep.
        float forking = fork * (1.0F - Math.abs(v - 0.5F) * 2.0F) * 0.30F;
        // The cloth narrows to 62% of its height at the tip, centred on its mid-line. At the pole
        // v runs from y 7.7 down to 4.8; at the tip the span is about 1.8 blocks.
        float stretch = 1.0F - 0.38F * u;
        float along = (u - forking) * CLOTH_LENGTH;
        float down = (v - 0.5F) * CLOTH_HEIGHT * stretch + CLOTH_HEIGHT * 0.5F;
        // The loose end sags.
        float droop = u * u * 0.5F;
        // Two sideways waves, plus a small vertical ripple.
        float across = (float) Math.sin(u * 7.5F - time * 3.2F + v * 0.8F) * 0.34F * u
                + (float) Math.sin(u * 3.1F - time * 1.4F) * 0.22F * u;
        float eddy = (float) Math.sin(u * 5.0F - time * 2.3F) * 0.07F * u;
        return new float[]{(float) (ax * along + sx * across), CLOTH_TOP - down - droop + eddy,
                (float) (az * along + sz * across)};
    }

    /** Logging out forgets the synced planet. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // level is left as it was; with world null, current() already returns null.
        world = null;
        strength = 0.0F;
        openedAt = 0L;
    }

    /**
     * Registered on the MOD bus, where shader registration is fired, unlike the FORGE-bus handlers
     * above.
     */
    @Mod.EventBusSubscriber(modid = "cysator", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registerConquestShaders(RegisterShadersEvent event) throws IOException {
            // The callback stores the compiled shader in aurora, which turns the sky effect on.
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "conquest_aurora"),
                    DefaultVertexFormat.f_85814_, shader -> aurora = shader);
        }
    }
}

/*
 * Draws the marks of the latest reading packet as an overlay. receive stores them with a start and
 * an end time in milliseconds. The mod-bus Registration adds a layer above all others that calls
 * render every frame. render projects each mark through the camera, clamps off-screen ones to the
 * border and fades the whole set in and out, and clear ends the display at once.
 */
package com.cysator.client.angel;

import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.cutscene.SeenFromOutside;
import com.cysator.client.hud.HudLayout;
import com.cysator.client.travel.VoyageScene;
import com.cysator.net.AngelReadingS2CPacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The reading, made visible: an overlay that shows the marks of the last
 * {@link AngelReadingS2CPacket} for as many ticks as the packet says.
 *
 * <p>Each frame the marks are projected through the current camera. A mark
 * off-screen or behind is clamped to the screen edge instead of vanishing.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class AngelReadingHud {

    /** RGB per band; bands beyond the last use the last colour. */
    private static final int[] BAND_RGB = {
            0x8FA8C8,
            0x7FD4FF,
            0xFFE27A,
            0xFF9A3C,
            0xFF5A5A,
            0xC77DFF,
    };

    /**
     * Replaced wholesale by receive or clear, never edited in place.
     */
    private static List<AngelReadingS2CPacket.Mark> marks = List.of();
    /**
     * startedAt and until use the same millisecond clock as render's now, which drives both the
     * expiry and the fades.
     */
    private static long startedAt;
    private static long until;

    private AngelReadingHud() {
    }

    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerAngelReading(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("angel_reading", (gui, g, partialTick, width, height) ->
                    HudLayout.draw(g, () -> render(g, width, height, partialTick)));
        }
    }

    /** From {@link AngelReadingS2CPacket}. */
    public static void receive(AngelReadingS2CPacket packet) {
        // The copy keeps later changes to the packet's list from reaching the marks being drawn.
        marks = List.copyOf(packet.marks());
        startedAt = Util.m_137550_();
        // Each tick counts as 50 ms with a minimum of one: 40 ticks show for 2000 ms, while 0 or
        // negative ticks show for 50 ms.
        until = startedAt + Math.max(1, packet.ticks()) * 50L;
    }

    public static void clear() {
        marks = List.of();
        // startedAt is left alone; with until at 0, both render and showing see the reading as
        // over.
        until = 0L;
    }

    /** Whether a reading is currently on screen. */
    public static boolean showing() {
        return Util.m_137550_() < until && !marks.isEmpty();
    }

    /**
     * Whether a cutscene is playing: the transform cutscene, the Voyage scene, or
     * the NOEA fusion seen from outside. The reading is not drawn over them.
     */
    private static boolean cinematic() {
        // Any throwable from these checks is swallowed and treated as no cutscene, so the reading
        // is still drawn.
        try {
            Minecraft mc = Minecraft.m_91087_();
            return TransformCutsceneClient.playing()
                    || VoyageScene.active()
                    || (mc.f_91074_ != null && SeenFromOutside.noeaFusionScene(mc.f_91074_));
        } catch (Throwable error) {
            return false;
        }
    }

    private static void render(GuiGraphics g, int width, int height, float partialTick) {
        long now = Util.m_137550_();
        Minecraft mc = Minecraft.m_91087_();
        // Expiry is checked here as well, because the overlay runs every frame whether or not a
        // reading is active.
        if (now >= until || marks.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // F1 hides the HUD...
        if (mc.f_91066_.f_92062_) {
            return;
        }
        // ...and so does a cutscene.
        if (cinematic()) {
            return;
        }

        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Vector3f left = camera.m_252775_();

        // The FOV option is clamped to 30-110 degrees and used as the vertical field of view; tan
        // is the half-angle tangent the projection divides by.
        double fov = Math.toRadians(Math.max(30.0, Math.min(110.0,
                ((Integer) mc.f_91066_.m_231837_().m_231551_()).intValue())));
        double tan = Math.tan(fov * 0.5);
        // Height is floored at 1 so a zero-height window cannot cause a division by zero.
        double aspect = width / (double) Math.max(1, height);

        // Fade out across the last 0.6 s, fade in across the first 0.2 s.
        float fade = Mth.m_14036_((until - now) / 600.0F, 0.0F, 1.0F)
                * Mth.m_14036_((now - startedAt) / 200.0F, 0.0F, 1.0F);
        // alpha never drops below 8. For example, 300 ms before the end and well past the fade-in,
        // fade is 0.5 and alpha is 128.
        int alpha = Math.max(8, Math.round(255 * fade));
        int labelled = 0;
        // A mark whose entity is loaded follows it; otherwise it stays at the sent position.
        for (AngelReadingS2CPacket.Mark mark : marks) {
            Entity moved = mc.f_91073_.m_6815_(mark.entity());
            // A loaded entity is interpolated with partialTick and marked at 60% of its height;
            // otherwise the mark sits one block above the sent position.
            Vec3 at = moved != null
                    ? moved.m_20318_(partialTick).m_82520_(0.0, moved.m_20206_() * 0.6, 0.0)
                    : new Vec3(mark.x(), mark.y() + 1.0, mark.z());
            double dx = at.f_82479_ - eye.f_82479_;
            double dy = at.f_82480_ - eye.f_82480_;
            double dz = at.f_82481_ - eye.f_82481_;

            // The offset is expressed in the camera's basis: distance ahead, component along the
            // camera's left axis, and component along its up axis.
            double forward = dx * look.x + dy * look.y + dz * look.z;
            double rightward = dx * left.x + dy * left.y + dz * left.z;
            double upward = dx * up.x + dy * up.y + dz * up.z;

            double sx;
            double sy;
            // Anything within 0.1 of the camera plane counts as behind, which keeps the divisions
            // below away from zero and negative depths.
            boolean behind = forward <= 0.1;
            if (!behind) {
                // The left component is subtracted because screen x grows rightward, and upward is
                // subtracted because screen y grows downward. Dividing by tan * aspect maps the
                // edge of the view to the edge of the screen.
                sx = width / 2.0 - (rightward / forward) / (tan * aspect) * (width / 2.0);
                sy = height / 2.0 - (upward / forward) / tan * (height / 2.0);
            } else {
                // Behind the camera: push the point far out so it clamps to an edge below.
                sx = width / 2.0 + rightward * 1000.0;
                sy = height / 2.0 + upward * 1000.0;
            }

            int margin = 12;
            boolean offscreen = behind || sx < margin || sx > width - margin || sy < margin || sy > height - margin;
            if (offscreen) {
                double vx = sx - width / 2.0;
                double vy = sy - height / 2.0;
                if (behind) {
                    // Flipping gives the behind case the same signs as the front projection, where
                    // a positive left component moves the mark left.
                    vx = -vx;
                    vy = -vy;
                }
                // k scales the offset so its larger axis lands on the margin line. For width 200,
                // height 100, vx 150 and vy 10, k = max(150/88, 10/38) ≈ 1.70 and sx = 100 + 88 =
                // 188.
                double k = Math.max(Math.abs(vx) / (width / 2.0 - margin),
                        Math.abs(vy) / (height / 2.0 - margin));
                // The floor avoids a division by zero when both offsets are 0.
                k = Math.max(k, 0.001);
                sx = width / 2.0 + vx / k;
                sy = height / 2.0 + vy / k;
            }

            // Bands outside the table are clamped, so band 9 uses the last colour and a negative
            // band the first.
            int band = Mth.m_14045_(mark.band(), 0, BAND_RGB.length - 1);
            int rgb = BAND_RGB[band];
            int argb = (alpha << 24) | rgb;
            int edge = (alpha << 24) | 0x101420;
            // On-screen marks grow with the band; edge marks stay small.
            int size = offscreen ? 3 : 3 + Math.min(band, 4);
            int x = (int) Math.round(sx);
            int y = (int) Math.round(sy);

            // The dark square is one pixel larger on every side than the coloured one, so it shows
            // as an outline. An on-screen band-4 mark is 15 pixels of colour inside a 17-pixel
            // border.
            g.m_280509_(x - size - 1, y - size - 1, x + size + 2, y + size + 2, edge);
            g.m_280509_(x - size, y - size, x + size + 1, y + size + 1, argb);
            if (mark.kind() == 1) {
                // Kind 1 gets a dark dot in the middle.
                g.m_280509_(x - 1, y - 1, x + 2, y + 2, edge);
            }
            // Only the first six on-screen marks in list order get a label; edge marks never do.
            if (!offscreen && labelled < 6) {
                labelled++;
                Component label = Component.m_237115_("gui.cysator.angel2.band." + band);
                // The label's alpha is 40 below its mark's, but never less than 24.
                g.m_280614_(mc.f_91062_, label, x + size + 4, y - 4, (Math.max(alpha - 40, 24) << 24) | 0xE8EEFF, false);
            }
        }
    }
}

/*
 * Keeps the latest Conquest site list from the server and draws it three ways each frame or tick:
 * shader geometry in the world, glow particles when that geometry cannot be drawn, and HUD marks
 * on the GUI. All three passes read the shared static sites list, and each draws something
 * different for each site kind. receive replaces the list and stamps changedAt. tick uses that
 * stamp to drop the list after the mode ends, and loggingOut empties it outright. Sites bound to
 * an entity are placed at that entity's interpolated position whenever the client level still
 * holds it.
 */
package com.cysator.client.conquest;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.ConquestSitesS2CPacket;
import com.cysator.particle.GlowParticleOptions;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Conquest sites, drawn in the world (rings, beams, glows and shield-threads)
 * and as HUD marks that point toward each site, on or off screen.
 *
 * <p>Sites arrive over ConquestSitesS2CPacket; sites bound to an entity follow
 * that entity each frame. Once the mode ends, the sites are dropped after a short
 * grace period.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ConquestMarkers {

    /**
     * Indexed by site kind through colour(), which clamps the index. Index 1 also tints every
     * shielded glow, whatever its kind.
     */
    private static final int[] COLOUR = { 0x8FE9FF, 0xB884FF, 0x8BE34F, 0xFFB347, 0xFF5340, 0xFFD35A };
    private ConquestMarkers() {}

    /**
     * Always replaced as a whole, never changed in place. An empty list turns off every pass.
     */
    private static List<ConquestSitesS2CPacket.Site> sites = List.of();
    /** When the site list last changed &mdash; for the parting grace window. */
    private static long changedAt;

    /** Replaces the site list with the one from the server. */
    public static void receive(ConquestSitesS2CPacket packet) {
        // The packet's list is copied into a fresh ArrayList, and the receive time is recorded for
        // the linger check in tick.
        sites = new ArrayList<>(packet.sites());
        changedAt = Util.m_137550_();
    }

    private static int colour(int kind) {
        // Out-of-range kinds clamp to the ends of the table, so kind -3 uses COLOUR[0] and kind 9
        // uses COLOUR[5], and no kind can throw.
        return COLOUR[Math.max(0, Math.min(COLOUR.length - 1, kind))];
    }

    /** Where a site stands this frame &mdash; the live entity when it still shows, else
     *  the site's own position. */
    private static Vec3 at(ConquestSitesS2CPacket.Site site, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // An entity id of 0 means the site is unbound. If the id no longer resolves in the level,
        // the packet coordinates are used instead.
        if (site.entity() != 0 && mc.f_91073_ != null) {
            Entity entity = mc.f_91073_.m_6815_(site.entity());
            if (entity != null) return entity.m_20318_(partial);
        }
        return new Vec3(site.x(), site.y(), site.z());
    }

    /** The position of the flag site, or {@code null} when there is none. */
    public static Vec3 flag() {
        for (ConquestSitesS2CPacket.Site site : sites) {
            // Takes the first kind-5 site and returns its packet coordinates, even if that site is
            // bound to an entity.
            if (site.kind() == 5) return new Vec3(site.x(), site.y(), site.z());
        }
        return null;
    }

    /** The gate on both passes: there is a committed site list and the mode is
     *  actually running. */
    private static boolean shown() {
        return !sites.isEmpty() && ConquestHud.active();
    }

    // --- world pass ----------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn only at the AFTER_PARTICLES stage. When the shaders are not ready or a shader pack
        // is active, this pass is skipped and tick spawns particles in its place.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !shown() || !CinemaShaders.ready() || ConquestWorld.shaderPack()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        float time = CinemaShaders.time();
        // Swings between 0 and 1 and repeats every 2π/3 units of shader time. It drives the throb
        // of the alpha and size values below.
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 3f);

        // The last shielded kind-0 site, for the shield-threads to run up to.
        Vec3 shielded = null;
        for (ConquestSitesS2CPacket.Site site : sites) {
            // A kind-0 site with negative radius is shielded. If several exist, the last one in
            // the list wins.
            if (site.kind() == 0 && site.radius() < 0) shielded = at(site, partial);
        }

        for (ConquestSitesS2CPacket.Site site : sites) {
            Vec3 at = at(site, partial);
            int c = colour(site.kind());
            // The default arm is written before case 5, but with arrow cases that order has no
            // effect: kind 5 still reaches its own arm, and default catches kinds 1 to 4 plus any
            // out-of-range kind.
            switch (site.kind()) {
                case 0 -> {
                    // A kind-0 site with radius exactly 0 matches neither branch and draws
                    // nothing.
                    if (site.radius() > 0) {
                        float r = site.radius();
                        // The zone: a bright perimeter ring, a faint band inside it,
                        // and a beam over its centre.
                        CinemaShaders.ring(pose, camera, at.m_82520_(0, 0.1, 0), r - 0.35f, r + 0.35f,
                                0xFFFFFF, c, 0.75f + 0.25f * pulse);
                        CinemaShaders.ring(pose, camera, at.m_82520_(0, 0.07, 0), r - 2.4f, r + 0.2f, c, c, 0.16f);
                        CinemaShaders.beam(pose, camera, at, 46f, 1.1f, 0xFFFFFF, c, 0.45f);
                    } else if (site.radius() < 0) {
                        // A shielded site: a pulsing glow and a ring at its foot.
                        CinemaShaders.glow(pose, camera, at.m_82520_(0, 1.2, 0), 5.2f + 0.3f * pulse,
                                0xFFFFFF, COLOUR[1], 0.34f + 0.1f * pulse);
                        CinemaShaders.ring(pose, camera, at.m_82520_(0, 0.08, 0), 2.0f, 2.5f, 0xFFFFFF, COLOUR[1], 0.8f);
                    }
                }
                default -> {
                    // Kind-4 sites get a lower beam base than the other default kinds.
                    float top = site.kind() == 4 ? 2.6f : 3.8f;
                    CinemaShaders.beam(pose, camera, at.m_82520_(0, top, 0), 44f, 0.9f, 0xFFFFFF, c, 0.55f + 0.15f * pulse);
                    // Shield-thread: an arc from this site to the shielded one.
                    if (site.shield() && shielded != null) {
                        Vec3 from = at.m_82520_(0, 3.3, 0), to = shielded.m_82520_(0, 1.6, 0);
                        List<Vec3> thread = new ArrayList<>();
                        double span = from.m_82554_(to);
                        // Fifteen points from from to to. The sag term lifts the middle by up to
                        // 14 blocks: a 50-block span rises min(14, 8) = 8 at t = 0.5, a 100-block
                        // span is capped at 14. A small sine ripple that moves with time is added
                        // on top.
                        for (int i = 0; i <= 14; i++) {
                            double t = i / 14.0;
                            double dip = Math.sin(Math.PI * t) * Math.min(14, span * 0.16)
                                    + Math.sin(t * 20 + time * 5) * 0.12;   // a living, vibrating line
                            thread.add(from.m_165921_(to, t).m_82520_(0, dip, 0));
                        }
                        CinemaShaders.strip(pose, camera, thread, 0.5f, 0.6f, null, 0xFFFFFF, c, 0.8f + 0.2f * pulse, 1f);
                    }
                }
                case 5 -> {
                    // The ring radius never drops below 1.5, so a flag sent with radius 0 still
                    // gets a visible ring.
                    float reach = Math.max(1.5f, site.radius());
                    // Runs from 0 to 1 and then wraps. The second ring grows to reach while its
                    // alpha falls from 0.5 to 0.
                    float breathe = (time * 0.6f) % 1f;     // a ring expanding outward
                    CinemaShaders.ring(pose, camera, at.m_82520_(0, 0.1, 0), reach - 0.25f, reach + 0.25f, 0xFFFFFF, c, 0.9f);
                    CinemaShaders.ring(pose, camera, at.m_82520_(0, 0.08, 0), reach * breathe, reach * breathe + 0.5f,
                            c, c, 0.5f * (1f - breathe));
                    CinemaShaders.beam(pose, camera, at, 60f, 1.6f, 0xFFFFFF, c, 0.75f + 0.2f * pulse);
                    CinemaShaders.glow(pose, camera, at.m_82520_(0, 1.0, 0), 2.6f, 0xFFFFFF, c, 0.5f);
                }
            }
        }
    }

    // --- particles that make it legible --------------------------------------------------

    /** How long the sites outlast the end of the mode before they are dropped. */
    private static final long LINGER_MS = 6000;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // While the game is paused, both the linger check and the particles wait. The linger clock
        // itself is wall time and keeps running.
        if (level == null || mc.m_91104_()) return;
        // Once the mode has ended, keep the sites for a short while, then drop them.
        if (!sites.isEmpty() && !ConquestHud.active()) {
            // The grace window is measured from the last receive, not from the moment the mode
            // stopped. A list received more than 6 s before the mode ended is dropped on the first
            // tick after.
            if (Util.m_137550_() - changedAt > LINGER_MS) sites = List.of();
            return;
        }
        // Particles stand in for the world pass when the shaders cannot draw it.
        if (!shown() || CinemaShaders.ready() && !ConquestWorld.shaderPack() || level.m_46467_() % 4 != 0) return;
        for (ConquestSitesS2CPacket.Site site : sites) {
            if (site.radius() < 0) continue;                // shielded sites are skipped
            Vec3 at = at(site, 1f);
            // Each site spawns one glow 2 blocks above it, jittered up to ±0.4 on x and z, rising
            // at 0.35.
            level.m_6493_(new GlowParticleOptions(colour(site.kind()), 0.5f, 40),
                    true, at.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.8, at.f_82480_ + 2,
                    at.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.8, 0, 0.35, 0);
        }
    }

    // --- HUD pass ------------------------------------------------------------------------

    static void marks(GuiGraphics g, Font font) {
        Minecraft mc = Minecraft.m_91087_();
        // The player's eye position is needed both for distance and for hiding nearby marks.
        if (!shown() || mc.f_91074_ == null) return;
        int w = g.m_280182_(), h = g.m_280206_();
        Vec3 eye = mc.f_91074_.m_146892_();

        for (ConquestSitesS2CPacket.Site site : sites) {
            if (site.radius() < 0) continue;    // shielded sites get no mark
            // Zones and the flag are marked lower than the other sites.
            Vec3 at = at(site, 1f).m_82520_(0, site.kind() == 0
                    || site.kind() == 5 ? 1.5 : 3, 0);
            double meters = eye.m_82554_(at);
            // A zone's mark hides once the player is near or inside it; other marks
            // hide within 7 blocks.
            boolean zone = site.kind() == 0;
            // A zone with radius 30 hides its mark within 34 blocks. A zone with radius 5 falls
            // back to the 18-block floor. Every other kind hides within 7.
            if (meters < (zone ? Math.max(18, site.radius() + 4) : 7)) continue;

            int c = colour(site.kind());
            Vec3 screen = CinemaShaders.project(at);
            Vector3f view = CinemaShaders.toView(at);
            // Counts as on screen only if the point is in front of the camera (view z < 0) and
            // inside a margin of 6% on each side and 10% at top and bottom. Screen y grows upward,
            // which is why my flips it.
            boolean onScreen = screen != null && view.z < 0
                    && screen.f_82479_ > 0.06 && screen.f_82479_ < 0.94 && screen.f_82480_ > 0.10 && screen.f_82480_ < 0.90;

            float mx, my;
            float sdx = 0, sdy = 0;
            if (onScreen) {
                mx = (float) (screen.f_82479_ * w);
                my = (float) ((1.0 - screen.f_82480_) * h);
            } else {
                // Off-screen or behind: pin a bracket to the viewport edge along the
                // site's bearing.
                sdx = view.x;
                sdy = view.y;
                float len = (float) Math.sqrt(sdx * sdx + sdy * sdy);
                // A site dead ahead or behind gives a near-zero bearing, so the mark defaults to
                // pointing straight down rather than dividing by zero.
                if (len < 1e-4f) { sdx = 0; sdy = -1; len = 1; }
                sdx /= len;
                sdy /= len;
                // The mark is pushed out along the bearing to 26 px inside the left and right
                // edges and 44 px inside the top and bottom. It is then clamped so the marks keep
                // clear of the top 54 and bottom 56 px.
                mx = w / 2f + sdx * (w / 2f - 26f);
                my = h / 2f - sdy * (h / 2f - 44f);
                mx = Math.max(22, Math.min(w - 22, mx));
                my = Math.max(54, Math.min(h - 56, my));
            }
            // Slide the mark clear of the areas ConquestHud.clear keeps free.
            float[] nudged = ConquestHud.clear(g, mx, my);
            mx = nudged[0];
            my = nudged[1];
            if (!onScreen) {
                // The bracket: a chevron just inside the edge, pointing off-screen.
                float ex = mx + sdx * 15f, ey = my - sdy * 15f;
                // The chevron's tip sits 15 px further along the bearing. Its two 5 px arms fold
                // back on either side, using this perpendicular.
                float px = -sdy, py = -sdx;
                int bc = UltraUi.argb(230, c);
                UltraUi.line(g, ex, ey, ex - sdx * 5 + px * 4, ey + sdy * 5 + py * 4, 1.6f, bc, bc);
                UltraUi.line(g, ex, ey, ex - sdx * 5 - px * 4, ey + sdy * 5 - py * 4, 1.6f, bc, bc);
            }
            // A dark disc, a coloured ring, the emblem and the distance.
            float fade = onScreen ? (float) Math.max(0.35, Math.min(1.0, (meters - 7) / 14.0)) : 1f;
            int a = Math.round(235 * fade);
            UltraUi.ring(g, mx, my, 0f, 9.5f, UltraUi.argb(Math.round(170 * fade), 0x07080D), UltraUi.argb(Math.round(170 * fade), 0x07080D));
            UltraUi.ring(g, mx, my, 9f, 10.2f, UltraUi.argb(a, UltraUi.mix(c, 0xFFFFFF, 0.3f)), UltraUi.argb(a, c));
            ConquestEmblems.site(g, site.kind(), mx, my, 5.2f, UltraUi.mix(c, 0xFFFFFF, 0.35f), a);
            // Distance in metres under the mark.
            Component range = UltraUi.dmz(Component.m_237110_(
                    "hud.cysator.conquest.metres", new Object[]{Math.round(meters)}));
            // The distance label is drawn at 0.7 scale, 12 px below the mark, and centred by half
            // its width. The pose is pushed and popped so the scale does not leak into later
            // drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(mx, my + 12f, 0);
            g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
            g.m_280614_(font, range, -font.m_92852_(range) / 2, 0, UltraUi.argb(a, 0xFFFFFF), true);
            g.m_280168_().m_85849_();
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the list on logout so the next server starts with no sites. changedAt is left as
        // it was.
        sites = List.of();
    }
}

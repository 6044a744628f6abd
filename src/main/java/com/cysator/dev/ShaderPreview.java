/*
 * Draws a fullscreen shader preview from a mod-bus GUI layer that is registered below every other
 * layer. A nested listener on the Forge bus hides vanilla layers while the preview shows. Both
 * read the two static strings on every frame, so setting mode takes effect on the next frame, and
 * clearing it stops both the drawing and the hiding at once. The layer picks a preset by mode and
 * passes fixed numbers to one of four helpers. Each helper fills its shader's named inputs and
 * calls CinemaShaders.fullscreen as its last step.
 */
package com.cysator.dev;

import com.cysator.client.cinema.CinemaShaders;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws one screen-space shader across the whole screen while the screen audit is active.
 *
 * While a mode is selected, vanilla GUI overlays can be hidden so the shot shows the effect:
 * all of them, or only the vignette. Everything is gone again the instant the mode is cleared.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShaderPreview {

    /** Which effect to show; empty means off. */
    public static String mode = "";
    /** Which vanilla layers to hide while it shows: "all", any other value for just the vignette, empty for none. */
    public static String hide = "";

    private ShaderPreview() {}

    /**
     * Its own subscriber annotation names no bus, so it lands on the default Forge event bus,
     * where the per-frame overlay events fire; the outer class listens on the mod bus for
     * registration.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
    public static final class Hider {
        private Hider() {}

        @SubscribeEvent
        public static void hideOverlays(RenderGuiOverlayEvent.Pre event) {
            // Both strings must be set. With hide empty nothing is hidden, and with mode empty
            // hiding stops even if hide is still set. ScreenAudit is not checked here, so layers
            // stay hidden whenever mode is non-empty.
            if (mode.isEmpty() || hide.isEmpty()) return;
            // Our own layer draws the preview itself - only the vanilla ones are hidden.
            if (event.getOverlay().id().m_135815_().equals("cysator_shader_preview")) return;
            // For example, hide "all" cancels every other layer, while hide "vignette" or any
            // other non-empty word cancels only the layer whose id equals the vanilla vignette id.
            if (hide.equals("all")
                    || event.getOverlay().id().equals(VanillaGuiOverlay.VIGNETTE.id())) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void registerShaderPreview(RegisterGuiOverlaysEvent event) {
        // Registered below all layers, so the preview is drawn first and any layer that Hider does
        // not cancel paints over it.
        event.registerBelowAll("cysator_shader_preview", (gui, graphics, partialTick, width, height) -> {
            // Draws nothing unless a mode is set, the screen audit is running and CinemaShaders
            // reports ready, so the shader fields below are read only in that state.
            if (mode.isEmpty() || !ScreenAudit.active() || !CinemaShaders.ready()) return;

            graphics.m_280262_(); // flush so the custom draw below lands on a clean state

            // An unknown mode falls to the empty default and draws nothing. The flush above has
            // still run, and Hider still hides layers because mode is non-empty.
            switch (mode) {
                case "flash" -> flash(0.5f, 0.5f);
                case "flash_full" -> flash(1f, 0.3f);
                case "lens_small" -> lens(0.08f, 0.35f, 1.5f, 0f, 0.10f, 0.2f, 0.4f);
                case "lens_mid" -> lens(0.14f, 0.6f, 5f, 0.6f, 0.6f, 0.5f, 0.9f);
                case "lens_void" -> lens(0.04f, 0f, 0f, 0f, 0f, 1f, 0.6f);
                case "wormhole_a" -> wormhole(0.2f);
                case "wormhole_b" -> wormhole(0.85f);
                case "space_earth" -> space(0.3f, 0f, 0f,
                        0x1F4F9A, 0x3477C8, 0x4F8F3A, 0x9C8B5A, 0x8CC4FF,
                        0.52f, 1.0f, 1.0f, 0.72f, 0.62f, 0.30f);
                case "space_namek" -> space(0.6f, 0.5f, 0f,
                        0x2C8C84, 0x46B5A6, 0x6CC24A, 0xA8D86A, 0xA4F7D0,
                        0.50f, 0.6f, 0f, 0.68f, 0.55f, 0.55f);
                case "space_dive" -> space(1.0f, 0f, 0.6f,
                        0x4A2F7A, 0x6B4AA8, 0x9B6FC4, 0xE39A57, 0xE6B8FF,
                        0.46f, 0.5f, 0f, 0.55f, 0.50f, 1.40f);
                default -> { }
            }
        });
    }

    // Colour arguments are 0xRRGGBB values.

    /** A light flash from the middle of the screen. */
    private static void flash(float intensity, float rays) {
        ShaderInstance sh = CinemaShaders.flash;
        sh.m_173356_("Center").m_7971_(0.5f, 0.5f);
        sh.m_173356_("Intensity").m_5985_(intensity);
        sh.m_173356_("Rays").m_5985_(rays);
        CinemaShaders.rgb(sh, "Color", 0xF6F8FF);
        // Flash is the only preset blended with ALPHA, so it lies over whatever is underneath; the
        // lens, wormhole and space presets are OPAQUE and replace it.
        CinemaShaders.fullscreen(sh, CinemaShaders.Blend.ALPHA);
    }

    /** A black-hole lens over a copy of the current frame. */
    private static void lens(float radius, float strength, float spin, float streaks,
                             float aberration, float darken, float disk) {
        ShaderInstance sh = CinemaShaders.blackHole;
        // The lens is drawn opaque, so the frame copy bound here is its only view of what lies
        // beneath. The copy is made again on every drawn frame.
        sh.m_173350_("Sampler0", CinemaShaders.copyFrame());
        sh.m_173356_("Center").m_7971_(0.5f, 0.5f);
        sh.m_173356_("Radius").m_5985_(radius);
        sh.m_173356_("Strength").m_5985_(strength);
        sh.m_173356_("Spin").m_5985_(spin);
        sh.m_173356_("Streaks").m_5985_(streaks);
        sh.m_173356_("Aberration").m_5985_(aberration);
        sh.m_173356_("Darken").m_5985_(darken);
        sh.m_173356_("Disk").m_5985_(disk);
        // With the presets shown, lens_void (radius 0.04) gets World 0, while lens_small (0.08)
        // and lens_mid (0.14) get 1.
        sh.m_173356_("World").m_5985_(radius < 0.05f ? 0f : 1f); // the world flag is off below a radius of 0.05
        CinemaShaders.fullscreen(sh, CinemaShaders.Blend.OPAQUE);
    }

    /** The wormhole tunnel at the given progress. */
    private static void wormhole(float progress) {
        ShaderInstance sh = CinemaShaders.wormhole;
        sh.m_173356_("Progress").m_5985_(progress);
        CinemaShaders.rgb(sh, "ColorA", 0xFF7A26); // warm
        CinemaShaders.rgb(sh, "ColorB", 0x8C5CFF); // cool
        CinemaShaders.fullscreen(sh, CinemaShaders.Blend.OPAQUE);
    }

    /** Space with one planet in it. */
    private static void space(float warp, float dive, float spare,
                              int ocean1, int ocean2, int land1, int land2, int air,
                              float sea, float clouds, float caps, float planetX, float planetY, float planetRadius) {
        ShaderInstance sh = CinemaShaders.space;
        sh.m_173356_("Warp").m_5985_(warp);
        // Dive receives the sum of dive and spare, so space_dive sends 0 + 0.6 = 0.6 and
        // space_namek sends 0.5 + 0 = 0.5.
        sh.m_173356_("Dive").m_5985_(dive + spare);
        sh.m_173356_("PlanetCenter").m_7971_(planetX, planetY);
        sh.m_173356_("PlanetRadius").m_5985_(planetRadius);
        sh.m_173356_("HasPlanet").m_5985_(1f);
        sh.m_173356_("Spin").m_5985_(0.4f);
        sh.m_173356_("Seed").m_5985_(3f);
        CinemaShaders.rgb(sh, "Ocean1", ocean1);
        CinemaShaders.rgb(sh, "Ocean2", ocean2);
        CinemaShaders.rgb(sh, "Land1", land1);
        CinemaShaders.rgb(sh, "Land2", land2);
        CinemaShaders.rgb(sh, "Air", air);
        sh.m_173356_("Sea").m_5985_(sea);
        sh.m_173356_("Clouds").m_5985_(clouds);
        sh.m_173356_("Caps").m_5985_(caps);
        CinemaShaders.fullscreen(sh, CinemaShaders.Blend.OPAQUE);
    }
}

/*
 * Keeps the latest wave state sent by the server and draws it as a panel at the left of the
 * screen, registered above the boss-bar overlay. receive replaces the stored packet whole. render
 * reads that one snapshot each frame and shows nothing unless it is active and the player is in
 * the god chamber realm or the time chamber.
 */
package com.cysator.client;

import com.cysator.client.hud.HudLayout;
import com.cysator.client.ui.UltraUi;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.TimeChamber;
import com.cysator.net.GodChamberHudS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The god chamber / time chamber wave readout — wave, clear progress and foes left. Drawn only while
 *  the last server state is active and the player is inside one of the chambers. */
public final class GodChamberHud {

    /**
     * Holds GodChamberHudS2CPacket.hidden() until the first receive call replaces it.
     */
    private static GodChamberHudS2CPacket state = GodChamberHudS2CPacket.hidden();

    private GodChamberHud() {
    }

    public static void receive(GodChamberHudS2CPacket packet) {
        state = packet;
    }

    /** Registers the wave HUD above the boss bar. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class GodChamberHudRegistration {
        private GodChamberHudRegistration() {
        }

        @SubscribeEvent
        public static void registerGodChamberHud(RegisterGuiOverlaysEvent event) {
            // Each frame the overlay wraps render in HudLayout.draw and passes on the screen size
            // it was given.
            event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "god_chamber_waves",
                    (gui, g, partial, width, height) -> HudLayout.draw(g,
                            () -> GodChamberHud.render(g, width, height)));
        }
    }

    private static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Read once into a local so every line of one frame comes from the same packet, even if
        // receive replaces the field meanwhile.
        GodChamberHudS2CPacket hud = state;
        boolean timeChamber = mc.f_91074_ != null && TimeChamber.isIn(mc.f_91074_);
        // Nothing is drawn when the state is inactive, there is no player, or mc.f_91066_.f_92062_
        // is set.
        if (!hud.active() || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!GodChamberRealm.isIn(mc.f_91074_) && !timeChamber) return;
        Font font = mc.f_91062_;

        int h = 63;
        // Modes 1 and 2 have their own titles; any other mode falls back to a training title
        // chosen by chamber.
        String titleKey = switch (hud.mode()) {
            case 1 -> "hud.cysator.god_chamber.trial";
            case 2 -> "hud.cysator.god_chamber.drill";
            default -> timeChamber ? "hud.cysator.time_chamber.training" : "hud.cysator.god_chamber.training";
        };
        Component title = Component.m_237115_(titleKey);
        // A waves count of 0 means an open-ended run: the label shows only the current wave, and
        // no clear bar is drawn.
        Component wave = hud.waves() > 0
                ? Component.m_237110_("hud.cysator.god_chamber.wave", hud.wave(), hud.waves())
                : Component.m_237110_("hud.cysator.god_chamber.wave_endless", hud.wave());
        Component foes = Component.m_237110_("hud.cysator.god_chamber.foes", hud.alive(), hud.perWave());
        // Between waves the rule line gives way to the next-wave notice.
        Component rule = Component.m_237115_(hud.betweenWaves() ? "hud.cysator.god_chamber.next" : "hud.cysator.god_chamber.rule");
        Component stop = Component.m_237115_(timeChamber ? "hud.cysator.time_chamber.how_to_stop" : "hud.cysator.god_chamber.how_to_stop");

        // Bars start after the longer of the two labels, so a long count can't run into the bar.
        int labels = Math.max(UltraUi.width(font, wave), UltraUi.width(font, foes));
        // Keeping w at least barLeft + 62 makes each bar, w - barLeft - 6 wide, at least 56
        // pixels; labels 60 wide give barLeft 74, and then w is at least 138.
        int barLeft = Math.max(70, 8 + labels + 6);
        int w = Math.max(138, Math.max(barLeft + 62, 16 + Math.max(UltraUi.width(font, title),
                Math.max(UltraUi.width(font, rule), UltraUi.width(font, stop)))));

        int x = 6;
        // Centres the 63-pixel panel vertically, then lifts it 10 pixels.
        int y = height / 2 - h / 2 - 10;
        UltraUi.plate(g, timeChamber ? UltraUi.Theme.TIME : UltraUi.Theme.DIVINE, x, y, w, h);
        UltraUi.text(g, font, title, x + 8, y + 4, -11430);

        UltraUi.plain(g, font, wave, x + 8, y + 16, -1);
        if (hud.waves() > 0) {
            UltraUi.bar(g, x + barLeft, y + 16, w - barLeft - 6, 7,
                    (float) hud.cleared() / hud.waves(), -10496);
        }

        // Foes still alive as a share of the wave.
        UltraUi.plain(g, font, foes, x + 8, y + 27, -1);
        // A perWave of 0 draws an empty bar instead of dividing by zero.
        UltraUi.bar(g, x + barLeft, y + 27, w - barLeft - 6, 7,
                hud.perWave() == 0 ? 0 : (float) hud.alive() / hud.perWave(), -38037);

        UltraUi.plain(g, font, rule, x + 8, y + 39, -6970952);
        UltraUi.plain(g, font, stop, x + 8, y + 50, -6970952);
        // Leaves UltraUi on the ULTRA theme after the panel's TIME or DIVINE plate.
        UltraUi.theme(UltraUi.Theme.ULTRA);
    }
}

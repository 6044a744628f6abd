/*
 * Holds the last Zenkai meter reading from the server and draws it on the HUD. receive() stores
 * the fury value, the zenkai flag, and the surge and cooldown ends as local game times; forget()
 * hides the meter until the next reading. The overlay registered above all others calls render(),
 * which picks a state each frame: surging first, then cooling, otherwise charging. It draws that
 * state either under the stamina bar of the Xenoverse HUD or as a floating bar or shared timer,
 * depending on the user config.
 */
package com.cysator.client.race;

import com.cysator.client.hud.HudDraw;
import com.cysator.client.hud.HudLayout;
import com.cysator.net.ZenkaiMeterS2CPacket;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client half of the Zenkai meter: the server owns the reading and this
 * paints what it reports.
 */
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class ZenkaiClient {

    private ZenkaiClient() {
    }

    /** Registers the Zenkai meter above all other overlays. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ZenkaiRegistration {
        @SubscribeEvent
        public static void registerZenkaiOverlay(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("zenkai_surge", (gui, g, partialTick, width, height) -> {
                if (!HudLayout.hidden()) render(g, width, height);
            });
        }
    }

    // One reading, one truth: the packet writes it, the bar reads it.
    private static float fury;
    /**
     * Only changes the charging caption, to fury_zenkai.
     */
    private static boolean zenkai;
    /**
     * End of the surge in local game time; while it lies ahead, the surge outranks the cooldown.
     */
    private static long surgeUntil;
    private static long readyAt;
    /**
     * False before the first reading and after forget(); render draws nothing while it is false.
     */
    private static boolean seen;

    /** Paint what the server just measured. */
    public static void receive(ZenkaiMeterS2CPacket packet) {
        var mc = Minecraft.m_91087_();
        // Without a level, the ends are counted from 0 instead of the game time.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        fury = packet.fury();
        zenkai = packet.zenkai();
        surgeUntil = now + packet.surgeTicks();
        readyAt = now + packet.cooldownTicks();
        seen = true;
    }

    /** Hides the meter until the next reading arrives. */
    public static void forget() {
        // The surge and ready ends are kept; clearing seen alone hides every layout.
        seen = false;
        fury = 0;
    }

    private static final ResourceLocation HUD =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/hud/xenoversehud.png");

    /**
     * Fixed denominator for the cooldown fill, in ticks; while the remainder is above it, the fill
     * stays clamped at empty.
     */
    private static final float COOLDOWN_TOTAL = 1200f;

    /**
     * Largest surge remainder seen during the current surge, reset to 1 outside a surge. Example:
     * a surge first drawn with 200 ticks left shows 150/200 = 0.75 fifty ticks later.
     */
    private static float surgeTotal = 1f;

    private static void render(GuiGraphics g, int width, int height) {
        var mc = Minecraft.m_91087_();
        if (!seen || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        boolean surging = surgeUntil > now;
        // A surge and a cooldown can both lie ahead, but only the surge is shown until it ends.
        boolean cooling = !surging && readyAt > now;
        if (surging) {
            surgeTotal = Math.max(surgeTotal, surgeUntil - now);
        } else {
            surgeTotal = 1f;
        }

        boolean xenoverse;
        try {
            // With the alternative HUD off, the Xenoverse HUD is in use and the strip goes under
            // its stamina bar; if the config can't be read, the floating bar is used.
            xenoverse = !com.dragonminez.common.config.ConfigManager.getUserConfig().getAlternativeHud();
        } catch (RuntimeException unreadable) {
            xenoverse = false;   // config unavailable: use the floating bar
        }
        if (xenoverse) {
            renderUnderStamina(g, width, mc, now, surging, cooling);
            return;
        }
        renderFloating(g, width, height, mc, now, surging, cooling);
    }

    /** Draws the meter as a strip under the stamina bar of the Xenoverse HUD. */
    private static void renderUnderStamina(GuiGraphics g, int width, Minecraft mc, long now,
                                           boolean surging, boolean cooling) {
        var config = com.dragonminez.common.config.ConfigManager.getUserConfig();
        // The config scale times 2.25, capped so 184 units fit in half the screen width: at width
        // 320 the cap is 160/184, about 0.87.
        float scale = Math.min(2.25f * config.getXenoverseHudScale().floatValue(), width * 0.5f / 184f);
        var pose = g.m_280168_();
        pose.m_85836_();
        // The offset is applied before scaling, so the HUD position is in screen pixels while
        // everything below is in scaled strip units.
        pose.m_252880_(config.getXenoverseHudPosX().intValue(), config.getXenoverseHudPosY().intValue(), 0);
        pose.m_85841_(scale, scale, 1f);

        g.m_280163_(HUD, 28, 36, 9, 105, 100, 7, 256, 256);            // the strip's own frame

        g.m_280509_(29, 37, 43 + 85, 42, 0xFF0E1A26);                  // empty track

        float amount;
        float r;
        float gr;
        float b;
        if (surging) {
            // A surge drains, a cooldown fills back up, and charging shows fury out of 100.
            amount = Math.min(1f, (surgeUntil - now) / surgeTotal);
            r = 1f;
            gr = 0.95f;
            b = 0.45f;
        } else if (cooling) {
            amount = 1f - Math.min(1f, (readyAt - now) / COOLDOWN_TOTAL);
            r = 0.45f;
            gr = 0.6f;
            b = 0.8f;
        } else {
            amount = Math.min(1f, fury / 100f);
            boolean ready = fury >= 50f;
            r = ready ? 1f : 0.75f;
            gr = ready ? 0.35f : 0.2f;
            b = ready ? 0.1f : 0.15f;
        }
        // the fill spans at most 85 px
        int w = (int) (85 * amount);
        // The fill spans at most 85 units, so fury 40 gives 34. At zero width, both the blit and
        // the colour change are skipped.
        if (w > 0) {
            // tint the fill texture with the state's colour
            RenderSystem.setShaderColor(r, gr, b, 1f);
            g.m_280163_(HUD, 43, 37, 24, 121, w, 5, 256, 256);
            // The shader colour is global render state, so it is put back to white before anything
            // else draws.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }

        // half-way mark while charging
        if (!surging && !cooling) {
            // x 85 is the middle of the 85-unit fill that starts at 43, marking the ready
            // threshold of 50.
            g.m_280509_(85, 36, 86, 43, 0xC0FFFFFF);
        }

        pose.m_85836_();
        // This second push halves the scale, so caption coordinates are doubled: x 60 lands at 30
        // in strip units.
        pose.m_85841_(0.5f, 0.5f, 1f);
        // captions, at half scale
        g.m_280056_(mc.f_91062_, "FRY", 60, 76, surging ? 0xFFE08A : 0xFFB070, false);

        Component state;
        if (surging) {
            state = Component.m_237110_("hud.cysator.zenkai.surge", (int) Math.ceil((surgeUntil - now) / 20f));
        } else if (cooling) {
            state = Component.m_237110_("hud.cysator.zenkai.cooldown", (int) Math.ceil((readyAt - now) / 20f));
        } else if (zenkai) {
            state = Component.m_237115_("hud.cysator.zenkai.fury_zenkai");
        } else {
            state = Component.m_237115_(fury >= 50f ? "hud.cysator.zenkai.ready" : "hud.cysator.zenkai.fury");
        }
        g.m_280614_(mc.f_91062_, state, 262, 76, surging ? 0xFFE08A : 0xE8B8A8, false);
        // Two pops match the two pushes and restore the pose for later overlays.
        pose.m_85849_();
        pose.m_85849_();
    }

    /** Floating bar above the hotbar, or the shared HUD timer when the kit is on. */
    private static void renderFloating(GuiGraphics g, int width, int height, Minecraft mc,
                                       long now, boolean surging, boolean cooling) {
        // Hidden only when there is no surge, no cooldown and fury is at most 0.5.
        if (!surging && !cooling && fury <= 0.5f) {
            return;   // a meter that rests at 0 should not sit on the screen
        }
        if (HudDraw.kit()) {
            // Shared HUD timer, with a mark at the ready threshold while charging.
            float mark = -1f;
            Component what;
            float share;
            int rgb;
            if (surging) {
                what = Component.m_237110_("hud.cysator.zenkai.surge", (int) Math.ceil((surgeUntil - now) / 20f));
                share = Math.min(1f, (surgeUntil - now) / surgeTotal);
                rgb = 0xFFC83C;
            } else if (cooling) {
                what = Component.m_237110_("hud.cysator.zenkai.cooldown", (int) Math.ceil((readyAt - now) / 20f));
                share = 1f - Math.min(1f, (readyAt - now) / COOLDOWN_TOTAL);
                rgb = 0x7FA0D0;
            } else {
                what = Component.m_237115_(zenkai ? "hud.cysator.zenkai.fury_zenkai"
                        : fury >= 50f ? "hud.cysator.zenkai.ready" : "hud.cysator.zenkai.fury");
                share = Math.min(1f, fury / 100f);
                rgb = fury >= 50f ? 0xFF5A2A : 0xC0483A;   // brighter once 50 is reached
                mark = 0.5f;
            }
            // The timer sits 18 pixels above the action bar's top edge; mark stays -1 except while
            // charging.
            HudDraw.timer(g, mc.f_91062_, width / 2, HudDraw.actionBarHead(height) - 18, 64,
                    share, rgb, what, null, mark);
            return;
        }
        int w = 80;
        int x = width / 2 - w / 2;
        int y = height - 62;
        g.m_280509_(x - 1, y - 1, x + w + 1, y + 5, 0x90201010);
        // This bar always fills by fury, even while surging or cooling; only its colour and label
        // change.
        int filled = (int) (w * Math.min(1f, fury / 100f));
        int colour = surging ? 0xF0FFB030
                : fury >= 50f ? 0xF0FF5A2A
                : 0xF0A83A2A;
        g.m_280509_(x, y, x + filled, y + 4, colour);
        // A one-pixel mark at the middle, where fury reaches 50.
        g.m_280509_(x + w / 2, y - 1, x + w / 2 + 1, y + 5, 0xB0FFFFFF);

        Component label;
        if (surging) {
            label = Component.m_237110_("hud.cysator.zenkai.surge", (int) Math.ceil((surgeUntil - now) / 20f));
        } else if (cooling) {
            label = Component.m_237110_("hud.cysator.zenkai.cooldown", (int) Math.ceil((readyAt - now) / 20f));
        } else {
            // Unlike the other layouts, this label has no ready caption at 50.
            label = Component.m_237115_(zenkai ? "hud.cysator.zenkai.fury_zenkai" : "hud.cysator.zenkai.fury");
        }
        g.m_280653_(mc.f_91062_, label, width / 2, y - 11, surging ? 0xFFD060 : 0xE8B8A8);
    }
}

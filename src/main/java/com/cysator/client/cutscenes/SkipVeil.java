/*
 * Covers the screen with black that stays opaque for HOLD_MS and then fades out over OPEN_MS.
 * start stamps the clock, and amount turns the elapsed time into an opacity, resetting the stamp
 * to 0 once the fade is over. The GUI frame handler draws the veil with that opacity unless a
 * screen is open.
 */
package com.cysator.client.cutscenes;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A black veil over the whole screen that holds briefly and then fades out.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SkipVeil {

    /** Fully opaque for {@code HOLD_MS}, then fading out over {@code OPEN_MS}. */
    private static final long HOLD_MS = 120L;
    private static final long OPEN_MS = 520L;

    /** 0 while not showing; otherwise the Util clock when the veil started. */
    private static long startedAt;

    private SkipVeil() {
    }

    /** Raise the veil; a new call restarts it. */
    public static void start(int kind) {
        // The kind argument is not read; every call simply restarts the timer from now.
        startedAt = Util.m_137550_();
    }

    /** Current opacity, from 1 down to 0. */
    public static float amount() {
        if (startedAt == 0L) return 0f;

        long age = Util.m_137550_() - startedAt;
        if (age < HOLD_MS) return 1f;
        // Resetting startedAt here means later calls return 0 at once, without reading the clock.
        if (age >= HOLD_MS + OPEN_MS) {
            startedAt = 0L;
            return 0f;
        }

        // Full cover while held, then a quadratic ease-out.
        float t = (age - HOLD_MS) / (float) OPEN_MS;
        float inv = 1f - t;
        // An age of 380 gives t = 260/520 = 0.5 and an opacity of 0.25.
        return inv * inv;
    }

    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Post event) {
        float a = amount();

        // Nothing worth drawing once nearly transparent.
        if (a <= 0.01f) return;

        // Not drawn over an open screen.
        if (Minecraft.m_91087_().f_91080_ != null) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();

        // Black, with only the alpha fading.
        int alpha = (int) (a * 255f);
        // With zero RGB only the alpha byte counts; a = 0.25 gives 63, so the fill colour is
        // 0x3F000000.
        g.m_280509_(0, 0, w, h, alpha << 24);
        g.m_280262_();
    }
}

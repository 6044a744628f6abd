/*
 * Shows a fading "press key to skip" line at the bottom of the HUD while a cutscene runs. The
 * client tick records when a cutscene began in since, but only while CutsceneKeys.sceneOn() is
 * true and no fixed age is held; any other tick resets it to 0. Each GUI frame works out the
 * hint's age, either from held or from since, and draws only within the window from WAIT_MS to
 * WAIT_MS + STAY_MS, fading at both ends. The on/off choice is written to the config switch when
 * the config has a line for it, and to the in-memory session flag when it does not.
 */
package com.cysator.client.cutscenes;

import com.cysator.UltraClientConfig;
import com.cysator.client.hud.HudGate;
import com.cysator.client.ui.UltraUi;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The "press {key} to skip" hint at the foot of the screen while a cutscene runs.
 *
 * It fades in after {@link #WAIT_MS}, stays for {@link #STAY_MS} and fades out again, and can be
 * switched off through the {@link #OPTION} config switch.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class SkipHint {

    /** Config switch key. */
    public static final String OPTION = "cutscenes.skipHint";

    /** Time into a cutscene before the hint appears. */
    private static final long WAIT_MS = 600L;

    /** How long the hint stays once present. */
    private static final long STAY_MS = 4_000L;
    /**
     * Length of each fade, at the start and at the end of the visible window.
     */
    private static final long FADE_MS = 450L;

    /** When the current cutscene began, or 0 while none runs. */
    private static long since;

    /** In-memory setting used while the config has no line for the switch; on by default. */
    private static boolean session = true;

    private SkipHint() {
    }

    /** Whether the hint should show. */
    public static boolean enabled() {
        return persistent() ? UltraClientConfig.switchOn(OPTION) : session;
    }

    /** Whether a config line exists. Read once. */
    private static Boolean inFile;

    /** Whether the config has a line for the switch; cached after the first check. */
    public static boolean persistent() {
        // The check is cached and never reset here, so a line added to the config later does not
        // move storage away from the session flag.
        if (inFile == null) inFile = UltraClientConfig.switches().contains(OPTION);
        return inFile;
    }

    /** Writes the config switch when there is one, otherwise the session setting. */
    public static void setEnabled(boolean on) {
        if (persistent()) UltraClientConfig.setSwitch(OPTION, on);
        else session = on;
    }

    /**
     * Fixed age of the hint in ms, overriding the live clock, or -1 to follow the running cutscene.
     */
    private static long held = -1L;

    /**
     * Any value of 0 or more pins the hint's age and also makes the tick clear since; a negative
     * value returns to the live cutscene clock.
     */
    public static void hold(long millisHeld) {
        held = millisHeld;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The start is stamped only on the first qualifying tick, so since keeps the moment the
        // cutscene began; resetting it to 0 otherwise makes the next cutscene time itself from
        // scratch.
        boolean holding = held < 0L && CutsceneKeys.sceneOn();
        if (holding && since == 0L) {
            since = Util.m_137550_();
        } else if (!holding) {
            since = 0L;
        }
    }

    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no hold and no cutscene the age is -1, which the window check below rejects.
        long held = SkipHint.held >= 0L ? SkipHint.held
                : since == 0L ? -1L : Util.m_137550_() - since;

        // With the constants above, the hint is visible only for ages 600 to 4600 ms.
        if (held < WAIT_MS || held > WAIT_MS + STAY_MS) return;
        // Not drawn while any screen is open or before a player exists.
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;
        if (!enabled()) return;

        // Hidden while the skip key is held.
        if (CutsceneKeys.SKIP.m_90862_()) return;

        // Hidden whenever the HUD is.
        if (!HudGate.visible()) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();

        // The band at the bottom of the screen, 10.5% of its height; too thin and the hint is skipped.
        int band = Math.round(h * 0.105F);
        // For example, h = 100 gives round(10.5) = 11, which draws; h = 90 gives 9, which is
        // skipped.
        if (band < 11) return;

        // Fades in after the wait and out again at the end of the stay.
        float appear = Math.min(1f, (held - WAIT_MS) / (float) FADE_MS);
        // Age 800 gives appear = 200/450 ≈ 0.44 and vanish capped at 1, so vis ≈ 0.44 and alpha ≈
        // 84; age 4500 gives vanish ≈ 0.22 and alpha ≈ 42.
        float vanish = Math.min(1f, (WAIT_MS + STAY_MS - held) / (float) FADE_MS);
        float vis = Math.max(0f, Math.min(appear, vanish));

        int alpha = (int) (190f * vis);
        // Alpha below 12 means vis is under about 0.063, too faint to be worth drawing.
        if (alpha < 12) return;

        // Names the key as currently bound.
        Component text = Component.m_237110_("gui.cysator.cutscenes.hint", CutsceneKeys.SKIP.m_90863_());
        int x = w / 2;
        // Centres the 9-pixel text line in the band; for example, h = 240 gives band 25 and y =
        // 215 + 8 = 223.
        int y = (h - band) + ((band - 9) / 2);
        UltraUi.centered(g, mc.f_91062_, text, x, y, UltraUi.argb(alpha, 0x95A1B8));
        g.m_280262_();
    }
}

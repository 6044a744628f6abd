/*
 * Runs the client side of the guide tour offer, as a small state machine in static fields. A
 * server view packet either opens the index, opens the tour, or arms a prompt (waiting). Each
 * client tick then checks GuideCalm.calm() together with the tour option, counts consecutive calm
 * ticks and shows the banner after CALM_TICKS. It hides the banner again after SHOW_TICKS of real
 * visibility. Each outcome is reported back to the server as a numeric answer: 1 shown, 2 begun, 3
 * later, 4 skipped. The banner renderer reads visible(), visibleTicks() and shownAt(), and logging
 * out clears the state.
 */
package com.cysator.client.guide;

import com.cysator.net.GuideAnswerC2SPacket;
import com.cysator.net.GuideViewS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class GuideClient {
    /** Consecutive calm ticks before the tour may nudge (three seconds). */
    public static final int CALM_TICKS = 60;
    /** Calm AND legible: show at most this long, then slip away quietly. */
    public static final int SHOW_TICKS = 600;

    /**
     * Kept so start() can open the tour with the entries that came with the prompt; replaced only
     * by mode 2 or showNow.
     */
    private static List<GuideViewS2CPacket.Entry> entries = List.of();
    private static boolean waiting;   // eligible, not shown yet
    private static boolean showing;   // banner on screen
    /** Would the banner be shown if it were on screen: calm and the tour offer enabled, checked every tick. */
    private static boolean calmNow;
    /**
     * Reset to 0 on any tick that is not calm or where the prompt does not fit, so only an
     * unbroken run reaches CALM_TICKS.
     */
    private static int calmTicks;
    /**
     * Advances only on ticks where visible() holds, so time spent hidden does not use up
     * SHOW_TICKS.
     */
    private static int visibleTicks;
    private static long shownAt; // for the expiry progress bar

    private GuideClient() {
    }

    // ---- inbound: the server answers the opening

    public static void receive(GuideViewS2CPacket view) {
        Minecraft mc = Minecraft.m_91087_();
        GuideText.spaceSaga(view.spaceSaga());

        switch (view.mode()) {
            case 0 -> mc.m_91152_(new GuideIndexScreen(view.entries(), view.focus()));
            case 1 -> {
                // Opening the tour directly clears any banner or armed prompt, so the prompt
                // cannot pop up after the tour has already begun.
                hideBanner();
                waiting = false;
                mc.m_91152_(new GuideTourScreen(view.entries()));
            }
            case 2 -> {
                entries = view.entries();
                waiting = true;          // arms the prompt; it appears once the player is calm
                showing = false;
                calmTicks = 0;
                visibleTicks = 0;
            }
            // Unknown modes are ignored, leaving the current state unchanged.
            default -> {
            }
        }
    }

    public static boolean visible() {
        // showing alone is not enough: the banner also hides while the player is not calm or the
        // prompt does not fit, without losing its showing state.
        return showing && calmNow && GuidePrompt.fits();
    }

    public static int visibleTicks() {
        return visibleTicks;
    }

    public static long shownAt() {
        return shownAt;
    }

    public static boolean pending() {
        return waiting || showing;
    }

    /** Show the prompt right away, without waiting for the calm gate. */
    public static void showNow(List<GuideViewS2CPacket.Entry> content) {
        entries = content;
        waiting = false;
        // Skips the calm gate entirely but still reports answer 1 through show().
        show();
    }

    private static void show() {
        showing = true;
        waiting = false;
        visibleTicks = 0;
        shownAt = Util.m_137550_();
        answer(1); // shown
    }

    private static void hideBanner() {
        showing = false;
        visibleTicks = 0;
    }

    private static void answer(int what) {
        try {
            // A failed send is swallowed so the banner still closes locally and the tick loop
            // keeps running.
            UltraNetwork.toServer(new GuideAnswerC2SPacket(what));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- banner actions

    /** Begin the tour: server first, then the click-through screen. */
    public static void start() {
        hideBanner();
        waiting = false;
        answer(2); // begun
        // The answer is sent before the screen opens, so the server hears "begun" even if the
        // screen fails.
        Minecraft.m_91087_().m_91152_(new GuideTourScreen(entries));
    }

    /** "Skip" — dismiss the banner now instead of waiting out the timer. */
    public static void skip() {
        hideBanner();
        waiting = false;
        answer(4); // skipped
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The second argument true puts the message above the hotbar instead of in chat.
            mc.f_91074_.m_5661_(
                    Component.m_237115_("guide.cysator.prompt.skipped"), true);
        }
    }

    private static void later() {
        hideBanner();
        waiting = false;
        answer(3); // later
    }

    // ---- watching the player for a calm moment

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            calmNow = false;
            return;
        }

        // Established every tick rather than remembered from when the banner was last shown.
        boolean calm = GuideCalm.calm();
        // Computed before the key loops so visible() uses this tick's state when the keys are
        // handled.
        calmNow = calm && GuideOptions.offerTour();

        // The guide key only acts while no screen is open.
        while (GuideKeys.GUIDE.m_90859_()) {
            // continue still consumes the press, so presses made while a screen was open are
            // dropped rather than acted on later.
            if (mc.f_91080_ != null) continue;
            if (visible()) {
                start(); // the prompt on screen is answered by the same key: "show it" is "begin it"
            } else if (mc.f_91074_.f_108617_ != null) {
                // Without a visible prompt the key asks the server for the index through a
                // command, which answers with a mode 0 view.
                mc.f_91074_.f_108617_.m_246623_("cysator index");
            }
        }

        // Skip only acts while the banner is visible.
        while (GuideKeys.SKIP.m_90859_()) {
            // Presses are drained even when the banner is hidden, so a stale press cannot skip a
            // banner that appears later.
            if (visible()) skip();
        }

        if (waiting && !showing) {
            if (!GuideOptions.offerTour()) {
                waiting = false;
            } else {
                // Example: 59 calm ticks then one busy tick goes back to 0; 60 unbroken calm
                // ticks, three seconds at 20 ticks a second, call show().
                calmTicks = (calm && GuidePrompt.fits()) ? calmTicks + 1 : 0;
                if (calmTicks >= CALM_TICKS) show();
            }
        } else if (showing) {
            if (!GuideOptions.offerTour()) {
                // Turning the offer off while the banner is up is reported as "later", not
                // "skipped".
                later();
            } else if (visible() && ++visibleTicks >= SHOW_TICKS) {
                // Shown long enough: slip away without nagging.
                later();
            }
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // shownAt is left as it is; show() sets it again before it is next read.
        entries = List.of();
        waiting = false;
        showing = false;
        calmNow = false;
        calmTicks = 0;
        visibleTicks = 0;
    }
}

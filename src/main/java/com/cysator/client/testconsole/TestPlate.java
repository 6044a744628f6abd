/*
 * Keeps the latest test plate sent from the server, a tone and a title with its arrival time, in
 * one static field where each arrival replaces the last. Packets enter through receive, show
 * clamps the tone and stores the plate, then pushes a notice when notices are on. accent and seal
 * map the same tone to a colour and a seal, and logging out clears the stored plate.
 */
package com.cysator.client.testconsole;

import com.cysator.client.notify.Notice;
import com.cysator.client.notify.UltraNotices;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.TestPlateS2CPacket;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client half of the test plate: one plate is held at a time, and an arriving plate
 * replaces the prior one. Shown plates are also pushed to the {@link UltraNotices} stack as a
 * {@code test_answer} notice with a tone-coloured accent and seal.
 *
 * <p>Storage is process-static and cleared when the player logs out.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TestPlate {

    /** Notice key for the plate entry. */
    public static final String KEY = "test_answer";

    /** Lifetime of one shown notice. */
    private static final long SHOWN_MS = 4200;
    /** The held plate: its tone, title and the time it arrived. */
    public record Shown(int tone, Component title, long since) {}

    /**
     * Null before any plate arrives and after logout.
     */
    private static Shown last;

    private TestPlate() {}

    /** Packet entry. Tone is 0..3: complete, info, objective, refused. */
    public static void receive(TestPlateS2CPacket msg) {
        show(msg.tone(), msg.title());
    }

    /** Hold a plate (replacing) and enter it in the notice stack. */
    public static void show(int tone, Component title) {
        // Out-of-range tones are clamped: 7 becomes 3 (refused), -2 becomes 0 (complete).
        int meant = Math.max(0, Math.min(3, tone));
        // Stored whether or not notices are on, so last() still reports the plate with notices
        // off.
        last = new Shown(meant, title, Util.m_137550_());
        if (UltraNotices.on()) {
            // SHOWN_MS of 4200 gives each notice a lifetime of 4.2 seconds; the title is shown
            // under a translated tag line.
            UltraNotices.push(Notice.of(KEY, accent(meant), seal(meant),
                            Component.m_237115_("test.cysator.plate.tag"), title)
                    .lasting(SHOWN_MS));
        }
    }

    /** The plate currently held, or null. */
    public static Shown last() {
        return last;
    }

    /** Logging out drops the held plate. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        last = null;
    }

    /** Accent colour per tone — complete green, objective amber, refused red, info blue. */
    public static int accent(int tone) {
        // Plain RGB without alpha; tone 1 and any unclamped value fall to the default blue.
        return switch (tone) {
            case 0 -> 0x4CDB8D;
            case 2 -> 0xFFD35A;
            case 3 -> 0xFF6D6D;
            default -> 0x58B3FF;
        };
    }

    /** Seal per tone. */
    public static UltraUi.Seal seal(int tone) {
        // Same tone mapping as accent, so the colour and the seal always agree; unknown tones get
        // INFO.
        return switch (tone) {
            case 0 -> UltraUi.Seal.COMPLETE;
            case 2 -> UltraUi.Seal.OBJECTIVE;
            case 3 -> UltraUi.Seal.REFUSED;
            default -> UltraUi.Seal.INFO;
        };
    }
}

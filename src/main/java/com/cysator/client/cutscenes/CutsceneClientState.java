/*
 * Caches the per-scene style numbers the server last reported in a fixed array of five slots, plus
 * a flag saying whether any report has been taken since the last forget. receive copies a packet's
 * modes in, then either rebuilds an already open settings page or opens one when the packet asks
 * for it. set writes one slot ahead of the server's echo. forget clears only the flag, so the
 * stored numbers stay until they are overwritten.
 */
package com.cysator.client.cutscenes;

import com.cysator.net.CutsceneStateS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * What the server last reported for each cut-scene: which style is set. Kept on
 * the client so the settings screen knows what to show.
 */
@OnlyIn(Dist.CLIENT)
public final class CutsceneClientState {

    private static final int[] MODES = new int[5];
    private static boolean known = false;

    private CutsceneClientState() {
    }

    /** A fresh report arrived from the server. */
    public static void receive(CutsceneStateS2CPacket pkt) {
        int[] in = pkt.modes();
        // Copies only as many entries as both arrays hold: a shorter packet leaves the later slots
        // at their old values, and a longer one has its extra entries ignored.
        System.arraycopy(in, 0, MODES, 0, Math.min(MODES.length, in.length));
        known = true;
        Minecraft mc = Minecraft.m_91087_();
        Screen open = mc.f_91080_;
        if (open instanceof CutsceneSettingsScreen page) {
            page.refresh();
        } else if (pkt.open()) {
            // A chat screen is not kept as the page's parent, so closing the page leaves no screen
            // rather than returning to chat.
            mc.m_91152_(new CutsceneSettingsScreen(open instanceof ChatScreen ? null : open));
        }
    }

    /** Has the server reported since the state was last forgotten? */
    public static boolean known() {
        return known;
    }

    /** The style configured for {@code scene}, or 0 for an unknown scene. */
    public static int mode(int scene) {
        return scene >= 0 && scene < MODES.length ? MODES[scene] : 0;
    }

    /** Marks the state as unknown until the next report. */
    public static void forget() {
        known = false;
    }

    /** Applies a style immediately, before the server echoes it back. */
    public static void set(int scene, int mode) {
        // Out-of-range scenes are ignored and leave the known flag unchanged.
        if (scene >= 0 && scene < MODES.length) {
            MODES[scene] = mode;
            known = true;
        }
    }
}

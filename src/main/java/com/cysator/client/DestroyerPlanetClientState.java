/*
 * Mirrors a locked or unlocked flag onto the local player as a tag: the first branch adds it, the
 * second removes it. When no player exists yet the call does nothing and is not remembered, so the
 * state must be applied again later.
 */
package com.cysator.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side state of the Beerus planet: adds or removes a marker tag on the local player.
 */
public final class DestroyerPlanetClientState {

    private static final String SHAKE_TAG = "cysator.beerus_planet_unlocked";

    private DestroyerPlanetClientState() {}

    /** Applies the unlocked/locked state to the local player. No-op when no player exists. */
    public static void apply(boolean unlocked) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        if (unlocked) {
            player.m_20049_(SHAKE_TAG);
        } else {
            player.m_20137_(SHAKE_TAG);
        }
    }
}

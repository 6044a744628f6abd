/*
 * Helpers for portraits and form text. skinOf looks a UUID up through the current connection, draw
 * paints that skin's face or falls back to a drawn silhouette, and form turns transformation keys
 * into display words through translations.
 */
package com.cysator.arena.v2.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * A player's skin face by UUID, a silhouette when it is not known, and readable form names.
 */
final class Heads {

    private Heads() {}

    /** The skin a player actually wears, or null if they are not in the tab list. */
    static ResourceLocation skinOf(UUID id) {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // With no connection or no id, the result is null, so draw falls back to the silhouette.
        if (connection == null || id == null) return null;
        PlayerInfo info = connection.m_104949_(id);
        return info == null ? null : info.m_105337_();
    }

    /** Paint the player's face, or a muted silhouette when their skin is not to hand. */
    static void draw(GuiGraphics g, UUID id, int x, int y, int size) {
        ResourceLocation skin = skinOf(id);
        if (skin != null) PlayerFaceRenderer.m_280354_(g, skin, x, y, size);
        else silhouette(g, x, y, size);
    }

    /** An anonymous head-and-shoulders shape, so an empty seat is a place instead of a hole. */
    static void silhouette(GuiGraphics g, int x, int y, int size) {
        g.m_280509_(x, y, x + size, y + size, 0xFF141828);
        int c = x + size / 2;
        // For size 32: a dark 32×32 square, a head 12 wide from y + 4 to y + 20, and shoulders
        // from x + 2 to x + 30, y + 22 to y + 30.
        g.m_280509_(c - size / 5, y + size / 8, c + size / 5, y + size / 8 + size / 2, 0xFF384664);
        g.m_280509_(x + 2, y + size / 8 + size / 2 + 2, x + size - 2, y + size - 2, 0xFF384664);
    }

    /** A transformation key made readable: "Base" when empty, plus the stack when there is one. */
    static String form(String formKey, String stackKey) {
        // Both keys must be non-null; two empty keys give "Base", and an empty stack key leaves
        // out the " + " part.
        String form = formKey.isEmpty() ? "Base" : word(formKey);
        return stackKey.isEmpty() ? form : form + " + " + word(stackKey);
    }

    /** The translation of a key, or its last dotted segment when it has none. */
    private static String word(String key) {
        if (I18n.m_118936_(key)) return I18n.m_118938_(key);
        int dot = key.lastIndexOf('.');
        // An untranslated key such as "mod.form.super" becomes "super"; a key with no dot is
        // returned whole.
        return dot < 0 ? key : key.substring(dot + 1);
    }
}

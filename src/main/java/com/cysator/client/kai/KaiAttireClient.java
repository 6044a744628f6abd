/*
 * Tracks which players wear the Kai coat and in which dye, from server packets, and builds a
 * recoloured trims texture on demand. accept() writes into a concurrent map that worn() reads, and
 * logout clears the map. trims() calls make() at most once, and the tried flag is never reset.
 * make() reads the angel texture, maps each visible pixel's brightness onto a three-colour
 * gradient and registers the result as a dynamic texture. If building fails, trims() returns the
 * angel's own texture.
 */
package com.cysator.client.kai;

import com.cysator.client.AngelAttireClient;
import com.cysator.net.KaiAttireS2CPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side record of who wears the Kai coat, and in which colour. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class KaiAttireClient {
    /** The dye layer reuses the angel attire's colour texture. */
    public static final ResourceLocation COLOR = AngelAttireClient.COLOR;

    /**
     * Player id to RGB dye, held in a concurrent map so that puts from accept() and reads from
     * worn() need no locking.
     */
    private static final Map<UUID, Integer> WORN = new ConcurrentHashMap<>();

    private KaiAttireClient() {}

    public static void accept(KaiAttireS2CPacket pkt) {
        // A worn packet replaces any earlier colour; an unworn one removes the entry, so worn()
        // gives -1 again.
        if (pkt.worn()) WORN.put(pkt.player(), pkt.rgb());
        else WORN.remove(pkt.player());
    }

    /** The dye they're wearing, or -1 if none. */
    public static int worn(UUID player) {
        Integer rgb = WORN.get(player);
        return rgb == null ? -1 : rgb;
    }

    // ---- Trims ---------------------------------------------------------------

    /** The recoloured trims texture, built lazily, once. */
    private static ResourceLocation trims;
    /**
     * Set before make() runs, so a failed build is never retried; logout does not reset it.
     */
    private static boolean tried;

    /** The trims texture, falling back to the angel's own texture if it couldn't be built. */
    public static ResourceLocation trims() {
        if (trims == null && !tried) {
            tried = true;
            trims = make();
        }
        return trims == null ? AngelAttireClient.FIXED : trims;
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel: t 0 gives a and t 1 gives b, and
     * mix(0x000000, 0xFFFFFF, 0.5f) gives 0x808080 because 127.5 rounds to 128.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) * (1f - t) + ((b >> 16) & 0xFF) * t);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1f - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Recolours the angel's texture along a three-stop gradient by luminance, keeping its alpha. */
    private static ResourceLocation make() {
        // Any exception or LinkageError while reading or building makes make() return null.
        try {
            Resource original = Minecraft.m_91087_().m_91098_().m_215593_(AngelAttireClient.FIXED);
            NativeImage img;
            try (InputStream in = original.m_215507_()) {
                img = NativeImage.m_85058_(in);
            }
            final int deep = 0x3A2A5E, mid = 0xE3A08C, glow = 0xFFF1E6;
            for (int y = 0; y < img.m_85084_(); y++) {
                for (int x = 0; x < img.m_84982_(); x++) {
                    // Pixels are read as ABGR, with red in the low byte and blue in bits 16 to 23;
                    // fully transparent pixels are skipped.
                    int abgr = img.m_84985_(x, y);
                    int a = abgr >>> 24;
                    if (a == 0) continue;
                    int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                    // The weighted brightness runs from 0 to 1. Below 0.5 it blends deep toward
                    // mid, and from 0.5 up it blends mid toward glow, so 0.25 lands halfway
                    // between deep and mid.
                    float lum = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
                    int col = lum < 0.5f ? mix(deep, mid, lum * 2f) : mix(mid, glow, (lum - 0.5f) * 2f);
                    // The RRGGBB result is repacked as ABGR, with red and blue swapped back, and
                    // keeps the pixel's original alpha.
                    img.m_84988_(x, y, (a << 24) | ((col & 0xFF) << 16) | (((col >> 8) & 0xFF) << 8) | ((col >> 16) & 0xFF));
                }
            }
            // Registered under a fixed name; the returned location is what trims() caches.
            return Minecraft.m_91087_().m_91097_().m_118490_("cysator_kai_coat_trims", new DynamicTexture(img));
        } catch (Exception | LinkageError ignored) {
            return null; /* callers fall back to the angel's texture */
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout forgets all wearers but keeps the built trims texture.
        WORN.clear();
    }
}

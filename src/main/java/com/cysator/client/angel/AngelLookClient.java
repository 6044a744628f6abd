/*
 * Stores per-player look data from AngelLookS2CPacket in a map keyed by UUID and answers drawing
 * questions about it. These are whether a player has a look, which named pieces to draw, and two
 * colours derived from the tint. any and parts also obey the local halo option read through
 * AngelWalk, while light and cloth ignore it.
 */
package com.cysator.client.angel;

import com.cysator.net.AngelLookS2CPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Keeps the Angel's look of each player as the server sent it: how many pieces
 * they wear and the tint, capped to the longest entry of {@link #PARTS}.
 */
@OnlyIn(Dist.CLIENT)
public final class AngelLookClient {

    /** What a player wears: the piece count, and the tint. */
    private record Look(int pieces, int rgb) {
    }

    /**
     * An entry lives until a packet with zero or fewer pieces arrives or clear runs on logout; a
     * new packet for the same player replaces the old entry.
     */
    private static final Map<UUID, Look> LOOKS = new ConcurrentHashMap<>();

    /** The pieces drawn for each piece count. */
    private static final String[][] PARTS = {
            {},
            {"halo_ring"},
            {"halo_ring", "sash"},
            {"halo_disc", "sash"},
            {"halo_disc", "sash", "diadem"},
    };

    private AngelLookClient() {
    }

    /** From {@link AngelLookS2CPacket}; {@code 0} pieces or fewer removes the look. */
    public static void accept(AngelLookS2CPacket packet) {
        if (packet.pieces() <= 0) {
            LOOKS.remove(packet.player());
        } else {
            // Counts above the table are capped: 9 pieces is stored as 4 and draws halo_disc, sash
            // and diadem. The tint is kept exactly as sent.
            LOOKS.put(packet.player(), new Look(Math.min(PARTS.length - 1, packet.pieces()), packet.rgb()));
        }
    }

    public static void clear() {
        LOOKS.clear();
    }

    public static boolean any(UUID player) {
        return enabled() && LOOKS.containsKey(player);
    }

    /** The pieces this player's look is made of, in order, ready to draw. */
    public static String[] parts(UUID player) {
        Look look = enabled() ? LOOKS.get(player) : null;
        // With the option off or no entry, the empty row 0 is returned, so callers can always
        // iterate the result without a null check.
        return look == null ? PARTS[0] : PARTS[look.pieces()];
    }

    /** The tint moved 60% of the way towards white; white without a look. */
    public static int light(UUID player) {
        Look look = LOOKS.get(player);
        if (look == null) {
            return 0xFFFFFF;
        }
        int r = (look.rgb() >> 16) & 255;
        int g = (look.rgb() >> 8) & 255;
        int b = look.rgb() & 255;
        // Each channel becomes c + (255 - c) * 6 / 10 in integer arithmetic; a red of 100 gives
        // 100 + 930 / 10 = 193.
        return (Math.min(255, r + (255 - r) * 6 / 10) << 16)
                | (Math.min(255, g + (255 - g) * 6 / 10) << 8)
                | Math.min(255, b + (255 - b) * 6 / 10);
    }

    /** The tint as sent, or a default colour without a look. */
    public static int cloth(UUID player) {
        Look look = LOOKS.get(player);
        return look == null ? 0x7A2236 : look.rgb();
    }

    /** The local halo switch. */
    public static boolean enabled() {
        return AngelWalk.optionOn();
    }

    public static boolean localHas() {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike any, this ignores the halo option and only checks whether the local player has an
        // entry.
        return mc.f_91074_ != null && LOOKS.containsKey(mc.f_91074_.m_20148_());
    }
}

/*
 * Carries the conquest state from the server to the client HUD as one flat record. encode writes
 * every component in declaration order, and the buffer constructor reads them back in that same
 * order. Both must change together, or every later field is read from the wrong bytes. Strings
 * pass through cut on the way out, so a null string arrives as an empty one and no string is
 * longer than MAX. handle does nothing on the server and gives the whole record to
 * ConquestHud.receive on the client.
 */
package com.cysator.net;

import com.cysator.client.conquest.ConquestHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The server's description of the conquest, shown on the client's HUD. */
public record ConquestS2CPacket(int phase, long planet, String world, int tier, int universe,
                                int faction, int band, boolean liberation, int step, int steps,
                                int plan, int act, int objective, int progress, int goal,
                                int wave, int waves, int seconds, int champion, String championType,
                                String championTitle, int championHealth, int flags, int reward,
                                int alignment, int status, String holder, int colour) {
    /**
     * Each code is a distinct int from 0 to 16. Nothing in this record reads them, so their
     * meaning is set by the code that builds the record and by ConquestHud.
     */
    public static final int BEGIN = 0, ACT = 1, UPDATE = 2, WAVE = 3, CHAMPION = 4, SHIELD_DOWN = 5,
            REINFORCED = 6, SURGE = 7, CLAIM = 8, WON = 9, HALTED = 10, RESUMED = 11, CLEAR = 12,
            SITE_DOWN = 13, TURN = 14, TURNED = 15, CHALLENGER = 16;
    /**
     * Each flag is its own bit, so several can share one int. For example, FLAG_SHIELDED |
     * FLAG_SURGED gives 1 + 8 = 9, and either can still be tested alone with a bitwise AND.
     */
    public static final int FLAG_SHIELDED = 1;
    public static final int FLAG_AWAY = 2;
    public static final int FLAG_CALLED = 4;
    public static final int FLAG_SURGED = 8;
    public static final int FLAG_PLANTING = 16;
    public static final int FLAG_PREVIEW = 32;
    /**
     * One length limit is shared by cut when writing and by the reader for world, championType,
     * championTitle and holder, so both sides agree on the longest string.
     */
    private static final int MAX = 64;

    public ConquestS2CPacket(FriendlyByteBuf buffer) {
        // The argument order must match encode exactly, including the long for planet, the boolean
        // for liberation and the trailing int for colour.
        this(buffer.m_130242_(), buffer.readLong(), buffer.m_130136_(MAX),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX),
                buffer.m_130136_(MAX), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(MAX), buffer.readInt());
    }

    /**
     * Null becomes an empty string, and anything longer than MAX is trimmed, so a 70-character
     * title goes out as its first 64 characters.
     */
    private static String cut(String value) {
        return value == null ? "" : value.length() > MAX ? value.substring(0, MAX) : value;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(phase);
        buffer.writeLong(planet);
        buffer.m_130072_(cut(world), MAX);
        buffer.m_130130_(tier);
        buffer.m_130130_(universe);
        buffer.m_130130_(faction);
        buffer.m_130130_(band);
        buffer.writeBoolean(liberation);
        buffer.m_130130_(step);
        buffer.m_130130_(steps);
        buffer.m_130130_(plan);
        buffer.m_130130_(act);
        buffer.m_130130_(objective);
        buffer.m_130130_(progress);
        buffer.m_130130_(goal);
        buffer.m_130130_(wave);
        buffer.m_130130_(waves);
        buffer.m_130130_(seconds);
        buffer.m_130130_(champion);
        buffer.m_130072_(cut(championType), MAX);
        buffer.m_130072_(cut(championTitle), MAX);
        buffer.m_130130_(championHealth);
        buffer.m_130130_(flags);
        buffer.m_130130_(reward);
        buffer.m_130130_(alignment);
        buffer.m_130130_(status);
        buffer.m_130072_(cut(holder), MAX);
        // colour is written with writeInt and read with readInt, the last value in both orders.
        buffer.writeInt(colour);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier means ConquestHud is only reached when running on the client, so a
        // server never touches that class.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ConquestHud.receive(this));
    }
}

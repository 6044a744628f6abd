/*
 * Carries the full state of a chamber climb to GodChamberScreen.receive on the client. It holds
 * whether god ki and the trial are open to the player, a list of requirements with met flags, the
 * attempts and best wave, the current run counters, the drill settings, a per-foe TP list, an
 * optional message, and place, which says whether the god chamber or the time chamber is meant.
 * Both lists are written as a count followed by their items, and the message as a presence flag
 * followed by the component, so the reader must keep exactly the field order of encode.
 */
package com.cysator.net;

import com.cysator.client.GodChamberScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GodChamberStateS2CPacket(boolean godKi, boolean trialAllowed,
                                        List<Requirement> requirements,
                                        int attempts, int bestWave, boolean running,
                                        int runMode, int wave, int waves,
                                        int alive, int perWave, int cleared,
                                        int drillStage, int drillWaves,
                                        int drillPerWave, int drillPower,
                                        long[] tpPerFoe,
                                        boolean open, Component message, int place) {

    /** Which climb this is about. */
    public static final int PLACE_GOD_CHAMBER = 0;
    /**
     * Values for place.
     */
    public static final int PLACE_TIME_CHAMBER = 1;

    public record Requirement(Component text, boolean met) {}

    /**
     * Java evaluates constructor arguments left to right, so each read here happens in the order
     * encode wrote the fields; the message is read only when the flag before it is true, and
     * otherwise it is null.
     */
    public GodChamberStateS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readBoolean(), readRequirements(buf),
                buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readByte(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                readTp(buf),
                buf.readBoolean(), buf.readBoolean() ? buf.m_130238_() : null,
                buf.m_130242_());
    }

    private static List<Requirement> readRequirements(FriendlyByteBuf buf) {
        // At most 8 requirements are read back; a count of 3 reads three text-and-flag pairs.
        int n = Math.min(8, buf.m_130242_());
        List<Requirement> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new Requirement(buf.m_130238_(), buf.readBoolean()));
        return out;
    }

    private static long[] readTp(FriendlyByteBuf buf) {
        // At most 16 TP values are read back, each with the long read matching the long write in
        // encode.
        int n = Math.min(16, buf.m_130242_());
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = buf.m_130258_();
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(godKi); buf.writeBoolean(trialAllowed);
        buf.m_130130_(requirements.size());
        for (Requirement r : requirements) { buf.m_130083_(r.text()); buf.writeBoolean(r.met()); }
        buf.m_130130_(attempts); buf.m_130130_(bestWave);
        // runMode is written as a single byte, so only its low eight bits reach the client, and
        // they come back signed.
        buf.writeBoolean(running); buf.writeByte(runMode); buf.m_130130_(wave);
        buf.m_130130_(waves); buf.m_130130_(alive); buf.m_130130_(perWave);
        buf.m_130130_(cleared); buf.m_130130_(drillStage); buf.m_130130_(drillWaves);
        buf.m_130130_(drillPerWave); buf.m_130130_(drillPower); buf.m_130130_(tpPerFoe.length);
        for (long v : tpPerFoe) buf.m_130103_(v);
        buf.writeBoolean(open);
        // The presence flag lets a null message arrive as null.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
        buf.m_130130_(place);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GodChamberScreen.receive(this));
    }
}

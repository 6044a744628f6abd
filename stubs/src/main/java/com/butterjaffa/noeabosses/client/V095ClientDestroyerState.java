/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.client), which cannot be had here: the Destroyer path state the client was last sent; an open request opens the path screen. */
package com.butterjaffa.noeabosses.client;

import java.util.concurrent.atomic.AtomicInteger;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerStateS2CPacket;

import net.minecraft.client.Minecraft;

public final class V095ClientDestroyerState {
    /** What the path screen shows; received is false until a state arrived. */
    public record View(int sourceEntityId, DestroyerRank rank, int trainingPoints, int trialsMask, int destructionEnergy,
                       int energyCap, boolean hakaiActive, int trainingCooldownSeconds, String message, boolean received) {
        public static final View EMPTY = new View(-1, DestroyerRank.NONE, 0, 0, 0, 0, false, 0, "", false);
    }

    private static volatile View current = View.EMPTY;
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private V095ClientDestroyerState() {}

    public static View current() { return current; }

    public static int nextSequence() { return SEQUENCE.incrementAndGet(); }

    public static void apply(DestroyerStateS2CPacket packet) {
        current = new View(packet.sourceEntityId(), packet.rank(), packet.trainingPoints(), packet.trialsMask(),
                packet.destructionEnergy(), packet.energyCap(), packet.hakaiActive(), packet.trainingCooldownSeconds(),
                packet.message(), true);
        if (packet.openScreen()) Minecraft.m_91087_().m_91152_(new DestroyerPathScreen());
    }
}

/*
 * Sends a player's cutscene modes and the open state of the menu to the client. The compact
 * constructor always stores a five-element copy of the modes, so a record built here or read from
 * the buffer has the same shape. equals, hashCode and toString are overridden because a record
 * would otherwise compare the array by reference, not by its contents.
 */
package com.cysator.net;

import com.cysator.client.cutscenes.CutsceneClientState;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The player's cutscene modes, and whether the menu is open. */
public record CutsceneStateS2CPacket(int[] modes, boolean open) {
    /**
     * The copy is always five ints long. A short array is padded with zeros, a longer one is cut
     * off, and null gives five zeros. For example, {2, 1} becomes {2, 1, 0, 0, 0}.
     */
    public CutsceneStateS2CPacket {
        int[] copy = new int[5];
        if (modes != null) java.lang.System.arraycopy(modes, 0, copy, 0, java.lang.Math.min(copy.length, modes.length));
        modes = copy;
    }

    public CutsceneStateS2CPacket(FriendlyByteBuf buffer) {
        this(read(buffer), buffer.readBoolean());
    }

    private static int[] read(FriendlyByteBuf buffer) {
        // The count is clamped to the range 0 to 16. The constructor then reduces the result to
        // five modes.
        int count = Math.max(0, Math.min(16, buffer.m_130242_()));
        int[] modes = new int[count];
        for (int i = 0; i < count; i++) modes[i] = buffer.m_130242_();
        return modes;
    }

    public void encode(FriendlyByteBuf buffer) {
        // After the constructor runs, the length written here is always 5.
        buffer.m_130130_(modes.length);
        for (int mode : modes) buffer.m_130130_(mode);
        buffer.writeBoolean(open);
    }

    /** @return whether two states ask for the same thing, open flag included */
    @Override public boolean equals(Object other) {
        // Two states are equal only if the open flags match and the mode arrays have the same
        // contents.
        return other instanceof CutsceneStateS2CPacket packet && open == packet.open
                && Arrays.equals(modes, packet.modes);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(modes) * 31 + (open ? 1 : 0);
    }

    @Override public String toString() {
        return "CutsceneStateS2CPacket" + Arrays.toString(modes) + (open ? " open" : "");
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CutsceneClientState.receive(this));
    }
}

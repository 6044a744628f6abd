/*
 * Sends the bounty tracker's current state to the client as one flat record, either an active
 * objective or the empty readout from none. handle passes it to JournalToasts.track. The buffer
 * constructor reads the eleven fields in the same order encode writes them, so any added field
 * must change both in step.
 */
package com.cysator.net;

import com.cysator.client.journal.JournalToasts;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**     The bounty tracker's single readout, sent to the player.
 *
 *  Carries either "nothing is tracked" or one named objective.
 *
 *  @param active   whether anything is being tracked right now.
 *  @param kind     the kind of bounty being tracked.
 *  @param figure   the figure who posted it.
 *  @param name     the hunted's name.
 *  @param universe the universe the target stands in.
 *  @param x        where it stands, in that world.
 *  @param z        likewise.
 *  @param seconds  the server's time estimate when it sent.
 *  @param world    the world's name, for the line.
 *  @param have     the tally the hunt carries.
 *  @param goal     the tally it answers to.
 */
public record BountyTrackS2CPacket(boolean active, int kind, String figure, String name,
                                   int universe, int x, int z, int seconds, String world,
                                   int have, int goal) {

    public BountyTrackS2CPacket(FriendlyByteBuf buf) {
        // The string limits 32, 48 and 96 match the ones encode passes for figure, name and world.
        // x and z use readInt, not m_130242_ like the other numbers, and each side must keep the
        // same pairing.
        this(buf.readBoolean(), buf.m_130242_(), buf.m_130136_(32), buf.m_130136_(48),
                buf.m_130242_(), buf.readInt(), buf.readInt(), buf.m_130242_(),
                buf.m_130136_(96), buf.m_130242_(), buf.m_130242_());
    }

    /** An inactive readout with every field empty. */
    public static BountyTrackS2CPacket none() {
        // The strings are empty rather than null because encode writes figure, name and world
        // without null checks.
        return new BountyTrackS2CPacket(false, 0, "", "", 0, 0, 0, 0, "", 0, 0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.m_130130_(kind);
        buf.m_130072_(figure, 32);
        buf.m_130072_(name, 48);
        buf.m_130130_(universe);
        buf.writeInt(x);
        buf.writeInt(z);
        buf.m_130130_(seconds);
        buf.m_130072_(world, 96);
        buf.m_130130_(have);
        buf.m_130130_(goal);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> JournalToasts.track(this));
    }
}

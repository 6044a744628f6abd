/*
 * The party settings view that PartySettings.sendState builds: party membership and leadership,
 * the leader's and members' names, follow mode and range, come-along, party pvp, whether to open
 * the screen, and an optional message (null for none). PartySettingsScreen.receive shows it.
 */
package com.cysator.net;

import com.cysator.client.PartySettingsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Writes the party view as a flat sequence: two flags, the leader's name, a counted member list,
 * varint follow mode and range, three flags, then a flagged optional message. The buffer
 * constructor must read fields in exactly the order encode writes them.
 */
public record PartySettingsS2CPacket(boolean inParty, boolean leader, String leaderName,
                                     List<String> members, int mode, int range, boolean comeAlong,
                                     boolean pvp, boolean open, Component message) {

    public PartySettingsS2CPacket(FriendlyByteBuf buf) {
        // The last readBoolean is the presence flag encode writes before the message; false leaves
        // message null without reading a component.
        this(buf.readBoolean(), buf.readBoolean(), buf.m_130277_(), readMembers(buf), buf.m_130242_(),
                buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean() ? buf.m_130238_() : null);
    }

    /**
     * Reads the varint count written by encode, then that many strings; a count of 0 yields an
     * empty list.
     */
    private static List<String> readMembers(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) names.add(buf.m_130277_());
        return names;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(inParty);
        buf.writeBoolean(leader);
        buf.m_130070_(leaderName);
        buf.m_130130_(members.size());
        for (String name : members) buf.m_130070_(name);
        buf.m_130130_(mode);
        buf.m_130130_(range);
        buf.writeBoolean(comeAlong);
        buf.writeBoolean(pvp);
        buf.writeBoolean(open);
        // Writing the flag first means a null message costs one byte and tells the reader whether
        // a component follows.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PartySettingsScreen.receive(this));
    }
}

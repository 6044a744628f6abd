/*
 * Sends the Reading to the client HUD: a tick duration and a list of marks, each an entity int,
 * band, kind and float x, y, z. encode and readMarks walk the marks in the same field order.
 * handle marks the packet handled and forwards it to AngelReadingHud.receive on the client only.
 */
package com.cysator.net;

import com.cysator.client.angel.AngelReadingHud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Reading, pushed to the client HUD: how long it lasts and up to
 * {@link #MOST} marked entities with their positions.
 */
public record AngelReadingS2CPacket(int ticks, List<Mark> marks) {

    public static final int MOST = 32;

    public record Mark(int entity, int band, int kind,
                       float x, float y, float z) {
    }

    public AngelReadingS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), readMarks(buf));
    }

    private static List<Mark> readMarks(FriendlyByteBuf buf) {
        // The count is cut to MOST before the list is sized, so a large count sizes the list at no
        // more than 32.
        int count = Math.min(MOST, buf.m_130242_());
        List<Mark> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new Mark(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(ticks);
        // Marks past MOST are dropped before the count is written; for example, 40 marks send only
        // the first 32, so readMarks' own cut to MOST finds nothing left to cut.
        int count = Math.min(MOST, marks.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Mark mark = marks.get(i);
            buf.m_130130_(mark.entity());
            buf.m_130130_(mark.band());
            buf.m_130130_(mark.kind());
            buf.writeFloat(mark.x());
            buf.writeFloat(mark.y());
            buf.writeFloat(mark.z());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelReadingHud.receive(this));
    }
}

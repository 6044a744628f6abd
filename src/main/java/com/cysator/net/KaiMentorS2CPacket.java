/*
 * Sends one Kai mentor's texts, the current lesson's progress and the player's permissions to the
 * client mentor screen. encode writes the fields in declaration order, with the lesson lines as a
 * count plus entries, and the buffer constructor reads them back in that same order. Unlike the
 * optional why and message fields in the other Kai packets, every Component here is written with
 * no presence flag. handle forwards the record to KaiMentorScreen.receive on the client dist only.
 */
package com.cysator.net;

import com.cysator.client.kai.KaiMentorScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Kai mentor's view for the mentor screen: its texts, the current lesson and the player's own
 * standing with it.
 */
public record KaiMentorS2CPacket(int universe, int rank, boolean own, Component greeting,
                                 Component advice, Component about, Component perkName,
                                 Component perkDesc, int offer, int offerRest, int lesson,
                                 int lessonState, int lessonHave, int lessonGoal,
                                 List<Component> lessonLines, Component drill, Component dutyText,
                                 String dutyId, boolean canTeach, boolean canLeave,
                                 int leaveRestHours) {

    /** Most lesson lines carried. */
    private static final int MOST_LINES = 6;

    /**
     * The argument order mirrors encode exactly, and Java's left-to-right evaluation lines each
     * read up with its write. readLines sits between lessonGoal and drill, just where encode runs
     * its loop.
     */
    public KaiMentorS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130238_(), buf.m_130238_(),
                buf.m_130238_(), buf.m_130238_(), buf.m_130238_(),
                buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                readLines(buf),
                buf.m_130238_(), buf.m_130238_(),
                buf.m_130136_(24), buf.readBoolean(), buf.readBoolean(), buf.m_130242_());
    }

    private static List<Component> readLines(FriendlyByteBuf buf) {
        // Caps at MOST_LINES, so a count of 9 still reads only 6 lines. encode never sends more
        // than 6.
        int count = Math.min(MOST_LINES, buf.m_130242_());
        List<Component> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buf.m_130238_());
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(universe);
        buf.m_130130_(rank);
        buf.writeBoolean(own);
        buf.m_130083_(greeting);
        buf.m_130083_(advice);
        buf.m_130083_(about);
        buf.m_130083_(perkName);
        buf.m_130083_(perkDesc);
        buf.m_130130_(offer);
        buf.m_130130_(offerRest);
        buf.m_130130_(lesson);
        buf.m_130130_(lessonState);
        buf.m_130130_(lessonHave);
        buf.m_130130_(lessonGoal);
        // The count and the loop both use the capped size, so with 9 lines only the first 6 are
        // sent and the count says 6.
        buf.m_130130_(Math.min(MOST_LINES, lessonLines.size()));
        for (int i = 0; i < Math.min(MOST_LINES, lessonLines.size()); i++) {
            buf.m_130083_(lessonLines.get(i));
        }
        buf.m_130083_(drill);
        buf.m_130083_(dutyText);
        // dutyId is written with the bound 24, the same bound the constructor uses to read it.
        buf.m_130072_(dutyId, 24);
        buf.writeBoolean(canTeach);
        buf.writeBoolean(canLeave);
        buf.m_130130_(leaveRestHours);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The double supplier keeps KaiMentorScreen out of reach unless the code is running on the
        // client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KaiMentorScreen.receive(this));
    }
}

/*
 * Carries a snapshot of the deeper Kai state from server to client: energy figures, creations,
 * requests, link and ritual timers, lesson progress, and lists of former, mercy, plea, sentence
 * and work entries. encode writes every field in one fixed order, and the FriendlyByteBuf
 * constructor reads them back in exactly that order, so the two must always change together. Each
 * list travels as a count followed by that many entries, and the small read helpers rebuild the
 * entries one at a time. handle hands the decoded record to KaiDeepClient.receive, and does so
 * only on the client.
 */
package com.cysator.net;

import com.cysator.client.kai.KaiDeepClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The deeper Kai state and its mentors, sent to the client. Every list is capped on both the
 * writing and the reading side.
 */
public record KaiDeepS2CPacket(float energy, int cap, float perSecond,
                               int band, int balance, int perk, boolean mentors,
                               List<CreationView> creations, List<RequestView> requests,
                               int streak, int bestStreak, int linkState, String partner,
                               boolean linkActive, int linkRestHours,
                               int ritualLeft, String ritualTarget, boolean awakenedToday,
                               int potentialLeft,
                               int blessRest, int healRest, int messageRest,
                               int[] lessonState, int[] lessonHave, int[] lessonGoal,
                               int leaveRestHours,
                               List<FormerView> former, List<MercyView> mercies,
                               List<PleaView> pleas, List<SentenceView> sentences,
                               List<WorkView> works, boolean admin) {

    /**
     * Shared bound for the creation, former, mercy, plea, sentence and work lists. encode writes
     * at most this many entries and the readers stop at it, so a list of 30 arrives as its first
     * 24.
     */
    private static final int MOST = 24;
    /**
     * One flat view per list entry. The order of each record's components is the order in which
     * its reader pulls fields off the buffer.
     */
    public record RequestView(String id, int have, int target, boolean done, int energy) {}
    public record FormerView(String name, int deeds, int how, int daysAgo) {}
    public record MercyView(String world, String kai, String by, int hoursLeft) {}
    public record PleaView(String world, String kai, int result, int daysAgo) {}
    public record SentenceView(long planet, String world, int secondsLeft, String by) {}
    public record WorkView(String world, int design, int natives, int attitude, int stage,
                           String kai) {}

    /**
     * Relies on Java evaluating constructor arguments left to right, so every read happens in the
     * order encode wrote the fields. Moving one argument shifts every later field. Each helper
     * read in the middle consumes its whole list before the next scalar is read.
     */
    public KaiDeepS2CPacket(FriendlyByteBuf buf) {
        this(buf.readFloat(), buf.m_130242_(), buf.readFloat(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                readCreations(buf), readRequests(buf),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(48),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130136_(48), buf.readBoolean(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                readInts(buf), readInts(buf), readInts(buf), buf.m_130242_(),
                readFormer(buf), readMercies(buf), readPleas(buf), readSentences(buf),
                readWorks(buf), buf.readBoolean());
    }

    private static int[] readInts(FriendlyByteBuf buf) {
        // Reads a count, caps it at 8, then reads that many values. A count of 3 gives a
        // three-element array.
        int count = Math.min(8, buf.m_130242_());
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = buf.m_130242_();
        return out;
    }

    private static void writeInts(FriendlyByteBuf buf, int[] values) {
        // The length goes first so that readInts knows how many values follow.
        buf.m_130130_(values.length);
        for (int v : values) buf.m_130130_(v);
    }

    /**
     * why may be null, so it is sent behind a presence flag.
     */
    public record CreationView(String id, int rank, int cost, int rest, boolean ready,
                               Component why, boolean favourite, boolean closed, int made) {}

    private static List<CreationView> readCreations(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<CreationView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The why Component is read only when the flag before it is true, and stays null
            // otherwise. This mirrors the flag that encode writes.
            out.add(new CreationView(buf.m_130136_(24), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean(),
                    buf.readBoolean() ? buf.m_130238_() : null,
                    buf.readBoolean(), buf.readBoolean(), buf.m_130242_()));
        }
        return out;
    }

    private static List<RequestView> readRequests(FriendlyByteBuf buf) {
        // Requests use their own cap of 6 instead of MOST, matching the min(6, ...) in encode.
        int count = Math.min(6, buf.m_130242_());
        List<RequestView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new RequestView(buf.m_130136_(24), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.m_130242_()));
        }
        return out;
    }

    private static List<FormerView> readFormer(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<FormerView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new FormerView(buf.m_130136_(32), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_()));
        }
        return out;
    }

    private static List<MercyView> readMercies(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<MercyView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new MercyView(buf.m_130136_(64), buf.m_130136_(32), buf.m_130136_(32),
                    buf.m_130242_()));
        }
        return out;
    }

    private static List<PleaView> readPleas(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<PleaView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new PleaView(buf.m_130136_(64), buf.m_130136_(32), buf.m_130242_(),
                    buf.m_130242_()));
        }
        return out;
    }

    private static List<SentenceView> readSentences(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<SentenceView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The planet id is read as a fixed-width long ahead of the strings, in the same place
            // encode writes it.
            out.add(new SentenceView(buf.readLong(), buf.m_130136_(64), buf.m_130242_(),
                    buf.m_130136_(32)));
        }
        return out;
    }

    private static List<WorkView> readWorks(FriendlyByteBuf buf) {
        int count = Math.min(MOST, buf.m_130242_());
        List<WorkView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            out.add(new WorkView(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130136_(32)));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(energy);
        buf.m_130130_(cap);
        buf.writeFloat(perSecond);
        buf.m_130130_(band);
        buf.m_130130_(balance);
        buf.m_130130_(perk);
        buf.writeBoolean(mentors);
        // The count written is the capped size, and the loop repeats the same cap, so the number
        // of entries always equals the count the reader sees.
        buf.m_130130_(Math.min(MOST, creations.size()));
        for (int i = 0; i < Math.min(MOST, creations.size()); i++) {
            CreationView c = creations.get(i);
            buf.m_130072_(c.id(), 24);
            buf.m_130130_(c.rank()); buf.m_130130_(c.cost());
            buf.m_130130_(c.rest()); buf.writeBoolean(c.ready());
            // Presence flag for the optional why. Without it the reader could not tell whether a
            // Component follows.
            buf.writeBoolean(c.why() != null);
            if (c.why() != null) buf.m_130083_(c.why());
            buf.writeBoolean(c.favourite()); buf.writeBoolean(c.closed());
            buf.m_130130_(c.made());
        }
        // Requests are capped at 6 on both the count and the loop, so 8 requests send a count of 6
        // and the first 6 entries.
        buf.m_130130_(Math.min(6, requests.size()));
        for (int i = 0; i < Math.min(6, requests.size()); i++) {
            RequestView r = requests.get(i);
            buf.m_130072_(r.id(), 24); buf.m_130130_(r.have());
            buf.m_130130_(r.target()); buf.writeBoolean(r.done());
            buf.m_130130_(r.energy());
        }
        buf.m_130130_(streak);
        buf.m_130130_(bestStreak);
        buf.m_130130_(linkState);
        // partner and ritualTarget use the bound 48, the same bound the constructor passes when
        // reading them.
        buf.m_130072_(partner, 48);
        buf.writeBoolean(linkActive);
        buf.m_130130_(linkRestHours);
        buf.m_130130_(ritualLeft);
        buf.m_130072_(ritualTarget, 48);
        buf.writeBoolean(awakenedToday);
        buf.m_130130_(potentialLeft);
        buf.m_130130_(blessRest);
        buf.m_130130_(healRest); buf.m_130130_(messageRest);
        // The three lesson arrays are written back to back, each with its own length prefix, and
        // the constructor reads them in this order.
        writeInts(buf, lessonState); writeInts(buf, lessonHave); writeInts(buf, lessonGoal);
        buf.m_130130_(leaveRestHours);
        buf.m_130130_(Math.min(MOST, former.size()));
        for (int i = 0; i < Math.min(MOST, former.size()); i++) {
            FormerView f = former.get(i);
            buf.m_130072_(f.name(), 32); buf.m_130130_(f.deeds());
            buf.m_130130_(f.how()); buf.m_130130_(f.daysAgo());
        }
        buf.m_130130_(Math.min(MOST, mercies.size()));
        for (int i = 0; i < Math.min(MOST, mercies.size()); i++) {
            MercyView m = mercies.get(i);
            buf.m_130072_(m.world(), 64); buf.m_130072_(m.kai(), 32);
            buf.m_130072_(m.by(), 32);
            buf.m_130130_(m.hoursLeft());
        }
        buf.m_130130_(Math.min(MOST, pleas.size()));
        for (int i = 0; i < Math.min(MOST, pleas.size()); i++) {
            PleaView p = pleas.get(i);
            buf.m_130072_(p.world(), 64);
            buf.m_130072_(p.kai(), 32);
            buf.m_130130_(p.result());
            buf.m_130130_(p.daysAgo());
        }
        buf.m_130130_(Math.min(MOST, sentences.size()));
        for (int i = 0; i < Math.min(MOST, sentences.size()); i++) {
            SentenceView s = sentences.get(i);
            buf.writeLong(s.planet());
            buf.m_130072_(s.world(), 64);
            buf.m_130130_(s.secondsLeft());
            buf.m_130072_(s.by(), 32);
        }
        buf.m_130130_(Math.min(MOST, works.size()));
        for (int i = 0; i < Math.min(MOST, works.size()); i++) {
            WorkView w = works.get(i);
            buf.m_130072_(w.world(), 64);
            buf.m_130130_(w.design()); buf.m_130130_(w.natives());
            buf.m_130130_(w.attitude()); buf.m_130130_(w.stage());
            buf.m_130072_(w.kai(), 32);
        }
        // admin is the last field written and the last constructor argument read.
        buf.writeBoolean(admin);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The nested supplier means KaiDeepClient is only referenced once the client dist is
        // confirmed, so the client class is never touched on a server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KaiDeepClient.receive(this));
    }
}

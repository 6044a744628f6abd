/*
 * Carries the whole Angel career view from server to client as nested records: pages hold entries,
 * and entries hold text lines, objectives and acts. encode walks this tree depth-first, and the
 * buffer constructor, through readPages, reads it back in exactly the same field order, so any
 * added or reordered field must change both. Nullable components go through the paired optional
 * helpers as a presence flag followed by the value. Every list is cut to a MOST_ constant on both
 * sides, and handle passes the result to AngelClient.receiveCareer on the client only.
 */
package com.cysator.net;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.angel.AngelClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Angel career state, server -> client, with every list capped on
 * both ends.
 */
public record AngelCareerS2CPacket(int rank, boolean career, Component next,
                                   List<Page> pages, int focus,
                                   boolean open, Component message) {
    /**
     * Caps on list lengths: encode writes at most this many items, and readPages reads at most
     * this many, so both sides cut at the same point.
     */
    public static final int MOST_PAGES = 8;
    public static final int MOST_ENTRIES = 64;
    public static final int MOST_LINES = 18;
    public static final int MOST_OBJECTIVES = 8;
    public static final int MOST_ACTS = 6;

    /**
     * Tone constants; Entry.tone is sent as a plain int, so these travel only as their numbers.
     */
    public static final int TONE_PLAIN = 0;
    public static final int TONE_GOOD = 1;
    public static final int TONE_WAIT = 2;
    public static final int TONE_BAD = 3;
    public static final int TONE_GOLD = 4;

    /**
     * One page holds its entries plus an optional bar: barLabel and barText may be null, and bar
     * is sent as a raw float.
     */
    public record Page(String id, List<Entry> entries, Component barLabel,
                       float bar, Component barText) {
    }

    /**
     * badge is the only nullable component here; title and every line go straight to m_130083_
     * with no presence flag.
     */
    public record Entry(String id, Component title, Component badge, int tone,
                        boolean locked, List<Component> lines,
                        List<AngelPath.Objective> objectives, List<Act> acts) {
    }

    /**
     * One button on an entry; why may be null and goes through optional, and arg is sent as a raw
     * long.
     */
    public record Act(String id, Component label, boolean accent,
                      boolean enabled, Component why, long arg) {
    }

    /**
     * Reads the fields in encode's order: rank, career, next, the pages, focus, open, message.
     * next and message are read inline as a flag and then a component, the same shape that
     * optional writes.
     */
    public AngelCareerS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean() ? buf.m_130238_() : null,
                readPages(buf), buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean() ? buf.m_130238_() : null);
    }

    /**
     * Reads a flag, then reads a component only if the flag is set; otherwise it returns null.
     * Pairs with the writer below.
     */
    private static Component optional(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130238_() : null;
    }

    /**
     * Writes false for null and stops; otherwise it writes true followed by the component, so the
     * reader knows whether one follows.
     */
    private static void optional(FriendlyByteBuf buf, Component value) {
        buf.writeBoolean(value != null);
        if (value != null) buf.m_130083_(value);
    }

    private static List<Page> readPages(FriendlyByteBuf buf) {
        // When the data came from encode below, the count is already at most MOST_PAGES, so this
        // cut leaves it unchanged and the stream stays aligned.
        int page = Math.min(MOST_PAGES, buf.m_130242_());
        List<Page> out = new ArrayList<>(page);
        for (int p = 0; p < page; p++) {
            // The 24, 48, 16 and 32 length limits below match the ones encode uses for the same
            // fields.
            String id = buf.m_130136_(24);
            int count = Math.min(MOST_ENTRIES, buf.m_130242_());
            List<Entry> entries = new ArrayList<>(count);
            for (int e = 0; e < count; e++) {
                String entryId = buf.m_130136_(48);
                Component title = buf.m_130238_();
                Component badge = optional(buf);
                int tone = buf.m_130242_();
                boolean locked = buf.readBoolean();
                int lineCount = Math.min(MOST_LINES, buf.m_130242_());
                List<Component> lines = new ArrayList<>(lineCount);
                for (int i = 0; i < lineCount; i++)
                    lines.add(buf.m_130238_());
                int objectiveCount = Math.min(MOST_OBJECTIVES,
                        buf.m_130242_());
                List<AngelPath.Objective> objectives =
                        new ArrayList<>(objectiveCount);
                for (int i = 0; i < objectiveCount; i++) {
                    // Objective fields arrive as text, met, progress, the order encode's loop
                    // writes them.
                    objectives.add(new AngelPath.Objective(
                            buf.m_130238_(), buf.readBoolean(),
                            buf.m_130136_(16)));
                }
                int actCount = Math.min(MOST_ACTS, buf.m_130242_());
                List<Act> acts = new ArrayList<>(actCount);
                for (int i = 0; i < actCount; i++) {
                    // Act arguments are read in record order: id, label, accent, enabled, why,
                    // arg.
                    acts.add(new Act(buf.m_130136_(32), buf.m_130238_(),
                            buf.readBoolean(), buf.readBoolean(),
                            optional(buf), buf.readLong()));
                }
                entries.add(new Entry(entryId, title, badge, tone, locked,
                        lines, objectives, acts));
            }
            // The bar fields come after all of the page's entries, so every entry must be fully
            // read before them.
            Component barLabel = optional(buf);
            float bar = buf.readFloat();
            Component barText = optional(buf);
            out.add(new Page(id, entries, barLabel, bar, barText));
        }
        return out;
    }

    /**
     * Mirrors the reading constructor. Each count written is the capped one, so each loop below
     * writes exactly that many items and the reader takes exactly those.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rank);
        buf.writeBoolean(career);
        optional(buf, next);
        // Pages past MOST_PAGES are dropped; for example, 10 pages send only the first 8, and the
        // count written is 8.
        int pageCount = Math.min(MOST_PAGES, pages.size());
        buf.m_130130_(pageCount);
        for (int p = 0; p < pageCount; p++) {
            Page page = pages.get(p);
            buf.m_130072_(page.id(), 24);
            int entryCount = Math.min(MOST_ENTRIES, page.entries().size());
            buf.m_130130_(entryCount);
            for (int e = 0; e < entryCount; e++) {
                Entry entry = page.entries().get(e);
                buf.m_130072_(entry.id(), 48);
                buf.m_130083_(entry.title());
                optional(buf, entry.badge());
                buf.m_130130_(entry.tone());
                buf.writeBoolean(entry.locked());
                int lineCount = Math.min(MOST_LINES, entry.lines().size());
                buf.m_130130_(lineCount);
                for (int i = 0; i < lineCount; i++)
                    buf.m_130083_(entry.lines().get(i));
                int objectiveCount = Math.min(MOST_OBJECTIVES,
                        entry.objectives().size());
                buf.m_130130_(objectiveCount);
                for (int i = 0; i < objectiveCount; i++) {
                    AngelPath.Objective objective = entry.objectives().get(i);
                    buf.m_130083_(objective.text());
                    buf.writeBoolean(objective.met());
                    buf.m_130072_(objective.progress(), 16);
                }
                int actCount = Math.min(MOST_ACTS, entry.acts().size());
                buf.m_130130_(actCount);
                for (int i = 0; i < actCount; i++) {
                    Act act = entry.acts().get(i);
                    buf.m_130072_(act.id(), 32);
                    buf.m_130083_(act.label());
                    buf.writeBoolean(act.accent());
                    buf.writeBoolean(act.enabled());
                    optional(buf, act.why());
                    buf.writeLong(act.arg());
                }
            }
            optional(buf, page.barLabel());
            buf.writeFloat(page.bar());
            optional(buf, page.barText());
        }
        // focus, open and message follow all the pages, which is where the reader takes them.
        buf.m_130130_(focus);
        buf.writeBoolean(open);
        optional(buf, message);
    }

    /**
     * The packet is marked handled at once, and AngelClient.receiveCareer then runs only on the
     * client dist.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelClient.receiveCareer(this));
    }
}

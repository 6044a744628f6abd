/*
 * Ships a snapshot of a player's ladder state to the client: totals, pins, nodes, per-ladder rows
 * with their steps, an optional message and a focus id. The compact constructor turns null strings
 * and lists into empty ones, so encode never meets them. Encode writes fields in exactly the order
 * the buffer constructor reads them. Every list is capped on both sides: 8 pins, MOST_NODES nodes,
 * MOST_LADDERS ladders and 8 steps per ladder. handle gives the decoded snapshot to
 * AscensionClient.receive on the client.
 */
package com.cysator.net;

import com.cysator.client.tree.AscensionClient;
import com.cysator.tree.AscensionNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**     A compact ladder snapshot. Every varlong is clamped non-negative
 * before it is written.
 */
public record AscensionViewS2CPacket(int mode, long points, int ready, long readyTp,
                                      boolean enabled, double scale, String next, List<String> pins,
                                      List<AscensionNode> nodes, List<LadderView> ladders,
                                      Component message, String focus) {
    public static final int OPEN = 0;
    public static final int REFRESH = 1;
    public static final int PINS = 2;
    /**
     * A node list longer than this is cut to its first 700 on encode, and a larger count on the
     * wire is clamped on decode.
     */
    public static final int MOST_NODES = 700;
    public static final int MOST_LADDERS = 128;

    public record StepView(long goal, long tp, int marks, String title, String look) {}

    public record LadderView(String id, int chapter, boolean hidden, long value,
                             int claimed, List<StepView> steps) {}

    public AscensionViewS2CPacket {
        next = next == null ? "" : next;
        focus = focus == null ? "" : focus;
        // List.copyOf detaches the record from the caller's list and makes it unmodifiable. A null
        // element in the given list makes construction throw.
        pins = pins == null ? List.of() : List.copyOf(pins);
        nodes = nodes == null ? List.of() : List.copyOf(nodes);
        ladders = ladders == null ? List.of() : List.copyOf(ladders);
    }

    public AscensionViewS2CPacket(FriendlyByteBuf buf) {
        // These arguments must follow encode field for field. Java evaluates them left to right,
        // which keeps the reads in wire order, and the message is read only after a true flag.
        this(buf.m_130242_(), buf.m_130258_(), buf.m_130242_(), buf.m_130258_(),
                buf.readBoolean(), buf.readDouble(), buf.m_130136_(96), readStrings(buf),
                readNodes(buf), readLadders(buf), buf.readBoolean() ? buf.m_130238_() : null,
                buf.m_130136_(96));
    }

    private static List<String> readStrings(FriendlyByteBuf buf) {
        // Clamping to 0..8 bounds the loop whatever count arrives; for example, a count of 20
        // reads 8 strings and a negative count reads none.
        int count = Math.max(0, Math.min(8, buf.m_130242_()));
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buf.m_130136_(96));
        return out;
    }

    private static List<AscensionNode> readNodes(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(MOST_NODES, buf.m_130242_()));
        List<AscensionNode> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(AscensionNode.decode(buf));
        return out;
    }

    private static List<LadderView> readLadders(FriendlyByteBuf buf) {
        int count = Math.max(0, Math.min(MOST_LADDERS, buf.m_130242_()));
        List<LadderView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = buf.m_130136_(48);
            // Only one byte of chapter goes on the wire, and readByte returns it signed, so values
            // outside -128 to 127 do not survive.
            int chapter = buf.readByte();
            boolean hidden = buf.readBoolean();
            long value = buf.m_130258_();
            int claimed = buf.m_130242_();
            int steps = Math.max(0, Math.min(8, buf.m_130242_()));
            List<StepView> list = new ArrayList<>(steps);
            for (int s = 0; s < steps; s++) {
                list.add(new StepView(buf.m_130258_(), buf.m_130258_(), buf.m_130242_(),
                        buf.m_130136_(48), buf.m_130136_(48)));
            }
            out.add(new LadderView(id, chapter, hidden, value, claimed, list));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        buf.m_130103_(Math.max(0L, points));
        buf.m_130130_(ready);
        buf.m_130103_(Math.max(0L, readyTp));
        buf.writeBoolean(enabled);
        buf.writeDouble(scale);
        buf.m_130072_(next, 96);
        // Both the count and the loop stop at 8, so the count always matches the strings that
        // follow; for example, 10 pins send count 8 and the first 8 pins.
        buf.m_130130_(Math.min(8, pins.size()));
        for (int i = 0; i < pins.size() && i < 8; i++) {
            buf.m_130072_(pins.get(i), 96);
        }
        // Truncating here keeps the written count and the nodes in step, and each node is paired
        // with AscensionNode.decode on the reading side.
        int count = Math.min(MOST_NODES, nodes.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) nodes.get(i).encode(buf);
        int rows = Math.min(MOST_LADDERS, ladders.size());
        buf.m_130130_(rows);
        for (int i = 0; i < rows; i++) {
            LadderView l = ladders.get(i);
            buf.m_130072_(l.id(), 48);
            buf.writeByte(l.chapter());
            buf.writeBoolean(l.hidden());
            buf.m_130103_(Math.max(0L, l.value()));
            buf.m_130130_(l.claimed());
            int steps = Math.min(8, l.steps().size());
            buf.m_130130_(steps);
            for (int s = 0; s < steps; s++) {
                StepView step = l.steps().get(s);
                buf.m_130103_(Math.max(0L, step.goal()));
                buf.m_130103_(Math.max(0L, step.tp()));
                buf.m_130130_(Math.max(0, step.marks()));
                buf.m_130072_(step.title(), 48);
                buf.m_130072_(step.look(), 48);
            }
        }
        // The flag lets message be absent, since the reader reads a component only after seeing
        // true.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
        buf.m_130072_(focus, 96);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AscensionClient.receive(this));
    }
}

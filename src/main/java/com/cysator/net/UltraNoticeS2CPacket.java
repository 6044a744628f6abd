/*
 * Carries one on-screen notice from the server to a single player: a grouping key, an accent int,
 * a seal kind, a heading, a line, up to six chip components, a progress value and a weight. The
 * compact constructor normalises every instance, whether the send helpers build it or it is
 * decoded from the buffer, so encode never sees a null text, an over-long key or an over-long chip
 * list. Decoding reads the fields in the order encode writes them, and handle passes the packet to
 * client code only on the client.
 */
package com.cysator.net;

import com.cysator.client.notify.NoticeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * One inscribed banner for any shared event (server → client).
 * Pure text + colour + an optional progress fraction:
 * no NPC identity crosses the wire.
 * <p>The {@code key} groups notices that belong to the same banner; the
 * {@code seal} tells what kind of notice it is — done, objective, started,
 * failed, invite, refused or plain information.</p>
 */
public record UltraNoticeS2CPacket(String key, int accent, int seal,
                                    Component head, Component line,
                                    List<Component> chips, float progress,
                                    int weight) {

    /**
     * Seal kinds travel as plain ints, and nothing in this record restricts seal to 0–6; both the
     * constructor and the decoder pass any int through.
     */
    public static final int SEAL_COMPLETE = 0;
    public static final int SEAL_OBJECTIVE = 1;
    public static final int SEAL_STARTED = 2;
    public static final int SEAL_FAILED = 3;
    public static final int SEAL_INVITE = 4;
    public static final int SEAL_REFUSED = 5;
    public static final int SEAL_INFO = 6;

    /** The inscription's weight. */
    public static final int LIGHT = 0;
    /**
     * Weight is not checked against these three values either; the short send overload always uses
     * LIGHT.
     */
    public static final int BIG = 1;
    public static final int MOMENT = 2;

    /** Seal colours. */
    public static final int SUCCESS = 0x4CDB8D;
    /**
     * These are hex colour values without an alpha byte; they fit accent, which is written as a
     * full int.
     */
    public static final int PROGRESS = 0x7E8BFF;
    public static final int FAILURE = 0xFF6D6D;
    public static final int INFO = 0x58B3FF;
    public static final int GOLD = 0xFFD35A;
    public static final int QUIET = 0x95A1B8;

    /** The most chips the packet carries. */
    private static final int MOST_CHIPS = 6;

    /**
     * Runs for every construction, decoding included. A null key becomes empty, and a longer key
     * is cut to 64 chars (a 70-char key keeps its first 64), which matches the limit encode writes
     * with. Null texts become the component that m_237119_ returns. The chips are cut to the first
     * six and copied into an unmodifiable list, so later changes to the caller's list never reach
     * the packet.
     */
    public UltraNoticeS2CPacket {
        key = key == null ? "" : (key.length() > 64 ? key.substring(0, 64) : key);
        head = head == null ? Component.m_237119_() : head;
        line = line == null ? Component.m_237119_() : line;
        chips = chips == null ? List.of() : List.copyOf(
                chips.size() > MOST_CHIPS ? chips.subList(0, MOST_CHIPS) : chips);
    }

    /**
     * Reads fields in exactly the order encode writes them: key under the 64 limit, accent, seal,
     * head, line, chips, progress and weight. The compact constructor then normalises the result
     * again.
     */
    public UltraNoticeS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(64), buf.readInt(), buf.m_130242_(),
                buf.m_130238_(), buf.m_130238_(), readChips(buf),
                buf.readFloat(), buf.m_130242_());
    }

    private static List<Component> readChips(FriendlyByteBuf buf) {
        // The count taken from the wire is clamped to 0–6, so a negative or huge value cannot size
        // the list: -3 gives 0 and 100 gives 6.
        int n = Math.max(0, Math.min(MOST_CHIPS, buf.m_130242_()));
        List<Component> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130238_());
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(key, 64);
        buf.writeInt(accent);
        buf.m_130130_(seal);
        buf.m_130083_(head);
        buf.m_130083_(line);
        // The count is written before the chips because readChips reads it first; the constructor
        // has already capped it at six.
        buf.m_130130_(chips.size());
        for (Component chip : chips) buf.m_130083_(chip);
        buf.writeFloat(progress);
        buf.m_130130_(weight);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps NoticeClient from loading unless this runs on the client;
        // consumerMainThread has already placed this call on the game thread.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NoticeClient.receive(this));
    }

    public static void send(ServerPlayer player, String key, int accent, int seal,
                            Component head, Component line) {
        // Short form that sends with LIGHT weight, progress -1 and no chips.
        send(player, key, accent, seal, head, line, LIGHT, -1F);
    }

    /** Sends a notice built from translation keys, so it shows in the
     *  player's own language; {@code args} fill the line's placeholders. */
    public static void tell(ServerPlayer player, String key, int accent,
            int seal, String headKey, String lineKey, Object... args) {
        send(player, key, accent, seal, Component.m_237115_(headKey),
                Component.m_237110_(lineKey, args));
    }

    public static void send(ServerPlayer player, String key, int accent, int seal,
                            Component head, Component line, int weight, float progress,
                            Component... chips) {
        // A null player drops the notice silently instead of failing.
        if (player == null) return;
        // Null varargs become an empty list; the constructor then keeps at most the first six
        // chips.
        UltraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new UltraNoticeS2CPacket(key, accent, seal, head, line,
                        chips == null ? List.of() : List.of(chips), progress, weight));
    }
}

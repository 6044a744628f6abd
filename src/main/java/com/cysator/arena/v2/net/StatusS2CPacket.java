/*
 * Pushes one player's waiting-room view from server to client. It holds where they stand (free,
 * queued, in a lobby or fighting), their level and power, every open pvp lobby as a LobbyRow,
 * their own queue choice, the running fight's description and an optional tournament view. encode
 * and the buffer constructor must list the fields in the same order, and each optional value (own
 * lobby id, tournament) is preceded by a presence flag. handle gives the packet to V2ClientState
 * on the client.
 */
package com.cysator.arena.v2.net;

import com.cysator.arena.v2.CombatSnapshot;
import com.cysator.arena.v2.client.V2ClientState;
import com.cysator.arena.v2.tournament.TournamentView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Waiting-room state for the client.
 */
public record StatusS2CPacket(
        String state, int position, boolean ringBusy,
        int myLevel, long myPower,
        List<LobbyRow> lobbies, UUID myLobbyId, boolean iAmHost,
        String fighterId, String strength, String difficulty,
        String fight,
        /** Null when no tournament is held at all. */
        TournamentView tournament) {

    /**
     * The four values that state takes. V2Network.statusFor picks one per player.
     */
    public static final String FREE = "FREE";
    public static final String QUEUED = "QUEUED";
    public static final String LOBBY = "LOBBY";
    public static final String FIGHTING = "FIGHTING";

    public StatusS2CPacket(FriendlyByteBuf buf) {
        // Constructor argument order, record field order and encode order all agree, so a change
        // to one must be mirrored in the other two.
        this(buf.m_130277_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130258_(),
                readRows(buf), buf.readBoolean() ? buf.m_130259_() : null, buf.readBoolean(),
                buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                buf.m_130277_(),
                buf.readBoolean() ? TournamentView.read(buf) : null);
    }

    private static List<LobbyRow> readRows(FriendlyByteBuf buf) {
        // The rows come as a count followed by that many LobbyRow records.
        int many = buf.m_130242_();
        List<LobbyRow> rows = new ArrayList<>(many);
        for (int i = 0; i < many; i++) rows.add(LobbyRow.read(buf));
        // Unlike the roster lists, this list stays modifiable.
        return rows;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(state);
        buf.m_130130_(position);
        buf.writeBoolean(ringBusy);
        buf.m_130130_(myLevel);
        buf.m_130103_(myPower);
        buf.m_130130_(lobbies.size());
        for (LobbyRow row : lobbies) row.write(buf);
        buf.writeBoolean(myLobbyId != null);
        if (myLobbyId != null) buf.m_130077_(myLobbyId);
        buf.writeBoolean(iAmHost);
        // These four strings are written with no null guard, so they must be non-null; statusFor
        // passes empty strings when there is nothing to show.
        buf.m_130070_(fighterId);
        buf.m_130070_(strength);
        buf.m_130070_(difficulty);
        buf.m_130070_(fight);
        // A null tournament is sent as a false flag and decodes back to null.
        buf.writeBoolean(tournament != null);
        if (tournament != null) tournament.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> V2ClientState.accept(this)));
        context.setPacketHandled(true);
    }

    /** One open pvp lobby, already reduced to what the screen shows — no live world objects. */
    public record LobbyRow(UUID id, CombatSnapshot host, CombatSnapshot guest,
                           boolean hostReady, boolean guestReady) {

        /**
         * The host accessors read straight through the host snapshot.
         */
        public UUID hostId() { return host.id(); }
        public String hostName() { return host.name(); }
        public int hostLevel() { return host.level(); }
        public long hostPower() { return host.battlePower(); }

        /**
         * An open guest seat is a snapshot for which isNobody is true. guestName, guestLevel and
         * guestPower read that snapshot without checking it.
         */
        public boolean hasGuest() { return !guest.isNobody(); }
        /** Null while the seat is open. */
        public UUID guestId() { return hasGuest() ? guest.id() : null; }
        public String guestName() { return guest.name(); }
        public int guestLevel() { return guest.level(); }
        public long guestPower() { return guest.battlePower(); }

        /**
         * The order is id, host, guest, host ready, guest ready, and read must follow it.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            host.write(buf);
            guest.write(buf);
            buf.writeBoolean(hostReady);
            buf.writeBoolean(guestReady);
        }

        static LobbyRow read(FriendlyByteBuf buf) {
            // Left-to-right evaluation reads the host snapshot before the guest's, matching write.
            return new LobbyRow(buf.m_130259_(), CombatSnapshot.read(buf), CombatSnapshot.read(buf),
                    buf.readBoolean(), buf.readBoolean());
        }
    }
}

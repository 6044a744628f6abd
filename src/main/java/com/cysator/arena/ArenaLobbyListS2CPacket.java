/*
 * Carries the lobby board from the server to one client. It holds rows of open lobbies, the
 * members of this player's lobby, and the player's own id, kind, stage, side, host flag, queue
 * place, ring and party flags, and a standing text. The decoding constructor reads fields in
 * exactly the order encode writes them, and handle passes the decoded packet to the client-side
 * state.
 */
package com.cysator.arena;

import com.cysator.client.ArenaLobbyClientState;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The open lobbies at a ring, and where this player stands among them.
 */
public record ArenaLobbyListS2CPacket(List<LobbyView.Row> rows, List<LobbyView.Member> members,
        String myLobbyId, String myKind, String myStage, int mySide, boolean iAmHost,
        int queuePosition, boolean ringBusy, int myLevel, long myPower,
        boolean inParty, boolean fillWithRoster, boolean rosterWatch, String standing) {

    /**
     * Field order and string caps (48, 16, 16, 160) must mirror encode; a mismatch shifts every
     * later field.
     */
    public ArenaLobbyListS2CPacket(FriendlyByteBuf buffer) {
        this(LobbyView.readRows(buffer), LobbyView.readMembers(buffer),
                buffer.m_130136_(48), buffer.m_130136_(16), buffer.m_130136_(16),
                buffer.m_130242_(), buffer.readBoolean(), buffer.m_130242_(),
                buffer.readBoolean(), buffer.m_130242_(), buffer.m_130258_(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.m_130136_(160));
    }

    public void encode(FriendlyByteBuf buffer) {
        LobbyView.writeRows(buffer, rows);
        LobbyView.writeMembers(buffer, members);
        buffer.m_130072_(myLobbyId, 48);
        buffer.m_130072_(myKind, 16);
        buffer.m_130072_(myStage, 16);
        buffer.m_130130_(mySide);
        buffer.writeBoolean(iAmHost);
        buffer.m_130130_(queuePosition);
        buffer.writeBoolean(ringBusy);
        // Negative level and power values are sent as 0.
        buffer.m_130130_(Math.max(0, myLevel));
        buffer.m_130103_(Math.max(0L, myPower));
        buffer.writeBoolean(inParty);
        buffer.writeBoolean(fillWithRoster);
        buffer.writeBoolean(rosterWatch);
        // The sentence names every unready member, so a long one is cut to the cap rather than refused.
        buffer.m_130072_(standing.length() > 160 ? standing.substring(0, 160) : standing, 160);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The client state class is only touched on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenaLobbyClientState.take(this)));
        context.setPacketHandled(true);
    }

    /** Does this player have a lobby of their own to show? */
    public boolean mine() {
        // An empty id string marks a player without a lobby; any non-empty id counts as theirs.
        return !myLobbyId.isEmpty();
    }
}

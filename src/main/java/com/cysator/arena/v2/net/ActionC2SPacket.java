/*
 * Carries one player request from client to server and answers it. The static factories fill only
 * the fields their action uses and blank the rest. encode writes the record in a fixed order that
 * the buffer constructor reads back in the same order. handle runs on the server's work queue,
 * checks organiser actions against the operator level, sends the request to Guard, reports the
 * outcome in chat and then pushes a fresh status to the sender.
 */
package com.cysator.arena.v2.net;

import com.cysator.arena.v2.Guard;
import com.cysator.arena.v2.Queue;
import com.cysator.arena.v2.Strength;
import com.dragonminez.common.quest.Difficulty;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * @param difficulty used by {@link Action#PVE_START}, {@link Action#TOURNAMENT_OPEN}
 *                   and {@link Action#TOURNAMENT_CONFIGURE}.
 * @param ready      used by {@link Action#SET_READY}, {@link Action#TOURNAMENT_OPEN}
 *                   (cpu fill) and {@link Action#TOURNAMENT_CONFIGURE}.
 * @param places     used by the organiser-only {@link Action#TOURNAMENT_OPEN} and
 *                   {@link Action#TOURNAMENT_CONFIGURE}; ignored otherwise.
 */
public record ActionC2SPacket(Action action, String fighterId, String strength, String difficulty,
                              UUID entryId, boolean ready, int places) {

    public enum Action {
        PVE_START, PVP_OPEN, PVP_JOIN, SET_READY, KICK, LEAVE,
        TOURNAMENT_SIGNUP, TOURNAMENT_WITHDRAW,
        /** Organiser (operator): open or re-open the bracket. */
        TOURNAMENT_OPEN, TOURNAMENT_CONFIGURE, TOURNAMENT_REMOVE,
        /** Organiser: close the signup window. */
        TOURNAMENT_DRAW, TOURNAMENT_RESUME, TOURNAMENT_CANCEL;

        /** These need operator permission (level 2) to use. */
        public boolean organiser() {
            // Relies on declaration order: every constant from TOURNAMENT_OPEN onward counts as an
            // organiser action. TOURNAMENT_WITHDRAW (ordinal 7) is open to everyone, while
            // TOURNAMENT_OPEN (ordinal 8) is not, so a new player action must be declared before
            // TOURNAMENT_OPEN or it will demand operator rights.
            return ordinal() >= TOURNAMENT_OPEN.ordinal();
        }
    }

    public static ActionC2SPacket pveStart(String fighterId, Strength strength, Difficulty difficulty) {
        // Strength and difficulty travel as enum names, and the server turns them back into values
        // with Strength.named and Strength.difficultyNamed.
        return new ActionC2SPacket(Action.PVE_START, fighterId,
                strength.name(), difficulty.name(), null, false, 0);
    }

    public static ActionC2SPacket pvpOpen() {
        return plain(Action.PVP_OPEN);
    }

    public static ActionC2SPacket pvpJoin(UUID entryId) {
        // entryId picks the lobby; the handler answers "Which lobby?" instead of calling Guard
        // when it is null.
        return new ActionC2SPacket(Action.PVP_JOIN, "", "", "", entryId, false, 0);
    }

    public static ActionC2SPacket setReady(boolean ready) {
        return new ActionC2SPacket(Action.SET_READY, "", "", "", null, ready, 0);
    }

    public static ActionC2SPacket kick() {
        return plain(Action.KICK);
    }

    public static ActionC2SPacket leave() {
        return plain(Action.LEAVE);
    }

    public static ActionC2SPacket tournamentSignup() {
        return plain(Action.TOURNAMENT_SIGNUP);
    }

    public static ActionC2SPacket tournamentWithdraw() {
        return plain(Action.TOURNAMENT_WITHDRAW);
    }

    /** Organiser-only: open or re-open the bracket, optionally filling free places with cpu fighters. */
    public static ActionC2SPacket tournamentOpen(int places, boolean cpuFill, Difficulty cpuDifficulty) {
        // The ready field carries the cpu fill flag and places carries the place count, which is
        // how the handler reads them for TOURNAMENT_OPEN and TOURNAMENT_CONFIGURE.
        return new ActionC2SPacket(Action.TOURNAMENT_OPEN, "",
                "", cpuDifficulty.name(), null, cpuFill, places);
    }

    /** Organiser-only: change the open tournament's places, cpu fill and cpu difficulty. */
    public static ActionC2SPacket tournamentConfigure(int places, boolean cpuFill, Difficulty cpuDifficulty) {
        return new ActionC2SPacket(Action.TOURNAMENT_CONFIGURE, "",
                "", cpuDifficulty.name(), null, cpuFill, places);
    }

    /** Organiser-only: remove one entrant from the signup list. */
    public static ActionC2SPacket tournamentRemove(UUID entrant) {
        return new ActionC2SPacket(Action.TOURNAMENT_REMOVE, "",
                "", "", entrant, false, 0);
    }

    public static ActionC2SPacket tournamentDraw() {
        return plain(Action.TOURNAMENT_DRAW);
    }

    public static ActionC2SPacket tournamentResume() {
        return plain(Action.TOURNAMENT_RESUME);
    }

    public static ActionC2SPacket tournamentCancel() {
        return plain(Action.TOURNAMENT_CANCEL);
    }

    private static ActionC2SPacket plain(Action action) {
        // Actions without arguments get empty strings, a null id, false and zero, and the handler
        // ignores all of them for these actions.
        return new ActionC2SPacket(action, "", "", "", null, false, 0);
    }

    public ActionC2SPacket(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads follow encode's order exactly: the
        // action, three strings, a presence flag and then the id only if the flag is true, then
        // ready and places.
        this(buf.m_130066_(Action.class), buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                buf.readBoolean() ? buf.m_130259_() : null, buf.readBoolean(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        // A null string is sent as empty, so a decoded packet never holds a null fighterId,
        // strength or difficulty.
        buf.m_130070_(fighterId == null ? "" : fighterId);
        buf.m_130070_(strength == null ? "" : strength);
        buf.m_130070_(difficulty == null ? "" : difficulty);
        // The presence flag lets a null entryId survive the trip: false is written and no id
        // follows.
        buf.writeBoolean(entryId != null);
        if (entryId != null) buf.m_130077_(entryId);
        buf.writeBoolean(ready);
        buf.m_130130_(places);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued onto the server thread, so Guard and the player are touched there and
        // not on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no one to check or answer, so nothing happens.
            if (player == null) return;

            // Organiser actions are checked on the server, whatever the client sent.
            Queue.Result result;
            // A refused organiser action still reaches the chat message and the status push below.
            if (action.organiser() && !player.m_20310_(2)) {
                result = Queue.Result.no("Only an operator organises the tournament.");
            } else {
                // The switch expression must cover every Action, so adding a constant without a
                // case will not compile.
                result = switch (action) {
                    case PVE_START -> Guard.requestPve(player, fighterId,
                            Strength.named(strength), Strength.difficultyNamed(difficulty));
                    case PVP_OPEN -> Guard.openPvp(player);
                    case PVP_JOIN -> entryId == null ? Queue.Result.no("Which lobby?") : Guard.join(player, entryId);
                    case SET_READY -> Guard.setReady(player, ready);
                    case KICK -> Guard.kick(player);
                    case LEAVE -> Guard.leave(player);
                    case TOURNAMENT_SIGNUP -> Guard.tournamentSignup(player);
                    case TOURNAMENT_WITHDRAW -> Guard.tournamentWithdraw(player);
                    // Tournament calls return a Guard.Word, which spoken converts. Only the open
                    // call takes the player; the others take just the server.
                    case TOURNAMENT_OPEN -> spoken(Guard.tournamentOpen(player, places, ready,
                            Strength.difficultyNamed(difficulty)));
                    case TOURNAMENT_CONFIGURE -> spoken(Guard.tournamentConfigure(player.m_20194_(),
                            places, ready, Strength.difficultyNamed(difficulty)));
                    case TOURNAMENT_REMOVE -> entryId == null ? Queue.Result.no("Which entrant?")
                            : spoken(Guard.tournamentRemove(player.m_20194_(), entryId));
                    case TOURNAMENT_DRAW -> spoken(Guard.tournamentClose(player.m_20194_()));
                    case TOURNAMENT_RESUME -> spoken(Guard.tournamentResume(player.m_20194_()));
                    case TOURNAMENT_CANCEL -> spoken(Guard.tournamentCancel(player.m_20194_()));
                };
            }

            // Success shows in gray and refusal in red. The status is pushed after every request,
            // refused ones included, so the client screen matches the server.
            player.m_5661_(Component.m_237113_(result.message())
                    .m_130940_(result.ok() ? ChatFormatting.GRAY : ChatFormatting.RED), false);
            V2Network.sendStatus(player);
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    private static Queue.Result spoken(Guard.Word word) {
        // Maps the Word's ok flag onto yes or no and keeps its text for both outcomes.
        return word.ok() ? Queue.Result.yes(word.text()) : Queue.Result.no(word.text());
    }
}

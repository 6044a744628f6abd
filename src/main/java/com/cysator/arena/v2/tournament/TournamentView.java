/*
 * Carries a tournament snapshot across the network by writing every field into a FriendlyByteBuf
 * and rebuilding it in exactly the same order on the other side. The nested Entrant and
 * PairingView records serialise themselves inside the list loops. read must consume fields in the
 * same sequence write produced them, so adding or reordering a field means changing both methods
 * together. After decoding, entrant and nameOf look up seats by slot number.
 */
package com.cysator.arena.v2.tournament;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A snapshot of a tournament as it is sent over the network.
 *
 * <p>{@code rounds} holds the bracket round by round; each pairing names two
 * slots and the winner.
 */
public record TournamentView(
        String phase,
        List<Entrant> entrants,
        List<List<PairingView>> rounds,
        int mySlot,
        String current,
        String note,
        int places,
        boolean cpuFill,
        String difficulty,
        int humans,
        int cpus,
        String ringLabel) {

    public void write(FriendlyByteBuf buf) {
        buf.m_130070_(phase);
        // Each list's size goes out before its elements so read can size its list and know how
        // many items to consume; rounds nest a second count per round.
        buf.m_130130_(entrants.size());
        for (Entrant e : entrants) e.write(buf);
        buf.m_130130_(rounds.size());
        for (List<PairingView> round : rounds) {
            buf.m_130130_(round.size());
            for (PairingView p : round) p.write(buf);
        }
        // Shifted by one, so a mySlot of -1 goes out as 0 and read's subtraction restores -1.
        buf.m_130130_(mySlot + 1);
        buf.m_130070_(current);
        buf.m_130070_(note);
        buf.m_130130_(places);
        buf.writeBoolean(cpuFill);
        buf.m_130070_(difficulty);
        buf.m_130130_(humans);
        buf.m_130130_(cpus);
        buf.m_130070_(ringLabel);
    }

    public static TournamentView read(FriendlyByteBuf buf) {
        String phase = buf.m_130277_();
        int n = buf.m_130242_();
        List<Entrant> entrants = new ArrayList<>(n);
        for (int i = 0; i < n; i++) entrants.add(Entrant.read(buf));
        int r = buf.m_130242_();
        List<List<PairingView>> rounds = new ArrayList<>(r);
        for (int i = 0; i < r; i++) {
            int m = buf.m_130242_();
            List<PairingView> round = new ArrayList<>(m);
            for (int j = 0; j < m; j++) round.add(PairingView.read(buf));
            rounds.add(round);
        }
        int mySlot = buf.m_130242_() - 1;
        String current = buf.m_130277_();
        String note = buf.m_130277_();
        int places = buf.m_130242_();
        boolean cpuFill = buf.readBoolean();
        String difficulty = buf.m_130277_();
        int humans = buf.m_130242_();
        int cpus = buf.m_130242_();
        String ringLabel = buf.m_130277_();
        return new TournamentView(phase, entrants, rounds, mySlot, current, note,
                places, cpuFill, difficulty, humans, cpus, ringLabel);
    }

    public Entrant entrant(int slot) {
        // Scans in list order and returns the first entrant whose slot matches, or null when none
        // does; cost grows with the entrant count.
        for (Entrant e : entrants) if (e.slot == slot) return e;
        return null;
    }

    public String nameOf(int slot) {
        Entrant e = entrant(slot);
        // A missing slot shows as "-" rather than null.
        return e == null ? "-" : e.name;
    }

    /** One seat in the bracket. */
    public record Entrant(int slot, String name, boolean cpu, boolean out, String outReason, UUID player) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            buf.m_130070_(name);
            buf.writeBoolean(cpu);
            buf.writeBoolean(out);
            buf.m_130070_(outReason);
            // A presence flag precedes the UUID so a null player writes nothing further; read
            // checks the same flag before reading an id.
            buf.writeBoolean(player != null);
            if (player != null) buf.m_130077_(player);
        }

        static Entrant read(FriendlyByteBuf buf) {
            int slot = buf.m_130242_();
            String name = buf.m_130277_();
            boolean cpu = buf.readBoolean();
            boolean out = buf.readBoolean();
            String why = buf.m_130277_();
            UUID player = buf.readBoolean() ? buf.m_130259_() : null;
            return new Entrant(slot, name, cpu, out, why, player);
        }
    }

    /** One bracket match; slots are shifted by two on the wire so negative markers go out as non-negative varints. */
    public record PairingView(int a, int b, int winner, int replays) {
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(a + 2);
            buf.m_130130_(b + 2);
            buf.m_130130_(winner + 2);
            buf.m_130130_(replays);
        }

        static PairingView read(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the four reads happen in wire order a, b,
            // winner, replays; a winner of -1 is sent as 1 and read back as 1 - 2 = -1. Replays
            // are not shifted.
            return new PairingView(buf.m_130242_() - 2, buf.m_130242_() - 2,
                    buf.m_130242_() - 2, buf.m_130242_());
        }
    }
}

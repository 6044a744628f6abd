/*
 * Packs the Kai screen state: rank progress with objectives and unlock lines, duties, deed counts,
 * seat, trial and coat flags, worlds, fighters, and an optional closing message. encode writes
 * each field in a set order and the buffer constructor reads them in that order. Nested lists,
 * such as ranks holding objectives and unlocks, are sent as a count followed by their entries. The
 * readers cap every count, and handle gives the record to KaiScreen.receive on the client only.
 */
package com.cysator.net;

import com.cysator.client.kai.KaiScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A rank path and its duties, worlds and fighters: the Kai screen's state, sent to the client.
 * Texts arrive as ready Components; the why of a locked duty and the closing message are optional.
 */
public record KaiStateS2CPacket(int rank, int universe, int energy, int energyCap, int bond,
                                boolean near, List<RankView> ranks, List<DutyView> duties,
                                int[] deeds, int beans, boolean garden,
                                String seatHolder, boolean seatMine, boolean calmDone,
                                int calmLeft, boolean trialWon, boolean trialRunning,
                                boolean coatUnlocked, boolean coatWorn, int coatRgb,
                                List<WorldView> worlds, List<FighterView> fighters,
                                int guideState, String guideName, int guideLeft,
                                boolean open, Component message) {

    /**
     * One rank objective: its text, whether it is met, and a short progress string.
     */
    public record Obj(Component text, boolean met, String progress) {}
    public record RankView(int number, int status, List<Obj> objectives, List<Component> unlocks) {}
    public record DutyView(String id, int cost, boolean ready, Component why) {}

    private static final int MOST = 48;

    /**
     * Reads run in the argument order below, which must match encode step for step. The final
     * message is read only when its flag is true, and is null otherwise.
     */
    public KaiStateS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.readBoolean(), readRanks(buf), readDuties(buf),
                readDeeds(buf), buf.m_130242_(), buf.readBoolean(), buf.m_130136_(48),
                buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readInt(),
                readWorlds(buf), readFighters(buf),
                buf.m_130242_(), buf.m_130136_(48), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean() ? buf.m_130238_() : null);
    }

    /** Most deed counts read. */
    private static final int MOST_DEEDS = 16;

    private static int[] readDeeds(FriendlyByteBuf buf) {
        // Reads at most MOST_DEEDS counts. A count of 5 gives a five-element array.
        int count = Math.min(MOST_DEEDS, buf.m_130242_());
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = buf.m_130242_();
        return out;
    }

    private static final int MOST_OBJECTIVES = 12;

    private static List<RankView> readRanks(FriendlyByteBuf buf) {
        // Ranks are capped at 12 on read. Each rank nests its own capped objective and unlock
        // lists, which are read in full before the next rank starts.
        int count = Math.min(12, buf.m_130242_());
        List<RankView> ranks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int number = buf.m_130242_();
            int status = buf.m_130242_();
            int objectives = Math.min(MOST_OBJECTIVES, buf.m_130242_());
            List<Obj> list = new ArrayList<>(objectives);
            for (int o = 0; o < objectives; o++) {
                // For each objective the order is text, then the met flag, then the progress
                // string with bound 16.
                list.add(new Obj(buf.m_130238_(), buf.readBoolean(), buf.m_130136_(16)));
            }
            int unlocks = Math.min(12, buf.m_130242_());
            List<Component> lines = new ArrayList<>(unlocks);
            for (int u = 0; u < unlocks; u++) lines.add(buf.m_130238_());
            ranks.add(new RankView(number, status, list, lines));
        }
        return ranks;
    }

    private static List<DutyView> readDuties(FriendlyByteBuf buf) {
        // Duties are capped at 16 on read, and why is read only behind its flag.
        int count = Math.min(16, buf.m_130242_());
        List<DutyView> duties = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            duties.add(new DutyView(buf.m_130136_(16), buf.m_130242_(), buf.readBoolean(),
                    buf.readBoolean() ? buf.m_130238_() : null));
        }
        return duties;
    }

    public record WorldView(long id, String name, int status, int percent, int hours, int cost,
                            int costBase, int minutes, boolean sentenced) {}

    public record FighterView(int entity, String name, int role, boolean guidable, long power,
                              boolean near, float health) {}

    /**
     * encode and the readers share these caps, so worlds and fighters are sent as at most 48
     * entries each.
     */
    private static final int MOST_WORLDS = 48;
    private static final int MOST_FIGHTERS = 48;

    private static List<WorldView> readWorlds(FriendlyByteBuf buf) {
        int count = Math.min(MOST_WORLDS, buf.m_130242_());
        List<WorldView> worlds = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The world id is a fixed-width long and the name has bound 64. Six counts and the
            // sentenced flag follow.
            worlds.add(new WorldView(buf.readLong(), buf.m_130136_(64), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean()));
        }
        return worlds;
    }

    private static List<FighterView> readFighters(FriendlyByteBuf buf) {
        int count = Math.min(MOST_FIGHTERS, buf.m_130242_());
        List<FighterView> fighters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // entity and power are fixed width, as an int and a long, and health is a raw float,
            // all matching the writes in encode.
            fighters.add(new FighterView(buf.readInt(), buf.m_130136_(32), buf.m_130242_(),
                    buf.readBoolean(), buf.readLong(), buf.readBoolean(), buf.readFloat()));
        }
        return fighters;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rank);
        buf.m_130130_(universe);
        buf.m_130130_(energy);
        buf.m_130130_(energyCap);
        buf.m_130130_(bond);
        buf.writeBoolean(near);
        // Ranks, their objectives and their unlocks are written nested, in the shape readRanks
        // expects.
        buf.m_130130_(ranks.size());
        for (RankView rv : ranks) {
            buf.m_130130_(rv.number());
            buf.m_130130_(rv.status());
            buf.m_130130_(rv.objectives().size());
            for (Obj o : rv.objectives()) {
                buf.m_130083_(o.text());
                buf.writeBoolean(o.met());
                buf.m_130072_(o.progress(), 16);
            }
            buf.m_130130_(rv.unlocks().size());
            for (Component u : rv.unlocks()) buf.m_130083_(u);
        }
        buf.m_130130_(duties.size());
        for (DutyView dv : duties) {
            buf.m_130072_(dv.id(), 16);
            buf.m_130130_(dv.cost());
            buf.writeBoolean(dv.ready());
            // Presence flag for the optional why, checked by readDuties before it reads a
            // Component.
            buf.writeBoolean(dv.why() != null);
            if (dv.why() != null) buf.m_130083_(dv.why());
        }
        // Deed counts go as the length followed by the values, matching readDeeds.
        buf.m_130130_(deeds.length);
        for (int v : deeds) buf.m_130130_(v);
        buf.m_130130_(beans);
        buf.writeBoolean(garden);
        buf.m_130072_(seatHolder, 48);
        buf.writeBoolean(seatMine);
        buf.writeBoolean(calmDone);
        buf.m_130130_(calmLeft);
        buf.writeBoolean(trialWon);
        buf.writeBoolean(trialRunning);
        buf.writeBoolean(coatUnlocked);
        buf.writeBoolean(coatWorn);
        // coatRgb is written at fixed width with writeInt and read back with readInt.
        buf.writeInt(coatRgb);
        // The capped count is computed once and used for both the prefix and the loop, so 60
        // worlds send a count of 48 and the first 48 entries.
        int worldCount = Math.min(MOST_WORLDS, worlds.size());
        buf.m_130130_(worldCount);
        for (int i = 0; i < worldCount; i++) {
            WorldView w = worlds.get(i);
            buf.writeLong(w.id());
            buf.m_130072_(w.name(), 64);
            buf.m_130130_(w.status());
            buf.m_130130_(w.percent());
            buf.m_130130_(w.hours());
            buf.m_130130_(w.cost());
            buf.m_130130_(w.costBase());
            buf.m_130130_(w.minutes());
            buf.writeBoolean(w.sentenced());
        }
        int fighterCount = Math.min(MOST_FIGHTERS, fighters.size());
        buf.m_130130_(fighterCount);
        for (int i = 0; i < fighterCount; i++) {
            FighterView f = fighters.get(i);
            buf.writeInt(f.entity());
            buf.m_130072_(f.name(), 32);
            buf.m_130130_(f.role());
            buf.writeBoolean(f.guidable());
            buf.writeLong(f.power());
            buf.writeBoolean(f.near());
            buf.writeFloat(f.health());
        }
        buf.m_130130_(guideState);
        buf.m_130072_(guideName, 48);
        buf.m_130130_(guideLeft);
        buf.writeBoolean(open);
        // Presence flag for the optional message, read back by the ternary at the end of the
        // constructor.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // KaiScreen is referenced only inside the client-only supplier.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KaiScreen.receive(this));
    }
}

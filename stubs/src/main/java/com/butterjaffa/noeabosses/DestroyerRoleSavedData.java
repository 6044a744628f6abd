/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the registry of Destroyer seats (who holds which rank in which universe pool), saved as NBT. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class DestroyerRoleSavedData extends SavedData {
    public static final String NAME = "noeabosses_destroyer_roles";
    public static final int SCHEMA = 1;

    /** One seat: who, under which name, in which pool, at what rank, given by whom and when. */
    public record Assignment(UUID playerId, String lastKnownName, String poolId, DestroyerRank rank, String source,
                             long sinceGameTime) {}

    /** What a change came to: success, or the reason it was refused. */
    public record Result(boolean success, String message) {
        static Result ok() { return new Result(true, ""); }

        static Result no(String why) { return new Result(false, why); }
    }

    private final Map<UUID, Assignment> seats = new LinkedHashMap<>();
    private long revision;
    private int schema = SCHEMA;

    public DestroyerRoleSavedData() {}

    public static DestroyerRoleSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(DestroyerRoleSavedData::load, DestroyerRoleSavedData::new, NAME);
    }

    public long revision() { return revision; }

    public boolean futureSchema() { return schema > SCHEMA; }

    public Collection<Assignment> assignments() { return List.copyOf(seats.values()); }

    public Assignment assignment(UUID player) { return seats.get(player); }

    /** The seats of a pool, highest rank first. */
    public List<Assignment> appointed(String pool) {
        List<Assignment> out = new ArrayList<>();
        for (Assignment a : seats.values()) if (a.poolId().equals(pool) && a.rank() != DestroyerRank.NONE) out.add(a);
        out.sort(Comparator.comparing(Assignment::rank).reversed());
        return out;
    }

    public int count(String pool, DestroyerRank rank) {
        int n = 0;
        for (Assignment a : seats.values()) if (a.poolId().equals(pool) && a.rank() == rank) n++;
        return n;
    }

    /** Seats an unseated player as a candidate. */
    public Result initiate(UUID player, String name, String pool, String source, long now) {
        Assignment had = seats.get(player);
        if (had != null && had.rank() != DestroyerRank.NONE) return Result.no("You already walk the Destroyer path.");
        put(new Assignment(player, name, pool, DestroyerRank.CANDIDATE, source, now));
        return Result.ok();
    }

    /** Puts a player at a rank in a pool whatever they held; NONE removes the seat. */
    public Result force(UUID player, String name, String pool, DestroyerRank rank, String source, long now) {
        if (rank == null || rank == DestroyerRank.NONE) return remove(player, source);
        put(new Assignment(player, name, pool, rank, source, now));
        return Result.ok();
    }

    /** Raises a candidate to apprentice while the pool has room. */
    public Result promoteApprentice(UUID player, int maximum, long now) {
        Assignment had = seats.get(player);
        if (had == null || (had.rank() != DestroyerRank.CANDIDATE && had.rank() != DestroyerRank.APPRENTICE)) {
            return Result.no("Only a candidate can become an apprentice.");
        }
        if (had.rank() == DestroyerRank.APPRENTICE) return Result.ok();
        if (count(had.poolId(), DestroyerRank.APPRENTICE) >= maximum) return Result.no("This universe has no apprentice seat free.");
        put(new Assignment(player, had.lastKnownName(), had.poolId(), DestroyerRank.APPRENTICE, had.source(), now));
        return Result.ok();
    }

    public Result remove(UUID player, String reason) {
        if (seats.remove(player) == null) return Result.no("You hold no seat.");
        revision++;
        m_77762_();
        return Result.ok();
    }

    private void put(Assignment a) {
        seats.put(a.playerId(), a);
        revision++;
        m_77762_();
    }

    public static DestroyerRoleSavedData load(CompoundTag tag) {
        DestroyerRoleSavedData data = new DestroyerRoleSavedData();
        data.schema = tag.m_128441_("Schema") ? tag.m_128451_("Schema") : SCHEMA;
        data.revision = tag.m_128454_("Revision");
        ListTag list = tag.m_128437_("Seats", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            DestroyerRank rank;
            try {
                rank = DestroyerRank.valueOf(t.m_128461_("Rank"));
            } catch (IllegalArgumentException unknown) {
                rank = DestroyerRank.NONE;
            }
            Assignment a = new Assignment(t.m_128342_("Player"), t.m_128461_("Name"), t.m_128461_("Pool"), rank,
                    t.m_128461_("Source"), t.m_128454_("Since"));
            data.seats.put(a.playerId(), a);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Schema", schema);
        tag.m_128356_("Revision", revision);
        ListTag list = new ListTag();
        for (Assignment a : seats.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", a.playerId());
            t.m_128359_("Name", a.lastKnownName());
            t.m_128359_("Pool", a.poolId());
            t.m_128359_("Rank", a.rank().name());
            t.m_128359_("Source", a.source() == null ? "" : a.source());
            t.m_128356_("Since", a.sinceGameTime());
            list.add(t);
        }
        tag.m_128365_("Seats", list);
        return tag;
    }
}

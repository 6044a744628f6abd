/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses.raid), which cannot be had here: the raids under way: one per leader, with its members, boss and difficulty; members are moved to the arena and back. */
package com.butterjaffa.noeabosses.raid;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RaidService {
    /** A raid: its leader, boss, difficulty, members and whether the fight began. */
    public static final class Raid {
        public final UUID leader;
        public final RaidBoss boss;
        public final RaidDifficulty difficulty;
        public final Set<UUID> members = new LinkedHashSet<>();
        public boolean started;

        Raid(UUID leader, RaidBoss boss, RaidDifficulty difficulty) {
            this.leader = leader;
            this.boss = boss;
            this.difficulty = difficulty;
            members.add(leader);
        }
    }

    private static final Map<UUID, Raid> RAIDS = new ConcurrentHashMap<>();
    /** Where each member stood before the arena: the level and the spot. */
    private record Back(ResourceKey<Level> level, Vec3 at) {}

    private static final Map<UUID, Back> RETURN = new ConcurrentHashMap<>();
    /** Players who asked for the raid menu. */
    private static final Set<UUID> MENU = ConcurrentHashMap.newKeySet();

    private RaidService() {}

    public static void open(ServerPlayer player) { MENU.add(player.m_20148_()); }

    public static Raid raidOf(UUID player) {
        for (Raid r : RAIDS.values()) if (r.members.contains(player)) return r;
        return null;
    }

    public static void request(ServerPlayer player, RaidNetwork.Request request) {
        if (player == null || request == null) return;
        UUID me = player.m_20148_();
        switch (request.action()) {
            case CREATE -> {
                if (raidOf(me) != null) return;
                ServerLevel arena = player.f_8924_.m_129880_(RaidArena.KEY);
                if (arena == null) return;
                RAIDS.put(me, new Raid(me, request.boss(), request.difficulty()));
                enter(player, arena);
            }
            case JOIN -> {
                Raid r = request.leader() == null ? null : RAIDS.get(request.leader());
                ServerLevel arena = player.f_8924_.m_129880_(RaidArena.KEY);
                if (r == null || r.started || arena == null || raidOf(me) != null) return;
                r.members.add(me);
                enter(player, arena);
            }
            case START -> {
                Raid r = RAIDS.get(me);
                if (r != null) r.started = true;
            }
            case LEAVE -> {
                Raid r = raidOf(me);
                if (r == null) return;
                r.members.remove(me);
                if (r.members.isEmpty() || r.leader.equals(me)) RAIDS.remove(r.leader);
                Back back = RETURN.remove(me);
                ServerLevel to = back == null ? null : player.f_8924_.m_129880_(back.level());
                if (to == null) to = player.f_8924_.m_129783_();
                Vec3 at = back == null ? new Vec3(0.5, 80.0, 0.5) : back.at();
                player.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
            }
        }
    }

    private static void enter(ServerPlayer player, ServerLevel arena) {
        RETURN.put(player.m_20148_(), new Back(player.m_9236_().m_46472_(), player.m_20182_()));
        player.m_8999_(arena, 0.5, 65.0, 0.5, player.m_146908_(), 0.0F);
    }
}

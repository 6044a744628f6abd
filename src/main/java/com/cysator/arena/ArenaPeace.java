/*
 * Keeps overworld arenas clear of mobs in two ways. beforeSpawn cancels natural and
 * world-generation spawns inside any arena box from ArenaTerrain, widened by MARGIN. tick, every
 * INTERVAL game ticks, discards unwelcome mobs in the same widened area while a player is within
 * NOBODY_WITHIN of it. Both use the same widening, so a mob that arrives another way is removed
 * later.
 */
package com.cysator.arena;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps stray mobs out of the overworld arenas: natural spawns in and around an arena
 * are cancelled, and every 40 ticks unwanted mobs there are removed while a player is near.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ArenaPeace {

    private ArenaPeace() { }

    /**
     * Blocks added on each horizontal side of an arena box; the vertical range is not widened.
     */
    private static final int MARGIN = 8;
    private static final int INTERVAL = 40;
    private static final int NOBODY_WITHIN = 128;

    @SubscribeEvent
    public static void beforeSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        MobSpawnType how = incoming.getSpawnType();
        // Other spawn types are left alone.
        if (how != MobSpawnType.NATURAL && how != MobSpawnType.CHUNK_GENERATION) return;
        ServerLevel level = incoming.getLevel().m_6018_();
        if (level.m_46472_() != Level.f_46428_) return;
        // Box maxima are inclusive, hence the +1. Example: a box from x 100 to 120 cancels spawns
        // with x from 92 up to 129.
        for (BoundingBox box : ArenaTerrain.boxes()) {
            // Within the arena's box, widened sideways by the margin.
            boolean near = incoming.getX() >= box.m_162395_() - MARGIN
                    && incoming.getX() <= box.m_162399_() + 1 + MARGIN
                    && incoming.getZ() >= box.m_162398_() - MARGIN
                    && incoming.getZ() <= box.m_162401_() + 1 + MARGIN
                    && incoming.getY() >= box.m_162396_() && incoming.getY() <= box.m_162400_() + 1;
            if (near) {
                incoming.setSpawnCancelled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        // Runs only at the end phase, only in the overworld, only when the game time is a multiple
        // of 40, and not at all when the level has no players.
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || level.m_46467_() % INTERVAL != 0
                || level.m_6907_().isEmpty()) return;

        for (BoundingBox box : ArenaTerrain.boxes()) {
            AABB area = new AABB(box.m_162395_() - MARGIN, box.m_162396_(), box.m_162398_() - MARGIN,
                    box.m_162399_() + 1 + MARGIN, box.m_162400_() + 1, box.m_162401_() + 1 + MARGIN);

            // Only clear arenas that a player is near.
            if (!anybodyNear(level, area)) continue;

            // Only mobs that unwelcome accepts are discarded.
            for (Mob mob : level.m_6443_(Mob.class, area,
                    ArenaPeace::unwelcome)) {
                mob.m_146870_();
            }
        }
    }

    private static boolean anybodyNear(ServerLevel level, AABB area) {
        // The area is grown by 128 on every axis, so a player up to 128 blocks beyond the widened
        // box counts as near.
        AABB wide = area.m_82400_(NOBODY_WITHIN);
        for (ServerPlayer player : level.m_6907_()) {
            if (wide.m_82393_(player.m_20185_(), player.m_20186_(), player.m_20189_())) return true;
        }
        return false;
    }

    private static boolean unwelcome(Mob mob) {
        // Any of these four checks being true keeps the mob, as does being a tamable animal for
        // which m_21824_ holds.
        if (mob.m_21532_() || mob.m_8023_() || mob.m_8077_() || mob.m_21523_()) {
            return false;
        }

        if (mob instanceof TamableAnimal tame && tame.m_21824_()) {
            return false;
        }

        // Mobs placed as NPCs are kept.
        return mob.getPersistentData().m_128461_("dmz_npc_placement_id").isEmpty();
    }
}

/*
 * Gives both kinds of fighter one interface, so Match can ask any side for its name and its live
 * body without knowing which it is. A player is looked up in the server's player list by UUID. A
 * roster fighter starts without an entity id, and Match replaces it through spawned once its body
 * exists, so body() returns null until then.
 */
package com.cysator.arena.v2;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Who is fighting on a side: a player, or a fighter drawn from the
 * roster by id, whose body is looked up by its entity id once spawned.
 */
public sealed interface Participant {

    /** Display name, whatever the body is. */
    String name(MinecraftServer server);

    /** The live body, or null if it has not spawned / is gone. */
    LivingEntity body(ServerLevel level);

    boolean isPlayer();

    /** A player. */
    record PlayerParticipant(UUID playerId) implements Participant {

        @Override
        public String name(MinecraftServer server) {
            // Falls back to a generic name when the server is null or the player is offline, so
            // messages still read sensibly.
            ServerPlayer p = server == null ? null
                    : server.m_6846_().m_11259_(playerId);
            return p == null ? "a player" : p.m_36316_().getName();
        }

        @Override
        public LivingEntity body(ServerLevel level) {
            // Looks the player up through the level's server, so an offline player yields null,
            // which whyOut treats as disconnected.
            return level == null || level.m_7654_() == null ? null
                    : level.m_7654_().m_6846_().m_11259_(playerId);
        }

        @Override
        public boolean isPlayer() {
            return true;
        }
    }

    /** An NPC drawn from the roster by id. */
    record RosterParticipant(String fighterId, UUID entityId) implements Participant {

        @Override
        public String name(MinecraftServer server) {
            return Fighters.nameOf(fighterId);
        }

        @Override
        public LivingEntity body(ServerLevel level) {
            if (level == null || entityId == null) {
                return null;
            }
            // Returns null when the entity is gone or is not a living entity.
            return level.m_8791_(entityId) instanceof LivingEntity living
                    ? living : null;
        }

        @Override
        public boolean isPlayer() {
            return false;
        }

        /**
         * Returns a new record with the same fighter id and the given entity id; the caller must
         * store the result.
         */
        public RosterParticipant spawned(UUID id) {
            return new RosterParticipant(fighterId, id);
        }
    }
}

/*
 * The ring's rules for a v2 fight. Whether stepping off the ring loses is read from the server's
 * config once per match: one switch for two players, another when a roster fighter is in it. check
 * then judges a standing body each fight tick: out of the ring's level, out of its box, or off the
 * platform onto the grass around it is a ring-out.
 */
package com.cysator.arena.v2;

import com.cysator.form.SparkingServerConfig;
import com.cysator.tournament.TenkaichiRingOutRule;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Ring-out, by the config and by the ground. */
public final class Rules {

    private Rules() {}

    /** Whether this pairing loses by stepping off the ring. */
    public static boolean ringOutFor(Participant first, Participant second) {
        boolean pvp = first != null && first.isPlayer() && second != null && second.isPlayer();
        return pvp ? SparkingServerConfig.ringOutInPvp() : SparkingServerConfig.ringOutInPve();
    }

    /** Why a standing body is out by the ring's rules, or null while it holds. */
    public static String check(Ring ring, ServerLevel level, LivingEntity body, boolean ringOut) {
        if (ring == null || level == null || body == null) return null;
        if (body.m_9236_() != level || !level.m_46472_().equals(ring.level())) return "left the arena";
        if (!ringOut) return null;
        if (!ring.contains(body.m_20182_())) return "ring out";
        // Only a body standing on something is judged by the ground; one in the air is not out yet.
        if (body.m_20096_() && !TenkaichiRingOutRule.onTheFloor(level, body.m_20183_(), ring.centre())) return "ring out";
        return null;
    }
}

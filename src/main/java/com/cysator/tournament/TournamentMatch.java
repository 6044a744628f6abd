/*
 * Puts one pairing of a v1 tournament into the ring and judges it. begin stands both sides on
 * their marks, players moved there and roster fighters spawned there as bodies of their own, holds
 * the bodies still and starts the countdown; ringTheBell lets them loose. judge looks at the two
 * sides each fight tick: a side is out when it was downed, gave up, lost its body, or, where the
 * ring-out rule is on, left the ring's floor. A roster body carries the tournament and slot it
 * stands for in its persistent data, and the bodies are also remembered by id, so bodyOf finds
 * them again; clear takes a roster body out of the level once its fight is over.
 */
package com.cysator.tournament;

import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.form.SparkingServerConfig;
import com.cysator.sparring.SparringStats;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.registries.ForgeRegistries;

/** Stages, starts and judges the pairing in the ring. */
public final class TournamentMatch {

    /** Persistent-data key a roster body carries: the tournament id and its slot. */
    public static final String BODY = "cysator_tournament_body";

    /** How long the count before the bell lasts. */
    private static final long COUNTDOWN_TICKS = 5 * 20;

    /** The running match: the judge's value for a fight still going. */
    public static final int RUNNING = -2;
    /** Both sides out at once. */
    public static final int DOUBLE_OUT = -3;

    /** Roster bodies by tournament id and slot. */
    private static final Map<String, UUID> BODIES = new ConcurrentHashMap<>();

    private TournamentMatch() {}

    /**
     * Stands the pairing in the ring and starts the count. False, with nothing changed but bodies
     * already cleared, when a side cannot be put in the ring.
     */
    public static boolean begin(TournamentState state, ServerLevel arena) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        if (left == null || right == null) return false;
        BlockPos leftMark = markOf(state, arena, true);
        BlockPos rightMark = markOf(state, arena, false);
        if (leftMark == null || rightMark == null) return false;
        for (TournamentParticipant side : new TournamentParticipant[]{left, right}) {
            if (side.status() == TournamentParticipant.Status.ELIMINATED) return false;
            if (side.isPlayer() && arena.m_7654_().m_6846_().m_11259_(side.playerId()) == null) return false;
        }

        // EVEN builds a roster fighter to the player it faces; between two fighters each keeps its own.
        long strongest = Math.max(strength(left, arena), strength(right, arena));
        // A roster fighter is put in first, so a player is moved only once the other side stands.
        Entity leftBody, rightBody;
        if (left.isPlayer() && !right.isPlayer()) {
            rightBody = place(state, arena, right, rightMark, leftMark, strongest);
            leftBody = rightBody == null ? null : place(state, arena, left, leftMark, rightMark, strongest);
        } else {
            leftBody = place(state, arena, left, leftMark, rightMark, strongest);
            rightBody = leftBody == null ? null : place(state, arena, right, rightMark, leftMark, strongest);
        }
        if (leftBody == null || rightBody == null) {
            clear(left, arena);
            clear(right, arena);
            return false;
        }
        for (TournamentParticipant side : new TournamentParticipant[]{left, right}) {
            side.downed(false);
            side.status(TournamentParticipant.Status.FIGHTING);
        }
        state.phase(TournamentState.Phase.COUNTDOWN);
        state.phaseEndsAt(arena.m_46467_() + COUNTDOWN_TICKS);
        return true;
    }

    /** A player side's true battle power; 0 for a roster fighter. */
    private static long strength(TournamentParticipant side, ServerLevel arena) {
        if (!side.isPlayer()) return 0L;
        ServerPlayer player = arena.m_7654_().m_6846_().m_11259_(side.playerId());
        return player == null ? 0L : BattlePowerApply.trueValue(player);
    }

    /** Puts one side on its mark facing the other; the body, or null when it cannot stand there. */
    private static Entity place(TournamentState state, ServerLevel arena, TournamentParticipant side,
                                BlockPos mark, BlockPos facing, long strongest) {
        float yaw = TournamentSeats.facing(mark, facing);
        if (side.isPlayer()) {
            ServerPlayer player = arena.m_7654_().m_6846_().m_11259_(side.playerId());
            if (player == null) return null;
            WayBack.remember(player);
            player.m_8999_(arena, mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5, yaw, 0F);
            player.m_21153_(player.m_21233_());
            return player;
        }
        Entity old = bodyOf(side, arena);
        if (old != null) old.m_146870_();
        EntityType<?> type = typeOf(side.fighterId());
        if (type == null || !(type.m_20615_(arena) instanceof Mob body)) return null;
        body.m_7678_(mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5, yaw, 0F);
        body.m_5616_(yaw);
        body.m_21530_();
        // Still until the bell.
        body.m_21557_(true);
        body.getPersistentData().m_128359_(BODY, state.id() + "/" + side.slot());
        ArenaSpawnGuard.ours(body);
        if (!arena.m_7967_(body)) return null;
        // The tournament's power decides how strong the fighter stands.
        long own = BattlePower.of(side.fighterId());
        SparringStats.apply(body, state.power().scale(own, strongest > 0 ? strongest : own));
        body.m_21153_(body.m_21233_());
        BODIES.put(state.id() + "/" + side.slot(), body.m_20148_());
        return body;
    }

    /** The roster fighter's entity type, under the mod's namespace or DragonMineZ's. */
    private static EntityType<?> typeOf(String fighter) {
        for (String namespace : new String[]{"cysator", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) return ForgeRegistries.ENTITY_TYPES.getValue(key);
        }
        return null;
    }

    /** The bell: the fight is on, and the roster bodies go for each other. */
    public static void ringTheBell(TournamentState state, ServerLevel arena) {
        state.phase(TournamentState.Phase.FIGHTING);
        state.phaseEndsAt(0L);
        for (TournamentParticipant side : new TournamentParticipant[]{state.left(), state.right()}) {
            if (bodyOf(side, arena) instanceof Mob body) body.m_21557_(false);
        }
        aimAtEachOther(state, arena);
    }

    /**
     * The judge's call: -2 while both sides stand, -3 when both are out at once, otherwise the
     * slot of the side that lost.
     */
    public static int judge(TournamentState state, ServerLevel arena) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        if (left == null || right == null) return DOUBLE_OUT;
        boolean pvp = left.isPlayer() && right.isPlayer();
        boolean ringOut = pvp ? SparkingServerConfig.ringOutInPvp() : SparkingServerConfig.ringOutInPve();
        boolean leftOut = out(state, arena, left, ringOut);
        boolean rightOut = out(state, arena, right, ringOut);
        if (leftOut && rightOut) return DOUBLE_OUT;
        if (leftOut) return left.slot();
        if (rightOut) return right.slot();
        return RUNNING;
    }

    private static boolean out(TournamentState state, ServerLevel arena, TournamentParticipant side, boolean ringOut) {
        if (side.downed() || side.status() == TournamentParticipant.Status.ELIMINATED) return true;
        Entity body = bodyOf(side, arena);
        if (body == null || !body.m_6084_()) return true;
        if (body instanceof LivingEntity living && living.m_21223_() <= 0F) return true;
        if (!ringOut) return false;
        BlockPos at = body.m_20183_();
        if (state.kind() == TournamentState.Kind.TENKAICHI) {
            BoundingBox box = TournamentArena.bounds(arena, state.ringCentre());
            return box != null && (!box.m_71051_(at) || !TenkaichiRingOutRule.onTheFloor(arena, at, state.ringCentre()));
        }
        // The Tournament of Power counts falling off the platform.
        return at.m_123342_() < state.ringCentre().m_123342_() - 2;
    }

    /** The body standing for a side in this level: the player, or the spawned fighter; null if none. */
    public static Entity bodyOf(TournamentParticipant side, ServerLevel level) {
        if (side == null || level == null) return null;
        if (side.isPlayer()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(side.playerId());
            return player != null && player.m_9236_() == level ? player : null;
        }
        for (Map.Entry<String, UUID> body : BODIES.entrySet()) {
            if (!body.getKey().endsWith("/" + side.slot())) continue;
            Entity found = level.m_8791_(body.getValue());
            if (found != null && body.getKey().equals(found.getPersistentData().m_128461_(BODY))
                    && side.fighterId().equals(nameOf(found))) return found;
        }
        return null;
    }

    private static String nameOf(Entity body) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(body.m_6095_());
        return key == null ? "" : key.m_135815_();
    }

    /** Ends a side's part in the ring: a roster body leaves the level; a player stays where he is. */
    public static void clear(TournamentParticipant side, ServerLevel level) {
        if (side == null || side.isPlayer()) return;
        Entity body = bodyOf(side, level);
        if (body != null) {
            BODIES.values().remove(body.m_20148_());
            body.m_146870_();
        }
    }

    /** Turns the two bodies towards each other; a roster body takes the other as its target. */
    public static void aimAtEachOther(TournamentState state, ServerLevel arena) {
        Entity left = bodyOf(state.left(), arena);
        Entity right = bodyOf(state.right(), arena);
        if (left == null || right == null) return;
        face(left, right);
        face(right, left);
    }

    private static void face(Entity body, Entity other) {
        if (!(body instanceof Mob mob)) return;
        float yaw = TournamentSeats.facing(body.m_20183_(), other.m_20183_());
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        if (other instanceof LivingEntity target && mob.m_5448_() != target) mob.m_6710_(target);
    }

    /** The mark a side starts on: left on the first fight spot, right on the second. */
    public static BlockPos markOf(TournamentState state, ServerLevel arena, boolean left) {
        List<BlockPos> spots = TournamentArena.fightSpots(arena, state.ringCentre(), state.kind());
        if (spots.size() < 2) return null;
        return TournamentArena.standing(arena, spots.get(left ? 0 : 1));
    }
}

/*
 * The v2 arena's roster fighters: which are offered (on the Tenkaichi roster, with a body the game
 * can make), what they are called, what a win against them pays, and how one is put in the ring.
 * spawn makes the body, sizes its health and damage to a Budget, marks it as one of the arena's own
 * and as belonging to the match, and keeps it still until the fight starts.
 */
package com.cysator.arena.v2;

import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.RosterRewardPolicy;
import com.cysator.compat.SpawnRollers;
import com.cysator.sparring.SparringStats;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** The roster fighters of the v2 arena. */
public final class Fighters {

    /** Persistent-data key a spawned body carries: the match it fights in. */
    public static final String MATCH = "cysator_v2_match";
    /** Persistent-data key for the body's AI tier. */
    public static final String AI_TIER = "cysator_v2_ai_tier";

    private Fighters() {}

    /** Whether the announcer offers this fighter: on the roster, with a body to make. */
    public static boolean offered(String fighterId) {
        return TenkaichiRoster.contains(fighterId) && exists(fighterId);
    }

    /** Whether the game knows this fighter's body. */
    public static boolean exists(String fighterId) {
        return typeOf(fighterId) != null;
    }

    /** The fighter's name: its family and form from the roster, else its id. */
    public static String nameOf(String fighterId) {
        for (TenkaichiRoster.Era era : TenkaichiRoster.eras()) {
            for (TenkaichiRoster.Family family : era.families()) {
                for (TenkaichiRoster.Branch branch : family.branches()) {
                    if (!branch.id().equals(fighterId)) continue;
                    return family.branches().size() > 1 && !branch.label().isEmpty()
                            ? family.name() + " (" + branch.label() + ")" : family.name();
                }
            }
        }
        return fighterId == null ? "?" : fighterId;
    }

    /** Every fighter on the roster, in roster order. */
    public static Collection<String> roster() {
        return TenkaichiRoster.ids();
    }

    /** The yaw that looks from one spot to the other. */
    public static float facing(BlockPos from, BlockPos towards) {
        double dx = towards.m_123341_() - from.m_123341_();
        double dz = towards.m_123343_() - from.m_123343_();
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /** The training points a player wins against this fighter in this kind of match. */
    public static int reward(String fighterId, Match.Kind kind, Strength strength, Difficulty difficulty) {
        return RosterRewardPolicy.reward(bout(kind), basis(strength), difficulty, Math.max(0L, BattlePower.of(fighterId)));
    }

    /** The same reward, in words. */
    public static String describeReward(String fighterId, Match.Kind kind, Strength strength, Difficulty difficulty) {
        return RosterRewardPolicy.describe(bout(kind), basis(strength), difficulty, Math.max(0L, BattlePower.of(fighterId)));
    }

    private static RosterRewardPolicy.Bout bout(Match.Kind kind) {
        return switch (kind) {
            case PVE_1V1 -> RosterRewardPolicy.Bout.SINGLE;
            case PVP_1V1 -> RosterRewardPolicy.Bout.PVP;
            case TOURNAMENT_1V1 -> RosterRewardPolicy.Bout.TOURNAMENT;
        };
    }

    private static RosterRewardPolicy.Basis basis(Strength strength) {
        return strength == Strength.ORIGINAL ? RosterRewardPolicy.Basis.ORIGINAL : RosterRewardPolicy.Basis.MATCHED;
    }

    /**
     * Puts the fighter's body on its spot, sized to the budget and still until the fight; null
     * when the body cannot be made or the level refuses it.
     */
    public static Mob spawn(ServerLevel level, String fighterId, Budget budget, BlockPos spot, float yaw, MatchId match) {
        EntityType<?> type = typeOf(fighterId);
        if (type == null || !(type.m_20615_(level) instanceof Mob body)) return null;
        body.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0F);
        body.m_5616_(yaw);
        body.m_21530_();
        body.m_21557_(true);
        body.getPersistentData().m_128359_(MATCH, match.value().toString());
        body.getPersistentData().m_128405_(AI_TIER, budget.aiTier());
        // A saga fighter must not transform in the ring.
        if (body instanceof DBSagasEntity saga) {
            saga.setTransformationDisabled(true);
            body.getPersistentData().m_128379_("dmz_quest_no_transform", true);
        }
        ArenaSpawnGuard.ours(body);
        SpawnRollers.exempt(body, "arena");
        if (!level.m_7967_(body)) return null;
        SparringStats.apply(body, budget.health(), budget.melee(), budget.ki());
        body.m_21153_(body.m_21233_());
        return body;
    }

    private static EntityType<?> typeOf(String fighterId) {
        if (fighterId == null || fighterId.isEmpty()) return null;
        for (String namespace : new String[]{"cysator", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighterId);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) return ForgeRegistries.ENTITY_TYPES.getValue(key);
        }
        return null;
    }
}

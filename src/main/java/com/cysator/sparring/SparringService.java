/*
 * Runs each spar from challenge to ending, with one match per player held in RUNNING. request and
 * start check the offer and place the opponent and the player. The player goes either to the
 * Tenkaichi ring's fight spots or to a platform built here. The match is then stored in memory and
 * on the player's persisted tag. The server tick handler holds both fighters through the
 * countdown, then wakes the opponent and ends the match on a win, a loss, a timeout or leaving the
 * area. The lowest-priority damage handler turns a downing blow into a loss. Every ending goes
 * through cleanUp, which undoes start's world changes and sends the player back.
 */
package com.cysator.sparring;

import com.cysator.CysaTor;
import com.cysator.arena.ArenaEvent;
import com.cysator.arena.ArenaLobbies;
import com.cysator.arena.ArenaLobby;
import com.cysator.arena.ArenaSpawnGuard;
import com.cysator.battlepower.BattlePower;
import com.cysator.battlepower.BattlePowerApply;
import com.cysator.battlepower.FoeScale;
import com.cysator.compat.SpawnRollers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.tournament.TournamentArena;
import com.cysator.tournament.TournamentPower;
import com.cysator.tournament.TournamentSeats;
import com.cysator.tournament.TournamentState;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs every spar: spawns the opponent, watches each match until it ends, and
 * cancels the blow that would down a sparring player, ending the spar instead.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SparringService {

    /**
     * Holds at most one match per player, keyed by the player's UUID; isSparring reads it, and
     * every ending path removes the player's entry.
     */
    private static final Map<UUID, SparringMatch> RUNNING = new HashMap<>();

    /** How often, in ticks, our own platform is repaired. */
    private static final int REPAIR_EVERY = 40;
    /**
     * Counts only ticks on which some match is running, because onTick returns before the
     * increment when RUNNING is empty; repairs fall when the count reaches 40, 80, and so on.
     */
    private static int tick;

    /**
     * Key under which the challenging player's UUID is written into the opponent's persistent
     * data.
     */
    public static final String OWNER = "cysator_spar_owner";
    /**
     * Key in the player's persisted tag holding the serialized match; remember writes it at start,
     * forget clears it, and onLogin reads it to unwind a spar cut off by a shutdown.
     */
    private static final String STORED = "cysator_spar_match";

    /** How the opponent of a matched spar is fitted to the player. */
    public static final FoeScale.Spec MATCHED = FoeScale.Spec.of(FoeScale.Grade.DUELLIST);

    private SparringService() {}

    /** Whether a running spar has borrowed the tournament ring at that spot. */
    public static boolean inArena(ServerLevel level, BlockPos ring) {
        // Only a match on a borrowed ring counts, matched on dimension key and exact centre; a
        // match on our own platform never blocks a ring.
        for (SparringMatch match : RUNNING.values()) {
            if (!match.ourPlatform() && match.level() == level.m_46472_()
                    && match.arenaCentre().equals(ring)) return true;
        }
        return false;
    }

    /** Whether this player is already in a fight. */
    public static boolean isSparring(UUID player) {
        return RUNNING.containsKey(player);
    }

    /**
     * The whole of a challenge: at Tenkaichi's ring the player joins a lobby,
     * elsewhere the spar starts on our own platform.
     *
     * Returns a message for the player, or null when there is nothing to tell him.
     */
    public static Component request(ServerPlayer player, String npcId, String fighter, TournamentPower power) {
        ServerLevel server = player.m_284548_();
        // Only the tournament announcer looks for a ring near the player; with any other NPC, or
        // with no ring in reach, the spar starts at once.
        BlockPos next = "tournament_announcer".equals(npcId)
                ? TournamentArena.ringCentre(server, player.m_20183_(), TournamentState.Kind.TENKAICHI)
                : null;
        if (next == null) {
            return start(player, npcId, fighter, power);
        }
        ArenaLobbies lobbies = ArenaLobbies.of(server);
        // With no lobby registry for this level there is nothing to queue in, so the spar starts
        // directly.
        if (lobbies == null) {
            return start(player, npcId, fighter, power);
        }
        // A player waits in one lobby at a time.
        if (lobbies.of(player.m_20148_()) != null) return ArenaEvent.alreadyWaiting(player, lobbies);

        // The lobby records the ring, the challenger, the fighter and the power's name, stamped
        // with the current game time.
        ArenaLobby lobby = ArenaLobby.of(ArenaEvent.keyOf(server, next),
                next.m_121878_(), ArenaLobby.Kind.SPAR, player.m_20148_(),
                fighter, power.name(), 1, server.m_46467_());
        lobby.addFighter(fighter, 1);
        lobbies.add(lobby);

        // ringFree may take the queued lobby up at once, which is why the lobby is looked up again
        // by id before answering.
        ArenaEvent.ringFree(server, next);
        // A lobby that is already gone was taken up straight away.
        return lobbies.byId(lobby.id()) == null ? null : Component.m_237115_("message.cysator.arena.queued");
    }

    /** Starts a spar on a fighter's natural power. */
    public static Component start(ServerPlayer player, String npcId, String fighter) {
        return start(player, npcId, fighter, TournamentPower.EVEN);
    }

    /**
     * Read on the SERVER: the offer arrives over a message and a sender can name any
     * NPC they like.
     *
     * @return a reason this could not start, or null when the fight has begun.
     */
    public static Component start(ServerPlayer player, String npcId, String fighter, TournamentPower power) {
        // The checks run before any world change, so an early refusal leaves nothing to undo.
        if (isSparring(player.m_20148_())) {
            return Component.m_237115_("message.cysator.sparring.busy");
        }

        // Nobody may name a fighter this NPC was not listed with.
        if (!SparringRoster.belongsTo(npcId, fighter)) {
            return Component.m_237115_("message.cysator.sparring.not_offered");
        }

        // The opponent's strength at the chosen power.
        long power_value = power.scale(BattlePower.of(fighter), BattlePowerApply.trueValue(player));

        // No type means the fighter name is registered under neither mod's namespace.
        EntityType<?> type = findType(fighter);
        if (type == null) {
            return Component.m_237110_("message.cysator.sparring.unknown", fighter);
        }

        ServerLevel level = player.m_284548_();

        // Sparring through the tournament announcer borrows the Tenkaichi ring;
        // anywhere else we build our own platform.
        BlockPos fromTenkaichi = "tournament_announcer".equals(npcId)
                ? TournamentArena.ringCentre(level, player.m_20183_(), TournamentState.Kind.TENKAICHI)
                : null;
        // Decides what cleanUp does later: a platform built here is removed, while a borrowed ring
        // is handed back through ringFree.
        final boolean ourPlatform = fromTenkaichi == null;
        BlockPos centre = fromTenkaichi != null ? fromTenkaichi
                : SparringArena.findCentre(level, player);
        if (centre == null) {
            return Component.m_237115_("message.cysator.sparring.no_room");
        }

        // The entity is created before the platform is built, so a fighter that is not a Mob fails
        // with nothing to take down.
        if (!(type.m_20615_(level) instanceof Mob mob)) {
            return Component.m_237110_("message.cysator.sparring.unknown", fighter);
        }

        // Tenkaichi's ring has its own fight spots; our platform uses its fixed pads.
        List<BlockPos> fightSpots = ourPlatform
                ? List.of()
                : TournamentArena.fightSpots(level, centre, TournamentState.Kind.TENKAICHI);
        // Built before the opponent is placed, so it has ground under it on spawning.
        if (ourPlatform) SparringArena.build(level, centre);
        BlockPos playerSpot = fightSpots.size() >= 2
                ? fightSpots.get(0) : SparringArena.playerSpot(centre);
        BlockPos opponentSpot = fightSpots.size() >= 2
                ? fightSpots.get(1) : SparringArena.opponentSpot(centre);

        // Built while the player still stands where he came from, before the teleport further
        // down.
        SparringMatch match = SparringMatch.of(player, mob.m_20148_(), fighter,
                centre, reward(fighter, power), ourPlatform, playerSpot);

        // The opponent faces the player.
        float opponentFacing = TournamentSeats.facing(opponentSpot, playerSpot);
        // The half-block offsets stand the opponent in the middle of the spot's block.
        mob.m_7678_(opponentSpot.m_123341_() + 0.5, opponentSpot.m_123342_(),
                opponentSpot.m_123343_() + 0.5, opponentFacing, 0.0F);
        // Set it outright too: moveTo leaves the head where it already was.
        mob.m_5616_(opponentFacing);
        mob.m_5618_(opponentFacing);
        // Finishes the summoned mob's spawn setup using the local difficulty at its spot.
        mob.m_6518_(level, level.m_6436_(opponentSpot), MobSpawnType.MOB_SUMMONED, null, null);
        // Never despawns mid-fight.
        mob.m_21530_();
        mob.getPersistentData().m_128362_(OWNER, player.m_20148_());

        // Marked as one of our arena spawns.
        ArenaSpawnGuard.ours(mob);
        // Left alone by the spawn rollers.
        SpawnRollers.exempt(mob, "sparring");

        // If the level refuses the entity, only the platform exists yet, so removing it undoes
        // everything.
        if (!level.m_7967_(mob)) {
            if (ourPlatform) SparringArena.remove(level, centre);
            return Component.m_237110_("message.cysator.sparring.unknown", fighter);
        }

        // A matched spar fits the opponent to the player; otherwise, or when the fit
        // fails, the opponent's stats come from its power figure.
        boolean matched = power == TournamentPower.EVEN && SparkingServerConfig.scalingSparring();
        // Fitting runs only after the mob is in the level. For a spar that is not EVEN, or with
        // scaling off, fit is never called, and power_value sets the stats.
        boolean fitted = matched && FoeScale.fit(mob, MATCHED, FoeScale.measure(player), 1, 0.0);
        if (!fitted) {
            SparringStats.apply(mob, power_value);
        }

        // A saga fighter must not transform during a spar.
        if (mob instanceof DBSagasEntity saga) {
            // Both the entity's own switch and the persistent flag are set.
            saga.setTransformationDisabled(true);
            mob.getPersistentData().m_128379_("dmz_quest_no_transform", true);
        }

        // Held without AI until the countdown is over.
        mob.m_21557_(true);
        // Registered and written to the player's tag before he is moved, so a shutdown from here
        // on leaves a record onLogin can unwind.
        RUNNING.put(player.m_20148_(), match);
        remember(player, match);

        player.m_8999_(level, playerSpot.m_123341_() + 0.5, playerSpot.m_123342_(),
                playerSpot.m_123343_() + 0.5, TournamentSeats.facing(playerSpot, opponentSpot), 0.0F);
        // Arrives with no leftover motion and no fall damage.
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_5661_(Component.m_237110_("message.cysator.sparring.begin", mob.m_5446_())
                .m_130940_(ChatFormatting.GOLD), false);
        // Null is how callers tell success from a refusal message.
        return null;
    }

    /**
     * Tries this mod's namespace first, then dragonminez, using the fighter name as the path; the
     * first registered match wins.
     */
    private static EntityType<?> findType(String fighter) {
        for (String namespace : new String[]{"cysator", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /**
     * Computed once in start and kept on the match, so the payout is fixed when the spar begins; a
     * negative power figure is treated as 0.
     */
    public static int reward(String fighter, TournamentPower power) {
        return com.cysator.battlepower.RosterRewardPolicy.reward(
                com.cysator.battlepower.RosterRewardPolicy.Bout.SINGLE,
                basis(power), difficulty(power), Math.max(0, com.cysator.battlepower.BattlePower.of(fighter)));
    }

    /** The same reward described for display. */
    public static String describeReward(String fighter, TournamentPower power) {
        return com.cysator.battlepower.RosterRewardPolicy.describe(
                com.cysator.battlepower.RosterRewardPolicy.Bout.SINGLE,
                basis(power), difficulty(power), Math.max(0, com.cysator.battlepower.BattlePower.of(fighter)));
    }

    /** An even spar is paid as matched, any other power as the original foe. */
    private static com.cysator.battlepower.RosterRewardPolicy.Basis basis(TournamentPower power) {
        return power == TournamentPower.EVEN
                ? com.cysator.battlepower.RosterRewardPolicy.Basis.MATCHED
                : com.cysator.battlepower.RosterRewardPolicy.Basis.ORIGINAL;
    }

    /**
     * EVEN and any other power not named here count as NORMAL.
     */
    private static Difficulty difficulty(TournamentPower power) {
        return switch (power) {
            case EASY -> Difficulty.EASY;
            case HARD -> Difficulty.HARD;
            default -> Difficulty.NORMAL;
        };
    }

    /**
     * Runs after every other handler, so it sees the damage as they left it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isSparring(player.m_20148_())) return;

        // A blow he survives goes through; one that would down him ends the spar instead.
        float absorbed = player.m_21223_() + player.m_6103_();
        if (FoeScale.cost(player, event.getAmount()) < absorbed) return;

        // Cancelled so the downing damage never lands; cleanUp then restores the health the player
        // started with.
        event.setCanceled(true);

        MinecraftServer server = player.m_20194_();
        // Taken out of RUNNING here, so the tick loop does not handle this match again.
        SparringMatch match = RUNNING.remove(player.m_20148_());
        if (server != null && match != null) {
            finish(server, match, player, false, "defeated");
        }
    }

    /** Watches each match and ends those that are over. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, on the END phase only, and does nothing while no spar is running.
        if (event.phase != TickEvent.Phase.END || RUNNING.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        tick++;

        List<UUID> done = new ArrayList<>();
        // Iterates a copy because finish and cleanUp remove entries from RUNNING during the loop.
        for (var entry : new ArrayList<>(RUNNING.entrySet())) {
            SparringMatch match = entry.getValue();
            ServerLevel level = server.m_129880_(match.level());
            ServerPlayer player = server.m_6846_().m_11259_(match.player());

            // With no player, cleanUp only discards the opponent and the platform; the player's
            // stored match stays on his tag for onLogin to clear.
            if (level == null || player == null) {
                cleanUp(server, match, null);
                done.add(entry.getKey());
                continue;
            }

            Entity opponent = level.m_8791_(match.opponent());
            long gameTime = level.m_46467_();

            // Holding him still: the countdown is for watching and reading, not fighting.
            if (gameTime < match.beginsAt()) {
                // Pinned back to his spot every tick; setting hurtMarked has the zeroed motion
                // sent to the client.
                net.minecraft.core.BlockPos playerSpot = match.playerSpot();
                player.m_6021_(playerSpot.m_123341_() + 0.5, playerSpot.m_123342_(),
                        playerSpot.m_123343_() + 0.5);
                // No motion and no fall damage while held.
                player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                player.f_19789_ = 0.0F;
                player.f_19864_ = true;
                // Counted down on the action bar, once a second.
                long before = match.beginsAt() - gameTime;
                // The message appears only when the remaining ticks are a multiple of 20: 60 shows
                // "3", 59 shows nothing, and 20 shows "1". "0" never shows, since this branch
                // needs at least one tick left.
                if (before % 20 == 0) {
                    player.m_5661_(Component.m_237113_(String.valueOf(before / 20))
                            .m_130940_(ChatFormatting.GOLD), true);
                }
                continue;
            }

            // The countdown is over: the opponent wakes and goes for the player.
            if (opponent instanceof Mob waiting && waiting.m_21525_()) {
                waiting.m_21557_(false);
                waiting.m_6710_(player);
                player.m_5661_(Component.m_237115_("message.cysator.sparring.go")
                        .m_130940_(ChatFormatting.RED), true);
            }

            // Checked before the liveness test below, since a dying mob no longer counts as alive
            // and would otherwise end the spar as lost_opponent.
            if (opponent instanceof LivingEntity living && living.m_21224_()) {
                finish(server, match, player, true, "won");
                done.add(entry.getKey());
                continue;
            }

            // An opponent that is gone ends the spar without a winner.
            if (opponent == null || !opponent.m_6084_()) {
                finish(server, match, player, false, "lost_opponent");
                done.add(entry.getKey());
                continue;
            }
            // Tested only once the opponent is known to be alive.
            String ending = endingReason(level, match, player, opponent);
            if (ending != null) {
                finish(server, match, player, false, ending);
                done.add(entry.getKey());
                continue;
            }

            // Only a platform built here is repaired; a borrowed ring is left alone.
            if (tick % REPAIR_EVERY == 0 && match.ourPlatform()) {
                SparringArena.repair(level, match.arenaCentre());
            }
        }
        // Removal waits until after the loop; entries that finish already removed are simply not
        // found again.
        done.forEach(RUNNING::remove);
    }

    /** Why this spar should end, or null when it should carry on. */
    private static String endingReason(ServerLevel level, SparringMatch match,
                                       ServerPlayer player, Entity opponent) {
        // The returned word becomes the end of the translation key finish shows, such as
        // message.cysator.sparring.timeout.
        if (!player.m_6084_() || player.m_5833_()) return "down";
        if (!player.m_9236_().m_46472_().equals(match.level())) return "left";
        // The spar ends on the first tick at or past endsAt.
        if (level.m_46467_() >= match.endsAt()) return "timeout";

        // The same bounds are placed around a borrowed ring's centre as around our platform, and
        // both fighters must stay inside them.
        AABB area = SparringArena.bounds(match.arenaCentre());
        if (!area.m_82390_(player.m_20182_()) || !area.m_82390_(opponent.m_20182_())) return "left";
        return null;
    }

    private static void finish(MinecraftServer server, SparringMatch match, ServerPlayer player,
                               boolean won, String reason) {
        // Cleaned up first, so the player is back and healed before any reward or message reaches
        // him.
        cleanUp(server, match, player);

        if (won) {
            com.cysator.divine.GodChamber.onVictory(player, match);
            com.cysator.journal.Journal.progress(player, com.cysator.journal.Missions.Trigger.SPARS_WON, 1);
            int given = award(player, match.reward());
            player.m_5661_(Component.m_237110_("message.cysator.sparring.won", given)
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            // An ending such as "defeated" selects the key message.cysator.sparring.defeated.
            player.m_5661_(Component.m_237115_("message.cysator.sparring." + reason)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    private static int award(ServerPlayer player, int amount) {
        // The points are added only if the stats capability is present. The sync packet is sent
        // and the full amount reported either way.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(s -> s.getResources().addTrainingPoints(amount, false));
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return amount;
    }

    /** Takes down a match's opponent and arena and sends the player back where he came from. */
    private static void cleanUp(MinecraftServer server, SparringMatch match, ServerPlayer player) {
        // With the level unloaded, neither the opponent nor the platform can be reached.
        ServerLevel level = server.m_129880_(match.level());
        if (level != null) {
            Entity opponent = level.m_8791_(match.opponent());
            if (opponent != null) opponent.m_146870_();
            // Only a platform we raised is ours to take down.
            if (match.ourPlatform()) SparringArena.remove(level, match.arenaCentre());
        }

        // Keyed by the match's player, so callers that removed the entry already are unaffected.
        RUNNING.remove(match.player());
        if (player != null && level != null) {
            player.m_8999_(level, match.returnTo().f_82479_, match.returnTo().f_82480_,
                    match.returnTo().f_82481_, match.returnYaw(), match.returnPitch());
            player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            // Gives back the health he started the spar with.
            if (player.m_6084_() && match.startHealth() > 0) {
                player.m_21153_(Math.min(match.startHealth(), player.m_21233_()));
            }
        }
        // Without a player the stored match stays on his tag, and onLogin deals with it.
        if (player != null) forget(player);
        if (level != null && !match.ourPlatform()) {
            // Runs after the match has left RUNNING, so inArena no longer reports the borrowed
            // ring when it is handed back.
            ArenaEvent.ringFree(level, match.arenaCentre());
        }
    }

    /**
     * Ends a player's match when he leaves the game.
     */
    public static void playerLeft(ServerPlayer player) {
        // Removed before cleanUp; a player with no running match returns at once.
        SparringMatch match = RUNNING.remove(player.m_20148_());
        if (match == null) return;
        MinecraftServer server = player.m_20194_();
        if (server != null) cleanUp(server, match, player);
    }

    // Kept under the player's persisted tag.
    private static net.minecraft.nbt.CompoundTag ourData(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag persisted = player.getPersistentData();
        // Creates the sub-tag on first use so later reads and writes have somewhere to go.
        if (!persisted.m_128441_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)) {
            persisted.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG,
                    new net.minecraft.nbt.CompoundTag());
        }
        return persisted.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
    }

    private static void remember(ServerPlayer player, SparringMatch match) {
        ourData(player).m_128365_(STORED, match.toNbt());
    }

    private static void forget(ServerPlayer player) {
        ourData(player).m_128473_(STORED);
    }

    /**
     * Takes down everything still standing when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Iterates a copy because cleanUp removes each match from RUNNING; the matches of offline
        // players keep their stored tag until those players log in.
        for (SparringMatch match : new ArrayList<>(RUNNING.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(match.player());
            cleanUp(server, match, player);
            if (player != null) forget(player);
        }
        RUNNING.clear();
    }

    /**
     * A player who logs in with a spar still stored was cut off mid-fight: the
     * arena is taken down and he is sent back.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        // A spar still held in memory is live, not stale, so it is left alone.
        if (server == null || isSparring(player.m_20148_())) return;

        net.minecraft.nbt.CompoundTag tag = ourData(player).m_128469_(STORED);
        // fromNbt is given the player's UUID and the current game time; a null result means there
        // is nothing to unwind.
        SparringMatch stale = SparringMatch.fromNbt(tag, player.m_20148_(),
                player.m_284548_().m_46467_());
        // Cleared either way.
        forget(player);
        if (stale == null) return;

        CysaTor.LOGGER.info("[Sparring] {} was still in a spar when the server went down - taking the arena down and putting him back.",
                player.m_36316_().getName());
        // cleanUp discards the opponent if it is loaded, removes the platform or frees the ring,
        // and returns the player with his start health.
        cleanUp(server, stale, player);
        player.m_5661_(Component.m_237115_("message.cysator.sparring.interrupted")
                .m_130940_(ChatFormatting.GRAY), false);
    }
}

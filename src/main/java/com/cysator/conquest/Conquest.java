/*
 * Runs timed conquest campaigns on the planet-surface dimension, one per planet id, and takes over
 * the planet-mission code's minion count, final fight and completion while a campaign runs. Hooks
 * called from that code start a campaign through begin, which builds a plan of acts, stores the
 * Campaign in ConquestData and enters the first act. onServerTick first drains deferred follow-ups
 * and delayed tasks, then runs each campaign: every 10 ticks it checks its foes, lands queued
 * arrivals and drives the current objective. The champion's fall or the planted flag completes the
 * mission, whose finish hook queues finished to close the campaign. Campaign state persists in
 * ConquestData, while the static maps keyed by planet id live only in memory and are cleared when
 * the server stops.
 */
package com.cysator.conquest;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEncounterService;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.PlanetMissionData;
import com.butterjaffa.noeabosses.PlanetMissionService;
import com.butterjaffa.noeabosses.PlanetMissionSignals;
import com.butterjaffa.noeabosses.PlanetTerrainShape;
import com.butterjaffa.noeabosses.TournamentCombatScaling;
import com.butterjaffa.noeabosses.V095GameplayTuning;
import com.butterjaffa.noeabosses.entity.AlienInhabitantEntity;
import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.ConquestFxS2CPacket;
import com.cysator.net.ConquestMatchS2CPacket;
import com.cysator.net.ConquestS2CPacket;
import com.cysator.net.ConquestSitesS2CPacket;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.WorldEventFxS2CPacket;
import com.cysator.technique.EnemyTechniqueRegistry;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The conquest campaigns on Noea's planets. On every server tick each running campaign plays its
 * plan of acts - holding the landing zone, repelling waves, breaking defences, the champion's fight
 * and planting the flag - and hands the finish to Noea's own completion calls.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Conquest {
    /**
     * Persistent-data key placed on every entity the campaign owns; its long value is the planet
     * id, which onDamage, onDeath and onJoin read back to find the campaign, and which cleanup
     * sweeps for.
     */
    public static final String TAG = "cysator_conquest";

    /**
     * Persistent-data int holding the entity's role: 0 trooper, 1 squad fighter, 2 lieutenant, 3
     * champion, 4 defence, the same codes used by Campaign.Foe.role and roleName.
     */
    private static final String ROLE = "cysator_conquest_role";
    /**
     * Boolean key that makes onAttack cancel every hit on the entity; shield sets it and lower
     * removes it, so the shield lives on the entity itself as well as in Campaign.shielded.
     */
    private static final String SHIELD = "cysator_conquest_shield";
    /**
     * Game time of the last shield flash on this entity, so that onAttack flashes at most once
     * every 6 ticks.
     */
    private static final String SHIELD_SEEN = "cysator_conquest_shield_seen";

    /** Ticks between an arrival's announcement and its landing. */
    private static final int LANDING = 24;
    /** Horizontal reach round the landing zone within which players count as near. */
    private static final double THEATRE = 128.0;
    /** Radius of the held ring round the landing zone. */
    public static final double RING = 14.0;
    /** Ticks a planter must hold by the flag. */
    public static final int PLANT_TICKS = 60;

    /** Most troopers a wave keeps in the field. */
    private static final int MAX_FIELD = 12;
    /** Tries an empty wave gets before it counts as fought. */
    private static final int WAVE_TRIES = 5;
    /**
     * Pulses a champion may fail to find ground before summon puts him beside the nearest fighter;
     * at one pulse per 10 ticks that is about 120 ticks of looking.
     */
    private static final int SUMMON_TRIES = 12;

    /**
     * Faction colours; colour() picks from them with a wrap-around index.
     */
    private static final int[] COLOURS = {9167695, 6280392, 12092671, 13215339, 4886754};

    /**
     * A foe announced but not yet in the world: what to spawn, where, its role, its site index (-1
     * for none), strength multiplier, the campaign clock at which land() spawns it, and the rank
     * handed to ConquestScaling.fit.
     */
    private record Pending(ConquestRoster.Pick pick, Vec3 at, int role, int site,
                           double strength, int landAt, int rank) {}

    /**
     * Last reason a group came up short; it is static, so it holds whichever campaign ran group
     * last. hold and repel append it to their trouble text, and group resets it to empty whenever
     * nothing was missing.
     */
    private static String groupWhy = "";
    /**
     * Last reason a spawn was refused; group clears it before sending and refused() sets it, so it
     * describes only landings since the latest group call.
     */
    private static String refusedWhy = "";
    /**
     * Call counters for the hooks below; they are only ever incremented here.
     */
    public static int seenMissionStart;
    public static int seenMinionKill;
    public static int seenCompletion;
    public static int seenFinish;
    /**
     * What an attack or a spawn belongs to right now, set by enter() and removed by leave();
     * minionKill reads it to learn the level and the player behind a kill.
     */
    private record Context(ServerLevel level, LivingEntity entity, ServerPlayer player) {}

    /**
     * Arrivals announced but not yet landed, per planet id. Only in memory: run drops a planet's
     * list when its campaign pauses, and onStopped clears everything, so announcements never
     * outlive a server run.
     */
    private static final Map<Long, List<Pending>> PENDING = new HashMap<>();
    /**
     * Ticks gathered toward the next 10-tick pulse, per planet id.
     */
    private static final Map<Long, Integer> PULSE = new HashMap<>();
    /**
     * Players marked by holding() as holding the flag; planting accepts them or any sneaking
     * player. Logging out removes a player.
     */
    private static final Set<UUID> HOLDING = new HashSet<>();
    /**
     * Tasks run at the end of the next server tick, outside the call that queued them, such as
     * jumping to the champion act or closing a finished campaign.
     */
    private static final List<Runnable> AFTER = new ArrayList<>();
    /**
     * Tasks that run a given number of ticks later; pass() counts them down.
     */
    private static final List<Later> LATER = new ArrayList<>();
    /**
     * A ThreadLocal keeps the context to the thread that set it, so an entered context never leaks
     * into another thread's handling.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();
    /**
     * The player whose action is being handled; missionStarted reads it once and removes it.
     */
    private static final ThreadLocal<ServerPlayer> ACTING = new ThreadLocal<>();
    private static final Random RANDOM = new Random();

    /**
     * A delayed task; left is a one-element array so pass() can count it down in place inside the
     * record.
     */
    private record Later(long planet, int[] left, Runnable task) {}

    private Conquest() {}

    // ---------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------

    public static boolean onPlanet(final ServerPlayer player, final long planet) {
        // True only in the planet-surface dimension with a planet id stored in the player's
        // persistent data equal to the asked one; a player there without the key stands on no
        // planet.
        return player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId")
                && player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") == planet;
    }

    /** The planet a player stands on, or Long.MIN_VALUE. */
    public static long planetOf(final ServerPlayer player) {
        // The same test as onPlanet, but returning the stored id; callers compare against
        // Long.MIN_VALUE to mean "on no planet".
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && player.getPersistentData().m_128441_("NoeaDeepSpacePlanetId")) {
            return player.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        }
        return Long.MIN_VALUE;
    }

    private static List<ServerPlayer> present(final MinecraftServer server, final long planet) {
        // Fighters on a planet must be alive and not spectating. A fresh list is returned each
        // time, so callers such as begin and withPlayer may add to it.
        final List<ServerPlayer> out = new ArrayList<>();
        for (final ServerPlayer player : server.m_6846_().m_11314_()) {
            if (onPlanet(player, planet) && player.m_6084_() && !player.m_5833_()) out.add(player);
        }
        return out;
    }

    private static ServerPlayer nearest(final List<ServerPlayer> players, final Vec3 to) {
        // Linear scan by squared distance; returns null for an empty list. repel and defences use
        // the result without a null check, which holds because run only calls them while the near
        // list has someone in it.
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (final ServerPlayer player : players) {
            final double d = player.m_20238_(to);
            if (d < bestDistance) {
                bestDistance = d;
                best = player;
            }
        }
        return best;
    }

    public static Campaign campaign(final MinecraftServer server, final long planet) {
        // A null server gives null, so a call made while no server runs sees no campaign.
        return server == null ? null : ConquestData.get(server).campaign(planet);
    }

    private static Campaign campaign(final long planet) {
        // Looks the campaign up on whichever server is running now.
        return campaign(ServerLifecycleHooks.getCurrentServer(), planet);
    }

    public static int colour(final int faction) {
        // floorMod keeps the index in range for any faction: -1 gives index 4, 7 gives index 2.
        return COLOURS[Math.floorMod(faction, COLOURS.length)];
    }

    /** The colour a placed thing on this world shows - its kind's when it has one. */
    private static int tint(Campaign c) {
        return ConquestKinds.colour(c.faction, c.kind);
    }

    /** Records a problem on the campaign; logs it only when it differs from the last one. */
    private static void trouble(final Campaign c, final String text) {
        // Compared before overwriting, so a run of identical messages is logged once; troubles
        // still counts every call, repeated or not.
        final boolean fresh = !text.equals(c.lastTrouble);
        c.lastTrouble = text;
        c.troubles++;
        if (fresh) CysaTor.LOGGER.info("[Conquest] Planet {} ({}): {}", c.planet, c.world, text);
    }

    private static String roleName(int role) {
        // Any role outside 0-3, including 4, reads "defence".
        return switch (role) {
            case 0 -> "trooper";
            case 1 -> "squad fighter";
            case 2 -> "lieutenant";
            case 3 -> "champion";
            default -> "defence";
        };
    }

    private static String place(Vec3 at) {
        // Floors each coordinate so negatives round down: -0.5 prints as -1, not 0.
        return "(" + (int) Math.floor(at.f_82479_) + ", " + (int) Math.floor(at.f_82480_) + ", "
                + (int) Math.floor(at.f_82481_) + ")";
    }

    /**
     * A readable account of a planet's campaign: the act, its clock and counts, each defence's
     * state, and the foes kept in the books that cannot be reached in the world.
     */
    public static String explain(final MinecraftServer server, final long planet) {
        // Builds a one-line report for operators; it only reads state and never changes the
        // campaign.
        final Campaign c = campaign(server, planet);
        final ServerLevel surface = server == null ? null : server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // Either a missing campaign or a missing surface gives the short answer.
        if (c == null || surface == null) return "no campaign on planet " + planet;
        final List<ServerPlayer> there = present(server, planet);
        final StringBuilder out = new StringBuilder();
        // The act is shown 1-based and "on their way" counts pending arrivals of every role, since
        // coming() treats a negative role as all.
        out.append("act ").append(c.step + 1).append('/').append(c.plan.length)
                .append(" (kind ").append(c.act()).append(", objective ").append(c.objective)
                .append("), clock ").append(c.clock)
                .append(", wave ").append(c.wave).append('/').append(c.waves)
                        .append(" state ").append(c.waveState)
                .append(", kills ").append(c.kills).append(", arrived this act ").append(c.arrived)
                .append(", on their way ").append(coming(c, -1))
                .append(", fighters there ").append(there.size())
                .append("; last trouble: ").append(c.lastTrouble.isEmpty() ? "none" : c.lastTrouble)
                .append(" (").append(c.troubles).append(" in all)");
        // Each defence reports one of three states: 2 broken, 0 dormant with ConquestSites' reason
        // and the distance to the nearest fighter, or else standing with where its core is.
        for (int i = 0; i < c.sites.size(); i++) {
            final Campaign.Site site = c.sites.get(i);
            out.append("; defence ").append(i + 1).append(" at (").append(site.x).append(", ")
                    .append(site.y).append(", ").append(site.z).append(") ");
            if (site.state == 2) {
                out.append("broken");
            } else if (site.state == 0) {
                final ServerPlayer closest = nearest(there, site.centre());
                out.append("dormant - ").append(ConquestSites.whyNot(surface, site.x, site.z))
                        .append(", nearest fighter ").append(closest == null ? "none"
                                : Math.round(Math.sqrt(closest.m_20238_(site.centre()))) + " blocks away");
            } else {
                // The core is looked up in the world first, then in the campaign's books, which
                // tells a core that is merely unreachable apart from one that is gone.
                out.append("standing, its core ")
                        .append(site.core == null ? "still on its way"
                                : surface.m_8791_(site.core) != null ? "there"
                                : c.foes.containsKey(site.core) ? "in the books but not reachable in the world"
                                : "gone");
            }
        }
        // Lists at most four foes that are in the books but not findable in the world. lost counts
        // every such foe: from the fifth on, lost++ >= 4 is true and they are skipped, so seven
        // unreachable foes give four entries and "3 more".
        int lost = 0;
        for (final Map.Entry<UUID, Campaign.Foe> entry : c.foes.entrySet()) {
            // A reachable foe short-circuits the test before lost is incremented, so only
            // unreachable ones are counted.
            if (surface.m_8791_(entry.getKey()) != null || lost++ >= 4) continue;
            // Foe.at holds a BlockPos packed into a long.
            final BlockPos at = BlockPos.m_122022_(entry.getValue().at);
            out.append("; a ").append(roleName(entry.getValue().role)).append(" put at (")
                    .append(at.m_123341_()).append(", ").append(at.m_123342_()).append(", ")
                    .append(at.m_123343_()).append(") cannot be reached there (chunk ")
                    .append(surface.m_7232_(at.m_123341_() >> 4, at.m_123343_() >> 4) ? "loaded" : "not loaded")
                    .append(", its entities ")
                    .append(surface.m_143319_(ChunkPos.m_151388_(at)) ? "loaded" : "not loaded")
                    .append(", entity ticking ").append(surface.m_143340_(at))
                    .append(", unseen for ").append(entry.getValue().unseen).append(" ticks)");
        }
        // lost equals the number of unreachable foes, so subtracting the four listed leaves the
        // rest.
        if (lost > 4) out.append("; and ").append(lost - 4).append(" more foes that cannot be reached");
        return out.append('.').toString();
    }

    // ---------------------------------------------------------------------
    // The campaign context - what an attack or a spawn belongs to right now
    // ---------------------------------------------------------------------

    public static void enter(final ServerLevel level, final LivingEntity entity, final ServerPlayer player) {
        // Overwrites any context already set on this thread.
        CONTEXT.set(new Context(level, entity, player));
    }

    public static void leave() {
        // Without this, a later kill on the same thread would still be taken as belonging to the
        // old context.
        CONTEXT.remove();
    }

    /** The player whose action is being handled right now; null clears it. */
    public static void acting(final ServerPlayer player) {
        // A null player removes the value instead of storing null.
        if (player == null) ACTING.remove();
        else ACTING.set(player);
    }

    // ---------------------------------------------------------------------
    // The hooks called from Noea's code
    // ---------------------------------------------------------------------

    /** A mission begins on a planet: its campaign begins with it when campaigns are switched on. */
    public static void missionStarted(final long planet, final PlanetMissionData.Mission mission) {
        // Counted before any early return, so it counts every call.
        seenMissionStart++;
        // A finished mission or campaigns switched off in the config leave the mission entirely to
        // the planet-mission code.
        if (mission == null || mission.complete) return;
        if (!SparkingServerConfig.conquestCampaign()) return;
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // One campaign per planet: if one already runs, nothing begins.
        if (server == null || campaign(server, planet) != null) return;
        // the player who just acted leads; failing that, the mission's owner
        ServerPlayer leader = ACTING.get();
        // Removed at once so a stale acting player cannot lead a later, unrelated mission start.
        ACTING.remove();
        // Falls back to the mission's owner looked up by UUID; an owner who is offline gives null
        // and no campaign begins.
        if (leader == null || !onPlanet(leader, planet)) leader = server.m_6846_().m_11259_(mission.owner);
        if (leader != null) {
            // A failure to begin is logged and swallowed, so the mission itself still goes on.
            try {
                begin(leader, planet, mission);
            } catch (final RuntimeException e) {
                CysaTor.LOGGER.error("[Conquest] The campaign for planet {} could not begin; "
                        + "Noea's own mission goes on without it.", planet, e);
            }
        }
    }

    /**
     * One of Noea's minions fell. With a campaign on the planet Noea does not count it (false);
     * without one, a campaign is begun when possible, and otherwise Noea counts it as before.
     */
    public static boolean minionKill(final DeepSpaceSavedData data, final long planet, final int fallbackTarget) {
        seenMinionKill++;
        // Read before the campaign check so a kill inside an entered context can start a campaign
        // below.
        final Context ctx = CONTEXT.get();
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // While a campaign runs, the kill is its business (onDeath and census count it) and false
        // tells the caller not to count it.
        if (campaign(server, planet) != null) return false;
        // A kill made inside an entered context with a player may start a campaign; begin returns
        // null on an ineligible planet, and then the old count continues.
        if (ctx != null && ctx.player() != null && SparkingServerConfig.conquestCampaign()) {
            final PlanetMissionData.Mission mission = PlanetMissionData.get(ctx.level()).mission(planet);
            if (mission != null && !mission.complete) {
                try {
                    if (begin(ctx.player(), planet, mission) != null) return false;
                } catch (final RuntimeException e) {
                    CysaTor.LOGGER.error("[Conquest] The campaign for planet {} could not begin; "
                            + "Noea's own count goes on.", planet, e);
                }
            }
        }
        // Reached when no campaign took the kill: the saved data records it against the fallback
        // target as before.
        return data.recordPlanetMinionKill(planet, fallbackTarget);
    }

    /** The target the map shows for this planet while a campaign owns it; -1 = Noea's own count. */
    public static int shownTarget(final long planet) {
        final Campaign c = campaign(planet);
        // Kills so far plus every foe still in the books plus one; with 6 kills and 4 foes the map
        // shows 6 of 11.
        return c == null ? -1 : c.kills + c.foes.size() + 1;
    }

    public static int shownKills(final long planet) {
        final Campaign c = campaign(planet);
        return c == null ? -1 : c.kills;
    }

    public static boolean abandonedStart(final ServerPlayer player, final long planet) {
        // True while a campaign owns the planet.
        return campaign(player.f_8924_, planet) != null;
    }

    /**
     * Noea is about to call the final fight. With a campaign the call is taken over (true); when the
     * champion's act is still ahead, the campaign jumps to it after this tick.
     */
    public static boolean finalEncounter(final ServerLevel level, final ServerPlayer player,
                                         final long planet) {
        // Without a campaign the caller runs its own final fight.
        final Campaign c = campaign(level.m_7654_(), planet);
        if (c == null) return false;
        // Index of the champion act (act 2) in the plan; begin puts it in every plan, so it is
        // found.
        final int at = indexOf(c.plan, 2);
        // The jump is only queued while the champion act is still ahead and the champion has not
        // fallen; otherwise the call is just swallowed.
        if (at >= 0 && c.step < at && !c.championFell) {
            // Runs from AFTER at the end of the tick, outside the caller's code, and looks the
            // campaign up again since it may have ended or moved on in between.
            AFTER.add(() -> {
                final Campaign still = campaign(level.m_7654_(), planet);
                final ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
                if (still == null || surface == null) return;
                // Another path may already have reached the champion act before this task runs.
                if (still.step >= at) return;
                // Every foe but a champion is removed before the champion act is entered.
                rout(surface, still, true);
                enter(surface, still, at, present(level.m_7654_(), planet));
            });
        }
        // True whenever a campaign exists, so the caller never runs its own final fight.
        return true;
    }

    public static boolean ownsEncounter(final long planet) {
        return campaign(planet) != null;
    }

    /** Noea's champion fell with the given outcome; the campaign takes it over. */
    public static boolean championDown(final ServerLevel level, final ServerPlayer player,
                                       final long planet, final int status, final boolean heroic) {
        // Counted before any early return.
        seenCompletion++;
        final Campaign c = campaign(level.m_7654_(), planet);
        final ServerLevel surface = level.m_7654_().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (c == null || surface == null) return false;
        // The caller's outcome is kept so that fell, or a later plant, completes the mission with
        // it.
        c.pendingStatus = status;
        c.pendingHeroic = heroic;
        // byNoea is true: fell returns false when the plan has no flag act, so the caller
        // completes the mission itself; true when the flag act takes over.
        return fell(surface, c, present(level.m_7654_(), planet), true);
    }

    /** The mission was finished; the campaign is closed after this tick. */
    public static void missionFinished(final long planet, final float tp, final int alignment,
                                       final boolean heroic) {
        // Counted even when no server is running.
        seenFinish++;
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Deferred through AFTER so finished runs at the end of the tick, after the caller's
        // completion work has returned.
        AFTER.add(() -> finished(server, planet, tp, alignment, heroic));
    }

    private static int indexOf(final int[] plan, final int act) {
        // -1 when the act is not in the plan.
        for (int i = 0; i < plan.length; i++) if (plan[i] == act) return i;
        return -1;
    }

    // ---------------------------------------------------------------------
    // Beginning and entering acts
    // ---------------------------------------------------------------------

    public static Campaign begin(final ServerPlayer witness, final long planet,
                                 final PlanetMissionData.Mission mission) {
        // A campaign can only begin for a witness who is a server player on the planet.
        final MinecraftServer server = witness.f_8924_;
        final ConquestData data = ConquestData.get(server);
        final Campaign running = data.campaign(planet);
        // An existing campaign is returned instead of starting a second one, so repeated hooks are
        // harmless.
        if (running != null) return running;
        final ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        final DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        // Null means no campaign for this planet: no surface dimension, no mission, a witness not
        // on this planet, the NAMEK_ID planet, a protected world, or a destroyed planet.
        if (surface == null || mission == null) return null;
        if (!onPlanet(witness, planet) || planet == CanonicalSolarSystem.NAMEK_ID) return null;
        if (CanonicalSolarSystem.isProtectedWorld(planet) || noea.isPlanetDestroyed(planet)) return null;

        // The planet's attributes are read from the witness's persistent data; the onPlanet check
        // above guarantees that data describes this planet.
        final CompoundTag tags = witness.getPersistentData();
        Campaign c = new Campaign(planet);
        c.seed = tags.m_128454_("NoeaDeepSpacePlanetSeed");
        // Tier is clamped to 1-10: a stored 0 becomes 1 and 14 becomes 10.
        c.tier = Math.max(1, Math.min(10, tags.m_128451_("NoeaDeepSpacePlanetTier")));
        c.bodyKind = tags.m_128451_("NoeaDeepSpacePlanetBodyKind");
        c.palette = tags.m_128451_("NoeaDeepSpacePlanetPalette");
        c.faction = DeepSpaceEncounterService.factionForBody(c.seed, c.bodyKind, planet, c.palette);
        c.mode = mission.mode;
        c.leader = mission.owner;
        c.leaderName = mission.name == null ? "" : mission.name;
        c.universe = ConquestMarks.universeOf(witness, planet);
        c.band = ConquestRoster.band(c.seed, planet);
        c.kind = ConquestKinds.of(server, c.seed, planet, c.faction, c.universe);
        // The rolled kind is overridden here before anything else reads it; the objective choices
        // and defence layout below all branch on the final value.
        if (c.kind == 1 && c.universe == 6 && c.mode == 0) {
            c.kind = 0;
        }
        c.world = ConquestMarks.worldName(witness, planet);
        // Any non-zero planet status in the saved data makes this a takeover: the landing and
        // defence acts are left out and an existing guardian is adopted as champion.
        c.takeover = noea.getPlanetStatus(planet) != 0;
        // The landing zone is the planet's cell; its floor height stays unknown
        // (Integer.MIN_VALUE) until fixZone finds it.
        c.zoneX = DeepSpaceTravel.cellX(planet);
        c.zoneZ = DeepSpaceTravel.cellZ(planet);
        c.zoneY = Integer.MIN_VALUE;
        fixZone(surface, c, witness);

        final boolean flag = SparkingServerConfig.conquestPlantFlag();
        // Acts are coded 0 landing zone, 1 defences, 2 champion, 3 flag. With the flag switched
        // on: a fresh kind-2 world gives {1,2,3}, a fresh tier-5 world {0,1,2,3}, a fresh tier-2
        // or waves-only world {0,2,3}, a takeover {2,3}; without the flag the trailing 3 is
        // dropped.
        final List<Integer> plan = new ArrayList<>();
        if (!c.takeover && c.kind == 2) {
            plan.add(1);
        } else if (!c.takeover) {
            plan.add(0);
            if (c.tier >= 3 && !SparkingServerConfig.conquestWavesOnly()) {
                plan.add(1);
            }
        }
        plan.add(2);
        if (flag) plan.add(3);
        c.plan = plan.stream().mapToInt(Integer::intValue).toArray();

        c.paused = false;
        // The scaling mode is read once per campaign; later config changes do not reach a running
        // campaign, though testScaling can switch it.
        c.scaling = ConquestScaling.mode();

        // Stored before the first act is entered, since entering marks ConquestData dirty and
        // later code finds the campaign by planet id.
        data.put(c);

        final List<ServerPlayer> there = present(server, planet);
        // The witness is added even if present() left them out, so they receive the opening
        // packets and are counted when the first act sizes its party.
        if (!there.contains(witness)) there.add(witness);
        // Entered quietly: the phase-0 begin packet below replaces the act-entry packet that
        // enter() would send.
        enterQuietly(surface, c, 0, there);
        tell(there, packet(0, c, surface, 0));
        tell(there, matched(c));
        sites(surface, c, there);
        CysaTor.LOGGER.info("[Conquest] {} begins a campaign on planet {} ({}; faction {}, "
                        + "tier {}, universe {}, {} acts).",
                c.leaderName, planet, c.world, c.faction, c.tier, c.universe, c.plan.length);
        return c;
    }

    /** Finds the landing zone's floor once; until it is found the witness's height stands in. */
    private static void fixZone(final ServerLevel surface, final Campaign c, final ServerPlayer witness) {
        // Once the floor is found it is never searched again.
        if (c.zoneY != Integer.MIN_VALUE) return;
        final int y = ConquestSites.floor(surface, c.zoneX, c.zoneZ, 0.6f, 1.0f);
        if (y != Integer.MIN_VALUE) c.zoneY = y;
        else if (witness != null && c.clock == 0) c.flagY = witness.m_20183_().m_123342_();
    }

    private static int zoneY(final Campaign c) {
        // Until the floor is found, the witness's height stands in as the zone height.
        return c.zoneY != Integer.MIN_VALUE ? c.zoneY : c.flagY;
    }

    /** A group's size scaled by the config and by 35% for each fighter past the first. */
    private static int scaled(final int count, final int fighters) {
        // Example: a count of 3 with a config multiplier of 1.0 and 3 fighters gives a factor of
        // 1.7 and 3 x 1.7 = 5.1, rounded to 5; the result is never below 1, even with a multiplier
        // of 0.
        final double factor = SparkingServerConfig.conquestFoes() * (1.0 + 0.35 * Math.max(0, fighters - 1));
        return Math.max(1, (int) Math.round(count * factor));
    }

    /** The strength multiplier a foe of the given role is configured at. */
    private static double strength(final Campaign c, final int role, final boolean leads) {
        // With scaling mode 2 every role but the champion stays at 1.0. Otherwise troopers and
        // defences grow with the act: step 0 gives 0.85 and step 2 gives 0.99; squad fighters get
        // 1.3 when leading a site, 0.95 otherwise.
        if (c.scaling == 2) return role == 3 ? 2.15 : 1.0;
        final double base = 0.85 + 0.07 * c.step;
        return switch (role) {
            case 1 -> leads ? 1.3 : 0.95;
            case 2 -> 1.45;
            case 3 -> 2.15;
            default -> base;
        };
    }

    private static ConquestMatchS2CPacket matched(final Campaign c) {
        // The anchor's name is sent only in party-matched mode (scaling 0); other modes send an
        // empty name.
        return new ConquestMatchS2CPacket(c.planet, c.scaling == 0 ? c.anchorName : "", c.tier, c.scaling, false);
    }

    private static void enter(final ServerLevel surface, final Campaign c, final int step,
                              final List<ServerPlayer> there) {
        enterQuietly(surface, c, step, there);
        // The flag act announces itself with phase 8, every other act with phase 1.
        final int fx = c.act() == 3 ? 8 : 1;
        tell(there, packet(fx, c, surface, 0));
        sites(surface, c, there);
    }

    private static void enterQuietly(final ServerLevel surface, final Campaign c, int step,
                                     final List<ServerPlayer> there) {
        // The step is clamped into the plan, and per-act counters are reset so the act starts
        // fresh; nextAt = clock makes its timers count from now.
        c.step = Math.max(0, Math.min(c.plan.length - 1, step));
        // Sites are cleared on every entry, so defences from an earlier act never carry into the
        // next one.
        c.sites.clear();
        c.nextAt = c.clock;
        c.arrived = 0;
        c.waveTries = 0;
        c.summonTries = 0;
        // The party's strength is measured again at each act's start, so foes of later acts follow
        // the fighters present then.
        ConquestScaling.actBegins(c, there);
        switch (c.act()) {
            case 0 -> {
                // Factions 2 and 3 hold the ring (kind 1 holds only in mode 1); everyone else
                // repels waves, and waves-only config forces waves for all.
                boolean hold = (c.faction == 2 || c.faction == 3) && !SparkingServerConfig.conquestWavesOnly();
                if (c.kind == 1) {
                    hold = c.mode == 1 && !SparkingServerConfig.conquestWavesOnly();
                }
                c.objective = hold ? 0 : 1;
                // Minions already standing near the zone join the books in either objective.
                adopt(surface, c);
                if (hold) {
                    c.holdTicks = 0;
                    // Tier 3 gives 20 x (40 + 15) = 1100 ticks (55 s); from tier 7 on the goal
                    // stays at 1500 ticks (75 s). The first reinforcements come 60 ticks in.
                    c.holdGoal = 20 * (40 + 5 * Math.min(7, c.tier));
                    c.nextAt = c.clock + 60;
                } else {
                    c.wave = 0;
                    // Waves-only config takes its count from WaveConquest; otherwise tier 4 and
                    // below fight 2 waves, higher tiers 3.
                    c.waves = SparkingServerConfig.conquestWavesOnly() ? WaveConquest.waveCount(c.tier)
                            : c.tier <= 4 ? 2 : 3;
                    c.waveState = 0;
                    // The first wave is sent 70 ticks into the act.
                    c.nextAt = c.clock + 70;
                }
            }
            case 1 -> {
                // Kind 2 runs a gauntlet; factions 2 and 0 outside kinds 1 and 2 destroy props
                // (objective 2); all others defeat lieutenants (objective 3).
                final boolean gauntlet = c.kind == 2;
                final boolean destroy = (c.faction == 2 || c.faction == 0) && c.kind != 1 && !gauntlet;
                c.objective = destroy ? 2 : 3;
                // Props: tier 3 gives 2, tier 7 gives 4, tier 9 and up 5 (integer division of tier
                // - 3 by 2). Lieutenants: tier 3 gives 2, tier 6 gives 3, tier 9 and up 4.
                // Gauntlet counts come from ConquestKinds.
                final int count = gauntlet ? ConquestKinds.gauntlet(c.tier)
                        : destroy ? Math.max(2, Math.min(5, 2 + (c.tier - 3) / 2))
                        : Math.max(2, Math.min(4, 1 + c.tier / 3));
                // the defences are cast round the landing zone
                final int half = PlanetTerrainShape.width(c.bodyKind == 1) / 2;
                // The random source is seeded from the campaign seed and planet id, so re-entering
                // this act on the same planet rolls the same ring. Gauntlet sites sit 8-15 blocks
                // out, others 38-68, kept within half the terrain's width.
                final List<BlockPos> places = gauntlet
                        ? new ArrayList<>(ConquestSites.ring(surface, new Random(c.seed ^ c.planet ^ 0x51735L),
                                c.zoneX, c.zoneZ, count, 8.0, 15.0, half))
                        : ConquestSites.ring(surface, new Random(c.seed ^ c.planet ^ 0x51735L),
                                c.zoneX, c.zoneZ, count, 38.0, 68.0, half);
                // a gauntlet short of ground fills up with places beside the landing zone
                for (int i = places.size(); gauntlet && i < count; i++) {
                    // Spots beside the zone at zone height: index 0 at (+5, +5), 1 at (-5, +5), 2
                    // at (+5, -5), 3 at (-5, -5); later indices repeat the last two.
                    places.add(new BlockPos(c.zoneX + (i % 2 == 0 ? 5 : -5),
                            zoneY(c), c.zoneZ + (i < 2 ? 5 : -5)));
                }
                for (int i = 0; i < places.size(); i++) {
                    final Campaign.Site site = new Campaign.Site();
                    site.x = places.get(i).m_123341_();
                    site.y = places.get(i).m_123342_();
                    site.z = places.get(i).m_123343_();
                    // Lieutenant sites get kind 4. For props, faction 0 gets kind 2 everywhere, a
                    // liberation with two or more sites gets kind 3 at its last site, and the rest
                    // kind 1; wake() maps kinds 2 and 3 to prop kinds 1 and 2.
                    site.kind = !destroy ? 4
                            : c.faction == 0 ? 2
                            : c.liberation() && i == places.size() - 1 && places.size() >= 2 ? 3 : 1;
                    c.sites.add(site);
                }
                // With no site at all the act is skipped by entering the next step; in every plan
                // begin builds, a defence act is followed by the champion act, so the skip lands
                // there.
                if (c.sites.isEmpty()) {
                    trouble(c, "no ground for any of " + count + " defences 38-68 blocks round the "
                            + "landing zone (" + ConquestSites.why() + "); the act is skipped");
                    enterQuietly(surface, c, c.step + 1, there);
                    return;
                }
                // A short ring still runs the act with the sites it has.
                if (c.sites.size() < count) {
                    trouble(c, "ground for only " + c.sites.size() + " of " + count
                            + " defences round the landing zone (" + ConquestSites.why() + ")");
                }
                // A gauntlet's first site may wake after 80 ticks; in a destroy act nextAt times
                // the first reinforcements at 300.
                c.nextAt = c.clock + (gauntlet ? 80 : 300);
            }
            case 2 -> {
                c.objective = 4;
                c.championWait = 0;
                c.championMissing = 0;
                final DeepSpaceSavedData noea = DeepSpaceSavedData.get(surface.m_7654_().m_129783_());
                // The stage is written only for a planet whose status in the saved data is still
                // 0.
                if (noea.getPlanetStatus(c.planet) == 0) {
                    noea.setPlanetStage(c.planet, 1);
                }
                // A shield raised during the defences act drops as soon as the champion act
                // begins, whatever defences remain.
                if (c.shielded) unshield(surface, c, there);
            }
            default -> {
                c.objective = 5;
                c.plantTicks = 0;
                c.claimWait = 0;
                // ConquestMarks chooses the flag's spot; without one it stands six blocks toward
                // negative z from the zone at zone height.
                final BlockPos spot = ConquestMarks.spot(surface, c.planet);
                if (spot != null) {
                    c.flagX = spot.m_123341_();
                    c.flagY = spot.m_123342_();
                    c.flagZ = spot.m_123343_();
                } else {
                    c.flagX = c.zoneX;
                    c.flagY = zoneY(c);
                    c.flagZ = c.zoneZ - 6;
                }
            }
        }
        // Marks the saved data dirty so the new act state is written.
        ConquestData.get(surface.m_7654_()).touch();
    }

    // ---------------------------------------------------------------------
    // The per-tick script
    // ---------------------------------------------------------------------

    /** Takes Noea's minions already standing round the landing zone into the campaign. */
    private static void adopt(final ServerLevel surface, final Campaign c) {
        // A 96-block square round the zone, from the world's bottom to its top.
        final AABB area = new AABB(c.zoneX - 96.0, surface.m_141937_(), c.zoneZ - 96.0,
                c.zoneX + 96.0, surface.m_151558_(), c.zoneZ + 96.0);
        int n = 0;
        // Only living non-players tagged for this planet with the minion role and not already
        // owned by a campaign.
        for (final LivingEntity standing : surface.m_6443_(LivingEntity.class, area, e ->
                e.m_6084_() && !(e instanceof ServerPlayer)
                && e.getPersistentData().m_128454_("NoeaPlanetId") == c.planet
                && "minion".equals(e.getPersistentData().m_128461_("NoeaPlanetRole"))
                && !e.getPersistentData().m_128441_(TAG))) {
            // The tags make later code treat them as the campaign's own, including onJoin and
            // cleanup.
            standing.getPersistentData().m_128356_(TAG, c.planet);
            standing.getPersistentData().m_128405_(ROLE, 0);
            final Campaign.Foe foe = new Campaign.Foe();
            foe.role = 0;
            // The position is kept so census can say where an unreachable foe was last seen.
            foe.at = standing.m_20183_().m_121878_();
            c.foes.put(standing.m_20148_(), foe);
            c.arrived++;
            // Fitted only in party-matched mode and only once the anchor has been measured (blow
            // above 0).
            if (c.scaling == 0 && c.anchor.blow > 0.0) {
                ConquestScaling.fit(standing, c, 0, Math.max(1, c.party.size()), c.anchor, true);
            }
            // n gives each adopted minion its own roster slot; alien inhabitants keep their own
            // names.
            final ConquestRoster.Pick pick = ConquestRoster.trooper(c.faction, c.band, n++);
            if (pick != null && !(standing instanceof AlienInhabitantEntity)) {
                name(standing, c, pick.label(), 0);
            }
        }
    }

    private static void advance(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there) {
        // On the last act nothing happens; a campaign ends through fell, plant or drop instead.
        if (c.step + 1 < c.plan.length) enter(surface, c, c.step + 1, there);
    }

    // ---------------------------------------------------------------------
    // Tasks that run a number of ticks later
    // ---------------------------------------------------------------------

    private static void later(final long planet, final int ticks, final Runnable task) {
        // The countdown starts from the given ticks; pass() runs it once it reaches 0 or below.
        LATER.add(new Later(planet, new int[]{ticks}, task));
    }

    /** Counts down the waiting tasks (only those of one planet when asked) and runs the due ones. */
    private static void pass(final long planet, final boolean only, final int ticks) {
        // When only is true (as pump uses it) only this planet's tasks count down; the server tick
        // counts every planet down by one.
        if (LATER.isEmpty()) return;
        final List<Later> due = new ArrayList<>();
        final Iterator<Later> it = LATER.iterator();
        while (it.hasNext()) {
            final Later one = it.next();
            if (only && one.planet() != planet) continue;
            one.left()[0] -= ticks;
            if (one.left()[0] <= 0) {
                it.remove();
                due.add(one);
            }
        }
        // Due tasks run after the loop, so a task that queues another through later() does not
        // change LATER while it is iterated; each failure is logged and the others still run.
        for (final Later one : due) {
            try {
                one.task().run();
            } catch (final RuntimeException e) {
                CysaTor.LOGGER.error("[Conquest] What was to follow on planet {} failed.", one.planet(), e);
            }
        }
    }

    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Only the END phase, so all of this runs once per tick, after the worlds have ticked.
        if (event.phase != TickEvent.Phase.END) return;
        final MinecraftServer server = event.getServer();
        if (!AFTER.isEmpty()) {
            // Copied and cleared first: tasks queued while these run, such as adoptChampion's
            // refresh, wait for the next tick instead of extending this loop.
            final List<Runnable> due = new ArrayList<>(AFTER);
            AFTER.clear();
            for (final Runnable task : due) {
                try {
                    task.run();
                } catch (final RuntimeException e) {
                    CysaTor.LOGGER.error("[Conquest] A campaign's follow-up failed.", e);
                }
            }
        }
        // Every delayed task counts down one tick.
        pass(0, false, 1);
        // Marks are checked every 100 ticks (5 s); a failure there is only warned about.
        if (server.m_129921_() % 100 == 0) {
            try {
                ConquestMarks.follow(server);
            } catch (final RuntimeException e) {
                CysaTor.LOGGER.warn("[Conquest] Marks not checked: {}", e.toString());
            }
        }
        final ConquestData data = ConquestData.get(server);
        // Nothing more to do while no campaign runs.
        if (data.campaigns().isEmpty()) return;
        final ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (surface == null) return;
        // Iterates a copy because a campaign may remove itself (drop) while running. Each campaign
        // is guarded on its own; errors are logged only on ticks divisible by 200, so a campaign
        // failing every tick does not flood the log.
        for (final Campaign c : new ArrayList<>(data.campaigns().values())) {
            try {
                run(server, surface, data, c, present(server, c.planet), 1);
            } catch (final RuntimeException e) {
                if (server.m_129921_() % 200 == 0) {
                    CysaTor.LOGGER.error("[Conquest] The campaign on planet {} stumbled.", c.planet, e);
                }
            }
        }
    }

    /** Runs one campaign for the given number of ticks. */
    static void run(final MinecraftServer server, final ServerLevel surface, final ConquestData data,
                    final Campaign c, final List<ServerPlayer> there, final int ticks) {
        // The saved data is read from the server's main level, whichever dimension the campaign is
        // in.
        final DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        final PlanetMissionData.Mission mission = PlanetMissionData.get(surface).mission(c.planet);
        // A destroyed planet, a vanished mission or a completed one ends the campaign without a
        // result.
        if (noea.isPlanetDestroyed(c.planet) || mission == null || mission.complete) {
            drop(server, surface, c);
            return;
        }

        // With nobody on the planet only the absence counter grows; after more than 400 ticks (20
        // s) the campaign pauses, drops its pending arrivals, and nothing else runs while it stays
        // empty.
        if (there.isEmpty()) {
            // with nobody on the planet for a while the campaign pauses and its landings are dropped
            c.absent += ticks;
            if (!c.paused && c.absent > 400) {
                c.paused = true;
                PENDING.remove(c.planet);
                data.touch();
            }
            return;
        }
        c.absent = 0;
        // On resuming, phase 11 and the scaling and site packets bring the returning players'
        // screens up to date.
        if (c.paused) {
            c.paused = false;
            tell(there, packet(11, c, surface, 0));
            tell(there, matched(c));
            sites(surface, c, there);
        }

        final Vec3 zone = new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5);
        // Near means within 128 blocks horizontally of the zone; players elsewhere on the planet
        // are present but not near.
        final List<ServerPlayer> near = new ArrayList<>();
        for (final ServerPlayer player : there) {
            final double dx = player.m_20185_() - zone.f_82479_;
            final double dz = player.m_20189_() - zone.f_82481_;
            if (dx * dx + dz * dz <= THEATRE * THEATRE) near.add(player);
        }
        final boolean away = near.isEmpty();
        // The clock runs only with someone near, so every clock-based timer (nextAt, landAt,
        // turnAt) freezes while the fighters are away.
        if (!away) c.clock += ticks;

        if (c.act() == 3 && !away) {
            // Planting runs every tick for smooth progress, before the pulse gate; planting can
            // complete the mission, so the campaign is checked again afterwards.
            planting(surface, c, there, near, ticks);
            if (data.campaign(c.planet) != c) return;
        }

        // the rest of the script runs every 10 ticks
        final int pulse = PULSE.merge(c.planet, ticks, Integer::sum);
        if (pulse < 10) return;
        PULSE.put(c.planet, 0);
        data.touch();
        // The floor search is retried each pulse until it succeeds.
        fixZone(surface, c, null);

        // The census runs even while away, so the books stay current and unreachable foes can
        // still be written off.
        census(surface, c, near, pulse);
        // A changed match is sent to everyone on the planet.
        if (ConquestScaling.follow(surface, c, near)) tell(there, matched(c));
        // A copy of the champion's fit tag is kept so that a champion adopted later can inherit it
        // in adoptChampion.
        if (c.champion != null && surface.m_8791_(c.champion) instanceof LivingEntity champ
                && ConquestScaling.owns(champ)) {
            c.championFit = champ.getPersistentData().m_128469_("cysator_conquest_fit").m_6426_();
        }

        if (!away) {
            // Landing comes before the objective so foes due this pulse are already in the books
            // when the objective counts them.
            land(surface, c, near);

            switch (c.objective) {
                case 0 -> hold(surface, c, there, near, pulse);
                case 1 -> repel(surface, c, there, near);
                case 2, 3 -> defences(surface, c, there, near);
                case 4 -> duel(surface, c, there, near, pulse);
                default -> { }
            }
            // An objective can end the campaign (through fell, drop or completion), so nothing
            // more is sent for a removed one.
            if (data.campaign(c.planet) != c) return;
        }

        // With pulses on 10-tick steps, clock % 20 < 10 holds every other pulse, about once a
        // second; while away the clock is frozen, so the packet goes out every pulse with flag 2.
        if (c.clock % 20 < 10 || away) tell(there, packet(2, c, surface, away ? 2 : 0));
        // Site markers go out about once per 100 ticks.
        if (c.clock % 100 < 10) sites(surface, c, there);
    }

    // ---------------------------------------------------------------------
    // Foes
    // ---------------------------------------------------------------------

    /** How many are still on their way; role < 0 counts every role. */
    private static int coming(final Campaign c, final int role) {
        // Counts only arrivals still waiting in PENDING, not foes already landed.
        final List<Pending> list = PENDING.get(c.planet);
        if (list == null) return 0;
        int n = 0;
        for (final Pending one : list) {
            if (role >= 0 && one.role() != role) continue;
            n++;
        }
        return n;
    }

    private static boolean comingFor(final Campaign c, final int site, final int role) {
        // Lets a lieutenant site stay standing while its lieutenant is still on the way and has no
        // core yet.
        final List<Pending> list = PENDING.get(c.planet);
        if (list == null) return false;
        for (final Pending one : list) if (one.site() == site && one.role() == role) return true;
        return false;
    }

    /** Checks every foe in the books: living ones are kept on target, dead ones counted, and ones
     *  that stay unreachable are written off. */
    private static void census(final ServerLevel surface, final Campaign c, final List<ServerPlayer> near,
                               final int pulse) {
        // Walks the books with an iterator so entries can be removed during the walk.
        final Iterator<Map.Entry<UUID, Campaign.Foe>> it = c.foes.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Campaign.Foe> entry = it.next();
            final Campaign.Foe foe = entry.getValue();
            final Entity found = surface.m_8791_(entry.getKey());
            // A living foe has its position refreshed and its unseen count reset.
            if (found instanceof LivingEntity living && living.m_6084_()) {
                foe.at = living.m_20183_().m_121878_();
                foe.unseen = 0;
                // Only AI-driven mobs are steered, and only while fighters are near.
                if (living instanceof Mob mob && !mob.m_21525_() && !near.isEmpty()) {
                    final ServerPlayer closest = nearest(near, mob.m_20182_());
                    // A new target is chosen only when the mob has none or its target is dead, and
                    // only for a fighter within 72 blocks.
                    if ((mob.m_5448_() == null || !mob.m_5448_().m_6084_()) && closest != null
                            && closest.m_20280_(mob) < 72.0 * 72.0) {
                        mob.m_6710_(closest);
                    }
                    // a trooper left far behind is brought back beside the nearest fighter
                    if (foe.role == 0 && closest != null
                            && closest.m_20280_(mob) > 104.0 * 104.0) {
                        // A trooper over 104 blocks from the nearest near fighter is moved to a
                        // spot 14-22 blocks from them; without ground there it stays where it is.
                        final Vec3 spot = ConquestSites.spot(surface, RANDOM, closest.m_20185_(),
                                closest.m_20189_(), 14.0, 22.0, mob.m_6095_());
                        if (spot != null) {
                            mob.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                            mob.m_6710_(closest);
                        }
                    }
                }
            } else if (found != null) {
                // An entity still in the world but no longer alive is taken out of the books and
                // counted.
                it.remove();
                counted(c, foe);
            } else {
                // in the books but not in the world: a loaded place without it writes it off soon,
                // an unloaded one only while fighters are about
                final BlockPos at = BlockPos.m_122022_(foe.at);
                // Loaded means both the chunk and its entity section are loaded.
                final boolean loaded = surface.m_7232_(at.m_123341_() >> 4, at.m_123343_() >> 4)
                        && surface.m_143319_(ChunkPos.m_151388_(at));
                // In a loaded place 300 is added per pulse, so the 600 limit is reached on the
                // second pulse; elsewhere the pulse is added only while fighters are near, so 600
                // takes 60 pulses, about 30 s with fighters about.
                if (loaded) foe.unseen += 300;
                else foe.unseen += near.isEmpty() ? 0 : pulse;
                if (foe.unseen >= 600) {
                    it.remove();
                    // Written off so onJoin cancels the entity if it loads again later; it still
                    // counts as a kill unless it is a defence or the champion, whose fall duel and
                    // fell count.
                    c.writtenOff.add(entry.getKey());
                    counted(c, foe);
                    trouble(c, "a " + roleName(foe.role) + " last seen at (" + at.m_123341_() + ", "
                            + at.m_123342_() + ", " + at.m_123343_() + ") was written off: "
                            + (loaded ? "the place is loaded and it is not there (gone by no hand "
                                        + "the campaign saw)"
                                      : "not reachable for " + foe.unseen
                                        + " ticks with fighters about (that part of the world never "
                                        + "came to track its entities)"));
                }
            }
        }
    }

    /** Defences and the champion are not counted as kills here. */
    private static void counted(final Campaign c, final Campaign.Foe foe) {
        // Roles 0-2 each add one kill; the champion (role 3), whose fall duel and fell count, and
        // props (role 4) add none.
        if (foe.role != 4 && foe.role != 3) c.kills++;
    }

    /** Gives a foe its nameplate: title or label, and its power. */
    private static void name(final LivingEntity foe, final Campaign c, final String label, final int role) {
        final CompoundTag data = foe.getPersistentData();
        // The exact power is preferred when stored, else the int power.
        final double power = data.m_128441_("NoeaDeepSpacePowerExact")
                ? data.m_128459_("NoeaDeepSpacePowerExact") : data.m_128451_("NoeaDeepSpacePower");
        final String shown = DeepSpaceTravel.formatPower(power);
        // A champion gets a title, or the universe title with the campaign's universe number;
        // alien inhabitants keep their own names.
        if (role == 3) {
            if (foe instanceof AlienInhabitantEntity) return;
            final Component title = "universe".equals(c.championTitle)
                    ? Component.m_237110_("conquest.cysator.title.universe",
                            Component.m_237110_("gui.cysator.multiverse.universe", c.universe))
                    : Component.m_237115_("conquest.cysator.title." + c.championTitle);
            foe.m_6593_(Component.m_237110_("conquest.cysator.nameplate.champion",
                    foe.m_6095_().m_20676_(), title, shown));
        } else if (role == 2 && c.kind == 2) {
            foe.m_6593_(Component.m_237110_("conquest.cysator.nameplate.champion",
                    foe.m_6095_().m_20676_(),
                    Component.m_237115_("conquest.cysator.title.ginyu"), shown));
        } else {
            foe.m_6593_(Component.m_237110_("conquest.cysator.nameplate",
                    Component.m_237115_("conquest.cysator.foe." + label), shown));
        }
        // The nameplate stays visible at any distance the client shows it.
        foe.m_20340_(true);
    }

    private static void restorePower(final LivingEntity foe) {
        // Only saga entities with a positive stored power get it as their battle power; spawn and
        // turn call this after adding the entity.
        final CompoundTag data = foe.getPersistentData();
        final int power = data.m_128451_("NoeaDeepSpacePower");
        if (power > 0 && foe instanceof DBSagasEntity saga) saga.setBattlePower(power);
    }

    /** Announces an arrival and queues it to land. */
    private static void arrive(final ServerLevel surface, final Campaign c, final ConquestRoster.Pick pick,
                               final Vec3 at, final int role, final int site, final double strength,
                               final int rank) {
        // The champion lands with effect 3 unless the faction is 2 or the kind is 1 (then 0);
        // other roles take ConquestKinds.arrival, where a negative value means no landing effect.
        final int kind = role == 3
                ? (c.faction != 2 && c.kind != 1 ? 3 : 0)
                : ConquestKinds.arrival(c);
        if (kind >= 0) {
            // The effect plays at the landing spot, given the LANDING time as its length.
            WorldEventFxS2CPacket.near(surface, at, kind, LANDING);
        }
        // Lands LANDING (24) ticks after an announced arrival, 4 ticks after an unannounced one;
        // since the clock freezes while fighters are away, landings wait with it.
        PENDING.computeIfAbsent(c.planet, id -> new ArrayList<>())
                .add(new Pending(pick, at, role, site, strength, c.clock + (kind >= 0 ? LANDING : 4), rank));
    }

    /** Sends a group round a point; returns how many were sent. */
    private static int group(final ServerLevel surface, final Campaign c, int count, final double x, final double z,
                             final double from, final double to, final int role, final int site) {
        int sent = 0;
        // without a landing effect they run in from further out
        final boolean runIn = ConquestKinds.arrival(c) < 0;
        String why = null;
        // Cleared here so the wave checks read only refusals that happened after this group.
        refusedWhy = "";
        for (int i = 0; i < count; i++) {
            // The roster index moves with kills, foes and position in the group, plus a random
            // 0-2, so successive foes vary.
            final ConquestRoster.Pick pick = ConquestKinds.trooper(c,
                    c.kills + c.foes.size() + i + RANDOM.nextInt(3));
            // No fighter in the roster stops the whole group, since every later pick would fail
            // the same way.
            if (pick == null) {
                why = "this game has no fighter for the troops of faction " + c.faction
                        + " (band " + ConquestRoster.bandName(c.band) + ")";
                break;
            }
            // Running in widens the ring: 11-19 blocks becomes 23-33.
            final Vec3 at = ConquestSites.spot(surface, RANDOM, x,
                    z, runIn ? from + 12.0 : from, runIn ? to + 14.0 : to, pick.type());
            if (at == null) {
                why = "no ground " + Math.round(runIn ? from + 12.0 : from) + "-"
                        + Math.round(runIn ? to + 14.0 : to) + " blocks from ("
                        + (int) Math.floor(x) + ", " + (int) Math.floor(z) + ") for a " + pick.id()
                        + " (" + ConquestSites.why() + ")";
                // No ground for this one: skip it but still try the rest of the group.
                continue;
            }
            // The role doubles as the rank handed to ConquestScaling.
            arrive(surface, c, pick, at, role, site, strength(c, role, false), role);
            sent++;
        }
        // groupWhy is set only when the group fell short for a known reason; any other outcome
        // clears it.
        if (sent < count && why != null) {
            groupWhy = why;
            trouble(c, "only " + sent + " of " + count + " " + roleName(role) + "s could be sent: " + why);
        } else {
            groupWhy = "";
        }
        return sent;
    }

    private static void land(final ServerLevel surface, final Campaign c, final List<ServerPlayer> near) {
        final List<Pending> list = PENDING.get(c.planet);
        // Nothing to land for a planet without pending arrivals.
        if (list == null || list.isEmpty()) return;
        final Iterator<Pending> it = list.iterator();
        final List<Pending> due = new ArrayList<>();
        while (it.hasNext()) {
            final Pending one = it.next();
            // Due ones are taken off the list before spawning, so a refused spawn is never
            // retried.
            if (c.clock >= one.landAt()) {
                it.remove();
                due.add(one);
            }
        }
        for (final Pending one : due) spawn(surface, c, one, near);
    }

    private static LivingEntity spawn(final ServerLevel surface, final Campaign c, final Pending one,
                                      final List<ServerPlayer> near) {
        final LivingEntity foe;
        // The type may create a non-living entity; that one is refused, not used.
        final var made = one.pick().type().m_20615_(surface);
        if (made instanceof LivingEntity living) foe = living;
        else {
            refused(c, one, "the game made nothing living of it");
            return null;
        }

        final Vec3 at = one.at();
        // Faces the nearest near fighter: one 10 blocks along +x gives atan2(-10, 0) = -90
        // degrees, the yaw that faces +x; with nobody near the yaw is random.
        final ServerPlayer target = nearest(near, at);
        // faces the nearest fighter on the horizontal plane
        final float yaw = target == null
                ? RANDOM.nextFloat() * 360f
                : (float) Math.toDegrees(Math.atan2(-(target.m_20185_() - at.f_82479_),
                        target.m_20189_() - at.f_82481_));
        foe.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);

        final boolean champion = one.role() == 3;
        // Seeded from the campaign seed and the entity's UUID, so each foe rolls its own stats.
        final Random random = new Random(c.seed ^ foe.m_20148_().getLeastSignificantBits());
        // The champion is set up with the role summon recorded; everyone else as a minion.
        DeepSpaceEncounterService.configureEncounter(foe, c.planet, c.faction,
                champion ? c.championRole : "minion", c.tier, random, one.strength(),
                champion ? "Champion" : "Defender");
        // In party-matched mode the foe is fitted to the fighters near now, counting at least one.
        if (c.scaling == 0) {
            ConquestScaling.fit(foe, c, one.rank(), Math.max(1, near.size()),
                    ConquestScaling.forArrival(c, near), true);
            if (champion) c.championFit = foe.getPersistentData().m_128469_("cysator_conquest_fit").m_6426_();
        }

        name(foe, c, one.pick().label(), one.role());

        // Tagged only after configureEncounter, which writes its own persistent data first.
        foe.getPersistentData().m_128356_(TAG, c.planet);
        foe.getPersistentData().m_128405_(ROLE, one.role());
        if (foe instanceof Mob mob) {
            // Persistence is required so the mob is never despawned for being far from players.
            mob.m_21530_();
            if (target != null) mob.m_6710_(target);
        }

        // Only a champion summoned during the defences act (summon passes site 1 for the shielded
        // call) arrives shielded.
        final boolean shielded = champion && one.site() == 1 && c.act() == 1;
        if (shielded) shield(foe);

        // A refused join leaves the foe out of the books, and the reason is recorded.
        if (!surface.m_7967_(foe)) {
            refused(c, one, "the world refused it (another mod cancelled its joining, or its id was taken)");
            return null;
        }
        restorePower(foe);
        final Campaign.Foe entry = new Campaign.Foe();
        entry.role = one.role();
        // The champion belongs to no site, so defences never tie him to one.
        entry.site = champion ? -1 : one.site();
        entry.at = foe.m_20183_().m_121878_();
        c.foes.put(foe.m_20148_(), entry);
        c.arrived++;
        // Checked right after adding: a foe not findable by UUID sits where entities are not
        // tracked yet. It stays in the books, so census can write it off later.
        if (surface.m_8791_(foe.m_20148_()) == null) {
            trouble(c, "a " + roleName(one.role()) + " (" + one.pick().id() + ") was put at "
                    + place(at) + " but cannot be reached there: that part of the world does not "
                    + "track entities yet (entity ticking " + surface.m_143340_(foe.m_20183_()) + ")");
        }

        // A landed lieutenant becomes its site's core, replacing the null wake() left; defences()
        // then watches for the core to leave the books.
        if (one.role() == 2 && one.site() >= 0
                && one.site() < c.sites.size()) {
            c.sites.get(one.site()).core = foe.m_20148_();
            try {
                // Registration failures are ignored so the lieutenant still fights.
                PlanetMissionSignals.register(c.planet, foe, "Hunt down the captain");
            } catch (RuntimeException ignored) { }
            final List<ServerPlayer> watching = present(surface.m_7654_(), c.planet);
            sites(surface, c, watching);
            // On a kind-2 world the lieutenant's entrance effect and a challenger packet carrying
            // his squad id are sent.
            if (c.kind == 2) {
                final int tint = ConquestKinds.squadColour(one.pick().id());
                ConquestFxS2CPacket.near(surface, foe.m_20182_(), 11, tint, 0, THEATRE);
                tell(watching.isEmpty() ? near : watching, challenger(c, surface, one.pick().id()));
            }
        }

        if (champion) {
            // A new champion starts with every per-champion flag and counter reset.
            c.champion = foe.m_20148_();
            c.shielded = shielded;
            c.called = false;
            c.surged = false;
            c.turned = false;
            c.turnAt = 0;
            c.championMissing = 0;
            c.summonFails = 0;
            c.summonTries = 0;
            final List<ServerPlayer> there = present(surface.m_7654_(), c.planet);
            ConquestFxS2CPacket.near(surface, foe.m_20182_(), 5, tint(c), 0, THEATRE);
            // Falls back to the near list when nobody counts as present on the planet.
            tell(there.isEmpty() ? near : there, packet(4, c, surface, 0));
            sites(surface, c, there.isEmpty() ? near : there);
        }
        return foe;
    }

    /** Something meant to fight could not be put into the world; says what, where and why. */
    private static void refused(final Campaign c, final Pending one, final String how) {
        // Each refused champion counts toward the three failures after which summon gives up.
        if (one.role() == 3) c.summonFails++;
        refusedWhy = "a " + roleName(one.role()) + " (" + one.pick().id() + ") could not be put into the world at "
                + place(one.at()) + ": " + how;
        trouble(c, refusedWhy);
    }

    /** Removes the troopers (or every foe but the champion) and what is still on its way. */
    private static void rout(final ServerLevel surface, final Campaign c, final boolean all) {
        // Pending arrivals go first, so nothing lands after the rout.
        PENDING.remove(c.planet);
        final Iterator<Map.Entry<UUID, Campaign.Foe>> it = c.foes.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Campaign.Foe> entry = it.next();
            final int role = entry.getValue().role;
            // The champion always stays; without all, everything but troopers stays too.
            if (role == 3) continue;
            if (!all && role != 0) continue;
            final Entity foe = surface.m_8791_(entry.getKey());
            if (foe != null) {
                // Props vanish without the rout effect.
                if (role != 4) WorldEventFxS2CPacket.near(surface, foe.m_20182_(), 4, 16);
                foe.m_146870_();
            } else {
                // An unreachable foe is written off, so onJoin cancels it if it loads later.
                c.writtenOff.add(entry.getKey());
            }
            it.remove();
        }
    }

    // --- the objectives ---------------------------------------------------

    private static void hold(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                             final List<ServerPlayer> near, final int pulse) {
        // time accrues while a player stands in the ring
        boolean inside = false;
        // Inside means within RING (14) blocks of the zone horizontally and 24 blocks of its
        // height.
        for (final ServerPlayer player : near) {
            final double dx = player.m_20185_() - (c.zoneX + 0.5);
            final double dz = player.m_20189_() - (c.zoneZ + 0.5);
            if (dx * dx + dz * dz <= 14 * 14 && Math.abs(player.m_20186_() - zoneY(c)) <= 24) {
                inside = true;
                break;
            }
        }
        // Progress grows by the pulse's ticks while anyone stands inside.
        if (inside) c.holdTicks += pulse;

        if (c.clock >= c.nextAt) {
            // Reinforcements come every 240 ticks while fewer than 10 troopers stand or are
            // coming: 2 + tier / 3 troopers before scaling (tier 6 gives 4), 13-24 blocks from the
            // zone.
            c.nextAt = c.clock + 240;
            if (c.count(0) + coming(c, 0) < 10) {
                final int sent = group(surface, c, scaled(2 + c.tier / 3, near.size()), c.zoneX + 0.5, c.zoneZ + 0.5, 13.0, 24.0, 0, -1);
                // When none could be sent, the next try comes 60 ticks later instead.
                if (sent == 0) c.nextAt = c.clock + 60;
            }
        }

        if (c.holdTicks >= c.holdGoal) {
            // A goal reached with nobody ever arriving still counts as held, but is recorded and
            // warned about.
            if (c.arrived == 0) {
                final String text = "the landing zone was held for " + (c.holdGoal / 20)
                        + " s and nobody ever came at it (counted as held)"
                        + (groupWhy.isEmpty() ? "" : ": " + groupWhy);
                trouble(c, text);
                CysaTor.LOGGER.warn("[Conquest] Planet {} ({}): {}", c.planet, c.world, text);
            }
            // Troopers still standing are removed before the next act.
            rout(surface, c, false);
            ConquestFxS2CPacket.near(surface, new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5), 6, tint(c), 0, THEATRE);
            advance(surface, c, there);
        }
    }

    private static void repel(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                              final List<ServerPlayer> near) {
        final int field = c.count(0);
        final int coming = coming(c, 0);
        // Three states: 0 sends the next wave once the clock reaches nextAt, 1 waits for it to
        // land, 2 waits for the field to clear and then starts the next wave or advances.
        switch (c.waveState) {
            case 0 -> {
                if (c.clock < c.nextAt) return;
                final int number = c.wave + 1;
                final Vec3 zone = new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5);
                final ServerPlayer focus = nearest(near, zone);
                // The wave is capped at MAX_FIELD and only tops up those already fighting: a size
                // of 15 with 5 in the field sends 7.
                final int size = scaled(WaveConquest.waveSize(number, c.tier), near.size());
                final int wanted = Math.max(0, Math.min(MAX_FIELD, size) - field);
                final int sent = wanted == 0 ? 0
                        : group(surface, c, wanted, focus.m_20185_(), focus.m_20189_(), 11.0, 19.0, 0, -1);
                // A wave with nobody sent and nobody already fighting counts as a failed try.
                if (sent + field == 0) {
                    final boolean givenUp = waveLost(c, number,
                            "none of its " + wanted + " found a place"
                                    + (groupWhy.isEmpty() ? "" : " - " + groupWhy));
                    // A given-up wave counts as fought: state 2 then moves on once the field is
                    // empty.
                    if (givenUp) {
                        c.wave = number;
                        c.waveSize = 1;
                        c.waveState = 2;
                    }
                    return;
                }
                c.wave = number;
                // waveMark records the kills at the wave's start, so state 1 can tell whether
                // anyone of it was beaten.
                c.waveMark = c.kills;
                c.waveSize = Math.max(1, sent + field);
                // A wave made only of foes already fighting skips the landing wait.
                c.waveState = sent > 0 ? 1 : 2;
                if (sent == 0) c.waveTries = 0;
                tell(there, packet(3, c, surface, 0));
            }
            case 1 -> {
                // a wave that landed and left nobody standing and no kill counts as lost
                if (coming == 0) {
                    // Landed with nobody standing and no kill since the wave began: the try
                    // failed, and the wave number is rolled back so state 0 sends the same wave
                    // again.
                    if (field == 0 && c.kills == c.waveMark) {
                        final int number = c.wave;
                        final boolean givenUp = waveLost(c, number,
                                "none of the " + c.waveSize + " seen arriving stood in the field"
                                        + (refusedWhy.isEmpty() ? "" : " - " + refusedWhy));
                        if (!givenUp) {
                            c.wave = number - 1;
                            return;
                        }
                    } else {
                        // A wave that did fight resets the failed tries.
                        c.waveTries = 0;
                    }
                    c.waveState = 2;
                }
            }
            default -> {
                if (field == 0 && coming == 0) {
                    // After the last wave the act ends; otherwise the next wave comes 60 ticks
                    // after the field cleared.
                    if (c.wave >= c.waves) advance(surface, c, there);
                    else {
                        c.waveState = 0;
                        c.nextAt = c.clock + 60;
                    }
                }
            }
        }
    }

    /** Counts one failed try of a wave; true once the wave is given up and counts as fought. */
    private static boolean waveLost(final Campaign c, final int number, final String how) {
        c.waveTries++;
        // Below WAVE_TRIES the wave is sent again 40 ticks later; on the fifth failure it is given
        // up.
        if (c.waveTries < WAVE_TRIES) {
            c.waveState = 0;
            c.nextAt = c.clock + 40;
            trouble(c, "wave " + number + " of " + c.waves + " had nobody in it (try "
                    + c.waveTries + " of " + WAVE_TRIES + ", sent again): " + how);
            return false;
        }
        c.waveTries = 0;
        final String text = "wave " + number + " of " + c.waves + " counts as fought with nobody in "
                + "it, after " + WAVE_TRIES + " tries: " + how;
        trouble(c, text);
        CysaTor.LOGGER.warn("[Conquest] Planet {} ({}): {}", c.planet, c.world, text);
        return true;
    }

    private static void defences(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                                 final List<ServerPlayer> near) {
        final boolean destroy = c.objective == 2;
        // A gauntlet is a kind-2 world fighting lieutenants, so its sites fall one after another.
        final boolean gauntlet = c.kind == 2 && !destroy;
        boolean changed = false;
        for (int i = 0; i < c.sites.size(); i++) {
            final Campaign.Site site = c.sites.get(i);
            if (site.state == 0) {
                // in a gauntlet the next site wakes only once its predecessor is broken
                if (gauntlet && !(c.clock >= c.nextAt
                        && (i <= 0 || c.sites.get(i - 1).state == 2))) {
                    continue;
                }
                // The closest near fighter's squared horizontal distance to the site; a site with
                // nobody within 60 blocks stays dormant.
                double flat = Double.MAX_VALUE;
                for (final ServerPlayer player : near) {
                    final double dx = player.m_20185_() - (site.x + 0.5);
                    final double dz = player.m_20189_() - (site.z + 0.5);
                    flat = Math.min(flat, dx * dx + dz * dz);
                }
                if (flat >= 60 * 60) continue;
                // A ready site wakes. Otherwise waited grows by 10 per pulse only while a fighter
                // is within 24 blocks; at 600 (the 30 s the message states) the site is given up
                // as broken. Between 24 and 60 blocks only the reason is recorded.
                if (ConquestSites.ready(surface, site.x, site.z)) {
                    site.waited = 0;
                    wake(surface, c, i, site, destroy);
                    changed = true;
                } else if (flat < 24 * 24 && (site.waited += 10) >= 600) {
                    // a site that cannot wake with a fighter beside it counts as broken
                    site.state = 2;
                    changed = true;
                    final String text = "defence " + (i + 1) + " at (" + site.x + ", " + site.y
                            + ", " + site.z + ") never woke though a fighter stood by it for "
                            + "30 s - " + ConquestSites.whyNot(surface, site.x, site.z)
                            + "; it counts as broken";
                    trouble(c, text);
                    CysaTor.LOGGER.warn("[Conquest] Planet {} ({}): {}", c.planet, c.world, text);
                    tell(there, packet(13, c, surface, 0));
                } else {
                    // Recorded every pulse, but trouble logs only when the text changes.
                    trouble(c, "defence " + (i + 1) + " at (" + site.x + ", " + site.y + ", "
                            + site.z + ") stays dormant with a fighter near: "
                            + ConquestSites.whyNot(surface, site.x, site.z));
                }
            } else if (site.state == 1) {
                // A site with a core stands while the core is in the books; one without a core
                // stands while its lieutenant is still coming. Neither means the site goes back to
                // dormant and wakes again.
                final boolean stands = site.core != null ? c.foes.containsKey(site.core)
                        : comingFor(c, i, 2);
                if (!stands && site.core == null) {
                    site.state = 0;
                } else if (!stands) {
                    // Once broken, a gauntlet's next site may wake 60 ticks later.
                    site.state = 2;
                    changed = true;
                    broken(surface, c, site, there);
                    if (gauntlet) c.nextAt = c.clock + 60;
                }
            }
        }

        // True while some defences are not yet done.
        final boolean left = c.sitesDone() < c.sites.size();

        // Faction 2 destroy acts call a shielded champion while defences remain, as long as none
        // is there and none is on the way.
        if (destroy && c.faction == 2 && left && c.champion == null && coming(c, 3) == 0) {
            summon(surface, c, there, near, true);
        }

        // In a destroy act reinforcements come every 400 ticks while fewer than 8 troopers stand
        // or are coming; phase 6 is sent only when some were sent.
        if (destroy && left && c.clock >= c.nextAt) {
            c.nextAt = c.clock + 400;
            if (c.count(0) + coming(c, 0) < 8) {
                final ServerPlayer focus = nearest(near, new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5));
                final int reply = group(surface, c, scaled(2 + c.tier / 4, near.size()), focus.m_20185_(), focus.m_20189_(), 12.0, 20.0, 0, -1);
                if (reply > 0) tell(there, packet(6, c, surface, 0));
            }
        }
        if (changed) sites(surface, c, there);
        // All defences done ends the act.
        if (!left) advance(surface, c, there);
    }

    /** Wakes a defence: a prop to destroy, or a lieutenant to defeat, with the squad beside it. */
    private static void wake(final ServerLevel surface, final Campaign c, final int index,
                             final Campaign.Site site, final boolean destroy) {
        site.state = 1;
        final Vec3 centre = site.centre();
        if (destroy) {
            // The prop's entity type may not be registered; then the defence counts as broken at
            // once.
            final ConquestPropEntity prop = ConquestEntities.prop() == null ? null
                    : ConquestEntities.prop().m_20615_(surface);
            if (prop == null) {
                site.state = 2;
                trouble(c, "defence " + (index + 1) + " could not be made (the entity "
                        + "cysator:conquest_prop is not registered); it counts as broken");
                return;
            }
            // Site kinds 2 and 3 become prop kinds 1 and 2; every other site kind becomes prop
            // kind 0.
            final int kind = site.kind == 2 ? 1 : site.kind == 3 ? 2 : 0;
            prop.setKind(kind);
            prop.setColour(kind == 2 ? 0xFFB347 : tint(c));
            prop.m_7678_(centre.f_82479_, centre.f_82480_, centre.f_82481_, RANDOM.nextFloat() * 360f, 0f);
            // The power fed to the tuning grows 2.4 times per tier: 120000 at tier 1, 288000 at
            // tier 2, 691200 at tier 3. Health is 1.6 times what TournamentCombatScaling gives for
            // that power, capped at 2.5e8.
            final double power = V095GameplayTuning.deepSpaceEnemyPower(120000.0 * Math.pow(2.4, Math.max(0, c.tier - 1)));
            final AttributeInstance health = prop.m_21051_(Attributes.f_22276_);
            if (health != null) {
                health.m_22100_(Math.min(2.5e8, TournamentCombatScaling.forPower(power).health() * 1.6));
            }
            // Health is filled after the maximum changed, so the prop starts whole.
            prop.m_21153_(prop.m_21233_());
            // In party-matched mode the prop is fitted as rank 4 to everyone on the planet.
            if (c.scaling == 0) {
                final List<ServerPlayer> by = present(surface.m_7654_(), c.planet);
                ConquestScaling.fit(prop, c, 4, Math.max(1, by.size()),
                        ConquestScaling.forArrival(c, by), true);
            }
            prop.getPersistentData().m_128356_(TAG, c.planet);
            prop.getPersistentData().m_128405_(ROLE, 4);
            prop.m_6593_(Component.m_237115_("conquest.cysator.prop."
                    + (kind == 1 ? "seed_bed" : kind == 2 ? "cage" : "pylon")));
            prop.m_20340_(true);
            // A refused join leaves the defence broken, so the act cannot stall on it.
            if (!surface.m_7967_(prop)) {
                site.state = 2;
                trouble(c, "defence " + (index + 1) + " at " + place(centre)
                        + " was refused by the world (another mod cancelled its joining); it counts as broken");
                return;
            }
            // The prop is its own core, in the books with role 4, so its loss breaks the site but
            // adds no kill.
            site.core = prop.m_20148_();
            final Campaign.Foe entry = new Campaign.Foe();
            entry.role = 4;
            entry.site = index;
            entry.at = prop.m_20183_().m_121878_();
            c.foes.put(prop.m_20148_(), entry);
            if (surface.m_8791_(prop.m_20148_()) == null) {
                trouble(c, "defence " + (index + 1) + " was put at " + place(centre)
                        + " but cannot be reached there: that part of the world does not track "
                        + "entities yet (entity ticking " + surface.m_143340_(prop.m_20183_()) + ")");
            }
        } else {
            // A lieutenant site: a kind-2 world's duellist has 6 blocks of room round the site,
            // others 3.
            final boolean duellist = c.kind == 2;
            final ConquestRoster.Pick who = ConquestKinds.leader(c, index);
            Vec3 at = who == null ? null
                    : ConquestSites.spot(surface, RANDOM, centre.f_82479_,
                            centre.f_82481_, 0.0, duellist ? 6.0 : 3.0, who.type());
            // a duellist without ground at his site arrives beside the nearest fighter
            if (who != null && at == null && duellist) {
                // A duellist with no ground at his site may come 5-12 blocks from the nearest
                // fighter on the planet.
                final ServerPlayer by = nearest(present(surface.m_7654_(), c.planet), centre);
                at = by == null ? null
                        : ConquestSites.spot(surface, RANDOM, by.m_20185_(), by.m_20189_(), 5.0, 12.0, who.type());
            }
            if (who == null || at == null) {
                site.state = 2;
                trouble(c, "the lieutenant of defence " + (index + 1) + " at " + place(centre)
                        + " could not come (" + (who == null ? "this game has no fighter for him"
                        : "no ground within 3 blocks: " + ConquestSites.why()) + "); it counts as broken");
                return;
            }
            // The core is filled in by spawn when the lieutenant lands; until then comingFor keeps
            // the site standing.
            site.core = null;   // set when the lieutenant lands
            // Duellists get rank 6, other lieutenants rank 2.
            arrive(surface, c, who, at, 2, index, strength(c, 2, true), duellist ? 6 : 2);
            // A duellist fights alone, without a squad.
            if (duellist) return;
        }
        // Prop sites also get a squad leader 3-7 blocks from the centre, at rank 5.
        final ConquestRoster.Pick leads = destroy ? ConquestKinds.leader(c, index) : null;
        if (leads != null) {
            final Vec3 at = ConquestSites.spot(surface, RANDOM, centre.f_82479_,
                    centre.f_82481_, 3.0, 7.0, leads.type());
            if (at != null) arrive(surface, c, leads, at, 1, index, strength(c, 1, true), 5);
        }
        // Every woken site sends two squad fighters 3-8 blocks out, tied to the site by its index.
        group(surface, c, 2, centre.f_82479_, centre.f_82481_, 3.0, 8.0, 1, index);
    }

    private static void broken(final ServerLevel surface, final Campaign c, final Campaign.Site site,
                               final List<ServerPlayer> there) {
        final Vec3 at = site.centre();
        // Only props show a breaking effect; kind 2 props use a fixed colour.
        if (c.objective == 2) {
            final int kind = site.kind == 2 ? 1 : site.kind == 3 ? 2 : 0;
            ConquestFxS2CPacket.near(surface, at, kind == 2 ? 7 : 0,
                    kind == 2 ? 0xFFB347 : tint(c), kind, THEATRE);
        }
        tell(there, packet(13, c, surface, 0));
    }

    private static void shield(final LivingEntity champion) {
        // Three layers: the tag makes onAttack cancel every hit, the entity is made invulnerable,
        // and a mob's AI is switched off so he stands still.
        champion.getPersistentData().m_128379_(SHIELD, true);
        champion.m_20331_(true);
        if (champion instanceof Mob mob) {
            mob.m_21557_(true);
        }
    }

    private static void unshield(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there) {
        // The campaign's flag is cleared even when the champion cannot be found; duel lowers the
        // entity's own shield when he is found later.
        c.shielded = false;
        final Entity found = c.champion == null ? null : surface.m_8791_(c.champion);
        if (found instanceof LivingEntity champion) lower(surface, c, champion, there);
        tell(there, packet(5, c, surface, 0));
    }

    private static void lower(final ServerLevel surface, final Campaign c, final LivingEntity champion,
                              final List<ServerPlayer> there) {
        // Lowering undoes all three layers of shield() and sets the mob on the nearest fighter.
        champion.getPersistentData().m_128473_(SHIELD);
        champion.m_20331_(false);
        if (champion instanceof Mob mob) {
            mob.m_21557_(false);
            final ServerPlayer closest = nearest(there, champion.m_20182_());
            if (closest != null) mob.m_6710_(closest);
        }
        ConquestFxS2CPacket.near(surface, champion.m_20182_(), 2, tint(c), 0, THEATRE);
    }

    private static void summon(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                               final List<ServerPlayer> near, final boolean shielded) {
        final ConquestRoster.Champion who = ConquestKinds.champion(c);
        // No champion in the roster: unless this is the shielded call, the world falls without a
        // last fight, freed (1, heroic) on a liberation, else claimed (2).
        if (who == null) {
            if (!shielded) {
                trouble(c, "this game has no fighter to be the champion of faction " + c.faction
                        + " in universe " + c.universe + "; the world falls without a last fight");
                c.pendingStatus = c.liberation() ? 1 : 2;
                c.pendingHeroic = c.liberation();
                fell(surface, c, there, false);
            }
            return;
        }
        // After three refused landings the world falls; a boss-role champion gives the freed
        // outcome.
        if (c.summonFails >= 3) {
            if (!shielded) {
                final String text = "the champion (" + who.pick().id() + ") could not be put into the "
                        + "world three times running; the world falls without a last fight"
                        + (refusedWhy.isEmpty() ? "" : " - " + refusedWhy);
                trouble(c, text);
                CysaTor.LOGGER.warn("[Conquest] Planet {} ({}): {}", c.planet, c.world, text);
                c.summonFails = 0;
                final boolean frees = "boss".equals(who.role());
                c.pendingStatus = frees ? 1 : 2;
                c.pendingHeroic = frees;
                fell(surface, c, there, false);
            }
            return;
        }
        // Recorded before the arrival so spawn configures the champion with this role and the
        // packets show his type and title.
        c.championType = who.pick().id();
        c.championTitle = who.title();
        c.championRole = who.role();

        // he arrives by the landing zone, or by the nearest fighter when that one is far from it
        final Vec3 zone = new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5);
        final ServerPlayer focus = nearest(near, zone);
        // He arrives by the zone when shielded, when nobody is near, or when the nearest fighter
        // is within 40 blocks of it; otherwise 9-15 blocks from that fighter.
        boolean byZone = shielded || focus == null || focus.m_20238_(zone) < 40 * 40;
        Vec3 at = byZone
                ? ConquestSites.spot(surface, RANDOM, zone.f_82479_, zone.f_82481_, 3.0, 8.0, who.pick().type())
                : ConquestSites.spot(surface, RANDOM, focus.m_20185_(), focus.m_20189_(), 9.0, 15.0, who.pick().type());
        if (at == null) {
            final String why = "no ground " + (byZone ? "3-8 blocks from the landing zone"
                    : "9-15 blocks from " + focus.m_36316_().getName()) + " (" + ConquestSites.why() + ")";
            // Counts pulses without ground; after SUMMON_TRIES he arrives 2-6 blocks from the
            // nearest fighter, or at that fighter's own position when even that fails.
            c.summonTries++;
            // after enough failed looks he arrives right beside the nearest fighter
            if (c.summonTries >= SUMMON_TRIES && focus != null) {
                at = ConquestSites.spot(surface, RANDOM, focus.m_20185_(), focus.m_20189_(), 2.0, 6.0, who.pick().type());
                if (at == null) at = focus.m_20182_();
                trouble(c, "the champion (" + who.pick().id() + ") found " + why + " for "
                        + SUMMON_TRIES + " looks; he arrives beside " + focus.m_36316_().getName()
                        + " at " + place(at) + " instead");
            } else {
                trouble(c, "the champion (" + who.pick().id() + ") has nowhere to arrive: " + why
                        + "; asked again");
                return;
            }
        }
        // Site 1 marks the shielded summon, which spawn reads to shield him on landing.
        c.summonTries = 0;
        arrive(surface, c, who.pick(), at, 3, shielded ? 1 : 0, strength(c, 3, true), 3);
    }

    // --- the duel --------------------------------------------------------

    private static void duel(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                             final List<ServerPlayer> near, final int pulse) {
        // After the fall the duel does nothing; the flag act or completion takes over.
        if (c.championFell) return;

        final Entity found = c.champion == null ? null : surface.m_8791_(c.champion);
        if (found instanceof LivingEntity champion && champion.m_6084_()) {
            // While the champion lives, the count toward writing him off stays at zero.
            c.championMissing = 0;

            // An entity still carrying the shield tag after the campaign's shield dropped
            // (unshield could not find him then) is lowered now.
            if (champion.getPersistentData().m_128471_(SHIELD) && !c.shielded) lower(surface, c, champion, there);

            // The turn scheduled by beginTurn happens once the clock reaches it.
            if (c.turnAt > 0 && c.clock >= c.turnAt) {
                turn(surface, c, champion, there);
                return;
            }

            // a champion far from every fighter is brought back beside the nearest
            if (champion instanceof Mob mob && !mob.m_21525_()) {
                final ServerPlayer closest = nearest(near, mob.m_20182_());
                // A champion more than 100 blocks from the nearest near fighter is moved 10-16
                // blocks from them.
                if (closest != null && closest.m_20280_(mob) > 100 * 100) {
                    final Vec3 spot = ConquestSites.spot(surface, RANDOM,
                            closest.m_20185_(), closest.m_20189_(), 10.0, 16.0, mob.m_6095_());
                    if (spot != null) {
                        mob.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                        mob.m_6710_(closest);
                    }
                }
            }
            return;
        }

        // A champion on the way is simply waited for.
        if (coming(c, 3) > 0) return;
        if (c.champion == null) {
            c.championWait += pulse;
            if (!c.takeover) {
                // A non-takeover summons every pulse until he is on his way.
                summon(surface, c, there, near, false);
                return;
            }
            // a takeover adopts a guardian Noea placed on the planet; failing that, asks Noea for
            // one, and after 600 ticks leaves the planet to Noea
            final AABB area = new AABB(c.zoneX - 192.0, surface.m_141937_(), c.zoneZ - 192.0,
                    c.zoneX + 192.0, surface.m_151558_(), c.zoneZ + 192.0);
            // The first guardian found within 192 blocks of the zone is adopted, and the search
            // stops.
            for (final LivingEntity guardian : surface.m_6443_(LivingEntity.class, area,
                    e -> e.m_6084_() && !(e instanceof ServerPlayer)
                            && e.getPersistentData().m_128454_("NoeaPlanetId") == c.planet
                            && championRole(e) != null)) {
                adoptChampion(surface.m_7654_(), c, guardian, championRole(guardian));
                return;
            }
            // The claim is asked for once, when the waiting reaches exactly 100 ticks, and only if
            // the leader is online and on the planet.
            if (c.championWait == 100) {
                final ServerPlayer leader = c.leader == null ? null
                        : surface.m_7654_().m_6846_().m_11259_(c.leader);
                if (leader != null && onPlanet(leader, c.planet)) {
                    DeepSpaceEncounterService.prepareMissionClaim(leader, c.planet);
                }
            } else if (c.championWait > 600) {
                CysaTor.LOGGER.info("[Conquest] Planet {}: no guardian came for the takeover; the "
                        + "campaign steps aside for Noea.", c.planet);
                drop(surface.m_7654_(), surface, c);
            }
            return;
        }
        // A champion still in the books but not in the world is left to census, which writes him
        // off or finds him.
        if (c.foes.containsKey(c.champion)) return;
        // the champion left the books: adopt another of Noea's champions nearby, or count him fallen
        final Vec3 zone = new Vec3(c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5);
        // Only Campaign-free guardians of this planet qualify as heirs, so the champion just lost
        // is never taken again.
        final AABB reach = new AABB(zone.f_82479_ - 192.0, surface.m_141937_(), zone.f_82481_ - 192.0,
                zone.f_82479_ + 192.0, surface.m_151558_(), zone.f_82481_ + 192.0);
        for (final LivingEntity heir : surface.m_6443_(LivingEntity.class, reach,
                e -> e.m_6084_() && !(e instanceof ServerPlayer)
                        && e.getPersistentData().m_128454_("NoeaPlanetId") == c.planet
                        && !c.foes.containsKey(e.m_20148_())
                        && championRole(e) != null)) {
            adoptChampion(surface.m_7654_(), c, heir, championRole(heir));
            return;
        }
        // Without an heir the champion counts as fallen once missing for 20 ticks, two pulses.
        c.championMissing += pulse;
        if (c.championMissing >= 20) {
            // A boss-role champion frees the world (heroic); any other claims it.
            final boolean frees = "boss".equals(c.championRole);
            c.pendingStatus = frees ? 1 : 2;
            c.pendingHeroic = frees;
            fell(surface, c, there, false);
        }
    }

    /**
     * The champion fell. With a flag act the campaign goes on to it; otherwise, unless Noea
     * reported the fall herself, the mission is completed with the pending outcome.
     */
    private static boolean fell(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                                final boolean byNoea) {
        // championFell stops the duel and stops onJoin from adopting another champion.
        c.championFell = true;
        c.shielded = false;
        if (c.champion != null) {
            final Entity body = surface.m_8791_(c.champion);
            if (body != null) {
                ConquestFxS2CPacket.near(surface, body.m_20182_(), 8, tint(c), 0, THEATRE);
            }
            // The champion's kill is counted here, since onDeath skips role 3.
            c.foes.remove(c.champion);
            c.kills++;
        }
        c.champion = null;
        c.championFit = null;
        c.turnAt = 0;
        // Every remaining foe and arrival is cleared before the next act or the end.
        rout(surface, c, true);

        // With a flag act the campaign goes on to it and the mission is completed when the flag is
        // planted.
        final int claim = indexOf(c.plan, 3);
        if (claim >= 0) {
            enter(surface, c, claim, there);
            return true;
        }
        // A fall the caller reported is completed by the caller itself.
        if (byNoea) return false;
        // Completed through the leader when online and on the planet, else the first fighter
        // present; with nobody there the mission stays open.
        ServerPlayer anyone = c.leader == null ? null
                : surface.m_7654_().m_6846_().m_11259_(c.leader);
        if (anyone == null || !onPlanet(anyone, c.planet)) {
            anyone = there.isEmpty() ? null : there.get(0);
        }
        if (anyone != null) {
            DeepSpaceEncounterService.completeMission(anyone, c.planet, c.pendingStatus, c.pendingHeroic);
        }
        return true;
    }

    // --- shield and damage -------------------------------------------------

    @SubscribeEvent
    public static void onAttack(final LivingAttackEvent event) {
        final LivingEntity hit = event.getEntity();
        // Client-side events and unshielded entities are left alone.
        if (hit.m_9236_().m_5776_() || !hit.getPersistentData().m_128471_(SHIELD)) return;
        // Every attack on a shielded entity is cancelled, whatever its source.
        event.setCanceled(true);
        // a player's blow on the shield flashes it, at most every 6 ticks
        if (event.getSource().m_7639_() instanceof ServerPlayer && hit.m_9236_() instanceof ServerLevel level) {
            // The flash limit uses world game time, not the campaign clock.
            final long now = level.m_46467_();
            if (now - hit.getPersistentData().m_128454_(SHIELD_SEEN) >= 6L) {
                hit.getPersistentData().m_128356_(SHIELD_SEEN, now);
                // The flash shows at half the entity's height in its stored faction's colour, to
                // players within 64 blocks.
                ConquestFxS2CPacket.near(level, hit.m_20182_().m_82520_(0.0, hit.m_20206_() * 0.5, 0.0), 1,
                        colour(hit.getPersistentData().m_128451_("NoeaPlanetFaction")), 0, 64.0);
            }
        }
    }

    /**
     * Lowest priority, so it sees the damage after other handlers have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(final LivingDamageEvent event) {
        final LivingEntity hit = event.getEntity();
        if (hit.m_9236_().m_5776_() || !hit.getPersistentData().m_128441_(TAG)
                || !(hit.m_9236_() instanceof ServerLevel surface)) return;
        final Campaign c = campaign(surface.m_7654_(), hit.getPersistentData().m_128454_(TAG));
        // Only the campaign's current champion is watched.
        if (c == null || c.champion == null || !c.champion.equals(hit.m_20148_())) return;
        // Lethal damage is ignored; the fall is handled by duel and fell.
        final float left = hit.m_21223_() - event.getAmount();
        if (left <= 0f) return;
        // Share after this hit: a champion with 400 max health at 220 taking 30 is left at 190 /
        // 400 = 0.475, which calls for help.
        final float share = left / Math.max(1f, hit.m_21233_());
        final List<ServerPlayer> there = present(surface.m_7654_(), c.planet);
        // at half health the champion calls for help
        if (!c.called && share <= 0.5f) {
            // Help is called once; a takeover sends no troopers but the players still get phase 6.
            c.called = true;
            if (!c.takeover) {
                group(surface, c, scaled(2 + c.tier / 3, there.size()), hit.m_20185_(), hit.m_20189_(), 6.0,
                        13.0, 0, -1);
            }
            tell(there, packet(6, c, surface, 0));
        }
        // a champion with a second body turns; otherwise he surges at a quarter health
        final boolean turns = !c.turned && !c.shielded && ConquestKinds.turned(c, c.championType) != null;
        if (turns) {
            // The turn starts at half health in mode 1, at a quarter otherwise; turnAt != 0 keeps
            // it from being scheduled twice.
            if (c.turnAt == 0 && share <= (c.mode == 1 ? 0.5f : 0.25f)) {
                beginTurn(surface, c, hit, there);
            }
            return;
        }
        // The surge happens once, at a quarter health or below.
        if (!c.surged && share <= 0.25f) {
            c.surged = true;
            surge(surface, c, hit, there);
        }
    }

    // --- the turn -------------------------------------------------------

    /** The champion holds still for 58 ticks before he takes his second body. */
    private static void beginTurn(final ServerLevel surface, final Campaign c, final LivingEntity champion,
                                  final List<ServerPlayer> there) {
        // turnAt is on the campaign clock, so it freezes while the fighters are away.
        c.turnAt = c.clock + 58;
        final boolean moon = "ape".equals(ConquestKinds.turnName(c.championType));
        // The entity's invulnerability timer is set to the same 58 ticks.
        champion.f_19802_ = 58;
        if (champion instanceof Mob mob) {
            // A mob stops in place: AI off, velocity zeroed and navigation stopped.
            mob.m_21557_(true);
            mob.m_20256_(Vec3.f_82478_);
            mob.m_21573_().m_26573_();
        }
        // The effect's last argument tells the moon variant from the other.
        ConquestFxS2CPacket.near(surface, champion.m_20182_(), 9,
                tint(c), moon ? 0 : 1, 160.0);
        tell(there, packet(14, c, surface, 0));
    }

    /** Replaces the champion by his second body, carrying his wounds over; surges him instead when
     *  that body cannot be made. */
    private static void turn(final ServerLevel surface, final Campaign c, final LivingEntity old,
                             final List<ServerPlayer> there) {
        // Cleared first so duel does not call the turn again; turned is set even on failure, so it
        // is never retried.
        c.turnAt = 0;
        c.turned = true;
        // The old body's AI is switched back on in case it stays the champion.
        if (old instanceof Mob held) held.m_21557_(false);
        final EntityType<?> type = ConquestKinds.turned(c, c.championType);
        final LivingEntity next = type != null && type.m_20615_(surface) instanceof LivingEntity made
                ? made : null;
        if (next == null) {
            if (!c.surged) {
                c.surged = true;
                surge(surface, c, old, there);
            }
            return;
        }
        // The old body's health share, clamped to 0-1.
        final float share = Math.max(0f, Math.min(1f, old.m_21223_() / Math.max(1f, old.m_21233_())));
        // an airborne champion turns on the ground below him
        final int floor = surface.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(old.m_20185_()), (int) Math.floor(old.m_20189_()));
        // The new body stands on the floor below when that floor is above the world's bottom by
        // more than one block and the champion is less than 40 blocks above it; otherwise at the
        // champion's own height.
        final double stand = floor > surface.m_141937_() + 1 && old.m_20186_() > floor
                && old.m_20186_() - floor < 40.0 ? floor : old.m_20186_();
        next.m_7678_(old.m_20185_(), stand, old.m_20189_(), old.m_146908_(), 0f);
        final Random random = new Random(c.seed ^ next.m_20148_().getLeastSignificantBits());
        DeepSpaceEncounterService.configureEncounter(next, c.planet, c.faction, c.championRole,
                c.tier, random, strength(c, 3, true), "Champion");
        // A body fitted by ConquestScaling passes its fit on and surges; otherwise attack and ki
        // blast grow by 25%.
        if (ConquestScaling.owns(old)) {
            ConquestScaling.inherit(next, old.getPersistentData().m_128469_("cysator_conquest_fit"));
            ConquestScaling.surge(next);
            c.championFit = next.getPersistentData().m_128469_("cysator_conquest_fit").m_6426_();
        } else {
            final AttributeInstance attack = next.m_21051_(Attributes.f_22281_);
            if (attack != null) attack.m_22100_(attack.m_22115_() * 1.25);
            if (next instanceof DBSagasEntity saga) saga.setKiBlastDamage(saga.getKiBlastDamage() * 1.25f);
        }
        // Health carries over with a floor of 60%: a champion at 20% turns at 60% of the new
        // maximum, one at 70% stays at 70%.
        next.m_21153_(next.m_21233_() * Math.max(share, 0.6f));
        final CompoundTag carried = next.getPersistentData();
        final double carriedPower = carried.m_128441_("NoeaDeepSpacePowerExact")
                ? carried.m_128459_("NoeaDeepSpacePowerExact") : carried.m_128451_("NoeaDeepSpacePower");
        // A blank title shows as the guardian title.
        final Component carriedTitle = Component.m_237115_("conquest.cysator.title."
                + (c.championTitle.isBlank() ? "guardian" : c.championTitle));
        next.m_6593_(Component.m_237110_(
                "conquest.cysator.nameplate.turned." + ConquestKinds.turnName(c.championType),
                old.m_6095_().m_20676_(), carriedTitle, DeepSpaceTravel.formatPower(carriedPower)));
        next.m_20340_(true);
        carried.m_128356_(TAG, c.planet);
        carried.m_128405_(ROLE, 3);
        if (next instanceof Mob mob) {
            mob.m_21530_();
            final ServerPlayer closest = nearest(there, next.m_20182_());
            if (closest != null) mob.m_6710_(closest);
        }
        // If the world refuses the new body, the old one stays champion and surges instead.
        if (!surface.m_7967_(next)) {
            trouble(c, "the champion's second body (" + ConquestRoster.idOf(type)
                    + ") was refused by the world; he surges instead");
            if (!c.surged) {
                c.surged = true;
                surge(surface, c, old, there);
            }
            return;
        }
        restorePower(next);

        // The old body leaves the books before it is discarded, so census does not count its
        // disappearance as a kill.
        c.foes.remove(old.m_20148_());
        old.m_146870_();
        final Campaign.Foe entry = new Campaign.Foe();
        entry.role = 3;
        entry.at = next.m_20183_().m_121878_();
        c.foes.put(next.m_20148_(), entry);
        c.champion = next.m_20148_();
        c.championMissing = 0;
        c.surged = true;   // the turned body does not surge again

        final boolean moon = "ape".equals(ConquestKinds.turnName(c.championType));
        ConquestFxS2CPacket.near(surface, next.m_20182_(), 10,
                tint(c), moon ? 0 : 1, 160.0);
        tell(there, packet(15, c, surface, 0));
        sites(surface, c, there);
        CysaTor.LOGGER.info("[Conquest] Planet {} ({}): the champion {} has become {}.",
                c.planet, c.world, c.championType, ConquestRoster.idOf(type));
    }

    /** The champion's surge: stronger blows, a guard-break technique and a push on those close. */
    private static void surge(final ServerLevel surface, final Campaign c, final LivingEntity champion,
                              final List<ServerPlayer> there) {
        final int colour = tint(c);
        final CompoundTag data = champion.getPersistentData();
        // A body fitted by ConquestScaling surges through it; the fit tag is copied again
        // afterwards.
        if (ConquestScaling.owns(champion)) {
            ConquestScaling.surge(champion);
            c.championFit = data.m_128469_("cysator_conquest_fit").m_6426_();
        } else {
            if (champion instanceof IBattlePower) {
                // Power rises by half, capped at 2,000,000,000: 1,500,000,000 would give
                // 2,250,000,000 and is capped. The int key is clamped into int range, with 1 as
                // its floor.
                final double exact = data.m_128441_("NoeaDeepSpacePowerExact")
                        ? data.m_128459_("NoeaDeepSpacePowerExact") : data.m_128451_("NoeaDeepSpacePower");
                final double raised = Math.min(2_000_000_000.0, exact * 1.5);
                data.m_128347_("NoeaDeepSpacePowerExact", raised);
                data.m_128405_("NoeaDeepSpacePower", (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, raised)));
            }
            final AttributeInstance attack = champion.m_21051_(Attributes.f_22281_);
            if (attack != null) attack.m_22100_(attack.m_22115_() * 1.25);
            if (champion instanceof DBSagasEntity saga) saga.setKiBlastDamage(saga.getKiBlastDamage() * 1.25f);
        }
        if (champion instanceof DBSagasEntity saga) {
            // Saga entities also gain a guard-break technique in the campaign's colour.
            EnemyTechniqueRegistry.give(saga, 31, 110, 2.4f, colour, 0x90FF80, 0xE0FFD0, "GUARD_BREAK");
        }
        // A short invulnerability window of 30 ticks.
        champion.f_19802_ = 30;
        for (final ServerPlayer player : there) {
            final double d = player.m_20280_(champion);
            // Players within 7 blocks are pushed 1.3 away horizontally and 0.55 up; one standing
            // on the champion's exact position is pushed along +x. The hurt-marked flag makes the
            // push reach the player's client.
            if (d < 7 * 7) {
                final Vec3 away = player.m_20182_().m_82546_(champion.m_20182_());
                final Vec3 push = (away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_()).m_82490_(1.3);
                player.m_20334_(push.f_82479_, 0.55, push.f_82481_);
                player.f_19864_ = true;
            }
        }
        // A surge cutscene is sent to players round the champion.
        UltraNetwork.aroundEntity(champion, new TransformCutsceneS2CPacket(
                champion.m_19879_(), "", "rival", "surge", colour, false, false, "", ""));
        ConquestFxS2CPacket.near(surface, champion.m_20182_(), 3,
                colour, 0, THEATRE);
        tell(there, packet(7, c, surface, 0));
    }

    // --- the flag ---------------------------------------------------------

    public static void holding(final ServerPlayer player, final boolean holding) {
        // Marks or unmarks the player for planting.
        if (holding) HOLDING.add(player.m_20148_());
        else HOLDING.remove(player.m_20148_());
    }

    private static void planting(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                                 final List<ServerPlayer> near, final int ticks) {
        // A planter stands within 4.5 blocks of the flag while holding it or sneaking; the first
        // such player in the near list is taken.
        final Vec3 flag = c.flag();
        ServerPlayer planter = null;
        for (final ServerPlayer player : near) {
            if (player.m_20238_(flag) <= 4.5 * 4.5
                    && (HOLDING.contains(player.m_20148_()) || player.m_6144_())) {
                planter = player;
                break;
            }
        }
        final int before = c.plantTicks;
        // Progress drains twice as fast as it grows: 30 ticks of progress with nobody planting for
        // 10 ticks falls to 10.
        if (planter != null) c.plantTicks += ticks;
        else c.plantTicks = Math.max(0, c.plantTicks - 2 * ticks);   // progress drains twice as fast
        // The wait always grows, so after 3000 ticks (150 s) in the flag act the nearest near
        // fighter plants it.
        c.claimWait += ticks;

        // The flag is planted only while someone is still planting.
        if (c.plantTicks >= PLANT_TICKS && planter != null) {
            plant(surface, c, there, planter);
            return;
        }
        if (c.claimWait > 3000) {
            // after a long wait the nearest fighter plants it
            final ServerPlayer anyone = nearest(near, flag);
            if (anyone != null) {
                plant(surface, c, there, anyone);
                return;
            }
        }
        // With one tick per call a packet goes out each time the progress hits a multiple of 4,
        // and once when it drains to 0; flag 16 marks that someone is planting.
        if (c.plantTicks != before && (c.plantTicks % 4 < ticks || c.plantTicks == 0)) {
            tell(there, packet(2, c, surface, planter != null ? 16 : 0));
        }
    }

    private static void plant(final ServerLevel surface, final Campaign c, final List<ServerPlayer> there,
                              final ServerPlayer planter) {
        final MinecraftServer server = surface.m_7654_();
        // the flag flies the leader's colour, or the planter's when the leader is not online
        final ServerPlayer leader = c.leader == null ? null : server.m_6846_().m_11259_(c.leader);
        final int colour = ConquestMarks.colourOf(leader != null ? leader : planter);
        final Vec3 flag = c.flag();
        for (final ServerPlayer player : there) {
            // The planting scene is shown only to players with the scene switched on who are
            // within 48 blocks.
            final boolean scene = PlayerSwitches.conquestScene(player)
                    && player.m_20238_(flag) < 48.0 * 48.0;
            UltraNetwork.toPlayer(player, new ConquestFxS2CPacket(4, flag.f_82479_, flag.f_82480_,
                    flag.f_82481_, colour, scene ? 1 : 0));
        }
        // Set to the full count, so finished sees a planted flag even when the planting was forced
        // by waiting or a test.
        c.plantTicks = PLANT_TICKS;
        CysaTor.LOGGER.info("[Conquest] {} plants the standard on planet {} ({}).",
                planter.m_36316_().getName(), c.planet, c.world);
        // With no champion outcome stored (status 0) the world is claimed (2).
        DeepSpaceEncounterService.completeMission(planter, c.planet,
                c.pendingStatus == 0 ? 2 : c.pendingStatus,
                c.pendingHeroic);
    }

    // ---------------------------------------------------------------------

    /** The mission is over: the campaign is removed, its foes cleared, the planet's mark raised and
     *  the result shown to the players there. */
    private static void finished(final MinecraftServer server, final long planet, final float tp,
                                 final int alignment, final boolean heroic) {
        final ConquestData data = ConquestData.get(server);
        // Removed first, so nothing else runs this campaign again.
        final Campaign c = data.remove(planet);
        final ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        final DeepSpaceSavedData noea = DeepSpaceSavedData.get(server.m_129783_());
        final int status = noea.getPlanetStatus(planet);
        final String holder = noea.getPlanetOwner(planet);
        ServerPlayer leader = null;
        // An owner UUID that is blank gives no leader; a malformed one throws
        // IllegalArgumentException, which is caught, leaving no leader.
        try {
            final String id = noea.getPlanetOwnerUuid(planet);
            leader = id != null && !id.isBlank() ? server.m_6846_().m_11259_(UUID.fromString(id)) : null;
        } catch (final IllegalArgumentException ignored) {
        }

        BlockPos flag = null;
        if (c != null && surface != null) {
            // The flag position is kept only when the campaign ended in the flag act.
            if (c.act() == 3) flag = new BlockPos(c.flagX, c.flagY, c.flagZ);
            // The campaign's foes and the mission code's minions round the zone are all removed.
            cleanup(surface, c, true);
        }
        // Planet state is cleared even when no campaign was found.
        PENDING.remove(planet);
        PULSE.remove(planet);

        // Planted needs the flag act and full plant progress.
        final boolean planted = c != null && flag != null && c.plantTicks >= PLANT_TICKS;
        try {
            // The planet's mark is raised either way; a planted flag is built 9 ticks later
            // through LATER.
            ConquestMarks.raise(server, planet, leader, c, flag, !planted);
            if (planted) later(planet, 9, () -> ConquestMarks.build(server, planet));
        } catch (final RuntimeException e) {
            CysaTor.LOGGER.error("[Conquest] The mark of planet {} could not be made.", planet, e);
        }

        // Without a campaign only the mark is made and nothing is shown.
        if (c == null) return;
        final ConquestData.Mark mark = data.mark(planet);
        final int colour = mark != null ? mark.colour : ConquestMarks.colourOf(leader);

        final List<ServerPlayer> there = present(server, planet);
        // Phase 9 shows the result with the step equal to the plan length, so every act reads as
        // done; the alignment's sign follows heroic.
        final ConquestS2CPacket result = new ConquestS2CPacket(
                9, planet, c.world, c.tier, c.universe,
                ConquestKinds.shown(c.faction, c.kind), c.band, status == 1,
                c.plan.length, c.plan.length, packed(c.plan),
                3, 5, 0, 0, 0, 0, 0, 0,
                "", "", 0, 0,
                Math.round(tp), heroic ? alignment : -alignment, status,
                holder == null ? "" : holder, colour);
        tell(there, result);
        // An empty site list clears the markers on the clients.
        tell(there, new ConquestSitesS2CPacket(planet, List.of()));
        CysaTor.LOGGER.info("[Conquest] Planet {} ({}) is {} by {}.", planet, c.world,
                status == 1 ? "freed" : "claimed", holder);
    }

    /** Removes the campaign's foes, and with noeasToo also Noea's minions round the zone. */
    private static void cleanup(final ServerLevel surface, final Campaign c, final boolean noeasToo) {
        // Pending arrivals go first, so nothing lands after the cleanup.
        PENDING.remove(c.planet);
        // Reachable foes are discarded; unreachable ones are written off so they are cancelled if
        // they load later.
        for (final UUID id : c.foes.keySet()) {
            final Entity foe = surface.m_8791_(id);
            if (foe != null) {
                foe.m_146870_();
            } else {
                c.writtenOff.add(id);
            }
        }
        c.foes.clear();
        // Sweeps a 200-block square for anything tagged for this planet and, with noeasToo, the
        // mission code's minions for it too.
        final AABB area = new AABB(c.zoneX - 200.0, surface.m_141937_(), c.zoneZ - 200.0,
                c.zoneX + 200.0, surface.m_151558_(), c.zoneZ + 200.0);
        for (final LivingEntity stray : surface.m_6443_(LivingEntity.class, area, e ->
                !(e instanceof ServerPlayer)
                && (e.getPersistentData().m_128441_(TAG)
                        && e.getPersistentData().m_128454_(TAG) == c.planet
                   || noeasToo && e.getPersistentData().m_128454_("NoeaPlanetId") == c.planet
                        && "minion".equals(e.getPersistentData().m_128461_("NoeaPlanetRole"))))) {
            // Props vanish without the effect.
            if (!(stray instanceof ConquestPropEntity)) {
                WorldEventFxS2CPacket.near(surface, stray.m_20182_(), 4, 16);
            }
            stray.m_146870_();
        }
    }

    /** Ends a campaign without a result. */
    private static void drop(final MinecraftServer server, final ServerLevel surface, final Campaign c) {
        final ConquestData data = ConquestData.get(server);
        // A campaign already removed makes this a no-op, so dropping twice does nothing.
        if (data.remove(c.planet) == null) return;
        cleanup(surface, c, false);
        PULSE.remove(c.planet);
        final List<ServerPlayer> there = present(server, c.planet);
        tell(there, packet(12, c, surface, 0));
        tell(there, new ConquestSitesS2CPacket(c.planet, List.of()));
        CysaTor.LOGGER.info("[Conquest] The campaign on planet {} ({}) is over without a result "
                + "(the mission or the world is gone).", c.planet, c.world);
    }

    private static void tell(final List<ServerPlayer> players, final Object packet) {
        // One packet per player; an empty list sends nothing.
        for (final ServerPlayer player : players) UltraNetwork.toPlayer(player, packet);
    }

    static ConquestS2CPacket packet(final int phase, final Campaign c, final ServerLevel surface,
                                    final int extraFlags) {
        int progress = 0;
        int goal = 0;
        int seconds = 0;
        // Hold shows seconds: 1100 goal ticks give a goal of 55, with the seconds left. Repel
        // shows the troopers standing or coming against the wave size. Defences show sites done
        // out of all. The flag shows plant ticks out of PLANT_TICKS.
        switch (c.objective) {
            case 0 -> {
                progress = c.holdTicks / 20;
                goal = Math.max(1, c.holdGoal / 20);
                seconds = Math.max(0, goal - progress);
            }
            case 1 -> {
                progress = c.count(0) + coming(c, 0);
                // The goal is never below the progress shown.
                goal = Math.max(1, Math.max(c.waveSize, progress));
            }
            case 2, 3 -> {
                progress = c.sitesDone();
                goal = Math.max(1, c.sites.size());
            }
            case 5 -> {
                progress = Math.min(PLANT_TICKS, c.plantTicks);
                goal = PLANT_TICKS;
            }
            default -> { }
        }

        int entity = 0;
        int health = 0;
        // Champion health is sent in thousandths: 320 of 500 gives 640. A champion known by id but
        // not found reads as 1000.
        if (c.champion != null) {
            final Entity found = surface.m_8791_(c.champion);
            if (found instanceof LivingEntity champion) {
                entity = champion.m_19879_();
                health = Math.round(1000f * champion.m_21223_() / Math.max(1f, champion.m_21233_()));
            } else {
                health = 1000;
            }
        }

        // Bits 1 shielded, 4 called and 8 surged are set over the caller's extra flags, such as 2
        // for away and 16 for planting.
        int flags = extraFlags;
        if (c.shielded) flags |= 1;
        if (c.called) flags |= 4;
        if (c.surged) flags |= 8;

        return new ConquestS2CPacket(phase, c.planet, c.world, c.tier, c.universe,
                ConquestKinds.shown(c.faction, c.kind), c.band, c.liberation(), c.step, c.plan.length,
                packed(c.plan), c.act(), c.objective, progress, goal, c.wave, c.waves, seconds,
                entity, c.championType, c.championTitle, health, flags,
                0, 0, 0, c.leaderName, tint(c));
    }

    /** The campaign packet with the challenger's id in place of the leader's name. */
    private static ConquestS2CPacket challenger(final Campaign c, final ServerLevel surface,
                                                final String teamId) {
        // The same packet with phase 16, carrying the squad id where the leader's name normally
        // goes.
        final ConquestS2CPacket base = packet(16, c, surface, 0);
        return new ConquestS2CPacket(base.phase(), base.planet(), base.world(), base.tier(),
                base.universe(), base.faction(), base.band(), base.liberation(), base.step(),
                base.steps(), base.plan(), base.act(), base.objective(), base.progress(), base.goal(),
                base.wave(), base.waves(), base.seconds(), base.champion(), base.championType(),
                base.championTitle(), base.championHealth(), base.flags(), base.reward(),
                base.alignment(), base.status(), teamId, base.colour());
    }

    /** Packs up to eight acts of the plan into two bits each. */
    private static int packed(final int[] plan) {
        int out = 0;
        // Two bits per act, up to eight acts: {0,1,2,3} packs to 0 + 4 + 32 + 192 = 228 and
        // {1,2,3} to 1 + 8 + 48 = 57, the values testHud sends.
        for (int i = 0; i < plan.length && i < 8; i++) out |= (plan[i] & 3) << (2 * i);
        return out;
    }

    private static void sites(final ServerLevel surface, final Campaign c, final List<ServerPlayer> players) {
        final List<ConquestSitesS2CPacket.Site> out = new ArrayList<>();
        // Hold shows the ring at RING radius, the flag a 3-block marker, and repel or duel a zone
        // marker with radius 0.
        if (c.objective == 0) {
            out.add(new ConquestSitesS2CPacket.Site(0,
                    c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5, (float) RING, 0, false));
        } else if (c.objective == 5) {
            out.add(new ConquestSitesS2CPacket.Site(5,
                    c.flagX + 0.5, c.flagY, c.flagZ + 0.5, 3f, 0, false));
        } else if (c.objective == 1 || c.objective == 4) {
            out.add(new ConquestSitesS2CPacket.Site(0,
                    c.zoneX + 0.5, zoneY(c), c.zoneZ + 0.5, 0f, 0, false));
        }
        for (final Campaign.Site site : c.sites) {
            // Broken sites are not shown.
            if (site.state == 2) continue;
            // dormant gauntlet sites are not shown
            if (c.kind == 2 && site.state == 0) continue;
            final Entity core = site.core == null ? null : surface.m_8791_(site.core);
            // The core's entity id lets the client follow it; kind-1 sites are shown shielded
            // while the champion is shielded.
            out.add(new ConquestSitesS2CPacket.Site(site.kind, site.x + 0.5, site.y, site.z + 0.5, 0f,
                    core == null ? 0 : core.m_19879_(), site.kind == 1
                    && c.shielded));
        }
        // A shielded champion is shown as his own marker, with radius -1.
        if (c.shielded && c.champion != null) {
            final Entity champion = surface.m_8791_(c.champion);
            if (champion != null) {
                out.add(new ConquestSitesS2CPacket.Site(0,
                        champion.m_20185_(), champion.m_20186_(), champion.m_20189_(), -1f, champion.m_19879_(), true));
            }
        }
        tell(players, new ConquestSitesS2CPacket(c.planet, out));
    }

    // ---------------------------------------------------------------------
    // Deaths and joins
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity dead = event.getEntity();
        // Client-side deaths and entities without a server are ignored.
        if (dead.m_9236_().m_5776_() || dead.m_20194_() == null) return;

        if (dead instanceof ServerPlayer player) {
            final long planet = planetOf(player);
            final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
            // Deaths during a paused campaign change nothing.
            if (c == null || c.paused) return;
            // only when the last fighter on the planet falls
            for (final ServerPlayer other : present(player.f_8924_, planet)) {
                if (other != player) return;
            }
            final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
            if (surface == null) return;
            // A lost hold starts over from zero.
            if (c.objective == 0) c.holdTicks = 0;
            // the champion is restored to full health
            if (c.champion != null && surface.m_8791_(c.champion) instanceof LivingEntity champion
                    && champion.m_6084_() && !c.shielded) {
                champion.m_21153_(champion.m_21233_());
                c.called = false;
                c.surged = c.turned;
            }
            // Only the fallen player gets phase 10.
            UltraNetwork.toPlayer(player, packet(10, c, surface, 0));
            return;
        }

        // A foe of the campaign is counted when it dies; the champion is left out, since duel and
        // fell count his fall.
        if (dead.getPersistentData().m_128441_(TAG)) {
            final Campaign c = campaign(dead.m_20194_(), dead.getPersistentData().m_128454_(TAG));
            if (c != null) {
                final Campaign.Foe foe = c.foes.get(dead.m_20148_());
                if (foe != null && foe.role != 3) {
                    c.foes.remove(dead.m_20148_());
                    counted(c, foe);
                    // Marks the saved data dirty after the count changed.
                    ConquestData.get(dead.m_20194_()).touch();
                }
            }
        }
    }

    /**
     * Lowest priority, so it runs after other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(final EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof ServerPlayer) return;
        final CompoundTag tag = living.getPersistentData();
        final boolean ours = tag.m_128441_(TAG);
        // Only the campaign's own entities and the mission code's planet entities are looked at.
        if (!ours && !tag.m_128441_("NoeaPlanetId")) return;
        final MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) return;

        try {
            if (ours) {
                // foes of a campaign that is gone, or that were written off, do not join again
                final Campaign c = campaign(server, tag.m_128454_(TAG));
                // A foe of a campaign that is gone is cancelled; one written off is cancelled and
                // taken off the written-off set, so it is never counted twice.
                if (c == null || c.writtenOff.remove(living.m_20148_())) {
                    event.setCanceled(true);
                    return;
                }
            }
            // A positive stored power is applied to saga entities as they join.
            if (tag.m_128451_("NoeaDeepSpacePower") > 0 && living instanceof DBSagasEntity saga) {
                saga.setBattlePower(tag.m_128451_("NoeaDeepSpacePower"));
            }

            // One of the mission code's champions joining is adopted during the champion act,
            // while the campaign is shielded, or in a takeover, unless the champion already fell.
            final String role = ours ? null : championRole(living);
            if (role != null) {
                final Campaign c = campaign(server, tag.m_128454_("NoeaPlanetId"));
                if (c != null && !c.championFell && (c.act() == 2
                        || c.shielded || c.takeover)) {
                    adoptChampion(server, c, living, role);
                }
            }
        } catch (final RuntimeException ignored) {
        }
    }

    /** The Noea role under which an entity may serve as champion, or null. */
    private static String championRole(final LivingEntity living) {
        final String role = living.getPersistentData().m_128461_("NoeaPlanetRole");
        // Only the boss, defender and claim_defender roles may serve; any other role gives null.
        return "boss".equals(role) || "defender".equals(role) || "claim_defender".equals(role) ? role : null;
    }

    private static void adoptChampion(final MinecraftServer server, final Campaign c,
                                      final LivingEntity living, final String role) {
        // Read before any change, so the shield carries over to the adopted champion.
        final boolean wasShielded = c.shielded;
        final CompoundTag tag = living.getPersistentData();
        tag.m_128356_(TAG, c.planet);
        tag.m_128405_(ROLE, 3);
        final Campaign.Foe entry = new Campaign.Foe();
        entry.role = 3;
        entry.at = living.m_20183_().m_121878_();
        c.foes.put(living.m_20148_(), entry);
        c.champion = living.m_20148_();
        c.championMissing = 0;
        c.championType = ConquestRoster.idOf(living.m_6095_());
        // The role and title from summon are kept unless none were set or this is a takeover.
        if (c.championRole.isEmpty() || c.takeover) {
            c.championRole = role;
            c.championTitle = "claim_defender".equals(role) ? "holder" : "guardian";
        }

        // In party-matched mode a body not yet fitted inherits the previous champion's fit (not in
        // a takeover), or is fitted fresh once the anchor has been measured.
        if (c.scaling == 0 && !ConquestScaling.owns(living)) {
            if (c.championFit != null && !c.championFit.m_128456_() && !c.takeover) {
                ConquestScaling.inherit(living, c.championFit);
            } else if (c.anchor.blow > 0.0) {
                ConquestScaling.fit(living, c, 3,
                        Math.max(1, c.party.size()), c.anchor, true);
                c.championFit = tag.m_128469_("cysator_conquest_fit").m_6426_();
            }
        }

        // A shield up before adoption goes onto the new champion.
        if (wasShielded) shield(living);

        final long planet = c.planet;
        // The champion packet and sites are sent at the end of the tick, since this can run inside
        // an entity joining the world.
        AFTER.add(() -> {
            final Campaign still = campaign(server, planet);
            final ServerLevel surface = server.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
            if (still == null || surface == null) return;
            final List<ServerPlayer> there = present(server, planet);
            tell(there, packet(4, still, surface, 0));
            sites(surface, still, there);
        });
    }

    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who logs out stops counting as holding the flag.
        HOLDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent event) {
        // All in-memory state is per server run; the persisted campaigns stay in ConquestData.
        PENDING.clear();
        PULSE.clear();
        HOLDING.clear();
        AFTER.clear();
        LATER.clear();
    }

    // ---------------------------------------------------------------------
    // Test surface
    // ---------------------------------------------------------------------

    public static String describe(final ServerPlayer player) {
        // Reads the planet's status from the saved data even without a campaign.
        final long planet = planetOf(player);
        if (planet == Long.MIN_VALUE) return "Not on one of Noea's planets.";
        final DeepSpaceSavedData noea = DeepSpaceSavedData.get(player.f_8924_.m_129783_());
        final Campaign c = campaign(player.f_8924_, planet);
        final StringBuilder out = new StringBuilder("planet ").append(planet)
                .append(": Noea status ").append(noea.getPlanetStatus(planet))
                .append(", stage ").append(noea.getPlanetStage(planet))
                .append(", owner '").append(noea.getPlanetOwner(planet)).append('\'');
        // Without a campaign only the planet data and whether it is marked are reported.
        if (c == null) {
            out.append("; no campaign");
            if (ConquestData.get(player.f_8924_).mark(planet) != null) out.append("; marked");
            return out.append('.').toString();
        }
        return out.append("; campaign of ").append(c.leaderName)
                .append(": act ").append(c.step + 1).append(" of ").append(c.plan.length)
                .append(" (kind ").append(c.act()).append(", objective ").append(c.objective).append(')')
                .append(", wave ").append(c.wave).append('/').append(c.waves)
                .append(", hold ").append(c.holdTicks).append('/').append(c.holdGoal)
                .append(", defences ").append(c.sitesDone()).append('/').append(c.sites.size())
                .append(", foes in the field ").append(c.foes.size())
                .append(", champion ").append(c.champion == null
                        ? (c.championFell ? "fallen" : "not here")
                        : (c.championType + (c.shielded ? " (shielded)" : "")))
                .append(", clock ").append(c.clock)
                .append(c.paused ? ", paused" : "")
                .append(c.kind == 0 ? "" : "; a world of kind '"
                        + ConquestKinds.key(c.kind) + "'"
                        + (c.turned ? " (the champion has taken his second body)"
                           : c.turnAt != 0 ? " (the champion is changing)" : ""))
                .append("; foes ")
                .append(c.scaling == 0 ? "matched to " + c.anchorName
                        : c.scaling == 1 ? "by tier" : "Noea's own")
                .append(c.lastTrouble.isEmpty() ? "" : "; last trouble (" + c.troubles + "): " + c.lastTrouble)
                .append('.').toString();
    }

    /** How the foes are measured against the party, beside the player's own measure. */
    public static String describeScaling(final ServerPlayer player) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // The player's own measure is shown in every case, for comparison.
        final ConquestScaling.Measure you = ConquestScaling.measure(player);
        final String me = "you: blow " + Math.round(you.blow())
                + ", health " + Math.round(you.health())
                + ", guard " + Math.round(you.guard())
                + ", battle power " + DeepSpaceTravel.formatPower(you.power());
        // Without a campaign the server's configured scaling and its factors are shown instead.
        if (c == null || surface == null) {
            return "No campaign here; the server measures foes by '"
                    + SparkingServerConfig.conquestScaling()
                    + "' (health x" + SparkingServerConfig.conquestFoeHealth()
                    + ", damage x" + SparkingServerConfig.conquestFoeDamage()
                    + ", Noea's floor " + SparkingServerConfig.conquestNoeaFloor() + "); " + me + '.';
        }
        if (c.scaling != 0) {
            return "This campaign's foes are "
                    + (c.scaling == 1
                            ? "by the world's tier (" + c.tier + ") alone"
                            : "Noea's own numbers")
                    + "; " + me + '.';
        }
        // The party counts at least one fighter, so the figures never divide by an empty party.
        final int party = Math.max(1, c.party.size());
        final StringBuilder out = new StringBuilder("Matched to ").append(c.anchorName)
                .append(" on tier ").append(c.tier)
                .append(": blow ").append(Math.round(c.anchor.blow))
                .append(" (the act began at ").append(Math.round(c.floor.blow))
                .append("), health ").append(Math.round(c.anchor.health))
                .append(", guard ").append(Math.round(c.anchor.guard))
                .append("; ").append(party).append(" fighter(s) in the act's party; ")
                .append(me).append(". Before Noea's floor: ");
        // Scaling ranks shown per role: 0 trooper, 5 squad leader, 2 lieutenant, 4 defence, 3
        // champion, as wake and spawn pass them.
        final int[] shown = {0, 5, 2, 4, 3};
        final String[] names = {"trooper", "squad leader", "lieutenant", "defence", "champion"};
        for (int i = 0; i < shown.length; i++) {
            out.append(i == 0 ? "" : ", ").append(names[i]).append(' ')
                    .append(Math.round(ConquestScaling.health(shown[i], c.tier, party, c.anchor.blow))).append(" health");
            // Defences do no damage, so only their health is shown.
            if (shown[i] != 4) {
                out.append(" / ").append(Math.round(ConquestScaling.raw(shown[i], c.tier, c.anchor)))
                        .append(" a blow (")
                        .append(Math.round(100.0 * ConquestScaling.share(shown[i])
                                * ConquestScaling.tierDamage(c.tier) * 10.0) / 10.0)
                        .append(" % of the anchor's health after their guard, capped at ")
                        .append(Math.round(100.0 * ConquestScaling.cap(shown[i], false)))
                        .append(" % of anyone's)");
            }
        }
        out.append('.');
        // Up to six live foes are described; unreachable ones are skipped without counting.
        int live = 0;
        for (final Map.Entry<UUID, Campaign.Foe> entry : c.foes.entrySet()) {
            final Entity found = surface.m_8791_(entry.getKey());
            if (!(found instanceof LivingEntity foe) || live++ >= 6) continue;
            out.append(" [").append(roleName(entry.getValue().role)).append(": ")
                    .append(ConquestScaling.describe(foe)).append(", now ")
                    .append(Math.round(foe.m_21223_())).append('/').append(Math.round(foe.m_21233_()))
                    .append(']');
        }
        return out.toString();
    }

    /** Forces a kind on the player's planet ("seed" restores the rolled one); null when the key is
     *  unknown or does not fit the planet's faction. */
    public static String testKind(final ServerPlayer player, final String key) {
        final long planet = planetOf(player);
        if (planet == Long.MIN_VALUE) return null;
        final CompoundTag tags = player.getPersistentData();
        final long seed = tags.m_128454_("NoeaDeepSpacePlanetSeed");
        final int faction = DeepSpaceEncounterService.factionForBody(seed,
                tags.m_128451_("NoeaDeepSpacePlanetBodyKind"),
                planet, tags.m_128451_("NoeaDeepSpacePlanetPalette"));
        // "seed" passes -1 to clear a forced kind; any other key must be known and fit the
        // planet's faction.
        final int kind = "seed".equalsIgnoreCase(key) ? -1 : ConquestKinds.byKey(key);
        if (!"seed".equalsIgnoreCase(key) && (kind < 0 || !ConquestKinds.fits(kind, faction))) return null;
        ConquestData.get(player.f_8924_).forceKind(planet, kind);
        ConquestMarks.tell(player, planet);
        // Returns the key of the kind the planet now rolls, with the forced value applied.
        return ConquestKinds.key(ConquestKinds.of(player.f_8924_, seed, planet, faction,
                ConquestMarks.universeOf(player, planet)));
    }

    /** The kind of the player's planet: the running campaign's, or the rolled one. */
    public static String kindOf(final ServerPlayer player) {
        final long planet = planetOf(player);
        if (planet == Long.MIN_VALUE) return "";
        final Campaign c = campaign(player.f_8924_, planet);
        // A running campaign keeps the kind it began with; otherwise the kind is rolled again from
        // the player's planet data.
        if (c != null) return ConquestKinds.key(c.kind);
        final CompoundTag tags = player.getPersistentData();
        final long seed = tags.m_128454_("NoeaDeepSpacePlanetSeed");
        return ConquestKinds.key(ConquestKinds.of(player.f_8924_, seed, planet,
                DeepSpaceEncounterService.factionForBody(seed,
                        tags.m_128451_("NoeaDeepSpacePlanetBodyKind"),
                        planet, tags.m_128451_("NoeaDeepSpacePlanetPalette")),
                ConquestMarks.universeOf(player, planet)));
    }

    /** Starts the champion's turn now, when he has a second body. */
    public static boolean testTurn(final ServerPlayer player) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // A turn is started only for a present, unshielded champion who has neither turned nor
        // begun turning.
        if (c == null || surface == null || c.champion == null || c.turned || c.turnAt != 0 || c.shielded) return false;
        if (!(surface.m_8791_(c.champion) instanceof LivingEntity champion)) return false;
        if (ConquestKinds.turned(c, c.championType) == null) return false;
        beginTurn(surface, c, champion, withPlayer(player, planet));
        return true;
    }

    /** Switches the campaign's scaling: "party", "tier" or "off". */
    public static boolean testScaling(final ServerPlayer player, final String mode) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        // An unknown mode gives -1, and nothing changes.
        final int wanted = "party".equalsIgnoreCase(mode) ? 0
                : "tier".equalsIgnoreCase(mode) ? 1
                : "off".equalsIgnoreCase(mode) ? 2 : -1;
        if (c == null || wanted < 0) return false;
        c.scaling = wanted;
        final List<ServerPlayer> there = withPlayer(player, planet);
        // Switching to party mode measures the party again at once.
        if (wanted == 0) ConquestScaling.actBegins(c, there);
        tell(there, matched(c));
        ConquestData.get(player.f_8924_).touch();
        return true;
    }

    public static boolean testStart(final ServerPlayer player, final int mode) {
        final long planet = planetOf(player);
        if (planet == Long.MIN_VALUE) return false;
        if (campaign(player.f_8924_, planet) != null) return true;

        player.getPersistentData().m_128473_("NoeaMissionActionAt");
        // The action may start the campaign itself through missionStarted; if it does not, one is
        // begun on the mission directly below.
        PlanetMissionService.action(player, planet, mode == 1 ? 1 : 0);
        Campaign c = campaign(player.f_8924_, planet);
        // the action did not bring a campaign with it: begin one on the mission directly
        if (c == null) {
            final PlanetMissionData.Mission mission = PlanetMissionData.get(player.m_284548_()).mission(planet);
            if (mission != null && !mission.complete && SparkingServerConfig.conquestCampaign()) {
                c = begin(player, planet, mission);
            }
        }
        return c != null;
    }

    /** Jumps to the given act (1-based). */
    public static boolean testAct(final ServerPlayer player, final int act) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        // Acts are asked for 1-based and must lie within the plan.
        if (c == null || surface == null || act < 1 || act > c.plan.length) return false;
        final List<ServerPlayer> there = withPlayer(player, planet);
        // Every foe but the champion is removed before the jump.
        rout(surface, c, true);
        // Jumping to the flag act counts the champion as fallen, with the freed outcome on a
        // liberation and the claimed one otherwise.
        if (c.plan[act - 1] == 3) {
            // the flag act follows a fallen champion
            if (c.champion != null && surface.m_8791_(c.champion) != null) surface.m_8791_(c.champion).m_146870_();
            final boolean frees = c.liberation();
            c.pendingStatus = frees ? 1 : 2;
            c.pendingHeroic = frees;
            c.championFell = true;
            c.champion = null;
            c.shielded = false;
        } else if (c.plan[act - 1] != 2 && c.champion != null) {
            if (surface.m_8791_(c.champion) != null) surface.m_8791_(c.champion).m_146870_();
            c.foes.remove(c.champion);
            c.champion = null;
            c.championFit = null;
            c.shielded = false;
            c.championFell = false;
        }
        enter(surface, c, act - 1, there);
        return true;
    }

    /** Completes the current act's objective now. */
    public static boolean testObjective(final ServerPlayer player) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (c == null || surface == null) return false;
        final List<ServerPlayer> there = withPlayer(player, planet);
        switch (c.objective) {
            case 0 -> {
                // arrived is raised to at least 1, so the finished hold is not reported as nobody
                // ever coming.
                c.holdTicks = c.holdGoal;
                c.arrived = Math.max(1, c.arrived);
            }
            case 1 -> {
                // Troopers are killed, pending arrivals dropped and the wave count set to its end,
                // so repel's last state advances.
                strike(surface, c, player, 0);
                PENDING.remove(c.planet);
                c.wave = c.waves;
                c.waveState = 2;
            }
            case 2, 3 -> {
                for (final Campaign.Site site : c.sites) {
                    if (site.state != 2) {
                        site.state = 2;
                        broken(surface, c, site, there);
                    }
                }
                // Props and lieutenants are killed, so their sites stay broken.
                strike(surface, c, player, 4);
                strike(surface, c, player, 2);
            }
            case 4 -> {
                return testChampion(player);
            }
            default -> {
                plant(surface, c, there, player);
                return true;
            }
        }
        // One 10-tick run fills the pulse, so the objective's end is handled now.
        run(player.f_8924_, surface, ConquestData.get(player.f_8924_), c, there, 10);
        return true;
    }

    /** Kills every live foe of one role by the player's hand. */
    private static void strike(final ServerLevel surface, final Campaign c,
                               final ServerPlayer player, final int role) {
        // Iterates a copy because a kill can remove the foe from the books through onDeath during
        // the loop.
        for (final Map.Entry<UUID, Campaign.Foe> entry : new ArrayList<>(c.foes.entrySet())) {
            if (entry.getValue().role != role || !(surface.m_8791_(entry.getKey()) instanceof LivingEntity foe)) continue;
            foe.m_20331_(false);
            foe.f_19802_ = 0;
            // Damage of Float.MAX_VALUE credited to the player; anything still alive afterwards is
            // killed outright.
            foe.m_6469_(player.m_269291_().m_269075_(player), Float.MAX_VALUE);
            if (foe.m_6084_()) foe.m_6074_();
        }
    }

    /** Strikes the champion down now; jumps to his act first, or summons him when he is missing. */
    public static boolean testChampion(final ServerPlayer player) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (c == null || surface == null) return false;

        final int at = indexOf(c.plan, 2);
        // With the champion act still ahead, the campaign jumps to it first.
        if (c.step < at) return testAct(player, at + 1);

        if (c.champion != null && surface.m_8791_(c.champion) instanceof LivingEntity champion) {
            // The shield is dropped before the blow, so the hit is not cancelled.
            if (c.shielded) unshield(surface, c, withPlayer(player, planet));
            champion.getPersistentData().m_128473_(SHIELD);
            champion.m_20331_(false);
            champion.f_19802_ = 0;
            champion.m_6469_(player.m_269291_().m_269075_(player), Float.MAX_VALUE);
            return true;
        }

        final List<ServerPlayer> there = withPlayer(player, planet);
        // In a takeover or with a champion on the way nothing more is done.
        if (c.takeover || coming(c, 3) > 0) {
            return true;
        }
        summon(surface, c, there, there, false);
        return true;
    }

    /** Plants the flag now; without a flag act the mission is completed directly. */
    public static boolean testClaim(final ServerPlayer player) {
        final long planet = planetOf(player);
        final Campaign c = planet == Long.MIN_VALUE ? null : campaign(player.f_8924_, planet);
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (c == null || surface == null) return false;

        final int at = indexOf(c.plan, 3);
        // Without a flag act the mission is completed directly, freed on a liberation and claimed
        // otherwise.
        if (at < 0) {
            final boolean frees = c.liberation();
            DeepSpaceEncounterService.completeMission(player, planet,
                    frees ? 1 : 2, frees);
            return true;
        }
        // With the flag act still ahead, the campaign jumps to it first.
        if (c.step < at) return testAct(player, at + 1);

        plant(surface, c, withPlayer(player, planet), player);
        return true;
    }

    /** Drops the campaign, erases the planet's mark and resets the planet in Noea's data. */
    public static boolean testReset(final ServerPlayer player) {
        final long planet = planetOf(player);
        if (planet == Long.MIN_VALUE) return false;
        final ServerLevel surface = player.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        final Campaign c = campaign(player.f_8924_, planet);
        // A running campaign is dropped before the mark is erased and the planet reset.
        if (c != null && surface != null) drop(player.f_8924_, surface, c);
        ConquestMarks.erase(player.f_8924_, planet);
        final boolean reset = DeepSpaceEncounterService.resetCurrentPlanetForTest(player);
        ConquestMarks.tell(player, planet);
        return reset;
    }

    /** Sends the player a sample HUD packet by name; false for an unknown name. */
    public static boolean testHud(final ServerPlayer player, final String what,
                                  final int faction) {
        // The faction is clamped to 0 through 3 plus the number of kinds.
        final int f = Math.max(0, Math.min(4 + ConquestKinds.count() - 1, faction));
        final long planet = planetOf(player);
        String world = planet == Long.MIN_VALUE ? "Luma NT54" : ConquestMarks.worldName(player, planet);
        if (world.isBlank()) world = "Luma NT54";
        final int preview = 32;
        final String champion = f == 6 ? "dragonminez:saga_ginyu"
                : f == 5 ? "dragonminez:saga_turles"
                : f == 0 ? "dragonminez:saga_nappa"
                : f == 3 ? "dragonminez:saga_bojack" : "dragonminez:saga_zarbon";
        final String propKey = f == 6 ? "captain"
                : f == 5 ? "saiyan_crusher" : f == 0 ? "planter" : f == 3 ? "warlord_pirates" : "commander";
        // Samples beyond the four base factions take their colour from ConquestKinds.
        final int colour = f >= 5 ? ConquestKinds.colour(0, f - 4) : colour(f);
        final boolean liberation = f == 2 || f == 0 || f >= 5;
        // Hand-built sample packets; the plan fields 228 and 57 are packed() values of {0,1,2,3}
        // and {1,2,3}, and the flags add 4 for called, 8 for surged and 0x10 for planting as
        // packet() would.
        final ConquestS2CPacket packet = switch (what) {
            case "begin" -> f == 6
                    ? new ConquestS2CPacket(0, planet, world, 5, 7, f, 0, liberation, 0, 3, 57, 1, 3,
                            0, 3, 0, 0, 0, 0,
                            "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour)
                    : new ConquestS2CPacket(0, planet, world, 5, 7, f, 0, liberation, 0, 4, 228,
                            0, 0, 0, 60, 0, 0, 60, 0,
                            "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "act1" -> new ConquestS2CPacket(1, planet, world, 5, 7, f, 0, liberation, 0, 4, 228,
                    0, f != 2 && f != 3 ? 1 : 0,
                    22, 60, 1, 2, 38, 0, "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "wave" -> new ConquestS2CPacket(3, planet, world, 5, 7, f, 0, liberation, 0, 4, 228,
                    0, 1, 6, 7, 2, 3, 0, 0, "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "act2" -> new ConquestS2CPacket(1, planet, world, 5, 7, f, 0, liberation, 1, 4, 228,
                    1, f != 2 && f != 0 ? 3 : 2,
                    1, 3, 0, 0, 0, 0, champion, propKey, 1000, preview | (f == 2 ? 1 : 0), 0, 0, 0, player.m_36316_().getName(), colour);
            case "reinforced" -> new ConquestS2CPacket(6, planet, world, 5, 7, f, 0, liberation, 1, 4, 228,
                    1, 2, 1, 3, 0, 0, 0, 0, "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "champion" -> new ConquestS2CPacket(4, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 1000, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "universe" -> new ConquestS2CPacket(4, planet, world, 5, 6, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, "cysator:saga_u6_frost",
                    "universe", 1000, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "shield" -> new ConquestS2CPacket(5, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 1000, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "act3" -> new ConquestS2CPacket(1, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 640, preview | 4, 0, 0, 0, player.m_36316_().getName(), colour);
            case "surge" -> new ConquestS2CPacket(7, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 240, preview | 4 | 8, 0, 0, 0, player.m_36316_().getName(), colour);
            case "gauntlet" -> new ConquestS2CPacket(1, planet, world, 5, 7, f, 0, liberation, 0, 3, 57,
                    1, 3, 1, 3, 0, 0, 0, 0, "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "challenger" -> new ConquestS2CPacket(16, planet, world, 5, 7, f, 0, liberation, 0, 3, 57,
                    1, 3, 1, 3, 0, 0, 0, 0, "", "", 0, preview, 0, 0, 0, "dragonminez:saga_recoome", colour);
            case "turn" -> new ConquestS2CPacket(14, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 250, preview | 4, 0, 0, 0, player.m_36316_().getName(), colour);
            case "turned" -> new ConquestS2CPacket(15, planet, world, 5, 7, f, 0, liberation, 2, 4, 228,
                    2, 4, 0, 0, 0, 0, 0, 0, champion,
                    propKey, 600, preview | 4 | 8, 0, 0, 0, player.m_36316_().getName(), colour);
            case "act4", "claim" -> new ConquestS2CPacket(8, planet, world, 5, 7, f, 0, liberation, 3, 4, 228,
                    3, 5, 24, 60, 0, 0, 0, 0, "", "",
                    0, preview | 0x10, 0, 0, 0, player.m_36316_().getName(), colour);
            case "won" -> new ConquestS2CPacket(9, planet, world, 5, 7, f, 0, false, 4, 4, 228,
                    3, 5, 0, 0, 0, 0, 0, 0, "", "", 0, preview,
                    512_800, -20, 2, player.m_36316_().getName(),
                    ConquestMarks.colourOf(player));
            case "freed" -> new ConquestS2CPacket(9, planet, world, 5, 7, f, 0, true, 4, 4, 228,
                    3, 5, 0, 0, 0, 0, 0, 0, "", "", 0, preview,
                    512_800, 20, 1, player.m_36316_().getName(),
                    ConquestMarks.colourOf(player));
            case "halted" -> new ConquestS2CPacket(10, planet, world, 5, 7, f, 0, liberation, 1, 4, 228,
                    1, 2, 1, 3, 0, 0, 0, 0, "", "", 0, preview, 0, 0, 0, player.m_36316_().getName(), colour);
            case "clear" -> new ConquestS2CPacket(12, planet, world, 5, 7, f, 0, liberation, 0, 4, 228,
                    0, 0, 0, 0, 0, 0, 0, 0, "", "", 0, preview, 0, 0, 0, "", colour);
            default -> null;
        };
        // "matched" sends a different packet type, so it is handled apart from the switch.
        if ("matched".equals(what)) {
            UltraNetwork.toPlayer(player, new ConquestMatchS2CPacket(planet,
                    player.m_36316_().getName(), 5, 0, true));
            return true;
        }
        if (packet == null) return false;
        UltraNetwork.toPlayer(player, packet);
        if ("begin".equals(what)) {
            UltraNetwork.toPlayer(player, new ConquestMatchS2CPacket(planet,
                    player.m_36316_().getName(), 5,
                    ConquestScaling.mode(), true));
        }
        return true;
    }

    /** Plays a sample effect seven blocks ahead of the player; false for an unknown name. */
    public static boolean testFx(final ServerPlayer player, final String what,
                                 final boolean scene) {
        final Vec3 look = player.m_20154_();
        // The spot is 7 blocks ahead along the look direction, on the player's own height.
        final Vec3 at = player.m_20182_().m_82520_(look.f_82479_ * 7, 0, look.f_82481_ * 7);
        final int colour = colour(2);
        final ConquestFxS2CPacket fx = switch (what) {
            case "pylon" -> new ConquestFxS2CPacket(0,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            case "seed" -> new ConquestFxS2CPacket(0,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour(0), 1);
            case "cage" -> new ConquestFxS2CPacket(7,
                    at.f_82479_, at.f_82480_, at.f_82481_, 0xFFB347, 2);
            case "shield" -> new ConquestFxS2CPacket(2,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            case "shieldhit" -> new ConquestFxS2CPacket(1,
                    at.f_82479_, at.f_82480_ + 1, at.f_82481_, colour, 0);
            case "surge" -> new ConquestFxS2CPacket(3,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            case "arrive" -> new ConquestFxS2CPacket(5,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            case "fall" -> new ConquestFxS2CPacket(8,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            case "rout" -> new ConquestFxS2CPacket(6,
                    at.f_82479_, at.f_82480_, at.f_82481_, colour, 0);
            // The moon samples sit a further 9 blocks ahead.
            case "moon" -> new ConquestFxS2CPacket(9,
                    at.f_82479_ + look.f_82479_ * 9, at.f_82480_, at.f_82481_ + look.f_82481_ * 9,
                    ConquestKinds.colour(0, 1), 0);
            case "ape" -> new ConquestFxS2CPacket(10,
                    at.f_82479_ + look.f_82479_ * 9, at.f_82480_, at.f_82481_ + look.f_82481_ * 9,
                    ConquestKinds.colour(0, 1), 0);
            case "gold" -> new ConquestFxS2CPacket(9,
                    at.f_82479_ + look.f_82479_ * 9, at.f_82480_, at.f_82481_ + look.f_82481_ * 9,
                    ConquestKinds.colour(0, 1), 1);
            case "entrance" -> new ConquestFxS2CPacket(11,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    ConquestKinds.squadColour("saga_recoome"), 0);
            case "plant" -> new ConquestFxS2CPacket(4,
                    at.f_82479_, at.f_82480_, at.f_82481_, ConquestMarks.colourOf(player),
                    scene ? 1 : 0);
            default -> null;
        };
        if (fx == null) return false;
        UltraNetwork.toPlayer(player, fx);
        return true;
    }

    /** Places a preview prop five blocks ahead of the player; null when the prop is not registered. */
    public static ConquestPropEntity testProp(final ServerPlayer player, final int kind) {
        final ServerLevel level = player.m_284548_();
        final ConquestPropEntity prop = ConquestEntities.prop() == null ? null
                : ConquestEntities.prop().m_20615_(level);
        if (prop == null) return null;
        final Vec3 look = player.m_20154_();
        prop.setKind(kind);
        // Prop kind 2 uses a fixed colour, kind 1 faction 0's colour and others faction 2's.
        prop.setColour(kind == 2 ? 0xFFB347 : kind == 1 ? colour(0) : colour(2));
        prop.m_7678_(player.m_20185_() + look.f_82479_ * 5.0, player.m_20186_(),
                player.m_20189_() + look.f_82481_ * 5.0, 0f, 0f);
        // The preview tag lets previews be found apart from real props.
        prop.m_20049_("cysator.conquest_preview");
        level.m_7967_(prop);
        return prop;
    }

    public static boolean testCounter(final ServerPlayer player) {
        return false;
    }

    /** Runs the player's planet's campaign for the given ticks, in steps of 10, with its follow-ups. */
    public static void pump(final ServerPlayer anchor, final int ticks) {
        final long planet = planetOf(anchor);
        final ServerLevel surface = anchor.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (planet == Long.MIN_VALUE || surface == null) return;
        final ConquestData data = ConquestData.get(anchor.f_8924_);
        // Runs in 10-tick steps; each step first drains AFTER and counts this planet's delayed
        // tasks down by 10, as a server tick would.
        for (int done = 0; done < ticks; done += 10) {
            if (!AFTER.isEmpty()) {
                final List<Runnable> due = new ArrayList<>(AFTER);
                AFTER.clear();
                due.forEach(Runnable::run);
            }
            pass(planet, true, 10);
            final Campaign c = data.campaign(planet);
            if (c == null) {
                // the campaign ended: whatever still waits for this planet runs now
                pass(planet, true, 1000000);
                return;
            }
            // The anchor is always counted present, even if present() left them out.
            run(anchor.f_8924_, surface, data, c, withPlayer(anchor, planet), 10);
        }
        if (!AFTER.isEmpty()) {
            final List<Runnable> due = new ArrayList<>(AFTER);
            AFTER.clear();
            due.forEach(Runnable::run);
        }
        // Tasks of an ended campaign are flushed once more after the last follow-ups ran.
        if (data.campaign(planet) == null) pass(planet, true, 1000000);
    }

    /** Runs the player's planet's campaign as if nobody were on the planet. */
    public static void pumpEmpty(final ServerPlayer anchor, final int ticks) {
        final long planet = planetOf(anchor);
        final ServerLevel surface = anchor.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
        if (planet == Long.MIN_VALUE || surface == null) return;
        final ConquestData data = ConquestData.get(anchor.f_8924_);
        for (int done = 0; done < ticks; done += 10) {
            final Campaign c = data.campaign(planet);
            if (c == null) return;
            // An empty player list sends the campaign down its absent path, so the pause after 400
            // ticks can be tried.
            run(anchor.f_8924_, surface, data, c, new ArrayList<>(), 10);
        }
    }

    private static List<ServerPlayer> withPlayer(final ServerPlayer player, final long planet) {
        final List<ServerPlayer> there = present(player.f_8924_, planet);
        // The player is added when present() left them out, for instance while dead or spectating.
        if (!there.contains(player)) there.add(player);
        return there;
    }
}

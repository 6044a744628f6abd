/*
 * Runs the server side of the Destroyer path that players reach through a domain's god or angel:
 * starting candidacy, pledging to another domain, training bouts, trial status, apprenticeship and
 * resignation. Menu actions enter through handle, which works out the domain of the clicked entity
 * and sends each action to one private step. Every step ends in answer, which resends the domain
 * screen and syncs the role state. Seats live in DestroyerRoleSavedData and per-player progress in
 * DestroyerProgressData. Pending training bouts are kept in memory from train until onSparVictory,
 * which receives the finished spar.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerAction;
import com.butterjaffa.noeabosses.DestroyerProgressData;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.butterjaffa.noeabosses.DestroyerRolePolicy;
import com.butterjaffa.noeabosses.DestroyerRoleSavedData;
import com.butterjaffa.noeabosses.DestroyerRoleService;
import com.butterjaffa.noeabosses.DestroyerTrial;
import com.butterjaffa.noeabosses.MajinAbsorptionService;
import com.butterjaffa.noeabosses.MasterFusionService;
import com.butterjaffa.noeabosses.SparringMatchService;
import com.butterjaffa.noeabosses.TournamentOfPowerMatchService;
import com.butterjaffa.noeabosses.TournamentStoryProgress;
import com.butterjaffa.noeabosses.V095ServerPolicySnapshot;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.net.DestroyerDomainS2CPacket;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.cysator.sparring.SparringMatch;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side handling of the Destroyer path in each universe's domain:
 * candidacy, training, trials, apprenticeship and resignation.
 */
public final class DestroyerDomains {
    /**
     * Plate codes sent in a DomainPlateS2CPacket together with the universe and one number;
     * PLATE_TRAINED carries the new training points, and the others here send 0.
     */
    public static final int PLATE_CANDIDATE = 10, PLATE_PLEDGED = 11, PLATE_TRAINED = 12,
            PLATE_APPRENTICE = 13, PLATE_RESIGNED = 14;
    /**
     * Demand plate codes continue the same numbering; this class sends only PLATE_DEMAND, right
     * after a player joins a domain that has a demand.
     */
    public static final int PLATE_DEMAND = 15, PLATE_DEMAND_STEP = 16, PLATE_DEMAND_MET = 17;

    /**
     * Entity type ids compared in noeaMaster to spot the Universe 7 masters when the clicked
     * entity has no domain.
     */
    private static final ResourceLocation BEERUS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_beerus");
    private static final ResourceLocation WHIS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");
    /**
     * Pending training bouts per player UUID. train puts an entry once a spar starts;
     * onSparVictory, pledge and resign remove it, so at most one bout per player is tracked.
     */
    private static final Map<UUID, Training> TRAINING = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of each player's last outsideOwnUniverse check, used to hold back repeated
     * warnings.
     */
    private static final Map<UUID, Long> LAST_WARNING = new ConcurrentHashMap<>();

    private DestroyerDomains() {}

    /**
     * Switch for the whole feature; handle and outsideOwnUniverse both check it.
     */
    public static boolean enabled() { return SparkingServerConfig.otherDestroyerPaths(); }

    /**
     * Read again on every use, so caps and cooldowns always follow the current snapshot rather
     * than one taken at start-up.
     */
    private static V095ServerPolicySnapshot policy() { return V095ServerPolicySnapshot.current(); }

    /** Destroyer pool of a universe; Universe 7 uses the first configured pool. */
    public static String pool(int universe) {
        // Universe 7 and any id Multiverse rejects both fall through to the configured list. For
        // example, pool(3) gives Domains.of(3).pool(), while pool(7) gives the first configured
        // pool, or "universe7" if the list is null or empty.
        if (universe != 7 && Multiverse.valid(universe)) {
            return Domains.of(universe).pool();
        }
        List<String> pools = policy().destroyerUniversePools();
        return pools != null && !pools.isEmpty() ? pools.get(0) : "universe7";
    }

    public static DestroyerRank rank(ServerPlayer player) {
        // Rank as recorded in the role service's assignment for this player.
        return DestroyerRoleService.assignment(player).rank();
    }

    public static int universeOf(ServerPlayer player) {
        DestroyerRoleSavedData.Assignment assignment = DestroyerRoleService.assignment(player);
        // 0 means no seat at any rank. Otherwise the universe is found from the seat's pool id, so
        // it matches whatever pool the registry recorded.
        return assignment.rank() == DestroyerRank.NONE
                ? 0 : Domains.byPool(assignment.poolId()).universe();
    }

    /** First seated name per universe, indexed 1..12 (index 0 unused); empty means a vacancy. */
    public static List<String> holders(MinecraftServer server) {
        // Reads the registry from the server level given by m_129783_, the same registry the
        // per-player methods reach through the player's level.
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(server.m_129783_());
        List<String> out = new ArrayList<>();
        // Placeholder so that index N of the list is universe N.
        out.add("");
        for (int id = 1; id <= 12; id++) {
            // Only the first appointed seat of each pool is shown; when a pool has more than one,
            // the rest are left out of this list.
            List<DestroyerRoleSavedData.Assignment> seated = registry.appointed(pool(id));
            out.add(seated.isEmpty() ? "" : seated.get(0).lastKnownName());
        }
        return out;
    }

    /** {used, limit} apprentice seats in one pool. */
    public static int[] apprentices(MinecraftServer server, int universe) {
        // If the registry or the policy throws while being read, a fixed {0, 4} pair is shown
        // instead of failing the caller.
        try {
            return new int[] {
                    DestroyerRoleSavedData.get(server.m_129783_())
                            .count(pool(universe), DestroyerRank.APPRENTICE),
                    policy().maximumDestroyerApprenticesPerPool()
            };
        } catch (RuntimeException notReady) {
            return new int[] {0, 4};
        }
    }

    private static boolean noeaMaster(Entity entity) {
        if (entity == null) { return false; }
        // Compares the entity's registered type id, so any entity of the master_beerus or
        // master_whis type counts, whatever its name.
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return BEERUS.equals(type) || WHIS.equals(type);
    }

    public static void sendView(ServerPlayer player, int universe, Component message) {
        // Demand state is only looked up when the universe has a demand; otherwise 0 is sent. The
        // progress line is sent only when the state is 2. The packet also carries the player's own
        // universe, the filled and maximum seats for Destroyers and apprentices, and every
        // universe's holder.
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        String pool = pool(universe);
        Demands.Demand demand = Demands.of(universe);
        int demandState = demand == null ? 0 : Demands.state(player, universe);
        UltraNetwork.toPlayer(player, new DestroyerDomainS2CPacket(universe,
                universeOf(player),
                registry.count(pool, DestroyerRank.DESTROYER),
                policy().maximumDestroyersPerPool(),
                registry.count(pool, DestroyerRank.APPRENTICE),
                policy().maximumDestroyerApprenticesPerPool(),
                holders(player.f_8924_),
                message, demandState,
                demand == null ? null : demand.name(),
                demand == null ? null : demand.ask(),
                demand != null && demandState == 2 ? Demands.progressLine(player, demand) : null,
                demand == null ? null : demand.action(),
                demand != null && demand.leavesScreen()));
    }

    /** True while a fusion, an absorption or a match keeps the player busy. */
    static boolean occupied(ServerPlayer player) {
        // Combines fusion and absorption with every match check in busy. train uses it to refuse a
        // bout while any of these are active.
        return MasterFusionService.isActive(player)
                || MajinAbsorptionService.isActive(player) || busy(player);
    }

    /** Reopens the domain screen with a message and syncs the role state. */
    static void answer(ServerPlayer player, int universe, int sourceEntityId, Component message) {
        // Order matters for the client: the screen view goes first, then the domain state, then
        // the role sync. The role sync carries the message text, or "" when there is no message.
        sendView(player, universe, message);
        DomainState.sync(player);
        DestroyerRoleService.sync(player, sourceEntityId, true,
                message == null ? "" : message.getString());
    }

    private static Component line(String key, Object... arguments) {
        // All keys share the destroyer.cysator. prefix, so line("refuse.far", ...) resolves
        // destroyer.cysator.refuse.far with the given arguments.
        return Component.m_237110_("destroyer.cysator." + key, arguments);
    }

    /**
     * Handles a Destroyer menu action sent from the given entity. A false return
     * leaves the caller to handle the action its usual way.
     */
    public static boolean handle(ServerPlayer player, DestroyerAction action, int sourceEntityId) {
        if (player == null || action == null) { return false; }
        // A negative id means no source entity. Otherwise the entity is looked up by id in the
        // player's current level.
        Entity source = sourceEntityId < 0 ? null : player.m_9236_().m_6815_(sourceEntityId);
        Domains.Domain here = SanctuaryKeepers.domainOf(source);
        int own = universeOf(player);
        // A null domain means the source is not a domain keeper. The view is still refreshed:
        // Universe 7 is shown for the masters, otherwise the player's own universe, or 7 when they
        // have none.
        if (here == null) {
            // Master Beerus and Whis belong to Universe 7; players of another
            // universe are turned away or, as candidates, re-pledged to Beerus.
            boolean beforeNoeaMaster = noeaMaster(source);
            sendView(player, beforeNoeaMaster ? 7
                    : own != 0 ? own : 7, null);
            // Only players seated in a universe other than 7 get an answer from the masters.
            // Everyone else falls through to false, so the caller can deal with the action its
            // usual way.
            if (beforeNoeaMaster && enabled() && own != 0 && own != 7) {
                Domains.Domain theirs = Domains.of(own);
                switch (action) {
                    case TRAIN_WITH_WHIS, ATTEMPT_NEXT_TRIAL,
                            ACCEPT_APPRENTICESHIP, SEEK_APPOINTMENT ->
                            answer(player, 7, sourceEntityId, line("refuse.other_god",
                                    theirs.god().display(), Domains.name(own)));
                    case BEGIN_CANDIDACY -> {
                        // A Universe 7 candidate pledge is recorded with "beerus" as its source.
                        // Players of higher ranks are told to resign from their current god first.
                        if (rank(player) == DestroyerRank.CANDIDATE) {
                            pledge(player, Domains.of(7), "beerus", sourceEntityId);
                        } else {
                            answer(player, 7, sourceEntityId,
                                    line("refuse.resign_first", theirs.god().display()));
                        }
                    }
                    default -> { return false; }
                }
                return true;
            }
            return false;
        }
        int universe = here.universe();
        // When the feature is off, the refusal is shown on the action bar, and the action still
        // counts as handled so the caller does nothing more.
        if (!enabled()) {
            player.m_5661_(line("refuse.closed", here.god().display()), true);
            return true;
        }
        // The source entity must be within the m_20280_ limit of the player. A farther request is
        // answered with the "too far" line and counts as handled.
        if (source.m_20280_(player) > 144.0) {
            answer(player, universe, sourceEntityId, line("refuse.far", here.god().display()));
            return true;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // While the progress data reports futureSchema, only OPEN is handled here; every other
        // action is returned unhandled so it does not write over that data.
        if (action != DestroyerAction.OPEN && progress.futureSchema()) { return false; }
        switch (action) {
            case OPEN -> open(player, here, sourceEntityId, own);
            case BEGIN_CANDIDACY -> begin(player, here, sourceEntityId, own);
            case TRAIN_WITH_WHIS -> train(player, here, sourceEntityId, own);
            case ATTEMPT_NEXT_TRIAL -> nextTrial(player, here, sourceEntityId, own);
            case ACCEPT_APPRENTICESHIP -> apprenticeship(player, here, sourceEntityId, own);
            case SEEK_APPOINTMENT -> appointment(player, here, sourceEntityId, own);
            case RESIGN -> resign(player, here, sourceEntityId, own);
            // Actions with no step of their own refresh the view and are returned unhandled.
            default -> {
                sendView(player, universe, null);
                return false;
            }
        }
        return true;
    }

    private static void open(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        Component message;
        // The greeting depends on the player's standing. Unseated players see eligibility or its
        // first failing reason. Seated players see their own domain, a pledge offer if they are a
        // candidate elsewhere, or a plain "other universe" line.
        if (own == 0) {
            DestroyerRolePolicy.Eligibility eligibility =
                    eligibility(player, here.universe());
            message = eligibility.eligible()
                    ? line("open.eligible", here.god().display(), Domains.name(here.universe()))
                    : Component.m_237113_(eligibility.firstReason());
        } else if (own == here.universe()) {
            message = line("open.own", here.god().display(), here.angel().display());
        } else if (rank(player) == DestroyerRank.CANDIDATE) {
            message = line("open.pledge", here.god().display(),
                    Domains.of(own).god().display());
        } else {
            message = line("open.other", here.god().display(), Domains.name(own));
        }
        answer(player, here.universe(), sourceEntityId, message);
    }

    private static DestroyerRolePolicy.Eligibility eligibility(ServerPlayer player, int universe) {
        // The buu flag comes from bit value 8 of the story completion mask. godKi is true when any
        // of the three named skills is above level 0, and false when there is no stats capability.
        boolean buu = (TournamentStoryProgress.completedMask(player) & 8) == 8;
        boolean godKi = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getSkills().getSkillLevel("godforms") > 0
                        || stats.getSkills().getSkillLevel("godkienhancement") > 0
                        || stats.getSkills().getSkillLevel("ultraego") > 0)
                .orElse(false);
        boolean fused = MasterFusionService.isActive(player)
                || MajinAbsorptionService.isActive(player);
        // All checks are collected here and the decision is left to DestroyerRolePolicy. That
        // includes whether the player is alive, whether this universe's sanctuary has been
        // charted, and whether the player is fused or busy.
        return DestroyerRolePolicy.eligibility(player.m_6084_(),
                Sanctuaries.charted(player, universe),
                buu, godKi, fused, busy(player), policy());
    }

    private static boolean busy(ServerPlayer player) {
        // A player counts as busy during a Tournament of Power match, a sparring match, a spar
        // from SparringService, or while carrying the story_protected tag.
        return TournamentOfPowerMatchService.isActive(player)
                || SparringMatchService.isPlayerBusyForFeature(player.m_20148_())
                || player.m_19880_().contains("noeabosses.story_protected")
                || SparringService.isSparring(player.m_20148_());
    }

    private static void begin(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        DestroyerRank rank = rank(player);
        // Checks run in a fixed order. Already in this domain comes first, then a candidate from
        // elsewhere, who is re-pledged instead of starting over. Any other seated rank must
        // resign, and only unseated players reach the eligibility check.
        if (own == universe) {
            answer(player, universe, sourceEntityId, line("refuse.already", here.god().display()));
            return;
        }
        if (rank == DestroyerRank.CANDIDATE) {
            pledge(player, here, here.god().npc(), sourceEntityId);
            return;
        }
        if (rank != DestroyerRank.NONE) {
            answer(player, universe, sourceEntityId,
                    line("refuse.resign_first", Domains.of(own).god().display()));
            return;
        }
        DestroyerRolePolicy.Eligibility eligibility = eligibility(player, universe);
        if (!eligibility.eligible()) {
            answer(player, universe, sourceEntityId,
                    Component.m_237113_(eligibility.firstReason()));
            return;
        }
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        long now = player.m_284548_().m_46467_();
        // The registry seat is created first so that its revision can be stored in the new
        // progress record. Nothing is saved if initiate fails.
        DestroyerRoleSavedData.Result result = registry.initiate(player.m_20148_(),
                player.m_36316_().getName(), here.pool(), here.god().npc(), now);
        if (!result.success()) {
            answer(player, universe, sourceEntityId, Component.m_237113_(result.message()));
            return;
        }
        // Progress starts over under this god's npc id and takes the domain's uniform hue.
        DestroyerProgressData.save(player, DestroyerProgressData.get(player)
                .begin(here.god().npc(), registry.revision()).uniformHue(here.uniformHue()));
        DestroyerRoleService.reconcile(player);
        Demands.reset(player); // the new domain's demand starts over
        celebrate(player);
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_CANDIDATE, 0));
        // The demand plate is only sent when this universe has a demand configured.
        if (Demands.of(universe) != null) {
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_DEMAND, 0));
        }
        CysaTor.LOGGER.info("[Destroyer] {} became a candidate of Universe {} under {}.",
                player.m_36316_().getName(), universe, here.god().name());
        answer(player, universe, sourceEntityId, line("msg.candidate",
                here.angel().display(), here.god().display()));
    }

    /**
     * Moves a candidate into another domain's pool, keeping their training points
     * and destruction energy.
     */
    private static void pledge(ServerPlayer player, Domains.Domain to, String source, int sourceEntityId) {
        int universe = to.universe();
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        // When the registry reports futureSchema, the pledge quietly does nothing, with no answer
        // to the player.
        if (registry.futureSchema()) { return; }
        long now = player.m_284548_().m_46467_();
        // force moves the existing seat into the target pool at CANDIDATE rank, with source
        // recorded as the giver.
        DestroyerRoleSavedData.Result result = registry.force(player.m_20148_(),
                player.m_36316_().getName(), pool(universe),
                DestroyerRank.CANDIDATE, source, now);
        if (!result.success()) {
            answer(player, universe, sourceEntityId, Component.m_237113_(result.message()));
            return;
        }
        DestroyerProgressData before = DestroyerProgressData.get(player);
        // A fresh record is built rather than an edit of the old one. It keeps training points,
        // destruction energy and both timestamps, and takes the new source, the registry revision
        // and the target domain's hue; the other fields get fixed starting values.
        DestroyerProgressData.save(player, new DestroyerProgressData(2,
                before.trainingPoints(), 0, before.destructionEnergy(),
                before.lastTrainingGameTime(), before.lastEnergyGameTime(),
                source, registry.revision(), 0L, "", to.uniformHue()));
        DestroyerRoleService.reconcile(player);
        // Any pending training bout from the old domain is dropped, so it cannot be credited after
        // the move.
        TRAINING.remove(player.m_20148_());
        Demands.reset(player); // the new domain's demand starts over
        celebrate(player);
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_PLEDGED, 0));
        if (Demands.of(universe) != null) {
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_DEMAND, 0));
        }
        CysaTor.LOGGER.info("[Destroyer] {} pledged himself to {} (Universe {}).",
                player.m_36316_().getName(), to.god().name(), universe);
        answer(player, universe, sourceEntityId, line("msg.pledged",
                to.god().display(), Domains.name(universe)));
    }

    private static void train(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        DestroyerRank rank = rank(player);
        // Only a seat in this same domain may train here. Unseated players and players from other
        // domains get different refusals.
        if (own != universe) {
            answer(player, universe, sourceEntityId, own == 0
                    ? line("refuse.not_candidate", here.god().display())
                    : line("refuse.other_angel",
                            here.angel().display(), Domains.of(own).angel().display()));
            return;
        }
        // Training is open only to candidates and apprentices.
        if (rank != DestroyerRank.CANDIDATE && rank != DestroyerRank.APPRENTICE) {
            answer(player, universe, sourceEntityId, line("refuse.trained", here.angel().display()));
            return;
        }
        if (occupied(player)) {
            answer(player, universe, sourceEntityId, line("refuse.busy"));
            return;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        long now = player.m_284548_().m_46467_();
        // The cooldown is set in seconds and turned into ticks (20 per second). It only applies
        // once a bout has been recorded, since a stored time of 0 skips it. The refusal rounds up
        // to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
        long remaining = progress.lastTrainingGameTime() + policy().destroyerTrainingCooldownSeconds() * 20L - now;
        if (progress.lastTrainingGameTime() > 0L && remaining > 0L) {
            answer(player, universe, sourceEntityId,
                    line("refuse.cooldown", here.angel().display(), (remaining + 19L) / 20L));
            return;
        }
        // The angel must also be near the player, apart from the distance check handle already
        // made on the clicked entity.
        if (SanctuaryKeepers.angelNear(player) == null) {
            answer(player, universe, sourceEntityId, line("refuse.far", here.angel().display()));
            return;
        }
        // start returns a refusal message or null. The bout is only recorded once the spar has
        // really begun.
        Component refusal = SparringService.start(player,
                "tournament_announcer", here.angel().fighter(), TournamentPower.EVEN);
        if (refusal != null) { answer(player, universe, sourceEntityId, refusal); return; }
        TRAINING.put(player.m_20148_(), new Training(universe, here.angel().fighter(), now));
        sendView(player, universe, null);
        player.m_5661_(line("msg.training", here.angel().display()), true);
    }

    public static void onSparVictory(ServerPlayer player, SparringMatch match) {
        // The tournament handler and then the demand handler get the victory first; if either
        // claims it, training is not credited.
        if (DestroyerTournament.onSparVictory(player, match)) { return; }
        if (Demands.onSparVictory(player, match)) { return; }
        // The entry is removed before any check, so a win that does not match the bout still uses
        // up the pending training.
        Training training = TRAINING.remove(player.m_20148_());
        // A win counts only against the same fighter, and only if the match's end minus 12000
        // ticks is within 40 ticks of the recorded start. For example, a start of 1000 and an end
        // of 13030 gives |13030 - 12000 - 1000| = 30, which is accepted.
        if (training == null || match == null || !training.fighter().equals(match.fighter())
                || Math.abs(match.endsAt() - 12000L - training.startedAt()) > 40L) {
            return;
        }
        DestroyerRank rank = rank(player);
        // The seat is checked again, because the player may have pledged elsewhere or changed rank
        // during the bout.
        if (universeOf(player) != training.universe()
                || (rank != DestroyerRank.CANDIDATE && rank != DestroyerRank.APPRENTICE)) {
            return;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        if (progress.futureSchema()) { return; }
        // train applies the policy's per-session points at the current game time, and that time
        // also starts the next cooldown.
        progress = progress.train(player.m_284548_().m_46467_(),
                policy().destroyerTrainingPerSession());
        DestroyerProgressData.save(player, progress);
        celebrate(player);
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(training.universe(),
                PLATE_TRAINED, progress.trainingPoints()));
        sendView(player, training.universe(), null);
        // A source id of -1 marks a sync that no entity triggered.
        DestroyerRoleService.sync(player, -1, false, "");
        CysaTor.LOGGER.info("[Destroyer] {} won a training bout in Universe {}: {}/100.",
                player.m_36316_().getName(), training.universe(), progress.trainingPoints());
    }

    private static void nextTrial(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        if (own != universe || rank(player) != DestroyerRank.CANDIDATE) {
            answer(player, universe, sourceEntityId,
                    line("refuse.not_candidate", here.god().display()));
            return;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // This only reports status and never starts a trial. next gives null once every trial bit
        // in the mask is set. The training threshold of the next trial is checked before its own
        // instructions are shown.
        DestroyerTrial trial = DestroyerTrial.next(progress.trialsMask());
        Component message;
        if (trial == null) {
            message = line("trial.done");
        } else if (progress.trainingPoints() < trial.requiredTraining()) {
            message = line("trial.needs_training", trialName(trial),
                    trial.requiredTraining(), here.angel().display());
        } else {
            message = switch (trial) {
                case CONTROL -> line("trial.control", Domains.name(universe));
                case JUDGMENT -> line("trial.judgment", Domains.name(universe));
                default -> line("trial.restraint");
            };
        }
        answer(player, universe, sourceEntityId, message);
    }

    private static Component trialName(DestroyerTrial trial) {
        // Builds a key such as trial.name.control from the enum constant's name in lower case,
        // using the root locale.
        return line("trial.name." + trial.name().toLowerCase(Locale.ROOT));
    }

    private static void apprenticeship(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        if (own != universe) {
            answer(player, universe, sourceEntityId,
                    line("refuse.not_candidate", here.god().display()));
            return;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        // Both CONTROL and JUDGMENT must be completed in the trial mask; RESTRAINT is not needed
        // here.
        if (!DestroyerTrial.CONTROL.completed(progress.trialsMask())
                || !DestroyerTrial.JUDGMENT.completed(progress.trialsMask())) {
            answer(player, universe, sourceEntityId, line("refuse.trials", Domains.name(universe)));
            return;
        }
        // Only candidates must have met the domain's demand. An apprentice who asks again skips
        // this check and goes through promotion again.
        if (rank(player) == DestroyerRank.CANDIDATE && !Demands.met(player, universe)) {
            Demands.Demand demand = Demands.of(universe);
            answer(player, universe, sourceEntityId, line("refuse.demand",
                    here.god().display(), demand.name(), demand.ask()));
            return;
        }
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        long now = player.m_284548_().m_46467_();
        DestroyerRank before = rank(player);
        // On failure the answer tells a full apprentice pool apart from any other registry
        // refusal, by checking the count against the policy maximum.
        DestroyerRoleSavedData.Result result = registry.promoteApprentice(player.m_20148_(),
                policy().maximumDestroyerApprenticesPerPool(), now);
        if (!result.success()) {
            answer(player, universe, sourceEntityId,
                    registry.count(pool(universe), DestroyerRank.APPRENTICE)
                            >= policy().maximumDestroyerApprenticesPerPool()
                    ? line("refuse.full", here.god().display())
                    : Component.m_237113_(result.message()));
            return;
        }
        // Both energy values are set to the apprentice cap, so a successful promotion always
        // refills energy.
        int cap = policy().destroyerApprenticeEnergyCap();
        DestroyerProgressData.save(player, progress.energy(cap, cap, now)
                .observeRevision(registry.revision()));
        DestroyerRoleService.reconcile(player);
        // The celebration, plate and log only happen on a real promotion from candidate, not when
        // an apprentice accepts again.
        if (before == DestroyerRank.CANDIDATE) {
            celebrate(player);
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_APPRENTICE, 0));
            CysaTor.LOGGER.info("[Destroyer] {} is now {}'s apprentice (Universe {}).",
                    player.m_36316_().getName(), here.god().name(), universe);
        }
        answer(player, universe, sourceEntityId, line("msg.apprentice", here.god().display()));
    }

    private static void appointment(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        if (own != universe) {
            answer(player, universe, sourceEntityId,
                    line("refuse.not_candidate", here.god().display()));
            return;
        }
        DestroyerProgressData progress = DestroyerProgressData.get(player);
        Component message;
        // Only reports how far the player is from appointment: JUDGMENT must be complete and
        // training must reach the RESTRAINT requirement. The registry is never changed here.
        if (!DestroyerTrial.JUDGMENT.completed(progress.trialsMask())) {
            message = line("refuse.trials", Domains.name(universe));
        } else if (progress.trainingPoints() < DestroyerTrial.RESTRAINT.requiredTraining()) {
            message = line("appointment.training", here.angel().display());
        } else {
            message = line("appointment.zeno", here.angel().display());
        }
        answer(player, universe, sourceEntityId, message);
    }

    private static void resign(ServerPlayer player, Domains.Domain here, int sourceEntityId, int own) {
        int universe = here.universe();
        if (own != universe) {
            answer(player, universe, sourceEntityId,
                    line("refuse.not_candidate", here.god().display()));
            return;
        }
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        // The seat is removed first. Only if that succeeds are energy zeroed, the role reconciled,
        // any pending bout dropped and the demand reset.
        DestroyerRoleSavedData.Result result = registry.remove(player.m_20148_(), "voluntary-resignation");
        if (!result.success()) { answer(player, universe, sourceEntityId, Component.m_237113_(result.message())); return; }
        DestroyerProgressData.save(player, DestroyerProgressData.get(player)
                .energy(0, 0, player.m_284548_().m_46467_()).observeRevision(registry.revision()));
        DestroyerRoleService.reconcile(player);
        TRAINING.remove(player.m_20148_());
        Demands.reset(player);
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe, PLATE_RESIGNED, 0));
        CysaTor.LOGGER.info("[Destroyer] {} resigned his office in Universe {}.",
                player.m_36316_().getName(), universe);
        answer(player, universe, sourceEntityId, line("msg.resigned", here.god().display()));
    }

    static void celebrate(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Spawns 30 star motes about 1.2 blocks above the player's feet, then plays the angel-path
        // sound at the player's block position, through the PLAYERS category, so nearby players
        // hear it too.
        level.m_8767_(UltraParticles.STAR_MOTE.get(), player.m_20185_(), player.m_20186_() + 1.2,
                player.m_20189_(), 30, 0.5, 0.9, 0.5, 0.05);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    /** Whether a candidate is acting in a universe other than the one they are pledged to. */
    public static boolean outsideOwnUniverse(ServerPlayer player, long planetId) {
        // Only candidates are checked; every other rank, and a disabled feature, returns false.
        if (player == null || !enabled() || rank(player) != DestroyerRank.CANDIDATE) { return false; }
        int own = universeOf(player);
        // The universe comes from the planet id. When that gives 0, the multiverse's view of where
        // the player currently is takes over.
        int world = Multiverse.get(player.f_8924_).universeOf(player.f_8924_, planetId);
        if (world == 0) { world = MultiverseService.here(player); }
        // Only a known universe that differs from the candidate's own counts; warnings are throttled.
        if (own == 0 || world == 0 || world == own) { return false; }
        // The timestamp is updated on every call, so the 8-second gap is counted from the previous
        // check, not from the last warning shown. The method returns true even while the warning
        // is held back.
        long now = System.currentTimeMillis();
        Long last = LAST_WARNING.put(player.m_20148_(), now);
        if (last == null || now - last > 8_000L) {
            player.m_5661_(line("trial.wrong_universe",
                    Domains.name(world), Domains.of(own).god().display(), Domains.name(own)), false);
        }
        return true;
    }

    /** Test override that seats a player at the given rank in a universe. */
    public static boolean assign(ServerPlayer player, int universe, DestroyerRank rank) {
        if (!Multiverse.valid(universe) || rank == null) { return false; }
        DestroyerRoleSavedData registry = DestroyerRoleSavedData.get(player.m_284548_());
        // Refuses to overwrite either store while it reports futureSchema.
        if (registry.futureSchema() || DestroyerProgressData.get(player).futureSchema()) { return false; }
        long now = player.m_284548_().m_46467_();
        Domains.Domain domain = Domains.of(universe);
        DestroyerRoleSavedData.Result result = registry.force(player.m_20148_(),
                player.m_36316_().getName(), pool(universe),
                rank, "cysator-test", now);
        // A failed force still goes on when the target rank is NONE, so progress and demands are
        // reset either way.
        if (!result.success() && rank != DestroyerRank.NONE) { return false; }
        // Progress is rebuilt from fresh rather than from the player's current record, so earlier
        // training is always replaced.
        DestroyerProgressData progress = DestroyerProgressData.fresh()
                .begin("cysator-test", registry.revision()).uniformHue(domain.uniformHue());
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER) {
            int cap = rank == DestroyerRank.DESTROYER
                    ? policy().destroyerAppointedEnergyCap()
                    : policy().destroyerApprenticeEnergyCap();
            // Apprentices and Destroyers get a full 100 training points, CONTROL and JUDGMENT, a
            // fixture planet trial and full energy at their rank's cap; only Destroyers also get
            // RESTRAINT.
            progress = progress.train(now, 100)
                    .complete(DestroyerTrial.CONTROL).complete(DestroyerTrial.JUDGMENT)
                    .planetTrial(-95L, "test-fixture").energy(cap, cap, now);
            if (rank == DestroyerRank.DESTROYER) {
                progress = progress.complete(DestroyerTrial.RESTRAINT);
            }
        }
        DestroyerProgressData.save(player, progress.observeRevision(registry.revision()));
        DestroyerRoleService.reconcile(player);
        Demands.reset(player);
        // Apprentices and Destroyers count as having met their domain's demand.
        if (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER) {
            Demands.setMet(player, universe, true);
        }
        // The display name is refreshed, since the player's seat may have changed.
        player.refreshDisplayName();
        DomainState.sync(player);
        sendView(player, universe, null);
        DestroyerRoleService.sync(player, -1, false, "");
        CysaTor.LOGGER.info("[Destroyer] {} was set to {} of Universe {} by a test command.",
                player.m_36316_().getName(), rank, universe);
        return true;
    }

    public static void show(ServerPlayer player) {
        // Opens the player's own domain, or Universe 7 when they have no seat.
        int own = universeOf(player);
        sendView(player, own != 0 ? own : 7, null);
        DestroyerRoleService.sync(player, -1, true, "");
    }

    /**
     * startedAt is the game time when the spar began; onSparVictory compares it with the match's
     * end time.
     */
    private record Training(int universe, String fighter, long startedAt) {}
}

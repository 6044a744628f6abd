/*
 * Keeps a player's progress along a seven-stage path and carries out the actions that move them
 * along it. The ledger compound in the player's persistent data holds the teacher's universe, the
 * start and finish values, and a bitmask of cleared drills; the stage itself is read through
 * AngelStaffAccess. Every client action enters through handle, which drops replayed sequence
 * numbers, requires the teacher nearby for most actions and dispatches to begin, enterChamber,
 * startDrill, advance or the staff and attire actions. Objectives are recomputed live on each
 * call, and advance moves on only when every objective of the next stage is met. Almost every path
 * ends in sendState, which rebuilds all seven stage views and pushes them to the client.
 */
package com.cysator.angelpath;

import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.MajinAbsorptionService;
import com.butterjaffa.noeabosses.MasterFusionService;
import com.butterjaffa.noeabosses.SparringMatchService;
import com.butterjaffa.noeabosses.TournamentOfPowerMatchService;
import com.cysator.CysaTor;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.AngelStaffBond;
import com.cysator.divine.DomainState;
import com.cysator.divine.Domains;
import com.cysator.divine.GodChamber;
import com.cysator.divine.GodChamberRealm;
import com.cysator.divine.GodChamberWaves;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBuilder;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.form.SparkingServerConfig;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.UniverseTravel;
import com.cysator.net.AngelPathStateS2CPacket;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.particle.UltraParticles;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <h2>The Angel's Path</h2>
 *
 * <p>
 * The ledger of a trainee's progress towards becoming an Angel: the stage
 * (0..7), the chosen teacher, the cleared drills, and the actions that move
 * the trainee along. Persisted under {@code cysator_angel_path}.
 * </p>
 *
 * <p>
 * Skill levels are not duplicated here; they are read from
 * {@link com.dragonminez.common.stats.StatsData} and measured against the path.
 * </p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class AngelPath {

    /**
     * Key of an int bitmask where bit n is set once the drill of stage n is cleared; with drills
     * at stages 2, 3, 4 and 7, only the bits 4, 8, 16 and 128 are ever set.
     */
    private static final String DRILLS = "drills";
    /**
     * BEGAN and COMPLETED hold a long read from the server's level: BEGAN when the path starts,
     * COMPLETED when stage 7 is reached.
     */
    private static final String BEGAN = "began";
    private static final String COMPLETED = "completed";
    /** The universe whose angel the trainee is under - 0 until they begin. */
    private static final String TEACHER = "teacher";

    /** Plate sent to the client when the oath is taken before a domain's angel. */
    public static final int PLATE_OATH = 20;
    /** Enemy selection passed to the waves for path drills. */
    private static final int MIXED_ENEMIES = GodChamberWaves.ENEMIES.size() - 1;

    /**
     * The drills per stage: stage, waves, enemies per wave and power percentage.
     */
    private static final List<Drill> ALL_DRILLS = List.of(
            new Drill(2, 3, 3, 50),
            new Drill(3, 4, 3, 75),
            new Drill(4, 5, 4, 100),
            new Drill(7, 8, 5, 200)
    );

    /** How many non-home universes must be visited for stage 6. */
    private static final int UNIVERSES_TO_VISIT = 3;

    /** Per-player sequence gate: a captured client packet must advance, not replay. */
    private static final Map<UUID, Long> LAST_SEQUENCE = new ConcurrentHashMap<>();

    /**
     * Static holder only; never instantiated.
     */
    private AngelPath() {
    }

    /**
     * One drill: {@code waves} waves of {@code perWave} enemies at
     * {@code powerPct}% strength.
     */
    public record Drill(int stage, int waves, int perWave, int powerPct) {
    }

    // ==================== state ====================

    private static CompoundTag data(Player player) {
        // Returns the ledger nested under PlayerPersisted; every writer here edits the returned
        // tag and then passes it to save.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("cysator_angel_path");
    }

    private static void save(Player player, CompoundTag tag) {
        // Writes the ledger back level by level, first into PlayerPersisted and then
        // PlayerPersisted into the root, so a change made through data is only relied on after
        // this call.
        CompoundTag all = player.getPersistentData();
        CompoundTag persisted = all.m_128469_("PlayerPersisted");
        persisted.m_128365_("cysator_angel_path", tag);
        all.m_128365_("PlayerPersisted", persisted);
    }

    /** 0 before the path is begun, 1..7 once on it. */
    public static int stage(Player player) {
        // The stage is read through AngelStaffAccess rather than the ledger, while enrol, begin,
        // advance and finish write the ledger's "stage" key; every progress gate in this class
        // goes through this method.
        return AngelStaffAccess.pathStage(player);
    }

    /** The universe id of the angel the trainee follows (0 before the path, universe 7 when unset or invalid). */
    public static int teacher(Player player) {
        // At stage 0 no teacher is reported, even if a TEACHER value is still stored.
        if (stage(player) < 1) {
            return 0;
        }
        int recorded = data(player).m_128451_(TEACHER);
        // Any recorded value that Multiverse.valid rejects falls back to universe 7.
        return Multiverse.valid(recorded) ? recorded : 7;
    }

    /** The bound angel's name, for prompts and compendium lines. */
    public static Component teacherName(Player player) {
        int teacher = teacher(player);
        // teacher gives 0 before the path, so 0 is mapped to 7 to make the lookup always receive a
        // universe; an untaught player therefore sees the universe-7 angel's name.
        return Domains.of(teacher == 0 ? 7 : teacher).angel().display();
    }

    /**
     * The universe of the angel nearby who would take the trainee - 0 where none
     * stands. Whis wins over everyone.
     */
    public static int offeredTeacher(ServerPlayer player) {
        // This check comes before the server setting, so near that angel the answer is 7 even when
        // angelsTeach is off.
        if (GodChamber.nearWhis(player)) {
            return 7;
        }
        // Other angels only teach when the server allows it.
        if (!SparkingServerConfig.angelsTeach()) {
            return 0;
        }
        // Any nearby keeper whose npc id maps to a domain offers that domain's universe; no
        // keeper, or one with no domain, gives 0.
        QuestNPCEntity angel = SanctuaryKeepers.angelNear(player);
        Domains.Domain domain = angel == null ? null : Domains.byNpc(angel.getNpcId());
        return domain == null ? 0 : domain.universe();
    }

    // ==================== objectives ====================

    /**
     * Whether the player stands near their own teacher - or, before the path is
     * begun, near any angel who would take them.
     */
    public static boolean nearTeacher(ServerPlayer player) {
        // Three cases. At stage 0, any angel who would take the player counts. A teacher of 7 is
        // checked only against the God Chamber angel. Any other teacher must be the very domain
        // angel standing nearby, so another domain's angel does not count.
        int teacher = teacher(player);
        if (teacher == 0) {
            return offeredTeacher(player) != 0;
        }
        if (teacher == 7) {
            return GodChamber.nearWhis(player);
        }
        QuestNPCEntity angel = SanctuaryKeepers.angelNear(player);
        Domains.Domain domain = angel == null ? null : Domains.byNpc(angel.getNpcId());
        return domain != null && domain.universe() == teacher;
    }

    /**
     * Standing in the drill ground that serves the trainee's angel: the teacher's
     * own sanctuary for a domain angel, the God Chamber otherwise.
     */
    private static boolean atDrillGround(ServerPlayer player) {
        int teacher = teacher(player);
        // For a teacher that Domains.ours accepts, the player must stand at the sanctuary whose
        // site id equals the teacher's universe; any other teacher drills inside the God Chamber
        // realm.
        return Domains.ours(teacher)
                ? Sanctuaries.siteOf(player) == teacher
                : GodChamberRealm.isIn(player);
    }

    /**
     * Moves a trainee on the path to another teacher.
     *
     * @return {@code false} when the path has not been begun or the universe is invalid.
     */
    public static boolean setTeacher(ServerPlayer player, int universe) {
        // Unlike enrol, this never starts the path; a player at stage 0 is refused even with a
        // valid universe.
        if (stage(player) < 1 || !Multiverse.valid(universe)) {
            return false;
        }
        CompoundTag tag = data(player);
        tag.m_128405_(TEACHER, universe);
        save(player, tag);
        // Both syncs run after save so the client receives attire and domain state that reflect
        // the new teacher.
        AngelAttire.sync(player);
        DomainState.sync(player);
        return true;
    }

    public static boolean enrol(ServerPlayer player, int universe) {
        if (!Multiverse.valid(universe)) {
            return false;
        }
        CompoundTag tag = data(player);
        // The ledger's own "stage" key decides this. A player not yet on it is set to stage 1 with
        // a fresh BEGAN; a player further along keeps stage and BEGAN and only changes teacher.
        if (tag.m_128451_("stage") < 1) {
            tag.m_128405_("stage", 1);
            tag.m_128356_(BEGAN, player.f_8924_.m_129783_().m_46467_());
        }
        tag.m_128405_(TEACHER, universe);
        save(player, tag);
        // The f_8906_ field must be non-null, and no usable bound staff may be held or stored
        // anywhere, before a staff is granted; a second staff is never handed out here.
        if (player.f_8906_ != null && !AngelStaff.holdsStaff(player) && !hasStaffAnywhere(player)) {
            AngelStaffBond.grantForPath(player);
        }
        AngelAttire.sync(player);
        DomainState.sync(player);
        CysaTor.LOGGER.info("[AngelPath] {} was put on the path under {} by a test command.",
                player.m_36316_().getName(), Domains.of(universe).angel().name());
        return true;
    }

    /** Has the player finished the drill of {@code stage}? */
    private static boolean drillDone(Player player, int stage) {
        // Tests bit `stage` of the mask. Example: a mask of 12 (bits 4 and 8) means stages 2 and 3
        // are cleared, so asking for stage 4 returns false.
        return (data(player).m_128451_(DRILLS) & (1 << stage)) != 0;
    }

    /** @return {@code true} while the next stage has a drill the player has not cleared yet. */
    public static boolean drillPending(Player player) {
        int current = stage(player);
        // Looks one stage ahead, as startDrill and drillCompleted do. At stage 1 it asks about the
        // stage-2 drill; at stage 4 it is false because stage 5 has no drill.
        return current >= 1 && drillFor(current + 1) != null && !drillDone(player, current + 1);
    }

    /** @return the drill attached to {@code stage}, or {@code null} if that stage has none. */
    public static Drill drillFor(int stage) {
        // Linear scan of the four drills; a stage missing from ALL_DRILLS yields null, which
        // callers must check.
        for (Drill drill : ALL_DRILLS) {
            if (drill.stage == stage) {
                return drill;
            }
        }
        return null;
    }

    /**
     * How much of a skill the path actually measures: the demand clamped to the
     * number of levels the skill config has.
     */
    private static int skillTarget(String skill, int wanted) {
        try {
            SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts(skill);
            // A missing cost entry or cost list counts as zero grades. That clamps the target to
            // 0, which skill() treats as an objective already met.
            int grades = costs == null || costs.getCosts() == null ? 0 : costs.getCosts().size();
            // Example: fly is wanted at 5. If the config lists three costs, the target becomes 3,
            // so a player at level 4 shows "3/3" and meets it.
            return Math.min(wanted, grades);
        } catch (RuntimeException noConfig) {
            // When reading the config throws, the full demand stands unclamped.
            return wanted;
        }
    }

    private static Objective skill(StatsData s, String skill, String nameKey, int wanted) {
        int target = skillTarget(skill, wanted);
        // Missing stats read as level 0, so every skill objective with a positive target is unmet.
        int level = s == null ? 0 : s.getSkills().getSkillLevel(skill);
        if (target <= 0) {
            // No levels to climb: the objective counts as met.
            return new Objective(Component.m_237110_("angelpath.cysator.obj.skill_unused",
                    Component.m_237115_(nameKey)), true, "");
        }
        return new Objective(
                Component.m_237110_("angelpath.cysator.obj.skill", Component.m_237115_(nameKey), target),
                level >= target,
                Math.min(level, target) + "/" + target);
    }

    private static Objective drill(ServerPlayer player, int stage) {
        // Precondition: the stage must have a drill in ALL_DRILLS, which holds for the stages 2,
        // 3, 4 and 7 passed from objectives.
        Drill drill = drillFor(stage);
        return new Objective(
                Component.m_237110_("angelpath.cysator.obj.drill", drill.waves, drill.perWave, drill.powerPct),
                drillDone(player, stage), "");
    }

    private static int foreignVisits(ServerPlayer player) {
        // Counts visited universes 1..12 other than universe 7, so the result ranges 0..11. Stage
        // 6 needs UNIVERSES_TO_VISIT of them.
        int count = 0;
        for (int id = 1; id <= 12; id++) {
            if (id != 7 && UniverseTravel.visited(player, id)) {
                count++;
            }
        }
        return count;
    }

    /** Does the player own a planet of status 1 in a universe other than 7? */
    private static boolean rescuedAbroad(ServerPlayer player) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(player.f_8924_.m_129783_());
        Multiverse grid = Multiverse.get(player.f_8924_);
        String me = player.m_20149_();
        // Skips universe 7 and walks every known planet of the others. It stops at the first
        // planet with status 1 whose owner uuid string matches the player's, compared
        // case-insensitively.
        for (int id = 1; id <= 12; id++) {
            if (id == 7) {
                continue;
            }
            for (Multiverse.Planet planet : grid.known(id)) {
                if (saved.getPlanetStatus(planet.id()) == 1
                        && me.equalsIgnoreCase(saved.getPlanetOwnerUuid(planet.id()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The objectives of one stage with their live progress, recomputed on every call.
     */
    public static List<Objective> objectives(ServerPlayer player, int stage) {
        // Stats may be absent; skill() then reads every level as 0.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        List<Objective> list = new ArrayList<>();
        // Stages outside 1..7 fall to the default branch and return an empty list, which allMet
        // rejects.
        switch (stage) {
            case 1 -> {
                list.add(new Objective(Component.m_237115_("angelpath.cysator.obj.buu"),
                        DeepSpaceTravel.hasCompletedStory(player), ""));
                list.add(new Objective(Component.m_237115_("angelpath.cysator.obj.unbound"),
                        busy(player) == null, ""));
                // The oath line is met only once stage(player) is at least 1. Stage 1 is therefore
                // never reached through advance; begin is what starts the path.
                list.add(new Objective(Component.m_237115_("angelpath.cysator.obj.oath"), stage(player) >= 1, ""));
            }
            case 2 -> {
                list.add(skill(data, "fly", "angelpath.cysator.skill.fly", 5));
                list.add(drill(player, 2));
            }
            case 3 -> {
                list.add(skill(data, "meditation", "angelpath.cysator.skill.meditation", 5));
                list.add(skill(data, "kicontrol", "angelpath.cysator.skill.kicontrol", 1));
                list.add(drill(player, 3));
            }
            case 4 -> {
                list.add(skill(data, "kisense", "angelpath.cysator.skill.kisense", 3));
                list.add(drill(player, 4));
            }
            case 5 -> {
                list.add(new Objective(Component.m_237115_("angelpath.cysator.obj.god_ki"),
                        GodChamber.hasGodKi(player), ""));
            }
            case 6 -> {
                // Visits are shown capped at the requirement, e.g. five visits read "3/3".
                int visited = foreignVisits(player);
                list.add(new Objective(
                        Component.m_237110_("angelpath.cysator.obj.universes", UNIVERSES_TO_VISIT),
                        visited >= UNIVERSES_TO_VISIT,
                        Math.min(visited, UNIVERSES_TO_VISIT) + "/" + UNIVERSES_TO_VISIT));
                list.add(new Objective(Component.m_237115_("angelpath.cysator.obj.rescue"),
                        rescuedAbroad(player), ""));
            }
            case 7 -> {
                // Stage 7 has a single objective: its drill of 8 waves of 5 at 200% power.
                list.add(drill(player, 7));
            }
            default -> {
            }
        }
        return list;
    }

    /** @return {@code true} when the stage has objectives and every one is met. */
    private static boolean allMet(List<Objective> objectives) {
        // The empty check matters because allMatch is true on an empty stream; without it a stage
        // with no objectives would count as met.
        return !objectives.isEmpty() && objectives.stream().allMatch(Objective::met);
    }

    // ==================== the crossing ====================

    /** What is holding the trainee back right now, or {@code null}. */
    static Component busyFor(ServerPlayer player) {
        // Package-level access to busy for other code in this package.
        return busy(player);
    }

    /**
     * What would block a path action right now, as a component - {@code null} when nothing does.
     */
    private static Component busy(ServerPlayer player) {
        // Fusion and absorption are checked before matches, so a fused player who is also in a
        // match gets the fused refusal.
        if (MasterFusionService.isActive(player) || MajinAbsorptionService.isActive(player)) {
            return Component.m_237115_("angelpath.cysator.refuse.fused");
        }
        if (TournamentOfPowerMatchService.isActive(player)
                || SparringMatchService.isPlayerBusyForFeature(player.m_20148_())
                || player.m_19880_().contains("noeabosses.story_protected")) {
            return Component.m_237115_("angelpath.cysator.refuse.busy");
        }
        return null;
    }

    /**
     * Entry point for every client action, dispatched by the packet.
     */
    public static void handle(ServerPlayer player, Action action, long sequence) {
        // A null action comes from Action.of given an out-of-range ordinal. The sequence gate runs
        // before anything else, so a replayed packet neither acts nor gets a reply.
        if (action == null || !accept(player.m_20148_(), sequence)) {
            return;
        }
        // These work anywhere; everything else needs the teacher nearby.
        boolean allowedAnywhere = action == Action.OPEN
                || action == Action.TOGGLE_ATTIRE
                || action == Action.ATTIRE_HUE_PREVIOUS
                || action == Action.ATTIRE_HUE_NEXT;
        // Away from the teacher, the player gets a refusal with open false. The unnamed refusal
        // covers teacher 0 and 7; any other teacher is named.
        if (!allowedAnywhere && !nearTeacher(player)) {
            int teacher = teacher(player);
            Component refusal = teacher == 0 || teacher == 7
                    ? Component.m_237115_("angelpath.cysator.refuse.far")
                    : Component.m_237110_("angelpath.cysator.refuse.far_teacher", teacherName(player));
            sendState(player, false, refusal);
            return;
        }
        switch (action) {
            case OPEN -> sendState(player, true, null);
            case BEGIN -> begin(player);
            case ENTER_CHAMBER -> enterChamber(player);
            case START_DRILL -> startDrill(player);
            case ADVANCE -> advance(player);
            case RECLAIM_STAFF -> {
                // reclaim returns null on success, which becomes the reclaimed message; any other
                // component is shown as the refusal.
                Component refusal = AngelStaffBond.reclaim(player);
                sendState(player, true, refusal == null ? Component.m_237115_("angelpath.cysator.msg.reclaimed") : refusal);
            }
            case TOGGLE_ATTIRE -> {
                // The attire actions refresh the client without asking it to open the screen.
                AngelAttire.toggle(player);
                sendState(player, false, null);
            }
            case ATTIRE_HUE_PREVIOUS -> {
                AngelAttire.shiftHue(player, -1);
                sendState(player, false, null);
            }
            case ATTIRE_HUE_NEXT -> {
                AngelAttire.shiftHue(player, 1);
                sendState(player, false, null);
            }
        }
    }

    private static boolean accept(UUID player, long sequence) {
        // Zero and negative sequences are always rejected, so a client's numbering must start at
        // 1.
        if (sequence <= 0L) {
            return false;
        }
        boolean[] accepted = {false};
        // compute is atomic per key on a ConcurrentHashMap, so two racing packets cannot both pass
        // with the same number. The one-element array carries the verdict out of the lambda, which
        // cannot assign a captured local.
        LAST_SEQUENCE.compute(player, (id, previous) -> {
            // Example: with 10 stored, a packet of 10 or 9 keeps 10 and is rejected, while 11 is
            // stored and accepted. Gaps such as 10 then 15 are allowed.
            if (previous != null && sequence <= previous) {
                return previous;
            }
            accepted[0] = true;
            return sequence;
        });
        return accepted[0];
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing the gate on logout lets a reconnecting client start numbering from 1 again.
        LAST_SEQUENCE.remove(event.getEntity().m_20148_());
        Lessons.forget(event.getEntity().m_20148_());
    }

    private static void begin(ServerPlayer player) {
        // Checks run in a fixed order: already begun, story not finished, busy, then no angel
        // nearby. Each sends its own refusal and stops.
        if (stage(player) > 0) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.msg.already"));
            return;
        }
        if (!DeepSpaceTravel.hasCompletedStory(player)) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.buu"));
            return;
        }
        Component busy = busy(player);
        if (busy != null) {
            sendState(player, true, busy);
            return;
        }
        // The angel standing nearby becomes the teacher.
        int teacher = offeredTeacher(player);
        if (teacher == 0) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.far"));
            return;
        }
        // The oath writes stage 1, BEGAN and the teacher in one save before any staff or message
        // is handed out.
        CompoundTag tag = data(player);
        tag.m_128405_("stage", 1);
        tag.m_128356_(BEGAN, player.f_8924_.m_129783_().m_46467_());
        tag.m_128405_(TEACHER, teacher);
        save(player, tag);
        // The result picks the message variant that mentions the staff. It is also appended to the
        // log line.
        boolean gave = AngelStaffBond.grantForPath(player);
        celebrate(player);
        CysaTor.LOGGER.info("[AngelPath] {} took the oath before {} (stage 1){}.",
                player.m_36316_().getName(), Domains.of(teacher).angel().name(),
                gave ? ", staff given" : "");
        // A teacher that Domains.ours accepts also gets the oath plate and a message naming the
        // angel; any other teacher gets the unnamed message.
        if (Domains.ours(teacher)) {
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(teacher, PLATE_OATH, 0));
            sendState(player, true, Component.m_237110_(gave
                    ? "angelpath.cysator.msg.begun_staff_by"
                    : "angelpath.cysator.msg.begun_by", teacherName(player)));
        } else {
            sendState(player, true, Component.m_237115_(gave
                    ? "angelpath.cysator.msg.begun_staff"
                    : "angelpath.cysator.msg.begun"));
        }
    }

    private static void enterChamber(ServerPlayer player) {
        if (stage(player) < 1) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.not_begun"));
            return;
        }
        // Already inside the realm: the screen is just refreshed with no message.
        if (GodChamberRealm.isIn(player)) {
            sendState(player, true, null);
            return;
        }
        // A domain angel's trainee drills in the teacher's sanctuary, not the Chamber.
        if (Domains.ours(teacher(player))) {
            // A domain trainee is never sent into the chamber. They get no message when already at
            // their sanctuary, otherwise a refusal naming the teacher.
            sendState(player, true, atDrillGround(player) ? null
                    : Component.m_237110_("angelpath.cysator.refuse.ring", teacherName(player)));
            return;
        }
        Component busy = busy(player);
        if (busy != null) {
            sendState(player, true, busy);
            return;
        }
        // The entered message appears only when enter reports success; a failed entry sends
        // nothing here.
        if (GodChamberRealm.enter(player)) {
            player.m_5661_(Component.m_237115_("message.cysator.god_chamber.entered").m_130940_(ChatFormatting.GOLD), false);
        }
    }

    private static void startDrill(ServerPlayer player) {
        // The drill is always the next stage's. At stage 1 it is 3 waves of 3 at 50%; at stages 4
        // and 5 there is none, and a stage-0 player lands in that refusal too, since stage 1 has
        // no drill.
        int target = stage(player) + 1;
        Drill drill = drillFor(target);
        if (stage(player) < 1 || drill == null) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.no_drill"));
            return;
        }
        if (drillDone(player, target)) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.msg.drill_done"));
            return;
        }
        int teacher = teacher(player);
        // The refusal names the sanctuary ring for a domain teacher and points to the chamber
        // otherwise, matching atDrillGround.
        if (!atDrillGround(player)) {
            sendState(player, true, Domains.ours(teacher)
                    ? Component.m_237110_("angelpath.cysator.refuse.ring", teacherName(player))
                    : Component.m_237115_("angelpath.cysator.refuse.chamber"));
            return;
        }
        // Only one wave run per player at a time, whatever started it.
        if (GodChamberWaves.running(player)) {
            sendState(player, true, Component.m_237115_("message.cysator.god_chamber.waves_running"));
            return;
        }
        Component busy = busy(player);
        if (busy != null) {
            sendState(player, true, busy);
            return;
        }
        // In a domain sanctuary the drill starts at the teacher's ring.
        if (Domains.ours(teacher)) {
            // Moves the player 0.1 above the ring spot of the teacher's sanctuary, keeping yaw and
            // levelling pitch. Velocity is zeroed so leftover motion does not carry into the
            // drill.
            Vec3 ring = Sanctuaries.place(teacher, SanctuaryBuilder.spots(teacher).ring());
            player.m_8999_(player.m_284548_(), ring.f_82479_, ring.f_82480_ + 0.1, ring.f_82481_,
                    player.m_146908_(), 0f);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0f; // reset fall distance after the teleport
        }
        player.m_5661_(Component.m_237110_("angelpath.cysator.msg.drill_begin",
                AngelPathStage.of(target).title()).m_130940_(ChatFormatting.GOLD), false);
        // The waves receive the drill's count per wave, wave count and power, the last index of
        // GodChamberWaves.ENEMIES as the enemy selection, and the target stage.
        GodChamberWaves.start(player, new GodChamberWaves.Config(false, drill.perWave,
                drill.waves, MIXED_ENEMIES, drill.powerPct, target));
    }

    /**
     * Marks the drill of {@code stage} as cleared, provided it is the drill of the next stage.
     */
    public static void drillCompleted(ServerPlayer player, int stage) {
        // Records only the drill of the stage directly ahead. At stage 2, only stage 3 can be
        // recorded, so a late report for stage 2 is ignored.
        if (drillFor(stage) == null || stage != stage(player) + 1) {
            return; // only the next open drill can be cleared
        }
        CompoundTag tag = data(player);
        // ORs the stage's bit into the mask, so clearing the same drill twice leaves it unchanged;
        // stage 3 adds 8.
        tag.m_128405_(DRILLS, tag.m_128451_(DRILLS) | (1 << stage));
        save(player, tag);
        player.m_5661_(Component.m_237110_("angelpath.cysator.msg.drill_cleared",
                AngelPathStage.of(stage).title()).m_130940_(ChatFormatting.GREEN), false);
        CysaTor.LOGGER.info("[AngelPath] {} cleared the drill of stage {}.", player.m_36316_().getName(), stage);
    }

    private static void advance(ServerPlayer player) {
        int current = stage(player);
        if (current < 1) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.not_begun"));
            return;
        }
        // At stage 7 nothing remains; the player is told the path is complete.
        if (current >= 7) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.msg.complete"));
            return;
        }
        // The objectives checked are those of the target stage. Example: at stage 3, advancing
        // needs kisense at its clamped target of 3 and the stage-4 drill.
        int target = current + 1;
        List<Objective> objectives = objectives(player, target);
        if (!allMet(objectives)) {
            sendState(player, true, Component.m_237115_("angelpath.cysator.refuse.objectives"));
            return;
        }
        // busy is checked after the objectives, so an unmet stage gets the objectives refusal
        // first.
        Component busy = busy(player);
        if (busy != null) {
            sendState(player, true, busy);
            return;
        }
        CompoundTag tag = data(player);
        tag.m_128405_("stage", target);
        // COMPLETED is written only on reaching 7, in the same save as the stage.
        if (target == 7) {
            tag.m_128356_(COMPLETED, player.f_8924_.m_129783_().m_46467_());
        }
        save(player, tag);
        // The last stage unlocks the Angel's attire.
        if (target == 7) {
            AngelAttire.unlock(player);
            player.m_5661_(Component.m_237115_("angelpath.cysator.msg.attire").m_130940_(ChatFormatting.GOLD), false);
        }
        celebrate(player);
        CysaTor.LOGGER.info("[AngelPath] {} reached stage {}.", player.m_36316_().getName(), target);
        sendState(player, true, Component.m_237110_(
                target == 7 ? "angelpath.cysator.msg.finished" : "angelpath.cysator.msg.advanced",
                AngelPathStage.of(target).title(), target));
    }

    /**
     * Particles and a sound around the player when a stage is reached.
     */
    private static void celebrate(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Both bursts start 1.2 above the player's position: 26 star motes with the wider spread
        // and 20 light motes with a tighter one.
        double y = player.m_20186_() + 1.2;
        level.m_8767_(UltraParticles.STAR_MOTE.get(),
                player.m_20185_(), y, player.m_20189_(), 26, 0.5, 0.9, 0.5, 0.05);
        level.m_8767_(UltraParticles.LIGHT_MOTE.get(),
                player.m_20185_(), y, player.m_20189_(), 20, 0.4, 0.8, 0.4, 0.03);
        level.m_5594_(null, player.m_20183_(), UltraSounds.ANGEL_PATH_ADVANCE.get(),
                SoundSource.PLAYERS, 1.4f, 1.0f);
    }

    /**
     * Test hook: puts the player at the end of the path, granting the staff and
     * God Ki where missing.
     *
     * @return the lines that were given, for the caller to report.
     */
    public static List<String> finish(ServerPlayer player) {
        List<String> given = new ArrayList<>();
        // A staff is granted only when none usable is held or stored, and "bound staff" is
        // reported only when grantForPath succeeds.
        if (!AngelStaff.holdsStaff(player) && !hasStaffAnywhere(player)
                && AngelStaffBond.grantForPath(player)) {
            given.add("bound staff");
        }
        // God Ki is given by registering and setting the godkienhancement skill to 1, then syncing
        // stats to the player and their trackers. With no stats capability this is skipped without
        // a line.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            if (!GodChamber.hasGodKi(stats)) {
                stats.getSkills().registerDefaultSkill("godkienhancement", 1);
                stats.getSkills().setSkillLevel("godkienhancement", 1);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
                given.add("God Ki");
            }
        });
        // Unlike advance, this skips every objective, drill and busy check and writes stage 7
        // directly; the drill mask is left as it was.
        CompoundTag tag = data(player);
        tag.m_128405_("stage", 7);
        tag.m_128356_(COMPLETED, player.f_8924_.m_129783_().m_46467_());
        save(player, tag);
        AngelAttire.unlock(player);
        given.add("stage 7");
        given.add("the Angel's attire");
        celebrate(player);
        CysaTor.LOGGER.info("[AngelPath] {} was put at the end of the path by a test command.", player.m_36316_().getName());
        // open is false, so the client refreshes without being made to show the screen.
        sendState(player, false,
                Component.m_237110_("angelpath.cysator.msg.finished", AngelPathStage.of(7).title(), 7));
        return given;
    }

    // ==================== net ====================

    /** Sync the ledger to the client; {@code open} asks it to show the screen. */
    public static void sendState(ServerPlayer player, boolean open, Component message) {
        int stage = stage(player);
        List<AngelPathStateS2CPacket.StageView> stages = new ArrayList<>();
        for (int s = 1; s <= 7; s++) {
            // Each of the seven stages runs its objectives query again. Status example: at stage
            // 3, stages 1–3 are passed, 4 is current and 5–7 are locked; at stage 0, stage 1 is
            // current.
            List<Objective> objectives = objectives(player, s);
            // 2 = passed, 1 = current, 0 = locked
            int status = s <= stage
                    ? 2
                    : s == stage + 1
                    ? 1
                    : 0;
            List<Component> unlocks = new ArrayList<>();
            // Staff functions are listed under the stage equal to their tier. Stages 3, 6 and 7
            // add fixed lines, and stage 7 gets both heal_full and attire, in that order.
            for (AngelStaff.Function f : AngelStaff.Function.values()) {
                if (f.tier() == s) {
                    unlocks.add(Component.m_237115_("gui.cysator.angel_staff.fn." + f.id()));
                }
            }
            if (s == 3) {
                unlocks.add(Component.m_237115_("angelpath.cysator.unlock.heal_allies"));
            }
            if (s == 7) {
                unlocks.add(Component.m_237115_("angelpath.cysator.unlock.heal_full"));
            }
            if (s == 6) {
                unlocks.add(Component.m_237115_("angelpath.cysator.unlock.restore_any"));
            }
            if (s == 7) {
                unlocks.add(Component.m_237115_("angelpath.cysator.unlock.attire"));
            }
            stages.add(new AngelPathStateS2CPacket.StageView(s, status, objectives, unlocks));
        }
        int next = stage + 1;
        boolean inChamber = atDrillGround(player);
        // drillOpen mirrors drillPending: it is true only when the next stage has a drill not yet
        // cleared.
        Drill drill = stage >= 1 ? drillFor(next) : null;
        boolean drillOpen = drill != null && !drillDone(player, next);
        // canAdvance repeats advance's test without the busy check, so the client can show
        // advancing as possible while advance still refuses a busy player.
        boolean canAdvance = stage >= 1 && stage < 7 && allMet(objectives(player, next));
        // The staff counts as missing only on the path and only when none usable is held or
        // stored.
        boolean staffMissing = stage >= 1 && !AngelStaff.holdsStaff(player) && !hasStaffAnywhere(player);
        // DomainState is synced on every state send, before the packet goes out.
        DomainState.sync(player);
        UltraNetwork.toPlayer(player, new AngelPathStateS2CPacket(
                stage, AngelStaffAccess.tier(player), stages,
                nearTeacher(player), inChamber, drillOpen, canAdvance, staffMissing,
                AngelAttire.unlocked(player), AngelAttire.worn(player), AngelAttire.colour(player),
                open, message));
    }

    /** Does the player own a usable bound staff in their inventory, offhand or ender chest? */
    private static boolean hasStaffAnywhere(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) { // main inventory
            // A staff item counts only when its bond check returns OK; others are passed over.
            if (AngelStaffBond.isStaff(stack) && AngelStaffBond.check(player, stack) == AngelStaffBond.Check.OK) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) { // offhand
            if (AngelStaffBond.isStaff(stack) && AngelStaffBond.check(player, stack) == AngelStaffBond.Check.OK) {
                return true;
            }
        }
        // The ender chest is walked by index over its full size.
        for (int i = 0; i < player.m_36327_().m_6643_(); i++) { // ender chest
            ItemStack stack = player.m_36327_().m_8020_(i);
            if (AngelStaffBond.isStaff(stack) && AngelStaffBond.check(player, stack) == AngelStaffBond.Check.OK) {
                return true;
            }
        }
        return false;
    }

    /** The client's intent. */
    public enum Action {
        /**
         * Action.of decodes by ordinal, so reordering these constants changes what each client
         * number means.
         */
        OPEN,
        BEGIN,
        ENTER_CHAMBER,
        START_DRILL,
        ADVANCE,
        RECLAIM_STAFF,
        TOGGLE_ATTIRE,
        ATTIRE_HUE_PREVIOUS,
        ATTIRE_HUE_NEXT;

        public static Action of(int ordinal) {
            Action[] all = values();
            // Out-of-range ordinals, negative or too large, give null, which handle ignores.
            return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
        }
    }

    /** One line of a stage with its live state for the client. */
    public record Objective(Component text, boolean met, String progress) {
    }
}

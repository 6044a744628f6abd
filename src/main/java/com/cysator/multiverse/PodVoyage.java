/*
 * Runs a space-pod voyage on the server as a small state machine per player. request plans a
 * voyage and records it in the static VOYAGES map, keyed by player UUID. onTick then calls advance
 * for every entry each tick. After launch and flight, trip either sets the player down on the
 * ground or runs the Runnable handed in, and arrive marks the landing. advance removes the entry
 * once the landing time has passed. Packets use phase 0 for departure, 1 for landing and 2 to stop
 * the show, and they carry the same tick lengths the server waits for.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.CysaTor;
import com.cysator.command.PlayerSwitches;
import com.cysator.journal.Journal;
import com.cysator.journal.Missions;
import com.cysator.net.PodVoyageS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.vegeta.VegetaWorld;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shows a space-pod flight between dimensions: launch, flight and landing, after which the player
 * either comes down on the ground or is carried by DragonMineZ' own trip.
 *
 * <p>Cuts: 1 is shown in full, 0 in brief, 2 the plain way.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class PodVoyage {
  /** Launch ticks in the plain cut. */
  public static final int LAUNCH = 60;

  /** Flight ticks in the plain cut. */
  public static final int FLIGHT = 90;

  /** Landing ticks in the plain cut. */
  public static final int LANDING = 70;

  /** How long after the trip the player may take to turn up in the destination. */
  private static final int ARRIVAL_WAIT = 20 * 30;

  /** How far above the pod the climb is measured at launch. */
  private static final int CLIMB_MAX = 160;

  /** How far above the landed pod the descent is measured in the plain cut. */
  public static final int DROP_MAX = 72;

  /** How far above the landed pod the descent is measured in the other cuts. */
  public static final int DROP_MAX_ACTS = 150;

  /** A destination always reached by DragonMineZ' own trip. */
  private static final String BEERUS = "beerus";

  /** Sent with every departure. */
  private static final boolean ACTS = true;

  /** Dimensions between which a flight is not far. */
  private static final Set<String> HOME_SYSTEM = Set.of(
      "minecraft:overworld",
      "dragonminez:namek",
      "dragonminez:time_chamber"
  );

  /** Keeps the landing chunk in the destination loaded until the pod is set down there. */
  private static final TicketType<ChunkPos> LANDING_TICKET = TicketType.m_9465_(
      "cysator_pod_voyage", Comparator.comparingLong(ChunkPos::m_45588_), ARRIVAL_WAIT);

  /** Set while DragonMineZ' own trip runs, so it can be let through. */
  private static final ThreadLocal<Boolean> PASSING = ThreadLocal.withInitial(() -> false);

  /** Voyages under way, by player. */
  private static final Map<UUID, Voyage> VOYAGES = new HashMap<>();

  /**
   * Never instantiated; all voyage state is static and shared.
   */
  private PodVoyage() {
  }

  /** Ticks the launch is shown for in the given cut. */
  public static int launchTicks(final int mode) {
    // Cut 1 launches for 124 ticks and cut 0 for 52. Any other value, including 2, falls back to
    // LAUNCH (60).
    return mode == 1 ? 124 : mode == 0 ? 52 : LAUNCH;
  }

  /** Ticks the flight is shown for in the given cut; a far flight takes longer. */
  public static int flightTicks(final int mode, final boolean far) {
    // A far flight in cut 1 lasts 170 ticks, so with the 124-tick launch the trip fires 294 ticks
    // after start. Cuts other than 0 and 1 ignore far and use FLIGHT (90).
    return mode == 1 ? (far ? 170 : 130)
        : mode == 0 ? (far ? 64 : 52) : FLIGHT;
  }

  public static int landingTicks(final int mode) {
    // This length decides when advance drops the voyage after arrival: 150, 60 or LANDING (70)
    // ticks.
    return mode == 1 ? 150 : mode == 0 ? 60 : LANDING;
  }

  public static int doorTick(final int mode) {
    // advance opens the door this many ticks after arrival. It never does so in cut 2, and in cut
    // 0 the 46 ticks fall before the 60-tick landing ends.
    return mode == 1 ? 112 : 46;
  }

  /** Whether either end of the flight lies outside the home system. */
  public static boolean far(final ResourceKey<Level> from, final ResourceKey<Level> to) {
    // Compares the dimension ids as text. Overworld to namek is near, but any flight with one end
    // outside the three home ids is far.
    return !HOME_SYSTEM.contains(from.m_135782_().toString())
        || !HOME_SYSTEM.contains(to.m_135782_().toString());
  }

  public static boolean passingThrough() {
    // True only while passThrough is running its Runnable, so callers can tell that travel apart
    // from any other.
    return PASSING.get();
  }

  private static void passThrough(final Runnable dmz) {
    // The flag is thread-local and is reset in finally, so it clears even when the Runnable
    // throws.
    PASSING.set(true);
    try {
      dmz.run();
    } finally {
      PASSING.set(false);
    }
  }

  public static boolean voyaging(final ServerPlayer player) {
    // Any entry counts, whether it is still launching or has landed and is waiting out its landing
    // time.
    return VOYAGES.containsKey(player.m_20148_());
  }

  /** The cut of the player's voyage, or -1 when there is none. */
  public static int modeOf(final ServerPlayer player) {
    final Voyage voyage = VOYAGES.get(player.m_20148_());
    // The cut is already normalised to 0, 1 or 2 by plan.
    return voyage == null ? -1 : voyage.mode;
  }

  /**
   * Plans a voyage in the player's own cut, or runs {@code dmz} straight away when none can be
   * taken.
   */
  public static void request(final ServerPlayer player, final String destinationId,
      final Runnable dmz) {
    if (player == null) {
      return;
    }
    // The cut comes from the player's own switch; plan maps anything other than 1 or 2 to 0.
    request(player, destinationId, dmz, PlayerSwitches.podVoyage(player));
  }

  /**
   * Plans a voyage in the given cut, or runs {@code dmz} straight away when none can be taken. A
   * player already on a voyage is ignored.
   */
  public static void request(final ServerPlayer player, final String destinationId,
      final Runnable dmz, final int mode) {
    if (player == null) {
      return;
    }
    // A second request during a voyage is dropped entirely, and its Runnable does not run either.
    if (voyaging(player)) {
      return;
    }

    final Voyage voyage = plan(player, destinationId, dmz, mode);
    // When plan refuses (no pod, a dead player, a locked or unknown destination, or the same
    // level), the Runnable runs at once with the pass flag set, so the travel happens with no
    // show.
    if (voyage == null) {
      passThrough(dmz);
      return;
    }

    // plan only returns a voyage when the vehicle is a SpacePodEntity, so the cast holds.
    final SpacePodEntity pod = (SpacePodEntity) player.m_20202_();
    // Closes the door and stops the pod. advance keeps zeroing its motion every tick until the
    // trip.
    pod.setOpenNave(false);
    pod.m_20256_(Vec3.f_82478_);

    VOYAGES.put(player.m_20148_(), voyage);

    // The landing spot is only needed when the pod is set down on the ground here.
    final ServerLevel target = player.f_8924_.m_129880_(voyage.to);
    // The ticket uses the pod's current x and z in the target level. That is the column ground
    // reads at the trip, since the pod is held still until then.
    if (target != null && !voyage.dmzTrip) {
      final ChunkPos site = new ChunkPos(BlockPos.m_274561_(pod.m_20185_(), 0.0, pod.m_20189_()));
      target.m_7726_().m_8387_(LANDING_TICKET, site, 1, site);
    }

    // Phase 0 goes to players around the launcher. It carries the climb clearance and both the
    // launch and flight lengths, whose sum advance waits for before calling trip.
    UltraNetwork.aroundPlayer(player, new PodVoyageS2CPacket(
        0,
        player.m_19879_(),
        pod.m_19879_(),
        destinationId,
        pod.m_20185_(),
        pod.m_20186_(),
        pod.m_20189_(),
        clearance(player.m_284548_(), pod.m_20183_(), CLIMB_MAX),
        voyage.mode,
        voyage.far,
        launchTicks(voyage.mode),
        flightTicks(voyage.mode, voyage.far),
        ACTS
    ));

    CysaTor.LOGGER.info("[PodVoyage] {} launches for '{}' ({}; shown {}{}).",
        player.m_36316_().getName(), destinationId,
        voyage.dmzTrip ? "DragonMineZ' trip" : "landing on the ground",
        voyage.mode == 1 ? "in full"
            : voyage.mode == 0 ? "in brief" : "the plain way",
        voyage.far ? ", through a fold" : "");
  }

  private static Voyage plan(final ServerPlayer player, final String destinationId,
      final Runnable dmz, final int mode) {
    // No voyage unless the player rides a SpacePodEntity that has not been removed.
    if (!(player.m_20202_() instanceof final SpacePodEntity pod) || pod.m_213877_()) {
      return null;
    }

    // Missing stats count as alive; a player counts as dead if the stats status says so or the
    // entity itself is not alive.
    final boolean dead = StatsProvider.get(StatsCapability.INSTANCE, player)
        .map(stats -> !stats.getStatus().isAlive())
        .orElse(false);
    if (dead || !player.m_6084_()) {
      return null;
    }

    final SpacePodDestinationDefinition destination =
        SpacePodDestinationRegistry.getServerDestination(destinationId);
    // An unknown destination, or one whose unlock rules refuse the player, falls back to the plain
    // Runnable.
    if (destination == null || !destination.unlockRules().test(player)) {
      return null;
    }

    final ResourceLocation targetId = ResourceLocation.m_135820_(destination.dimension());
    // A dimension string that does not parse gives null here and also falls back.
    if (targetId == null) {
      return null;
    }
    final ResourceKey<Level> to = ResourceKey.m_135785_(Registries.f_256858_, targetId);

    final ServerLevel target = player.f_8924_.m_129880_(to);
    // A target that is missing, or is the level the player is already in, is left to the Runnable
    // alone.
    if (target == null || target == player.m_284548_()) {
      return null;
    }

    // DragonMineZ' trip is used when the destination fixes a y, when the flag read from the
    // target's dimension type is set, or when the destination is beerus. Otherwise the player is
    // set down on the ground.
    final boolean dmzTrip = destination.y() != null
        || target.m_6042_().f_63856_()
        || BEERUS.equals(destinationId);

    // Cuts other than 1 and 2 become 0, so a switch value of 5 is shown in brief.
    final int shown = mode == 1 || mode == 2
        ? mode : 0;
    final ResourceKey<Level> from = player.m_9236_().m_46472_();
    // far is only true outside cut 2, so cut 2 always uses the near timings. start is the current
    // server tick count.
    return new Voyage(destinationId, from, to, pod.m_20148_(), dmzTrip, dmz,
        player.f_8924_.m_129921_(), shown, shown != 2 && far(from, to));
  }

  // ------------------------------------------------------------------- flight

  @SubscribeEvent
  public static void onTick(final TickEvent.ServerTickEvent event) {
    // Works once per tick at the END phase and returns at once while no voyage exists.
    if (event.phase != TickEvent.Phase.END || VOYAGES.isEmpty()) {
      return;
    }
    final long now = event.getServer().m_129921_();
    // Iterates over a copy of the keys because advance, trip and cancel remove entries during the
    // loop.
    for (final UUID id : List.copyOf(VOYAGES.keySet())) {
      final ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
      // A player no longer on the server loses their voyage without any packet being sent.
      if (player == null) {
        VOYAGES.remove(id);
        continue;
      }
      advance(player, now);
    }
  }

  /** Advances one player's voyage. */
  public static void advance(final ServerPlayer player, final long now) {
    final UUID id = player.m_20148_();
    final Voyage voyage = VOYAGES.get(id);
    if (voyage == null) {
      return;
    }

    // No fall damage builds up while the voyage lasts.
    player.f_19789_ = 0.0F;

    // Once arrived, the voyage only waits. In cut 1, for example, the door opens 112 ticks after
    // arrival and the entry is removed at 150.
    if (voyage.arrived >= 0L) {
      final long landed = now - voyage.arrived;
      if (!voyage.opened && voyage.ground && voyage.mode != 2
          && landed >= doorTick(voyage.mode)) {
        voyage.opened = true;
        // opened is set whether or not the door opens, so it is tried only once, and only on the
        // pod recorded at arrival.
        if (player.m_20202_() instanceof final SpacePodEntity pod
            && pod.m_20148_().equals(voyage.arrivalPod)) {
          pod.setOpenNave(true);
        }
      }
      if (landed >= landingTicks(voyage.mode)) {
        VOYAGES.remove(id);
      }
      return;
    }

    // After the trip, advance waits for the player to show up in the target riding a pod. The
    // voyage is cancelled after ARRIVAL_WAIT (600 ticks) or if the player dies first.
    if (voyage.tripped >= 0L) {
      if (player.m_9236_().m_46472_().equals(voyage.to)
          && player.m_20202_() instanceof final SpacePodEntity pod) {
        arrive(player, voyage, pod, now);
      } else if (now - voyage.tripped > ARRIVAL_WAIT || !player.m_6084_()) {
        cancel(player, "the trip did not deliver them");
      }
      return;
    }

    // Until the trip the player stays alive in the pod they left from, and the pod holds still.
    final Entity vehicle = player.m_20202_();
    // The voyage is cancelled on death, when the player has no vehicle or a vehicle other than the
    // source pod, or when they change dimension before the trip.
    if (!player.m_6084_() || vehicle == null || !vehicle.m_20148_().equals(voyage.sourcePod)
        || !player.m_9236_().m_46472_().equals(voyage.from)) {
      cancel(player, "they left the pod");
      return;
    }
    // Motion is zeroed each tick so the pod hangs in place through launch and flight.
    vehicle.m_20256_(Vec3.f_82478_);

    // In cut 0 with a near flight, the trip fires 52 + 52 = 104 ticks after start.
    if (now - voyage.start >= launchTicks(voyage.mode) + flightTicks(voyage.mode, voyage.far)) {
      trip(player, voyage, now);
    }
  }

  /** Moves the player to the destination, onto the ground or by DragonMineZ' own trip. */
  private static void trip(final ServerPlayer player, final Voyage voyage, final long now) {
    // Set first, so from now on advance stops holding the pod and only waits for arrival.
    voyage.tripped = now;

    final SpacePodDestinationDefinition destination =
        SpacePodDestinationRegistry.getServerDestination(voyage.destination);
    final ServerLevel target = player.f_8924_.m_129880_(voyage.to);
    // The unlock rules are checked again at the trip. Failing them cancels the voyage, and the
    // Runnable never runs.
    if (destination == null || target == null || !destination.unlockRules().test(player)) {
      cancel(player, "the destination is no longer open to them");
      return;
    }

    // The ground is looked up under the pod's current position. When no surface is found, the
    // voyage falls back to the Runnable even though it planned a ground landing.
    final Vec3 landing = voyage.dmzTrip
        ? null
        : ground(target, player.m_20202_().m_20182_());
    if (landing == null) {
      passThrough(voyage.dmz);
    } else {
      land(player, target, landing);
      // ground makes advance open the door later and is passed along in the landing packet.
      voyage.ground = true;
    }

    // If either way delivered the player at once, arrival is marked on this same tick. Otherwise
    // advance keeps checking.
    if (player.m_9236_().m_46472_().equals(voyage.to)
        && player.m_20202_() instanceof final SpacePodEntity pod) {
      arrive(player, voyage, pod, now);
    }
  }

  /**
   * The surface under a point, or null when there is none above the bottom of the world or the
   * point lies outside the world border.
   */
  private static Vec3 ground(final ServerLevel target, final Vec3 at) {
    final int x = Mth.m_14107_(at.f_82479_);
    final int z = Mth.m_14107_(at.f_82481_);
    // The chunk at x >> 4, z >> 4 is requested before the heightmap is read; x = -17 gives chunk
    // -2.
    target.m_6325_(x >> 4, z >> 4);
    final int surface = target.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

    // A null result sends the voyage to the Runnable instead of a ground landing.
    if (surface <= target.m_141937_() + 1 || !target.m_6857_().m_156093_(x, z)) {
      return null;
    }
    // Keeps the exact x and z; only y moves to the surface height.
    return new Vec3(at.f_82479_, surface, at.f_82481_);
  }

  /**
   * Puts the player on the ground in a new pod that keeps the old pod's name; the old pod is
   * removed.
   */
  private static void land(final ServerPlayer player, final ServerLevel target, final Vec3 at) {
    final Entity vehicle = player.m_20202_();
    // The custom name is read before the old pod is dismounted and removed.
    final Component name = vehicle != null && vehicle.m_8077_() ? vehicle.m_7770_() : null;

    // The player dismounts first so the teleport carries them alone. Only a SpacePodEntity vehicle
    // is removed.
    player.m_8127_();
    if (vehicle instanceof final SpacePodEntity own) {
      own.m_146870_();
    }

    player.m_8999_(target, at.f_82479_, at.f_82480_, at.f_82481_,
        player.m_146908_(), player.m_146909_());

    // A fresh pod is made at the landing point, facing the player's yaw with zero pitch.
    final SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), target);
    pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
    if (name != null) {
      pod.m_6593_(name);
    }
    // The player mounts only if the level accepts the pod. Without a pod, trip cannot mark
    // arrival, and advance waits until ARRIVAL_WAIT cancels the voyage.
    if (target.m_7967_(pod)) {
      player.m_20329_(pod);
    }
  }

  private static void arrive(final ServerPlayer player, final Voyage voyage, final SpacePodEntity pod,
      final long now) {
    // Recording arrivalPod lets protectedPod guard the new pod and limits the door opening to that
    // pod.
    voyage.arrived = now;
    voyage.arrivalPod = pod.m_20148_();
    // The door stays shut through the landing; advance opens it at doorTick.
    pod.setOpenNave(false);

    final ServerLevel level = player.m_284548_();
    // Landings in deep space, on the planet surface or in Vegeta's dimension do not count toward
    // the journal. A failure to record is logged and does not stop the landing.
    if (!level.m_46472_().equals(DeepSpaceTravel.SPACE)
        && !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
        && !level.m_46472_().equals(VegetaWorld.DIMENSION)) {
      try {
        Journal.progress(player, Missions.Trigger.LANDINGS, 1L);
      } catch (final RuntimeException failure) {
        CysaTor.LOGGER.warn("[PodVoyage] The landing of {} could not be written down: {}",
            player.m_36316_().getName(), failure.toString());
      }
    }

    // Cuts 0 and 1 measure a taller descent, up to 150 blocks, than cut 2, which measures up to
    // 72.
    final boolean acts = voyage.mode != 2;
    // In space there is nothing to come down from.
    final int drop = level.m_46472_().equals(DeepSpaceTravel.SPACE)
        ? 0 : clearance(level, pod.m_20183_(), acts ? DROP_MAX_ACTS : DROP_MAX);

    // The flight length is 0, and voyage.ground goes where the departure packet passes ACTS.
    final PodVoyageS2CPacket packet = new PodVoyageS2CPacket(
        1, player.m_19879_(), pod.m_19879_(), voyage.destination,
        pod.m_20185_(), pod.m_20186_(), pod.m_20189_(), drop, voyage.mode, voyage.far,
        landingTicks(voyage.mode), 0, voyage.ground);

    // Everyone near the landed pod sees it come down.
    UltraNetwork.CHANNEL.send(
        PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            pod.m_20185_(), pod.m_20186_(), pod.m_20189_(), 160.0, level.m_46472_())),
        packet);

    CysaTor.LOGGER.info("[PodVoyage] {} lands in {} at {}, {}, {} (coming down {} blocks{}).",
        player.m_36316_().getName(), level.m_46472_().m_135782_(),
        (int) pod.m_20185_(), (int) pod.m_20186_(), (int) pod.m_20189_(), drop,
        voyage.ground ? "" : "; DragonMineZ set them down");
  }

  /**
   * Cuts the flight short once, or the landing before the door opens.
   *
   * @return whether anything was cut short
   */
  public static boolean skip(final ServerPlayer player) {
    final Voyage voyage = VOYAGES.get(player.m_20148_());
    if (voyage == null) {
      return false;
    }
    final long now = player.f_8924_.m_129921_();

    // Before arrival, only a flight that has not tripped and has not been skipped can be cut, and
    // the trip then runs at once.
    if (voyage.arrived < 0L) {
      if (voyage.tripped < 0L && !voyage.skippedFlight) {
        voyage.skippedFlight = true;
        trip(player, voyage, now);
        // If the trip delivered the player on the spot and the same entry is still present, the
        // landing is cut too, so a single skip goes straight to the door.
        if (VOYAGES.get(player.m_20148_()) == voyage && voyage.arrived >= 0L) {
          dropLanding(player, voyage, now);
          return true;
        }
        // Still reports true when arrival is pending, because the flight itself was cut.
        return true;
      }
      return false;
    }

    // After arrival, the landing can be cut only once and only before the door tick.
    if (voyage.opened || voyage.skippedLanding || now - voyage.arrived >= doorTick(voyage.mode)) {
      return false;
    }
    dropLanding(player, voyage, now);
    return true;
  }

  private static void dropLanding(final ServerPlayer player, final Voyage voyage, final long now) {
    voyage.skippedLanding = true;
    // Moved back so that the door opens on this tick.
    voyage.arrived = now - (long) doorTick(voyage.mode);
    // Phase 2 goes to this player only, whereas the landing packet went to everyone near the pod.
    UltraNetwork.toPlayer(player, new PodVoyageS2CPacket(
        2, player.m_19879_(), -1, "", 0.0, 0.0, 0.0, 0));
    // advance runs at once so the door opens this tick. In cut 1, with arrival at tick 1000 and a
    // skip at 1030, arrived moves to 918, so landed reads 112 and removal follows 38 ticks later.
    advance(player, now);
  }

  // ---------------------------------------------------------------- cancelling

  /**
   * Calls off a voyage that has neither tripped nor arrived yet.
   *
   * @return whether a voyage was called off
   */
  public static boolean cancel(final ServerPlayer player) {
    final Voyage voyage = VOYAGES.get(player.m_20148_());
    // Only a voyage still in launch or flight can be called off; once it has tripped, it runs its
    // course.
    if (voyage == null || !(voyage.tripped < 0L && voyage.arrived < 0L)) {
      return false;
    }
    cancel(player, "a test command called it off");
    return true;
  }

  private static void cancel(final ServerPlayer player, final String why) {
    // The Runnable does not run, so the player stays where they began.
    VOYAGES.remove(player.m_20148_());
    UltraNetwork.aroundPlayer(player, new PodVoyageS2CPacket(
        2, player.m_19879_(), -1, "", 0.0, 0.0, 0.0, 0));
    CysaTor.LOGGER.info("[PodVoyage] {}'s voyage ends where it began: {}.",
        player.m_36316_().getName(), why);
  }

  // --------------------------------------------------------------- sharing out

  /**
   * Shows one watcher a pod's departure (phase 0), landing (phase 1) or the end of the show
   * (any other phase).
   */
  public static void show(final ServerPlayer watcher, final Entity pod, final int phase,
      final int mode) {
    // Any cut other than 1 is shown as 0, so watchers never get cut 2's timings.
    final int shown = mode == 1 ? mode : 0;
    final ServerLevel level = watcher.m_284548_();
    final PodVoyageS2CPacket packet;
    if (phase == 0) {
      // The pod's id stands for both the rider and the pod, the destination is fixed text, and far
      // is always false.
      packet = new PodVoyageS2CPacket(
          0, pod.m_19879_(), pod.m_19879_(), "overworld",
          pod.m_20185_(), pod.m_20186_(), pod.m_20189_(),
          clearance(level, pod.m_20183_(), CLIMB_MAX), shown, false,
          launchTicks(shown), flightTicks(shown, false), true);
    } else if (phase == 1) {
      packet = new PodVoyageS2CPacket(
          1, pod.m_19879_(), pod.m_19879_(), "overworld",
          pod.m_20185_(), pod.m_20186_(), pod.m_20189_(),
          clearance(level, pod.m_20183_(), DROP_MAX_ACTS), shown, false,
          landingTicks(shown), 0, true);
    } else {
      packet = new PodVoyageS2CPacket(
          2, pod.m_19879_(), -1, "", 0.0, 0.0, 0.0, 0);
    }
    UltraNetwork.toPlayer(watcher, packet);
  }

  /** Drops a player's voyage. */
  public static void forget(final UUID player) {
    // Removes the entry without sending any packet or running the Runnable.
    VOYAGES.remove(player);
  }

  // ------------------------------------------------------------------ support

  /**
   * How many blocks stand clear above a point, counted from two blocks up, at most {@code max};
   * the top of the world counts as clear.
   */
  static int clearance(final ServerLevel level, final BlockPos base, final int max) {
    final BlockPos.MutableBlockPos pos = base.m_122032_();
    // Counting starts two blocks above base and allows max + 1 steps. A solid block four above the
    // pod stops the count at dy = 4 and gives 2.
    for (int dy = 2; dy <= max + 2; dy++) {
      pos.m_142448_(base.m_123342_() + dy);
      // Reaching the top of the world counts the rest as clear and returns max.
      if (pos.m_123342_() >= level.m_151558_()) {
        return max;
      }
      final BlockState state = level.m_8055_(pos);
      // Leaves count as clear; anything else solid or holding a fluid stops the count.
      if (!state.m_204336_(BlockTags.f_13035_)
          && (!state.m_60812_(level, pos).m_83281_() || !state.m_60819_().m_76178_())) {
        // dy starts at 2, so this value is never below 0.
        return Math.max(0, dy - 2);
      }
    }
    return max;
  }

  /** Whether the entity is the source or arrival pod of a voyage under way. */
  private static boolean protectedPod(final Entity entity) {
    if (!(entity instanceof SpacePodEntity)) {
      return false;
    }
    final UUID id = entity.m_20148_();
    // Scans every voyage; a pod is guarded whether it is that voyage's launch pod or its landing
    // pod.
    for (final Voyage voyage : VOYAGES.values()) {
      if (id.equals(voyage.sourcePod) || id.equals(voyage.arrivalPod)) {
        return true;
      }
    }
    return false;
  }

  /** Players on a voyage cannot be attacked. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onAttack(final LivingAttackEvent event) {
    // Runs at the highest priority and cancels every attack on a voyaging player, whatever its
    // source.
    if (event.getEntity() instanceof final ServerPlayer player && voyaging(player)) {
      event.setCanceled(true);
    }
  }

  /** Pods of a voyage under way cannot be hit on the server. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPodPunched(final AttackEntityEvent event) {
    // Cancelled only on the server side, as the doc says, and only for pods that protectedPod
    // finds.
    if (!event.getEntity().m_9236_().f_46443_ && protectedPod(event.getTarget())) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
    // Logging out drops the voyage without a packet, and its Runnable never runs.
    VOYAGES.remove(event.getEntity().m_20148_());
  }

  // -------------------------------------------------------------------- plan

  /** The state of one voyage, kept on the server. */
  private static final class Voyage {
    final String destination;
    final ResourceKey<Level> from;
    final ResourceKey<Level> to;
    /**
     * The pod boarded at launch; advance cancels the voyage if the player's vehicle is any other.
     */
    final UUID sourcePod;
    /** Whether DragonMineZ' own trip carries the player instead of a landing on the ground. */
    final boolean dmzTrip;
    /**
     * The travel run when the ground is not used or the plan fails.
     */
    final Runnable dmz;
    /**
     * The server tick count at planning; launch and flight are timed from it.
     */
    final long start;
    final int mode;
    final boolean far;
    /**
     * -1 means not yet. tripped and arrived decide which phase advance, skip and cancel act on.
     */
    long tripped = -1L;
    long arrived = -1L;
    /**
     * Set by arrive; protectedPod and the door opening check against it.
     */
    UUID arrivalPod;
    /**
     * True only when land ran; it enables the door opening.
     */
    boolean ground;
    /**
     * Ensures the door is tried once.
     */
    boolean opened;
    /**
     * skippedFlight and skippedLanding each let skip act only once per phase.
     */
    boolean skippedFlight;
    boolean skippedLanding;

    Voyage(final String destination, final ResourceKey<Level> from, final ResourceKey<Level> to,
        final UUID sourcePod, final boolean dmzTrip, final Runnable dmz, final long start,
        final int mode, final boolean far) {
      this.destination = destination;
      this.from = from;
      this.to = to;
      this.sourcePod = sourcePod;
      this.dmzTrip = dmzTrip;
      this.dmz = dmz;
      this.start = start;
      this.mode = mode;
      this.far = far;
    }
  }
}

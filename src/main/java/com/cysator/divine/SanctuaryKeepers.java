/*
 * Keeps each universe's god and angel present as tagged quest NPCs at their planned spots, and
 * answers which keeper stands near a player. tend waits until the entities at both spots are
 * loaded, then ensure, throttled per universe to one pass per 40 game ticks through LAST_ENSURED,
 * calls stand for each keeper. stand keeps the first tagged NPC with the matching id, discards
 * copies, pulls it back when it is more than 3 blocks away, or spawns one. The lookups count only
 * entities carrying TAG, so untagged NPCs with the same ids are ignored.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.divine.sanctuary.Plan;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The keepers of a sanctuary: each universe's god and angel, as quest NPCs.
 *
 * <p>Exactly one of each is kept at its spot. Surplus copies are removed, a
 * keeper that has wandered too far is moved back, and a missing one is
 * spawned.
 */
public final class SanctuaryKeepers {

  /** Present on the entities this class manages. */
  public static final String TAG = "cysator.deity";

  /** How near a keeper must be to count as being with a player. */
  public static final double REACH = 12.0D;

  private SanctuaryKeepers() {}

  private static final ResourceLocation QUEST_NPC =
      ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

  /** The last tick a universe's keepers were checked, so this runs at most once every 40 ticks. */
  private static final Map<Integer, Long> LAST_ENSURED = new ConcurrentHashMap<>();

  /**
   * The domain behind a quest-giver, if it is one of ours.
   *
   * @param entity the entity to identify
   * @return its domain, or null when it is not one of ours
   */
  public static Domains.Domain domainOf(final Entity entity) {
    // Both the class and the tag must match; the domain then comes from the NPC's id alone.
    return entity instanceof QuestNPCEntity n && entity.m_19880_().contains(TAG)
        ? Domains.byNpc(n.getNpcId()) : null;
  }

  /**
   * Whether this entity is one of our gods.
   *
   * @param entity the entity to identify
   * @return true for a god
   */
  public static boolean isGod(final Entity entity) {
    return entity instanceof QuestNPCEntity n && entity.m_19880_().contains(TAG)
        && Domains.isGod(n.getNpcId());
  }

  /**
   * Whether this entity is one of our angels.
   *
   * @param entity the entity to identify
   * @return true for an angel
   */
  public static boolean isAngel(final Entity entity) {
    return entity instanceof QuestNPCEntity n && entity.m_19880_().contains(TAG)
        && Domains.isAngel(n.getNpcId());
  }

  /** The living keepers of either kind within reach of a player. */
  private static List<QuestNPCEntity> near(final ServerPlayer player, final double reach) {
    // The box is the player's bounds grown by reach, then the squared-distance test trims it to a
    // sphere: a keeper 12 blocks along each axis is inside the box but about 20.8 blocks away, and
    // is dropped. Dead keepers are skipped.
    return player.m_9236_().m_6443_(QuestNPCEntity.class,
        player.m_20191_().m_82400_(reach),
        n -> n.m_6084_() && n.m_19880_().contains(TAG)
            && n.m_20280_(player) <= reach * reach);
  }

  /**
   * The angel standing within reach of a player.
   *
   * @param player the player asking
   * @return the angel within reach, or null
   */
  public static QuestNPCEntity angelNear(final ServerPlayer player) {
    // Returns the first angel in the order the search yields, not the nearest.
    for (final QuestNPCEntity n : near(player, REACH)) {
      if (Domains.isAngel(n.getNpcId())) return n;
    }
    return null;
  }

  /**
   * The god standing within reach of a player.
   *
   * @param player the player asking
   * @return the god within reach, or null
   */
  public static QuestNPCEntity godNear(final ServerPlayer player) {
    for (final QuestNPCEntity n : near(player, REACH)) {
      if (Domains.isGod(n.getNpcId())) return n;
    }
    return null;
  }

  /**
   * The universe whose keepers are standing by a player, if any are.
   *
   * @param player the player asking
   * @return the universe of the first keeper within reach, or 0
   */
  public static int universeNear(final ServerPlayer player) {
    // Returns 0 when no keeper within reach maps to a domain.
    for (final QuestNPCEntity n : near(player, REACH)) {
      final Domains.Domain d = Domains.byNpc(n.getNpcId());
      if (d != null) return d.universe();
    }
    return 0;
  }

  /**
   * Looks after one of our sanctuaries, but only once the entities at both
   * keepers' spots are loaded.
   *
   * @param realm the realm the sanctuaries stand in
   * @param universe the universe whose keepers this tends
   */
  public static void tend(final ServerLevel realm, final int universe) {
    if (!Domains.ours(universe) || !SanctuaryBuilder.built(realm, universe)) return;
    final SanctuaryBuilder.Spots s = SanctuaryBuilder.spots(universe);
    // Unless both spots have their entities loaded, ensure is not called and the throttle mark is
    // not touched.
    if (!entitiesIn(realm, universe, s.god())) return;
    if (!entitiesIn(realm, universe, s.angel())) return;
    ensure(realm, universe);
  }

  /** Whether the entities of the chunk a spot lies in are loaded. */
  private static boolean entitiesIn(final ServerLevel realm, final int universe,
      final Plan.Spot spot) {
    final Vec3 at = Sanctuaries.place(universe, spot);
    final int cx = (int) Math.floor(at.f_82479_) >> 4;
    final int cz = (int) Math.floor(at.f_82481_) >> 4;
    return realm.m_143319_(ChunkPos.m_45589_(cx, cz));
  }

  /**
   * Puts a universe's god and angel where they belong, at most once every
   * 40 ticks.
   *
   * @param realm the realm the sanctuaries stand in
   * @param universe the universe whose keepers stand by
   */
  public static void ensure(final ServerLevel realm, final int universe) {
    final Domains.Domain d = Domains.of(universe);
    // An unknown or unbuilt universe returns before the throttle, so those calls leave no mark.
    if (d == null || !Domains.ours(universe)
        || !SanctuaryBuilder.built(realm, universe)) return;
    final long now = realm.m_46467_();
    final Long last = LAST_ENSURED.get(universe);
    // Runs when game time fell below the mark; otherwise, with last = 200, a call at 239 returns
    // and one at 240 runs.
    if (last != null && now >= last && now - last < 40L) return;
    // Stored before stand, so a pass that fails still waits out the interval.
    LAST_ENSURED.put(universe, now);
    final SanctuaryBuilder.Spots s = SanctuaryBuilder.spots(universe);
    stand(realm, universe, d.god(), s.god());
    stand(realm, universe, d.angel(), s.angel());
  }

  /** Places one keeper: keeps one already standing, moving it back if it wandered, or spawns it. */
  private static void stand(final ServerLevel realm, final int universe,
      final Domains.Deity deity, final Plan.Spot spot) {
    final Vec3 at = Sanctuaries.place(universe, spot);
    // Loads the spot's chunk before searching it
    realm.m_6325_((int) Math.floor(at.f_82479_) >> 4, (int) Math.floor(at.f_82481_) >> 4);
    // The search spans 48 blocks across and 64 up or down, far wider than the 3-block return
    // radius, so a keeper that wandered off is found rather than spawned again.
    final List<QuestNPCEntity> found = realm.m_6443_(QuestNPCEntity.class,
        new AABB(at, at).m_82377_(48.0D, 64.0D, 48.0D),
        n -> n.m_19880_().contains(TAG) && deity.npc().equals(n.getNpcId()));

    // Surplus copies are removed; the first one found is kept
    for (int i = 1; i < found.size(); i++) found.get(i).m_146870_();
    if (!found.isEmpty()) {
      final QuestNPCEntity keeper = found.get(0);
      // A squared distance above 9 means more than 3 blocks away: at 3.5 blocks (12.25) it is
      // moved back, at 2 blocks (4) it stays. Its home is reset along with the move.
      if (keeper.m_20238_(at) > 3.0D * 3.0D) {
        keeper.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, spot.yaw(), 0.0F);
        keeper.setHomePosition(at.f_82479_, at.f_82481_);
      }
      return;
    }

    final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
    // Covers both a missing registry entry and a created entity of another class.
    if (type == null || !(type.m_20615_(realm) instanceof QuestNPCEntity keeper)) {
      CysaTor.LOGGER.warn("[Sanctuary] {} could not be placed: dragonminez:quest_npc is missing.",
          deity.name());
      return;
    }
    keeper.setNpcId(deity.npc());
    keeper.setNpcModel(deity.model());
    // The texture follows the model
    keeper.setNpcTexture(deity.model());
    keeper.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, spot.yaw(), 0.0F);
    // Head and body are turned to the spot's yaw too, so a newly spawned keeper faces the way the
    // plan sets.
    keeper.m_5616_(spot.yaw());
    keeper.m_5618_(spot.yaw());
    keeper.setHomePosition(at.f_82479_, at.f_82481_);
    keeper.m_20049_(TAG);
    keeper.m_20049_(TAG + ".u" + universe);
    keeper.m_20331_(true); // keepers cannot be hurt
    keeper.m_21530_();
    if (realm.m_7967_(keeper)) {
      CysaTor.LOGGER.info("[Sanctuary] {} stands on the sanctuary of Universe {} at {}.",
          deity.name(), universe, keeper.m_20183_().m_123344_());
    } else {
      CysaTor.LOGGER.warn("[Sanctuary] {} could not be placed on the sanctuary of Universe {}.",
          deity.name(), universe);
    }
  }

  /** Removes a universe's keepers. */
  public static void remove(final ServerLevel realm, final int universe) {
    // Uses the same box as the boards' removal; every NPC with TAG there is discarded, whatever
    // universe tag it carries.
    LAST_ENSURED.remove(universe);
    final Vec3 c = Vec3.m_82512_(Sanctuaries.centre(universe));
    for (final QuestNPCEntity n : realm.m_6443_(QuestNPCEntity.class,
        new AABB(c, c).m_82377_(200.0D, 400.0D, 200.0D),
        e -> e.m_19880_().contains(TAG))) {
      n.m_146870_();
    }
  }
}

/*
 * Keeps one Kai NPC per universe in the world and routes player interaction with it to the Kai
 * dialogue. A Kai is recognised by the TAG marker together with an npc_id of "kai_" plus a valid
 * universe number. A per-player tick handler finds the anchor in the player's location (a built
 * Sanctuary's angel spot, or the nearby Old Kai or Whis) and calls ensure(). ensure() discards
 * duplicates, pulls back a Kai that strayed, or spawns a new one at a spot chosen by spotBeside().
 * Both handlers do nothing while the compat addon is present.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.cysator.divine.BeerusPlanet;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryBuilder;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The living presence of the Kai, one per universe: a DragonMineZ
 * {@code QuestNPCEntity} tagged {@link #TAG} whose npc_id is
 * {@code "kai_" + universe}. Kept beside Sanctuaries, the Old Kai and Whis,
 * and opened for dialogue on interaction — unless the compat addon is present,
 * in which case this class stands down.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class KaiKeepers {

    /** Marker tag on every Kai NPC. */
    public static final String TAG = "cysator.kai";
    /** The npc_id prefix; the universe number follows it. */
    public static final String ID_PREFIX = "kai_";
    /** How close the player must stand to speak with a Kai (twelve blocks). */
    public static final double REACH = 12.0;

    /** The model and texture the Kai wear. */
    public static final String MODEL = "saga_shin";

    /** The Sacred Kai Planet dimension, where the Old Kai stays. */
    public static final ResourceKey<Level> SACRED_WORLD =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));

    /**
     * Registry key of the quest NPC type that ensure() spawns for a new Kai.
     */
    private static final ResourceLocation QUEST_NPC =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /**
     * Static helpers only, never instantiated.
     */
    private KaiKeepers() {}

    /** The npc_id this universe's Kai answers to. */
    public static String npcId(int universe) {
        // The result is both stored on new Kai and matched by ensure(), so the two always agree.
        return ID_PREFIX + universe;
    }

    /**
     * The universe whose Kai this entity is, or 0 if it is not one: a
     * QuestNPCEntity tagged {@link #TAG} whose npc_id is "kai_N" with N a
     * valid universe.
     */
    public static int universeOf(Entity entity) {
        // Both the tag and the prefix are required. An npc_id with the prefix but no TAG is not
        // treated as a Kai.
        if (entity instanceof QuestNPCEntity npc && npc.m_19880_().contains(TAG)
                && npc.getNpcId() != null && npc.getNpcId().startsWith(ID_PREFIX)) {
            try {
                // "kai_7" yields 7. "kai_x" throws and returns 0, and a number that
                // Multiverse.valid rejects also returns 0.
                int universe = Integer.parseInt(npc.getNpcId().substring(ID_PREFIX.length()));
                return Multiverse.valid(universe) ? universe : 0;
            } catch (NumberFormatException notOurs) {
                return 0;
            }
        }
        return 0;
    }

    /** True when the entity is one of the Kai. */
    public static boolean isKai(Entity entity) {
        return universeOf(entity) != 0;
    }

    /** A living Kai within reach of the player, if one stands there. */
    public static QuestNPCEntity near(ServerPlayer player) {
        // The box is inflated by REACH and then filtered by squared distance, so entities in the
        // box corners beyond twelve blocks are dropped.
        List<QuestNPCEntity> found = player.m_9236_().m_6443_(QuestNPCEntity.class,
                player.m_20191_().m_82400_(REACH),
                npc -> npc.m_6084_() && isKai(npc) && npc.m_20280_(player) <= REACH * REACH);
        // If several Kai are in reach, the first returned by the level query is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The universe of the Kai beside the player, else 7 on the Sacred Kai
     * Planet, else 0.
     */
    public static int seatUniverse(ServerPlayer player) {
        QuestNPCEntity kai = near(player);
        if (kai != null) return universeOf(kai);
        // With no Kai nearby, the Sacred Kai Planet still seats the player in universe 7.
        return player.m_9236_().m_46472_().equals(SACRED_WORLD) ? 7 : 0;
    }

    // --- Presence ---

    /**
     * Interacting with a Kai opens the dialogue for that Kai's universe. With
     * the compat addon present the interaction is left to it.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the server side acts, so the dialogue is opened once, from the server.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !isKai(event.getTarget())) return;
        if (KaiCompat.addonPresent()) return;
        // Both hands are cancelled so the entity's own interaction does not run for either hand.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The interaction fires for both hands; answer for the main hand only.
        if (event.getHand() == InteractionHand.MAIN_HAND) {
            KaiService.openAt(player, universeOf(event.getTarget()));
        }
    }

    /**
     * Every 100 ticks, keeps a Kai at the Sanctuary the player is in, beside the
     * Old Kai on the Sacred Kai Planet, or beside Whis on Beerus' Planet. Stands
     * down when the compat addon is present.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // With the remainder 50 this runs on ticks 50, 150, 250 and so on, once every 100 ticks
        // per player.
        if (player.f_19797_ % 100 != 50) return;
        if (KaiCompat.addonPresent()) return;
        // Failures are logged at debug level and not rethrown, so they do not propagate out of the
        // tick handler.
        try {
            ServerLevel level = player.m_284548_();
            int site = Sanctuaries.siteOf(player);
            // A Sanctuary takes priority over the two master dimensions.
            if (site != 0) {
                tendSanctuary(level, site);
            } else if (level.m_46472_().equals(SACRED_WORLD)) {
                tendBeside(level, player, OLD_KAI_TYPE);
            } else if (level.m_46472_().equals(BeerusPlanet.dimension())) {
                tendBeside(level, player, WHIS_TYPE);
            }
        } catch (RuntimeException failure) {
            CysaTor.LOGGER.debug("[Kai] The Kai could not be looked after: {}", failure.toString());
        }
    }

    /**
     * Keeps the Kai of a built Sanctuary in place, away from its angel and god
     * spots, while the angel's chunk is loaded.
     */
    public static void tendSanctuary(ServerLevel realm, int universe) {
        // Nothing is spawned for a universe the Domains check rejects or whose Sanctuary is not
        // built.
        if (!Domains.ours(universe) || !SanctuaryBuilder.built(realm, universe)) return;
        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(universe);
        Vec3 angel = Sanctuaries.place(universe, spots.angel());
        Vec3 god = Sanctuaries.place(universe, spots.god());
        // The shift by 4 turns block coordinates into chunk coordinates after flooring, so x -17
        // falls in chunk -2. Without a loaded angel chunk nothing is spawned.
        if (!realm.m_143319_(ChunkPos.m_45589_(
                (int) Math.floor(angel.f_82479_) >> 4, (int) Math.floor(angel.f_82481_) >> 4))) return;
        // The angel spot is the anchor, and the angel and god spots are both passed as points to
        // avoid, so the Kai is not placed on them.
        ensure(realm, universe, angel, god);
    }

    private static final ResourceLocation OLD_KAI_TYPE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_oldkai");
    private static final ResourceLocation WHIS_TYPE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis");

    /**
     * Finds the given master near the player and makes sure the Kai of
     * Universe 7 stands beside him.
     */
    private static void tendBeside(ServerLevel level, ServerPlayer player, ResourceLocation keeper) {
        // Searches 96 blocks sideways and 48 vertically around the player for an entity whose type
        // key equals the given master.
        List<LivingEntity> anchors = level.m_6443_(LivingEntity.class, player.m_20191_().m_82377_(96, 48, 96),
                e -> keeper.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())));
        if (anchors.isEmpty()) return;
        // The first master found is the anchor, and the Kai is always universe 7's.
        ensure(level, 7, anchors.get(0).m_20182_());
    }

    /**
     * Makes sure the Kai of a universe stands near the anchor: extra copies are
     * discarded, one that strayed too far is moved back, and a missing one is
     * spawned.
     */
    public static QuestNPCEntity ensure(ServerLevel level, int universe, Vec3 anchor, Vec3... avoid) {
        String id = npcId(universe);
        // Matches on TAG and the exact npc_id within 48 blocks sideways and 64 vertically, so Kai
        // of other universes are not counted.
        List<QuestNPCEntity> there = level.m_6443_(QuestNPCEntity.class,
                new AABB(anchor, anchor).m_82377_(48, 64, 48),
                npc -> npc.m_19880_().contains(TAG) && id.equals(npc.getNpcId()));
        // The first match is kept and the rest are discarded.
        for (int i = 1; i < there.size(); i++) there.get(i).m_146870_(); // never two Kai of one universe
        if (!there.isEmpty()) {
            QuestNPCEntity standing = there.get(0);
            // 15*15 = 225 is the squared distance, so a Kai more than 15 blocks from the anchor is
            // moved.
            if (standing.m_20238_(anchor) > 15 * 15) {
                Vec3 spot = spotBeside(level, anchor, avoid);
                standing.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yawToward(spot, anchor), 0);
                // The home position is updated with the move, so it stays at the new spot.
                standing.setHomePosition(spot.f_82479_, spot.f_82481_);
            }
            return standing;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        // A missing registry entry, or one that creates something other than a quest NPC, is
        // logged and returns null.
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity npc)) {
            CysaTor.LOGGER.warn("[Kai] The Kai of Universe {} could not be placed: dragonminez:quest_npc is missing.", universe);
            return null;
        }
        Vec3 spot = spotBeside(level, anchor, avoid);
        // Faces the anchor.
        float yaw = yawToward(spot, anchor);

        npc.setNpcId(npcId(universe));
        npc.setNpcModel(MODEL);
        npc.setNpcTexture(MODEL);
        npc.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        npc.m_5616_(yaw);
        npc.m_5618_(yaw);
        npc.setHomePosition(spot.f_82479_, spot.f_82481_);
        // The second tag names the universe alongside the general TAG.
        npc.m_20049_(TAG);
        npc.m_20049_(TAG + ".u" + universe);
        npc.m_20331_(true);
        npc.m_21530_();
        // If the level does not accept the new entity, a warning is logged and null is returned,
        // so callers may receive null.
        if (!level.m_7967_(npc)) {
            CysaTor.LOGGER.warn("[Kai] The Kai of Universe {} could not be placed.", universe);
            return null;
        }
        CysaTor.LOGGER.info("[Kai] The Kai of Universe {} stands at {}.", universe, npc.m_20183_().m_123344_());
        return npc;
    }

    /** Yaw (degrees) that turns {@code from} to face {@code to}. */
    private static float yawToward(Vec3 from, Vec3 to) {
        // The angle from the z and x differences is turned from radians to degrees and shifted by
        // 90.
        return (float) (Mth.m_14136_(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_) * (180.0 / Math.PI)) - 90.0f;
    }

    /** Lateral offsets tried around the anchor. */
    private static final int[][] OFFSETS = {{3, 0}, {-3, 0}, {0, 3}, {0, -3}, {3, 3}, {-3, 3}, {3, -3}, {-3, -3}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}, {2, 0}, {-2, 0}};
    /** Vertical rises tried at each offset. */
    private static final int[] RISES = {0, 1, -1, 2, -2};

    /** A spot beside the anchor: clear feet and head room, solid footing, no
     *  fluid, and not within 2.5 blocks of any {@code avoid} point. Falls back
     *  to three blocks east of the anchor. */
    public static Vec3 spotBeside(ServerLevel level, Vec3 anchor, Vec3... avoid) {
        // Flooring keeps negative coordinates on the right block; -0.5 becomes -1, not 0.
        int ax = (int) Math.floor(anchor.f_82479_);
        int ay = (int) Math.floor(anchor.f_82480_);
        int az = (int) Math.floor(anchor.f_82481_);
        // Up to 14 offsets times 5 rises, 70 positions, and the first that passes every test is
        // returned.
        for (int[] ring : OFFSETS) {
            for (int dy : RISES) {
                BlockPos feet = new BlockPos(ax + ring[0], ay + dy, az + ring[1]);
                // Positions that fail this check are skipped and the search goes on.
                if (!level.m_46805_(feet)) continue;
                boolean clear = level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
                boolean solidFooting = !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
                if (clear && solidFooting && level.m_6425_(feet).m_76178_()) {
                    // Centred on the block in x and z, with the feet at the block's bottom.
                    Vec3 at = new Vec3(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
                    boolean crowded = false;
                    for (Vec3 other : avoid) {
                        // 6.25 is 2.5 squared, matching the rule of keeping 2.5 blocks from every
                        // avoid point; null entries are ignored.
                        if (other != null && other.m_82557_(at) < 6.25) { crowded = true; break; }
                    }
                    if (!crowded) return at;
                }
            }
        }
        // The fallback three blocks along +x is not checked for footing, fluid or avoid points.
        return new Vec3(anchor.f_82479_ + 3.0, anchor.f_82480_, anchor.f_82481_);
    }

    /** Discards every Kai in a wide box around the given point. */
    public static void remove(ServerLevel level, Vec3 around) {
        // Uses isKai, so the Kai of every universe in the 200 by 400 by 200 box are discarded, not
        // only one universe's.
        for (QuestNPCEntity npc : level.m_6443_(QuestNPCEntity.class,
                new AABB(around, around).m_82377_(200, 400, 200), KaiKeepers::isKai)) {
            npc.m_146870_();
        }
    }
}
